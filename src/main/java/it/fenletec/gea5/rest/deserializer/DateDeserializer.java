package it.fenletec.gea5.rest.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's dates, "yyyy-MM-dd HH:mm:ss" or date-only "yyyy-MM-dd"; an empty or
 * unreadable value reads as null.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    /**
     * Order matters: the date-only pattern would also parse the leading part of a full timestamp
     * and drop its time.
     */
    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        String value = json.getAsString();
        for (String format : FORMATS) {
            try {
                // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US
                // keeps parsing independent of the device locale.
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
