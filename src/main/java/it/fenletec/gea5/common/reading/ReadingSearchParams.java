/*
 * Serializable holder of text search criteria for readings, one public String per criterion, null
 * until set.
 */
package it.fenletec.gea5.common.reading;

import java.io.Serializable;

public class ReadingSearchParams implements Serializable {
    public String codiceUtente;
    public String indirizzo;
    public String nominativo;
    public String comune;
    public String matricola;
    public String pdr;
    public String progressiveOrder;
}
