/*
 * Decodes an Itron alarm word made of single-bit flags. Bits 0 to 7 are previous monthly alarms,
 * bits 8 to 13 are previous daily alarms, and bits 16 to 23 are current alarms. The decoder tests
 * each flag from the highest down and clears it once reported.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class ItronAlarm extends Alarm {

    public ItronAlarm()
    {
        // This replaces the static table shared through Alarm, which getAlarmDescription and
        // Alarm.getAlarm both read.
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x01,	"Previous_Backflow_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x02,	"Previous_Leakage_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x04,	"Previous_Peak_Flow_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x08,	"Previous_Temp_Above_TH_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x10, "Previous_Temp_Below_TH_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x20, "Previous_Vol_Above_TH_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x40, "Previous_Vol_Below_TH_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x80, "Previous_AIP_Monthly_Alarm"));
        alarmList.add(new SingleAlarm(0x100, "Previous_Backflow_Daily_Alarm"));
        alarmList.add(new SingleAlarm(0x200, "Previous_Leakage_Daily_Alarm"));
        alarmList.add(new SingleAlarm(0x400, "Previous_Peak_Flow_Daily_Alarm"));
        alarmList.add(new SingleAlarm(0x800, "Previous_Temp_Above_TH_Daily_Alarm"));
        alarmList.add(new SingleAlarm(0x1000, "Previous_Temp_Below_TH_Daily_Alarm"));
        alarmList.add(new SingleAlarm(0x2000, "Previous_AIP_Daily_Alarm"));
        alarmList.add(new SingleAlarm(0x10000, "Reversed_Alarm"));
        alarmList.add(new SingleAlarm(0x20000, "Meter_Blocked_Alarm"));
        alarmList.add(new SingleAlarm(0x40000, "Battery_Alarm"));
        alarmList.add(new SingleAlarm(0x80000, "BrokenPipe_Alarm"));
        alarmList.add(new SingleAlarm(0x100000, "Tamper_Alarm"));
        alarmList.add(new SingleAlarm(0x200000, "Removal_Alarm"));
        alarmList.add(new SingleAlarm(0x400000, "WMBUS_Credit_Alarm"));
        alarmList.add(new SingleAlarm(0x800000, "NFC_ALARM"));
    }

    /**
     * Bit by bit, from the top entry down. For example, 0x40201 gives Battery_Alarm, Previous_Leakage_Daily_Alarm
     * and Previous_Backflow_Monthly_Alarm.
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        int val;
        String desc;
        // Each entry is one bit, so the equality test is a plain bit test and subtracting val
        // clears just that bit. If bit 14, bit 15 or a bit above 23 is set, the remainder never
        // reaches 0 and the whole table is scanned.
        for ( int j = alarmList.size()-1 ; j >= 0; j-- ) {
            val = ((SingleAlarm)alarmList.get(j)).val;
            desc = alarmList.get(j).desc;
            // Bits that are not in the table are ignored, so only entries whose bits are set
            // are given.
            if ((value & val) == val) { result.add(alarmList.get(j)); value -= val; }
            if ( value == 0 )
                return result;
        }

        return result;
    }
}
