/*
 * Lists the work groups returned by ReadingsDAO.getLavorazioni for the current AppContext.Filters,
 * with per-group counts and a proportional progress bar. Tapping a row writes the group's padre
 * and descrizione into AppContext.Filters and OldFilters. It may then warn about readings that
 * expire today, and it moves the host ViewPagerActivity to page 1. reloadFragment queries again on
 * a background thread and refreshes the adapter on the UI thread, with the UI blocked in between.
 * The fragment and its adapter share listProgressivi. The adapter reads OldFilters.enteId to mark
 * the selected row.
 */
package it.fenletec.gea5.activities.reading.mode_linear;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class LavorazioniFragment extends FragmentPageViewBase{

	private List<ItemListRaggruppamenti> listProgressivi;
	private UserAdapter userAdapter;
	
	@Override
	public void initListView(View rootView) {
		ListView rf = (ListView)rootView.findViewById(R.id.genericListView);
		
		// With exactly one group, its numeric padre is preselected in OldFilters.progressivo. A
		// null or non-numeric padre leaves the old value.
		listProgressivi = ReadingsDAO.getLavorazioni(AppContext.Filters);
		
		if(listProgressivi.size()==1){
			if(listProgressivi.get(0).padre!=null) {
				Integer e = Ints.tryParse(listProgressivi.get(0).padre);
				if (e!=null){
					AppContext.OldFilters.progressivo=e;
				} 
			}	
		}
		userAdapter = new UserAdapter(getActivity(), listProgressivi);
		
		rf.setAdapter(userAdapter);
		
		rf.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The row tag is "padre,descrizione", set in getView. Only the first comma splits,
				// so buff[1] holds the whole descrizione. A null padre turns
				// into the text "null", which makes tryParse return null.
				String[] buff=view.getTag().toString().split(",", 2);
				Log.d("LOG_PAGER_READINGS", "CLICK BUFF "+view.getTag().toString());
				Log.d("LOG_PAGER_READINGS", "ENTE CHOSEN = "+view.getTag().toString());
				ItemListRaggruppamenti lr= listProgressivi.get(position);
				Integer progressivo = Ints.tryParse(buff[0]);
				// An unparseable padre becomes 0 in both Filters and OldFilters.
				AppContext.Filters.progressivo = progressivo != null ? progressivo : 0;
				AppContext.OldFilters.enteId=  progressivo != null ? progressivo : 0;
				AppContext.OldFilters.ente= buff[1];
				UtilityHelper.LogStep(getActivityFrag(), "GEA_STEP","APERTURA_LETTURE_NAVIGAZIONE:  progr:"+AppContext.Filters.progressivo +" ente: "+ AppContext.OldFilters.ente);
				
				// check number of readings expiring today
				int expiringTodayNum = ReadingsDAO.getNumberOfLettureExpiringTodayByLavorazione(progressivo != null ? progressivo : 0);
				
				// With a positive count, navigating and reloading wait until the user taps OK in
				// the warning. With a count of 0, both happen at once.
				if (expiringTodayNum > 0) {
					new AlertDialog.Builder(getActivity())
				    .setTitle(R.string.std_alert_warning_title)
				    .setMessage(String.format(getString(R.string.readings_expiring_today_dialog_message), expiringTodayNum))
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setPositiveButton(R.string.std_ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	dialog.dismiss();
				        	((ViewPagerActivity)getActivity()).setCurrentItem(1, true);
							reloadFragment();
				        }
				    }).show();
				} else {				
					((ViewPagerActivity)getActivity()).setCurrentItem(1, true);
					reloadFragment();
				}
				
			}
		});				
	}
	
	 /**
	  * Binds ItemListRaggruppamenti rows to activity_nav_singola_riga. Each row's tag carries
	  * "padre,descrizione" for the click handler.
	  */
	 class UserAdapter extends BaseAdapter {
	    	
	        Context context;
	        List<ItemListRaggruppamenti> listProgressivi;
	     
	        UserAdapter(Context context, List<ItemListRaggruppamenti> enti) {
	            this.context = context;
	            this.listProgressivi = enti;
	        }	
	        
	        /**
	         * Only swaps the reference. Callers must call notifyDataSetChanged afterwards, as
	         * reloadFragment does.
	         */
	        public void setEnti(List<ItemListRaggruppamenti> enti) {
	            this.listProgressivi = enti;
	        }
	     
	        @Override
	        public int getCount() {
	            return listProgressivi.size();
	        }
	     
	        @Override
	        public Object getItem(int position) {
	            return listProgressivi.get(position);
	        }
	     
	        @Override
	        public long getItemId(int position) {
	            return listProgressivi.get(position).id;
	        }
	     
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	     
	            // inflate the layout
	            if(convertView==null)
	            	convertView = LayoutInflater.from(context).inflate(R.layout.activity_nav_singola_riga, parent, false);
	        		
	        		
	            ItemListRaggruppamenti c = listProgressivi.get(position);
	            
	            // For example, 3 letture, 1 impossibili and 0 non_trattate give a total of 4 and
	            // the label "( 4 )". With a total of 0, the count and the three stat labels are
	            // left blank.
	            int figlioCount = c.letture+c.impossibili+c.non_trattate;
	            ((TextView) convertView.findViewById(R.id.figlio_count)).setText(figlioCount>0 ? "( "+figlioCount+" )" : "");
	            ((TextView) convertView.findViewById(R.id.stat_num_lette)).setText(figlioCount>0 ? String.valueOf( c.letture ) : "");
	            ((TextView) convertView.findViewById(R.id.stat_num_non_lette)).setText(figlioCount>0 ? String.valueOf( c.impossibili) : "");
	            ((TextView) convertView.findViewById(R.id.stat_num_non_trattate)).setText(figlioCount>0 ? String.valueOf( c.non_trattate ) : "");
	            ((TextView) convertView.findViewById(R.id.padre)).setText("");
	            ((TextView) convertView.findViewById(R.id.figlio)).setText(String.valueOf( c.descrizione));
	            
	            // Each stat view's layout weight is set from its percentage, so the three segments
	            // of the bar are sized relative to one another within the row.
	            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
	            l.weight = c.percentualeLette;
	            convertView.findViewById(R.id.stat_num_lette).setLayoutParams( l );

	            
	            l = (LinearLayout.LayoutParams)convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
	            l.weight = c.percentualeNonLette;
	            convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams( l );
	            
	            l = (LinearLayout.LayoutParams)convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
	            l.weight = c.percentualeNonTrattate;
	            convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams( l );
	            
	            convertView.setTag(c.padre+","+c.descrizione);
	            // The selection marker is shown only on the row whose padre equals
	            // OldFilters.enteId. A non-numeric padre is never selected.
	            if(c.padre!=null) {
	            	Integer padre = Ints.tryParse(c.padre);
	            	convertView.findViewById(R.id.rowSelected).setVisibility( (padre == null || !padre.equals(AppContext.OldFilters.enteId)) ? View.GONE : View.VISIBLE);
	            }
	            
	            return convertView;
	        }
	    }

	

	@Override
	public void reloadFragment() {
		// The UI stays blocked until the UI-thread runnable calls unblockUI after the adapter has
		// been refreshed.
		blockUI();
		new Thread( new Runnable() {
			
			@Override
			public void run() {
				// The query runs off the main thread. listProgressivi is reassigned here, and the
				// adapter only sees the new list once setEnti runs on the UI thread.
				listProgressivi = ReadingsDAO.getLavorazioni(AppContext.Filters);
				
				final Activity a = getActivity();
				// The fragment is detached, so there is no activity to post the refresh to.
				if (a == null) { return; }
				
				a.runOnUiThread( new Runnable() {
					
					@Override
					public void run() {
						userAdapter.setEnti(listProgressivi);
						userAdapter.notifyDataSetChanged();
						// Clears focus from the pager search box and hides the soft keyboard once
						// the new list is shown.
						a.findViewById(R.id.pagerTxtSearchText).clearFocus();
						InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(a.findViewById(android.R.id.content).getWindowToken(), 0);
						unblockUI();
					}
				});
							
			}
		}).start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result for request code 60001 reloads the list, whatever the result code.
		if (requestCode == 60001) {
			reloadFragment();
		}
		
	}
}
