package it.fenletec.gea5.activities.query;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;

import app.core.ActivityUtils;
import app.core.AppUtils;
import app.core.DialogUtils;
import app.ui.BaseActivity;
import it.fenletec.gea5.adapter.QueryAdapter;
import it.fenletec.gea5.smat.R;

/**
 * Runs the SQL the administrator types on the local database and lists the rows it returns,
 * one column per cell (QueryAdapter).
 */
public class QueryActivity extends BaseActivity {

    public void queryBtnCancelClick(View view) {
        finish();
    }

    public void queryBtnExecuteClick(View view) {
        try {
            // CursorAdapter needs an "_id" column: the first column stands for it, so any SELECT can be listed
            Cursor cursor = new CursorWrapper(ActiveAndroid.getDatabase().rawQuery(getFieldText(R.id.queryText), null)) {
                @Override
                public int getColumnIndexOrThrow(String columnName) {
                    // Only the lookup of "_id" is redirected to column 0; any other name resolves
                    // as usual and throws if the result has no such column.
                    return "_id".equals(columnName) ? 0 : super.getColumnIndexOrThrow(columnName);
                }
            };
            ((ListView) findViewById(R.id.queryResultList)).setAdapter(new QueryAdapter(this, cursor, AppUtils.dpToPx(4), AppUtils.dpToPx(120)));
            setViewText(R.id.queryRowCount, String.valueOf(cursor.getCount()));
        } catch (Exception e) {
            // Invalid SQL or any other failure is shown as an alert and the screen stays open.
            showException(e, DialogUtils.MessageType.Alert);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        ActivityUtils.logActivityNavigation(QueryActivity.class);
    }
}
