/*
 * Hosts both census lists in a two-page ViewPager and keeps them in step: the chosen
 * configuration, the search text and the sort order go to both fragments together. onCreate needs
 * at least one active configuration and closes otherwise; the first one becomes current, and the
 * spinner lets the user switch. Choosing an intake point on page 0 makes page 1 show its delivery
 * points. The new button opens the editor that matches the page shown and that request.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;

import app.core.ActivityUtils;
import app.prefs.EncryptedPreferences;
import app.ui.BaseActivity;

import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.smat.R;

import java.util.List;

/**
 * Supply-point census: the intake points (page 0) and delivery points (page 1) of the chosen active
 * configuration, with search, sort and the editors of both.
 */
public class PuntiPagerActivity extends BaseActivity implements PuntiPresaFragment.OnListFragmentInteractionListener, PuntiErogazioneFragment.OnListFragmentInteractionListener
{
    /**
     * Passed to both fragments; it also holds the preseSortType value that onSortButtonClicked
     * toggles.
     */
    private EncryptedPreferences sharedPreferences;
    /**
     * The selected active configuration; compared by reference against the spinner's entries.
     */
    private ConfigurazioneCensimentoPrese configurazione;
    private PuntiPresaFragment puntiPresaFragment;
    private PuntiErogazioneFragment puntiErogazioneFragment;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final List<ConfigurazioneCensimentoPrese> configurazioni = new Select().from(ConfigurazioneCensimentoPrese.class).where("attiva = ?", true).execute();
        // With no active configuration the activity closes before setContentView, so none of the
        // fields below are set.
        if(configurazioni.isEmpty())
        {
            Toast.makeText(this, R.string.census_nessuna_configurazione, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_punti_pager);
        sharedPreferences = new EncryptedPreferences(this, getString(R.string.preference_gea));
        // The first active configuration is the default, matching the spinner's initial position
        // 0.
        configurazione = configurazioni.get(0);
        puntiPresaFragment = PuntiPresaFragment.newInstance(configurazione, sharedPreferences);
        puntiErogazioneFragment = PuntiErogazioneFragment.newInstance(configurazione, sharedPreferences);

        pager = findViewById(R.id.pager);
        // With this behaviour only the page on screen is resumed; the other fragment is started
        // but not resumed.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            @NonNull
            @Override
            public Fragment getItem(int position)
            {
                // Returns the two instances made above; the activity keeps calling them through
                // its fields.
                return position == 0 ? puntiPresaFragment : puntiErogazioneFragment;
            }

            @Override
            public int getCount()
            {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return getString(position == 0 ? R.string.census_punti_presa : R.string.census_punti_erogazione);
            }
        });

        // The labels are built in the same order as configurazioni, so a spinner position indexes
        // that list directly.
        String[] descrizioni = new String[configurazioni.size()];
        for(int i = 0; i < descrizioni.length; i++)
        {
            descrizioni[i] = configurazioni.get(i).ente_id + " - " + configurazioni.get(i).fornitura;
        }
        Spinner configurazioneSpinner = findViewById(R.id.configurazioneSpinner);
        configurazioneSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, descrizioni));
        configurazioneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Reference comparison: the spinner's initial selection of position 0 is already
                // the current configuration and changes nothing, while a different choice goes to
                // both fragments.
                if(configurazioni.get(position) != configurazione)
                {
                    configurazione = configurazioni.get(position);
                    puntiPresaFragment.setConfigurazione(configurazione);
                    puntiErogazioneFragment.setConfigurazione(configurazione);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting applies the same filter as typing.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Both pages get the same text, whichever one is visible.
                puntiPresaFragment.setSearchString(newText);
                puntiErogazioneFragment.setSearchString(newText);
                return true;
            }
        });

        ActivityUtils.logActivityNavigation(PuntiPagerActivity.class);
    }

    /** Switches between ordering by code (0) and newest first (1). */
    public void onSortButtonClicked(View view)
    {
        // One minus the stored value turns 0 into 1 and 1 into 0; both fragments are then
        // refreshed to show the new order.
        sharedPreferences.set("preseSortType", 1 - sharedPreferences.get("preseSortType", 0));
        puntiPresaFragment.refresh();
        puntiErogazioneFragment.refresh();
    }

    /** A new delivery point belongs to the intake point shown on page 1; otherwise a new intake point is made. */
    public void onNewButtonClicked(View view)
    {
        // getRequested is the intake point set through onSelected; when there is none, or page 0
        // is shown, the button creates an intake point under the current configuration.
        if(pager.getCurrentItem() == 1 && puntiErogazioneFragment.getRequested() != null)
        {
            Intent intent = new Intent(this, PuntoErogazioneActivity.class);
            intent.putExtra("punto_presa_id", puntiErogazioneFragment.getRequested().punto_presa_id);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, PuntoPresaActivity.class);
            intent.putExtra("configurazione", configurazione.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onSelected(PuntoPresa item)
    {
        // The delivery-point page learns which intake point to show before it is brought into
        // view.
        puntiErogazioneFragment.request(item);
        pager.setCurrentItem(1);
    }

    @Override
    public void onRequestModification(PuntoPresa item)
    {
        Intent intent = new Intent(this, PuntoPresaActivity.class);
        // Editing sends both the code and the configuration id, and PuntoPresaActivity reads both
        // as extras.
        intent.putExtra("punto_presa_id", item.punto_presa_id);
        intent.putExtra("configurazione", configurazione.getId());
        startActivity(intent);
    }

    @Override
    public void onSelected(PuntoErogazione item)
    {
        // Tapping a delivery point opens its editor, the same as asking to modify it.
        onRequestModification(item);
    }

    @Override
    public void onRequestModification(PuntoErogazione item)
    {
        Intent intent = new Intent(this, PuntoErogazioneActivity.class);
        intent.putExtra("punto_erogazione_id", item.punto_erogazione_id);
        startActivity(intent);
    }
}
