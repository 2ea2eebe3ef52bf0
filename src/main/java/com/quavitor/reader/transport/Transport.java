package com.quavitor.reader.transport;

/**
 * Abstract transport layer for reader communication.
 * All communication is synchronous byte-level I/O.
 */
public interface Transport extends AutoCloseable {

    /**
     * Open/connect the transport.
     * @throws com.quavitor.reader.protocol.ReaderException on failure
     */
    void open();

    /**
     * Write bytes to the reader.
     * @param data bytes to send
     * @throws com.quavitor.reader.protocol.ReaderException on write failure
     */
    void write(byte[] data);

    /**
     * Read exactly `length` bytes from the reader.
     * @param length number of bytes to read
     * @return bytes read
     * @throws com.quavitor.reader.protocol.ReaderException on timeout or error
     */
    byte[] read(int length);

    /**
     * Read a complete frame: the first byte is the payload length,
     * followed by that many payload bytes.
     * @return the length byte followed by the payload
     */
    default byte[] readFrame() {
        byte[] lenByte = read(1);
        // Masked so lengths 0x80 to 0xFF count as 128 to 255, not as negative values.
        int payloadLen = lenByte[0] & 0xFF;
        // Example: a length byte of 0x05 reads 5 more bytes and returns 6. A length of 0 gives a
        // frame holding just the length byte.
        byte[] payload = read(payloadLen);
        var frame = new byte[1 + payloadLen];
        frame[0] = lenByte[0];
        // Copies payload.length, which equals payloadLen because read() returns exactly the
        // requested count.
        System.arraycopy(payload, 0, frame, 1, payload.length);
        return frame;
    }

    /**
     * Check if transport is open.
     */
    boolean isOpen();

    /**
     * Close the transport.
     */
    @Override
    void close();
}
