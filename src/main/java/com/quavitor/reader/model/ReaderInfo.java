/*
 * Holds a read-only snapshot of reader settings: the constructor stores all nine values and the
 * getters return them unchanged. There are no setters, so a changed reader setting needs a new
 * instance. toString prints seven of the nine values and leaves out transceiverType and address.
 */
package com.quavitor.reader.model;

/**
 * Immutable snapshot of the reader's device information and current configuration.
 */
public class ReaderInfo {

    /**
     * May be null if the caller passes null; toString then prints "null" for fw.
     */
    private final String firmwareVersion;
    private final int readerType;
    private final int transceiverType;
    private final int frequencyBand;
    /**
     * The constructor stores whatever int it is given and checks no range.
     */
    private final int power;
    private final int scanTime;
    private final int antenna;
    private final boolean buzzerEnabled;
    /**
     * Available through getAddress but not part of toString output.
     */
    private final int address;

    public ReaderInfo(String firmwareVersion, int readerType, int transceiverType,
                      int frequencyBand, int power, int scanTime, int antenna,
                      boolean buzzerEnabled, int address) {
        this.firmwareVersion = firmwareVersion;
        this.readerType = readerType;
        this.transceiverType = transceiverType;
        this.frequencyBand = frequencyBand;
        this.power = power;
        this.scanTime = scanTime;
        this.antenna = antenna;
        this.buzzerEnabled = buzzerEnabled;
        this.address = address;
    }

    /** Firmware version string. */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Reader type code. */
    public int getReaderType() {
        return readerType;
    }

    /** RF transceiver type code. */
    public int getTransceiverType() {
        return transceiverType;
    }

    /** Frequency band code. */
    public int getFrequencyBand() {
        return frequencyBand;
    }

    /** Output power in dBm. */
    public int getPower() {
        return power;
    }

    /** Scan time. */
    public int getScanTime() {
        return scanTime;
    }

    /** Current antenna configuration. */
    public int getAntenna() {
        return antenna;
    }

    /** Whether the buzzer is enabled. */
    public boolean isBuzzerEnabled() {
        return buzzerEnabled;
    }

    /** Reader address. */
    public int getAddress() {
        return address;
    }

    /**
     * The %d and %s placeholders are filled in order, so any new field must go into both the
     * format string and the argument list at the same position.
     */
    @Override
    public String toString() {
        return String.format("ReaderInfo[fw=%s, type=%d, freq=%d, power=%d dBm, scanTime=%d, ant=%d, buzzer=%s]",
                firmwareVersion, readerType, frequencyBand, power, scanTime, antenna, buzzerEnabled);
    }
}
