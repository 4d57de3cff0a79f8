package it.fenletec.gea5.activities.reading.events;

/**
 * Event that carries a single field update for a reading, with the field name and its value given
 * as a string.
 */
public class ReadingContentMessageEvent {
	public int id;
	public int Lettura_id;
	public String FieldName;
	public String ValueString;

	/**
	 * The no-argument constructor leaves every field at its default value.
	 */
	public ReadingContentMessageEvent() {

	}
	
	public ReadingContentMessageEvent(int LetturaID,String FName,String Val) {
		this.Lettura_id=LetturaID;
		this.FieldName=FName;
		this.ValueString=Val;
	}
	
}
