/*
 * Keeps geofence events in a persisted queue and uploads them as one JSON array per POST, using an
 * endpoint and device id read from shared preferences. Enqueueing stores the events and then
 * starts a send. A send first drops events older than a day and any beyond the newest 500, then
 * posts the whole queue. A volatile flag lets only one send run at a time: it is set under the
 * instance lock, and cleared on an empty queue, a setup error, success, or when the retry timer
 * fires. On success the sent events are removed and any remaining ones trigger another send; on
 * failure a growing delay comes before the retry.
 */
package com.galbezo.geofence_http;

import android.content.Context;

import com.galbezo.http.HTTPDispatcher;
import com.galbezo.http.HTTPMethod;
import com.galbezo.http.SOHTTPRequest;
import com.galbezo.util.CONST;
import com.galbezo.util.LogUtil;
import com.galbezo.util.SONativeCallback;
import com.galbezo.util.Utils;

import de.calmenix.smartliving.frontend.geofence.model.GeofenceEvent;
import de.calmenix.smartliving.frontend.geofence.util.PersistedList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for sending the geofence events to the proxy.
 */

public class SOGeofenceHTTPService {
    public static final String TAG = "SOGeofenceHTTPService";

    /**
     * Single shared instance; the context given on first use is kept for its whole lifetime.
     */
    private static SOGeofenceHTTPService INSTANCE = null;

    private static final String SHAREDPREF_FILENAME_GEOFENCE_INFO = "com.galbezo.geofences.info";
    private static final String SHAREDPREF_FILENAME_GEOFENCE_EVENTS = "com.galbezo.geofences.events";
    private static final String SHAREDPREF_KEY_GEOFENCE_ENDPOINT = "geofenceEndpoint";
    private static final String SHAREDPREF_KEY_DEVICE_UID = "deviceUID";

    /**
     * Used for both the connect and read timeouts, converted to milliseconds when the request is
     * built.
     */
    private static final long HTTP_TIMEOUT_IN_SECONDS = 45;
    /**
     * Events stamped more than this many hours before a send are dropped before posting.
     */
    private static final int MAX_EVENT_AGE_IN_HOURS = 24;
    /**
     * Cap on queued events; the oldest beyond this count are dropped, so 520 queued events lose
     * their 20 oldest.
     */
    private static final int MAX_EVENT_COUNT = 500;

    /**
     * True from the start of a send until its outcome is handled; while it is set, further send
     * calls return at once and only the stored queue grows.
     */
    private volatile boolean requestInProgress = false;
    /**
     * Delay in milliseconds before the next retry after a failed upload; it is advanced on each
     * failure and reset to 0 on success.
     */
    private volatile int timeoutAfterFailedRequest = 0;

    private Context context;

    private PersistedList<GeofenceEvent> geofenceEventStorage;

