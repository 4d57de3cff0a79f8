/*
 * Alarm table whose decode always returns exactly one entry: the one just before the first code
 * that is at least the value, found by scanning the codes in ascending order.
 */
package meter.alarm;

import java.util.ArrayList;

public class DmeAlarmTable extends AlarmType
{
    public DmeAlarmTable(){
        alarms = new ArrayList<DecodedError>();
        alarms.add(   new DecodedError(    1, "There has been unclipping/cutting"));
        alarms.add(   new DecodedError(    2, "There is unclipping/cutting"));
        alarms.add(   new DecodedError(    4, "There was fraud"));
        alarms.add(   new DecodedError(    8, "There is fraud"));
        alarms.add(   new DecodedError(   10, "The counter is block"));
        alarms.add(   new DecodedError(   20, "There was overflow"));
        alarms.add(   new DecodedError(   40, "It was shot underflow"));
        alarms.add(   new DecodedError(   80, "There is backflow"));
        alarms.add(   new DecodedError(  100, "There was a leak"));
        alarms.add(   new DecodedError(  200, "There is a leak"));
        alarms.add(   new DecodedError( 8000, "Generic"));
    }

    public ArrayList<DecodedError>decode(int value){
        ArrayList<DecodedError> results = new ArrayList<DecodedError>();
        // Starts as code 0 with empty text, which is what both 0 and 1 decode to.
        DecodedError previousDecodedError = new DecodedError(0, "");
        if(value == 0){
            results.add(previousDecodedError);
            return results;
        }
        else {
            for (DecodedError i : this.alarms) {
                // Stops at the first code not below the value and returns the entry before it, so
                // a value equal to a code maps to the previous entry. Example: 9 passes 1, 2, 4
                // and 8, stops at 10 and returns 8, while 8 stops at 8 and returns 4.
                if (value <= i.code) {
                    results.add(previousDecodedError);
                    return results;
                } else {
                    previousDecodedError = i;
                }
            }
        }
        // Values above 8000 run past every code and get the last entry, Generic.
        results.add(previousDecodedError);
        return results;
    }
}
