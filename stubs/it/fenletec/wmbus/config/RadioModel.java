package it.fenletec.wmbus.config;

/**
 * Stand-in for the radio model enum of the maker's wM-Bus library (not to be had): the walk-by
 * receiver a build reads with, and the label the main menu shows for it.
 */
public enum RadioModel {
    NO_RADIO("No radio"),
    MADDALENA("Maddalena"),
    MADDALENA_ARROW_COLLECT("Maddalena Arrow Collect"),
    MADDALENA_UNICO("Maddalena UniCo"),
    MBWBLUE("MBWBlue");

    public final String label;

    RadioModel(String label) {
        this.label = label;
    }
}
