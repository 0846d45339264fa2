package com.galbezo.auth;

/**
 * This enum enables managers to answer various state requests regarding their validity and
 * operation state.
 *
 */
public enum AuthenticationState {

    /**
     * Represents a valid state, no outstanding change is waiting or pending
     */
    VALID,
    /**
     * Represents an operation as pending, the timing of the next request becomes unpredictable
     */
    BUSY,
    /**
     * Represents an invalid authentication, the manager can't be used at the moment
     */
    INVALID
}
