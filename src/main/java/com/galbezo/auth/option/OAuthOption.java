/*
 * Keeps OAuth tokens for authenticating requests and renews them with the refresh-token grant.
 * checkAuthenticationState returns VALID while an unexpired access token exists. Otherwise, if a
 * refresh token exists, it starts an asynchronous refresh and returns BUSY. The refresh runs on an
 * OkHttp thread, stores the new tokens in the key store, and reports to AuthManager listeners.
 * setRefreshLock guards refreshInProgress so that only one refresh runs at a time, and each
 * outcome the callbacks handle releases it.
 */
package com.galbezo.auth.option;

import android.content.Context;

import com.galbezo.auth.AuthManager;
import com.galbezo.auth.AuthenticationData;
import com.galbezo.auth.AuthenticationResponseCode;
import com.galbezo.auth.AuthenticationState;
import com.galbezo.auth.TokenData;
import com.galbezo.http.HTTPDispatcher;
import com.galbezo.http.HTTPMethod;
import com.galbezo.http.SOHTTPRequest;
import com.galbezo.util.CONST;
import com.galbezo.util.KeyStoreUtil;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallback;
import com.galbezo.util.Utils;

import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an option for authentication of requests that uses the OAuth authentication flow
 */
public class OAuthOption implements AuthenticationOption {
    private KeyStoreUtil keyStoreUtil;
    private static final String TAG = "OAuthOption";

    /**
     * volatile, so a state check on any thread sees a refresh started or ended on the OkHttp
     * thread.
     */
    private volatile boolean refreshInProgress = false;
    private Context context;
    private TokenData tokenData = null;
    private AuthenticationData authenticationData = null;

