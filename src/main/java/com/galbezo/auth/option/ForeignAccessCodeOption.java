/*
 * Authenticates requests with a foreign access code passed in at construction. The state is VALID
 * exactly while the code is non-null. An AUTH_ERROR response clears the code for good, after which
 * the state is INVALID and no header is produced.
 */
package com.galbezo.auth.option;

import com.galbezo.auth.AuthenticationResponseCode;
import com.galbezo.auth.AuthenticationState;
import com.galbezo.util.SONativeCallback;

/**
 * This class represents an option for authentication of requests that are run in the foreign access option
 */
public class ForeignAccessCodeOption implements AuthenticationOption {
    private String foreignAccessCode = null;
    private static final String TAG = "ForeignAccessCodeOption";

    public ForeignAccessCodeOption(String foreignAccessCode) {
        this.foreignAccessCode = foreignAccessCode;
    }

    @Override
    public AuthenticationState checkAuthenticationState() {
        return this.foreignAccessCode == null ? AuthenticationState.INVALID : AuthenticationState.VALID;
    }

    @Override
    public AuthenticationState handleAuthenticationResponseCode(AuthenticationResponseCode responseResult) {
        if (responseResult == AuthenticationResponseCode.AUTH_ERROR) {
            this.foreignAccessCode = null;
        }
        return this.checkAuthenticationState();
    }

    @Override
    public String createAuthorizationHeaderValue() {
        if (this.foreignAccessCode != null) {
            // Example: the code abc123 gives the header value "ForeignAccess abc123".
            return "ForeignAccess " + this.foreignAccessCode;
        }

        return null;
    }

    @Override
    public void onLogout(SONativeCallback nativeCallback) {
        // Logout sends no request and reports success at once; the code is left in place.
        nativeCallback.onSuccess("logged out with ForeignAccessCodeOption");
    }
}