    public synchronized static SOGeofenceHTTPService getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SOGeofenceHTTPService(context);
        }

        return INSTANCE;
    }

    private SOGeofenceHTTPService(Context context) {
        this.context = context;
        this.geofenceEventStorage = new PersistedList<>(context, SHAREDPREF_FILENAME_GEOFENCE_EVENTS, GeofenceEvent.class);
    }

    public void enqueueGeofenceEvents(final List<GeofenceEvent> events) {
        // Events are stored before sending so they survive a failed or skipped send and are picked
        // up by the next one.
        addToEventStorage(events);

        LogUtil.getLogger(context).writeLog(TAG, "added " + events.size() + " new geofence events to the queue for a total of " + geofenceEventStorage.getAll().size());

        sendAllGeofenceEvents();
    }

    private void addToEventStorage(final List<GeofenceEvent> geofenceEvents) {
        for (GeofenceEvent geofenceEvent : geofenceEvents) {
            geofenceEventStorage.addEntry("" + geofenceEvent.hashCode(), geofenceEvent);
        }
    }

    /**
     * Filter geofence events to make sure not too many or too old events get stored and retrieved.
     */
    private void filterGeofenceEvents() {
        // first, remove old events
        long acceptedTimestamp = System.currentTimeMillis() - MAX_EVENT_AGE_IN_HOURS * 60 * 60 * 1000;
        // The cutoff is now minus 24*60*60*1000 = 86,400,000 ms, which fits in an int; any event
        // stamped before it is removed.
        for (GeofenceEvent geofenceEvent : geofenceEventStorage.getAll()) {
            long timestamp = geofenceEvent.getTimestamp().getTime();
            if (timestamp < acceptedTimestamp) {
                geofenceEventStorage.removeEntry(geofenceEvent);
            }
        }

        // then cut down the list to the maximum accepted size
        if (geofenceEventStorage.getAll().size() > MAX_EVENT_COUNT) {
            List<GeofenceEvent> events = geofenceEventStorage.getAll();

            // Sorting ascending by timestamp puts the oldest first, so the leading sublist holds
            // the excess to drop.
            Collections.sort(events, (lhs, rhs) -> lhs.getTimestamp().compareTo(rhs.getTimestamp()));

            // Takes the first size minus 500 entries, which are the oldest; with 503 events the 3
            // oldest are removed and the 500 newest stay.
            events = events.subList(0, events.size() - MAX_EVENT_COUNT);

            for (GeofenceEvent geofenceEvent : events) {
                geofenceEventStorage.removeEntry(geofenceEvent);
            }
        }
    }

    private void removeFromEventStorage(final List<GeofenceEvent> geofenceEvents) {
        for (GeofenceEvent geofenceEvent : geofenceEvents) {
            geofenceEventStorage.removeEntry(geofenceEvent);
        }
    }

    public void sendAllGeofenceEvents() {
        // The check and the set happen under the lock, so two concurrent callers cannot both start
        // a send.
        synchronized (this) {
            if (requestInProgress) {
                return;
            }

            requestInProgress = true;
        }

        // Pruning runs before the queue is read, so stale or excess events are never posted.
        filterGeofenceEvents();

        // This list is what gets posted, and on success exactly these entries are removed.
        final List<GeofenceEvent> geofenceEvents = geofenceEventStorage.getAll();

        if (geofenceEvents.size() == 0) {
            // With nothing to send, the flag is released so the next enqueue can start a send.
            requestInProgress = false;
            return;
        }

        LogUtil.getLogger(context).writeLog(TAG, "preparing " + geofenceEvents.size() + " geofence events to send to proxy..");

        try {
            String endpoint = getGeofenceEndpoint(context);
            String deviceUID = getDeviceUID(context);

            // A missing device id aborts the send through the generic catch below, which clears
            // the flag; the events stay queued.
            if (deviceUID == null) {
                throw new Exception("Could not retrieve DeviceUID!");
            }

            // createPayload may throw JSONException, which has its own catch.
            String payload = createPayload(geofenceEvents, deviceUID).toString();

            // Both the String and the JSON overload of each outcome lead into one handler, so the
            // dispatcher may report either form.
            SONativeCallback soNativeCallback = new SONativeCallback() {
                @Override
                public void onSuccess(String message) {
                    handleSuccess(message);
                }

                @Override
                public void onSuccess(JSONObject result) {
                    handleSuccess(result);
                }

                private void handleSuccess(Object result) {
                    LogUtil.getLogger(context).writeReportingLog(TAG, CONST.LOG_KEY_GEOFENCE_REQUEST_SUCCESSFUL, result.toString());

                    // The flag is cleared before the follow-up send so that call is not rejected
                    // as already running.
                    requestInProgress = false;
                    timeoutAfterFailedRequest = 0;

                    // Removal happens only after success, so a failed batch stays queued for the
                    // retry.
                    removeFromEventStorage(geofenceEvents);

                    if (geofenceEventStorage.getAll().size() > 0) {
                        sendAllGeofenceEvents();
                    }
                }

                @Override
                public void onError(String message) {
                    handleError(message);
                }

                @Override
                public void onError(JSONObject result) {
                    handleError(result);
                }

                private void handleError(Object error) {
                    LogUtil.getLogger(context).writeReportingLog(TAG, CONST.LOG_KEY_GEOFENCE_REQUEST_FAILED, error.toString());

                    // Each consecutive failure lengthens the wait through the shared helper,
                    // starting from the previous delay.
                    timeoutAfterFailedRequest = Utils.getNextFibonacciInMillis(timeoutAfterFailedRequest);

                    LogUtil.getLogger(context).writeLog(TAG, "waiting " + (timeoutAfterFailedRequest/1000) + " seconds until trying again..");

                    // requestInProgress stays true while waiting, so enqueues in the meantime only
                    // store events until the timer fires. The timer then ends its thread.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            requestInProgress = false;
                            sendAllGeofenceEvents();
                        }
                    }, timeoutAfterFailedRequest);
                }
            };

            // The true flag marks the request as authorized, so the dispatcher attaches the auth
            // header and may hold the request while authentication refreshes.
            SOHTTPRequest soHttpRequest = SOHTTPRequest.createBuilder(endpoint, HTTPMethod.POST, true)
                    .setPayload(payload)
                    .setConnectTimeout(HTTP_TIMEOUT_IN_SECONDS * 1000)
                    .setReadTimeout(HTTP_TIMEOUT_IN_SECONDS * 1000)
                    .setSoNativeCallback(soNativeCallback)
                    .build();

            // Because a callback is set, the dispatcher never retries on its own; retries come
            // only from the timer above. With no network, the error callback runs before this call
            // returns.
            HTTPDispatcher.getInstance(context).dispatchRequest(soHttpRequest, false);

            LogUtil.getLogger(context).writeLog(TAG, "dispatched " + geofenceEvents.size() + " geofence events");
        } catch (JSONException j) {
            LogUtil.getLogger(context).writeLog(TAG, "JSONException while transporting Geofence transition!" + j);
            // Every setup failure clears the flag and leaves the events queued but schedules no
            // retry; the next enqueue or direct send picks them up.
            requestInProgress = false;
        } catch (Exception e) {
            LogUtil.getLogger(context).writeLog(TAG, "Exception while transporting Geofence transition!" + e);
            requestInProgress = false;
        }
    }



    /**
     * Stored with apply(), which updates the in-memory preferences at once and writes to disk in
     * the background, so the next send sees the new value.
     */
    public static void setDeviceUID(Context context, String uid) {
        context.getSharedPreferences(SHAREDPREF_FILENAME_GEOFENCE_INFO, Context.MODE_PRIVATE)
                .edit()
                .putString(SHAREDPREF_KEY_DEVICE_UID, uid)
                .apply();
    }

    public static void setGeofenceEndpoint(Context context, String endpoint) {
        context.getSharedPreferences(SHAREDPREF_FILENAME_GEOFENCE_INFO, Context.MODE_PRIVATE)
                .edit()
                .putString(SHAREDPREF_KEY_GEOFENCE_ENDPOINT, endpoint)
                .apply();
    }

    /**
     * Returns null if no endpoint was ever set.
     */
    private static String getGeofenceEndpoint(Context context) {
        return context.getSharedPreferences(SHAREDPREF_FILENAME_GEOFENCE_INFO, Context.MODE_PRIVATE)
                .getString(SHAREDPREF_KEY_GEOFENCE_ENDPOINT, null);
    }

    /**
     * Returns null if never set, and a send then stops before building a request.
     */
    private static String getDeviceUID(Context context) {
        return context.getSharedPreferences(SHAREDPREF_FILENAME_GEOFENCE_INFO, Context.MODE_PRIVATE)
                .getString(SHAREDPREF_KEY_DEVICE_UID, null);
    }

    /**
     * Builds one object per event, repeating the device id in each, with the transition enum's
     * name as the state and the timestamp as a UTC ISO 8601 string.
     */
    private JSONArray createPayload(List<GeofenceEvent> geofenceEvents, String deviceUID) throws JSONException {
        JSONArray array = new JSONArray();

        for (GeofenceEvent geofenceEvent : geofenceEvents) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("geofenceUID", geofenceEvent.getGeofenceId());
            jsonObject.put("deviceUID", deviceUID);
            jsonObject.put("state", geofenceEvent.getTransition().name());
            jsonObject.put("eventTime", dateToISO8601(geofenceEvent.getTimestamp()));

            array.put(jsonObject);
        }

        return array;
    }

    private String dateToISO8601(Date date) {
        // A new formatter is made on each call and pinned to UTC, so the literal Z in the pattern
        // matches the time shown; the output has millisecond precision.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        return df.format(date);
    }
}
