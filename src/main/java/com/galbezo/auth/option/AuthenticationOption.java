package com.galbezo.auth.option;

import com.galbezo.auth.AuthenticationResponseCode;
import com.galbezo.auth.AuthenticationState;
import com.galbezo.util.SONativeCallback;

/**
 * This class represents an authentication option which can be used in AuthManager
 */
public interface AuthenticationOption {
    /**
     * Returns the current state of authentication.
     * This will trigger authentication process & refresh if the authentication option supports it, and would already be valid if this happens immediately.
     */
    AuthenticationState checkAuthenticationState();

    /**
     * Callback which is called with the resultAuthenticationState of each HTTP response, to determine if the authentication option
     * needs to include some error handling or refresh itself based on AuthenticationResponseCode.
     */
    AuthenticationState handleAuthenticationResponseCode(AuthenticationResponseCode responseResult);

    /**
     * Callback which is called to get the string for the authorization header of the following HTTPRequest.
     */
    String createAuthorizationHeaderValue();

    /**
     * Callback which is called when the user logs out, e.g. the user credentials should be removed from the persistent storage
     * @param nativeCallback a native callback to receive the success / error result of the logout HTTPRequest
     */
    void onLogout(SONativeCallback nativeCallback);
}
