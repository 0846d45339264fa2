package com.galbezo.lifecycle;

/**
 * Singleton class that provides a lifecycle callback registry for external components
 */
public class SOLifecycle {

    /**
     * Instance of SOLifecycle
     */
    private static final SOLifecycle OBJ = new SOLifecycle();

    /**
     * Instance of SOLifecycleCallback that notifies the listener about lifecycle events
     */
    private SOLifecycleCallback lifecycleCallback;

    /**
     * Default contructor
     */
    private SOLifecycle() {
    }

    /**
     * Singleton-Method that can be used by other java components to access the SOLifecycle
     *
     * @return instance of this SOLifecycle
     */
    public static synchronized SOLifecycle getInstance() {
        // The instance is created when the class loads, so every caller gets the same object and
        // there is never more than one registry.
        return OBJ;
    }

    /**
     * Sets this objects callback instance
     *
     * @param lifecycleCallback instance to be set on this objects callback attribute
     */
    public void setLifecycleListener(SOLifecycleCallback lifecycleCallback) {
        // Only one listener is kept: a new one replaces the previous, and null stops all
        // propagation.
        this.lifecycleCallback = lifecycleCallback;
    }

    /**
     * Propagates the given event to this objects listener
     *
     * @param event object that represent the occurred event
     */
    public void propagateLifecycleEvent(SOLifecycleEnum event) {
        // The field is read once into a local, so a listener cleared between the null check and
        // the call cannot cause a NullPointerException.
        SOLifecycleCallback lifecycleCallback = this.lifecycleCallback;
        if (lifecycleCallback != null) {
            lifecycleCallback.onLifecycleChange(event);
        }
    }
}
