package de.calmenix.smartliving.frontend.geofence.api;

/**
 * Callback during registration and removal of a Geofence
 */
public interface GeofenceAdminCallback {
    /**
     * Called when the operation succeeded
     */
    void onSuccess();

    /**
     * Called when the operation failed
     *
     * @param e the Exception describing the failure
     */
    void onError(Exception e);

}
