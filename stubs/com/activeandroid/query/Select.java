package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

/** Part of the ActiveAndroid stand-in: SELECT of the given columns (all when none) of a Model table. */
public final class Select {
    private final String mColumns;

    public Select(String... columns) {
        mColumns = columns.length == 0 ? "*" : TextUtils.join(", ", columns);
    }

    public From from(Class<? extends Model> table) {
        return new From("SELECT " + mColumns + " ", table);
    }
}
