/*
 * Collects an extra reading for a customer outside the work list: meter fields typed into the
 * form, four census fields shown as fragments, camera photos and the GPS position, all gathered
 * into one LetturaExtra. onCreate builds the row and finds its contract. onPhotoButtonClicked and
 * onActivityResult add photos. onSaveInstanceState and the restore path keep the key and the photo
 * list across recreation. onSaveButtonClicked validates, saves the photos before the row and
 * returns RESULT_OK.
 */
package it.fenletec.gea5.activities.reading;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;

import app.adapters.PhotoListAdapter;
import app.core.ActivityUtils;
import app.core.AppState;
import app.core.DialogUtils;
import app.core.StringUtils;
import app.reading.ReadingHelper;
import app.reading.ReadingSessionState;
import app.reading.content.CensimentoFragment2;
import app.ui.BaseActivity;

import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extra reading of a customer not in the work list (a new customer): census fields of the new
 * LetturaExtra, up to three photos and the position, saved in nuove_utenze for upload.
 * Extra "ente_id". ViewPagerActivity hands its activity results on through
 * ReadingSessionState.extraActivity.
 */
public class ExtraReadingActivity extends BaseActivity
{
    /**
     * Request code of the camera screen; onActivityResult handles only this code and passes any
     * other result to the base class.
     */
    private static final int REQ_CAMERA = 48001;

