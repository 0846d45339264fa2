/*
 * Bridges JavaScript calls to a shared LogFileManager so the web layer can write log entries, list
 * or read log files, get a file path, delete a file, and query or flip the file-logging flag.
 * Cordova calls execute with an action string, which is switched to one private handler. Each
 * handler answers through the given CallbackContext with an OK result, or with an ERROR result
 * built by createErrorResult when an exception is caught. File work runs on Cordova's thread pool,
 * while the two flag handlers run on the calling thread. pluginInitialize must run first, since it
 * sets the context and manager that every handler reads, and it queues a purge of old logs.
 */
package com.galbezo.plugins;

import android.content.Context;
import android.text.TextUtils;

import com.galbezo.util.LogUtil;

import de.calmenix.smartliving.frontend.logging.LogFileManager;
import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class SOLoggerPlugin extends CordovaPlugin {

    private static final String TAG = "SOLoggerPlugin";

    /**
     * Action names the JavaScript side passes to execute; each one maps to exactly one handler
     * below.
     */
    private static final String WRITE_LOG_MESSAGE_KEY = "writeLogEntry";
    private static final String GET_LOGGER_FLAG = "getLoggerFlag";
    private static final String TOGGLE_LOGGER_FLAG = "toggleLoggerFlag";
    private static final String DELETE_LOG = "deleteLog";
    private static final String GET_ALL_LOGS = "getAllLogs";
    private static final String GET_DAILY_LOG = "getDailyLog";
    private static final String GET_LOG_PATH = "getLogPath";

    /**
     * Shared instance obtained in pluginInitialize and null until then; every handler and the
     * cleanup task dereference it.
     */
    private LogFileManager logFileManager;
    /**
     * Application context, used to obtain the manager and to look up the LogUtil logger inside
     * each handler.
     */
    Context context;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        // The application context is stored rather than the activity, so this long-lived field is
        // not tied to one activity instance.
        this.context = this.cordova.getActivity().getApplicationContext();
        this.logFileManager = LogFileManager.getInstance(this.context);
        // Must follow the assignment above, because the queued task reads logFileManager when it
        // runs.
        this.cleanUpLogs();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning true tells Cordova the action was handled even though most handlers reply
        // later from a pool thread; returning false lets Cordova report an unknown action.
        switch (action) {
            case WRITE_LOG_MESSAGE_KEY:
                writeLogEntry(args, callbackContext);
                return true;
            case GET_LOGGER_FLAG:
                getLoggerFlag(callbackContext);
                return true;
            case TOGGLE_LOGGER_FLAG:
                toggleLoggerFlag(args, callbackContext);
                return true;
            case GET_LOG_PATH:
                getLogPath(args, callbackContext);
                return true;
            case GET_DAILY_LOG:
                getDailyLog(args, callbackContext);
                return true;
            case GET_ALL_LOGS:
                getAllLogs(callbackContext);
                return true;
            case DELETE_LOG:
                deleteLog(args, callbackContext);
                return true;
            default:
                return false;
        }
    }

    private void cleanUpLogs() {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                logFileManager.deleteOldLogs();
            }
        });
    }

    /**
     * The file name is read synchronously, so a missing or non-string first argument throws
     * JSONException out of execute before any work is queued; the deletion runs on the pool and
     * replies with the manager's boolean.
     */
    private void deleteLog(final JSONArray data, final CallbackContext tempCallbackContext) throws JSONException {
        final String logName = data.getString(0);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean logDeleted = logFileManager.deleteLogFile(logName);

                    LogUtil.getLogger(context).writeLog(TAG, "deleted log file '" + logName + "'");
                    PluginResult result = new PluginResult(PluginResult.Status.OK, logDeleted);
                    tempCallbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    createErrorResult(e, tempCallbackContext);
                }
            }
        });
    }

    /**
     * Lists log file names off the calling thread and returns them as a JSON array: files named a
     * and b give a two-element array and the log line "a, b", and an empty list gives an empty
     * array.
     */
    private void getAllLogs(final CallbackContext tempCallbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> logNamesList = logFileManager.getLogFileNames();

                    LogUtil.getLogger(context).writeLog(TAG, TextUtils.join(", ", logNamesList));
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONArray(logNamesList));
                    tempCallbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    createErrorResult(e, tempCallbackContext);
                }
            }
        });
    }

    /**
     * The first argument is a key passed straight to getLogFileContent; the whole content comes
     * back as a string and is also echoed into the log.
     */
    private void getDailyLog(final JSONArray data, final CallbackContext tempCallbackContext) throws JSONException {
        final String dailyLogKey = data.getString(0);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = logFileManager.getLogFileContent(dailyLogKey);

                    LogUtil.getLogger(context).writeLog(TAG, "daily log is '" + content + "'");
                    PluginResult result = new PluginResult(PluginResult.Status.OK, content);
                    tempCallbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    createErrorResult(e, tempCallbackContext);
                }
            }
        });
    }

    /**
     * Runs on the thread that called execute rather than on the pool, and replies with the
     * manager's current flag.
     */
    private void getLoggerFlag(final CallbackContext callbackContext) {
        try {
            boolean loggingFileEnabled = logFileManager.isLoggingFileEnabled();

            LogUtil.getLogger(context).writeLog(TAG, "fileLoggingEnabled is '" + loggingFileEnabled + "'");
            PluginResult result = new PluginResult(PluginResult.Status.OK, loggingFileEnabled);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            createErrorResult(e, callbackContext);
        }
    }

    /**
     * Same shape as getDailyLog: the argument is parsed before queuing, and the resolved path is
     * returned as a string.
     */
    private void getLogPath(final JSONArray data, final CallbackContext tempCallbackContext) throws JSONException {
        final String fileName = data.getString(0);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String logFilePath = logFileManager.getLogFilePath(fileName);

                    LogUtil.getLogger(context).writeLog(TAG, "logFilePath is '" + logFilePath + "'");
                    PluginResult result = new PluginResult(PluginResult.Status.OK, logFilePath);
                    tempCallbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    createErrorResult(e, tempCallbackContext);
                }
            }
        });
    }

    /**
     * Flips the manager's flag and returns the new value, so two calls in a row restore the
     * starting state.
     */
    private void toggleLoggerFlag(final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        // the passed value is only validated; the flag is toggled regardless
        data.getBoolean(0);

        try {
            boolean loggingFileEnabled = logFileManager.toggleLoggingFileEnabled();

            LogUtil.getLogger(context).writeLog(TAG, "fileLoggingEnabled has been set to '" + loggingFileEnabled + "'");
            PluginResult result = new PluginResult(PluginResult.Status.OK, loggingFileEnabled);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            createErrorResult(e, callbackContext);
        }
    }

    /**
     * All three arguments are parsed inside the pool task, so unlike the other handlers a bad
     * argument reaches JavaScript as an ERROR result instead of escaping execute.
     */
    private void writeLogEntry(final JSONArray args, final CallbackContext tempCallbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String tag = args.getString(0);
                    String msg = args.getString(1);
                    boolean isError = args.getBoolean(2);
                    LogLevel level;
                    // Only two levels are reachable: args ["Net", "timeout", true] write at ERROR,
                    // and a false third argument writes at INFO.
                    if (isError) {
                        level = LogLevel.ERROR;
                    } else {
                        level = LogLevel.INFO;
                    }

                    // Replies with whatever the logger reports as written, still with status OK,
                    // so a false value here is not an error for the caller.
                    boolean didWriteLog = LogUtil.getLogger(context).writeLog(level, tag, msg);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, didWriteLog);
                    tempCallbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    createErrorResult(e, tempCallbackContext);
                }
            }
        });
    }

    /**
     * The payload is e.toString(), which gives the exception class name followed by its message
     * when it has one.
     */
    private void createErrorResult(Exception e, CallbackContext callbackContext) {
        PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
        callbackContext.sendPluginResult(errorResult);
    }
}
