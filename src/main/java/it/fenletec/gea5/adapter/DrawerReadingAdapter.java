/*
 * Drives the navigation drawer's RecyclerView. Position 0 is a header with done and to-do reading
 * counts, a statistics button and a spinner of navigation types. Every later position is an
 * icon-and-title row taken from the parallel mIcons and mNavTitles arrays. Row clicks, button
 * clicks and spinner choices go to one listener held in a static field, so whichever adapter last
 * called setOnItemClickListener receives events from all instances. The public fields, such as the
 * counts or mSearchActive, can be changed by the owner before the list is rebound.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import app.core.AppState;
import it.fenletec.gea5.controls.CircleButton;

import java.util.List;

/**
 *  Custom RecyclerView adapter used for Drawer Navigation
 */
public class DrawerReadingAdapter extends RecyclerView.Adapter<DrawerReadingAdapter.ViewHolder> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * String resource ids, one per drawer row; mIcons must be at least as long, since both arrays
	 * are indexed with position - 1.
	 */
	public int[] mNavTitles;
	public int[] mIcons;
	public List<String> mNavTypeTitles;
	public int mReadingDone;
	public int mReadingTodo;
	public boolean mSearchActive = false;
	public int mReadingNavigationSelected;
	/**
	 * Static, so it is shared by every instance and every ViewHolder; it must be set before any
	 * header control or row can fire.
	 */
	private static OnItemSelectedListener mListener;
	private Context mContext;

	public DrawerReadingAdapter(Context context, int Titles[], int Icons[], List<String> readingNavigation, int readingDone, int readingTodo) {
		this.mNavTitles = Titles;
		this.mIcons = Icons;
		this.mReadingDone = readingDone;
		this.mReadingTodo = readingTodo;
		this.mContext = context;
		this.mNavTypeTitles = readingNavigation;
	}

	public DrawerReadingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		if (viewType == TYPE_ITEM) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_row, parent, false); //Inflating drawer_item_row.xml
			ViewHolder vhItem = new ViewHolder(v, viewType); //Creating item ViewHolder
			return vhItem;

		}
		else if (viewType == TYPE_HEADER) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header_view, parent, false); //Inflating drawer_header_view.xml
			ViewHolder vhHeader = new ViewHolder(v, viewType); //Creating header ViewHolder
			// The spinner's entries are built from mNavTypeTitles when the header holder is
			// created.
			vhHeader.mSpinnerNavigation.setAdapter(new ArrayAdapter<String>(mContext, R.layout.spinner_dropdown_item, mNavTypeTitles));
			return vhHeader;
		}
		// Reached only for an unknown view type, which getItemViewType never returns.
		return null;
	}

	public void onBindViewHolder(DrawerReadingAdapter.ViewHolder holder, int position) {
		// Holderid 1 marks an item row; items are shifted by the header, so position 1 shows
		// mNavTitles[0] and mIcons[0].
		if (holder.Holderid == 1) {

			Log.d("GEA_LOG_DEBUG"," drawer  item :  "+position);
			Log.d("GEA_LOG_DEBUG"," drawer  item :  "+mNavTitles[position - 1]);

			holder.mItemIconView.setImageResource(mIcons[position - 1]);
			holder.mItemTextView.setText(mContext.getResources().getString(mNavTitles[position - 1]));

			// Position 2 is the second menu entry; its background is red while mSearchActive is
			// true and white otherwise, and it is set only when AppState.mainActivity is
			// available.
			if (position == 2 && AppState.mainActivity != null) {
				holder.itemView.setBackgroundColor(mSearchActive ? AppState.mainActivity.getResources().getColor(R.color.listRowBackgroundRed) : AppState.mainActivity.getResources().getColor(R.color.white));
			}
		} else {
			holder.mTextViewReadingTodo.setText(" " + mReadingTodo);
			holder.mTextViewReadingDone.setText(" " + mReadingDone);
		}
	}

	@Override
	public int getItemCount() {
		// One extra slot for the header, so 5 titles give 6 rows.
		return mNavTitles.length + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isPositionHeader(position))
			return TYPE_HEADER;

		return TYPE_ITEM;
	}

	private boolean isPositionHeader(int position) {
		return position == 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		int Holderid;

		TextView mItemTextView;
		ImageView mItemIconView;

		TextView mTextViewReadingDone;
		TextView mTextViewReadingTodo;
		Spinner mSpinnerNavigation;
		CircleButton mButtonStatistics;

		public ViewHolder(View itemView, int viewType) {
			super(itemView);

			if (viewType == TYPE_HEADER) {
				mTextViewReadingDone = (TextView) itemView.findViewById(R.id.drawer_header_text_first_value);
				mTextViewReadingTodo = (TextView) itemView.findViewById(R.id.drawer_header_text_second_value);
				mSpinnerNavigation = (Spinner) itemView.findViewById(R.id.drawer_spinner_navigation);
				mButtonStatistics = (CircleButton) itemView.findViewById(R.id.drawer_header_button);
				mButtonStatistics.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The statistics button reports position -1 so the listener can tell it
						// apart from drawer rows, which start at 1.
						mListener.onItemSelected(v, -1);
					}
				});
				mSpinnerNavigation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Passes on the spinner position and the text of the chosen entry.
						mListener.onSpinnerSelected(view, position, mSpinnerNavigation.getSelectedItem().toString());
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				Holderid = 0;
			} else {
				Holderid = 1;
				mItemTextView = (TextView) itemView.findViewById(R.id.drawerRowText);
				mItemIconView = (ImageView) itemView.findViewById(R.id.drawerRowIcon);
			}
			// listener
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on the header row itself are ignored; only item rows, with Holderid 1,
					// pass their position to the listener.
					Log.d("GEA_LOG_DEBUG","drawer click item :  "+getPosition());
					if (Holderid == 1) {
						Log.d("GEA_LOG_DEBUG","PROPAGATE drawer click item :  "+getPosition());
						mListener.onItemSelected(v, getPosition());
					}
				}
			});
		}
	}

	public void setOnItemClickListener(OnItemSelectedListener itemClickListener) {
		DrawerReadingAdapter.mListener = itemClickListener;
	}

	public interface OnItemSelectedListener {
		void onItemSelected(View view, int position);

		void onSpinnerSelected(View view, int position, String selected);
	}
}
