/*
 * Screen that creates or edits one punto di erogazione under a punto presa, with a layout, extra
 * fields and checks chosen by the configured fornitura ("A" or "G"). onCreate loads the point or
 * builds a new one, prepares its photo folder and wires the widgets. Codes and the linked field
 * can come from a QR activity or from the ImagerScanner callbacks. Saving runs validateInput, may
 * ask for confirmation of an unknown linked value, then savePoint writes the entity and any
 * attached form. Leaving by back deletes photos taken in this visit, while delete only marks the
 * point with a cancellation time.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppState;
import app.core.StringUtils;
import app.core.ActivityUtils;

import com.activeandroid.query.Select;

import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.services.LogService;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kotlin.ranges.IntRange;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import app.forms.FormFragment;

import app.adapters.PhotoListAdapter;

import it.fenletec.gea5.imager.ImagerScanner;
import it.fenletec.gea5.imager.ImagerScanner.ImagerScannerListener;

import app.ui.BaseActivity;

public class PuntoErogazioneActivity extends BaseActivity implements ImagerScannerListener
{

    /**
     * Log tag shared by the debug log on delete and the LogService entry on first save.
     */
    private static final String TAG = PuntoErogazioneActivity.class.toString();
    /**
     * The entity being edited; for a new point it is built in onCreate and only gets its code in
     * savePoint.
     */
    private PuntoErogazione puntoErogazione;
    /**
     * Configuration looked up by ente and fornitura of the owning punto presa; it drives layout,
     * required fields, photo minimum and the optional form.
     */
    private ConfigurazioneCensimentoPrese configurazione;
    private EditText codiceErogazioneText;
    /**
     * Only assigned when the configuration shows the linked field, so every use is guarded by
     * mostra_campo_collegamento.
     */
    private EditText campoCollegatoText;
    private EditText noteText;
    private Switch riapposizioneSwitch;
    private Spinner tipoSpinner;
    /**
     * Column and row spinners exist only for fornitura "G"; for "A" they stay null, which
     * startNewPoint checks.
     */
    private Spinner colonnaSpinner;
    private Spinner rigaSpinner;
    private PhotoListAdapter photoAdapter;
    private TextView photosErrorView;
    private TextView rigaColonnaErrorView;
    private FormFragment formFragment;
    /**
     * True when onCreate had no punto_erogazione_id extra; after saving it decides between
     * offering another point and returning RESULT_OK.
     */
    private boolean isNewPoint;
    private String photosFolderName;
    /**
     * Folder named from the point before it has a code; savePoint renames it once the code is
     * assigned.
     */
    private File photosFolder;
    /**
     * Created at the end of onCreate, so it stays null if onCreate returned early for an unknown
     * fornitura; the lifecycle and key handlers check for that.
     */
    private ImagerScanner activityHelper;
    /**
     * Photos captured during this visit, kept so onBackPressed can delete them when the user
     * leaves without saving.
     */
    private List<File> newPhotoFiles = new ArrayList<>();

    /**
     * Returns true when at least one check failed, so callers proceed only on false. Each failing
     * check marks its own widget, and all checks run so every error shows at once.
     */
    private boolean validateInput()
    {
        boolean hasErrors = false;
        // The code is checked only while the point has none; existing points have the field
        // disabled.
        if(StringUtils.isBlank(puntoErogazione.punto_erogazione_id))
        {
            String codiceErogazione = codiceErogazioneText.getText().toString();
            PuntoErogazione existingPoint = PreseDAO.getPuntoErogazioneById(codiceErogazione);
            if(codiceErogazione.isEmpty())
            {
                codiceErogazioneText.setError("Questo campo è obbligatorio.");
                hasErrors = true;
            }
            else if(existingPoint != null && existingPoint.data_ora_cancellazione == null)
            {
                codiceErogazioneText.setError("Esiste già un punto di erogazione con questo codice.");
                hasErrors = true;
            }
            else if(configurazione.flag_fascette && !PreseDAO.isFascettaAvailable(codiceErogazione, "E"))
            {
                codiceErogazioneText.setError("Codice fascetta non riconosciuto.");
                hasErrors = true;
            }
            else if(!StringUtils.isBlank(configurazione.regola_punto_erogazione_id) && !codiceErogazioneText.getText().toString().matches(configurazione.regola_punto_erogazione_id))
            {
                codiceErogazioneText.setError("Formato campo non corretto.");
                hasErrors = true;
            }
        }
        switch(configurazione.fornitura)
        {
            case "A":
                break;
            case "G":
                // The linked field is required only for the first type, "PDR + Contatore"; for
                // other types the spinner listener disables and clears it.
                if(configurazione.mostra_campo_collegamento && tipoSpinner.getSelectedItemPosition() == 0 && campoCollegatoText.getText().length() == 0)
                {
                    campoCollegatoText.setError("Questo campo è obbligatorio.");
                    hasErrors = true;
                }
                // The spinners hold Integer items, so the casts give the chosen row and column;
                // two points of the same punto presa may not share a position.
                if(PreseDAO.existsErogazioneWithSameRigaAndColonna(puntoErogazione, (Integer)rigaSpinner.getSelectedItem(), (Integer)colonnaSpinner.getSelectedItem()))
                {
                    rigaColonnaErrorView.setVisibility(View.VISIBLE);
                    hasErrors = true;
                }
                break;
        }
        // Counts the files actually present in the photo folder on disk, not the adapter entries.
        int photosCount = photosFolder.listFiles().length;
        if(photosCount < configurazione.foto_punto_erogazione)
        {
            photosErrorView.setVisibility(View.VISIBLE);
            photosErrorView.setText(String.format("Sono necessarie almeno %d foto.", configurazione.foto_punto_erogazione));
            hasErrors = true;
        }
        // The attached form, if any, must also be valid
        if(formFragment != null && !formFragment.validateAll())
        {
            hasErrors = true;
        }
        return hasErrors;
    }

    /**
     * Used by the confirmation for an unknown linked value; the point is saved before the dialog
     * closes.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which)
    {
        savePoint();
        dialog.dismiss();
    }

    @Override
    public void scannerStarted(boolean loading)
    {

    }

    @Override
    public void scannerStopped(boolean refreshing)
    {

    }

    /**
     * For "A" a scanned code fills the code field only while the point has no code yet; for "G" it
     * fills the linked field, only when that field is shown and the first type is selected. Field
     * updates are posted with runOnUiThread so the widgets are changed on the UI thread.
     */
    @Override
    public void scannerResult(String provider, String source, String barcode)
    {
        switch(configurazione.fornitura)
        {
            case "A":
                if(puntoErogazione.punto_erogazione_id == null)
                {
                    runOnUiThread(() -> setCodiceErogazione(barcode));
                }
                break;
            case "G":
                if(configurazione.mostra_campo_collegamento && tipoSpinner.getSelectedItemPosition() == 0)
                {
                    runOnUiThread(() -> setCampoCollegato(barcode));
                }
                break;
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    /**
     * Opens a fresh screen for another point under the same punto presa, passing the current
     * column and row so onCreate preselects them there, then closes this one.
     */
    private void startNewPoint(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        Intent newPointIntent = new Intent(this, PuntoErogazioneActivity.class);
        newPointIntent.putExtra("punto_presa_id", puntoErogazione.punto_presa_id);
        if(colonnaSpinner != null)
        {
            // The cast unboxes the Integer item; for "A" both spinners are null and no position
            // extras are sent.
            newPointIntent.putExtra("colonna", (int)colonnaSpinner.getSelectedItem());
        }
        if(rigaSpinner != null)
        {
            newPointIntent.putExtra("riga", (int)rigaSpinner.getSelectedItem());
        }
        startActivity(newPointIntent);
        finish();
    }

    private void finishAfterDecline(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        finish();
    }

    /**
     * Request codes match the launchers below: 1 is the linked-field QR scan, 40001 the point-code
     * QR scan and 48001 the camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 1:
                if(resultCode == RESULT_OK)
                {
                    campoCollegatoText.setText(data.getStringExtra("result"));
                }
                break;
            case 40001:
                if(resultCode == RESULT_OK)
                {
                    codiceErogazioneText.setText(data.getStringExtra("result"));
                }
                break;
            case 48001:
                if(resultCode == RESULT_OK)
                {
                    // A new photo is both shown in the grid and remembered so backing out can
                    // delete it.
                    File photo = new File(data.getStringExtra("filePath"));
                    newPhotoFiles.add(photo);
                    photoAdapter.addPhoto(photo);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void setCodiceErogazione(String barcode)
    {
        codiceErogazioneText.setText(barcode);
    }

    private void setCampoCollegato(String barcode)
    {
        campoCollegatoText.setText(barcode);
    }

    public void onBackButtonClicked(View view)
    {
        onBackPressed();
    }

    public void onBarCodeButtonClicked(View view)
    {
        Intent intent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(intent, 40001);
    }

    public void onCampoCollegatoBarCodeButtonClicked(View view)
    {
        Intent intent = new Intent(this, QrCodeActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Two entry modes: with a punto_erogazione_id extra the stored point is edited, otherwise a
     * new point is built from the punto_presa_id extra and its configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PuntoPresa puntoPresa;
        if(getIntent().hasExtra("punto_erogazione_id"))
        {
            puntoErogazione = PreseDAO.getPuntoErogazioneById(getIntent().getStringExtra("punto_erogazione_id"));
            puntoPresa = PreseDAO.getPuntoPresaById(puntoErogazione.punto_presa_id);
            configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(puntoPresa.ente_id, puntoPresa.fornitura);
            isNewPoint = false;
        }
        else
        {
            puntoPresa = PreseDAO.getPuntoPresaById(getIntent().getStringExtra("punto_presa_id"));
            configurazione = PreseDAO.getConfgurazioneByEnteAndFornitura(puntoPresa.ente_id, puntoPresa.fornitura);
            puntoErogazione = new PuntoErogazione(puntoPresa, configurazione);
            isNewPoint = true;
        }

        photosFolderName = puntoErogazione.getPhotosFolderName();
        // The folder must exist before the layout is set, because the photo grid and validation
        // list its files.
        photosFolder = AppState.StorageEngine.createDirectoryIfNotExist(this, photosFolderName);

        switch(configurazione.fornitura)
        {
            case "A":
                setContentView(R.layout.activity_punto_erogazione_a);
                break;
            case "G":
                setContentView(R.layout.activity_punto_erogazione_g);
                break;
            // For any other fornitura no layout is set and setup stops here, so the fields and the
            // scanner helper stay null.
            default:
                Toast.makeText(this, "Impossibile trovare la fornitura richiesta.", Toast.LENGTH_SHORT).show();
                return;
        }

        if(!configurazione.mostra_campo_collegamento)
        {
            // When hidden, campoCollegatoText is never assigned and remains null.
            findViewById(R.id.campoCollegaotContainer).setVisibility(View.GONE);
        }
        else
        {
            TextView campoCollegatoLabel = findViewById(R.id.campoCollegatoLabel);
            campoCollegatoLabel.setText(configurazione.campo_collegamento + ":");
            campoCollegatoText = findViewById(R.id.campoCollegatoText);
            campoCollegatoText.setText(puntoErogazione.campo_collegato);
            campoCollegatoText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {
                    // Clears a validation error as soon as the user edits the field.
                    campoCollegatoText.setError(null);
                }

                @Override
                public void afterTextChanged(Editable editable)
                {

                }
            });
        }

        EditText codicePresaText = findViewById(R.id.codicePresaText);
        codicePresaText.setText(puntoErogazione.punto_presa_id);
        codiceErogazioneText = findViewById(R.id.codiceErogazioneText);
        codiceErogazioneText.setText(puntoErogazione.punto_erogazione_id);
        codiceErogazioneText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
            {
                codiceErogazioneText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
        noteText = findViewById(R.id.noteText);
        photosErrorView = findViewById(R.id.photosError);
        riapposizioneSwitch = findViewById(R.id.riapposizioneSwitch);
        riapposizioneSwitch.setChecked(puntoErogazione.riapposizione);
        ImageButton barCodeButton = findViewById(R.id.barCodeButton);
        RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // The grid starts with the files already in the folder, copied into a mutable list so
        // later photos can be added.
        photosRecyclerView.setAdapter(photoAdapter = new PhotoListAdapter(new ArrayList<>(Arrays.asList(photosFolder.listFiles())), false));

        // An existing point keeps its code fixed, shows the delete button and, for "A", disables
        // the scan button that would only fill that code.
        if(puntoErogazione.punto_erogazione_id != null)
        {
            codiceErogazioneText.setEnabled(false);
            noteText.setText(puntoErogazione.note);
            findViewById(R.id.deleteButton).setVisibility(View.VISIBLE);
            if(puntoPresa.fornitura.equals("A"))
            {
                barCodeButton.setEnabled(false);
            }
        }

        switch(configurazione.fornitura)
        {
            case "A":
                break;
            case "G":
                // The order matters: savePoint stores position + 1, so tipo runs 1 to 4, and a
                // stored tipo is restored at tipo - 1, e.g. tipo 3 selects "Predisposizione +
                // Tappo".
                String[] tipi = new String[]{"PDR + Contatore", "PDR + Raccordo", "Predisposizione + Tappo", "Manicotto tappato"};
                tipoSpinner = findViewById(R.id.tipoSpinner);
                tipoSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tipi));
                if(configurazione.mostra_campo_collegamento)
                {
                    final ImageButton campoBarCodeButton = findViewById(R.id.campoCollegatoBarCodeButton);
                    // Only the first type keeps the linked field and its scan button enabled;
                    // choosing another type also empties the field so no stale value is saved.
                    tipoSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
                    {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                        {
                            if(i == 0)
                            {
                                campoBarCodeButton.setEnabled(true);
                                campoCollegatoText.setEnabled(true);
                            }
                            else
                            {
                                campoBarCodeButton.setEnabled(false);
                                campoCollegatoText.setEnabled(false);
                                campoCollegatoText.setText(null);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                        {

                        }
                    });
                }
                if(puntoErogazione.tipo != null)
                {
                    tipoSpinner.setSelection(puntoErogazione.tipo - 1);
                }

                rigaColonnaErrorView = findViewById(R.id.rigaColonnaError);

                // Values from -50 to 50, so position 50 holds 0
                List<Integer> numeri = new ArrayList<>(CollectionsKt.sortedWith(new IntRange(-50, 50), ComparisonsKt.naturalOrder()));
                colonnaSpinner = findViewById(R.id.colonnaSpinner);
                colonnaSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, numeri));
                // Changing the column hides the duplicate-position error until the next
                // validation.
                colonnaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        rigaColonnaErrorView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });
                // A column passed by startNewPoint wins, then the stored one, else position 50
                // (value 0); indexOf maps a value to its position, e.g. column 3 gives position
                // 53.
                if(getIntent().hasExtra("colonna"))
                {
                    colonnaSpinner.setSelection(numeri.indexOf(getIntent().getIntExtra("colonna", 0)));
                }
                else if(puntoErogazione.colonna != null)
                {
                    colonnaSpinner.setSelection(numeri.indexOf(puntoErogazione.colonna));
                }
                else
                {
                    colonnaSpinner.setSelection(50);
                }

                rigaSpinner = findViewById(R.id.rigaSpinner);
                rigaSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, numeri));
                rigaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        rigaColonnaErrorView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {

                    }
                });
                // Same priority as for the column: intent extra, stored row, then 0 at position
                // 50.
                if(getIntent().hasExtra("riga"))
                {
                    rigaSpinner.setSelection(numeri.indexOf(getIntent().getIntExtra("riga", 0)));
                }
                else if(puntoErogazione.riga != null)
                {
                    rigaSpinner.setSelection(numeri.indexOf(puntoErogazione.riga));
                }
                else
                {
                    rigaSpinner.setSelection(50);
                }
                break;
        }

        // A form is attached only for a positive form id; it is keyed by the point's database id
        // and code and is saved with the point in savePoint.
        if(configurazione.punto_erogazione_form_id != null && configurazione.punto_erogazione_form_id > 0)
        {
            formFragment = FormFragment.newInstance(puntoErogazione.getId(), puntoErogazione.punto_erogazione_id, PuntoErogazione.class, configurazione.ente_id, CommonsDAO.getForm(configurazione.punto_erogazione_form_id).getId(), false);
            getSupportFragmentManager().beginTransaction().add(R.id.formContainer, formFragment).commit();
        }

        // Created after all widgets exist, since scanner results write into them.
        activityHelper = new ImagerScanner(this, this);

        ActivityUtils.logActivityNavigation(PuntoErogazioneActivity.class);
    }

    /**
     * Deletion is asked for confirmation; cancel only closes the dialog.
     */
    public void onDeleteButtonClicked(View view)
    {
        new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage("Sei sicuro di voler eliminare questo punto di erogazione?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onDeleteConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which1) -> dismissDialog(dialog, which1))
                .show();
    }

    /**
     * Soft delete: the row stays with a cancellation time and the changed flag set, which lets
     * validateInput accept its code for a new point.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which)
    {
        puntoErogazione.data_ora_cancellazione = new Date();
        puntoErogazione.modificato = true;
        puntoErogazione.save();
        Log.d(TAG, "Eliminazione punto di erogazione con id: " + puntoErogazione.punto_erogazione_id);
        dialog.dismiss();
        finish();
    }

    /**
     * Back is routed to onBackPressed so unsaved photos are deleted; other keys go to the scanner
     * helper's onKeyDown when it exists.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBackPressed();
            return true;
        }
        return activityHelper != null ? activityHelper.onKeyDown(keyCode, event) : super.onKeyUp(keyCode, event);
    }

    /**
     * Forwards pause to the scanner helper; the null check covers an onCreate that stopped early.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(activityHelper != null)
        {
            activityHelper.onPause();
        }
    }

    /**
     * At most six photos per point, counted on the adapter; the camera stores the image in this
     * point's folder name with a timestamp overlay.
     */
    public void onPhotoButtonClicked(View view)
    {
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

    /**
     * Leaving without saving removes every photo taken in this visit; photos present before it are
     * kept.
     */
    @Override
    public void onBackPressed()
    {
        for(File photo : newPhotoFiles)
        {
            photo.delete();
        }
        super.onBackPressed();
    }

    /**
     * Forwards resume to the scanner helper when one was created.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(activityHelper != null)
        {
            activityHelper.onResume();
        }
    }

    /**
     * Saving proceeds only when validateInput reports no errors.
     */
    public void onSaveButtonClicked(View view)
    {
        if(!validateInput())
        {
            String campoCollegatoValue = null;
            if(configurazione.mostra_campo_collegamento)
            {
                campoCollegatoValue = campoCollegatoText.getText().toString();
            }
            // A linked value is confirmed by the user when no Lettura row has it in the column
            // named by campo_collegamento; a blank value or a known one is saved directly.
            if(!StringUtils.isBlank(campoCollegatoValue) && !new Select().from(Lettura.class).where(configurazione.campo_collegamento + " = ?", campoCollegatoValue).exists())
            {
                new AlertDialog.Builder(this)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(String.format("Hai inserito il seguente valore di %s: %s.\nNe confermi la correttezza?", configurazione.campo_collegamento, campoCollegatoValue))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> onSaveConfirmed(dialog, which))
                        .setNegativeButton(android.R.string.cancel, (dialog, which1) -> dialog.dismiss())
                        .show();
            }
            else
            {
                savePoint();
            }
        }
    }

    /**
     * Writes the form values into the entity, saves it and the attached form, then either offers
     * another point or returns RESULT_OK.
     */
    private void savePoint()
    {
        if(StringUtils.isBlank(puntoErogazione.punto_erogazione_id))
        {
            // The code is taken from the field only the first time; later saves keep it.
            puntoErogazione.punto_erogazione_id = codiceErogazioneText.getText().toString();
            // A folder left under the new name by a soft-deleted point is removed first.
            AppState.StorageEngine.deleteDirectory(this, puntoErogazione.getPhotosFolderName());
            File newFolder = AppState.StorageEngine.getDirectory(this, puntoErogazione.getPhotosFolderName());
            // Moves the photos taken so far to the folder named from the new code.
            photosFolder.renameTo(newFolder);
            // Validation rejected codes held by an active point, so a row found here is a
            // soft-deleted one; it is removed before this point is saved under the same code.
            PuntoErogazione oldPresaWithSameId = PreseDAO.getPuntoErogazioneById(codiceErogazioneText.getText().toString());
            if(oldPresaWithSameId != null)
            {
                oldPresaWithSameId.delete();
            }
            LogService.log(this, TAG, "Salvataggio nuovo punto di erogazione con id: " + puntoErogazione.punto_erogazione_id);
        }
        switch(configurazione.fornitura)
        {
            case "G":
                // Position + 1 gives tipo 1 to 4; the casts unbox the Integer spinner items.
                puntoErogazione.tipo = tipoSpinner.getSelectedItemPosition() + 1;
                puntoErogazione.colonna = (int)colonnaSpinner.getSelectedItem();
                puntoErogazione.riga = (int)rigaSpinner.getSelectedItem();
                break;
        }
        if(configurazione.mostra_campo_collegamento)
        {
            // Blank text is stored as null, other text trimmed; notes below follow the same rule.
            puntoErogazione.campo_collegato = StringUtils.isBlank(campoCollegatoText.getText().toString()) ? null : campoCollegatoText.getText().toString().trim();
        }
        puntoErogazione.data_ora = new Date();
        puntoErogazione.modificato = true;
        puntoErogazione.note = noteText.getText().toString().trim().isEmpty() ? null : noteText.getText().toString().trim();
        puntoErogazione.riapposizione = riapposizioneSwitch.isChecked();
        puntoErogazione.save();

        // The form gets the final code before saving, which matters for a new point whose code was
        // only just assigned.
        if(formFragment != null)
        {
            formFragment.setExternalId(puntoErogazione.punto_erogazione_id);
            formFragment.saveAll();
        }

        ActivityUtils.logSupplyPoint(puntoErogazione);

        if(isNewPoint)
        {
            // Not cancelable, so the user must choose: OK opens another point at the same
            // position, No closes the screen.
            new AlertDialog.Builder(this).setTitle("Continuare?")
                    .setMessage("Desideri censire un altro punto di erogazione?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startNewPoint(dialog, which))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> finishAfterDecline(dialog, which))
                    .show();
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

}
