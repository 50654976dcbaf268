package velnoVik.nudnik.full.tools.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * One line per record: date, level, thread, class and text, then the exception's stack trace if
 * there is one.
 */
public class SimpleFormatter implements Formatter {

	public String format(final String logText, final String logClass, final Date curDate, final Level logLevel,
	                     final Object msgThread, final Throwable msgException) {
		StringBuilder record = new StringBuilder();
		record.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(curDate))
				.append(' ').append(logLevel.getName())
				.append(" [").append(msgThread).append("] ")
				.append(logClass).append(": ").append(logText).append('\n');
		if (msgException != null) {
			StringWriter trace = new StringWriter();
			msgException.printStackTrace(new PrintWriter(trace));
			record.append(trace);
		}
		return record.toString();
	}

}
