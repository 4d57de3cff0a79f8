/*
 * Lets the user tick the values of one filter category and returns the ticked ids. The
 * "filterType" extra, from 1 to 5, picks which FiltersDAO list is loaded. Ids passed in
 * "selectedItems" start out ticked. The checked state lives in the ListboxItemWrapper items, not
 * in the views: row taps and checkbox clicks both write to the item, and rebinding redraws from
 * it. Apply returns "filterType" and "selectedIds" with RESULT_OK.
 */
package it.fenletec.gea5.activities.reading.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ActivityUtils;
import app.core.DialogUtils.MessageType;

import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;
import it.fenletec.gea5.smat.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.BaseActivity;

public class ReadingFilterActivity extends BaseActivity {
	
	private List<ListboxItemWrapper> items;
	private ArrayAdapter<ListboxItemWrapper> adapter;
	private ListView filterList;
	private List<String> selectedIds;
	private int filterType;
	
	private void loadItems() {
		try {
			// Any value other than 1 to 5 leaves items as it was, which is null on first load.
			if (filterType == 1) {
				items = FiltersDAO.getEnte();
			} else if (filterType == 2) {
				items = FiltersDAO.getFornitura();
			} else if (filterType == 3) {
				items = FiltersDAO.getPeriodicita();
			} else if (filterType == 4) {
				items = FiltersDAO.getLocalita();
			} else if (filterType == 5) {
				items = FiltersDAO.getIndirizzo();
			} 
		} catch (Exception ex) {
			// On a DAO failure a toast appears and items keeps its earlier value.
			showException(ex, MessageType.Toast);
		}
	}
	
	private void loadAndCheckItems() {
		try {
			loadItems();
			if (selectedIds != null) {
				// Each wanted id ticks at most the first item with an equal id. Ids that match no
				// item are ignored.
				for (String id : selectedIds) {
					for (ListboxItemWrapper item : items) {
						if (item.getId().equals(id)) {
							item.setChecked(true);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			showException(ex, MessageType.Toast);
		}
	}
	
	public void filterBtnApplyClick(View view) {
		try {
			// This local list shadows the field, so the ids received in the extras stay unchanged.
			ArrayList<String> selectedIds = new ArrayList<String>();
			for (ListboxItemWrapper item : items) {
				if (item.isChecked()) {
					selectedIds.add(item.getId());
				}
			}
			Intent returnIntent = new Intent();
			returnIntent.putExtra("filterType", filterType);
			// For example, with filterType 2 and items "7" and "9" ticked, the caller gets 2 and
			// ["7","9"].
			returnIntent.putStringArrayListExtra("selectedIds", selectedIds);
			setResult(Activity.RESULT_OK, returnIntent);  
			finish();	
		} catch (Exception ex) {
			showException(ex, MessageType.Alert);
		}
	}	
	
	public void filterBtnClearClick(View view) {
		try {
			for (ListboxItemWrapper item : items) {
				item.setChecked(false);
			}
			
			// A new adapter makes every visible row rebind from the now unchecked items.
			adapter = new ListboxCheckAdapter(this, items);
			filterList.setAdapter(adapter);
		} catch (Exception ex) {
			showException(ex, MessageType.Alert);
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reading_filter);
		
		// getInt gives 0 when the extra is missing, so no list is loaded.
		filterType = getIntent().getExtras().getInt("filterType");
		
		selectedIds = getIntent().getExtras().getStringArrayList("selectedItems");
		
		loadAndCheckItems();
		
		filterList = (ListView)findViewById(R.id.filterList);
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The adapter is assigned below, before any click can arrive.
				ListboxItemWrapper item = adapter.getItem(position);
				item.toggleChecked();
		        // The holder tag is set in getView. Setting the checkbox directly updates the row
		        // without rebinding the list.
		        ListboxRowHolder viewHolder = (ListboxRowHolder) selectedItemView.getTag();
		        viewHolder.getCheckBox().setChecked(item.isChecked());
			}
		});
		adapter = new ListboxCheckAdapter(this, items);
		filterList.setAdapter(adapter);

		ActivityUtils.logActivityNavigation(ReadingFilterActivity.class);
		
	}	

	/**
	 * Caches a row's three child views so recycled rows skip findViewById.
	 */
	private static class ListboxRowHolder {
		
		private TextView descriptionView;
		private TextView counterView;
		private CheckBox checkBox;

		public ListboxRowHolder() {
		}

		public ListboxRowHolder(TextView descriptionView, CheckBox checkBox, TextView counterView) {
			this.checkBox = checkBox;
			this.descriptionView = descriptionView;
			this.counterView = counterView;
		}

		public CheckBox getCheckBox() {
			return checkBox;
		}
		
		public TextView getCounterView() {
			return counterView;
		}
		
		public TextView getDescriptionView() {
			return descriptionView;
		}
	}
	
	private static class ListboxCheckAdapter extends ArrayAdapter<ListboxItemWrapper>{
		
		private LayoutInflater inflater;
		
		public ListboxCheckAdapter(Context context, List<ListboxItemWrapper> items) {
			// The row layout and text id go to ArrayAdapter, but getView below inflates and binds
			// rows itself.
			super(context, R.layout.listbox_check_row, R.id.listboxCheckTxtValue, items);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			try {
				ListboxItemWrapper item = getItem(position);
				TextView descView;
				TextView counterView; 
				CheckBox chkView;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listbox_check_row, null);
					descView = (TextView)convertView.findViewById(R.id.listboxCheckTxtValue);
					counterView = (TextView)convertView.findViewById(R.id.listboxCheckTxtCounter);
					chkView = (CheckBox)convertView.findViewById(R.id.listboxCheckChkValue);
						
					// The listener is attached once per inflated row. It reads the item from the
					// checkbox tag, so a recycled row writes to whichever item is bound now.
					chkView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	        				CheckBox cb = (CheckBox) v;
	        				((ListboxItemWrapper) cb.getTag()).setChecked(cb.isChecked());
						}
					});
					
			        ListboxRowHolder viewHolder = new ListboxRowHolder(descView, chkView, counterView);
			        convertView.setTag(viewHolder);
				} else {
					ListboxRowHolder viewHolder = (ListboxRowHolder) convertView.getTag();
					chkView = viewHolder.getCheckBox();
					counterView = viewHolder.getCounterView();
					descView = viewHolder.getDescriptionView();
				}
	
				// The tag is reset on every bind, which keeps the click listener pointed at this
				// row's current item.
				chkView.setTag(item);
				chkView.setChecked(item.isChecked());
				descView.setText(item.getDescription());
				// For example, a count of 12 shows as "(12)".
				counterView.setText("(" + Integer.toString(item.getCountRows()) + ")");
			}
			catch (Exception ex) {
				// After an error the view is returned as it stands, possibly only partly bound.
				Log.e("ReadingFilterActivity", "Error creating view." + ex);
			}
			return convertView;
		}
	}
		
}
