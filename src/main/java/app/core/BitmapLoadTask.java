/*
 * Downloads one photo of a reading from the REST server and decodes it into a Bitmap off the main
 * thread, then hands the result to a PhotoListener on the main thread. The caller builds the task
 * with the reading, photo index, bearer token and listener and calls execute; the URL is the
 * server base plus api/mobile/letture/{lettura_id}/photos/{index}.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.fenletec.gea5.db.entities.Lettura;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

	public interface PhotoListener {
		public void onPhotoLoaded(Bitmap bitmap);
	}

	private String token;
	private int photoIndex;
	private Lettura lettura;
	private PhotoListener listener;

	public BitmapLoadTask(Lettura reading, int photoIndex, String token, PhotoListener listener) {
		this.lettura = reading;
		this.photoIndex = photoIndex;
		this.token = token;
		this.listener = listener;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap result = null;
		try {
			StringBuilder sb = new StringBuilder().append(RestServerUrl.getRestServer())
					.append("api/mobile/letture/")
					.append(lettura.lettura_id)
					.append("/photos/")
					.append(this.photoIndex);
			URL url = new URL(sb.toString());
			HttpURLConnection httpURLConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
			httpURLConnection.setRequestProperty("Authorization", "Bearer " + token);
			httpURLConnection.setDoInput(true);
			httpURLConnection.connect();
			InputStream inputStream = httpURLConnection.getInputStream();
			// decodeStream returns null for data it cannot decode, and an IOException, including
			// an error status surfacing from getInputStream, also leaves result null, so the
			// listener must accept null.
			result = BitmapFactory.decodeStream(inputStream);
		} catch(IOException ioEx) {
			ioEx.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		if (this.listener!= null) {
			this.listener.onPhotoLoaded(bitmap);
		}
	}
}
