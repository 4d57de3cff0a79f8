/*
 * Creates or edits one intake point and saves it only after validateInput passes. onCreate treats
 * the point as new or existing depending on whether the punto_presa_id extra is present. It loads
 * the configuration that decides which fields are editable, the photo limits and the optional
 * form, and it lists the photos already in the point's folder. Scanner and camera results come
 * back through onActivityResult, and photos taken in this session are deleted if the user backs
 * out. Saving writes the fields, the GPS fix and the form; a new point then offers to continue to
 * its first delivery point.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.google.common.primitives.Doubles;

import app.adapters.PhotoListAdapter;
import app.core.ActivityUtils;
import app.core.AppState;
import app.core.StringUtils;
import app.forms.FormFragment;
import app.ui.BaseActivity;

import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Editor of a punto di presa (intake point): code, position, photos, notes and the configured form.
 * Extras: "configurazione" (id of the ConfigurazioneCensimentoPrese) and, to edit, "punto_presa_id".
 */
public class PuntoPresaActivity extends BaseActivity
{
    /**
     * Class.toString yields the word class followed by the full class name, and that string is the
     * log tag.
     */
    private static final String TAG = PuntoPresaActivity.class.toString();
    private PuntoPresa puntoPresa;
    private ConfigurazioneCensimentoPrese configurazione;
    private EditText codicePresaText;
    private EditText latitudineText;
    private EditText longitudineText;
    private EditText noteText;
    private Switch riapposizioneSwitch;
    private Switch dielettricoSwitch;
    private TextView photosErrorView;
    private PhotoListAdapter photoAdapter;
    private FormFragment formFragment;
    /**
     * True when no punto_presa_id extra was given; it also decides whether saving asks to continue
     * to a delivery point.
     */
    private boolean isNewPoint;
    private String photosFolderName;
    private File photosFolder;
    /**
     * Photos taken since this screen opened; onBackPressed deletes them, while saving keeps them.
     */
    private List<File> newPhotoFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_punto_presa);
        configurazione = Model.load(ConfigurazioneCensimentoPrese.class, getIntent().getLongExtra("configurazione", 0));
        isNewPoint = !getIntent().hasExtra("punto_presa_id");
        puntoPresa = isNewPoint ? new PuntoPresa(configurazione) : PreseDAO.getPuntoPresaById(getIntent().getStringExtra("punto_presa_id"));
        photosFolderName = puntoPresa.getPhotosFolderName();
        photosFolder = AppState.StorageEngine.createDirectoryIfNotExist(this, photosFolderName);

        codicePresaText = findViewById(R.id.codicePresaText);
        codicePresaText.setText(puntoPresa.punto_presa_id);
        latitudineText = findViewById(R.id.latitudineText);
        longitudineText = findViewById(R.id.longitudineText);
        // Coordinates can be typed only when the configuration allows manual GPS; otherwise only
        // onPositionButtonClicked fills them.
        latitudineText.setEnabled(configurazione.flag_gps_manuale);
        longitudineText.setEnabled(configurazione.flag_gps_manuale);
        noteText = findViewById(R.id.noteText);
        riapposizioneSwitch = findViewById(R.id.riapposizioneSwitch);
        dielettricoSwitch = findViewById(R.id.dielettricoSwitch);
        photosErrorView = findViewById(R.id.photosError);
        RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The list starts from the files already in the folder, so photos saved earlier count
        // toward both the maximum and the minimum.
        photosRecyclerView.setAdapter(photoAdapter = new PhotoListAdapter(new ArrayList<>(Arrays.asList(photosFolder.listFiles())), false));

        // A generated or saved code is fixed.
        if(puntoPresa.punto_presa_id != null)
        {
            codicePresaText.setEnabled(false);
            findViewById(R.id.barCodeButton).setEnabled(false);
        }
        if(isNewPoint)
        {
            // A new point is pre-filled from the current fix; passing a null view works because
            // the handler never reads it.
            onPositionButtonClicked(null);
        }
        else
        {
            latitudineText.setText(String.valueOf(puntoPresa.latitudine));
            longitudineText.setText(String.valueOf(puntoPresa.longitudine));
            noteText.setText(puntoPresa.note);
            riapposizioneSwitch.setChecked(puntoPresa.riapposizione);
            dielettricoSwitch.setChecked(puntoPresa.dielettrico);
            // Deletion is offered only for a point that already exists.
            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
        }

        // The form is attached only for a positive form id; otherwise formFragment stays null,
        // which validateInput and onSaveButtonClicked check.
        if(configurazione.punto_presa_form_id != null && configurazione.punto_presa_form_id > 0)
        {
            formFragment = FormFragment.newInstance(puntoPresa.getId(), puntoPresa.punto_presa_id, PuntoPresa.class, configurazione.ente_id, CommonsDAO.getForm(configurazione.punto_presa_form_id).getId(), false);
            getSupportFragmentManager().beginTransaction().add(R.id.formContainer, formFragment).commit();
        }

        ActivityUtils.logActivityNavigation(PuntoPresaActivity.class);
    }

    /** Takes the current GPS fix as the point's position. */
    public void onPositionButtonClicked(View view)
    {
        // Without a fix the fields keep their text, so a new point has no position until a fix
        // arrives or one is typed, and validation fails until then.
        if(AppState.gpsHelper.hasLocation())
        {
            latitudineText.setText(String.valueOf(AppState.gpsHelper.getLatitude()));
            longitudineText.setText(String.valueOf(AppState.gpsHelper.getLongitude()));
        }
    }

    public void onBarCodeButtonClicked(View view)
    {
        // Request codes 40001 (code scan) and 48001 (photo) are matched in onActivityResult.
        startActivityForResult(new Intent(this, QrCodeActivity.class), 40001);
    }

    public void onPhotoButtonClicked(View view)
    {
        // Six photos at most, counting those already in the folder.
        if(photoAdapter.getPhotoCount() >= 6)
        {
            photosErrorView.setVisibility(View.VISIBLE);
            photosErrorView.setText("Hai raggiunto il numero massimo di foto disponibili.");
        }
        else
        {
            photosErrorView.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(this, Camera2Activity.class);
            intent.putExtra("addtimestampoverlay", true);
            intent.putExtra("folder", photosFolderName);
            startActivityForResult(intent, 48001);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 40001 && resultCode == RESULT_OK)
        {
            // A scanned code only fills the field; validateInput still checks it on save.
            codicePresaText.setText(data.getStringExtra("result"));
        }
        else if(requestCode == 48001 && resultCode == RESULT_OK)
        {
            File photo = new File(data.getStringExtra("filePath"));
            // Tracked so that backing out removes this photo from storage.
            newPhotoFiles.add(photo);
            photoAdapter.addPhoto(photo);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Backing out discards only photos taken in this session; files that were already in the
        // folder stay.
        for(File photo : newPhotoFiles)
        {
            photo.delete();
        }
        super.onBackPressed();
    }

    /** Returns true when a check failed. */
    private boolean validateInput()
    {
        boolean hasErrors = false;
        // The code checks run only while the point has no code yet. The else-if chain shows at
        // most one code error, checked in this order: an empty code; a live point (one without
        // data_ora_cancellazione) with the same code; isFascettaAvailable returning false for type
        // P when seals are required; and a code that does not fully match the configured regular
        // expression.
        if(StringUtils.isBlank(puntoPresa.punto_presa_id))
        {
            String codicePresa = codicePresaText.getText().toString();
            PuntoPresa existingPoint = PreseDAO.getPuntoPresaById(codicePresa);
            if(codicePresa.isEmpty())
            {
                codicePresaText.setError("Questo campo è obbligatorio.");
                hasErrors = true;
            }
            else if(existingPoint != null && existingPoint.data_ora_cancellazione == null)
            {
                codicePresaText.setError("Esiste già un punto di presa con questo codice.");
                hasErrors = true;
            }
            else if(configurazione.flag_fascette && !PreseDAO.isFascettaAvailable(codicePresa, "P"))
            {
                codicePresaText.setError("Codice fascetta non riconosciuto.");
                hasErrors = true;
            }
            else if(!StringUtils.isBlank(configurazione.regola_punto_presa_id) && !codicePresa.matches(configurazione.regola_punto_presa_id))
            {
                codicePresaText.setError("Formato campo non corretto.");
                hasErrors = true;
            }
        }
        // Both coordinates must parse as numbers (Guava's tryParse gives null otherwise); the
        // error appears on the latitude field only.
        if(Doubles.tryParse(latitudineText.getText().toString()) == null || Doubles.tryParse(longitudineText.getText().toString()) == null)
        {
            latitudineText.setError("Posizione non disponibile.");
            hasErrors = true;
        }
        // Example: with foto_punto_presa 2 and one photo in the list, the save is refused.
        if(photoAdapter.getPhotoCount() < configurazione.foto_punto_presa)
        {
            photosErrorView.setVisibility(View.VISIBLE);
            photosErrorView.setText(String.format("Sono necessarie almeno %d foto.", configurazione.foto_punto_presa));
            hasErrors = true;
        }
        if(formFragment != null && !formFragment.validateAll())
        {
            hasErrors = true;
        }
        // No check returns early, so one save attempt flags every problem at once, for example a
        // missing code and a missing position together.
        return hasErrors;
    }

    public void onSaveButtonClicked(View view)
    {
        if(validateInput())
        {
            return;
        }
        if(StringUtils.isBlank(puntoPresa.punto_presa_id))
        {
            // A point gets its code only here, once; existing points keep the stored one.
            puntoPresa.punto_presa_id = codicePresaText.getText().toString();
            // The photo folder was named before the code existed, so it is moved to the name
            // derived from the new code.
            photosFolder.renameTo(AppState.StorageEngine.getDirectory(this, puntoPresa.getPhotosFolderName()));
            // A soft-deleted point with the same code gives way to the new one.
            PuntoPresa oldPresaWithSameId = PreseDAO.getPuntoPresaById(puntoPresa.punto_presa_id);
            // validateInput has already refused the code if that point were not deleted, so only a
            // soft-deleted record is removed here.
            if(oldPresaWithSameId != null)
            {
                oldPresaWithSameId.delete();
            }
            LogService.log(this, TAG, "Salvataggio nuovo punto di presa con id: " + puntoPresa.punto_presa_id);
        }
        // The stored position is what the fields show, whether typed or filled from GPS; the raw
        // fix goes separately into the gps_ fields below.
        puntoPresa.latitudine = Doubles.tryParse(latitudineText.getText().toString());
        puntoPresa.longitudine = Doubles.tryParse(longitudineText.getText().toString());
        // Without a fix, the gps_ fields keep whatever values they had.
        if(AppState.gpsHelper.hasLocation())
        {
            puntoPresa.gps_latitudine = AppState.gpsHelper.getLatitude();
            puntoPresa.gps_longitudine = AppState.gpsHelper.getLongitude();
            puntoPresa.gps_altitudine = AppState.gpsHelper.getAltitude();
            puntoPresa.gps_accuratezza = AppState.gpsHelper.getAccuracy();
        }
        // Blank notes are stored as null; otherwise the trimmed text is stored.
        puntoPresa.note = noteText.getText().toString().trim().isEmpty() ? null : noteText.getText().toString().trim();
        puntoPresa.riapposizione = riapposizioneSwitch.isChecked();
        puntoPresa.dielettrico = dielettricoSwitch.isChecked();
        // Every save stamps the current time and sets modificato, and deletion does the same.
        puntoPresa.data_ora = new Date();
        puntoPresa.modificato = true;
        puntoPresa.save();

        if(formFragment != null)
        {
            // The form is saved after the point so it is keyed by the final code, which a new
            // point may not have had when the fragment was made.
            formFragment.setExternalId(puntoPresa.punto_presa_id);
            formFragment.saveAll();
        }

        ActivityUtils.logIntakePoint(puntoPresa);

        // A new intake point goes on to its first delivery point: a point without one is never uploaded.
        if(isNewPoint)
        {
            // The dialog cannot be dismissed without a choice; No closes without setResult, so the
            // caller gets the default RESULT_CANCELED.
            new AlertDialog.Builder(this).setTitle("Continuare?")
                    .setMessage("Desideri censire un punto di erogazione per questo punto di presa?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startErogazione(dialog))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> { dialog.dismiss(); finish(); })
                    .show();
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Opens the delivery-point editor for this code and closes this editor, so it is not left
     * behind on the back stack.
     */
    private void startErogazione(DialogInterface dialog)
    {
        dialog.dismiss();
        Intent intent = new Intent(this, PuntoErogazioneActivity.class);
        intent.putExtra("punto_presa_id", puntoPresa.punto_presa_id);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    public void onDeleteButtonClicked(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Sei sicuro di voler eliminare questo punto di presa?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Deletion is soft: the record stays, with data_ora_cancellazione and
                    // modificato set, and its photos and form are left as they are.
                    puntoPresa.data_ora_cancellazione = new Date();
                    puntoPresa.modificato = true;
                    puntoPresa.save();
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