    public OAuthOption(Context context, TokenData tokenData, AuthenticationData authenticationData) {
        this.context = context;
        try {
            // A key store failure is turned into IllegalArgumentException, so construction fails
            // instead of leaving keyStoreUtil null.
            this.keyStoreUtil = new KeyStoreUtil(context);
        } catch (KeyStoreUtil.KeyStoreUtilException e) {
            String errorMessage = "Error initializing KeyStoreUtil: " + e;
            LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        this.tokenData = tokenData;
        this.authenticationData = authenticationData;
    }

    @Override
    public AuthenticationState checkAuthenticationState() {
        // While a refresh is running, callers get BUSY and wait for the listener notification
        // instead of starting a second refresh.
        if (this.refreshInProgress) {
            return AuthenticationState.BUSY;
        }
        // Example: an expiry one second after now gives VALID. An expiry of 0, or any time in the
        // past, falls through to the refresh check.
        if (this.getAccessToken() != null && !this.isAccessTokenExpired()) {
            return AuthenticationState.VALID;
        }
        if (this.getRefreshToken() != null) {
            // BUSY is returned even when refreshToken returns at once, as when another thread took
            // the lock first or the early-exit branch cleared the tokens and already notified
            // failure.
            this.refreshToken();
            return AuthenticationState.BUSY;
        }
        LogUtil.getLogger(context).writeLog(TAG, "no valid access token & refresh token, and no refresh in progress");
        return AuthenticationState.INVALID;
    }

    @Override
    public AuthenticationState handleAuthenticationResponseCode(AuthenticationResponseCode responseResult) {
        if (responseResult == AuthenticationResponseCode.AUTH_ERROR) {
            // Requires tokenData to be non-null. With the access token gone, the check below
            // starts a refresh if a refresh token exists.
            this.tokenData.deleteAccessToken();
        }

        return this.checkAuthenticationState();
    }

    @Override
    public String createAuthorizationHeaderValue() {
        // Requires tokenData to be non-null. A null access token yields a null header value
        // instead of "Bearer null".
        String accessToken = this.tokenData.getAccessToken();
        if (accessToken != null) {
            return "Bearer " + accessToken;
        }
        return null;
    }

    @Override
    public void onLogout(SONativeCallback nativeCallback) {
        // Logout is a GET to the logout URL with 5000 ms connect and read timeouts; its result
        // reaches nativeCallback through the dispatcher. Tokens are not touched here.
        SOHTTPRequest request = SOHTTPRequest.createBuilder(authenticationData.getLogoutURL(), HTTPMethod.GET, true)
                .setConnectTimeout(5000L)
                .setReadTimeout(5000L)
                .setSoNativeCallback(nativeCallback)
                .build();

        HTTPDispatcher.getInstance(this.context).dispatchRequest(request, false);
    }

    /**
     * synchronized makes the test and the set one step: of two threads that request the lock, one
     * gets true and the other false. Releasing with false always succeeds.
     */
    private synchronized boolean setRefreshLock(boolean inProgress) {
        // allow only one refresh at a time
        if (inProgress && this.refreshInProgress) {
            // if resetting the lock, do it always
            // if setting the lock and refresh is in progress, exit
            return false;
        }
        this.refreshInProgress = inProgress;
        return true;
    }

    private void refreshToken()
    {
        // Another refresh holds the lock, so concurrent state checks start at most one token
        // request.
        if (!this.setRefreshLock(true)) {
            return;
        }

        LogUtil.getLogger(context).writeLog(TAG, "refreshing token..");

        // Without client credentials or a refresh token, the stored and in-memory tokens are
        // deleted and listeners get a failure, and no request is sent.
        if(this.authenticationData == null || Utils.nullOrEmpty(authenticationData.getClientId(), authenticationData.getClientSecret(), this.getRefreshToken()))
        {
            this.keyStoreUtil.delete(CONST.KEYSTORE_OAUTH_TOKEN_DATA);
            this.tokenData = new TokenData(null, null, 0);
            this.refreshInProgress = false;
            String errorMessage = "refreshAccessToken: refresh token request data not available";
            LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, errorMessage);
            AuthManager.getInstance(this.context).notifyListenersAuthenticationUpdateFailed(new Error(errorMessage));
            return;
        }

        FormBody requestBody = new FormBody.Builder()
                .add(CONST.CLIENT_ID, this.authenticationData.getClientId())
                .add(CONST.CLIENT_SECRET, this.authenticationData.getClientSecret())
                .add(CONST.GRANT_TYPE, "refresh_token")
                .add(CONST.REFRESH_TOKEN, this.getRefreshToken())
                .build();

        Request request = new Request.Builder()
                .url(this.authenticationData.getAccessTokenURI())
                .post(requestBody)
                .build();

        OkHttpClient client = new OkHttpClient();
        // The lock stays held after enqueue returns, until one of the callbacks releases it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure releases the lock and tells the listeners, so waiting callers
                // are answered. Stored tokens are kept, so the next state check tries the refresh
                // again.
                OAuthOption.this.setRefreshLock(false);
                AuthManager.getInstance(OAuthOption.this.context).notifyListenersAuthenticationUpdateFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    String accessToken = null, refreshToken = null;
                    // If parsing fails, expiresIn stays 0, which leads to the invalid-data branch
                    // below. A body cut off in transit is handled as a network failure.
                    int expiresIn = 0;
                    try {
                        String responseStr = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseStr);
                        // getString and getInt throw when a key is missing. Example: a body with
                        // access_token and refresh_token but no expires_in leaves expiresIn at 0
                        // and takes the invalid branch.
                        accessToken = responseJSON.getString("access_token");
                        refreshToken = responseJSON.getString("refresh_token");
                        expiresIn = responseJSON.getInt("expires_in");
                    } catch (JSONException e) {
                        LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "refreshAccessToken response error: " + e.getMessage());
                    } catch (IOException e) {
                        // Handing an IOException to onFailure releases the lock and keeps the
                        // stored tokens.
                        onFailure(call, e);
                        return;
                    }

                    if(!Utils.nullOrEmpty(accessToken, refreshToken) && expiresIn > 0) {
                        // The new tokens are stored in memory and in the key store before the lock
                        // is released. A check that sees the lock free therefore also sees the new
                        // tokens.
                        OAuthOption.this.tokenData = new TokenData(accessToken, refreshToken, Utils.calculateTimestampFromNow(expiresIn));
                        keyStoreUtil.save(CONST.KEYSTORE_OAUTH_TOKEN_DATA, OAuthOption.this.tokenData);
                        LogUtil.getLogger(context).writeLog(TAG, "refreshAccessToken: new refresh token");
                        OAuthOption.this.setRefreshLock(false);
                        // Listeners are notified only after the lock is released, so a listener
                        // that calls checkAuthenticationState gets VALID instead of BUSY.
                        AuthManager.getInstance(OAuthOption.this.context).notifyListenersAuthenticationUpdated();
                    } else {
                        keyStoreUtil.delete(CONST.KEYSTORE_OAUTH_TOKEN_DATA);
                        OAuthOption.this.tokenData = new TokenData(null, null, 0);
                        String errorMessage = "refreshAccessToken: refresh token response data not valid";
                        LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, errorMessage);
                        OAuthOption.this.setRefreshLock(false);
                        AuthManager.getInstance(OAuthOption.this.context).notifyListenersAuthenticationUpdateFailed(new Error(errorMessage));
                    }
                } else {
                    // Any non-2xx response deletes the stored and in-memory tokens and reports a
                    // failure.
                    response.close();
                    keyStoreUtil.delete(CONST.KEYSTORE_OAUTH_TOKEN_DATA);
                    OAuthOption.this.tokenData = new TokenData(null, null, 0);
                    String errorMessage = "refreshAccessToken: refresh token response not successful with code " + response.code() + " and message '" + response.message() + "'";
                    LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, errorMessage);
                    OAuthOption.this.setRefreshLock(false);
                    AuthManager.getInstance(OAuthOption.this.context).notifyListenersAuthenticationUpdateFailed(new Error(errorMessage));
                }
            }
        });
    }

    private String getAccessToken() {
        if (this.tokenData == null) {
            return null;
        }
        return this.tokenData.getAccessToken();
    }

    private boolean isAccessTokenExpired() {
        // Current time in milliseconds since the epoch. An expiry equal to now still counts as not
        // expired.
        long now = Calendar.getInstance().getTime().getTime();
        long expiresOn = this.tokenData.getExpiryTimestamp();

        return expiresOn < now;
    }

    /**
     * tokenData can be null when the option is built with null; both getters then report no token.
     */
    private String getRefreshToken() {
        if (this.tokenData == null) {
            return null;
        }
        return this.tokenData.getRefreshToken();
    }
}
