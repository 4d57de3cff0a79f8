/*
 * Fills a ListView with grouping rows, using the same row layout as the city list, and shows the
 * description, the counts and a weighted bar. The row whose parent id equals the entity filter in
 * AppState.OldFilters gets a marker. Views are looked up on every bind rather than through a
 * holder. Each row's tag carries its parent and description, so a click handler can read them from
 * the view.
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

public class GeneralAdapter extends BaseAdapter {
	private List<ItemListRaggruppamenti> mList;
	private Context mContext;

	public GeneralAdapter(Context context, List<ItemListRaggruppamenti> objects) {
		mContext = context;
		mList = objects;
	}

	/**
	 * Swaps the list reference; notifyDataSetChanged is still needed to redraw.
	 */
	public void setList(List<ItemListRaggruppamenti> raggruppamenti) {
		mList = raggruppamenti;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mList.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse views
		if (convertView == null) {
			// A new row is inflated only when there is none to recycle; every field below is
			// rewritten either way.
			convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_nav_singola_riga, parent, false);
		}

		ItemListRaggruppamenti comune = mList.get(position);
		// For example, 4 done, 1 impossible and 0 untreated give "( 5 )".
		int total = comune.letture + comune.impossibili + comune.non_trattate;
		String text = "( ".concat(String.valueOf(total)).concat(" )");

		// fill data
		((TextView) convertView.findViewById(R.id.figlio_count)).setText(String.valueOf(text));
		((TextView) convertView.findViewById(R.id.padre)).setText("");
		((TextView) convertView.findViewById(R.id.figlio)).setText(String.valueOf(comune.descrizione));

		((TextView) convertView.findViewById(R.id.stat_num_lette)).setText(String.valueOf(comune.letture ));
		((TextView) convertView.findViewById(R.id.stat_num_non_lette)).setText(String.valueOf(comune.impossibili ));
		((TextView) convertView.findViewById(R.id.stat_num_non_trattate)).setText(String.valueOf(comune.non_trattate));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.stat_num_lette).getLayoutParams();
		// Each count view's weight is its percentage, so the three views split the bar in
		// proportion.
		params.weight = (float)comune.percentualeLette;
		convertView.findViewById(R.id.stat_num_lette).setLayoutParams(params);

		params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.stat_num_non_lette).getLayoutParams();
		params.weight = (float)comune.percentualeNonLette;
		convertView.findViewById(R.id.stat_num_non_lette).setLayoutParams(params);

		params = (LinearLayout.LayoutParams)convertView.findViewById(R.id.stat_num_non_trattate).getLayoutParams();
		params.weight = (float)comune.percentualeNonTrattate;
		convertView.findViewById(R.id.stat_num_non_trattate).setLayoutParams(params);

		// Set row selected
		convertView.setTag(comune.padre+","+comune.descrizione);
		// The tag above has the form "padre,descrizione", such as "12,Centro"; a null description
		// appears as "null". padre must be an integer string, otherwise parseInt throws
		// NumberFormatException while the row is bound.
		convertView.findViewById(R.id.rowSelected).setVisibility(Integer.parseInt(comune.padre) == AppState.OldFilters.enteId ? View.VISIBLE : View.GONE);
		// return view
		return convertView;
	}


}
