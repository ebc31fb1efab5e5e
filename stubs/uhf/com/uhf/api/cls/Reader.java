// Stand-in for the vendor's UHF SDK (a device): only the types that Rfid uses.
package com.uhf.api.cls;

public class Reader {

    public enum READER_ERR { MT_OK_ERR, MT_CMD_FAILED_ERR }

    public enum Region_Conf { RG_NA }

    /** One tag seen by an inventory poll. */
    public static class TAGINFO {
        public byte[] EpcId;
        public int RSSI;
    }
}
