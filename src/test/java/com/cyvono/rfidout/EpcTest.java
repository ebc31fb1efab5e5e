/*
 * Tests Epc's decoding of hex SGTIN-96 EPCs into EAN-13, its own-prefix check, the cases it
 * rejects, and EAN-13 check digits and validation.
 */
package com.cyvono.rfidout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EpcTest {

    @Test public void decodesOwnSgtinToEan13() {
        // Lowercase input and hex characters past the first 24 are accepted. The company prefix
        // and serial are decoded alongside the EAN-13.
        Epc.Sgtin s = Epc.decode(Etiquetas.propia(1, 77).toLowerCase() + "0000");
        assertEquals("2000000000015", s.ean13);
        assertEquals("2000000", s.companyPrefix);
        assertEquals(77, s.serial);
        assertTrue(Epc.isCyvono(s));
    }

    @Test public void foreignPrefixDecodesButIsNotOwn() {
        Epc.Sgtin s = Epc.decode(Etiquetas.sgtin(7791234, 56789, 1));
        // Another prefix decodes to its own EAN-13 with a computed check digit, but fails the
        // own-prefix check. A null decode result also fails it.
        assertEquals("7791234567898", s.ean13);
        assertFalse(Epc.isCyvono(s));
        assertFalse(Epc.isCyvono(null));
    }

    @Test public void rejectsWhatIsNotAnSgtin96WithIndicatorZero() {
        String ok = Etiquetas.propia(1, 1);
        // Each of these returns null instead of throwing: a wrong header, an indicator digit other
        // than 0, fewer than 24 hex characters, a non-hex character, an unsupported partition, or
        // null.
        assertNull(Epc.decode("31" + ok.substring(2)));            // header other than 30
        assertNull(Epc.decode(Etiquetas.sgtin(2000000, 100001, 1))); // indicator digit 1
        assertNull(Epc.decode(ok.substring(0, 23)));                // too short
        assertNull(Epc.decode("30" + ok.substring(2, 22) + "ZZ"));  // not hex
        assertNull(Epc.decode("303C" + ok.substring(4)));           // partition 7
        assertNull(Epc.decode(null));
    }

    @Test public void checkDigitAndEan13Validation() {
        // The check digit is computed over 12 digits. A valid EAN-13 needs exactly 13 digits, all
        // numeric, with a matching last digit.
        assertEquals(1, Epc.checkDigit("400638133393"));
        assertEquals(0, Epc.checkDigit("200000000006"));
        assertTrue(Epc.isValidEan13("4006381333931"));
        assertFalse(Epc.isValidEan13("4006381333932"));
        assertFalse(Epc.isValidEan13("400638133393"));
        assertFalse(Epc.isValidEan13("40063813339A1"));
        assertFalse(Epc.isValidEan13(null));
    }
}
