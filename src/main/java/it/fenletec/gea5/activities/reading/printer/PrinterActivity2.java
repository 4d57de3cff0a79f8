/*
 * Shows a preview of receipt lines for the current reading and prints them, either through an
 * installed ESC/POS print service by intent or through PrinterHelper. onCreate builds the lines
 * once, from the ARG_CONFIG_PRINT template extra when present and otherwise from buildPrintLines.
 * buildPrintLines picks a layout by the system id and first loads any missing detections and
 * activities of the current reading from the DAOs. The preview strips "^FS" markers and trims each
 * line, but printing sends the lines as built. Save stays disabled until a print is started; save
 * and cancel both close the printer before finishing with RESULT_OK or RESULT_CANCELED.
 */
package it.fenletec.gea5.activities.reading.printer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.StringUtils;

import app.reading.ReadingSessionState;

import it.fenletec.gea5.common.PrinterHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.smat.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.common.primitives.Doubles;

public class PrinterActivity2 extends Activity implements PrinterHelper.PrinterListener {
    private static final String logTag = "it.fenletec.gea5.activities.reading.printer.PrinterActivity2";
    OutputStream outputStream;
    InputStream inputStream;
    /**
     * Set to true by closeConnection before the streams are closed; volatile so a write from one
     * thread is visible to readers on others.
     */
    volatile boolean closing;

    /**
     * Assigned once in onCreate and shared by the preview and printReceipt; stays null if building
     * the lines threw, because onCreate catches the exception.
     */
    List<String> lines;
    private Button printButton, cancelButton, saveButton;
    private GeaSystem geaSystem;
    private TextView printerText;
    private TextView statusView;

    /**
     * Set by printReceipt and never reset, so the save button, once enabled, stays enabled.
     */
    private boolean printStarted;


    PrinterHelper printer;

    /**
     * PrinterHelper callback; the printer's message replaces whatever the status view showed.
     */
    @Override
    public void receivedText(String message) {
        statusView.setText(message);
    }



