package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Part of the ActiveAndroid stand-in: a row of the table its class describes with @Table/@Column.
 * getId() is the value of the table's id column, null until the row is saved or loaded.
 */
public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    /** Inserts the row (id null) or updates the row with this id; returns the id (-1 if the insert failed). */
    public final Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        for (Field field : info.getFields()) {
            if (TableInfo.sqlType(field.getType()) != null) put(values, info.getColumnName(field), get(field));
        }
        // ActiveAndroid follows a save with ContentResolver.notifyChange on the row's content URI;
        // this stub notifies no observer.
        if (mId == null) {
            mId = Cache.openDatabase().insert(info.getTableName(), null, values);
        } else {
            Cache.openDatabase().update(info.getTableName(), values, info.getIdName() + "=?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + "=?", new String[]{String.valueOf(mId)});
        // As with save, the ContentResolver.notifyChange that ActiveAndroid sends after a delete
        // is left out in this stub.
        Cache.removeEntity(this);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.getTableInfo(type).getIdName() + "=?", id).executeSingle();
    }

    /** The rows of type whose column foreignKey holds this row's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableInfo(type).getTableName() + "." + foreignKey + "=?", getId()).execute();
    }

    private Object get(Field field) {
        try {
            Object value = field.get(this);
            TypeSerializer serializer = Cache.getParserForType(field.getType());
            return value != null && serializer != null ? serializer.serialize(value) : value;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Boolean) values.put(column, (Boolean) value);
        else if (value instanceof Float || value instanceof Double) values.put(column, ((Number) value).doubleValue());
        else if (value instanceof Number) values.put(column, ((Number) value).longValue());
        else if (value instanceof byte[]) values.put(column, (byte[]) value);
        else if (value instanceof Model) values.put(column, ((Model) value).getId());
        else if (value instanceof Enum) values.put(column, ((Enum<?>) value).name());
        else values.put(column, value.toString());
    }

    /** Fills the fields whose columns the cursor has, by column name, from its current row. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        for (Field field : info.getFields()) {
            int i = Cache.columnIndex(cursor, info.getColumnName(field));
            if (i < 0) continue;
            Class<?> type = field.getType();
            TypeSerializer serializer = Cache.getParserForType(type);
            if (serializer != null) type = serializer.getSerializedType();
            Object value;
            if (cursor.isNull(i)) value = null;
            else if (type == int.class || type == Integer.class) value = cursor.getInt(i);
            else if (type == long.class || type == Long.class) value = cursor.getLong(i);
            else if (type == short.class || type == Short.class) value = cursor.getShort(i);
            else if (type == byte.class || type == Byte.class) value = (byte) cursor.getInt(i);
            else if (type == float.class || type == Float.class) value = cursor.getFloat(i);
            else if (type == double.class || type == Double.class) value = cursor.getDouble(i);
            else if (type == boolean.class || type == Boolean.class) value = cursor.getInt(i) != 0;
            else if (type == char.class || type == Character.class) value = cursor.getString(i).charAt(0);
            else if (type == String.class) value = cursor.getString(i);
            else if (type == byte[].class) value = cursor.getBlob(i);
            else if (ReflectionUtils.isModel(type)) {
                Class<? extends Model> modelType = (Class<? extends Model>) type;
                value = Cache.getEntity(modelType, cursor.getLong(i));
                if (value == null) value = load(modelType, cursor.getLong(i));
            } else if (type.isEnum()) value = Enum.valueOf((Class<? extends Enum>) type, cursor.getString(i));
            else continue;
            if (value != null && serializer != null) value = serializer.deserialize(value);
            try {
                if (value != null || !field.getType().isPrimitive()) field.set(this, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (mId != null) Cache.addEntity(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || mId != null && obj instanceof Model && mId.equals(((Model) obj).mId)
                && Cache.getTableInfo(getClass()).getTableName().equals(Cache.getTableInfo(((Model) obj).getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * mId.hashCode() + Cache.getTableInfo(getClass()).getTableName().hashCode();
    }
}
