/*
 * Declares two logging levels, ERROR and ALL.
 */
package kd.isc.iscx.platform.core.res.runtime;

public enum LoggerLevel {
	ERROR, ALL;
}
