package com.galbezo.auth;

import android.content.Context;

import com.galbezo.auth.option.AuthenticationOption;
import com.galbezo.auth.option.ForeignAccessCodeOption;
import com.galbezo.auth.option.OAuthOption;
import com.galbezo.util.CONST;
import com.galbezo.util.KeyStoreUtil;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallback;

import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.util.LinkedList;
import java.util.List;

/**
 * This manager handles all authentication related operations. It also stores
 * and retrieves authentication data (eg. foreign access code or OAuth data)
 * from the persistent storage on creation. Furthermore, the interface gives access
 * to convenience methods like creating an authorization header value.
 *
 */
public class AuthManager {

    private static final String TAG = "AuthManager";

    /**
     * Created once, by the first successful getInstance call. Later calls return it and ignore the
     * context they pass.
     */
    private static AuthManager instance;

    /**
     * Reference to the application context, used for persistence and logging
     */
    private Context context;

    private KeyStoreUtil keyStoreUtil;
    private AuthenticationOption authOption;

    /**
     * Holds each listener at most once, because addListener refuses a listener that is already
     * equal to one in the list. Listeners are notified in the order they were added.
     */
    private List<AuthenticationUpdateListener> listeners = new LinkedList<AuthenticationUpdateListener>();

    /**
     * Access the authentication manager singleton, or create one.
     *
     * @param context Context -> requested to be able to use persistence
     * @return AuthManager instance
     */
    public synchronized static AuthManager getInstance(Context context) {
        // Only the first caller's context is kept. If construction throws, instance stays null and
        // the next call tries again.
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    /**
     * Creates a new auth manager instance. On initialization
     * the persisted authentication data is checked and reestablished.
     */
    private AuthManager(Context context) {
        this.context = context;
        try {
            keyStoreUtil = new KeyStoreUtil(context);
        } catch (KeyStoreUtil.KeyStoreUtilException e) {
        	// Failing here makes getInstance throw, so no AuthManager ever exists without a
        	// KeyStoreUtil.
        	String message = "Error initializing KeyStoreUtil: " + e;
            LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, message);
            throw new IllegalArgumentException(message);
        }
        // May be null, which makes the header empty and the state INVALID.
        authOption = determinePersistedAuthOption();
    }

    /**
     * Looks for persisted {@link AuthenticationData}. If found, tries to set up the corresponding
     * authentication option and returns it
     * @return the AuthenticationOption persisted or null, if none could be found
     */
    private AuthenticationOption determinePersistedAuthOption() {
        AuthenticationOption result = null;

        // First: Check for OAuth, after that for external access code
        TokenData tokenData = keyStoreUtil.load(TokenData.class, CONST.KEYSTORE_OAUTH_TOKEN_DATA);
        String foreignAccessCode = keyStoreUtil.load(String.class, CONST.KEYSTORE_FOREIGN_ACCESS_CODE);

        // Finding both methods breaks the rule that at most one is persisted. Everything is wiped
        // and no option is returned, so the user has to authenticate again.
        if (tokenData != null && foreignAccessCode != null) {
            LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "too many persisted authentication methods!");
            deleteAllPersistedAuthData();
        } else if (tokenData != null) {
            // Try retrieving the rest of the oauth data (scope, client id, etc.) to hint towards an oauth authentication
            AuthenticationData oAuthAuthenticationData = keyStoreUtil.load(AuthenticationData.class, CONST.KEYSTORE_OAUTH_AUTHENTICATION_DATA);

            // A token without its authentication data is not used. It is left in storage until the
            // next init, logout or conflict deletes it.
            if (oAuthAuthenticationData != null) {
                LogUtil.getLogger(context).writeLog(TAG, "using persisted authentication: OAuth");
                result = new OAuthOption(context, tokenData, oAuthAuthenticationData);
            } else {
                LogUtil.getLogger(context).writeLog(TAG, "no persisted authentication available");
            }
        } else if (foreignAccessCode != null) {
            LogUtil.getLogger(context).writeLog(TAG, "using persisted authentication: ForeignAccessCode");
            result = new ForeignAccessCodeOption(foreignAccessCode);
        } else {
            LogUtil.getLogger(context).writeLog(TAG, "no persisted authentication available");
        }

