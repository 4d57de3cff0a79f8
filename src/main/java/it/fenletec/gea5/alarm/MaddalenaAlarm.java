/*
 * Decodes a Maddalena alarm word of single-bit flags in two blocks. Bits 0 to 14 are current
 * ("IS") conditions, and bits 16 to 26 are past ("WAS") ones. The decoder tests each flag from the
 * highest entry down and clears it from the value once it is reported.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class MaddalenaAlarm extends Alarm {

    public MaddalenaAlarm()
    {
        // This replaces the static table shared through Alarm, so the decoder must run before any
        // other Alarm subclass is constructed.
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x01,	"Mechanical Fraud IS"));
        alarmList.add(new SingleAlarm(0x02,	"Magnetic Fraud IS"));
        alarmList.add(new SingleAlarm(0x04,	"Suspected Leakage IS"));
        alarmList.add(new SingleAlarm(0x08,	"Overflow IS"));
        alarmList.add(new SingleAlarm(0x10, "Backflow IS"));
        alarmList.add(new SingleAlarm(0x20, "No Consumption IS"));
        alarmList.add(new SingleAlarm(0x40, "Meter Reversed IS"));
        alarmList.add(new SingleAlarm(0x80, "Out Of Operating Temperature"));
        alarmList.add(new SingleAlarm(0x100, "Ice"));
        alarmList.add(new SingleAlarm(0x200, "Empty pipe"));
        alarmList.add(new SingleAlarm(0x400, "Low Battery Voltage IS"));
        alarmList.add(new SingleAlarm(0x800, "Low Battery Charge"));
        alarmList.add(new SingleAlarm(0x1000, "Expired Sealing Period"));
        alarmList.add(new SingleAlarm(0x2000, "Config Set To Default Value"));
        alarmList.add(new SingleAlarm(0x4000, "Metrological Wrong Checksum"));
        alarmList.add(new SingleAlarm(0x10000, "Mechanical Fraud WAS"));
        alarmList.add(new SingleAlarm(0x20000, "Magnetic Fraud WAS"));
        alarmList.add(new SingleAlarm(0x40000, "Suspected Leakage WAS"));
        alarmList.add(new SingleAlarm(0x80000, "Overflow WAS"));
        alarmList.add(new SingleAlarm(0x100000, "Backflow WAS"));
        alarmList.add(new SingleAlarm(0x200000, "No Consumption WAS"));
        alarmList.add(new SingleAlarm(0x400000, "Meter Reversed WAS"));
        alarmList.add(new SingleAlarm(0x800000, "Out Of Operating Temperature WAS"));
        alarmList.add(new SingleAlarm(0x1000000, "Ice WAS"));
        alarmList.add(new SingleAlarm(0x2000000, "Empty pipe WAS"));
        alarmList.add(new SingleAlarm(0x4000000, "Low Battery Voltage WAS"));
    }

    /**
     * Bit test from the highest entry. For example, 0x10001 gives "Mechanical Fraud WAS", then "Mechanical
     * Fraud IS".
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        int val;
        String desc;
        // Each entry is one bit, so the equality test is a plain bit test and subtracting val
        // clears exactly that bit. The results come in descending bit order, with all WAS entries
        // before the IS entries.
        for ( int j = alarmList.size()-1 ; j >= 0; j-- ) {
            val = ((SingleAlarm)alarmList.get(j)).val;
            desc = alarmList.get(j).desc;
            // Because 0x8000 is not listed, a value with that bit set leaves that bit
            // unreported.
            if ((value & val) == val) { result.add(alarmList.get(j)); value -= val; }
            // The early return skips the lower entries once every set bit has been reported. A bit
            // outside the table keeps the remainder above 0, so the full scan then runs.
            if ( value == 0 )
                return result;
        }

        return result;
    }

}
