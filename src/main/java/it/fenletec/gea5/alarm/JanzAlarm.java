/*
 * Decodes a Janz alarm word of 16 single-bit flags, bit 0 to bit 15. Greedy subtraction is used
 * from the largest flag down.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class JanzAlarm extends Alarm {

    public JanzAlarm()
    {
        alarmList = new ArrayList<SingleAlarm>();

        alarmList.add(new SingleAlarm(0x01, "Alarm Max Flow"));         // alarm 0 (LSB)
        alarmList.add(new SingleAlarm(0x02, "Alarm Sabotage"));         // alarm 1
        alarmList.add(new SingleAlarm(0x04, "Alarm Leakage"));          // alarm 2
        alarmList.add(new SingleAlarm(0x08, "Alarm Reverse Flow"));     // alarm 3
        alarmList.add(new SingleAlarm(0x10, "Alarm Extreme conditions"));//alarm 4
        alarmList.add(new SingleAlarm(0x20, "Alarm Blocked meter"));    // alarm 5
        alarmList.add(new SingleAlarm(0x40, "Alarm HW Temporal"));      // alarm 6
        alarmList.add(new SingleAlarm(0x80, "Alarm HW Permanent"));     // alarm 7
        alarmList.add(new SingleAlarm(0x100, "Alarm Remove"));          // alarm 8
        alarmList.add(new SingleAlarm(0x200, "Alarm Local COM"));       // alarm 9
        alarmList.add(new SingleAlarm(0x400, "Alarm Min Flow"));        // alarm 10
        alarmList.add(new SingleAlarm(0x800, "Alarm Low Battery"));     // alarm 11
        alarmList.add(new SingleAlarm(0x1000, "Reserved"));            // alarm 12
        alarmList.add(new SingleAlarm(0x2000, "Reserved"));            // alarm 13
        alarmList.add(new SingleAlarm(0x4000, "Reserved"));            // alarm 14
        alarmList.add(new SingleAlarm(0x8000, "Reserved"));            // alarm 15 (MSB)
    }

    /**
     * Every entry is a distinct power of two, so for values 0 to 0xFFFF taking the largest entry
     * that fits picks exactly the set bits, highest first. For example, 0x0805 gives "Alarm Low
     * Battery", leaving 5, then "Alarm Leakage", leaving 1, then "Alarm Max Flow". A value of 0
     * returns an empty list.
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
