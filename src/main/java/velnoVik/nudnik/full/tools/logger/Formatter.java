/*
 * Declares one method that builds a single string from a log message, its origin, time, level,
 * thread and exception.
 */
package velnoVik.nudnik.full.tools.logger;

import java.util.Date;
import java.util.logging.Level;

public interface Formatter {
	public String format(final String logText, final String logClass, final Date curDate, final Level logLevel,
	                     final Object msgThread, final Throwable msgException);
}
