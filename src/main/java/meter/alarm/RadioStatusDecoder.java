/*
 * Dispatches a raw value to an alarm table by a protocol or vendor code: error flags go to the
 * WTT, APA, DME, ITU or MAD table, and status goes to the AXI or BMT table. Each call builds a new
 * table, whose constructor reloads the shared alarm list before decode runs. Unknown codes give an
 * empty list, and a null code throws NullPointerException from the string switch.
 */
package meter.alarm;

import java.util.ArrayList;

public class RadioStatusDecoder
{
    public ArrayList<DecodedError>  decodeErrorFlags(int value, String protocol){
        switch(protocol){
            case "WTT":
                return new WttAlarmTable().decode(value);
            case "APA":
                return new ApaAlarmTable().decode(value);
            case "DME":
                return new DmeAlarmTable().decode(value);
            case "ITU":
                return new ItuAlarmTable().decode(value);
            case "MAD":
                return new MadAlarmTable().decode(value);
            default:
                 return new ArrayList<DecodedError>();
        }
    }

    public ArrayList<DecodedError> decodeStatus(int value, String vendor){
        switch(vendor){
            case "AXI":
                return new AxiAlarmTable().decode(value);
            case "BMT":
                return new BmtAlarmTable().decode(value);
            default:
               return new ArrayList<DecodedError>();
        }
    }
}
