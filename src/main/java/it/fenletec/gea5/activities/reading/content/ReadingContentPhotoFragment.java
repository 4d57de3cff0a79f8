/*
 * Manages one photo slot of a reading, chosen by the config's PhotoIndex, and keeps three things
 * in step: the current photo record, the per-index photo flag on the reading, and the reading's
 * Fotos list. onCreate picks the first unsent photo with that index. onCreateView and loadFragment
 * drop that photo if its file has gone, then set up the labels and buttons. The camera button may
 * check date-time sync and the anomaly flag before launchPhotoIntent starts the camera with
 * overlay text. onActivityResult, for request 48001, records the returned file, persists it and
 * calls saveCurrentFragment. Delete removes the file, the list entry, the flag and the database
 * row, and validateData decides whether a missing photo blocks the reading.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.io.File;
import java.util.List;

/**
 * lettura, getActivityFrag, logException and isLetturaActive are not declared here, so they are
 * inherited from ReadingBaseFragment.
 */
public class ReadingContentPhotoFragment extends ReadingBaseFragment {

    /**
     * Bundle key for the serialized config. The reading index goes under the literal key
     * "p_lettura_idx", which this class never reads back.
     */
    private static final String ARG_CONFIG = "p_config";

    private ReadingConfigViewPhoto config;
    /**
     * Photo record for this slot. It is null when no photo was taken, after a delete, or when its
     * file was found missing. Whether it is null decides which buttons show.
     */
    private LetturaFoto foto;
    private Appalto mContract;
    /**
     * Integer value of the first rilevazione, or -1 when that value is empty. It is set only in
     * photoBtnCameraClick, then read by the anomaly check and by the reading overlay.
     */
    private int mReadingValue = -1;

    private View mRootView;
    /**
     * Title used for preview and camera when config.Label is null or empty.
     */
    private static final String DEFAULT_TITLE="foto";

