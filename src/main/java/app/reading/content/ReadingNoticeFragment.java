/*
 * Lets the reader stamp the current time as the notice record of the reading, once enough photos
 * exist. The config travels serialized in the arguments and is restored in onCreate, before
 * onCreateView and isNavigable read it. A tap checks the photo count, then writes and saves the
 * timestamp on currentReading, and then refreshes the text.
 */
package app.reading.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DialogUtils;
import app.core.StringUtils;
import app.reading.ReadingHelper;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.config.reading.ReadingConfigViewAvviso;
import it.fenletec.gea5.smat.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Notice (avviso) section of a reading: the reader records that the notice was left, and the
 * time goes into esito_contatto as "dd/MM/yyyy-HH:mm". The notice needs CounterPhotoRequired
 * photos of the reading first; when the section is required the page cannot be left without it.
 */
public class ReadingNoticeFragment extends ReadingBaseFragment {

	private ReadingConfigViewAvviso config;
	private TextView noticeText;

	public static ReadingNoticeFragment newInstance(int readingIndex, ReadingConfigViewAvviso config) {
		ReadingNoticeFragment f = new ReadingNoticeFragment();

		Bundle b = new Bundle();
		b.putInt("p_lettura_idx", readingIndex);
		b.putSerializable("p_config", config);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before onCreateView, which reads config.Label right away.
		config = (ReadingConfigViewAvviso) getArguments().getSerializable("p_config");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reading_content_avviso, container, false);

		// With a blank configured label, the layout's own label text is kept.
		if (!StringUtils.isBlank(config.Label))
			((TextView) view.findViewById(R.id.contentReadNoticeLabel)).setText(config.Label);
		noticeText = view.findViewById(R.id.contentReadNoticeText);
		// When the view is recreated, a timestamp already saved on the reading is shown at once.
		showNotice();
		view.findViewById(R.id.contentReadNoticeButton).setOnClickListener(v -> onNoticeClick());

		return view;
	}

	private void onNoticeClick() {
		int photos = ReadingHelper.countPhotos(getActivity(), currentReading);
		// Example: with CounterPhotoRequired 2 and one photo, the message names 2 and nothing is
		// written. A required count of 0 lets any count pass.
		if (photos < config.CounterPhotoRequired) {
			DialogUtils.showMessage(getActivity(), getString(R.string.reading_error_notice_photos, config.CounterPhotoRequired));
			return;
		}

		// Each accepted tap overwrites the earlier timestamp. The time uses the device's default
		// time zone.
		currentReading.esito_contatto = new SimpleDateFormat("dd/MM/yyyy-HH:mm").format(new Date());
		currentReading.save();
		showNotice();
	}

	private void showNotice() {
		// A blank esito_contatto shows the not-left text in its place.
		noticeText.setText(StringUtils.isBlank(currentReading.esito_contatto) ? getString(R.string.reading_notice_not_left) : currentReading.esito_contatto);
	}

	@Override
	public boolean isNavigable() {
		// A section that is not required is always navigable; a required one blocks only while no
		// notice time has been stored.
		if (config.IsRequired && StringUtils.isBlank(currentReading.esito_contatto)) {
			DialogUtils.showMessage(getActivity(), getString(R.string.reading_warning_notice_required));
			return false;
		}
		return true;
	}
}
