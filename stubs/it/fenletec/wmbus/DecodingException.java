package it.fenletec.wmbus;

/**
 * Stand-in for the maker's wM-Bus library (not to be had): a telegram that cannot be decoded.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }
}
