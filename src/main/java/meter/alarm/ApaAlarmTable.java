/*
 * Alarm table whose constructor loads single-bit codes into the shared list in ascending order,
 * and whose decode splits a bit field into the matching entries, largest code first.
 */
package meter.alarm;

import java.util.ArrayList;

public class ApaAlarmTable extends AlarmType{
    public ApaAlarmTable(){
        // Replaces the shared static list, so this table becomes the one AlarmType.findAlarm
        // searches.
        alarms = new ArrayList<DecodedError>();
        alarms.add(new DecodedError(1, "Tamper"));
        alarms.add(new DecodedError(2, "Low Battery"));
        alarms.add(new DecodedError(4, "Dry"));
        alarms.add(new DecodedError(8, "Absence of flow"));
        alarms.add(new DecodedError(32, "Burst"));
        alarms.add(new DecodedError(64, "Reverse flow"));
        alarms.add(new DecodedError(128, "Leak"));
        alarms.add(new DecodedError(256, "Tamper last 24 hours"));
        alarms.add(new DecodedError(512, "Low Battery last 24 hours"));
        alarms.add(new DecodedError(1024, "Dry last 24 hours"));
        alarms.add(new DecodedError(2048, "Absence of flow last 24 hours"));
        alarms.add(new DecodedError(8192, "Burst last 24 hours"));
        alarms.add(new DecodedError(16384, "Reverse flow last 24 hours"));
        alarms.add(new DecodedError(32768, "Leak last 24 hours"));
        alarms.add(new DecodedError(65536,    "Tamper last month"));
        alarms.add(new DecodedError(131072,   "Low Battery last month"));
        alarms.add(new DecodedError(262144,   "Dry last month"));
        alarms.add(new DecodedError(524288,   "Absence of flow last month"));
        alarms.add(new DecodedError(2097152,  "Burst last month"));
        alarms.add(new DecodedError(4194304,  "Reverse flow last month"));
        alarms.add(new DecodedError(8388608,  "Leak last month"));
    }

    /**
     * Walks the codes from largest to smallest and takes each one whose bit is set in the value;
     * bits not in the table are ignored. Example: 130 gives Leak (128), then Low Battery (2).
     * Zero gives an empty list.
     */
    public ArrayList<DecodedError> decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();
        // The ascending insertion order makes this backward walk go from the highest bit down.
        for(int i = this.alarms.size() - 1; i >= 0; --i){

            int code =  this.alarms.get(i).code;
            String description =  this.alarms.get(i).description;
            if((value & code) == code){
                results.add(this.alarms.get(i));
                // The bit is known to be set here, so subtracting clears exactly that bit.
                value -= code;
            }
            // Stops once every set bit has been matched. A set bit with no table entry, such as
            // 16, keeps value non-zero, and the loop then runs to the end.
            if(value == 0){
                return results;
            }
        }
        return results;
    }
}
