package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/** Part of the ActiveAndroid stand-in: a [LEFT] JOIN of another Model table, ended by on(...). */
public final class Join {
    private final From mFrom;
    private final String mKind;
    private final Class<? extends Model> mType;
    private String mAlias;
    private String mOn;

    Join(From from, String kind, Class<? extends Model> type) {
        mFrom = from;
        mKind = kind;
        mType = type;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    public From on(String on, Object... args) {
        mOn = on;
        From.addArguments(mFrom.mArguments, args);
        return mFrom;
    }

    String toSql() {
        return mKind + " " + Cache.getTableInfo(mType).getTableName() + (mAlias != null ? " AS " + mAlias : "")
                + (mOn != null ? " ON " + mOn : "") + " ";
    }
}
