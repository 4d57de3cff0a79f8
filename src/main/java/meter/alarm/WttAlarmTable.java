package meter.alarm;

import java.util.ArrayList;

/**
 * Watertech (WTT) error flags. No descriptions for WTT codes are known, so the table is empty and
 * each set flag comes back from findAlarm as "NO ALARM FOUND FOR VALUE n".
 */
public class WttAlarmTable extends AlarmType {
    public WttAlarmTable(){
        alarms = new ArrayList<DecodedError>();
    }

    public ArrayList<DecodedError> decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();
        // From the highest bit down, one result per set bit: 0x5 gives findAlarm(4), then
        // findAlarm(1).
        for(int bit = 31; bit >= 0; --bit){
            if((value & (1 << bit)) != 0){
                results.add(findAlarm(1 << bit));
            }
        }
        return results;
    }
}
