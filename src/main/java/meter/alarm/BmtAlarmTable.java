/*
 * Alarm table for an eight-bit status byte. decode reads the six high bits one by one as
 * single-bit codes 128 down to 4, then reads the two low bits together as one of the codes 1 to 3.
 * Every entry is looked up through findAlarm.
 */
package meter.alarm;

import java.util.ArrayList;

public class BmtAlarmTable extends AlarmType {
    public BmtAlarmTable(){
        // findAlarm, called from decode, reads the shared list that this constructor fills.
        alarms = new ArrayList<DecodedError>();
        alarms.add(new DecodedError(1, "Application busy (currently not used)"));
        alarms.add(new DecodedError(2, "Application error (currently not used)"));
        alarms.add(new DecodedError(3, "Water loss (continue flow)"));
        alarms.add(new DecodedError(4, "Battery charge less than 1 year"));
        alarms.add(new DecodedError(8, "Module removed"));
        alarms.add(new DecodedError(16, "Sensor error (all three coils damped or unexpected sensor status jump)"));
        alarms.add(new DecodedError(32, "Magnetic fraud attempt"));
        alarms.add(new DecodedError(64, "Backward flow bigger than threshold"));
        alarms.add(new DecodedError(128, "Don’t care (keep at 0)"));
    }

    public ArrayList<DecodedError> decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();
        String alarmString = Integer.toBinaryString(value);

        // Left-pads with zeros to eight characters so that index 0 is the 128 bit; values 0 to 255
        // fit this layout.
        if(alarmString.length() < 8){
            String zeros="";
            int toAdd = 8 - alarmString.length();
            for(int i = 0; i < toAdd; i++){
                zeros += "0";
            }
            alarmString = zeros + alarmString;
        }
        char[] alarmStringChars = alarmString.toCharArray();
        // Position i - 1 holds bit 8 - i, so the string built below is 1 followed by 8 - i zeros,
        // the code 2^(8 - i): i = 1 gives 128 and i = 6 gives 4. Example: 67 pads to 01000011 and
        // adds 64 here.
        for(int i = 1; i <= 6; i++){
            if(alarmStringChars[i-1] == '1'){
                String toInt="1";
                for(int j = i; j < 8; j++){
                    toInt += "0";
                }
                results.add(findAlarm(Integer.parseInt(toInt, 2)));
            }
        }

        // the two lowest bits together encode one of the codes 1 to 3
        switch(alarmString.substring(6,8)){
            // Continuing 67: the low pair 11 adds code 3, while 00 adds nothing.
            case "01":
                results.add(findAlarm(1));
                break;
            case "10":
                results.add(findAlarm(2));
                break;
            case "11":
                results.add(findAlarm(3));
                break;
        }

        return results;
    }
}
