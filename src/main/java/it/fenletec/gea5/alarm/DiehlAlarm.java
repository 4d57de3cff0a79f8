/*
 * Decodes a Diehl alarm word against a table that mixes single bits with multi-bit entries. The
 * decoder reports an entry only when all its bits are set, and then clears all of them, starting
 * from the largest entry.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class DiehlAlarm extends Alarm {

    public DiehlAlarm()
    {
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x01,	"There has been unclipping/cutting"));
        alarmList.add(new SingleAlarm(0x02,	"There is unclipping/cutting"));
        alarmList.add(new SingleAlarm(0x04,	"There was fraud"));
        alarmList.add(new SingleAlarm(0x08,	"There is fraud"));
        alarmList.add(new SingleAlarm(0x0A, "The counter is block"));
        alarmList.add(new SingleAlarm(0x14, "There was overflow"));
        alarmList.add(new SingleAlarm(0x28, "It was shot underflow"));
        alarmList.add(new SingleAlarm(0x50, "There is backflow"));
        alarmList.add(new SingleAlarm(0x64, "There was a leak"));
        alarmList.add(new SingleAlarm(0xC8, "There is a leak"));
        alarmList.add(new SingleAlarm(0x1F40, "Generic"));
    }

    /**
     * Bit test from the top. For example, 0x0C gives "There is fraud" (0x08), then "There was
     * fraud" (0x04).
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        int val;
        String desc;
        for ( int j = alarmList.size()-1 ; j >= 0; j-- ) {
            val = ((SingleAlarm)alarmList.get(j)).val;
            desc = alarmList.get(j).desc;
            // For example, 0x0A matches "The counter is block" (0x0A) before the single bits. That
            // clears both bits, so 0x08 and 0x02 are not reported on their own.
            if ((value & val) == val) { result.add(alarmList.get(j)); value -= val; }
            if ( value == 0 )
                return result;
        }

        return result;
    }

}
