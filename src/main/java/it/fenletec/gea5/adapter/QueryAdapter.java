/*
 * Shows any cursor as a table, one row per record. newView builds one fixed-width TextView per
 * cursor column, and bindView fills each one with the string of the matching column.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

public class QueryAdapter extends CursorAdapter {

    private int viewsPadding;
    private int textsWidth;

    public QueryAdapter(Context context, Cursor cursor, int viewsPadding, int textsWidth) {
        // Flag 0 registers no content observer, so changes to the underlying data are not picked
        // up automatically.
        super(context, cursor, 0);
        this.viewsPadding = viewsPadding;
        this.textsWidth = textsWidth;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setPadding(viewsPadding, viewsPadding, viewsPadding, viewsPadding);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            TextView columnTextView = new TextView(parent.getContext());
            // textsWidth and viewsPadding are used as raw pixel values, so every column has the
            // same width whatever its content.
            columnTextView.setLayoutParams(new LinearLayout.LayoutParams(textsWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            columnTextView.setPadding(viewsPadding, viewsPadding, viewsPadding, viewsPadding);
            linearLayout.addView(columnTextView);
        }
        return linearLayout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // Child i shows column i. This needs a row built for a cursor with at least as many
            // columns; otherwise getChildAt returns null.
            TextView t = (TextView) ((LinearLayout) view).getChildAt(i);
            t.setText(cursor.getString(i));
        }
    }
}
