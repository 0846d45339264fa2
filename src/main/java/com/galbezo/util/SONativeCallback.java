package com.galbezo.util;

import org.json.JSONObject;

/**
 * Interface callback asynchronously returning success / error messages.
 */
public interface SONativeCallback {

    /**
     * Notifies the calling method of the successful completion with string.
     * @param result the Result as String.
     */
    void onSuccess(String result);

    /**
     * Notifies the calling method of the successful completion with json object.
     * @param result the Result as JSONObject.
     */
    void onSuccess(JSONObject result);

    /**
     * Notifies the calling method of the failing of the async task.
     * @param error - Error Message
     */
    void onError(String error);

    /**
     * Notifies the calling method of the failing of the async task.
     * @param error - Error Message
     */
    void onError(JSONObject error);
}
