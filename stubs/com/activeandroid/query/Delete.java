package com.activeandroid.query;

import com.activeandroid.Model;

/** Part of the ActiveAndroid stand-in: DELETE of the rows of a Model table that From's where clauses pick. */
public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From("DELETE ", table);
    }
}
