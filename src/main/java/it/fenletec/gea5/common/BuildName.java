/*
 * Lists the two build variants, each carrying its lowercase name string.
 */
package it.fenletec.gea5.common;

public enum BuildName {

    PRODUCTION("production")
    ,WALKBY("walkby")

    ;

    public String value;
    BuildName(final String value){
        this.value = value;
    }
}
