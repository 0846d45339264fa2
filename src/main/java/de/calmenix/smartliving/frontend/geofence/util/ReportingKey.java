/*
 * Holds only string constants, each equal to its own field name, for geofence and location
 * reporting scenarios.
 */
package de.calmenix.smartliving.frontend.geofence.util;

public class ReportingKey {
	public static final String INVALID_GEOFENCE_TRANSITION = "INVALID_GEOFENCE_TRANSITION";
	public static final String RECEIVED_GEOFENCE_EVENT = "RECEIVED_GEOFENCE_EVENT";
	public static final String RECEIVED_LOCATION_UPDATE = "RECEIVED_LOCATION_UPDATE";
	public static final String REGISTER_GEOFENCE = "REGISTER_GEOFENCE";
	public static final String REMOVE_GEOFENCE = "REMOVE_GEOFENCE";

}
