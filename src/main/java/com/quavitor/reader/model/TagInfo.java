package com.quavitor.reader.model;

/**
 * Immutable representation of a single RFID tag read result from the reader.
 */
public class TagInfo {

    private final String epc;
    private final int antenna;
    private final int rssi;
    private final int epcLength;
    private final String tid;

    /**
     * Leaves tid null. getTid then returns null, and toString uses the shorter format without a
     * tid.
     */
    public TagInfo(String epc, int antenna, int rssi, int epcLength) {
        this(epc, antenna, rssi, epcLength, null);
    }

    public TagInfo(String epc, int antenna, int rssi, int epcLength, String tid) {
        this.epc = epc;
        this.antenna = antenna;
        this.rssi = rssi;
        this.epcLength = epcLength;
        this.tid = tid;
    }

    /** EPC code in hex. */
    public String getEpc() {
        return epc;
    }

    /** Antenna number. */
    public int getAntenna() {
        return antenna;
    }

    /** RSSI value. */
    public int getRssi() {
        return rssi;
    }

    /** EPC length. */
    public int getEpcLength() {
        return epcLength;
    }

    /** TID (Tag Identifier) in hex, or null if not set. */
    public String getTid() {
        return tid;
    }

    @Override
    public String toString() {
        // The tid is shown only when one was supplied to the five-argument constructor.
        if (tid != null) {
            return String.format("Tag[epc=%s, tid=%s, ant=%d, rssi=%d]", epc, tid, antenna, rssi);
        }
        return String.format("Tag[epc=%s, ant=%d, rssi=%d]", epc, antenna, rssi);
    }
}
