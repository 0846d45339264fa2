package de.calmenix.smartliving.frontend.geofence.api;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.calmenix.smartliving.frontend.geofence.model.Geofence;
import de.calmenix.smartliving.frontend.geofence.receiver.GeofenceEventReceiver;
import de.calmenix.smartliving.frontend.geofence.util.PersistedList;
import de.calmenix.smartliving.frontend.geofence.util.ReportingKey;
import de.calmenix.smartliving.frontend.logging.FileLogger;
import de.calmenix.smartliving.frontend.logging.LogLevel;
import de.calmenix.smartliving.frontend.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The GeofenceAdmin is the main API class of the Geofence component. It is responsible for
 * registering and unregistering Geofences and storing those actions in order to reregister the
 * Geofences after device reboot.
 */
public class GeofenceAdmin {

    /**
     * The Intent given to the receiving component is to use when trying to create a new
     * Geofence using the {@link GeofenceAdmin#addGeofences(List, de.calmenix.smartliving.frontend.geofence.api.GeofenceAdminCallback)}-method
     */
    public static final String INTENT_ACTION_GEOFENCE_EVENT = "de.calmenix.smartliving.frontend.geofence.INTENT_ACTION_GEOFENCE_EVENT";
    private static GeofenceAdmin instance;
    public static final String TAG = "GeofenceAdmin";
    private static final String SHAREDPREF_GEOFENCE_STORAGE = "de.calmenix.smartliving.frontend.geofence.GEOFENCE_STORAGE";
    private static final int PENDING_INTENT_GEOFENCE_EVENT_JOB_ID = 4242;

    private Context context;
    private Logger logger;

    private GeofencingClient geofencingClient;
    private PersistedList<Geofence> geofenceStorage;
    private PendingIntent geofenceIntent;

    /**
     * Provides the singleton instance of the {@link GeofenceAdmin} class.
     * A new {@link FileLogger} instance is used for logging, with default {@link LogLevel}
     * 'INFO'
     *
     * @param context the current Context
     * @return a {@link GeofenceAdmin} instance
     */
    public static synchronized GeofenceAdmin getInstance(Context context) {
        // The first caller's Context and a logger at INFO are kept for the life of the process;
        // later contexts are ignored.
        if (instance == null) {
            Logger logger = new FileLogger(context);
            logger.setLogLevel(LogLevel.INFO);
            instance = new GeofenceAdmin(context, logger);
        }
        return instance;
    }

    private GeofenceAdmin(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        this.geofenceStorage = new PersistedList<Geofence>(this.context, SHAREDPREF_GEOFENCE_STORAGE, Geofence.class);
    }

    /**
     * Returns a list of currently registered Geofences.
     *
     * @return a list of registered Geofences
     */
    public List<Geofence> getGeofences() {
        return geofenceStorage.getAll();
    }

    /**
     * Returns a Geofence with given geofence ID that is currently registered or null.
     * Returning null indicates that there is no geofence with given geofence ID registered.
     *
     * @param id the geofence ID to search for
     * @return a registered Geofence or null, if given geofence ID is not registered
     */
    public Geofence getGeofenceById(String id) {
        Geofence ret = null;
        if (id != null) {
            // With duplicate ids the last match wins; a null id always yields null.
            for (Geofence geofence : geofenceStorage.getAll()) {
                if (id.equals(geofence.getId())) {
                    ret = geofence;
                }
            }
        }
        return ret;
    }

