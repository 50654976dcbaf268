package velnoVik.nudnik.full.tools;

import velnoVik.nudnik.full.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class Help
{
	/**
	 * Name of the asset file whose text is shown as the help message.
	 */
	private static final String ASSET_HELP = "NudnikHelp";

	/**
	 * show help
	 * 
	 * @param activity - parent screen
	 */
	public static void show(Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.nudnik_help);
		builder.setCancelable(true);
		// The empty listener means the button only dismisses the dialog.
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		// The asset is read on the calling thread before the dialog is built.
		builder.setMessage(readText(activity));

		builder.create().show();
	}

	/**
	 * read the text of the help from the assets
	 * 
	 * @param activity - nudnik activity
	 * @return text of NudnikHelp
	 */
	private static CharSequence readText(Activity activity)
	{
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_HELP)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
			{
				// Every line, including the last, ends with '\n', whatever line endings the asset
				// uses.
				buffer.append(line).append('\n');
			}

			return buffer;
		}
		catch (IOException e)
		{
			// A missing or unreadable asset shows an empty message instead of failing; the finally
			// block still closes the reader.
			return "";
		}
		finally
		{
			closeStream(in);
		}
	}

	/**
	 * close a stream
	 * 
	 * @param stream - stream to close
	 */
	private static void closeStream(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				// Ignore
			}
		}
	}

}
