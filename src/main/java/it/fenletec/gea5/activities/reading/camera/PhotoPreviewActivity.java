/*
 * Shows one photo for a reading. If a "filepath" extra is given, it decodes that local file.
 * Otherwise it downloads the photo in the background with BitmapLoadTask, using the reading id,
 * the photo index and the stored access token. Both paths end in showBitmap, which hides the
 * progress bar and shows either the image or an error text.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.core.ActivityUtils;
import app.core.DialogUtils.MessageType;
import app.core.BitmapLoadTask;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.io.File;

import app.ui.BaseActivity;
import app.prefs.EncryptedPreferences;

public class PhotoPreviewActivity extends BaseActivity {
	

	private void loadPhoto() {
		try {
			setViewText(R.id.photoPreviewLabelTitle, getIntent().getExtras().getString("title"));
			
			if (getIntent().hasExtra("filepath")) {
				String filepath = getIntent().getExtras().getString("filepath");
				File imgFile = new  File(filepath);
				// A missing file shows nothing at all. A file that decodes to null reaches
				// showBitmap and shows the error text.
				if (imgFile.exists()) {
				    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				    showBitmap(myBitmap);
				}
			} else {
				// No local file: download the photo of the reading in background
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
				Lettura currentReading = ReadingsDAO.getLetturaById(getIntent().getExtras().getInt("letturaId"));
				int letturaPhotoIndex = getIntent().getExtras().getInt("photoIndex");
				// With no stored token, an empty string is passed to the task.
				String accessToken = new EncryptedPreferences(this, getString(R.string.preference_gea)).getString("accessToken", "");
				// The thread pool executor lets this task run alongside other AsyncTasks instead
				// of queuing behind them. The callback ends in the same showBitmap as the local
				// path.
				new BitmapLoadTask(currentReading, letturaPhotoIndex, accessToken, bmp -> showBitmap(bmp)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (Exception ex) {
			// Missing extras make getExtras() return null, and the resulting exception lands here
			// as an alert.
			showException(ex, MessageType.Alert);
		}
	}

	/**
	 * A null bitmap means decoding or the download failed, so the error text appears instead of an
	 * image.
	 */
	private void showBitmap(Bitmap bmpPhoto) {
		findViewById(R.id.progressBar).setVisibility(View.GONE);	
		if (bmpPhoto != null) {
		    ((ImageView)findViewById(R.id.photoPreviewImage)).setImageBitmap(bmpPhoto);
		} else {
			findViewById(R.id.errorText).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_preview);
		loadPhoto();

		ActivityUtils.logActivityNavigation(PhotoPreviewActivity.class);
		
	}

	
	public void photoPreviewBtnBackClick(View view) {
		finish();
	}

}
