/*
 * Keeps one named, private SharedPreferences file in which every key and every value passes
 * through a single static cipher before it is stored. Keys are encrypted again on each access, so
 * finding an entry depends on the cipher giving the same output for the same input. Values are
 * decrypted on read. The typed getters parse the decrypted string and use the default only when
 * the entry is absent. The setters store String.valueOf of the value, so get(key, int) and getInt
 * read what set(key, int) wrote.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import it.fenletec.gea5.common.StorageEngine;

/**
 * SharedPreferences whose keys and values are stored encrypted with StorageEngine's cipher.
 * Typed getString/putString... and the generic get/set overloads read and write the same entries.
 */
public class EncryptedPreferences {

    /**
     * encrypt is static synchronized and read's decrypt block locks EncryptedPreferences.class, so
     * every use of this object holds the same class monitor, whichever instance makes the call.
     */
    private static final StorageEngine cipher = new StorageEngine();

    private final SharedPreferences preferences;

    public EncryptedPreferences(Context context, String name) {
        // Opening the same name again returns the same backing file, so two instances with one
        // name share their entries.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void deletePreferences(Context context, String name) {
        // Static because it works on the file name alone and needs no instance.
        context.deleteSharedPreferences(name);
    }

    public boolean contains(String key) {
        // The key is encrypted exactly as write encrypts it, so an entry is found only if
        // encryption of the same key text repeats its output.
        return preferences.contains(encrypt(key));
    }

    // one Cipher pair is shared by every instance and thread
    private static synchronized String encrypt(String text) {
        return cipher.encrypt(text);
    }

    private String read(String key) {
        // The stored value is looked up under the encrypted key; when the entry is absent, null is
        // returned without decrypting.
        String value = preferences.getString(encrypt(key), null);
        if (value == null) return null;
        synchronized (EncryptedPreferences.class) {
            return cipher.decrypt(value);
        }
    }

    // like SharedPreferences.Editor.putString, a null value removes the entry
    private void write(String key, Object value) {
        // The key is always encrypted and the value is encrypted only when it is non-null. apply
        // updates memory at once and writes to disk in the background, so a later read in this
        // process sees the new value.
        preferences.edit().putString(encrypt(key), value == null ? null : encrypt(String.valueOf(value))).apply();
    }

    public String getString(String key, String defValue) {
        String value = read(key);
        return value == null ? defValue : value;
    }

    public int getInt(String key, int defValue) {
        String value = read(key);
        // Integer.parseInt throws NumberFormatException when the entry holds non-numeric text, for
        // example one written by putString(key, "abc").
        return value == null ? defValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defValue) {
        String value = read(key);
        return value == null ? defValue : Long.parseLong(value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = read(key);
        // Boolean.parseBoolean never throws and yields true only for "true" in any letter case, so
        // "yes" reads as false.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void putString(String key, String value) { write(key, value); }

    public void putInt(String key, int value) { write(key, value); }

    public void putBoolean(String key, boolean value) { write(key, value); }

    public String get(String key, String defValue) { return getString(key, defValue); }

    public int get(String key, int defValue) { return getInt(key, defValue); }

    public long get(String key, long defValue) { return getLong(key, defValue); }

    public boolean get(String key, boolean defValue) { return getBoolean(key, defValue); }

    public void set(String key, String value) { write(key, value); }

    public void set(String key, int value) { write(key, value); }

    public void set(String key, long value) { write(key, value); }

    public void set(String key, boolean value) { write(key, value); }
}
