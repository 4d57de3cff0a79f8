/*
 * Shows a print button for the current reading, opens PrinterActivity2 with a title and the
 * configured print content, and sets the reading's cartolina to 1 when a print request returns
 * RESULT_OK. The config comes from the "p_config" argument read in onCreate. onCreateView,
 * isNavigable and the click handler all read it, so the fragment must be built through
 * newInstance. isNavigable keeps the user on the page while the config requires a print and
 * cartolina is not yet 1.
 */
package app.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.DialogUtils;

import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.smat.R;

public class ReadingPrinterFragment extends ReadingBaseFragment {

	/**
	 * Print settings from the "p_config" argument. The field stays null if the fragment has no
	 * arguments.
	 */
	private ReadingConfigViewPrinter config;

	///////////////////////////////////////////////////////////////////////////////
	// BASE FRAGMENT CALLBACK
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view=inflater.inflate(R.layout.fragment_reading_content_printer, container, false);

		TextView printerBtnLabel=view.findViewById(R.id.printerBtnLabel);

		initPrinterButton(view);

		return view;
	}

	private void initPrinterButton(View view) {
		String line_separator = System.getProperty("line.separator");

		// The configured label replaces the layout's default text only when it is non-empty and
		// has no platform line separator. A multi-line label leaves the default text on the
		// button, but the click handler still passes it whole as the title.
		if (config.Label!=null && config.Label.length()>0) {
			if (!config.Label.contains(line_separator)) {
				((TextView) view.findViewById(R.id.printerBtnLabel)).setText(config.Label);
			}
		}

		view.findViewById(R.id.contentReadPrintButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerBtnPrintClick(v);
            }
        });
	}

	///////////////////////////////////////////////////////////////////////////////
	// EVENT BINDING
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onReadingCleared() {
	}

	@Override
	public boolean isNavigable() {
		//controllo la cartolina se richiesta
		if (config.IsRequired==true && currentReading.cartolina!=1) {
			String msg = getString(R.string.reading_warning_printer_required);

			DialogUtils.showMessage(getActivity(), msg);
			return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes count as a finished print. Any other code, or a result other than
		// RESULT_OK, leaves cartolina unchanged.
		if (requestCode==49001 || requestCode==49003) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					currentReading.cartolina = 1;
				}
				catch (Exception ex){
					showException(ex, DialogUtils.MessageType.Alert);
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE EVENTS
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments()!=null) {
			this.config = (ReadingConfigViewPrinter) getArguments().getSerializable("p_config");
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// CLASS LOGIC
	///////////////////////////////////////////////////////////////////////////////
	private void printerBtnPrintClick(View view) {
		try {
			Intent intent = new Intent(getActivity(), PrinterActivity2.class);

			String printer_fragment_title= config.Label;
			// A null or empty label falls back to the fixed title.
			if (printer_fragment_title==null || printer_fragment_title.length()==0)
				printer_fragment_title="Stampa cartolina";

			intent.putExtra("PARAM_TITLE", printer_fragment_title);
			intent.putExtra("ARG_CONFIG_PRINT", config.PrintContent);

			// The activity is started from the host, so the result arrives through onActivityResult with code
			// 49003.
			getActivity().startActivityForResult(intent, 49003);
		}
		catch (Exception ex){
			showException(ex, DialogUtils.MessageType.Alert);
		}
	}

	/**
	 * Builds the fragment with the reading index and print config as arguments; onCreate reads
	 * "p_config" back under the same key.
	 */
	public static ReadingPrinterFragment newInstance(int readingIndex, ReadingConfigViewPrinter config) {
		ReadingPrinterFragment f = new ReadingPrinterFragment();

		Bundle b = new Bundle();
		b.putInt("p_lettura_idx", readingIndex);
		b.putSerializable("p_config", config);
		f.setArguments(b);

		return f;
	}
	
}
