/*
 * Decodes an Apator alarm word. The table holds single-bit entries in three groups, each starting
 * at a multiple of 0x100: current states, the last 24 hours and the last month. The decoder tests
 * each entry's bit from the highest down and removes it from the value once it is reported.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class ApatorAlarm extends Alarm {

    public ApatorAlarm()
    {
        // This overwrites the static table shared through Alarm. A decoder of another type built
        // earlier will now read this table.
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x00000001,	"Tamper"));
        alarmList.add(new SingleAlarm(0x00000002,	"Low Battery"));
        alarmList.add(new SingleAlarm(0x00000004,	"Dry"));
        alarmList.add(new SingleAlarm(0x00000008,	"Absence of flow"));
        alarmList.add(new SingleAlarm(0x00000020,	"Burst"));
        alarmList.add(new SingleAlarm(0x00000040,	"Reverse flow"));
        alarmList.add(new SingleAlarm(0x00000080, "Leak"));
        alarmList.add(new SingleAlarm(0x00000100, "Tamper last 24 hours"));
        alarmList.add(new SingleAlarm(0x00000200, "Low Battery last 24 hours"));
        alarmList.add(new SingleAlarm(0x00000400, "Dry last 24 hours"));
        alarmList.add(new SingleAlarm(0x00000800, "Absence of flow last 24 hours"));
        alarmList.add(new SingleAlarm(0x00002000, "Burst last 24 hours"));
        alarmList.add(new SingleAlarm(0x00004000, "Reverse flow last 24 hours"));
        alarmList.add(new SingleAlarm(0x00008000, "Leak last 24 hours"));
        alarmList.add(new SingleAlarm(0x00010000, "Tamper last month"));
        alarmList.add(new SingleAlarm(0x00020000, "Low Battery last month"));
        alarmList.add(new SingleAlarm(0x00040000, "Dry last month"));
        alarmList.add(new SingleAlarm(0x00080000, "Absence of flow last month"));
        alarmList.add(new SingleAlarm(0x00200000, "Burst last month"));
        alarmList.add(new SingleAlarm(0x00400000, "Reverse flow last month"));
        alarmList.add(new SingleAlarm(0x00800000, "Leak last month"));
    }

    /**
     * Bit test from the top entry. For example, 0x00000101 gives "Tamper last 24 hours", then
     * "Tamper".
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        int val;
        String desc;
        // The table is in ascending order, so walking from the last index reports the highest bits
        // first. Because each entry is exactly one bit, subtracting val clears only that bit.
        for ( int j = alarmList.size()-1 ; j >= 0; j-- ) {
            val = ((SingleAlarm)alarmList.get(j)).val;
            desc = alarmList.get(j).desc;
            // An unlisted set bit matches no entry and is left in value, so it produces
            // no entry.
            if ((value & val) != 0) { result.add(alarmList.get(j)); value -= val; }
            // The loop ends as soon as every matched bit has been removed. For 0x00000101 the
            // remainder is 0x1 after the first match and 0 after the second.
            if ( value == 0 )
                return result;
        }

        return result;
    }
}