    /**
     * Factory that stores the index and config as fragment arguments, so they are still there when
     * the framework re-creates the fragment.
     */
    public static ReadingContentPhotoFragment newInstance(int readingIndex, ReadingConfigViewPhoto config) {

        ReadingContentPhotoFragment fragment = new ReadingContentPhotoFragment();

        // fragment params
        Bundle arg = new Bundle();
        arg.putInt("p_lettura_idx", readingIndex);
        arg.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(arg);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // Later methods dereference config without checks, so the fragment is expected to be
            // built through newInstance.
            config = (ReadingConfigViewPhoto)getArguments().getSerializable(ARG_CONFIG);

            // The loop stops at the first match. With two unsent photos at the same index, the one
            // earlier in Fotos wins. Photos with inviato != 0 are skipped, so a slot whose photo
            // was already sent starts with foto null and relies on the flag.
            if (lettura != null && lettura.Fotos != null && lettura.Fotos.size() > 0) {
                for (LetturaFoto f: lettura.Fotos) {

                    // prima foto non ancora inviata con l'indice configurato
                    if (f.indice_foto == config.PhotoIndex && f.inviato == 0) {
                        foto = f;
                        Log.d("GEA_LOG_DEBUG","the photo  loaded is= "+foto.toString());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_reading_content_photo, container, false);

        // Runs before initView so button visibility already reflects a file removed outside the
        // app.
        checkCurrentFile();

        initView(mRootView);
        // mContract is used only by photoBtnCameraClick, to decide whether the anomaly check runs
        // before the camera.
        mContract=CommonsDAO.getAppaltoById(lettura.appalto_id);

        return mRootView;
    }

    @Override
    public void loadFragment() {
        super.loadFragment();

        // While the view does not exist yet, nothing is done; onCreateView will run the same steps
        // when it is created.
        if (mRootView != null) {
            checkCurrentFile();
            initView(mRootView);
            mContract=CommonsDAO.getAppaltoById(lettura.appalto_id);

        }
    }

    // se il file è stato cancellato, lo rimuovo dalle Fotos della lettura e dalla colonna flag_foto della lettura corrispondente
    private void checkCurrentFile() {
        // Only a loaded photo is checked. deletePhoto runs first and removePhotoFromReading
        // second, because the latter does nothing once foto is null; foto is cleared last. Errors
        // are shown as a toast, not an alert.
        if(foto != null) {
            try {
                if (getActivity() != null && !UtilityHelper.checkExistsFile(getActivity(), foto.percorso_file)) {
                    CommonsDAO.deletePhoto(foto);
                    removePhotoFromReading();
                    foto = null;
                }
            } catch (Exception ex) {
                logException(ex, UIHelper.MessageTypes.Toast);
            }
        }
    }

    private void initView(View view) {

        // setup visibility
        updateViewControls(view);

        TextView tvLabel = (TextView) view.findViewById(R.id.contentReadPhotoLabel);
        TextView required = (TextView) view.findViewById(R.id.requiredField);
        // isRequired only toggles the marker here; enforcement happens in validateData.
        if(config.isRequired) {required.setVisibility(View.VISIBLE);}
        else {required.setVisibility(View.GONE);}

        // setup click listeners
        view.findViewById(R.id.contentReadPhotoBtnCamera).setOnClickListener(this::photoBtnCameraClick);
        view.findViewById(R.id.contentReadPhotoBtnView).setOnClickListener(this::photoBtnViewClick);
        view.findViewById(R.id.contentReadPhotoBtnDelete).setOnClickListener(this::photoBtnDeleteClick);
        view.findViewById(R.id.printButtonPhoto).setOnClickListener(this::photoBtnLablePrint);


        // A label that is blank or only whitespace hides the label view altogether.
        if (config!=null&&config.Label!=null&&!config.Label.trim().isEmpty()){
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(config.Label);}
        else {tvLabel.setVisibility(View.GONE);}

        // mostra pulsante "STAMPA ETICHETTA" solo quando richiesto
        TextView printButton=view.findViewById(R.id.printButtonPhoto);
        // The label-print button shows only when isLablePhoto is set.
        if (config.isLablePhoto){
            printButton.setVisibility(View.VISIBLE);
        }
        else{printButton.setVisibility(View.GONE);}
    }
    private void updateViewControls(View view) {
        // View shows when either a local photo or the flag for the index exists. For example, a
        // sent photo that onCreate skipped, with flag_foto_2 = 1, still shows View, and
        // photoBtnViewClick then sends letturaId and photoIndex instead of a path. Delete needs a
        // local photo.
        view.findViewById(R.id.contentReadPhotoBtnView).setVisibility(foto == null && !isFlagOn(config.PhotoIndex) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.contentReadPhotoBtnDelete).setVisibility(foto != null ? View.VISIBLE : View.GONE);
    }

    private void photoBtnDeleteClick(View view) {

        // Only the positive button does any work; dismissing the dialog leaves everything
        // unchanged.
        UtilityHelper.createAlertDialogOk(
            getActivity(),
            R.string.std_alert_warning_title,
            R.string.std_alert_delete_photo_message,
            true,
            false)
        .setPositiveButton(R.string.std_yes, (dialog, which) -> {

            try {

                Log.d("GEA_LOG_DEBUG","PHOTO DELETED");

                // cancello il file della foto
                File f = new File(foto.percorso_file);
                // A missing file is skipped. The file, the Fotos entry and the flag go first; the
                // database row is removed only when getId is non-null. foto is cleared after
                // removePhotoFromReading because that method needs it.
                if (f.exists()) {
                    f.delete();
                }

                // rimuovo la foto dalla lista Fotos della lettura e lo stato della relativa foto
                removePhotoFromReading();
                // rimuovo la foto dal db, se è stata già salvata
                if (foto.getId() != null) {CommonsDAO.deletePhoto(foto); }

                // azzero la foto corrente
                foto = null;

                // eseguo gli update grafici
                updateViewControls(getView());

            } catch ( Exception ex) {
                // foto is cleared even when a step fails, and the error is shown as an alert.
                foto = null;
                logException(ex, UIHelper.MessageTypes.Alert);
            }
        }).show();
    }

    private void photoBtnViewClick(View view) {

        try {
            Intent intent = new Intent(getActivity(), PhotoPreviewActivity.class);
            // Same title fallback as launchPhotoIntent, checked with isNullOrEmpty.
            intent.putExtra("title", JavaHelper.isNullOrEmpty(config.Label) ? DEFAULT_TITLE : config.Label);

            // With a local photo, the preview gets the file path. Otherwise it gets the reading id
            // and slot index so it can look the photo up itself.
            if (foto != null) {
                intent.putExtra("filepath", foto.percorso_file);
            } else {
                // faccio partire la sola preview, passando le informazioni necessarie per recuperare la foto dalla lettura
                intent.putExtra("letturaId", lettura.lettura_id);
                intent.putExtra("photoIndex", config.PhotoIndex);
            }
            startActivity(intent);
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void photoBtnLablePrint(View view) {
        Intent intent = new Intent(getActivity(), PrinterActivity2.class);
        intent.putExtra("finishButton",true);
        // Started from the host activity with request 49001. This fragment's onActivityResult acts
        // only on 48001, so it does nothing with this result.
        getActivity().startActivityForResult(intent,49001);
    }

    private void photoBtnCameraClick(View view) {

        // sync data/ora
        Appalto appalto = CommonsDAO.getAppaltoById(ReadingContext.getCurrentLettura().appalto_id);
        // The check applies only when the contract's has_to_datetime_sync is non-null and above 0.
        // If sync is not active, a warning is shown and the camera is not opened.
        if (appalto.has_to_datetime_sync != null && appalto.has_to_datetime_sync > 0 && !UtilityHelper.isDateTimeSynchronizing(getActivity())) {
            UIHelper.showWarningAlert(getActivity(), getString(R.string.alert_date_time_synchro_message));
            return;
        }

        // The entered value of the first rilevazione feeds the anomaly check and the reading
        // overlay; an empty value is -1 (no value).
        if (!lettura.Rilevazioni.isEmpty()) mReadingValue = JavaHelper.isNullOrEmpty(lettura.Rilevazioni.get(0).lettura) ? -1 : JavaHelper.toInteger(lettura.Rilevazioni.get(0).lettura);

        // Ribadisci foto
        // se richiesto verificare la discrepanza tra lettura e flag, chiedere se procedere comunque...
        if (mContract != null && mContract.mostra_letpre > 0) {
            // When mostra_letpre > 0, the anomaly check runs first. A null mContract skips
            // straight to the camera.
            checkReadingFlagBeforeTakePhoto(view);
        } else {
            launchPhotoIntent(view);
        }
    }

    public void launchPhotoIntent(View view) {

        try {

            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP","LETTURE_DETTAGLIO: "+lettura.lettura_id+" PHOTO STARTED ");

            // The loading indicator is hidden again in onActivityResult for 48001, or in the catch
            // below if the launch fails.
            UIHelper.showLoading(getActivity());

            Intent intent = new Intent(getActivity(), Camera2Activity.class);

            Log.d("LOG_READING_CONTENT","PHOTO BUTTON CLICKED");

            // prepare input params
            intent.putExtra("previewonly", false);
            intent.putExtra("title", (config.Label == null || config.Label.length() == 0) ? DEFAULT_TITLE : config.Label);
            intent.putExtra("photores", config.ImageResolution);
            // The camera is expected to echo this back. onActivityResult accepts a result only
            // when the returned callerid equals this PhotoIndex, so results for other slots are
            // ignored here.
            intent.putExtra("callerid", config.PhotoIndex);
            intent.putExtra("addtimestampoverlay", config.addTimestampOverlay);
            intent.putExtra("addgpsoverlay", config.addGpsInfoOverlay);
            intent.putExtra("customOverlayBackgroundColor", config.backgroundOverlayColor);
            intent.putExtra("customOverlayForegroundColor", config.foregroundOverlayColor);

            int letturaDaLetpre = mReadingValue;

            // overlay opzionale con il valore di lettura, seguito dall'eventuale rilevazione configurata
            String addLetturaOverlayText = "";

            // Example: a reading of 1234 is formatted as "1234"; -1 (no value) becomes a single
            // space.
            if (config.addReadingOverlay){
                // A negative value means no reading was entered, and a single space is shown
                // instead.
                String str_letturaDaLetpre = (letturaDaLetpre >=0) ? (letturaDaLetpre+""): " ";
                addLetturaOverlayText = String.format(getString(R.string.reading_camera_reading_overlay), str_letturaDaLetpre);
            }
            LetturaRilevazione lettura_rilevazione =null;
            // There is no break, so when several rilevazioni share the configured type, the last
            // one in the list is used.
            if (config.addRilevazioneOverlay != null && ! config.addRilevazioneOverlay.isEmpty()) {
                for (LetturaRilevazione l: ReadingContext.getCurrentLettura().Rilevazioni) {
                    if (l.tipo_rilevazione.equals(config.addRilevazioneOverlay)) {
                        lettura_rilevazione = l;
                    }
                }
            }
            if (lettura_rilevazione!=null) {
            // Appended right after the reading text with no separator. For example, type "X" with
            // value "15" adds "X : 15".
            addLetturaOverlayText += String.format("%s : %s", config.addRilevazioneOverlay, lettura_rilevazione.lettura);}

            intent.putExtra("addReadingOverlay", addLetturaOverlayText);

            // When the contract's ribadisci_foto_609 is 1, the registration-number,
            // new-registration-number and PDR overlays are all suppressed.
            Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

            // Each part is prefixed with a space, so the final text begins with a space whenever
            // any part is present.
            String txtOverlayContatore = (config.addDeviceInfoOverlay) ?
                    " " + String.format(getString(R.string.reading_camera_text_overlay), lettura.terminale) : "";

            if (config.addRegNumberInfoOverlay && appalto.ribadisci_foto_609 != 1) {
                txtOverlayContatore += " " + String.format(getString(R.string.reading_camera_reg_text_overlay), lettura.matricola);
            }
            // matricola nuova nell'overlay della foto
            if (config.addNewRegNumberInfoOverlay && appalto.ribadisci_foto_609 != 1) {
                // Only the first activity named "matricola_nuova" is added, because of the break.
                for (ActivityEntity act : lettura.mActivities) {
                    if (act.act_name.equals("matricola_nuova")) {txtOverlayContatore += " " + String.format(getString(R.string.reading_camera_reg_new_text_overlay), act.act_value);break;}

                }
            }

            if (config.addPdrInfoOverlay && appalto.ribadisci_foto_609 != 1) {
                // Mode609
                if (BuildConfig.mode609 == Mode609.A2A) {
                    txtOverlayContatore += " " + String.format(getString(R.string.reading_camera_text_overlay_pdr), CommonsDAO.getPDRLabelByAppaltoId(lettura.appalto_id), lettura.matricola_contatore_padre);
                } else {
                    txtOverlayContatore += " " + String.format(getString(R.string.reading_camera_text_overlay_pdr), CommonsDAO.getPDRLabelByAppaltoId(lettura.appalto_id), lettura.pdr);
                }
            }

            if (!JavaHelper.isNullOrEmpty(config.addCustomOverlay)) {
                // The custom overlay template is filled from the reading's fields by
                // getMatchedString.
                txtOverlayContatore += " " + UtilityHelper.getMatchedString(config.addCustomOverlay, lettura);
            }

            intent.putExtra("addcustomoverlay", txtOverlayContatore);

            // The file name is built by ReadingHelper from the reading and the slot index.
            intent.putExtra("filename", ReadingHelper.getPhotoFileName(lettura, config.PhotoIndex));

            // start activity
            getActivity().startActivityForResult(intent, 48001);

        } catch (Exception ex) {
            // No result will arrive after a failed launch, so the loading indicator is hidden
            // here.
            UIHelper.hideLoading();
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void checkReadingFlagBeforeTakePhoto(View view) {

        // calcolo l' anomalia della lettura inserita
        String flag = ReadingHelper.calculateAnomalyFlagFromReading(mReadingValue, lettura, lettura.Rilevazioni.get(0));

        // flag di anomalia diversa da quella letta
        if (!flag.isEmpty() && !flag.equalsIgnoreCase("L")) {

            // mostrare anomalia e chiedere se si intende procedere comunque con scatto foto
            UtilityHelper.createAlertDialogOk(
                    getActivity(),
                    R.string.alert_make_photo,
                    R.string.alert_make_photo_text,
                    false,
                    false)
            .setPositiveButton(R.string.std_ok, (dialog, which) -> {

                // launch photo
                launchPhotoIntent(view);

            }).show();

        } else {

            // se l' anomalia non è diversa si tira dritti
            launchPhotoIntent(view);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The -1 defaults only keep the log line from failing when lettura or config is null.
        long _rid = (lettura != null) ? lettura.lettura_id : -1;
        int _cfgIdx = (config != null) ? config.PhotoIndex : -1;
        GeaApplication.log.info("PHOTO RESULT ENTRY lettura=" + _rid +
                " req=" + requestCode + " resultCode=" + resultCode +
                " expectedIdx=" + _cfgIdx + " active=" + isLetturaActive() +
                " dataNull=" + (data == null));
        if (requestCode == 48001) {
            try {

                // Hidden before any early return, so the indicator never stays on screen.
                UIHelper.hideLoading();

                // verifico che la lettura sia ancora attiva (non annullata/cancellata)
                if (!isLetturaActive()) {
                    GeaApplication.log.info("PHOTO ABORTED lettura=" + _rid + " reason=NOT_ACTIVE");
                    return;
                }

                // callerId is -1 when data is null, and 0 when the extra is missing.
                int callerId = (data != null) ? data.getIntExtra("callerid", 0) : -1;
                if (data != null && callerId == config.PhotoIndex) {

                    if (resultCode == Activity.RESULT_OK) {

                        // check exists
                        String filePath = data.getStringExtra("filePath");
                        boolean existsFile = UtilityHelper.checkExistsFile(getActivityFrag(), filePath);
                        long fileSize = existsFile ? UtilityHelper.getSizeFile(getActivityFrag(), filePath) : -1;
                        // The threshold is 5 * 1024 = 5120 bytes. A file of exactly 5120 bytes is
                        // rejected and asks for a retake; 5121 bytes is accepted.
                        boolean isBigger = (existsFile && fileSize > (5 * 1024));

                        if (existsFile && isBigger) {

                            // creo la foto se non esiste ancora
                            if (foto == null) {
                                foto = new LetturaFoto();
                                foto.foto_id = System.currentTimeMillis();
                                foto.indice_foto = config.PhotoIndex;
                                foto.lettura_id = lettura.lettura_id;
                            }

                            // set names
                            foto.nome_file = data.getStringExtra("fileName");
                            foto.percorso_file = data.getStringExtra("filePath");
                            Log.d("GEA_LOG_DEBUG","photo saved, path "+foto.percorso_file+" and name= "+foto.nome_file);

                            UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP","LETTURE_DETTAGLIO: "+lettura.lettura_id+" PHOTO SAVED "+foto.percorso_file);

                            // set flag on mode609
                            if (BuildConfig.mode609 == Mode609.A2A && config.PhotoIndex == 1) {
                                lettura.foto_1 = "ok";
                            }

                            // salvo subito sul db
                            ReadingsDAO.persistLetturaFoto(foto);
                            GeaApplication.log.info("PHOTO PERSISTED lettura=" + lettura.lettura_id +
                                    " indice=" + foto.indice_foto + " foto_id=" + foto.foto_id);

                            // salvo la modifica sulla lettura in candidata
                            saveCurrentFragment();

                            // eseguo gli update grafici
                            updateViewControls(getView());

                        } else {
                            GeaApplication.log.info("PHOTO ABORTED lettura=" + _rid +
                                    " reason=FILE_MISSING_OR_SMALL path=" + filePath +
                                    " exists=" + existsFile + " size=" + fileSize);
                            // show messages
                            UIHelper.showMessage(getActivityFrag(),
                              getResources().getString(R.string.alert_photo_redo_title),
                              getResources().getString(R.string.alert_photo_redo_text));
                        }
                    } else {
                        GeaApplication.log.info("PHOTO ABORTED lettura=" + _rid +
                                " reason=RESULT_NOT_OK resultCode=" + resultCode);
                    }

                } else {
                    GeaApplication.log.info("PHOTO ABORTED lettura=" + _rid +
                            " reason=CALLER_MISMATCH dataNull=" + (data == null) +
                            " callerId=" + callerId + " expected=" + _cfgIdx);
                }

            } catch (Exception ex) {
                GeaApplication.log.error("PHOTO ABORTED lettura=" + _rid +
                        " reason=EXCEPTION", ex);
                logException(ex, UIHelper.MessageTypes.Alert);
            }
        }
    }

    private List<Segnalazione> hasSegnalazioneLetturaFacoltativa() {
        // XOR with 1 flips 0 and 1, so exactly one of validLettura and invalidLettura is 1.
        int validLettura = ReadingHelper.letturaHasValue(lettura) ? 1 : 0;
        int invalidLettura = validLettura ^ 1;

        // A non-empty acc_nuova wins over acc. A null flag becomes "", so isA, isN and isP all
        // stay 0.
        String flag = (lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty()) ? lettura.acc_nuova : lettura.acc;
        flag = (flag != null) ? flag : "";
        int isA = flag.equals("A") ? 1 : 0;
        int isN = flag.equals("N") ? 1 : 0;
        int isP = flag.equals("P") ? 1 : 0;

        return ReadingDataCache.hasSegnalazioneLetturaFacoltativa(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.fornitura, validLettura, invalidLettura, -1, isA, isN, isP);
    }

    @Override
    public boolean validateData() {

        // Mode609
        if (BuildConfig.mode609 == Mode609.A2A) {
            return true;
        }

        // se la lettura è un cambio accertamento a "A" la foto è facoltativa
        Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);

        // When the contract's cambio_acc_609 is 1 and acc_nuova is "A", the photo is optional.
        if(appalto != null && appalto.cambio_acc_609 != null && appalto.cambio_acc_609 == 1) {
            if(lettura.acc_nuova != null && !lettura.acc_nuova.equals("") && lettura.acc_nuova.equals("A")) {
                return true;
            }
        }

        // Valid when the slot is not required, or when a local photo or the flag for the index
        // exists.
        boolean isValid = !config.isRequired || (foto != null || isFlagOn(config.PhotoIndex));

        // se "foto richiesta solo per valore avviso"
        if(config.isFotoAvviso) {

            // With isFotoAvviso, a segnalazione whose codice equals the reading's segn1 makes the
            // check pass with no message. Otherwise the required rule above decides.
            boolean exitsvaloreAvvisoInLettutra = false;
            List<Segnalazione> segnalazioni = hasSegnalazioneLetturaFacoltativa();
            if(segnalazioni != null && segnalazioni.size() > 0) {
                for (Segnalazione seg: segnalazioni) {
                    if(seg.codice.equals(lettura.segn1)) {
                        exitsvaloreAvvisoInLettutra = true;
                    }
                }
            }
            if(exitsvaloreAvvisoInLettutra) {
                return true;
            }
        }

        // The required-photo message includes config.Label.
        if (!isValid) {
            UIHelper.showMessage(getActivityFrag(),
              getResources().getString(R.string.alert_photo_required_title),
              getResources().getString(R.string.alert_photo_required_text, config.Label));
        }
        return isValid;
    }

    /**
     * Always false; changes are stored through onActivityResult and the delete handler instead.
     */
    @Override
    public boolean hasModifiedData() {
        // no other modification detect
        return false;
    }

    @Override
    public void saveCurrentFragment() {

        // Replaces the last Fotos entry with the same index, or appends one if there is none. For
        // example, indices [1,2,1] with PhotoIndex 1 replace position 2.
        if (foto != null) {
            Log.d("GEA_LOG_DEBUG","the PHOTO is= "+foto.toString());
            // se la foto da salvare ESISTE gia' nella lista "Fotos" la sostituisco con quella NUOVA
            int idxToRemove = -1;
            for (int i = 0; i < lettura.Fotos.size(); i++) {
                if (lettura.Fotos.get(i).indice_foto == config.PhotoIndex) {
                    idxToRemove = i;
                }
            }
            if (idxToRemove >= 0) {
                lettura.Fotos.set(idxToRemove, foto);
            } else {
                lettura.Fotos.add(foto);
            }
        }

        // The flag becomes 1 when a photo exists or the flag was already on, so this call never
        // clears it; only removePhotoFromReading does.
        setPhotoFlag(config.PhotoIndex, ((foto != null || isFlagOn(config.PhotoIndex))));
    }

    /**
     * Only indexes 1 to 6 and 999 have flags. Any other index reads false here, and setPhotoFlag
     * leaves the reading unchanged for it.
     */
    private boolean isFlagOn(int photoIndex) {
        switch (photoIndex) {
            case 999: return lettura.flag_foto_cert == 1;    // flag per foto certificata
            case 1: return lettura.flag_foto_1 == 1;
            case 2: return lettura.flag_foto_2 == 1;
            case 3: return lettura.flag_foto_3 == 1;
            case 4: return lettura.flag_foto_4 == 1;
            case 5: return lettura.flag_foto_5 == 1;
            case 6: return lettura.flag_foto_6 == 1;
        }
        return false;
    }

    private void setPhotoFlag(int photoIndex, boolean value) {
        switch (photoIndex) {
            case 999: lettura.flag_foto_cert = value ? 1 : 0; break;    // flag per foto certificata
            case 1: lettura.flag_foto_1 = value ? 1 : 0; break;
            case 2: lettura.flag_foto_2 = value ? 1 : 0; break;
            case 3: lettura.flag_foto_3 = value ? 1 : 0; break;
            case 4: lettura.flag_foto_4 = value ? 1 : 0; break;
            case 5: lettura.flag_foto_5 = value ? 1 : 0; break;
            case 6: lettura.flag_foto_6 = value ? 1 : 0; break;
        }
    }

    private void removePhotoFromReading() {

        // With no current photo, nothing changes, not even the flag. Only the last Fotos entry
        // with the slot index is removed, matching the one saveCurrentFragment replaces.
        if (foto != null) {
            int idxToRemove = -1;

            // rimuove la FOTO dalla lista modificato/aggiunto
            for (int i = 0; i < lettura.Fotos.size(); i++) {
                if (lettura.Fotos.get(i).indice_foto == config.PhotoIndex) {
                    idxToRemove = i;
                }
            }
            if (idxToRemove >= 0 && idxToRemove < lettura.Fotos.size()) {
                lettura.Fotos.remove(idxToRemove);
            }

            // imposta a "false" il flag relativo all' indice della foto "tolta" dal datoModificato
            setPhotoFlag(config.PhotoIndex, false);
        }
    }
}