    /**
     * Closes output before input; any exception, including one from a stream that was never
     * opened, is printed and swallowed, so in practice this does not throw. If closing the output
     * stream fails, the input stream is left open and the status text is not updated.
     */
    void closeConnection() throws IOException {
        // close the connection to bluetooth printer.
        try {

            closing = true;
            outputStream.close();
            inputStream.close();
            statusView.setText("Bluetooth Closed");
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank or null codes add nothing. The lookup is by code and by the contract's ente_id turned
     * into a string. The label is appended with no separator, so consecutive calls join labels end
     * to end into one template.
     */
    private void appendSegnalazioneLabel(StringBuilder sb, Appalto appalto, String code) {

        if (!StringUtils.isBlank(code)) {
            Segnalazione s = ReadingsDAO.getSegnalazioniByCode(code,
                    appalto.ente_id + "");
            if (!StringUtils.isBlank(s.print_label))
                sb.append(s.print_label);
        }
    }



    /**
     * Returns an empty list when there is no system record or its id is not handled below.
     */
    private ArrayList<String> buildPrintLines() {
        this.geaSystem = CommonsDAO.getGeaSystem();
        // Detections are loaded only when the list is null or empty, so the size() checks in the
        // layouts below can read it.
        if (ReadingSessionState.getCurrentReading().Rilevazioni == null
                || ReadingSessionState.getCurrentReading().Rilevazioni.size() == 0) {
            ReadingSessionState.getCurrentReading().Rilevazioni = (ArrayList) ReadingsDAO
                    .getRilevazioniForReading(
                            ReadingSessionState.getCurrentReading().lettura_id);
        }
        if (ReadingSessionState.getCurrentReading().mActivities == null
                || ReadingSessionState.getCurrentReading().mActivities.size() == 0) {
            ReadingSessionState.getCurrentReading().mActivities = ReadingsDAO
                    .getReadingActivityByNumber(
                            ReadingSessionState.getCurrentReading().lettura_id,
                            -1);
        }
        ArrayList<String> ret = new ArrayList<String>();

        Appalto a = CommonsDAO.getAppaltoById(ReadingSessionState
                .getCurrentReading().appalto_id);

        // The template is the labels of segn1, segn2 and segn3 joined in that order.
        StringBuilder printTemplate = new StringBuilder("");
        appendSegnalazioneLabel(printTemplate, a,
                ReadingSessionState.getCurrentReading().segn1);
        appendSegnalazioneLabel(printTemplate, a,
                ReadingSessionState.getCurrentReading().segn2);
        appendSegnalazioneLabel(printTemplate, a,
                ReadingSessionState.getCurrentReading().segn3);
        if (geaSystem != null) {
            // Systems 0, 1 and 4 expand the label template against the current reading; systems 2
            // and 3 build fixed layouts from reading fields.
            switch (geaSystem.system_id) {
                case 0:
                case 1:
                case 4:
                    ret = (ArrayList<String>) AppUtils.splitTemplateLines(
                            printTemplate.toString(),
                            ReadingSessionState.getCurrentReading());
                    break;
                case 2:
                    // Shows codice_utente when it is positive and pdr otherwise; for example,
                    // codice_utente 1234 gives "Contr. 1234", while 0 falls back to pdr.
                    ret.add("Contr. "
                            + (ReadingSessionState.getCurrentReading().codice_utente > 0 ?
                            ReadingSessionState.getCurrentReading().codice_utente :
                            ReadingSessionState.getCurrentReading().pdr));
                    ret.add("******************");
                    ret.add(ReadingSessionState.getCurrentReading().utente);
                    ret.add(ReadingSessionState.getCurrentReading().indirizzo);
                    ret.add(ReadingSessionState.getCurrentReading().localita);

                    ret.add("Matricola. " + ReadingSessionState.getCurrentReading().matricola);
                    if (ReadingSessionState.getCurrentReading().Rilevazioni.size() > 0) {
                        ret.add(ReadingSessionState.getCurrentReading().data_lettura + " "
                                + ReadingSessionState.getCurrentReading().Rilevazioni
                                .get(0).ora_lettura);
                    }
                    // reading value
                    if (ReadingSessionState.getCurrentReading().Rilevazioni.size() > 0) {
                        // tryParse returns null for text that is not a number, and then the line
                        // is left out. A parsed value prints in Double form, so "00125" becomes
                        // "Lettura 125.0".
                        Double v = Doubles.tryParse(
                                ReadingSessionState.getCurrentReading().Rilevazioni.get(0).lettura);
                        if (v != null) {
                            ret.add("Lettura " + v);
                        }
                    }
                    break;
                case 3:
                    ret.add(AppState.Dispositivo.azienda_desc);
                    ret.add("Citta': " + ReadingSessionState.getCurrentReading().localita);
                    ret.add("PDR "
                            + ReadingSessionState.getCurrentReading().pdr + " Cod. Giro "
                            + ReadingSessionState.getCurrentReading().toponomastica);
                    ret.add("Ind.: "
                            + ReadingSessionState.getCurrentReading().indirizzo);
                    ret.add("Ut.: " + ReadingSessionState.getCurrentReading().utente
                            + " Matr." + ReadingSessionState.getCurrentReading().matricola);
                    // As in system 2, the lines that read Rilevazioni.get(0) are added only when
                    // at least one detection exists.
                    if (ReadingSessionState.getCurrentReading().Rilevazioni.size() > 0) {
                    ret.add(ReadingSessionState.getCurrentReading().data_lettura
                            + " "
                            + ReadingSessionState.getCurrentReading().Rilevazioni
                            .get(0).ora_lettura
                            + "Term. " + ReadingSessionState.getCurrentReading().terminale);
                    // The second line repeats the pdr with data_lettura, every dash removed, and
                    // the time of the first detection.
                    ret.add(ReadingSessionState.getCurrentReading().pdr
                            + " "
                            + ReadingSessionState.getCurrentReading().data_lettura.replace(
                            "-", "")
                            + " "
                            + ReadingSessionState.getCurrentReading().Rilevazioni
                            .get(0).ora_lettura);
                    }

                    break;
                default:
                    break;
            }

        }
        return ret;
    }

    /**
     * printStarted and the save button are set before sending, so saving is allowed even if
     * printing then fails.
     */
    private void printReceipt() {
        printStarted = true;
        saveButton.setEnabled(true);
        if(AppUtils.isEscPosServiceInstalled(this)) {
            // print through the installed ESC/POS service

            Intent intent = new Intent();
            intent.setAction("org.escpos.intent.action.PRINT");
            // Lines are joined with '\n' and encoded with the platform default charset before
            // being passed as PRINT_DATA.
            StringBuilder sb = new StringBuilder();
            // Each line ends with a line break, as in the on-screen preview.
            for(String l : lines)
                sb.append(l).append('\n');
            intent.putExtra("PRINT_DATA", sb.toString().getBytes());
            startActivity(intent);
        }else
        // use bluetooth service
        printer.print(lines);
    }


    /**
     * Handle the click events on Activity
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the id of the clicked button; ids not listed are ignored.
            switch (v.getId()) {
                case R.id.printer_button_cancel:
                    try {
                        Intent i = new Intent();

                        // The result is set before closePrinter so it is already in place when
                        // finish runs; any exception from closing is ignored.
                        setResult(Activity.RESULT_CANCELED, i);
                        printer.closePrinter();
                        finish();

                    } catch (Exception ex) {
                    }
                    break;
                case R.id.printer_button_print:
                    printReceipt();
                    break;
                // Asks for confirmation first; only the positive button closes the printer and
                // finishes with RESULT_OK, so dismissing the dialog keeps the activity open.
                case R.id.printer_button_save:
                    // save print
                    AppUtils.buildAlertDialog(PrinterActivity2.this,
                            R.string.alert_save_print,
                            R.string.alert_print_message, true, false)
                            .setPositiveButton(R.string.std_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    try {
                                        printer.closePrinter();
                                    } catch (Exception ex) {
                                    }
                                    Intent i = new Intent();
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }).show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle mSavedInstanceState) {
        super.onCreate(mSavedInstanceState);
        setContentView(R.layout.print_act);

        geaSystem = CommonsDAO.getGeaSystem();
        printer = new PrinterHelper(this, this);

        printButton = (Button) findViewById(R.id.printer_button_print);
        cancelButton = (Button) findViewById(R.id.printer_button_cancel);
        saveButton = (Button) findViewById(R.id.printer_button_save);
        statusView = (TextView) findViewById(R.id.status_value);
        printerText = (TextView) findViewById(R.id.printer_text);
        try {


            // A template passed by the caller takes precedence over the layouts chosen by the
            // system id.
            if (getIntent().hasExtra("ARG_CONFIG_PRINT"))
                lines = (ArrayList<String>) AppUtils.splitTemplateLines(getIntent().getStringExtra("ARG_CONFIG_PRINT"),
                        ReadingSessionState.getCurrentReading());
            else
                lines = buildPrintLines();

            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                // "^FS" is removed and each line trimmed only for the on-screen preview; lines
                // itself is not changed.
                line = line.replace("^FS", "").trim();
                builder.append(line);
                builder.append('\n');
            }
            printerText.setText(builder.toString());


            printButton.setOnClickListener(clickListener);
            saveButton.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);

            // printStarted is always false in a new instance, so save starts disabled until
            // printReceipt enables it.
            if (!printStarted)
                saveButton.setEnabled(false);
        }  catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
    }
    Log.d(logTag,"onCreate");

}
/**
 * closeConnection handles its own exceptions, so the IOException catch here is only for the
 * declared signature.
 */
@Override
protected void onDestroy(){
    super.onDestroy();
    try {
        closeConnection();
    } catch (IOException e) {
        e.printStackTrace();    }
    }

}
