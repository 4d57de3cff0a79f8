package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the ActiveAndroid stand-in: the table of a Model class, its id column and the column of
 * each @Column field (own and inherited). The id column holds Model.getId(); a @Column field of the
 * same name shares that column.
 */
public final class TableInfo {
    private final Class<? extends Model> mType;
    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumnNames = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        mIdName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        try {
            Field id = Model.class.getDeclaredField("mId");
            id.setAccessible(true);
            mColumnNames.put(id, mIdName);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    mColumnNames.put(field, column.name().isEmpty() ? field.getName() : column.name());
                }
            }
        }
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    public Collection<Field> getFields() {
        return mColumnNames.keySet();
    }

    public String getColumnName(Field field) {
        return mColumnNames.get(field);
    }

    /** SQLite type of a field type (after its TypeSerializer), or null for a type that is not stored. */
    static String sqlType(Class<?> type) {
        TypeSerializer serializer = Cache.getParserForType(type);
        if (serializer != null) type = serializer.getSerializedType();
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == boolean.class || type == Integer.class || type == Long.class || type == Short.class
                || type == Byte.class || type == Boolean.class || ReflectionUtils.isModel(type)) {
            return "INTEGER";
        }
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) return "REAL";
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) return "TEXT";
        if (type == byte[].class) return "BLOB";
        return null;
    }

    String createTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName).append(" (");
        Set<String> done = new HashSet<>();
        for (Map.Entry<Field, String> entry : mColumnNames.entrySet()) {
            String name = entry.getValue();
            String type = sqlType(entry.getKey().getType());
            if (type == null || !done.add(name.toLowerCase())) continue;
            if (done.size() > 1) sql.append(", ");
            sql.append(name).append(' ');
            if (name.equals(mIdName)) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                continue;
            }
            Column column = entry.getKey().getAnnotation(Column.class);
            // ActiveAndroid also adds a REFERENCES clause with ON DELETE and ON UPDATE actions to
            // a Model-typed column; this stub writes only the type, so the database enforces no
            // foreign key.
            sql.append(type);
            if (column.length() > -1) sql.append('(').append(column.length()).append(')');
            if (column.notNull()) sql.append(" NOT NULL ON CONFLICT FAIL");
            if (column.unique()) sql.append(" UNIQUE ON CONFLICT FAIL");
        }
        return sql.append(")").toString();
    }
}
