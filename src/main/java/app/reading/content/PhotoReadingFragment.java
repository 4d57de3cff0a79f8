/*
 * Handles one configured photo slot of a reading: taking, previewing and deleting the picture, and
 * keeping the reading's Fotos list and per-slot flag in step. onCreate picks the unsent
 * LetturaFoto whose indice_foto matches the config's PhotoIndex; view creation and
 * onReadingSelected drop it when its file is gone, then rebind the buttons. A camera click may
 * first check clock sync or the previous-reading flag, after which startCamera builds the overlay
 * texts and launches the camera screen. onActivityResult accepts a file larger than 5120 bytes,
 * records it in photo and pushes it into the reading through onReadingCleared. isNavigable blocks
 * leaving a required slot that has neither a photo nor a flag, unless the app mode or a matching
 * segnalazione lets it pass.
 */
package app.reading.content;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.BuildConfig;
import app.core.AppMode;
import app.core.AppState;
import app.core.AppUtils;
import app.core.DialogUtils;
import app.core.StringUtils;

import app.reading.ReadingHelper;
import app.reading.ReadingSessionState;
import app.reading.SpinnerDataSource;

import it.fenletec.gea5.config.reading.ReadingConfigViewPhoto;

import it.fenletec.gea5.activities.reading.ReadingBaseFragment;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.List;

public class PhotoReadingFragment extends ReadingBaseFragment {

    /**
     * Request code checked in onActivityResult to pick out camera results.
     */
    private static final int REQ_CAMERA = 48001;

    /**
     * Photo of this slot held in memory; null when the slot has no local photo. In this fragment
     * only the certificate slot saves it to the database at capture time.
     */
    private LetturaFoto photo;
    private ReadingConfigViewPhoto config;
    private View rootView;
    /**
     * Loaded each time the views are bound; its mostra_letpre decides whether a camera click goes
     * through checkAndCapture.
     */
    private Appalto appalto;
    /**
     * Value of the first rilevazione as set by onCameraClick; -1 means no value and shows as a
     * blank in the reading overlay.
     */
    private int readingValue = -1;

    // ------------------------------------------------------------------------
    // COSTRUCTOR
    // ------------------------------------------------------------------------

    public static PhotoReadingFragment newInstance(int letturaId, ReadingConfigViewPhoto config)
    {
        PhotoReadingFragment fragment = new PhotoReadingFragment();
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", letturaId);
        args.putSerializable("p_config", config);
        fragment.setArguments(args);
        return fragment;
    }

    // ------------------------------------------------------------------------
    // FRAGMENT LIFECYCLE
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            config = (ReadingConfigViewPhoto) getArguments().getSerializable("p_config");
            // Photos already sent (inviato != 0) are skipped, so such a slot starts with no photo
            // and relies on its flag instead.
            if (currentReading != null && currentReading.Fotos != null && currentReading.Fotos.size() > 0) {
                for (LetturaFoto f : currentReading.Fotos) {
                    if (f.indice_foto == config.PhotoIndex && f.inviato == 0) {
                        photo = f;
                        Log.d("GEA_LOG_DEBUG","the photo  loaded is= "+photo.toString());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_reading_content_photo, container, false);

        // Runs before binding, so the buttons do not offer a photo whose file no longer exists.
        removeMissingPhoto();

        bindViews(rootView);

        appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);

        return rootView;
    }

    // ------------------------------------------------------------------------
    // READING EVENTS
    // ------------------------------------------------------------------------

    @Override
    public void onReadingSelected() {
        super.onReadingSelected();
        // Before onCreateView has run there are no views to rebind.
        if (rootView == null) return;

        removeMissingPhoto();

        bindViews(rootView);

        appalto = CommonsDAO.getAppaltoById(currentReading.appalto_id);
    }

    @Override
    public void onReadingCleared() {
        // Replaces the list entry for this slot (the last one with a matching index), or appends
        // the photo when there is none.
        if (photo != null) {
            Log.d("GEA_LOG_DEBUG","the PHOTO is= "+photo.toString());
            int index = -1;
            for (int i = 0; i < currentReading.Fotos.size(); i++) {
                if (currentReading.Fotos.get(i).indice_foto == config.PhotoIndex) {
                    index = i;
                }
            }
            if (index >= 0) {
                currentReading.Fotos.set(index, photo);
            } else {
                currentReading.Fotos.add(photo);
            }
        }
        // The flag is only raised here: a slot already flagged stays flagged even without a photo
        // in memory, and only removePhotoFromReading lowers it.
        boolean hasPhoto = (photo != null || hasPhotoFlag(config.PhotoIndex));
        setPhotoFlag(config.PhotoIndex, hasPhoto);
    }

