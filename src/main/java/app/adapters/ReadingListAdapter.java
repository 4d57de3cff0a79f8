/*
 * Builds each row in code rather than inflating it: a vertical LinearLayout gets one TextView for
 * the title and one per configured row, taken from the DisplayConfiguration of the reading's
 * appalto_id. Configurations are fetched from CommonsDAO once per appalto_id and then reused from
 * a map for the adapter's whole life. setItems only swaps the list, while clear also tells the
 * view to redraw.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.StringUtils;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.model.DisplayConfiguration;
import it.fenletec.gea5.smat.R;

/**
 * Reading rows laid out by the list DisplayConfiguration of each reading's Appalto: the title,
 * then one line per row (highlighted rows in bold). Read rows and out-of-plan rows are coloured.
 */
public class ReadingListAdapter extends BaseAdapter {

    private final Context context;
    private List<Lettura> items;
    /**
     * Keyed by appalto_id. When no Appalto is found, the default from an empty Appalto is stored,
     * so the database is not queried again for that id.
     */
    private final Map<Integer, DisplayConfiguration> layouts = new HashMap<>();

    public ReadingListAdapter(Context context, List<Lettura> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<Lettura> items) {
        this.items = items;
    }

    public void clear() {
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Lettura getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).lettura_id;
    }

    private DisplayConfiguration layoutFor(Lettura lettura) {
        DisplayConfiguration layout = layouts.get(lettura.appalto_id);
        if (layout == null) {
            Appalto appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
            layout = (appalto != null ? appalto : new Appalto()).getDefaultConfigurazioneVisualizzazioneLista();
            layouts.put(lettura.appalto_id, layout);
        }
        return layout;
    }

    private void addLine(LinearLayout row, DisplayConfiguration.DisplayRow line, Lettura lettura, boolean title) {
        if (line == null) return;
        String label = line.resolveLabel(lettura);
        TextView text = new TextView(context);
        // A non-blank label is joined to the content by one space, so label "Cifre:" with content
        // "5" shows "Cifre: 5"; a blank label shows the content alone.
        text.setText((StringUtils.isBlank(label) ? "" : label + " ") + line.resolveContent(lettura));
        if (title || line.highlight) text.setTypeface(null, Typeface.BOLD);
        row.addView(text);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Lettura lettura = items.get(position);
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
        // A recycled row still holds the previous reading's TextViews, so they are removed before
        // the new lines are added.
        row.removeAllViews();
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 8, 16, 8);
        DisplayConfiguration layout = layoutFor(lettura);
        addLine(row, layout.title, lettura, true);
        if (layout.rows != null)
            for (DisplayConfiguration.DisplayRow line : layout.rows) addLine(row, line, lettura, false);
        // The out-of-plan flag is tested first, so a read reading that is also out of plan gets
        // the out-of-plan colour. "LET".equals also copes with a null stato, which leaves the row
        // transparent.
        int colour = lettura.flag_fuori_giro > 0 ? R.color.readingRowOutOfPlan
                : "LET".equals(lettura.stato) ? R.color.readingRowDone : android.R.color.transparent;
        row.setBackgroundColor(context.getResources().getColor(colour));
        return row;
    }
}
