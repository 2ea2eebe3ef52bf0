/*
 * Collects RFID tag reports that a reader pushes unprompted over a serial port at 57600 baud, 8
 * data bits, no parity and one stop bit. open() must run first, since every other I/O method needs
 * the port to be open. readTags() reads raw bytes for a fixed time into an accumulator and scans
 * it for a three-byte header. Each 27-byte packet that starts with the header goes to
 * parsePacket(), which turns it into a TagInfo. Tags are kept by their EPC hex string, so repeats
 * collapse into one entry. readSingleTag() builds on readTags(), while write() and read() give
 * plain byte I/O through the Transport interface.
 */
package com.quavitor.reader.transport;

import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;
import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDC passive-upload transport for Quavitor readers.
 * Reads tag data from a USB CDC port automatically uploading in binary framed mode.
 */
public class CdcAutoTransport implements Transport {
    private static final Logger log = LoggerFactory.getLogger(CdcAutoTransport.class);

    /**
     * Each header match makes the scan skip exactly this many bytes, whether or not the packet
     * parses.
     */
    private static final int PACKET_SIZE = 27;
    // Binary framing header: first 3 bytes are 0x00, 0x00, 0xCF
    private static final byte[] PACKET_HEADER = {0x00, 0x00, (byte)0xCF};
    // EPC length is at byte offset 12 within a complete packet (including header)
    private static final int EPC_LENGTH_OFFSET = 12;
    /**
     * The EPC starts right after its length byte, and the RSSI byte follows the last EPC byte.
     */
    private static final int EPC_DATA_OFFSET = 13;

    private final String portName;
    private SerialPort serialPort;

    public CdcAutoTransport(String portName) {
        this.portName = portName;
    }