        return result;
    }

    /**
     * Set up OAuth authentication. Replaces current authentication option immediately. After a switch,
     * authentication manager works with the new authentication data.
     * @param tokenData TokenData key to use for authentication
     * @param authenticationData AuthenticationData needed for refreshing tokens
     */
    public void initOAuth(TokenData tokenData, AuthenticationData authenticationData) {
        // Clearing first guarantees that only the new method is persisted. Without it, a later
        // start would find both methods and wipe them.
        this.deleteAllPersistedAuthData();

        keyStoreUtil.save(CONST.KEYSTORE_OAUTH_TOKEN_DATA, tokenData);
        keyStoreUtil.save(CONST.KEYSTORE_OAUTH_AUTHENTICATION_DATA, authenticationData);

        this.authOption = new OAuthOption(context, tokenData, authenticationData);
    }

    /**
     * Set up a foreign access code authentication. Replaces current authentication option immediately.
     * After a switch, the authentication manager works with the new authentication data.
     * @param accessCode String to use for authentication.
     */
    public void initForeignAccess(String accessCode) {
        this.deleteAllPersistedAuthData();

        keyStoreUtil.save(CONST.KEYSTORE_FOREIGN_ACCESS_CODE, accessCode);

        this.authOption = new ForeignAccessCodeOption(accessCode);
    }

    /**
     * Log out of the server if possible (if something is in the authentication option) - once.
     * Afterwards, delete all current authentication from persistence and the authentication option object.
     */
    public void logoutRequest(final SONativeCallback soNativeLogoutCallback) {
        // The option is handed the callback and then dropped at once, so later calls see no
        // authentication while the logout may still be running.
        if (authOption != null) {
            authOption.onLogout(soNativeLogoutCallback);
            authOption = null;
        } else {
            soNativeLogoutCallback.onSuccess(" logout but there has been no auth option");
        }

        // Delete all authentication from the persistent storage
        this.deleteAllPersistedAuthData();

        // Notify listeners
        this.notifyListenersAuthenticationCleared();
    }

    /**
     * Prepare a header value string to give to the rest calls
     *
     * @return String
     */
    public String createAuthorizationHeaderValue() {

        // An empty string, not null, when no option is set.
        String result = "";

        if (this.authOption != null) {
            result = this.authOption.createAuthorizationHeaderValue();
        }

        return result;
    }

    /**
     * Checks with the current AuthenticationOption if the authentication is valid.
     *
     * @return AuthenticationState
     */
    public AuthenticationState checkAuthenticationState() {

        AuthenticationState result = AuthenticationState.INVALID;

        if (this.authOption != null) {
            result = this.authOption.checkAuthenticationState();
        }

        return result;
    }

    /**
     * Checks a provided response code from a rest call and updates the authentication based on it.
     * Returns INVALID if no authentication option is set or the code is not an authentication error;
     * otherwise the current AuthenticationOption handles the error and its state is returned.
     *
     * @param httpCode int
     * @return AuthenticationState
     */
    public AuthenticationState handleAuthenticationResponseCode(int httpCode) {

        AuthenticationState result = AuthenticationState.INVALID;

        if (this.authOption != null) {
            // Only 401 and 4001 reach the option, both as AUTH_ERROR. Any other code returns
            // INVALID without consulting the option.
            switch (httpCode) {
                case 401: // UNAUTHORIZED
                case 4001:
                {
                    result = this.authOption.handleAuthenticationResponseCode(AuthenticationResponseCode.AUTH_ERROR);
                }
                break;
            }
        }

        return result;
    }

    /**
     * Deletes any stored authentication data, both the OAuth related
     * entries and the foreign access code
     */
    private void deleteAllPersistedAuthData() {
        // Removes the keys of both methods, so either init leaves exactly one method stored.
        keyStoreUtil.delete(CONST.KEYSTORE_FOREIGN_ACCESS_CODE);
        keyStoreUtil.delete(CONST.KEYSTORE_OAUTH_AUTHENTICATION_DATA);
        keyStoreUtil.delete(CONST.KEYSTORE_OAUTH_TOKEN_DATA);
    }

    public boolean addListener(AuthenticationUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }

        return false;
    }

    public boolean removeListener(AuthenticationUpdateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            return true;
        }

        return false;
    }

    /**
     * An exception from one listener is logged and does not stop the rest from being notified.
     */
    public void notifyListenersAuthenticationUpdated() {
        for (AuthenticationUpdateListener listener : listeners) {
            try {
                listener.authenticationUpdated();
            } catch (Exception e) {
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "Something went wrong notifying a listener of authentication updated: " + e.getMessage());
            }
        }
    }

    public void notifyListenersAuthenticationUpdateFailed(Throwable exc) {
        for (AuthenticationUpdateListener listener : listeners) {
            try {
                listener.authenticationUpdateFailed(exc);
            } catch (Exception e) {
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "Something went wrong notifying a listener of authentication update failed: " + e.getMessage());
            }
        }
    }

    /**
     * Called only from logoutRequest, after the persisted data is deleted.
     */
    private void notifyListenersAuthenticationCleared() {
        for (AuthenticationUpdateListener listener : listeners) {
            try {
                listener.authenticationCleared();
            } catch (Exception e) {
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "Something went wrong notifying a listener of authentication cleared: " + e.getMessage());
            }
        }
    }
}
