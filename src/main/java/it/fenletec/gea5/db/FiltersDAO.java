/*
 * Builds counted value lists from the letture table, one per column. Each method runs a single
 * aggregate raw SQL query on the ActiveAndroid database that groups rows by one column and counts
 * them as CountRows. Every result row becomes a ListboxItemWrapper of id, display text and count.
 * The text comes from the joined Ente table, from a ReadingHelper translate method, or is the raw
 * value itself. The methods share no state and can be called in any order: each returns null only
 * if rawQuery returns null, gives an empty list when there are no rows, and closes its cursor
 * after the loop.
 */
package it.fenletec.gea5.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

import app.reading.ReadingHelper;

import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.List;

public class FiltersDAO {

    /**
     * Because of the inner join, readings whose ente_id has no Ente row are left out of every
     * count. The numeric ente_id is read with getInt and turned into a string, so ente 7 with 12
     * readings becomes ("7", its ente_descrizione, 12).
     */
    public static List<ListboxItemWrapper> getEnte() {

        List<ListboxItemWrapper> listboxItems = null;

        String sql = "Select l.ente_id,e.ente_descrizione, count(*) as CountRows from letture l " +
                "inner join Ente e on l.ente_id = e.ente_id group by l.ente_id,e.ente_descrizione";

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, null);

        if (c != null) {
            listboxItems = new ArrayList<>();
            // On an empty result moveToFirst returns false, but getCount is then 0 and the loop
            // never reads a row; otherwise the loop visits each row exactly once.
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++) {
                int id = c.getInt(c.getColumnIndex(DBConsts.LetturaFields.ente_id));
                String description = c.getString(c.getColumnIndex("ente_descrizione"));
                int total = c.getInt(c.getColumnIndex("CountRows"));
                listboxItems.add(new ListboxItemWrapper(Integer.toString(id), description, total));

                c.moveToNext();
            }
            c.close();
        }

        return listboxItems;
    }

    /**
     * GROUP BY puts all NULL acc values into a single group, so a null id can reach
     * translateAccessibility. With acc values A, A and P the list holds ("A", its translation, 2)
     * and ("P", its translation, 1). There is no ORDER BY, so item order is whatever SQLite
     * returns.
     */
    public static List<ListboxItemWrapper> getAccessibilita() {

        List<ListboxItemWrapper> listboxItems = null;

        String sql = "Select acc, count(*) as CountRows from letture group by acc ";

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, null);

        if (c != null) {
            listboxItems = new ArrayList<>();
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++) {
                String id = c.getString(c.getColumnIndex(DBConsts.LetturaFields.acc));
                String description = ReadingHelper.translateAccessibility(id);
                int total = c.getInt(c.getColumnIndex("CountRows"));
                listboxItems.add(new ListboxItemWrapper(id, description, total));

                c.moveToNext();
            }
            c.close();
        }

        return listboxItems;
    }

    /**
     * Built the same way as getAccessibilita, with translatePeriodicity supplying the text for
     * each periodicita value, null included.
     */
    public static List<ListboxItemWrapper> getPeriodicita() {

        List<ListboxItemWrapper> listboxItems = null;

        String sql = "Select periodicita, count(*) as CountRows from letture group by periodicita ";

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, null);

        if (c != null) {
            listboxItems = new ArrayList<>();
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++) {
                String id = c.getString(c.getColumnIndex(DBConsts.LetturaFields.periodicita));
                String description = ReadingHelper.translatePeriodicity(id);
                int total = c.getInt(c.getColumnIndex("CountRows"));
                listboxItems.add(new ListboxItemWrapper(id, description, total));

                c.moveToNext();
            }
            c.close();
        }

        return listboxItems;
    }

    public static List<ListboxItemWrapper> getFornitura() {

        List<ListboxItemWrapper> listboxItems = null;

        String sql = "Select fornitura, count(*) as CountRows from letture group by fornitura ";

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, null);

        if (c != null) {
            listboxItems = new ArrayList<>();
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++) {
                String id = c.getString(c.getColumnIndex(DBConsts.LetturaFields.fornitura));
                String description = ReadingHelper.translateSupply(id);
                int total = c.getInt(c.getColumnIndex("CountRows"));
                listboxItems.add(new ListboxItemWrapper(id, description, total));

                c.moveToNext();
            }
            c.close();
        }

        return listboxItems;
    }

    /**
     * The raw indirizzo is used as both id and label. GROUP BY compares values exactly, so two
     * values that differ only in letter case or spacing become separate items.
     */
    public static List<ListboxItemWrapper> getIndirizzo() {
        List<ListboxItemWrapper> listboxItems = null;

        String sql = "Select indirizzo, count(*) as CountRows from letture group by indirizzo ";

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, null);

        if (c != null) {
            listboxItems = new ArrayList<>();
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++) {
                String id = c.getString(c.getColumnIndex(DBConsts.LetturaFields.indirizzo));
                String description = id;
                int total = c.getInt(c.getColumnIndex("CountRows"));
                listboxItems.add(new ListboxItemWrapper(id, description, total));

                c.moveToNext();
            }
            c.close();
        }

        return listboxItems;
    }

    public static List<ListboxItemWrapper> getLocalita() {
        List<ListboxItemWrapper> listboxItems = null;

        String sql = "Select localita, count(*) as CountRows from letture group by localita ";

        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, null);

        if (c != null) {
            listboxItems = new ArrayList<>();
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++) {
                String id = c.getString(c.getColumnIndex(DBConsts.LetturaFields.localita));
                String description = id;
                int total = c.getInt(c.getColumnIndex("CountRows"));
                listboxItems.add(new ListboxItemWrapper(id, description, total));

                c.moveToNext();
            }
            c.close();
        }

        return listboxItems;
    }
}
