/*
 * Callback contract: listen receives one value of type T per call.
 */
package it.fenletec.gea5.common;

public interface PrimitiveListener<T> {
    public void listen( T toAdd);
}
