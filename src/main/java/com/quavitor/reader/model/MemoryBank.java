/*
 * Maps each Gen2 memory bank to its fixed protocol code, and toByte narrows that code to a single
 * byte.
 */
package com.quavitor.reader.model;

/**
 * Gen2 tag memory bank.
 */
public enum MemoryBank {

    /**
     * Each bank is identified by its Gen2 code, not its ordinal.
     */
    RESERVED(0x00),
    EPC(0x01),
    TID(0x02),
    USER(0x03);

    private final int code;

    MemoryBank(int code) {
        this.code = code;
    }

    public byte toByte() {
        return (byte) code;
    }
}
