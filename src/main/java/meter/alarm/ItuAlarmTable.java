/*
 * Alarm table of single-bit codes in two groups, 1 to 8192 and 65536 to 8388608; decode returns
 * the entries for each set bit from the highest down.
 */
package meter.alarm;

import java.util.ArrayList;

public class ItuAlarmTable extends AlarmType
{
    public ItuAlarmTable(){
        // Overwrites the shared static list. Entries must stay in ascending order, since decode
        // walks them from the end.
        alarms = new ArrayList<DecodedError>();
        alarms.add(new DecodedError(    1, "Previous_Backflow_Monthly_Alarm"));
        alarms.add(new DecodedError(    2, "Previous_Leakage_Monthly_Alarm"));
        alarms.add(new DecodedError(    4, "Previous_Peak_Flow_Monthly_Alarm"));
        alarms.add(new DecodedError(    8, "Previous_Temp_Above_TH_Monthly_Alarm"));
        alarms.add(new DecodedError(   16, "Previous_Temp_Below_TH_Monthly_Alarm"));
        alarms.add(new DecodedError(   32, "Previous_Vol_Above_TH_Monthly_Alarm"));
        alarms.add(new DecodedError(   64, "Previous_Vol_Below_TH_Monthly_Alarm"));
        alarms.add(new DecodedError(  128, "Previous_AIP_Monthly_Alarm"));
        alarms.add(new DecodedError(  256, "Previous_Backflow_Daily_Alarm"));
        alarms.add(new DecodedError(  512, "Previous_Leakage_Daily_Alarm"));
        alarms.add(new DecodedError( 1024, "Previous_Peak_Flow_Daily_Alarm"));
        alarms.add(new DecodedError( 2048, "Previous_Temp_Above_TH_Daily_Alarm"));
        alarms.add(new DecodedError( 4096, "Previous_Temp_Below_TH_Daily_Alarm"));
        alarms.add(new DecodedError( 8192, "Previous_AIP_Daily_Alarm"));
        alarms.add(new DecodedError(65536, "Reversed_Alarm"));
        alarms.add(new DecodedError(131072, "Meter_Blocked_Alarm"));
        alarms.add(new DecodedError(262144, "Battery_Alarm"));
        alarms.add(new DecodedError(524288, "BrokenPipe_Alarm"));
        alarms.add(new DecodedError(1048576, "Tamper_Alarm"));
        alarms.add(new DecodedError(2097152, "Removal_Alarm"));
        alarms.add(new DecodedError(4194304, "WMBUS_Credit_Alarm"));
        alarms.add(new DecodedError(8388608, "NFC_ALARM"));
    }

    public ArrayList<DecodedError> decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();

        // Bit test from the largest code down; bits not in the table are ignored. Example: 262145
        // gives Battery_Alarm (262144), then Previous_Backflow_Monthly_Alarm (1). Zero returns an
        // empty list.
        for(int i = this.alarms.size() - 1; i >= 0; --i){

            int code =  this.alarms.get(i).code;
            String description =  this.alarms.get(i).description;
            if((value & code) == code){
                results.add(this.alarms.get(i));
                // The bit is set, so subtraction clears only that bit. Bits such as 16384 or 32768
                // have no entry, stay set, and keep the loop running to its end.
                value -= code;
            }
            if(value == 0){
                return results;
            }
        }
        return results;
    }
}
