package it.fenletec.wmbus;

/**
 * Stand-in for the maker's wM-Bus library (not to be had): told when a telegram cannot be
 * decrypted (no key for its meter, or the wrong one).
 */
public interface DecryptionErrorListener {

    void onDecryptionError(String message);
}
