/*
 * Chooses a vendor decoder from a three-letter company code and hands it the raw value, returning
 * the list of matching alarm entries. The deviceVersion fixed at construction decides the DME
 * result and picks the AXI table. Unknown codes give an empty alarm list, or the standard status
 * decoding.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class AlarmManage {

    private String deviceVersion;

    public AlarmManage(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public ArrayList<SingleAlarm> getAlarmDescription(int value, String company){
        // A null company throws NullPointerException, because a switch on a String calls methods
        // on it.
        switch (company)
        {
            case "JGF":
                return new JanzAlarm().getAlarmDescription(value);

            case "WTT":
                return new WatertechAlarm().getAlarmDescription(value);

            case "APA":
                return new ApatorAlarm().getAlarmDescription(value);
            case "DME":
                String diehlHw = "123";
                // When the device version is "123", no decoding is done and the list is always
                // empty, whatever the value.
                if (diehlHw.equals(deviceVersion)) { // case version diehl DME
                    ArrayList<SingleAlarm> result = new ArrayList<SingleAlarm>();
                    return result;
                }
                else
                    return new DiehlAlarm().getAlarmDescription(value);

            case "MAD":
                return new MaddalenaAlarm().getAlarmDescription(value);

            case "ADX":
                return new AddGrupAlarm().getAlarmDescription(value);

            case "ITU":
                return new ItronAlarm().getAlarmDescription(value);

            default:
                return new ArrayList<SingleAlarm>();
        }
    }

    public ArrayList<SingleAlarm> getStatusDescription(int value, String company){

        switch (company)
        {
            case "BMT": return new BMeterAlarm().getAlarmDescription(value);
            // deviceVersion must be non-null here, since AxiomaAlarm calls equals on it.
            case "AXI": return new AxiomaAlarm(deviceVersion).getAlarmDescription(value);
            default:
                return new StandardOmsAlarm().getAlarmDescription(value);
        }
    }
}
