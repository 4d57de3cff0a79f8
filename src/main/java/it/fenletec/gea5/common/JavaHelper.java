/*
 * Static utilities: reflective field access that searches up the class hierarchy, a
 * whitespace-aware empty check, lenient number parsing that falls back to 0, and strings for the
 * current date and time in the default time zone and locale.
 */
package it.fenletec.gea5.common;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JavaHelper {

    public static boolean set(Object object, String fieldName, Object fieldValue) {
        Class<?> clazz = object.getClass();
        // Walks from the runtime class up to Object, so the first class declaring the name wins
        // and a subclass field hides a superclass field of the same name; false when none declares
        // it. Other reflective failures, such as a value of the wrong type, are rethrown as
        // IllegalStateException.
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

    public static <E> E get(Object object, String fieldName) {
        Class<?> clazz = object.getClass();
        while (clazz != null) {
            try {
                if (fieldName == null)
                    return null;
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // The cast is unchecked, so a wrong E fails only where the caller assigns the
                // result.
                return (E) field.get(object);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }


    public static boolean isNullOrEmpty(String text) {
        // Whitespace-only text counts as empty: "  " gives true.
        return text == null || text.trim().isEmpty();
    }

    public static String getCurrentDateString(){
        SimpleDateFormat dateformatter = new SimpleDateFormat("dd-MM-yyyy");
        Date thisDate = new Date();
        return dateformatter.format(thisDate);
    }

    public static String getCurrentTimeString(){
        SimpleDateFormat dateformatter = new SimpleDateFormat("HH:mm:ss");
        Date thisDate = new Date();

        return dateformatter.format(thisDate);
    }

    public static String getCurrentDateTimeString(){
        return getCurrentDateString() + " " + getCurrentTimeString();
    }

    public static String getCurrentPositionString(){
        return "LAT: "+ AppContext.gpsHelper.getLatitude()+ "-LNG: "+ AppContext.gpsHelper.getLongitude();
    }

    public static boolean isNumericGreaterThanZero(String value) {
        boolean result = false;
        try {
            result = Double.parseDouble(value) > 0;
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * Returns a double number from its string representation, accepting ',' as decimal separator
     */
    public static double toDouble(String value) {
        double result = 0;
        try {
            // Every comma becomes a dot, so "1,5" gives 1.5, but "1.234,5" becomes "1.234.5",
            // fails to parse and gives 0; null also gives 0.
            value = value.replaceAll(",", ".");
            result = Double.parseDouble(value);
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public static int toInteger(String value) {
        int result=0;
        try {
            result = Integer.parseInt(value);
        }catch(NumberFormatException nfe){
            result = (int) JavaHelper.toDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Returns the current datetime (default time zone) as a Date
     */
    public static Date GetUTCDateTimeAsDate() {
        //note: doesn't check for null
        return StringDateToDate(GetUTCdatetimeAsString());
    }

    /**
     * Convert String with format yyyy-MMM-dd HH:mm:ss to java.util.Date
     */
    private static Date StringDateToDate(String StrDate) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        Date dateToReturn = null;

        try {
            // Gives null when the text does not match the pattern. Month abbreviations follow the
            // default locale, the same one used when formatting, and the round trip drops
            // milliseconds.
            dateToReturn = dateFormat.parse(StrDate);
        } catch (ParseException e) {
        }

        return dateToReturn;
    }

    /**
     * Returns the current datetime (default time zone) as a string:
     * Format: yyyy-MMM-dd HH:mm:ss
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    public static String getDateAsString(){
        // Day, month and year with two-digit day and month, separated by slashes where
        // getCurrentDateString uses dashes.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setTimeZone(TimeZone.getDefault());
        final String utcTime = sdf.format(new Date());

        return utcTime;

    }
}
