/*
 * Bridges JavaScript calls to native login and account actions. authenticateOAuth builds an
 * AuthenticationData from eleven string arguments and opens LoginActivity for a result, and
 * onActivityResult turns the returned intent into tokens stored through AuthManager. The
 * CallbackContext of the latest authenticateOAuth call is kept in a field and is answered only
 * when the activity returns; every other action answers the CallbackContext it was given.
 * loginInProgress is set when LoginActivity is launched and cleared when a result with the
 * matching request code arrives, and it stops a second launch while one is open.
 */
package com.galbezo.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galbezo.auth.AuthManager;
import com.galbezo.auth.AuthenticationData;
import com.galbezo.auth.LoginActivity;
import com.galbezo.auth.TokenData;
import com.galbezo.util.CONST;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallback;
import com.galbezo.util.SONativeCallbackSimple;
import com.galbezo.util.Utils;

import de.calmenix.smartliving.frontend.logging.LogLevel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that runs the OAuth login in LoginActivity and reports the outcome to JavaScript
 * through the callbackContext stored by the latest authenticateOAuth call.
 */
public class SOAuthPlugin extends CordovaPlugin {

    private static final String TAG = "SOAuthPlugin";
    private static final String ACTION_AUTHENTICATE_OAUTH = "authenticateOAuth";
    private static final String ACTION_SAVE_FOREIGN_ACCESS_CODE = "saveForeignAccessCode";
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_CHECK_TRANSPARENCY_STATE = "checkTransparencyState";
    private static final String ACTION_CLOSE_LOGIN_VIEW = "closeLoginView";

