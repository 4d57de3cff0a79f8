package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Small stand-in replacement of the ActiveAndroid ORM (com.activeandroid), written for this project
 * because no repository serves the library. It has only the members the app calls and works over
 * real SQLite: tables come from the Model classes named in the manifest meta-data AA_MODELS
 * (annotated with @Table/@Column), the database file and version from AA_DB_NAME/AA_DB_VERSION,
 * and extra column types from the TypeSerializers named in AA_SERIALIZERS.
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Cache.initialize(context);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }

    /** Forgets the loaded entities, so later queries build new instances. */
    public static void clearCache() {
        Cache.clear();
    }
}