    @Override
    public boolean isNavigable() {
        // In the A2A mode the photo never blocks navigation.
        if (BuildConfig.mode609 == AppMode.A2A) return true;

        // Example: a required slot 2 with no photo and flag_foto_2 = 0 is not navigable; with the
        // flag at 1 it passes.
        boolean isNavigable = !config.isRequired || photo != null || hasPhotoFlag(config.PhotoIndex);

        // For warning-photo slots, a current segn1 equal to the code of any returned segnalazione
        // lets the user leave without the photo and without the dialog.
        if (config.isFotoAvviso) {
            List<Segnalazione> segnalazioni = findSegnalazioni();

            boolean skip = false;
            if (segnalazioni != null && segnalazioni.size() > 0) {
                for (Segnalazione s : segnalazioni) {
                    if (s.codice.equals(currentReading.segn1)) {
                        skip = true;
                    }
                }
            }
            if (skip) {
                return true;
            }
        }

        if (!isNavigable) {
            DialogUtils.showInfo(
                requireContext(),
                getResources().getString(R.string.alert_photo_required_title),
                getResources().getString(R.string.alert_photo_required_text, config.Label)
            );
        }

        return isNavigable;
    }

    @Override
    public boolean hasUnsavedChanges() {
        // The photo is pushed into the reading as soon as it is taken, so this fragment reports
        // nothing pending.
        return false;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        if (reqCode == REQ_CAMERA)
        {

            try {
                DialogUtils.hideProgressDialog();

                // After the progress dialog is hidden, a missing data intent, a cancelled capture
                // or a result whose callerid belongs to another slot is ignored.
                if (data == null || !(data.getIntExtra("callerid", 0) == this.config.PhotoIndex && resultCode == Activity.RESULT_OK))
                    return;

                String filePath = data.getStringExtra("filePath");

                // a missing file or one of 5 KB or less counts as a failed capture
                if (AppUtils.photoExists(requireContext(), filePath) && AppUtils.getPhotoSize(requireContext(), filePath) > 5120L)
                {
                    if (this.photo == null) {
                        this.photo = new LetturaFoto();
                        // A new photo uses the current time in milliseconds as its id; an existing
                        // photo keeps its id and only gets the new file name and path.
                        this.photo.foto_id = System.currentTimeMillis();
                        this.photo.indice_foto = this.config.PhotoIndex;
                        this.photo.lettura_id = this.currentReading.lettura_id;
                    }

                    this.photo.nome_file = data.getStringExtra("fileName");
                    this.photo.percorso_file = data.getStringExtra("filePath");

                    Log.d("GEA_LOG_DEBUG","photo saved, path "+photo.percorso_file +" and name= "+photo.nome_file);

                    AppUtils.logStep(requireContext(), "GEA_STEP", "LETTURE_DETTAGLIO: " + this.currentReading.lettura_id + " PHOTO SAVED "+ this.photo.percorso_file);

                    // In A2A mode the first slot also marks foto_1 on the reading.
                    if (BuildConfig.mode609 == AppMode.A2A && this.config.PhotoIndex == 1){
                        this.currentReading.foto_1 = "ok";
                    }

                    // the certificate photo is saved right away
                    if(photo.indice_foto == 999){
                        this.photo.save();
                    }
                    // Pushes the photo into Fotos and raises the slot flag, then shows the view
                    // and delete buttons.
                    onReadingCleared();
                    updateButtons(getView());
                }
                else
                {
                    DialogUtils.showInfo(requireContext(), getResources().getString(R.string.alert_photo_redo_title), getResources().getString(R.string.alert_photo_redo_text));
                }

            } catch (Exception e) {
                // Any failure, including requireContext on a detached fragment, is shown as an
                // alert.
                showException(e, DialogUtils.MessageType.Alert);
            }
        }
    }

    // ------------------------------------------------------------------------
    // INNER VIEWS AND EVENTS
    // ------------------------------------------------------------------------

    private void removeMissingPhoto() {
        if(photo != null) {
            try {
                // The database row, list entry and flag are removed only when an activity is
                // available to check the file against.
                if (getActivity() != null && !AppUtils.photoExists(getActivity(), photo.percorso_file)) {
                    CommonsDAO.deletePhoto(photo);
                    removePhotoFromReading();
                    photo = null;
                }
            } catch (Exception e) {
                // Errors here appear only as a toast, so view creation goes on.
                showException(e, DialogUtils.MessageType.Toast);
            }
        }
    }

