/*
 * Decodes a Base64 string on a background thread and writes the bytes to the file path of the
 * given Uri, replacing any existing content. Subclasses must supply onPostExecute, which runs on
 * the UI thread after the attempt, whether or not the write succeeded.
 */
package ch.fenrezo.sef.login;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import ch.fenrezo.sef.util.SefLog;

import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class SavePictureTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = SavePictureTask.class.getSimpleName();

	private Uri pictureUri;
	private String picture;

	public SavePictureTask(Uri pictureUri, String picture) {
		this.pictureUri = pictureUri;
		this.picture = picture;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Decoding happens before the file is opened, so malformed Base64 or a null string
			// throws here and the existing file is left untouched.
			byte[] decodedString = Base64.decode(new String(picture), Base64.DEFAULT);
			// Only the Uri's path is used, so it must point at a local file; try-with-resources
			// closes the stream even if the write fails.
			try (OutputStream fos = new FileOutputStream(pictureUri.getPath())) {
				fos.write(decodedString);
				fos.flush();
			}
		} catch (Exception e) {
			// Every failure is only logged; onPostExecute gets the same null result either way.
			SefLog.error(TAG, e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected abstract void onPostExecute(Void result);
}
