package com.activeandroid.serializer;

/**
 * Part of the ActiveAndroid stand-in: turns a field type the database cannot hold into one it can.
 * Subclasses are registered by class name in the manifest meta-data AA_SERIALIZERS.
 */
public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
