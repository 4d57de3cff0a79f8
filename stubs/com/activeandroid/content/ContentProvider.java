package com.activeandroid.content;

import android.net.Uri;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * Part of the ActiveAndroid stand-in: builds the content URI of a table row
 * (content://PACKAGE/TABLE[/ID]) that callers pass to ContentResolver.notifyChange.
 */
public final class ContentProvider {
    private ContentProvider() {
    }

    public static Uri createUri(Class<? extends Model> type, Long id) {
        String uri = "content://" + Cache.getContext().getPackageName() + "/"
                + Cache.getTableInfo(type).getTableName().toLowerCase();
        return Uri.parse(id == null ? uri : uri + "/" + id);
    }
}
