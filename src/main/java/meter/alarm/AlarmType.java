/*
 * Shared lookup for the alarm tables. The static alarms list is one list for all subclasses and
 * each table constructor replaces it, so findAlarm searches whichever table was built most
 * recently.
 */
package meter.alarm;

import java.util.ArrayList;

public class AlarmType {
    public static ArrayList<DecodedError> alarms;

    public static DecodedError findAlarm(int code){
        for(DecodedError value : alarms){
            if(value.code == code){
                return value;
            }
        }
        // An unknown code yields a new entry with code -1 rather than null.
        return new DecodedError(-1, "NO ALARM FOUND FOR VALUE " + code);
    }
}
