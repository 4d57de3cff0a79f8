/*
 * Pairs a stored code with the string resource id used to display it.
 */
package it.fenletec.gea5.common.reading;

public class ReadingComboItem {
    public String Code;
    public int DescriptionResId;

    public ReadingComboItem() {
    }

    public ReadingComboItem(String code, int descriptionResId) {
        Code = code;
        DescriptionResId = descriptionResId;
    }
}
