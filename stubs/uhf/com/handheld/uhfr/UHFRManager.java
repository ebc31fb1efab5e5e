// Stand-in for the vendor's UHF SDK (a device): the built-in module, with only the members Rfid calls.
// The tags it "sees" are the EPCs in hex, one a line, of the file named by the system property
// uhf.tags, read anew at each poll (none when there is no file). A power above the system property
// uhf.maxPower (default 33 dBm) is refused.
package com.handheld.uhfr;

import com.uhf.api.cls.Reader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class UHFRManager {

    public static UHFRManager getInstance() { return new UHFRManager(); }

    public Reader.READER_ERR setPower(int read, int write) {
        int max = Integer.getInteger("uhf.maxPower", 33);
        return read <= max && write <= max ? Reader.READER_ERR.MT_OK_ERR : Reader.READER_ERR.MT_CMD_FAILED_ERR;
    }

    public Reader.READER_ERR setRegion(Reader.Region_Conf region) { return Reader.READER_ERR.MT_OK_ERR; }

    public boolean setGen2session(boolean session) { return true; }

    public boolean asyncStartReading() { return true; }

    public boolean asyncStopReading() { return true; }

    public List<Reader.TAGINFO> tagInventoryRealTime() {
        List<Reader.TAGINFO> tags = new ArrayList<>();
        String file = System.getProperty("uhf.tags");
        Path path = file == null ? null : Paths.get(file);
        if (path == null || !Files.exists(path)) return tags;
        try {
            for (String line : Files.readAllLines(path)) {
                String hex = line.trim();
                if (hex.isEmpty()) continue;
                Reader.TAGINFO t = new Reader.TAGINFO();
                t.EpcId = new byte[hex.length() / 2];
                for (int i = 0; i < t.EpcId.length; i++)
                    t.EpcId[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                t.RSSI = -50;
                tags.add(t);
            }
        } catch (IOException e) {
            return null;
        }
        return tags;
    }

    public void close() {}
}
