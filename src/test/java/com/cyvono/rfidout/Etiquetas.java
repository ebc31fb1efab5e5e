package com.cyvono.rfidout;

import java.math.BigInteger;

/** Test helper: SGTIN-96 EPCs in hex, partition 5 (7-digit company prefix, 6-digit reference). */
final class Etiquetas {
    private Etiquetas() {}

    /** ref is the indicator digit followed by the 5-digit item reference. */
    static String sgtin(long companyPrefix, long ref, long serial) {
        BigInteger n = BigInteger.valueOf(0x30).shiftLeft(88)
                .or(BigInteger.valueOf(1).shiftLeft(85))
                .or(BigInteger.valueOf(5).shiftLeft(82))
                .or(BigInteger.valueOf(companyPrefix).shiftLeft(58))
                .or(BigInteger.valueOf(ref).shiftLeft(38))
                .or(BigInteger.valueOf(serial));
        return String.format("%024X", n);
    }

    /** An EPC of the own prefix 2000000 for item reference 0item. */
    static String propia(int item, long serial) { return sgtin(2000000, item, serial); }
}
