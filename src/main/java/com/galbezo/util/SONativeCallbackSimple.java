/*
 * Forwards each of the four SONativeCallback results unchanged to a Cordova CallbackContext,
 * strings and JSON objects alike, success to success and error to error.
 */
package com.galbezo.util;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class SONativeCallbackSimple implements SONativeCallback {

    /**
     * Cordova treats this context as finished after its first success or error call, so later
     * results are not delivered.
     */
    private CallbackContext callbackContext;

    public SONativeCallbackSimple(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void onSuccess(String result) {
        this.callbackContext.success(result);
    }

    @Override
    public void onSuccess(JSONObject result) {
        this.callbackContext.success(result);
    }

    @Override
    public void onError(String error) {
        this.callbackContext.error(error);
    }

    @Override
    public void onError(JSONObject error) {
        this.callbackContext.error(error);
    }
}
