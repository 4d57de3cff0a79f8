/*
 * A reading-screen fragment that shows a single print button driven by a ReadingConfigViewPrinter
 * taken from its arguments. A click starts PrinterActivity2 through the host activity with request
 * code 49003, passing a title and the config's PrintContent. When onActivityResult receives
 * RESULT_OK for that code, or for 49001, it sets lettura.cartolina to 1. validateData blocks the
 * step while the config marks printing as required and that flag is not 1.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;

public class ReadingContentPrinterFragment extends ReadingBaseFragment {

    private static final String ARG_CONFIG = "p_config";
    private static final String DEFAULT_TITLE = "Stampa cartolina";

    private ReadingConfigViewPrinter config;

    public ReadingContentPrinterFragment() {
    }

    /**
     * The config travels serialized in the arguments Bundle, so ReadingConfigViewPrinter must be
     * Serializable; the index goes under "p_lettura_idx" next to it.
     */
    public static ReadingContentPrinterFragment newInstance(int letturaIdx, ReadingConfigViewPrinter config) {
        ReadingContentPrinterFragment fragment = new ReadingContentPrinterFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaIdx);
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, config stays null.
        if (getArguments() != null) {
            config = (ReadingConfigViewPrinter) getArguments().getSerializable(ARG_CONFIG);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reading_content_printer, container, false);
        TextView lblBtnPrinter = (TextView) rootView.findViewById(R.id.printerBtnLabel);
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {

        String newLine = System.getProperty("line.separator");

        // The label replaces the layout's button text only if it is non-empty and holds no
        // platform line separator; a multi-line label leaves the layout's own text in place.
        if(config.Label != null && config.Label.length() > 0 && !config.Label.contains(newLine))
            ((TextView)view.findViewById(R.id.printerBtnLabel)).setText(config.Label);


        // Setto il click del bottone per andare a stampare.
        view.findViewById(R.id.contentReadPrintButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printerBtnPrintClick(v);
            }
        });

    }

    private void printerBtnPrintClick(View view) {

        try {

            // Open activity Printer passando il titolo e la configurazione di stampa.
            Intent printerActivity = new Intent(getActivity(), PrinterActivity2.class);
            String labelField = config.Label;
            // A null or empty label falls back to DEFAULT_TITLE, so the printer screen always gets
            // a title.
            labelField = ((labelField == null || labelField.length() == 0) ? DEFAULT_TITLE : labelField);
            printerActivity.putExtra("PARAM_TITLE", labelField);
            if(config != null) {
                printerActivity.putExtra("ARG_CONFIG_PRINT", config.PrintContent);
            }
            // The request is started on the host activity, so 49003 is the code onActivityResult
            // matches.
            getActivity().startActivityForResult(printerActivity, 49003);

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both 49001 and 49003 are handled the same way; other codes are ignored.
        switch (requestCode) {
            case 49001:
            case 49003:

                // A cancelled or failed print leaves cartolina unchanged, so a required print
                // still fails validateData.
                if (resultCode == Activity.RESULT_OK) {
                    try {

                        lettura.cartolina = 1;

                    } catch (Exception ex) {
                        logException(ex, UIHelper.MessageTypes.Alert);
                    }
                }

                break;

        }
    }

    @Override
    public boolean validateData() {

        // Printing counts as done only when cartolina is exactly 1, as set by a successful printer
        // result.
        if(config.IsRequired && lettura.cartolina != 1 ) {
            // Printer Activity restituisce RESULT_OK se ha effeuttato la stampa.
            String msgTextRequired =  getString(R.string.reading_warning_printer_required);
            UIHelper.showWarningAlert(getActivity(),msgTextRequired);
            return false;
        }

        return true;

    }

    /**
     * Nothing to save here: the print flag is written straight onto lettura when the result
     * arrives.
     */
    @Override
    public void saveCurrentFragment() {

    }
}
