package com.galbezo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import de.calmenix.smartliving.frontend.logging.FileLogger;
import de.calmenix.smartliving.frontend.logging.LogLevel;
import de.calmenix.smartliving.frontend.logging.Logger;

/**
 * LogUtil is the utility class to utilize the logging implementation
 * and to post local notifications.
 */
public class LogUtil {

    private static final String NOTIFICATION_CHANNEL = "com.galbezo.nativelib.NotificationChannel";
    /**
     * A fixed id means each notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 42;
    private static final String NOTIFICATION_CHANNEL_NAME = "com.galbezo.nativelib.Notifications";

    /**
     * One logger for the process. The context from the first call is kept and later contexts are
     * ignored.
     */
    private static Logger logger;

    /**
     * Returns the Logger instance, used by the logger utility function.
     * If not already generated, creates a new file logger with the given context
     * and log level INFO.
     *
     * @return the application logger
     */
    public static Logger getLogger(@NonNull Context context) {
        if (logger == null) {
            logger = new FileLogger(context);
            // The level is set only when the logger is created. Later calls leave any changed
            // level in place.
            logger.setLogLevel(LogLevel.INFO);
        }
        return logger;
    }

    private LogUtil() {}


    /**
     * Posts a local notification on this device.
     * @param context the application context
     * @param title the notification title
     * @param text the notification text body
     */
    public static void sendNotification(@NonNull Context context, @NonNull String title, @NonNull String text) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and later. Recreating an existing channel with the same id
        // does not change its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(channel);
        }

        String packageName = context.getPackageName();
        // Returns 0 when the app has no drawable with this name.
        int iconId = context.getResources().getIdentifier("ic_push_notification", "drawable", packageName);
        Notification notification =
                new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                        .setContentTitle(title)
                        .setSmallIcon(iconId)
                        .setContentText(text).build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