    /**
     * The row being built; every census fragment gets this same instance, and its lettura_extra_id
     * ties the photos to it.
     */
    private LetturaExtra lettura;
    private Appalto appalto;
    /**
     * Census fragments in the order added and checked in that order on save; fragments restored by
     * the framework never enter this list.
     */
    private final List<CensimentoFragment2> fields = new ArrayList<>();
    /**
     * Photos taken so far, at most three; their indice_foto values 1 to 3 are turned into the
     * row's photo flags on save.
     */
    private final List<LetturaFoto> photos = new ArrayList<>();
    private PhotoListAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_extra);
        ReadingSessionState.extraActivity = this;

        lettura = new LetturaExtra();
        lettura.ente_id = getIntent().getIntExtra("ente_id", 0);
        // Local key of the row and of its photos until the server registers it.
        lettura.lettura_extra_id = savedInstanceState != null ? savedInstanceState.getInt("lettura_extra_id") : (int) (System.currentTimeMillis() / 1000);
        // A new customer has no known accessibility: the locations offered are those valid everywhere until one is chosen.
        lettura.acc = "";
        // A reading for the same ente still in the work list (state ASS, CAR or LET) lends its
        // contract and work ids; with none, those ids stay unset and the contract is looked up by
        // ente alone.
        Lettura work = new Select().from(Lettura.class).where("ente_id = ?", lettura.ente_id).and("stato IN ('ASS', 'CAR', 'LET')").executeSingle();
        if (work != null)
        {
            lettura.appalto_id = work.appalto_id;
            lettura.lavorazione_id = work.lavorazione_id;
        }
        appalto = work != null ? CommonsDAO.getAppaltoById(work.appalto_id) : CommonsDAO.getAppaltoByEnteId(lettura.ente_id);

        // After recreation the fragment manager brings back the old census fragments, which are
        // not in fields; they are removed before fresh ones are added, so each field appears once.
        if (savedInstanceState != null)
            removeRestoredFields();
        addField("marca_nuova", "marca", false);
        addField("acc_nuova", "acc", false);
        // Location is required only when the contract sets extra_obbligo_locazione above 0; with
        // no contract found it stays optional.
        addField("locazione_nuova", "locazione", appalto != null && appalto.extra_obbligo_locazione > 0);
        addField("nota", null, false);

        RecyclerView photosRecyclerView = findViewById(R.id.photosRecyclerView);
        // Three columns, so the three photos allowed fit on one row.
        photosRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        photosRecyclerView.setAdapter(photoAdapter = new PhotoListAdapter(new ArrayList<>(), true));
        // Must run after the adapter is set, because restorePhotos adds the files to it.
        if (savedInstanceState != null)
            restorePhotos(savedInstanceState);

        ActivityUtils.logActivityNavigation(ExtraReadingActivity.class);
    }

    /** label: the field holding the value already known (the census form shows its name and starts from it). */
    private void addField(String fieldName, String label, boolean required)
    {
        ReadingConfigViewCensimento config = new ReadingConfigViewCensimento(fieldName, required, "");
        config.Label = label;
        CensimentoFragment2 fragment = CensimentoFragment2.newInstance(config);
        fragment.lettura = lettura;
        fields.add(fragment);
        // Each field is added in its own transaction, so the fragments appear in the order of the
        // addField calls.
        getSupportFragmentManager().beginTransaction().add(R.id.fieldsContainer, fragment).commit();
    }

    private void removeRestoredFields()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof CensimentoFragment2)
                transaction.remove(fragment);
        // commitNow removes synchronously, so the removals finish before the transactions of
        // addField run.
        transaction.commitNow();
    }

    private void restorePhotos(Bundle state)
    {
        int[] indices = state.getIntArray("photo_indices");
        String[] names = state.getStringArray("photo_names");
        String[] paths = state.getStringArray("photo_paths");
        // A missing array means nothing to restore. The three arrays are parallel: index i of each
        // describes one photo.
        if (indices == null || names == null || paths == null)
            return;
        for (int i = 0; i < indices.length; i++)
        {
            LetturaFoto foto = new LetturaFoto();
            // Adding i keeps ids distinct when several photos are rebuilt in the same millisecond:
            // base+0, base+1, base+2.
            foto.foto_id = System.currentTimeMillis() + i;
            foto.lettura_id = lettura.lettura_extra_id;
            foto.indice_foto = indices[i];
            foto.nome_file = names[i];
            foto.percorso_file = paths[i];
            photos.add(foto);
            photoAdapter.addPhoto(new File(foto.percorso_file));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeping the key lets photos taken before recreation still point at this row.
        outState.putInt("lettura_extra_id", lettura.lettura_extra_id);
        int[] indices = new int[photos.size()];
        String[] names = new String[photos.size()];
        String[] paths = new String[photos.size()];
        for (int i = 0; i < photos.size(); i++)
        {
            indices[i] = photos.get(i).indice_foto;
            names[i] = photos.get(i).nome_file;
            paths[i] = photos.get(i).percorso_file;
        }
        // Parallel arrays read back by restorePhotos; they are empty when no photo was taken.
        outState.putIntArray("photo_indices", indices);
        outState.putStringArray("photo_names", names);
        outState.putStringArray("photo_paths", paths);
    }

    /** Photos are named after the meter serial, so it is taken from the form first. */
    public void onPhotoButtonClicked(View view)
    {
        lettura.matricola = getFieldText(R.id.matricolaText).trim();
        if (StringUtils.isBlank(lettura.matricola))
        {
            DialogUtils.showMessage(this, getString(R.string.reading_warning_field_required, getString(R.string.search_matricola)));
            return;
        }
        // With three photos already taken, no further camera screen is started.
        if (photos.size() >= 3)
        {
            DialogUtils.showMessage(this, "Hai raggiunto il numero massimo di foto disponibili.");
            return;
        }
        // Next index, 1 for the first photo; it is sent as callerid, used in the file name and
        // read back in onActivityResult.
        int index = photos.size() + 1;
        Intent intent = new Intent(this, Camera2Activity.class);
        intent.putExtra("callerid", index);
        intent.putExtra("filename", ReadingHelper.extraPhotoFileName(lettura, index));
        intent.putExtra("addtimestampoverlay", true);
        startActivityForResult(intent, REQ_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQ_CAMERA && resultCode == RESULT_OK && data != null)
        {
            LetturaFoto foto = new LetturaFoto();
            foto.foto_id = System.currentTimeMillis();
            foto.lettura_id = lettura.lettura_extra_id;
            // The index sent as callerid comes back here; if it is absent, the next position is
            // assumed.
            foto.indice_foto = data.getIntExtra("callerid", photos.size() + 1);
            foto.nome_file = data.getStringExtra("fileName");
            foto.percorso_file = data.getStringExtra("filePath");
            photos.add(foto);
            photoAdapter.addPhoto(new File(foto.percorso_file));
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveButtonClicked(View view)
    {
        // All typed values are copied onto the row before validation, so a failed check still
        // leaves them on the object.
        lettura.matricola = getFieldText(R.id.matricolaText).trim();
        lettura.lettura = getFieldText(R.id.letturaText).trim();
        lettura.cifre = getFieldText(R.id.cifreText).trim();
        lettura.indirizzo = getFieldText(R.id.indirizzoText).trim();
        lettura.civico = getFieldText(R.id.civicoText).trim();
        lettura.localita = getFieldText(R.id.localitaText).trim();
        // Serial and reading are required; only the first empty one gets the error, and the save
        // stops there.
        for (int id : new int[]{R.id.matricolaText, R.id.letturaText})
        {
            if (getFieldText(id).trim().isEmpty())
            {
                ((EditText) findViewById(id)).setError(getString(R.string.reading_warning_field_required, ((EditText) findViewById(id)).getHint()));
                return;
            }
        }
        // Every field is prepared before any is checked; the first field that cannot load its data
        // stops the save.
        for (CensimentoFragment2 field : fields)
            field.onReady();
        for (CensimentoFragment2 field : fields)
            if (!field.canLoadData())
                return;
        // Minimum photo count from the contract, 0 without one: with 2 required and 1 taken, the
        // message shows and nothing is saved.
        int requiredPhotos = appalto != null ? appalto.extra_num_foto : 0;
        if (photos.size() < requiredPhotos)
        {
            DialogUtils.showMessage(this, String.format("Sono necessarie almeno %d foto.", requiredPhotos));
            return;
        }
        // Photos are saved first; a photo with index 2 sets flag_foto_2, so the row records which
        // slots hold a photo.
        for (LetturaFoto foto : photos)
        {
            foto.save();
            if (foto.indice_foto == 1) lettura.flag_foto_1 = 1;
            if (foto.indice_foto == 2) lettura.flag_foto_2 = 1;
            if (foto.indice_foto == 3) lettura.flag_foto_3 = 1;
        }
        // The position is set only when a GPS helper exists and has a fix; otherwise the
        // coordinates are left as they were.
        if (AppState.gpsHelper != null && AppState.gpsHelper.hasLocation())
        {
            lettura.latitudine = String.valueOf(AppState.gpsHelper.getLatitude());
            lettura.longitudine = String.valueOf(AppState.gpsHelper.getLongitude());
        }
        lettura.terminale = AppState.Letturista.letturista_numero;
        lettura.data_lettura = StringUtils.getDateString();
        lettura.ora_lettura = StringUtils.getTimeString();
        // The row is saved last, after its photos, stamped with terminal, date and time of the
        // save.
        lettura.save();
        ActivityUtils.logReadingExtra(lettura);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // Cleared only while it still points here, so an instance that registered itself later
        // stays reachable.
        if (ReadingSessionState.extraActivity == this)
            ReadingSessionState.extraActivity = null;
        super.onDestroy();
    }
}
