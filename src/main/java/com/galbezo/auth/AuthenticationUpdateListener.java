package com.galbezo.auth;

/**
 * AuthManager calls these methods. An exception thrown from a callback is logged and does not stop
 * other listeners from being notified.
 */
public interface AuthenticationUpdateListener {

    /**
     * Should be called when the authentication has been updated with new data and everything is ok.
     */
    public void authenticationUpdated();

    /**
     * Should be called when the authentication could not be updated and an error has occurred.
     * @param exc Throwable
     */
    public void authenticationUpdateFailed(Throwable exc);

    /**
     * Should be called when the authentication has been cleared - this happens after using
     * AuthManager.logoutRequest()
     */
    public void authenticationCleared();
}