    private void bindViews(View rootView)
    {
        updateButtons(rootView);

        TextView label = rootView.findViewById(R.id.contentReadPhotoLabel);

        TextView red_star = rootView.findViewById(R.id.requiredField);
        if(config.isRequired){
            red_star.setVisibility(View.VISIBLE);
        }
        else
            red_star.setVisibility(View.GONE);


        rootView.findViewById(R.id.contentReadPhotoBtnCamera).setOnClickListener(v -> onCameraClick(v));
        rootView.findViewById(R.id.contentReadPhotoBtnView).setOnClickListener(v -> onViewClick(v));
        rootView.findViewById(R.id.contentReadPhotoBtnDelete).setOnClickListener(v -> onDeleteClick(v));


        if (this.config != null && this.config.Label != null && !this.config.Label.trim().isEmpty())
        {
            label.setVisibility(View.VISIBLE);
            label.setText(this.config.Label);
        }
        else
        {
            label.setVisibility(View.GONE);
        }
    }

    private void updateButtons(View rootView) {
        // Viewing stays possible for a photo known only from its flag (for example one already
        // sent), while deleting needs the photo held in memory.
        rootView.findViewById(R.id.contentReadPhotoBtnView).setVisibility(photo != null || hasPhotoFlag(config.PhotoIndex) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.contentReadPhotoBtnDelete).setVisibility(photo != null ? View.VISIBLE : View.GONE);
    }

    private void onCameraClick(View v) {
        Appalto appalto = CommonsDAO.getAppaltoById(ReadingSessionState.getCurrentReading().appalto_id);
        // This Appalto is looked up through ReadingSessionState, separately from the field loaded
        // when the views are bound.
        Integer has_to_datetime_sync = appalto.has_to_datetime_sync;
        // The entered value of the first rilevazione feeds the previous-reading check and the
        // reading overlay; a blank value is -1 (no value).
        if (!currentReading.Rilevazioni.isEmpty()) readingValue = StringUtils.isBlank(currentReading.Rilevazioni.get(0).lettura) ? -1 : StringUtils.parseIntSafe(currentReading.Rilevazioni.get(0).lettura);

        // When the contract requires time sync and the device clock is not reliable, the camera is
        // not started and only a warning is shown.
        if((has_to_datetime_sync != null) && (has_to_datetime_sync > 0) && !AppUtils.isClockReliable(getActivity())){

            DialogUtils.showWarning(getActivity(), getString(R.string.alert_date_time_synchro_message));
        }
        else if(this.appalto != null &&  this.appalto.mostra_letpre > 0) {
            checkAndCapture(v);
        } else {
            startCamera(v);
        }
    }