    @Override
    public void open() {
        serialPort = SerialPort.getCommPort(portName);
        // Line settings are fixed here, and the 5000 ms read timeout holds only until readTags()
        // replaces it.
        serialPort.setBaudRate(57600);
        serialPort.setNumDataBits(8);
        serialPort.setNumStopBits(SerialPort.ONE_STOP_BIT);
        serialPort.setParity(SerialPort.NO_PARITY);
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 5000, 0);
        if (!serialPort.openPort()) {
            throw new ReaderException(ErrorCode.OPEN_FAILED, "Failed to open CDC port: " + portName);
        }
        log.info("Opened CDC auto port: {}", portName);
    }

    /**
     * Collect tags from passive upload mode.
     * Reads for the given duration and returns all unique tags seen.
     */
    public List<TagInfo> readTags(int durationMs) {
        if (serialPort == null || !serialPort.isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "Port not open");
        }

        var tagMap = new LinkedHashMap<String, TagInfo>();
        var buffer = new byte[4096];
        byte[] accumulator = new byte[0];
        // Each call runs for the full duration, even after tags have been found.
        long endTime = System.currentTimeMillis() + durationMs;

        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, Math.min(durationMs, 500), 0);

        // The accumulator lives only for this call, so a partial packet left at the deadline is
        // dropped.
        while (System.currentTimeMillis() < endTime) {
            int remaining = (int)(endTime - System.currentTimeMillis());
            if (remaining <= 0) break;

            // Each blocking read is capped at 500 ms so the loop wakes up to check endTime. Near
            // the end the cap shrinks to the time left, for example 120 ms when only 120 ms
            // remain.
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, Math.min(remaining, 500), 0);
            int bytesRead = serialPort.readBytes(buffer, Math.min(buffer.length, 1024));
            // A read that times out with no data just loops back to check the deadline again.
            if (bytesRead <= 0) continue;

            // Append to accumulator
            byte[] newData = new byte[accumulator.length + bytesRead];
            System.arraycopy(accumulator, 0, newData, 0, accumulator.length);
            System.arraycopy(buffer, 0, newData, accumulator.length, bytesRead);
            accumulator = newData;

            // Parse framed packets
            int offset = 0;
            // Example: 40 buffered bytes with a header at offset 3. Offsets 0 to 2 step by one,
            // the packet at 3 to 29 is parsed, and offset becomes 30. Then 30 + 27 > 40 ends the
            // scan and 10 bytes are kept for the next read.
            while (offset + PACKET_SIZE <= accumulator.length) {
                // Check if this looks like a binary frame (starts with 0x00 0x00 0xCF)
                if (accumulator[offset] == PACKET_HEADER[0] &&
                    accumulator[offset + 1] == PACKET_HEADER[1] &&
                    accumulator[offset + 2] == PACKET_HEADER[2]) {
                    var tag = parsePacket(accumulator, offset);
                    if (tag != null) {
                        // A later packet with the same EPC replaces the stored TagInfo but keeps
                        // its place in the map's insertion order.
                        tagMap.put(tag.getEpc(), tag);
                    }
                    offset += PACKET_SIZE;
                } else {
                    offset++;
                }
            }

            // Keep unparsed data
            if (offset < accumulator.length) {
                // Bytes that cannot yet form a full packet are carried into the next round, where
                // new data is appended after them.
                byte[] leftover = new byte[accumulator.length - offset];
                System.arraycopy(accumulator, offset, leftover, 0, leftover.length);
                accumulator = leftover;
            } else {
                accumulator = new byte[0];
            }
        }

        // The result has one entry per EPC, ordered by first sighting, with the antenna and RSSI
        // from the most recent packet.
        return new ArrayList<>(tagMap.values());
    }

    /**
     * Read a single tag from passive upload mode.
     * Returns the first tag seen within the timeout, or null if none was seen.
     */
    public TagInfo readSingleTag(int timeoutMs) {
        var tags = readTags(timeoutMs);
        // Because the map keeps insertion order, index 0 is the first EPC seen. The method still
        // waits out the whole timeout before returning.
        return tags.isEmpty() ? null : tags.get(0);
    }

    private TagInfo parsePacket(byte[] data, int offset) {
        try {
            int epcLen = data[offset + EPC_LENGTH_OFFSET] & 0xFF;
            // A zero length, or an EPC that would run past the end of the buffer, yields null. The
            // caller still advances past the 27 bytes.
            if (epcLen <= 0 || offset + EPC_DATA_OFFSET + epcLen > data.length) {
                return null;
            }
            byte[] epc = new byte[epcLen];
            System.arraycopy(data, offset + EPC_DATA_OFFSET, epc, 0, epcLen);
            String epcHex = bytesToHex(epc);

            int antId = data[offset + 5] & 0xFF;
            // If the byte after the EPC lies past the end of the buffer, the resulting index error
            // is caught below and the packet yields null.
            int rssi = data[offset + EPC_DATA_OFFSET + epcLen] & 0xFF;

            log.debug("Tag: EPC={} Ant={} RSSI={}", epcHex, antId, rssi);
            return new TagInfo(epcHex, antId, rssi, epcLen);
        } catch (Exception e) {
            log.debug("Failed to parse packet at offset {}: {}", offset, e.getMessage());
            return null;
        }
    }

    // Standard Transport interface (not primarily used for CDC auto mode)
    @Override
    public void write(byte[] data) {
        if (serialPort == null || !serialPort.isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "Port not open");
        }
        serialPort.writeBytes(data, data.length);
    }

    @Override
    public byte[] read(int length) {
        if (serialPort == null || !serialPort.isOpen()) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "Port not open");
        }
        byte[] buffer = new byte[length];
        // One blocking read under whatever timeout was last set: 5000 ms from open(), or the
        // shorter one that readTags() leaves behind. A short count becomes CMD_COMM_TIMEOUT.
        int bytesRead = serialPort.readBytes(buffer, length);
        if (bytesRead < length) {
            throw new ReaderException(ErrorCode.CMD_COMM_TIMEOUT, "Read timeout: got " + bytesRead + " of " + length);
        }
        return buffer;
    }

    @Override
    public boolean isOpen() {
        return serialPort != null && serialPort.isOpen();
    }

    @Override
    public void close() {
        if (serialPort != null && serialPort.isOpen()) {
            serialPort.closePort();
            log.info("Closed CDC auto port: {}", portName);
        }
    }

    /**
     * Produces uppercase hex with no separators, for example bytes E2 00 give "E200". This string
     * is the de-duplication key in readTags().
     */
    private static String bytesToHex(byte[] bytes) {
        var sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
