/*
 * Holds shared string constants: storage entry names, HTTP header names, log keys, failure codes,
 * backend base addresses, an app scheme, OAuth parameter names and page paths. Each field is a
 * public static final String set from a literal, so Java treats it as a compile-time constant and
 * copies its value into every class that reads it. After a value is changed, classes compiled
 * against the old value keep it until they are rebuilt.
 */
package com.galbezo.util;

public class CONST {

    public static final String _AUTH_DATA = "AUTH_DATA";
    public static final String _ACTION = "REQUESTED_ACTION";

    public static final String _REGISTER_USER_URL = "registerUserURL";
    public static final String _PASSWORD_RESET_URL = "passwordResetURL";

    public static final String KEYSTORE_OAUTH_AUTHENTICATION_DATA = "oauth_authentication_data";
    public static final String KEYSTORE_OAUTH_TOKEN_DATA = "oauth_token_data";
    public static final String KEYSTORE_FOREIGN_ACCESS_CODE = "foreign_access_code";

    /**
     * HTTP header names are case-insensitive but string comparison is not, so a lowercase form
     * sits beside the usual spelling.
     */
    public static final String HEADER_KEY_CONTENT_TYPE_LOWERCASE = "content-type";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    public static final String HEADER_KEY_SEC_WEBSOCKET_PROTOCOL = "Sec-WebSocket-Protocol";

    /**
     * Values need not match the field names, e.g. LOG_KEY_SENT_GEOFENCE_EVENT_TO_BACKEND holds
     * SENT_GEOFENCE_EVENT, so search log output by the value rather than the field name.
     */
    public static final String LOG_KEY_RECEIVED_LOCATION_UPDATE = "RECEIVED_LOCATION_UPDATE";
    public static final String LOG_KEY_REGISTER_GEOFENCE = "REGISTER_GEOFENCE";
    public static final String LOG_KEY_SENT_GEOFENCE_EVENT_TO_BACKEND = "SENT_GEOFENCE_EVENT";
    public static final String LOG_KEY_RECEIVED_GEOFENCE_EVENT = "RECEIVED_GEOFENCE_EVENT";
    public static final String LOG_KEY_REMOVE_GEOFENCE = "REMOVE_GEOFENCE";
    public static final String LOG_KEY_GEOFENCE_REQUEST_SUCCESSFUL = "GEOFENCE_REQUEST_SUCCESS";
    public static final String LOG_KEY_GEOFENCE_REQUEST_FAILED = "GEOFENCE_REQUEST_FAIL";
    public static final String LOG_KEY_INVALID_GEOFENCE_TRANSITION = "INVALID_GEOFENCE_TRANSITION";

    public static final String FAILURE_POST_REQUEST_FAILED = "FAILURE_POST_REQUEST_FAILED";
    public static final String FAILURE_POST_RESPONSE_FAILED = "FAILURE_POST_RESPONSE_FAILED";
    /**
     * The name and value differ, and FAILURE_NO_NETWORK_AVAILABLE below is a separate string, so
     * the two never compare equal.
     */
    public static final String FAILURE_NO_NETWORK_CONNECTION = "ERR_INTERNET_DISCONNECTED";
    public static final String APP_ERROR_KEY_NO_NETWORK = "NETWORK";
    public static final String FAILURE_NO_NETWORK_AVAILABLE = "FAILURE_NO_NETWORK_AVAILABLE";

    public static final String ERROR = "error";
    public static final String MESSAGE_CANCEL = "CANCEL";

    public static final String DEV_BACKEND_URL = "https://dev.portal.example";
    public static final String TEST_BACKEND_URL = "https://test.portal.example";
    public static final String PROD_BACKEND_URL = "https://portal.example";
    public static final String CONS_BACKEND_URL = "https://cons.portal.example";
    public static final String CUSTOM_APP_SCHEMA = "smartliving";

    public static final String SCOPE = "scope";
    public static final String STATE = "state";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String MEDIA_TYPE_JSON_UTF8 = "application/json; charset=utf-8";
    public static final String CODE = "code";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String GRANT_TYPE = "grant_type";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String FORGOT_PASSWORD_PAGE = "/forgot-password";
    public static final String LOGIN_PAGE = "/authorize";
}
