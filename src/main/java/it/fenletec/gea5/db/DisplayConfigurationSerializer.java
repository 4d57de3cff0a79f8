/*
 * Lets ActiveAndroid store a DisplayConfiguration column as a JSON string through Gson, in both
 * directions.
 */
package it.fenletec.gea5.db;

import com.activeandroid.serializer.TypeSerializer;
import com.google.gson.Gson;

import it.fenletec.gea5.model.DisplayConfiguration;

/**
 * Stores Appalto's DisplayConfiguration columns as JSON text. Registered in the manifest
 * (AA_SERIALIZERS).
 */
public class DisplayConfigurationSerializer extends TypeSerializer {

    /**
     * One Gson instance shared by all calls.
     */
    private static final Gson gson = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        return DisplayConfiguration.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        // Null stays null, so an empty column reads back as null rather than as a default object.
        return data == null ? null : gson.toJson(data);
    }

    @Override
    public DisplayConfiguration deserialize(Object data) {
        return data == null ? null : gson.fromJson((String) data, DisplayConfiguration.class);
    }
}
