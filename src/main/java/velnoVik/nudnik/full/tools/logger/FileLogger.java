package velnoVik.nudnik.full.tools.logger;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.logging.Level;

/**
 * Writes formatted records to a file under the external storage directory. open() only locates
 * the file; the first record opens it, so setAppend may still be called after open().
 */
public class FileLogger {

	private String fileName;
	private boolean append = false;
	private Formatter formatter;
	private File file;
	private Writer writer;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public void open() throws IOException {
		file = new File(Environment.getExternalStorageDirectory(), fileName);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
	}

	public void doLog(Object msgThread, String logClass, Date curDate, Level logLevel, String logText,
	                  Throwable msgException) throws IOException {
		if (writer == null) {
			writer = new FileWriter(file, append);
		}
		writer.write(formatter.format(logText, logClass, curDate, logLevel, msgThread, msgException));
		writer.flush();
	}

	public void close() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

}
