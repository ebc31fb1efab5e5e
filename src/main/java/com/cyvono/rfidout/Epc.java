/*
 * Decodes the hex text of a 96-bit SGTIN tag into an EAN-13 code, its company prefix and its
 * serial, and offers hex formatting and EAN check-digit helpers. decode reads the first 24 hex
 * characters as one number and takes the partition bits from it. It uses the PART row for that
 * partition to split the company prefix from the item reference. It then joins them into 12 digits
 * and appends checkDigit. isCyvono compares the decoded prefix with CYVONO_CP, and the class keeps
 * no state.
 */
package com.cyvono.rfidout;

import java.math.BigInteger;

/** Decodificador de EPC SGTIN-96 → EAN-13. */
public final class Epc {

    /** Prefijo de empresa propio. */
    public static final String CYVONO_CP = "2000000";

    /** {cp_bits, cp_dígitos, ref_bits, ref_dígitos}, por número de "partición". */
    private static final int[][] PART = {
        {40, 12, 4, 1}, {37, 11, 7, 2}, {34, 10, 10, 3},
        {30, 9, 14, 4}, {27, 8, 17, 5}, {24, 7, 20, 6}, {20, 6, 24, 7},
    };

    private Epc() {}

    public static String toHex(byte[] b) {
        // A null array gives an empty string rather than an exception.
        if (b == null) return "";
        StringBuilder s = new StringBuilder(b.length * 2);
        // Masking with 0xFF keeps negative bytes from sign-extending, so each byte gives exactly
        // two uppercase hex digits.
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    public static final class Sgtin {
        public final String ean13, companyPrefix;
        public final long serial;
        Sgtin(String e, String c, long s) { ean13 = e; companyPrefix = c; serial = s; }
    }

    /** De los primeros 24 caracteres hex del EPC → EAN-13. Null si no es SGTIN-96. */
    public static Sgtin decode(String epcHex) {
        if (epcHex == null) return null;
        String epc = epcHex.trim().toUpperCase();
        if (epc.length() < 24) return null;
        epc = epc.substring(0, 24);
        if (!epc.startsWith("30")) return null;
        BigInteger n;
        try { n = new BigInteger(epc, 16); } catch (NumberFormatException e) { return null; }
        // The partition sits in bits 82 to 84, below the 8-bit header and 3-bit filter; the value
        // 7 has no PART row and is rejected.
        int part = n.shiftRight(82).and(BigInteger.valueOf(7)).intValue();
        if (part > 6) return null;
        int cpBits = PART[part][0], cpDig = PART[part][1], refBits = PART[part][2], refDig = PART[part][3];
        // Bits from 0 to 37 hold the serial, the reference sits just above them, and the prefix
        // sits above the reference. For partition 5 the prefix starts at bit 58 and spans 24 bits,
        // giving 7 digits.
        int refStart = 38 + refBits;
        long serial = n.and(BigInteger.ONE.shiftLeft(38).subtract(BigInteger.ONE)).longValue();
        BigInteger ref = n.shiftRight(38).and(BigInteger.ONE.shiftLeft(refBits).subtract(BigInteger.ONE));
        BigInteger cp  = n.shiftRight(refStart).and(BigInteger.ONE.shiftLeft(cpBits).subtract(BigInteger.ONE));
        String cps = pad(cp.toString(), cpDig), refs = pad(ref.toString(), refDig);
        // pad never truncates, so a field too large for its digit count fails here. Only a
        // reference whose leading indicator digit is 0 is accepted.
        if (cps.length() != cpDig || refs.length() != refDig || refs.charAt(0) != '0') return null;
        // Each PART row's digit counts add to 13, so dropping the indicator leaves 12 digits, for
        // example 7 prefix digits plus 5 reference digits.
        String gtin12 = cps + refs.substring(1);
        if (gtin12.length() != 12) return null;
        return new Sgtin(gtin12 + checkDigit(gtin12), cps, serial);
    }

    public static boolean isCyvono(Sgtin s) { return s != null && CYVONO_CP.equals(s.companyPrefix); }

    private static String pad(String s, int len) {
        StringBuilder z = new StringBuilder();
        for (int i = s.length(); i < len; i++) z.append('0');
        return z.append(s).toString();
    }

    /** Dígito de control EAN / GTIN-13 de los 12 primeros dígitos. */
    public static int checkDigit(String t12) {
        int total = 0;
        for (int i = 0; i < 12; i++) {
            int d = t12.charAt(i) - '0';
            total += (i % 2 == 0) ? d : d * 3;
        }
        return (10 - (total % 10)) % 10;
    }

    public static boolean isValidEan13(String s) {
        if (s == null || s.length() != 13) return false;
        for (int i = 0; i < 13; i++) if (!Character.isDigit(s.charAt(i))) return false;
        return checkDigit(s.substring(0, 12)) == (s.charAt(12) - '0');
    }
}
