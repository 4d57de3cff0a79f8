/*
 * Describes one form field: its label, data and control type, a length, a default value, the
 * selectable options and whether a value is required.
 */
package app.reading;

import java.util.List;

public class FieldDescriptor {
	public enum DataType {
		Text,
		LongText,
		Integer,
		Decimal
	}

	public enum ControlType {
		Text,
		Spinner
	}
	public String label;
	public DataType dataType;
	public ControlType controlType;
	public int length;
	public String defaultValue;
	public List<NamedValue> options;
	public boolean required;
}
