/*
 * Helpers over ActiveAndroid that build an IN clause with bound placeholders, clear the model
 * cache, and delete or update one row by id directly through the SQLiteDatabase. Delete and update
 * both look up the model's TableInfo, gather its column values with getContentValues, run the
 * statement keyed on the id column, then notify the ContentResolver on the provider URI for that
 * type and id. Callers must have initialized ActiveAndroid, since the database, table info and
 * context all come from its Cache.
 */
package it.fenletec.gea5.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.From;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.List;

public class SQLUtils {
	/**
	 * Adds a where clause matching field against each element as a bound argument, while field
	 * itself goes into the SQL text as given. For elements [a, b, c] the loop yields '?,?,?,', the
	 * trailing comma is cut, and the clause becomes 'field IN (?,?,?)' bound to a, b, c. An empty
	 * list gives 'field IN ()'.
	 */
	public static  From IN(From from, String field, List<String> elements ){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elements.size(); i++) {
			sb.append("?,");
		}
        // The length check stops an empty list from shortening the builder below zero.
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);

		return from.where(String.format( field + " IN (%s)", sb.toString()), elements.toArray());
	}

    public static void clearCache() {
		ActiveAndroid.clearCache();
		
	}
	
	/**
	 * Removes the row whose id column equals id, notifies observers of that row's URI and returns
	 * the same id; a null id throws before any database work.
	 */
	public static Long delete(Model model, Long id) {
		if (id == null) {
			throw new IllegalArgumentException("id value cannot be null.");
		}

		final SQLiteDatabase db = ActiveAndroid.getDatabase();
		ContentValues dati = new ContentValues();

		final TableInfo tableInfo = Cache.getTableInfo(model.getClass());
		final String idName = tableInfo.getIdName();

		getContentValues(model, dati, tableInfo);

		db.delete(tableInfo.getTableName(), idName+"="+id, null);

		Context ctx = Cache.getContext();

		ContentResolver resolver = ctx.getContentResolver();
		// The URI is built from the model's type and the given id, so listeners on that row's URI
		// are told it changed.
		Uri uriToDelete = ContentProvider.createUri(tableInfo.getType(), id);
		resolver.notifyChange(uriToDelete  , null);

		return id;

	}

    /**
     * Fills dati with one entry per mapped field, keyed by column name. A registered
     * TypeSerializer converts the value first, and the branch is then chosen by the converted
     * value's class, so a serializer returning a Long goes through the Long branch. Null values
     * become SQL NULL, a value whose type matches no branch adds nothing, and a reflection failure
     * on one field is logged before moving to the next.
     */
    private static void getContentValues(Model model, ContentValues dati, TableInfo tableInfo) {
        for (Field field : tableInfo.getFields()) {
            final String fieldName = tableInfo.getColumnName(field);
            Class<?> fieldType = field.getType();

            field.setAccessible(true);

            try {
                Object value = field.get(model);

                // Transform the value if a serializer is defined
                if (value != null) {
                    TypeSerializer typeSerializer = Cache.getParserForType(fieldType);
                    if (typeSerializer != null) {
                        value = typeSerializer.serialize(value);
                        if (value != null) {
                            // Only the type that picks the branch changes; a mismatch with the
                            // serializer's declared type is logged but the value is still stored.
                            fieldType = value
                                    .getClass();
                            if (!fieldType.equals(typeSerializer
                                    .getSerializedType())) {
                                Log.w(String
                                        .format("TypeSerializer returned wrong type: expected a %s but got a %s",
                                                typeSerializer
                                                        .getSerializedType(),
                                                fieldType));
                            }
                        }
                    }
                }


                // TODO: Find a smarter way to do this? This if block is necessary because we
                // can't know the type until runtime.
                if (value == null) {
                    dati.putNull(fieldName);
                }
                else if (fieldType.equals(Byte.class) || fieldType.equals(byte.class)) {
                    dati.put(fieldName, (Byte) value);
                }
                else if (fieldType.equals(Short.class) || fieldType.equals(short.class)) {
                	 dati.put(fieldName, (Short) value);
                }
                else if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                    dati.put(fieldName, (Integer) value);
                }
                else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                	dati.put(fieldName, (Long) value);
                }
                else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                	dati.put(fieldName, (Float) value);
                }
                else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                	dati.put(fieldName, (Double) value);
                }
                else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                    dati.put(fieldName, (Boolean) value);
                }
                else if (fieldType.equals(Character.class) || fieldType.equals(char.class)) {
                	dati.put(fieldName, value.toString());
                    
                }
                else if (fieldType.equals(String.class)) {
                	dati.put(fieldName, value.toString());
                }
                else if (fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                	// Boxed byte arrays are copied into a primitive array because ContentValues
                	// only takes byte[].
                	if (value instanceof Byte[]) {
                		Byte[] boxed = (Byte[]) value;
                		byte[] bytes = new byte[boxed.length];
                		for (int i = 0; i < boxed.length; i++) {
                			bytes[i] = boxed[i];
                		}
                		value = bytes;
                	}
                	dati.put(fieldName, (byte[]) value);
                }
                else if (ReflectionUtils.isModel(fieldType)) {
                    // A related model is stored as its id.
                    dati.put(fieldName, ((Model) value).getId());
                }
                else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                	// Enums are stored by constant name, so stored rows depend on those names.
                	dati.put(fieldName, ((Enum<?>) value).name());
                }

            } catch (IllegalArgumentException e) {
                Log.e(e.getClass().getName(), e);
            } catch (IllegalAccessException e) {
            	  Log.e(e.getClass().getName(), e);
            }
        }
    }

    /**
     * Overwrites every mapped column of the row whose id column equals id with the model's current
     * field values, then notifies that row's URI and returns id. A null id throws first; if no row
     * has that id nothing changes and nothing is inserted.
     */
    public static Long update(Model model, Long id) {
        if (id == null) {
            throw new IllegalArgumentException("id value cannot be null.");
        }

        final SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues dati = new ContentValues();

        final TableInfo tableInfo = Cache.getTableInfo(model.getClass());
        final String idName = tableInfo.getIdName();

        getContentValues(model, dati, tableInfo);

        db.update(tableInfo.getTableName(), dati, idName+"="+id, null);

        Context ctx = Cache.getContext();

        ContentResolver resolver = ctx.getContentResolver();
        Uri uriToDelete = ContentProvider.createUri(tableInfo.getType(), id);
        resolver.notifyChange(uriToDelete  , null);

        return id;
    }
}
