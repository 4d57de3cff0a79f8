/*
 * Holds a reading id with one field name and value; neither constructor sets refId.
 */
package events;

public class ReadingEvent {
	public int refId;
	public int letturaId;
	public String key;
	public String value;

	public ReadingEvent() {

	}
	
	public ReadingEvent(int LetturaID,String FName,String Val) {
		this.letturaId=LetturaID;
		this.key=FName;
		this.value=Val;
	}
	
}
