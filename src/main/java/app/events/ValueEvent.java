/*
 * Event carrying one int value, with an f_2 instance as its source; the value is set at
 * construction.
 */
package app.events;

import com.honeywell.mobility.print.f_2;

import java.util.EventObject;

@SuppressWarnings("serial")
public class ValueEvent extends EventObject {
	private int value;
	
	public ValueEvent(f_2 source, int t) {
		super(source);
		value = t;
	}
	public int getValue() {
		return value;
	}
}