    /**
     * Unregisters all currently Geofences and reregisters all currently registered Geofences again.
     * This method is especially useful to trigger Geofence reregistration, e.g. after a device
     * reboot.
     *
     * @param geofenceAdminCallback the callback, called after registering all Geofences
     */
    public void reregisterGeofences(final GeofenceAdminCallback geofenceAdminCallback) {
        // The list is read before removal so that exactly the stored fences are added back.
        final List<Geofence> geofences = geofenceStorage.getAll();
        getLogger().writeLog(LogLevel.INFO, TAG, "registering '" + geofences.size() + "' Geofences..");
        // Removal goes through the same PendingIntent that addGeofences registers with, so
        // getGeofencePendingIntent must keep returning an equal intent (same receiver, action and
        // request code). Re-adding runs whether or not the removal succeeded.
        geofencingClient.removeGeofences(getGeofencePendingIntent())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        addGeofences(geofences, geofenceAdminCallback);
                    }
                });
    }

    /**
     * Registers a list of Geofences with current Geofence Listener component and stores this
     * action in preferences
     *
     * @param geofencesToAdd    the list of Geofences, to add
     * @param geofenceAdminCallback the callbacks, called after success or failed adding
     */
    public void addGeofences(final List<Geofence> geofencesToAdd, final GeofenceAdminCallback geofenceAdminCallback) {
        // Null and empty input both count as success and never reach the GeofencingClient.
        if (geofencesToAdd == null) {
            getLogger().writeLog(LogLevel.WARNING, TAG, "addGeofences: geofencesToAdd is null");
            if (geofenceAdminCallback != null) {
                geofenceAdminCallback.onSuccess();
            }
            return;
        }
        if (geofencesToAdd.size() == 0) {
            getLogger().writeLog(LogLevel.WARNING, TAG, "addGeofences: geofencesToAdd is empty");
            if (geofenceAdminCallback != null) {
                geofenceAdminCallback.onSuccess();
            }
            return;
        }

        // Create android geofence
        List<com.google.android.gms.location.Geofence> androidGeofences = new ArrayList<>();
        // Conversion happens before the permission check, so it runs even when the call ends in
        // onError.
        for (Geofence geofence : geofencesToAdd) {
            androidGeofences.add(geofence.toAndroidGeofence());
        }
        GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofences(androidGeofences)
                .build();

        // Only fine location is checked. Without it the callback gets onError and nothing is
        // registered or stored.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (geofenceAdminCallback != null) {
                geofenceAdminCallback.onError(new Exception("Could not add Geofences, as no permissions were granted!"));
            }
            return;
        }
        // Callbacks are optional throughout; every path checks for null before calling them.
        geofencingClient.addGeofences(geofencingRequest, getGeofencePendingIntent())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Storage is written only after the platform accepted the whole request,
                        // keyed by each fence's id. On failure nothing is stored.
                        if (task.isSuccessful()) {
                            for (Geofence geofence : geofencesToAdd) {
                                geofenceStorage.addEntry(geofence.getId(), geofence);
                                getLogger().writeReportingLog(LogLevel.INFO, TAG, ReportingKey.REGISTER_GEOFENCE, geofence.toJSONString());
                            }
                            if (geofenceAdminCallback != null) {
                                geofenceAdminCallback.onSuccess();
                            }
                        } else {
                            String error = "Could not add Geofences: " + task.getException();
                            getLogger().writeLog(LogLevel.INFO, TAG, error);
                            if (geofenceAdminCallback != null) {
                                geofenceAdminCallback.onError(new Exception(error));
                            }
                        }
                    }
                });
    }

    /**
     * Remove the geofences with given list of Geofence Ids from both, this GeofenceAdmin's
     * {@link PersistedList} and the GeofencingClient
     *
     * @param geofenceIDsToRemove a list of Geofence Ids
     * @param geofenceAdminCallback the callback, called after removal a Geofence
     */
    public void removeGeofences(final List<String> geofenceIDsToRemove, final GeofenceAdminCallback geofenceAdminCallback) {
        if (geofenceIDsToRemove == null) {
            getLogger().writeLog(LogLevel.WARNING, TAG, "removeGeofences: geofenceIDsToRemove is null");
            if (geofenceAdminCallback != null) {
                geofenceAdminCallback.onSuccess();
            }
            return;
        }
        if (geofenceIDsToRemove.size() == 0) {
            getLogger().writeLog(LogLevel.WARNING, TAG, "removeGeofences: geofenceIDsToRemove is empty");
            if (geofenceAdminCallback != null) {
                geofenceAdminCallback.onSuccess();
            }
            return;
        }

        geofencingClient.removeGeofences(geofenceIDsToRemove).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Storage changes only after the client succeeded. Ids with no stored fence are
                // skipped without error.
                if (task.isSuccessful()) {
                    for (String id : geofenceIDsToRemove) {
                        // Get Geofence from storage with given id
                        Geofence geofence = getGeofenceById(id);
                        if (geofence != null) {
                            geofenceStorage.removeEntry(geofence);
                            getLogger().writeReportingLog(LogLevel.INFO, TAG, ReportingKey.REMOVE_GEOFENCE, geofence.toJSONString());
                        }
                    }
                    if (geofenceAdminCallback != null) {
                        geofenceAdminCallback.onSuccess();
                    }
                } else {
                    String error = "Could not remove Geofences: " + task.getException();
                    getLogger().writeLog(LogLevel.INFO, TAG, error);
                    if (geofenceAdminCallback != null) {
                        geofenceAdminCallback.onError(new Exception(error));
                    }
                }
            }
        });
    }

    /**
     * Clears all Geofences from this GeofenceAdmins {@link this#geofenceStorage} as well as from
     * the {@link GeofencingClient} (via {@link this#removeGeofences(List, de.calmenix.smartliving.frontend.geofence.api.GeofenceAdminCallback)}).
     * Any error while removing will result in an {@link de.calmenix.smartliving.frontend.geofence.api.GeofenceAdminCallback} 'onError' call.
     *
     * @param geofenceAdminCallback the callbacks, called on either successfully or fail removing
     */
    public void clearGeofences(final GeofenceAdminCallback geofenceAdminCallback) {
        List<String> geofenceIdList = new ArrayList<String>();
        for (Geofence geofence : geofenceStorage.getAll()) {
            geofenceIdList.add(geofence.getId());
        }
        getLogger().writeLog(LogLevel.INFO, TAG, "removing '" + geofenceIdList.size() + "' Geofences..");
        // With nothing stored the client is not called, so fences registered outside this storage
        // stay in place.
        if (geofenceIdList.size() == 0) {
            if (geofenceAdminCallback != null) {
                geofenceAdminCallback.onSuccess();
            }
            return;
        }
        removeGeofences(geofenceIdList, geofenceAdminCallback);
    }

    /**
     * Provides the PendingIntent through which the GeofenceEvents are forwarded.
     *
     * @return the PendingIntent used when calling Geofencing APIs
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it, since we can always use the
        // same Intent and it is cleaner to keep the intents encapsulated in this class.
        if (geofenceIntent == null) {
            Intent intent = new Intent(this.context, GeofenceEventReceiver.class);
            intent.setAction(INTENT_ACTION_GEOFENCE_EVENT);
            // Target, action and request code together identify this PendingIntent. Changing any
            // of them means earlier registrations no longer match removeGeofences(PendingIntent).
            geofenceIntent = PendingIntent.getBroadcast(this.context,
                    PENDING_INTENT_GEOFENCE_EVENT_JOB_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofenceIntent;
    }

    /**
     * Provides the stored {@link Logger} instance for this GeofenceAdmin
     * @return the stored Logger instance
     */
    public Logger getLogger() {
        return logger;
    }
}
