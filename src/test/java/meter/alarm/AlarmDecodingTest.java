package meter.alarm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmDecodingTest {

    @Test
    public void apatorFlagsDecodeIntoTheirDescriptions() {
        ArrayList<DecodedError> errors = new ApaAlarmTable().decode(130);
        assertEquals(2, errors.size());
        assertEquals("Leak", errors.get(0).description);
        assertEquals("Low Battery", errors.get(1).description);
        assertEquals(-1, AlarmType.findAlarm(3).code);
    }
}
