package com.galbezo.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the auth, HTTP, websocket and geofence code.
 */
public class Utils {

    private Utils() {}

    /**
     * True when any of the values is null or empty.
     */
    public static boolean nullOrEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Epoch milliseconds the given number of seconds from now, the unit of TokenData's expiry.
     */
    public static long calculateTimestampFromNow(int expiresInSeconds) {
        return Calendar.getInstance().getTimeInMillis() + expiresInSeconds * 1000L;
    }

    /**
     * Headers from JavaScript: an array value gives one string per element, any other value one
     * string.
     */
    public static Map<String, List<String>> jsonToMultiMapString(JSONObject json) throws JSONException {
        Map<String, List<String>> result = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            List<String> values = new ArrayList<>();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } else {
                values.add(String.valueOf(value));
            }
            result.put(key, values);
        }
        return result;
    }

    /**
     * Joins each key's values with ", ".
     */
    public static Map<String, String> flattenMultimapString(Map<String, List<String>> multimap) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : multimap.entrySet()) {
            result.put(entry.getKey(), String.join(", ", entry.getValue()));
        }
        return result;
    }

    /**
     * {"message": text}, the shape of HTTPDispatcher's other error bodies.
     */
    public static JSONObject createMessageJSONObject(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("message", message);
        } catch (JSONException e) {
            // "message" is a valid key, so put does not throw here.
        }
        return result;
    }

    /**
     * Next backoff delay in whole seconds, given and returned in ms: 0 or 1 gives 1000, then
     * 2000, 3000, 5000, 8000 and so on.
     */
    public static int getNextFibonacciInMillis(int currentMillis) {
        int current = currentMillis / 1000;
        if (current < 1) {
            return 1000;
        }
        int previous = 1;
        int next = 1;
        while (next <= current) {
            int sum = previous + next;
            previous = next;
            next = sum;
        }
        return next * 1000;
    }
}
