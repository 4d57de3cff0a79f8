/*
 * Lists the readings returned by ReadingsDAO.getDefalchi for the "matricola_padre" extra and
 * reloads them on every resume. A local broadcast replaces a single row when that reading is
 * updated elsewhere. Tapping a row publishes the list and the chosen id into shared static state
 * and opens ReadingActivity in navigation mode at that position. While this screen exists,
 * ReadingSessionState.loadedCount is forced to 3 and then restored in onDestroy.
 */
package it.fenletec.gea5.activities.reading.defalchi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapters.ReadingListAdapter;
import app.core.ActivityUtils;
import app.core.AppState;
import app.core.AppUtils;
import app.reading.ReadingSessionState;

import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseActivity;

public class DefalchiActivity extends BaseActivity {

	private ListView filterList;
	
	private ReadingListAdapter adapter;
	/**
	 * Null until the first onResume load runs. The click handler and the receiver both read it.
	 */
	private List<Lettura> readings;
	private String parentMatricola;
	private int savedLogLevel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nav_list);
		
		// Keeps the previous value so onDestroy can put it back once this screen is gone.
		savedLogLevel = ReadingSessionState.loadedCount;
		ReadingSessionState.loadedCount = 3;

		parentMatricola = getIntent().getStringExtra("matricola_padre");
		
		adapter = new ReadingListAdapter(this, new ArrayList<Lettura>());
		
		filterList = (ListView)findViewById(R.id.genericListView);
		filterList.setAdapter(adapter);
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// ReadingActivity reads the list from shared state, so it must be set before the
				// intent starts.
				ReadingSessionState.readings = readings;
				AppState.Filters.lettura_id = readings.get(position).lettura_id;
				Intent intent = new Intent(DefalchiActivity.this, ReadingActivity.class);
				intent.putExtra("POSITION_LIST", position);
				intent.putExtra("MODE_NAVIGATION", true);
				AppUtils.logStep(DefalchiActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DEFALCHI " + AppState.Filters.lettura_id);
				startActivity(intent);
			}
		});
		
		ActivityUtils.logActivityNavigation(DefalchiActivity.class);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the register call in onResume.
		LocalBroadcastManager.getInstance(DefalchiActivity.this).unregisterReceiver(updateReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ReadingSessionState.loadedCount = savedLogLevel;
	}

	/**
	 * The same receiver instance is registered in onResume and unregistered in onPause. A
	 * different instance would not unregister.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction())) {
				// A missing "id" extra gives 0, which updates a row only if a reading has id 0.
				int updatedId = intent.getIntExtra("id", 0);
				for (int i = 0; i < readings.size(); i++) {
					if (readings.get(i).lettura_id == updatedId) {
						// Only the first row with a matching id is refreshed from the database.
						// The adapter then gets a copy of the list.
						readings.set(i, ReadingsDAO.getLetturaById(updatedId));
						adapter.setItems(new ArrayList<Lettura>(readings));
						break;
					}
				}
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));
		
		// The thread only posts to the UI thread, so the DAO query and the list update run on the
		// UI thread after onResume returns.
		Thread loap = new Thread(new Runnable() {
			@Override
			public void run() {	
				runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						readings = ReadingsDAO.getDefalchi(parentMatricola);
						adapter.setItems(readings);
						adapter.notifyDataSetChanged();
						// Restores the scroll position from the shared readingIndex.
						filterList.setSelection(ReadingSessionState.readingIndex);
					}
				});
			}
		});
		loap.start();
	}
}
