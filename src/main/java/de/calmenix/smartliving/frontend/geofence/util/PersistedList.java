/*
 * Keeps a map from string keys to objects, mirrored in one private SharedPreferences file where
 * each value is stored as a Gson JSON string under its key. The constructor loads every stored
 * entry. Each change writes to the preferences and updates the in-memory map together, then
 * returns a new list copy of the values, so callers never hold the map itself.
 */
package de.calmenix.smartliving.frontend.geofence.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistedList<T> {

	private SharedPreferences sharedPreferences;
	/**
	 * Insertion-ordered, so lists follow the order in which keys were first added; putting an
	 * existing key replaces its value without moving its position.
	 */
	private Map<String,T> storedObjects;
	private Gson gson = new Gson();
	
	public PersistedList(final Context context, final String preferencesName, Class<T> listClass) {
		sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		storedObjects = new LinkedHashMap<>();
		for (Map.Entry<String,?> entry : sharedPreferences.getAll().entrySet()) {
			T data = gson.fromJson(sharedPreferences.getString(entry.getKey(), null), listClass);
			storedObjects.put(entry.getKey(), data);
		}
	}
	
	public List<T> addEntry(String key, T data) {
		String dataJson = gson.toJson(data);
		sharedPreferences.edit().putString(key, dataJson).apply();
		storedObjects.put(key, data);
		return new ArrayList<T>(storedObjects.values());
	}
	
	public List<T> removeEntry(T data) {
		for (Map.Entry<String,T> entry : storedObjects.entrySet()) {
			// Matches with equals and removes only the first matching entry; returning right after
			// the removal also stops iterating the map that was just changed.
			if (entry.getValue().equals(data)) {
				sharedPreferences.edit().remove(entry.getKey()).apply();
				storedObjects.remove(entry.getKey());
				return new ArrayList<T>(storedObjects.values());
			}
		}
		return new ArrayList<T>(storedObjects.values());
	}
	
	public List<T> removeAll(List<T> entries) {
		for (T entry : entries) {
			removeEntry(entry);
		}
		return new ArrayList<T>(storedObjects.values());
	}
	
	public List<T> getAll() {
		return new ArrayList<T>(storedObjects.values());
	}

	public List<T> getLastElements(int elementCount) {
		int to = storedObjects.values().size();
		List<Map.Entry<String,T>> sortedList = new ArrayList<>(storedObjects.entrySet());

		// Keys are compared as strings, not numbers, so "10" sorts before "9".
		Collections.sort(sortedList, (lhs, rhs) -> lhs.getKey().compareTo(rhs.getKey()));
		List<T> resultList = new ArrayList<>();
		for (Map.Entry<String,T> entry : sortedList) {
			resultList.add(entry.getValue());
		}
		if (resultList.size() > elementCount) {
			// With 5 entries and an elementCount of 2 this is subList(3, 5), the two values with
			// the greatest keys.
			return resultList.subList(to - elementCount, to);
		}
		return resultList;
	}
	
	public void clear() {
		storedObjects.clear();
		sharedPreferences.edit().clear().apply();
	}
}
