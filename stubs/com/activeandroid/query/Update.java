package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/** Part of the ActiveAndroid stand-in: UPDATE table SET ... [WHERE ...], values bound to the "?" in order. */
public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArguments = new ArrayList<>();

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Update set(String set, Object... args) {
        mSet = set;
        From.addArguments(mArguments, args);
        return this;
    }

    public Update where(String where, Object... args) {
        From.appendClause(mWhere, " AND ", where);
        From.addArguments(mArguments, args);
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + Cache.getTableInfo(mType).getTableName() + " SET " + mSet
                + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
        // ActiveAndroid then notifies the table's content URI of the change; this stub sends no
        // notification.
        Cache.openDatabase().execSQL(sql, From.strings(mArguments));
    }
}
