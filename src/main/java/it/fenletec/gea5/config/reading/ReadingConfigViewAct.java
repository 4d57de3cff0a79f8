/*
 * View configuration for a field with flags, a type, two choice texts, a default value field and a
 * list of code and field-name pairs.
 */
package it.fenletec.gea5.config.reading;

import java.io.Serializable;
import java.util.List;

public class ReadingConfigViewAct extends ReadingConfigView {

    public boolean IsRequired;
    public String FieldName;
    public boolean IsEmpty;
    public boolean IsFocusRequested;
    public boolean IsIndented;
    public List<RegularExpression> regularExpressions;
    public String FieldChoiceA;
    public String FieldChoiceB;
    public String TextType;
    public String defaultValueField;
    public boolean QrCode;

    /**
     * Pairs a code with a field name; being Serializable, a list of them can be serialized along
     * with the view.
     */
    public static class RegularExpression implements Serializable {

        public String code;
        public String fieldName;
    }

    public String TypeAct;
    /**
     * Only FieldText is kept, as FieldName; the IsRequired field stays false.
     */
    public ReadingConfigViewAct(String FieldText, boolean IsRequired, String FieldNameDefault){
        FieldName = FieldText;
    }

    public ReadingConfigViewAct() {
    }
}