    /**
     * True from the launch of LoginActivity until onActivityResult sees
     * OAUTH_ACTIVITY_REQUEST_CODE; startOAuthLoginActivity launches nothing while it is set.
     */
    private boolean loginInProgress = false;
    private Context context;
    private CallbackContext callbackContext = null;
    /**
     * Passed to startActivityForResult and checked in onActivityResult, so only results of this
     * plugin's LoginActivity launch are handled as login results.
     */
    private static final int OAUTH_ACTIVITY_REQUEST_CODE = 123;
    /**
     * Last login parameters, kept so that onResume can pass them to startOAuthLoginActivity again.
     */
    private AuthenticationData authenticationData = null;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        // The application context is kept rather than the activity, and it is used for the
        // AuthManager and LogUtil calls.
        this.context = cordova.getActivity().getApplicationContext();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // retry login if we are waiting for result from loginactivity
        if (loginInProgress) {
            startOAuthLoginActivity(authenticationData);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.context = cordova.getActivity().getApplicationContext();
        try {
            switch (action) {
                case ACTION_AUTHENTICATE_OAUTH: {
                    // Only the latest login's callback is kept; other actions answer their own, so
                    // calls made while the login runs don't take its result.
                    this.callbackContext = callbackContext;
                    // Arguments are read by position, from 0 (authorization URL) to 10 (password
                    // reset URL). A missing or non-string entry throws JSONException, which the
                    // outer catch answers as an error, and execute then returns false.
                    authenticationData = AuthenticationData
                            .createBuilder()
                            .authorizationURL(args.getString(0))
                            .accessTokenURI(args.getString(1))
                            .responseType(args.getString(2))
                            .redirectURI(args.getString(3))
                            .clientId(args.getString(4))
                            .clientSecret(args.getString(5))
                            .scope(args.getString(6))
                            .state(args.getString(7))
                            .logoutURL(args.getString(8))
                            .registerUserURL(args.getString(9))
                            .passwordResetURL(args.getString(10))
                            .build();

                    // No result is sent here; the stored callbackContext is answered from
                    // onActivityResult.
                    startOAuthLoginActivity(authenticationData);
                    break;
                }
                case ACTION_SAVE_FOREIGN_ACCESS_CODE:
                    try {
                        // Errors from initForeignAccess are answered on this callback with the
                        // exception message, so they never reach the outer catch and execute still
                        // returns true.
                        AuthManager.getInstance(context).initForeignAccess(args.getString(0));
                        callbackContext.success();
                    } catch (Exception e) {
                        callbackContext.error("Error occurred on initForeignAccess: " + e.getMessage());
                    }
                    break;
                case ACTION_LOGOUT:
                    // The outcome of the logout request reaches JavaScript through
                    // SONativeCallbackSimple, which wraps this call's callbackContext.
                    AuthManager.getInstance(context).logoutRequest(new SONativeCallbackSimple(callbackContext));
                    break;
                case ACTION_CHECK_TRANSPARENCY_STATE:
                    checkTransparencyState(callbackContext);
                    break;
                case ACTION_CLOSE_LOGIN_VIEW:
                    // LoginActivity.instance is a static reference; finish is called only when it
                    // is set, and both outcomes reply through error with different messages.
                    if (LoginActivity.instance != null) {
                        LoginActivity.instance.finish();
                        callbackContext.error("Webview is closed");
                    } else {
                        callbackContext.error("You try to close a Webview that is not opened");
                    }
                    break;
                // An unknown action sends nothing and execute still returns true.
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception from the actions, including a JSONException from reading arguments, is
            // reported to the caller and logged, and execute returns false.
            callbackContext.error(TAG + "There is some error with smartliving-native-lib => " + e.getMessage());
            LogUtil.getLogger(context).writeLog(TAG, "execute: " + e.getMessage());
            return false;
        }

        return true;
    }

    //#####################################################################################################
    //############################################ ONACTIVITYRESULT #######################################
    //#####################################################################################################

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == OAUTH_ACTIVITY_REQUEST_CODE) {
            // Cleared before any further handling so that a later launch of LoginActivity is not
            // blocked.
            loginInProgress = false;

            //get transfered authentication data, which was passed to the LoginActivity by the calling StartActivityForResult call
            AuthenticationData data = null;
            // data stays null when the intent is null or lacks the _AUTH_DATA extra. When the
            // intent is null, no reply is sent for the pending login.
            if (intent != null && intent.hasExtra(CONST._AUTH_DATA)) {
                data = (AuthenticationData) intent.getSerializableExtra(CONST._AUTH_DATA);
            }

            //restart the LoginActivity if it was canceled without returning an intent
            if ((data != null) && (resultCode == Activity.RESULT_CANCELED) && (intent == null)) {
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "WARNING: LoginActivity returns RESULT_CANCELED without intent");
                startOAuthLoginActivity(data);
            } else if (intent != null) {
                //get the token/refresh token and expires in information
                handleOAuthLoginResult(new SONativeCallbackSimple(callbackContext), resultCode, intent, data);
            }
        } else {
            LogUtil.getLogger(context).writeLog(TAG, "RequestCode is invalid");
            // A result for any other request code is reported as an error on the stored login
            // callbackContext.
            callbackContext.error("RequestCode is invalid");
        }
    }

    /**
     * Maps the LoginActivity result onto callback. RESULT_OK with a parsable token JSON stores the
     * tokens and reports success with an empty string. Any other result code is reported from the
     * ERROR or message extra, and an intent with neither extra gets no reply.
     */
    private void handleOAuthLoginResult(SONativeCallback callback, int resultCode, Intent intent, AuthenticationData data) {
        if (resultCode == Activity.RESULT_OK) {
            String tokenJSON = intent.getStringExtra("result");
            JSONObject tokenResponse;
            try {
                // The result extra must be JSON holding access_token, expires_in as an int and
                // refresh_token. A missing or mistyped key throws JSONException, which is logged
                // and reported with its message, and nothing is stored.
                tokenResponse = new JSONObject(tokenJSON);
                String accessToken = tokenResponse.getString("access_token");
                int expiresIn = tokenResponse.getInt("expires_in");
                String refreshToken = tokenResponse.getString("refresh_token");

                // The expiry stored in TokenData is the value Utils.calculateTimestampFromNow
                // returns for expires_in, not expires_in itself.
                TokenData tokenData = new TokenData(accessToken, refreshToken,
                        Utils.calculateTimestampFromNow(expiresIn));
                // AuthManager receives the tokens together with the AuthenticationData that came
                // back from LoginActivity, which is null if the intent had no _AUTH_DATA extra.
                AuthManager.getInstance(context).initOAuth(tokenData, data);
                callback.onSuccess("");
            } catch (JSONException e) {
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "handleOAuthLoginResult: " + e.getMessage());
                callback.onError(e.getMessage());
            }
        } else { //token was not received (or e.g. login was canceled)
            if (intent.hasExtra(CONST.ERROR)) {
                String error = intent.getStringExtra(CONST.ERROR);
                LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "error: " + error);
                // The no-network case is matched in two ways: the whole error must equal
                // FAILURE_NO_NETWORK_AVAILABLE, while FAILURE_NO_NETWORK_CONNECTION only has to
                // appear inside it. Every other error is reported as DEFAULT.
                if (error.equals(CONST.FAILURE_NO_NETWORK_AVAILABLE) || error.contains(CONST.FAILURE_NO_NETWORK_CONNECTION)) {
                    callback.onError(CONST.APP_ERROR_KEY_NO_NETWORK);
                } else {
                    callback.onError("DEFAULT");
                }
            } else if (intent.hasExtra("message")) {
                String message = intent.getStringExtra("message");
                LogUtil.getLogger(context).writeLog(TAG, "message: " + message);
                switch (message) {
                    // A cancelled login is reported as success carrying MESSAGE_CANCEL, so
                    // JavaScript receives it on its success path rather than as an error.
                    case CONST.MESSAGE_CANCEL:
                        callback.onSuccess(CONST.MESSAGE_CANCEL);
                        break;
                    default:
                        LogUtil.getLogger(context).writeLog(LogLevel.ERROR, TAG, "unhandled intent extra 'message': " + message);
                        callback.onError("");
                        break;
                }
            }
        }
    }

    //#####################################################################################################
    //############################################   HELPER   #############################################
    //#####################################################################################################

    private void startOAuthLoginActivity(AuthenticationData data) {
        // The flag is set before the launch, so a further call, from onResume or from another
        // authenticateOAuth, opens no second LoginActivity until onActivityResult clears it.
        if (!loginInProgress) {
            loginInProgress = true;
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(CONST._ACTION, "getToken");
            intent.putExtra(CONST._AUTH_DATA, data);
            cordova.getActivity().startActivityForResult(intent, OAUTH_ACTIVITY_REQUEST_CODE);
            // Registers this plugin with Cordova as the receiver of the activity result, so
            // onActivityResult here runs when LoginActivity finishes.
            cordova.setActivityResultCallback(this);
        }
    }

    private void checkTransparencyState(final CallbackContext tempCallbackContext) throws JSONException {
        // The reply is sent from a Cordova thread pool thread, not from the thread that called
        // execute. It is OK with true unless sending throws.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                    tempCallbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    createErrorResult(e, tempCallbackContext);
                }
            }
        });

    }

    private void createErrorResult(Exception e, CallbackContext context) {
        // The error message is the exception's toString, which holds its class name and its
        // message.
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.toString());
        context.sendPluginResult(result);
    }
}
