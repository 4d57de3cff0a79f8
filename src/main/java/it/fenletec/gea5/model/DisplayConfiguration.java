package it.fenletec.gea5.model;

import com.google.gson.annotations.Expose;

import java.util.List;

import app.core.AppUtils;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * Layout of a reading's details (an Appalto's list or single view): a title row and the other
 * rows. Label and content are templates such as "[matricola]", filled from the reading.
 */
public class DisplayConfiguration {

    @Expose
    public DisplayRow title;
    @Expose
    public List<DisplayRow> rows;

    public static class DisplayRow {
        @Expose
        public String label;
        @Expose
        public String content;
        @Expose
        public boolean highlight;

        /**
         * A null template stays null instead of being filled, so an absent label or content is
         * told apart from an empty one.
         */
        public String resolveLabel(Lettura lettura) {
            return label == null ? null : AppUtils.fillTemplate(label, lettura);
        }

        public String resolveContent(Lettura lettura) {
            return content == null ? null : AppUtils.fillTemplate(content, lettura);
        }
    }
}
