/*
 * Alarm table of fifteen single-bit codes, 1 to 16384: seven for a current state, one labelled
 * Reversed, and seven for a past state. decode returns the entries whose bits are set, highest
 * first.
 */
package meter.alarm;

import java.util.ArrayList;

public class MadAlarmTable extends AlarmType {
    public MadAlarmTable(){
        // Replaces the shared list read by findAlarm; the ascending order is what makes decode's
        // backward walk go from high to low.
        alarms = new ArrayList<DecodedError>();
        alarms.add(new DecodedError(1, "Mechanical Fraud IS"));
        alarms.add(new DecodedError(2, "Magnetic Fraud IS"));
        alarms.add(new DecodedError(4, "Suspected Leackage IS"));
        alarms.add(new DecodedError(8, "BackFlow IS"));
        alarms.add(new DecodedError(16, "Overflow IS"));
        alarms.add(new DecodedError(32, "Meter Reversed IS"));
        alarms.add(new DecodedError(64, "No Consumption IS"));
        alarms.add(new DecodedError(128, "Reversed"));
        alarms.add(new DecodedError(256, "Mechanical Fraud WAS"));
        alarms.add(new DecodedError(512, "Magnetic Fraud WAS"));
        alarms.add(new DecodedError(1024, "Suspected Leackage WAS"));
        alarms.add(new DecodedError(2048, "BackFlow WAS"));
        alarms.add(new DecodedError(4096, "Overflow WAS"));
        alarms.add(new DecodedError(8192, "Meter Reversed WAS"));
        alarms.add(new DecodedError(16384, "No Consumption WAS"));
    }

    /**
     * Bit test from 16384 down; bits not in the table, such as 32768, are ignored. Example: 257
     * gives Mechanical Fraud WAS (256) and Mechanical Fraud IS (1). Zero returns an empty list.
     */
    public ArrayList<DecodedError> decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();
        for(int i = this.alarms.size() - 1; i >= 0; --i){
            int code =  this.alarms.get(i).code;
            String description =  this.alarms.get(i).description;
            if((value & code) == code){
                results.add(this.alarms.get(i));
                // Clears just the matched bit, so the early return fires once no set bit is left.
                value -= code;
            }
            if(value == 0){
                return results;
            }
        }
        return results;
    }
}
