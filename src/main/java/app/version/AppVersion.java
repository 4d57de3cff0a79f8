package app.version;

/**
 * The action logged to the server together with the app version.
 */
public enum AppVersion {
    /**
     * The constants carry no values; only which one is used tells the actions apart.
     */
    RIMANDA_LETTURE_GIA_TRASMESSE,
    SVUOTA_DATABASE,
    RIPRISTINA_DATI,
    TRASMISSIONE_COMPLETA,
    TRASMISSIONE_SENZA_NON_LETTURE
}
