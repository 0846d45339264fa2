/*
 * Ordered from most to least severe; loggers filter by comparing ordinals.
 */
package de.calmenix.smartliving.frontend.logging;

public enum LogLevel {
	FATAL,
	ERROR,
	WARNING,
	INFO,
	DEBUG,
	VERBOSE,
	EVERYTHING
}