    public void startCamera(View v) {
        try {
            AppUtils.logStep(requireContext(), "GEA_STEP", "LETTURE_DETTAGLIO: " + currentReading.lettura_id + " PHOTO STARTED ");
            DialogUtils.showLoading(getActivity());


            Intent intent = null;

            // API 22 and above use Camera2Activity; older devices use CameraActivity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { //SDK 22
                intent = new Intent(getActivity(), Camera2Activity.class);
            }
            else
                intent = new Intent(getActivity(), CameraActivity.class);


            Log.d("LOG_READING_CONTENT","PHOTO BUTTON CLICKED");
            intent.putExtra("previewonly", false);
            String title = this.config.Label;
            intent.putExtra("title", title != null && title.length() != 0 ? title : "foto");
            intent.putExtra("photores", this.config.ImageResolution);
            // callerid lets onActivityResult match the returned result to this slot.
            intent.putExtra("callerid", this.config.PhotoIndex);
            intent.putExtra("addtimestampoverlay", this.config.addTimestampOverlay);
            intent.putExtra("addgpsoverlay", this.config.addGpsInfoOverlay);
            intent.putExtra("customOverlayBackgroundColor", this.config.backgroundOverlayColor);
            intent.putExtra("customOverlayForegroundColor", this.config.foregroundOverlayColor);
            String readingOverlay = "";
            if (this.config.addReadingOverlay) {
                // Example: a readingValue of 1234 fills the reading overlay template with "1234",
                // while -1 fills it with a single space.
                readingOverlay = String.format(getString(R.string.reading_camera_reading_overlay), readingValue >= 0 ? readingValue + "" : " ");
            }

            // Add rilevazione title and value to reading overlay
            if (this.config.addRilevazioneOverlay != null && !this.config.addRilevazioneOverlay.isEmpty()) {
                LetturaRilevazione rilevazione = null;
                // The last rilevazione whose tipo_rilevazione equals the configured name wins; its
                // name and value are appended straight after the reading overlay with no
                // separator.
                for (LetturaRilevazione r : ReadingSessionState.getCurrentReading().Rilevazioni) {
                    if (r.tipo_rilevazione.equals(this.config.addRilevazioneOverlay)) rilevazione = r;
                }
                if (rilevazione != null) {
                    readingOverlay += String.format("%s : %s", this.config.addRilevazioneOverlay, rilevazione.lettura);
                }
            }

            intent.putExtra("addReadingOverlay", readingOverlay);
            // Each enabled part is prefixed with a space, so the combined overlay starts with a
            // space whenever any part is present.
            String customOverlay = "";
            if (this.config.addDeviceInfoOverlay) {
                customOverlay += " " + String.format(getString(R.string.reading_camera_text_overlay), this.currentReading.terminale);
            }

            if (this.config.addRegNumberInfoOverlay) {
                customOverlay += " " + String.format(getString(R.string.reading_camera_reg_text_overlay), this.currentReading.matricola);
            }

            if (this.config.addNewRegNumberInfoOverlay) {
                for (ActivityEntity a : currentReading.mActivities) {
                    // Only the first activity named matricola_nuova is used.
                    if (a.act_name.equals("matricola_nuova")) {
                        customOverlay += " " + String.format(getString(R.string.reading_camera_reg_new_text_overlay), a.act_value);
                        break;
                    }
                }
            }

            if (this.config.addPdrInfoOverlay) {
                // A2A mode shows the parent meter serial next to the PDR label; other modes show
                // the reading's pdr.
                if(BuildConfig.mode609 == AppMode.A2A){
                    customOverlay += " " + String.format(getString(R.string.reading_camera_text_overlay_pdr), CommonsDAO.getPDRLabelByAppaltoId(currentReading.appalto_id), this.currentReading.matricola_contatore_padre);
                }
                else {
                    customOverlay += " " + String.format(getString(R.string.reading_camera_text_overlay_pdr), CommonsDAO.getPDRLabelByAppaltoId(currentReading.appalto_id), this.currentReading.pdr);
                }
            }
            if (!StringUtils.isBlank(this.config.addCustomOverlay))
                customOverlay += " " + AppUtils.fillTemplate(this.config.addCustomOverlay, currentReading);
            intent.putExtra("addcustomoverlay", customOverlay);
            // ReadingHelper builds the file name from the reading and the slot index.
            intent.putExtra("filename", ReadingHelper.photoFileName(currentReading, config.PhotoIndex));
            getActivity().startActivityForResult(intent, REQ_CAMERA);

        } catch (Exception e) {
            // Hides the loading dialog opened above, so a failed launch does not leave it on
            // screen.
            DialogUtils.hideProgressDialog();
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    private void onConfirmCapture(View v, DialogInterface dialogInterface, int buttonIndex) {
        startCamera(v);
    }

    private void checkAndCapture(View v)
    {
        Lettura letpre = this.currentReading;
        // readingValue holds the first rilevazione's entered value, set by onCameraClick. Only the
        // first rilevazione is checked.
        double letpreValue = (double)readingValue;

        // computeFlag compares the value with the reading's first rilevazione, so at least one
        // rilevazione must exist. An empty flag or "L" starts the camera directly; any other flag
        // first shows a notice whose OK button starts the camera.
        String letpreRef = ReadingHelper.computeFlag(letpreValue, letpre, letpre.Rilevazioni.get(0));

        if ((!letpreRef.isEmpty()) && (!letpreRef.equalsIgnoreCase("L"))) {
            DialogInterface.OnClickListener clickListener = (dialog, which) -> onConfirmCapture(v, dialog, which);
            AppUtils.buildAlertDialog(getActivity(), R.string.alert_make_photo, R.string.alert_make_photo_text, false, false)
                    .setPositiveButton(R.string.std_ok, clickListener)
                    .show();
        } else {
            startCamera(v);
        }
    }

    private void onViewClick(View v) {
        try {
            Intent intent = new Intent(getActivity(), PhotoPreviewActivity.class);
            intent.putExtra("title", StringUtils.isBlank(config.Label) ? "foto" : config.Label);
            // A photo held in memory is shown from its path; otherwise the preview gets the
            // reading id and slot index to find a flagged photo.
            if (photo != null) {
                intent.putExtra("filepath", photo.percorso_file);
            } else {
                intent.putExtra("letturaId", currentReading.lettura_id);
                intent.putExtra("photoIndex", config.PhotoIndex);
            }
            startActivity(intent);
        } catch (Exception e) {
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    private void onConfirmDelete(DialogInterface dialogInterface, int buttonIndex) {
        try {
            Log.d("GEA_LOG_DEBUG", "PHOTO DELETED");
            // Deletes the file first, then the list entry and flag, and the database row only when
            // the photo was stored (getId not null).
            File photoFile = new File(photo.percorso_file);
            if (photoFile.exists()) {
                photoFile.delete();
            }

            removePhotoFromReading();

            if (photo.getId() != null) {
                CommonsDAO.deletePhoto(photo);
            }

            photo = null;

            updateButtons(getView());
        } catch (Exception e) {
            // The slot is cleared even when deletion fails partway.
            photo = null;
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    private void onDeleteClick(View v) {
        DialogInterface.OnClickListener clickListener = (dialog, which) -> onConfirmDelete(dialog, which);

        AppUtils.buildAlertDialog(getActivity(), R.string.std_alert_warning_title, R.string.std_alert_delete_photo_message, true, false)
                .setPositiveButton(R.string.std_yes, clickListener)
                .show();
    }

    private void removePhotoFromReading() {
        // Removes the last list entry for this slot and clears its flag; it does nothing when no
        // photo is held in memory.
        if (photo == null) return;

        int index = -1;
        for (int i = 0; i < currentReading.Fotos.size(); i++) {
            if (currentReading.Fotos.get(i).indice_foto == config.PhotoIndex) {
                index = i;
            }
        }
        if (index >= 0 && index < currentReading.Fotos.size()) {
            currentReading.Fotos.remove(index);
        }

        setPhotoFlag(config.PhotoIndex, false);
    }

    /**
     * Maps slot indexes 1 to 6 and the certificate index 999 to the reading's flag fields; any
     * other index reads as no flag.
     */
    private boolean hasPhotoFlag(int photoIndex) {
        boolean flag = false;
        switch (photoIndex) {
            case 1:
                flag = currentReading.flag_foto_1 == 1;
                break;
            case 2:
                flag = currentReading.flag_foto_2 == 1;
                break;
            case 3:
                flag = currentReading.flag_foto_3 == 1;
                break;
            case 4:
                flag = currentReading.flag_foto_4 == 1;
                break;
            case 5:
                flag = currentReading.flag_foto_5 == 1;
                break;
            case 6:
                flag = currentReading.flag_foto_6 == 1;
                break;
            case 999:
                flag = currentReading.flag_foto_cert == 1;
                break;
        }
        return flag;
    }
    /**
     * Uses the same mapping as hasPhotoFlag; any other index leaves every flag untouched.
     */
    private void setPhotoFlag(int photoIndex, boolean val) {
        switch (photoIndex) {
            case 1:
                currentReading.flag_foto_1 = val ? 1 : 0;
                break;
            case 2:
                currentReading.flag_foto_2 = val ? 1 : 0;
                break;
            case 3:
                currentReading.flag_foto_3 = val ? 1 : 0;
                break;
            case 4:
                currentReading.flag_foto_4 = val ? 1 : 0;
                break;
            case 5:
                currentReading.flag_foto_5 = val ? 1 : 0;
                break;
            case 6:
                currentReading.flag_foto_6 = val ? 1 : 0;
                break;
            case 999:
                currentReading.flag_foto_cert = val ? 1 : 0;
                break;
        }
    }

    private List<Segnalazione> findSegnalazioni() {
        // Builds the query flags: lettura is 1 when the reading has a rilevazione value and
        // motivazione is its opposite; lettura_stimata_positiva is passed as -1.
        int lettura = ReadingHelper.hasRilevazioneValue(this.currentReading) ? 1 : 0;
        int motivazione = lettura == 0 ? 1 : 0;
        int lettura_stimata_positiva = -1;
        // A non-empty acc_nuova overrides acc, and a null result becomes empty so that none of A,
        // N or P match. Example: acc_nuova "" and acc "P" give parziale 1 and the other two 0.
        String accertamento = this.currentReading.acc_nuova != null && !this.currentReading.acc_nuova.isEmpty() ? this.currentReading.acc_nuova : this.currentReading.acc;

        if (accertamento == null) {
            accertamento = "";
        }

        int accertato = accertamento.equals("A") ? 1 : 0;
        int non_accertato = accertamento.equals("N") ? 1 : 0;
        int parziale = accertamento.equals("P") ? 1 : 0;

        return SpinnerDataSource.hasOptionalReadingSegnalazioni(
            this.currentReading.ente_id,
            AppState.Dispositivo.sede_id,
            this.currentReading.fornitura,
            lettura,
            motivazione,
            lettura_stimata_positiva,
            accertato,
            non_accertato,
            parziale
        );
    }
}
