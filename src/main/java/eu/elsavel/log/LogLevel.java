/*
 * The four levels a log line can carry, from INFO to FATAL.
 */
package eu.elsavel.log;

public enum LogLevel
{
	INFO,
	WARNING,
	ERROR,
	FATAL
}
