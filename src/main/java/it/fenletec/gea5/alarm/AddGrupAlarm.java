/*
 * Decodes an integer alarm word against a fixed table of entries sorted by value. The decoder
 * starts from the largest entry and takes each entry that is not above the value still remaining.
 * The constructor replaces the static table shared through Alarm, so the decoder must run on the
 * table it just built, before any other Alarm subclass is constructed.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class AddGrupAlarm extends Alarm {

    public AddGrupAlarm()
    {
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x01,	"Valve opened 100%"));
        alarmList.add(new SingleAlarm(0x02,	"Valve opened 10%"));
        alarmList.add(new SingleAlarm(0x03,	"Valve opened 50%"));
        alarmList.add(new SingleAlarm(0x20,	"WV Magnetic field"));
        alarmList.add(new SingleAlarm(0x40,	"WV Tamper"));
        alarmList.add(new SingleAlarm(0x80,	"WV communication error"));
        alarmList.add(new SingleAlarm(0x100,"Hardware fault"));
        alarmList.add(new SingleAlarm(0x200,"Firmware changed"));
        alarmList.add(new SingleAlarm(0x400,"Low battery"));
        alarmList.add(new SingleAlarm(0x2000, "Magnetic field"));
        alarmList.add(new SingleAlarm(0x4000, "Tamper"));
        alarmList.add(new SingleAlarm(0x8000, "Clock invalid"));
        alarmList.add(new SingleAlarm(0x40000, "Low temperature"));
        alarmList.add(new SingleAlarm(0x100000, "Burst"));
        alarmList.add(new SingleAlarm(0x200000, "Backflow"));
        alarmList.add(new SingleAlarm(0x400000, "Dry"));
        alarmList.add(new SingleAlarm(0x800000, "Leakage"));
    }

    /**
     * This is greedy subtraction: each entry not greater than the remainder is added and
     * subtracted. For example, 0x420 takes "Low battery" (0x400), leaving 0x20, then "WV Magnetic
     * field", leaving 0, and returns. A value of 0 returns an empty list after the first step, and
     * a negative value matches nothing.
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        int val;
        String desc;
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
