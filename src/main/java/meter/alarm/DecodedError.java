/*
 * Plain holder of an alarm code and its text, with public mutable fields.
 */
package meter.alarm;

public class DecodedError {
    public int code;
    public String description;
    public DecodedError(int code, String description){
        this.code = code;
        this.description = description;
    }
}
