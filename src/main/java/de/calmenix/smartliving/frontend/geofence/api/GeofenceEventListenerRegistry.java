package de.calmenix.smartliving.frontend.geofence.api;

import android.content.Context;
import android.content.SharedPreferences;

import de.calmenix.smartliving.frontend.logging.LogLevel;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of GeofenceEventListener implementations and creates instances from them.
 */
public class GeofenceEventListenerRegistry {

    private static GeofenceEventListenerRegistry instance;
    private static final String TAG = "GeofenceEventListenerRegistry";
    private static final String SHAREDPREF_GEOFENCE = "de.calmenix.smartliving.frontend.geofence";
    private static final String KEY_EVENT_LISTENERS = "EVENT_LISTENERS";

    private List<Class<? extends GeofenceEventListener>> listenerTypes;
    private SharedPreferences sharedPreferences;

    /**
     * Provides the stored instance of the {@link GeofenceEventListenerRegistry}
     *
     * @param context the current Context
     * @return an instance of the GeofenceEventListenerRegistry
     */
    public static synchronized GeofenceEventListenerRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceEventListenerRegistry(context);
        }
        return instance;
    }

    private GeofenceEventListenerRegistry(Context context) {
        this.listenerTypes = new LinkedList<>();
        this.sharedPreferences = context.getSharedPreferences(SHAREDPREF_GEOFENCE, Context.MODE_PRIVATE);

        // Try to recreate Class-types from stored GeofenceEventListener class name strings
        Set<String> listenerTypeStrings = sharedPreferences.getStringSet(KEY_EVENT_LISTENERS, null);
        if (listenerTypeStrings != null) {
            for (String eventListenerClassName : listenerTypeStrings) {
                try {
                    // Class.forName does not check the interface, so a stored name of another type
                    // is only rejected in instantiateListeners, where the cast fails and is
                    // logged. Names that no longer resolve are dropped here and disappear from
                    // storage at the next persist.
                    listenerTypes.add((Class<? extends GeofenceEventListener>) Class.forName(eventListenerClassName));
                } catch (ClassNotFoundException e) {
                    // Logging goes through the GeofenceAdmin singleton, which is created here with
                    // this context if it does not exist yet.
                    GeofenceAdmin.getInstance(context).getLogger().writeLog(LogLevel.ERROR, TAG, "Something went wrong getting class type of '" + eventListenerClassName + "': " + e.getMessage());
                }
            }
        }
    }

    /**
     * Dynamically create instances of all GeofenceEventListener implementations and return them.
     *
     * @param context the current context
     * @return a list of all stored GeofenceEventListener implementations
     */
    public List<GeofenceEventListener> instantiateListeners(Context context) {
        List<GeofenceEventListener> ret = new ArrayList<>();

        // Dynamically create instances of all stored GeofenceEventListener implementations
        for (Class<? extends GeofenceEventListener> geofenceEventListenerType : listenerTypes) {
            try {
                // Each listener type needs a public no-argument constructor. Every call creates
                // fresh instances, and a type that fails is logged and skipped.
                Constructor<? extends GeofenceEventListener> constructor = geofenceEventListenerType.getConstructor();
                GeofenceEventListener eventListener = constructor.newInstance();
                ret.add(eventListener);
            } catch (Exception e) {
                GeofenceAdmin.getInstance(context).getLogger().writeLog(LogLevel.ERROR, TAG, "Something went wrong creating geofence event listener of type '" + geofenceEventListenerType + "': " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Add a {@link GeofenceEventListener} implementation to this {@link GeofenceEventListenerRegistry}
     *
     * @param eventListenerType class implementing a GeofenceEventListener
     * @return true, if adding was successful (i.e. element was not a duplicate), false otherwise
     */
    public boolean addListenerType(Class<? extends GeofenceEventListener> eventListenerType) {
        // Duplicates are rejected so each type is instantiated once per call.
        if (!listenerTypes.contains(eventListenerType)) {
            listenerTypes.add(eventListenerType);
            persistListenerTypes();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove a {@link GeofenceEventListener} implementation from this {@link GeofenceEventListenerRegistry}
     *
     * @param eventListenerType class implementing a GeofenceEventListener
     * @return true, if removing the GeofenceEventListener class was successful, false otherwise
     */
    public boolean removeListenerType(Class<? extends GeofenceEventListener> eventListenerType) {
        if (listenerTypes.contains(eventListenerType)) {
            listenerTypes.remove(eventListenerType);
            persistListenerTypes();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Store the names of the GeofenceEventListener implementations in SharedPreferences
     */
    private void persistListenerTypes() {
        // Stored as a set, so registration order is not kept across restarts. apply() writes
        // asynchronously.
        Set<String> listenerTypeStrings = new HashSet<>();
        for (Class<? extends GeofenceEventListener> entry : listenerTypes) {
            listenerTypeStrings.add(entry.getName());
        }
        sharedPreferences.edit().putStringSet(KEY_EVENT_LISTENERS, listenerTypeStrings).apply();
    }

}
