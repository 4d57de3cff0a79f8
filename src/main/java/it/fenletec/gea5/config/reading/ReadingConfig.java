/*
 * Holds the list of view configurations, empty but not null when created.
 */
package it.fenletec.gea5.config.reading;

import java.util.ArrayList;

public class ReadingConfig {
    public ArrayList<ReadingConfigView> views = new ArrayList<ReadingConfigView>();
}
