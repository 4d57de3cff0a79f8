/*
 * Keeps a single static alarm table, replaced by each subclass constructor, and finds an entry by
 * exact value, returning a -1 entry when none matches.
 */
package it.fenletec.gea5.alarm;

import java.util.ArrayList;

public class Alarm {

    public static ArrayList<SingleAlarm> alarmList;

    public static SingleAlarm getAlarm(int val) {

        for (SingleAlarm alarm : alarmList) {
            if (alarm.val == val)
                return alarm;
        }

        return new SingleAlarm(-1, "NO ALARM FOUND FOR VALUE " + val);
    }

}
