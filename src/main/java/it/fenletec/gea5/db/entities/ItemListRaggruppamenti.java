/*
 * Plain holder for one grouping row in a list, with no persistence. Each constructor derives the
 * untreated count and three display fractions from totals, readings and impossibles, and the
 * second constructor also stores three acc counters. The fields id and comune are never set by
 * either constructor.
 */
package it.fenletec.gea5.db.entities;

public class ItemListRaggruppamenti {
    public String padre;
    public String descrizione;
    public int totali;
    public int letture;
    public int non_trattate;
    public int ordine_vie;
    public int ordine_utenti;
    public int impossibili;

    public float percentualeLette;
    public float percentualeNonLette;
    public float percentualeNonTrattate;

    public int acc_a;
    public int acc_n;
    public int acc_p;
    public int id;
    public String comune;
    public String nonno;

    /**
     * Example: totali 10, letture 6, impossibili 1 gives non_trattate 3 and the fractions 0.6, 0.1
     * and 0.3.
     */
    public ItemListRaggruppamenti(String nonno, String padre, String descrizione, int totali, int letture, int impossibili, int ordine_vie, int ordine_utenti){
        this.nonno = nonno;
        this.padre = padre;
        this.descrizione = descrizione;
        this.totali = totali;
        this.letture = letture;
        // This goes negative when letture plus impossibili exceeds totali, and the field keeps
        // that negative value.
        this.non_trattate = totali - (letture + impossibili);
        this.ordine_vie = ordine_vie;
        this.ordine_utenti = ordine_utenti;
        this.impossibili = impossibili;

        // Using a double avoids integer division. A zero total becomes 1, so the fractions then
        // equal the raw counts instead of dividing by zero.
        double totali_tmp = totali == 0 ? 1 : totali;

        // The results are fractions from 0 to 1, not percentages from 0 to 100.
        this.percentualeLette = (float) ( letture / totali_tmp);
        this.percentualeNonLette = (float) ( impossibili / totali_tmp);
        this.percentualeNonTrattate = (float) ( non_trattate / totali_tmp);
        // The two floors at 0.1 keep a visible minimum even for 0 readings, so the three fractions
        // can add up to more than 1.
        if( this.percentualeLette < 0.1)
            this.percentualeLette = (float) 0.1;
        if( this.percentualeNonLette < 0.1)
            this.percentualeNonLette = (float) 0.1;
        // This clamps a negative untreated fraction, which comes from a negative non_trattate, to
        // 0.
        if( this.percentualeNonTrattate <= 0)
            this.percentualeNonTrattate = 0;

    }

    /**
     * The derivation is the same as in the first constructor, plus acc_a, acc_n and acc_p.
     */
    public ItemListRaggruppamenti(String nonno,String padre, String descrizione, int totali, int letture, int impossibili, int ordine_vie, int ordine_utenti, int acc_a, int acc_n, int acc_p){
        this.nonno = nonno;
        this.padre = padre;
        this.descrizione = descrizione;
        this.totali = totali;
        this.letture = letture;
        this.non_trattate = totali - (letture + impossibili);
        this.ordine_vie = ordine_vie;
        this.ordine_utenti = ordine_utenti;
        this.impossibili = impossibili;
        this.acc_a = acc_a;
        this.acc_n = acc_n;
        this.acc_p = acc_p;
        double totali_tmp = totali == 0 ? 1 : totali;
        this.percentualeLette = (float) ( letture / totali_tmp);
        this.percentualeNonLette = (float) ( impossibili / totali_tmp);
        this.percentualeNonTrattate = (float) ( non_trattate / totali_tmp);
        if( this.percentualeLette < 0.1)
            this.percentualeLette = (float) 0.1;
        if( this.percentualeNonLette < 0.1)
            this.percentualeNonLette = (float) 0.1;
        if( this.percentualeNonTrattate <= 0)
            this.percentualeNonTrattate = 0;
    }
}
