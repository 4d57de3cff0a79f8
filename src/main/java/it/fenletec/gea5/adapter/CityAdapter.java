/*
 * Feeds a ListView with one row per grouping item, showing parent, city and place names, reading
 * counts and a three-part bar. Rows are recycled through a ViewHolder stored as the view's tag, so
 * findViewById runs only when a row is first inflated. The bar is drawn by giving each count view
 * a layout weight equal to its percentage. A marker view is shown on the row whose description
 * matches the place currently held in AppState.OldFilters.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.fenletec.gea5.R;
import app.core.AppState;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

import java.util.List;

public class CityAdapter extends BaseAdapter {
	List<ItemListRaggruppamenti> listComuni;
	Context mContext;

	public CityAdapter(Context context, List<ItemListRaggruppamenti> objects) {
		mContext = context;
		listComuni = objects;
	}

	/**
	 * Replaces only the list reference; the ListView redraws only after notifyDataSetChanged is
	 * called.
	 */
	public void setComuni(List<ItemListRaggruppamenti> objects) {
		listComuni = objects;
	}

	@Override
	public int getCount() {
		return listComuni.size();
	}

	@Override
	public Object getItem(int pos) {
		return listComuni.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The item's own id field becomes the row id, so ids follow the data rather than list
		// positions.
		return listComuni.get(pos).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// keep reference
		ViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.activity_nav_singola_riga, parent, false);
			// configure view holder
			viewHolder = new ViewHolder();
			viewHolder.mView = convertView.findViewById(R.id.rowSelected);
			viewHolder.mTextEntity = (TextView) convertView.findViewById(R.id.padre);
			viewHolder.mTextCity = (TextView) convertView.findViewById(R.id.padre_comune);
			viewHolder.mTextPlace = (TextView) convertView.findViewById(R.id.figlio);
			viewHolder.mTextReadingTotal = (TextView) convertView.findViewById(R.id.figlio_count);
			viewHolder.mTextReadingDone = (TextView) convertView.findViewById(R.id.stat_num_lette);
			viewHolder.mTextReadingDoneNotRead = (TextView) convertView.findViewById(R.id.stat_num_non_lette);
			viewHolder.mTextReadingToDo = (TextView) convertView.findViewById(R.id.stat_num_non_trattate);
			// Storing the holder as the tag lets the else branch reuse the views already found for
			// a recycled row.
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();
		// fill data
		ItemListRaggruppamenti comune = (ItemListRaggruppamenti) getItem(position);
		// Total readings for the group: for example 5 done, 2 impossible and 3 untreated give 10,
		// shown as "( 10 )".
		int total = comune.letture + comune.impossibili + comune.non_trattate;

		String text = "( ".concat(String.valueOf(total)).concat(" )");
		viewHolder.mTextReadingTotal.setText( String.valueOf(text));
		viewHolder.mTextEntity.setText(String.valueOf(comune.padre));
		viewHolder.mTextCity.setText(String.valueOf(comune.comune));
		// When there is no description, the city name is shown as the place.
		viewHolder.mTextPlace.setText(String.valueOf((comune.descrizione != null ? comune.descrizione : comune.comune)));

		viewHolder.mTextReadingDone.setText(String.valueOf(comune.letture));
		viewHolder.mTextReadingDoneNotRead.setText(String.valueOf(comune.impossibili));
		viewHolder.mTextReadingToDo.setText(String.valueOf(comune.non_trattate));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewHolder.mTextReadingDone.getLayoutParams();
		// The three weights split the bar's width in proportion, so percentages of 50, 20 and 30
		// give the done view half the bar. The count views must sit in a LinearLayout or this cast
		// fails.
		params.weight = (float)comune.percentualeLette;
		viewHolder.mTextReadingDone.setLayoutParams(params);

		params = (LinearLayout.LayoutParams)viewHolder.mTextReadingDoneNotRead.getLayoutParams();
		params.weight = (float)comune.percentualeNonLette;
		viewHolder.mTextReadingDoneNotRead.setLayoutParams(params);

		params = (LinearLayout.LayoutParams)viewHolder.mTextReadingToDo.getLayoutParams();
		params.weight = (float)comune.percentualeNonTrattate;
		viewHolder.mTextReadingToDo.setLayoutParams(params);

		if (comune.descrizione != null) {
			// Matching ignores case, so "centro" and "Centro" both mark the row.
			viewHolder.mView.setVisibility(comune.descrizione.equalsIgnoreCase(AppState.OldFilters.localita) ? View.VISIBLE : View.GONE);
		}

		// return view
		return convertView;
	}

	// wrapper for view objects
	static class ViewHolder {
		View      mView;
		TextView  mTextEntity;
		TextView  mTextCity;
		TextView  mTextPlace;
		TextView  mTextReadingTotal;
		TextView  mTextReadingDone;
		TextView  mTextReadingDoneNotRead;
		TextView  mTextReadingToDo;
	}

}
