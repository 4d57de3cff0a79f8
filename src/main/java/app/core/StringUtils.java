/*
 * Static helpers for current date and time text, lenient number parsing, and reflective field
 * access by name up a class hierarchy. Each date method builds its own SimpleDateFormat per call,
 * using the default locale and time zone.
 */
package app.core;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StringUtils {
	
	public static Date getNow() {
		// Formatting and then parsing the same pattern truncates the current time to whole
		// seconds; the result is null if the parse fails.
		return parseDateTime(formatNow());
	}
	
	public static String formatNow() {
		DateFormat df = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getDefault());
		return df.format(new java.util.Date());
	}
	
	private static java.util.Date parseDateTime(String source) {
		java.text.DateFormat df = new java.text.SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		try {
			return df.parse(source);
		} catch (ParseException e) {
			return null;
		} 
	}
	
	@SuppressWarnings("unchecked")
	public static <E> E getFieldValue(Object object, String fieldName) {
		Class activeLetturaDialogClass = object.getClass();
		// Searches the runtime class, then each superclass, for a declared field of that name, so
		// private fields of ancestors are found; a null name or no match returns null, and other
		// reflection errors are rethrown unchecked. The unchecked cast means a wrong expected type
		// fails with ClassCastException at the caller's assignment.
		while (activeLetturaDialogClass != null && fieldName != null) {
			try {
				Field field = activeLetturaDialogClass.getDeclaredField(fieldName);
				field.setAccessible(true);
				return (E)field.get(object);
			} catch (NoSuchFieldException noSuchFieldEx) {
				activeLetturaDialogClass = activeLetturaDialogClass.getSuperclass();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}
		return null;
	}
	
	public static String getDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		return sdf.format(new Date());
	}
	
	public static String getDateTimeString() {
		return 
				getDateString() + " " + getTimeString();
	}
	
	public static String getCoordinatesText() {
		return 
				"LAT: " + AppState.gpsHelper.getLatitude() + "-LNG: " + AppState.gpsHelper.getLongitude();
	}
	
	public static String getTimeString() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		return sdf.format(new Date());
	}
	
	public static String getDateSlashString() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(new Date());
	}

	// ********************************************** VALIDATORS *********************************************
	
	public static boolean isBlank(String str) {
		return str == null || str.trim().isEmpty();
	}
	
	public static boolean isPositiveNumber(String str) {
		try {
			// Null, non-numeric text and NaN all give false.
			return Double.parseDouble(str) > 0;
		} catch(Exception ex) {
			
		}
		return false;
	}
	
	/**
	 * Same hierarchy walk as getFieldValue; returns false when no class declares the field, and a
	 * value of the wrong type surfaces as IllegalStateException.
	 */
	public static boolean setFieldValue(Object object, String fieldName, Object fieldValue) {
    	Class<?> clazz = object.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(object, fieldValue);
                return true;
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
	
	public static double parseDecimal(String src) {
		try {
			// Accepts comma decimals, so "3,5" gives 3.5; text with both separators, such as
			// "1.234,5", becomes "1.234.5" and, like null, yields 0.
			return Double.parseDouble(src.replaceAll(",", "."));
		} catch(Exception ex) {
			return 0;
		}
	}
	
	public static int parseIntSafe(String src) {
		try {
			// Integer.parseInt throws NumberFormatException for null and for decimals, so "3,7"
			// goes through parseDecimal to 3.7 and is truncated to 3, and null ends as 0.
			return Integer.parseInt(src);
		} catch(NumberFormatException nfEx) {
			return (int)parseDecimal(src);
		} catch(Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}
	
}
