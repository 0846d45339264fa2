package com.galbezo.lifecycle;

/**
 * Callback interface for lifecycle events
 */
public interface SOLifecycleCallback {

    /**
     * Listener mehtod that will be called on specific lifecycle events
     * @param event event to be processed by the listener
     */
    void onLifecycleChange(SOLifecycleEnum event);
}
