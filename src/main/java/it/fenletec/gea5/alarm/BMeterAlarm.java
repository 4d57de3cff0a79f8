/*
 * Decodes a BMeter status byte by reading it as eight binary digits. Bits 7 to 2 are each looked
 * up as single flags through Alarm.getAlarm. Bits 1 and 0 together form a code from 1 to 3 that
 * picks one of the first three entries. The table must be built before getAlarm runs, and the
 * constructor does this.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class BMeterAlarm extends Alarm {

    public BMeterAlarm()
    {
        alarmList = new ArrayList<SingleAlarm>();
        alarmList.add(new SingleAlarm(0x01,	"Application busy (currently not used)"));
        alarmList.add(new SingleAlarm(0x02,	"Application error (currently not used)"));
        alarmList.add(new SingleAlarm(0x03,	"Water loss (continue flow)"));
        alarmList.add(new SingleAlarm(0x04,	"Battery charge less than 1 year"));
        alarmList.add(new SingleAlarm(0x08,	"Module removed"));
        alarmList.add(new SingleAlarm(0x10, "Sensor error (all three coils damped or unexpected sensor status jump)"));
        alarmList.add(new SingleAlarm(0x20, "Magnetic fraud attempt"));
        alarmList.add(new SingleAlarm(0x40, "Backward flow bigger than threshold"));
        alarmList.add(new SingleAlarm(0x80, "Don’t care (keep at 0)"));
    }

    /**
     * For example, 0x46 becomes "01000110". It gives 0x40 "Backward flow", then 0x04 "Battery
     * charge", then "10" adds 0x02 "Application error".
     */
    public ArrayList<SingleAlarm> getAlarmDescription(int value){
        ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();

        String statoBIN = Integer.toBinaryString(value);

        // Padding to eight characters makes index 0 bit 7. For example, 5 becomes "00000101". The
        // positions line up with the bits only for values 0 to 255.
        if (statoBIN.length() < 8)
        {
            int zeri = 8 - statoBIN.length();
            String prependZeri = "";
            for (int i=0; i < zeri; i++)
                prependZeri += "0";
            statoBIN = prependZeri + statoBIN;
        }

        char[] bitStatoBIN = statoBIN.toCharArray();

        // i from 1 to 6 covers string positions 0 to 5. The mask is "1" followed by 8-i zeros,
        // that is 2 to the power 8-i, so i=1 gives 0x80 and i=6 gives 0x04.
        for (int i=1; i<=6; i++)
            if (bitStatoBIN[i - 1] == '1') {
                String binMask = "1" + "";
                for (int j=i; j<8; j++)
                {
                    binMask += "0";
                }
                int mask = Integer.parseInt(binMask, 2);
                result.add(getAlarm(mask));
            }

        // The low two bits are read as one number, not as flags. "00" adds nothing, and "11" adds
        // only the 0x03 entry.
        String zeroExp = statoBIN.substring(6,8);

        int reqStatus = -1;

        switch(zeroExp){
            case "01" : reqStatus=0;break;
            case "10" : reqStatus=1;break;
            case "11" : reqStatus=2;break;
        }

        switch(reqStatus){
            case 0: result.add(getAlarm(0x01)); break;
            case 1: result.add(getAlarm(0x02)); break;
            case 2: result.add(getAlarm(0x03)); break;
        }

        return result;
    }

}
