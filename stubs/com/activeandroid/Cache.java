package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.LruCache;

import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the ActiveAndroid stand-in: the open database, the table descriptions of the Model
 * classes, the registered TypeSerializers and the entities loaded so far (one instance per row).
 */
public final class Cache {
    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<>();
    private static final Map<Class<?>, TypeSerializer> sParsers = new HashMap<>();
    private static final LruCache<String, Model> sEntities = new LruCache<>(1024);

    static {
        // java.util.Date is stored as its milliseconds, like ActiveAndroid's built-in serializer.
        register(new TypeSerializer() {
            public Class<?> getDeserializedType() { return Date.class; }
            public Class<?> getSerializedType() { return Long.class; }
            public Object serialize(Object data) { return data == null ? null : ((Date) data).getTime(); }
            public Object deserialize(Object data) { return data == null ? null : new Date((Long) data); }
        });
    }

    private Cache() {
    }

    /** Opens the database described by the manifest meta-data; again only for another application. */
    static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == sContext) {
            return;
        }
        Bundle meta;
        try {
            meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final List<TableInfo> tables = new ArrayList<>();
        // ActiveAndroid scans the application's classes for Model and TypeSerializer subclasses
        // when the manifest lists none; this stub does not, so a missing AA_MODELS leaves no table
        // to create and a missing AA_SERIALIZERS registers only the Date serializer.
        for (String name : meta(meta, "AA_SERIALIZERS", "").split(",")) {
            Object serializer = newInstance(name);
            if (serializer instanceof TypeSerializer) register((TypeSerializer) serializer);
        }
        for (String name : meta(meta, "AA_MODELS", "").split(",")) {
            Class<?> type = load(name);
            if (type != null && ReflectionUtils.isModel(type)) tables.add(getTableInfo(type.asSubclass(Model.class)));
        }
        sEntities.evictAll();
        sContext = app;
        sHelper = new SQLiteOpenHelper(app, meta(meta, "AA_DB_NAME", "Application.db"), null,
                Integer.parseInt(meta(meta, "AA_DB_VERSION", "1"))) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (TableInfo table : tables) db.execSQL(table.createTableSql());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // In ActiveAndroid an upgrade also runs the numbered SQL scripts under
                // assets/migrations; here it only creates tables that don't exist yet, so an
                // existing table keeps its old columns.
                onCreate(db);
            }
        };
        sHelper.getWritableDatabase();
    }

    private static String meta(Bundle meta, String key, String def) {
        Object value = meta == null ? null : meta.get(key);
        return value == null ? def : value.toString().trim();
    }

    private static Class<?> load(String name) {
        if (name.trim().isEmpty()) return null;
        try {
            return Class.forName(name.trim(), false, Cache.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            Log.e("Couldn't create class.", e);
            return null;
        }
    }

    private static Object newInstance(String name) {
        Class<?> type = load(name);
        try {
            return type == null ? null : type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e("Couldn't instantiate TypeSerializer.", e);
            return null;
        }
    }

    private static synchronized void register(TypeSerializer serializer) {
        sParsers.put(serializer.getDeserializedType(), serializer);
    }

    /** Index of the first column of that name (the queried table's own, when a join repeats it), or -1. */
    public static int columnIndex(Cursor cursor, String name) {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase openDatabase() {
        return sHelper.getWritableDatabase();
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTableInfos.put(type, info);
        }
        return info;
    }

    public static synchronized TypeSerializer getParserForType(Class<?> type) {
        return sParsers.get(type);
    }

    private static String key(Class<? extends Model> type, Long id) {
        return getTableInfo(type).getTableName() + "@" + id;
    }

    public static void addEntity(Model entity) {
        sEntities.put(key(entity.getClass(), entity.getId()), entity);
    }

    public static Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(key(type, id));
    }

    public static void removeEntity(Model entity) {
        sEntities.remove(key(entity.getClass(), entity.getId()));
    }

    public static void clear() {
        sEntities.evictAll();
    }
}
