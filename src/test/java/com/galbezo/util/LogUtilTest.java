/*
 * Checks that LogUtil.sendNotification posts exactly one notification through the system
 * NotificationManager. The notification must carry the given title and text, with the app's
 * push-notification drawable as its small icon. Robolectric's shadow of the manager keeps every
 * posted notification, so it can be read back.
 */
package com.galbezo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import de.calmenix.smartliving.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    @Test
    public void sendNotificationPostsTitleTextAndTheAppIcon() {
        Context context = RuntimeEnvironment.getApplication();

        LogUtil.sendNotification(context, "Geofence", "You arrived at home");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh Robolectric application has no notifications, so the count of 1 is exactly the
        // one just posted.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Geofence", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You arrived at home", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the app's resource, compared by resource id.
        assertEquals(R.drawable.ic_push_notification, notification.getSmallIcon().getResId());
    }
}
