/*
 * Decodes an Axioma status value using one of two tables, chosen by whether the hardware version
 * is "32". Several entries are multi-bit codes such as 0x60 or 0xA0, not single flags. The decoder
 * subtracts the largest entry that fits, again and again, until nothing is left.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class AxiomaAlarm extends Alarm {

    public AxiomaAlarm(String hardWareVersion)
    {
        alarmList = new ArrayList<SingleAlarm>();

        // hardWareVersion must be non-null, since equals is called on it. Any value other than
        // "32" selects the second table.
        if (hardWareVersion.equals("32")) {
            alarmList.add(new SingleAlarm(0x01, "Abnormal Condition"));
            alarmList.add(new SingleAlarm(0x04, "Low Power"));
            alarmList.add(new SingleAlarm(0x08, "Permanet Error"));
            alarmList.add(new SingleAlarm(0x10, "Temporary Error"));
            alarmList.add(new SingleAlarm(0x20, "Burst"));
            alarmList.add(new SingleAlarm(0x40, "Not used"));
            alarmList.add(new SingleAlarm(0x60, "Backflow"));
            alarmList.add(new SingleAlarm(0x80, "Water Freeze"));
            alarmList.add(new SingleAlarm(0xA0, "Leakage"));
            alarmList.add(new SingleAlarm(0xC0, "Tamper"));
            alarmList.add(new SingleAlarm(0xE0, "Reserved"));
        } else {
            alarmList.add(new SingleAlarm(0x04, "Low Battery"));
            alarmList.add(new SingleAlarm(0x08, "Hardware error / tamper"));
            alarmList.add(new SingleAlarm(0x10, "Empty spool"));
            alarmList.add(new SingleAlarm(0x20, "Leakage"));
            alarmList.add(new SingleAlarm(0x30, "Temporary Error - Leakage"));
            alarmList.add(new SingleAlarm(0x60, "Negative flow"));
            alarmList.add(new SingleAlarm(0x70, "Temporary Error - Negative flow"));
            alarmList.add(new SingleAlarm(0x80, "Freeze"));
            alarmList.add(new SingleAlarm(0x90, "Temporary Error - Freeze"));
            alarmList.add(new SingleAlarm(0xA0, "Burst"));
            alarmList.add(new SingleAlarm(0xB0, "Temporary Error - Burst"));
        }
    }

    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        int val;
        String desc;
        // Greedy subtraction from the top. With version "32", 0x64 first takes "Backflow" (0x60),
        // leaving 4, then "Low Power", leaving 0. With the other table, 0x34 gives "Temporary
        // Error - Leakage" (0x30), then "Low Battery". A value of 0 returns an empty list.
        for ( int j = alarmList.size()-1 ; j >= 0; j-- ) {
            val = ((SingleAlarm)alarmList.get(j)).val;
            desc = alarmList.get(j).desc;
            if (value >= val) { result.add(alarmList.get(j)); value -= val; }
            if ( value == 0 )
                return result;
        }

        return result;
    }
}
