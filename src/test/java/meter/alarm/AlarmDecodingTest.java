/*
 * Checks RadioStatusDecoder's mapping of error flags and status values to descriptions. The
 * mapping depends on the maker code: the same number gives descriptions for one maker and an empty
 * list for another.
 */
package meter.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmDecodingTest {

    /**
     * Appends each description followed by '|'. An empty list gives "", and the expected strings
     * fix both the order and the count of descriptions.
     */
    private static String descriptions(ArrayList<DecodedError> errors) {
        StringBuilder joined = new StringBuilder();
        for (DecodedError error : errors) joined.append(error.description).append('|');
        return joined.toString();
    }

    @Test
    public void errorFlagsDecodeIntoDescriptionsPerMake() {
        RadioStatusDecoder decoder = new RadioStatusDecoder();
        assertEquals("Leak|Low Battery|", descriptions(decoder.decodeErrorFlags(130, "APA")));
        assertEquals("Mechanical Fraud WAS|Mechanical Fraud IS|", descriptions(decoder.decodeErrorFlags(257, "MAD")));
        assertEquals("Low Battery|", descriptions(decoder.decodeErrorFlags(18, "APA")));
        // The value 130, which gives two descriptions for APA, gives none for BMT.
        assertTrue(decoder.decodeErrorFlags(130, "BMT").isEmpty());
    }

    @Test
    public void statusDecodesIntoDescriptionsPerMake() {
        RadioStatusDecoder decoder = new RadioStatusDecoder();
        assertEquals("Backward flow bigger than threshold|Battery charge less than 1 year|Application busy (currently not used)|",
                descriptions(decoder.decodeStatus(69, "BMT")));
        assertEquals("Temporary Error - Leakage|Low Battery|", descriptions(decoder.decodeStatus(52, "AXI")));
        // Likewise 52, which gives two status descriptions for AXI, gives none for APA.
        assertTrue(decoder.decodeStatus(52, "APA").isEmpty());
    }
}
