package com.galbezo.lifecycle;

/**
 * Enumeration for lifecycle events
 */
public enum SOLifecycleEnum {
    /**
     * SOLifecycleHelper sends these when the Cordova activity resumes or pauses.
     */
    RESUME,
    PAUSE
}
