/*
 * Alarm table for a status value whose codes are not single bits; decode splits the value by
 * greedy subtraction of the largest codes that fit.
 */
package meter.alarm;

import java.util.ArrayList;

public class AxiAlarmTable extends AlarmType {
    public AxiAlarmTable(){
        // Codes must stay in ascending order, because decode walks them backwards and relies on
        // that order.
        alarms = new ArrayList<DecodedError>();
        alarms.add(new DecodedError(4, "Low Battery"));
        alarms.add(new DecodedError(8, "Hardware error / tamper"));
        alarms.add(new DecodedError(16, "Empty spool"));
        alarms.add(new DecodedError(32, "Leakage"));
        alarms.add(new DecodedError(48, "Temporary Error - Leakage"));
        alarms.add(new DecodedError(96, "Negative flow"));
        alarms.add(new DecodedError(112, "Temporary Error - Negative flow"));
        alarms.add(new DecodedError(128, "Freeze"));
        alarms.add(new DecodedError(144, "Temporary Error - Freeze"));
        alarms.add(new DecodedError(160, "Burst"));
        alarms.add(new DecodedError(176, "Temporary Error - Burst"));
    }

    public ArrayList<DecodedError> decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();
        for(int i = this.alarms.size() - 1; i >= 0; --i){
            int code =  this.alarms.get(i).code;
            String description =  this.alarms.get(i).description;
            // Takes any code no larger than what is left and subtracts it. Example: 180 takes 176
            // (Temporary Error - Burst), leaves 4 and adds Low Battery; 2 matches nothing and
            // gives an empty list.
            if(value >= code){
                results.add(this.alarms.get(i));
                value -= code;
            }
            if(value == 0){
                return results;
            }
        }
        return results;
    }
}
