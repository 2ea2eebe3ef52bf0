/*
 * Checks the rules beneath the higher commands: frame parsing and CRC checking, how an inventory
 * reply's data becomes TagInfo objects, and how TcpTransport maps refused connections, timeouts
 * and closed peers to error codes. Inventory replies are fed through a scripted Transport, so
 * QuavitorReader parses exactly the bytes a test builds.
 */
package com.quavitor.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.QuavitorFrame;
import com.quavitor.reader.protocol.ReaderException;
import com.quavitor.reader.transport.TcpTransport;
import com.quavitor.reader.transport.Transport;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The frame, inventory-parsing and TCP rules the jobs rest on. */
class ProtocolRulesTest {

    /** A response frame [Len][Adr][Cmd][Status][Data][CRC], built with the command framing. */
    static byte[] response(int status, int... data) {
        // Status occupies the first body byte and data follows, so the command framing yields a
        // reply with the same layout and a valid CRC.
        byte[] body = new byte[data.length + 1];
        body[0] = (byte) status;
        for (int i = 0; i < data.length; i++) body[i + 1] = (byte) data[i];
        return QuavitorFrame.buildCommand(0x00, (byte) 0x01, body);
    }

    /** Inventory through QuavitorReader, with the reader answering the given frame. */
    static List<TagInfo> inventoryAnswered(byte[] frame) {
        var in = new ByteArrayInputStream(frame);
        Transport scripted = new Transport() {
            public void open() {}
            public void write(byte[] data) {}
            // Hands out the next bytes of the frame in whatever sizes the reader asks; once the
            // frame runs out, ByteArrayInputStream returns -1 and the array stays zero.
            public byte[] read(int length) {
                byte[] b = new byte[length];
                in.read(b, 0, length);
                return b;
            }
            public boolean isOpen() { return true; }
            public void close() {}
        };
        return QuavitorReader.fromTransport(scripted).inventory();
    }

    @Test
    void frameCrcAndShortFrames() {
        byte[] frame = response(0, 0x0A, 0x0B);
        var ok = QuavitorFrame.parseResponse(frame);
        assertTrue(ok.isSuccess());
        assertEquals(2, ok.getDataLength());
        // Index 4 is the first data byte after Len, Adr, Cmd and Status, so flipping one bit there
        // breaks the CRC.
        frame[4] ^= 1;
        assertEquals(ErrorCode.CMD_RESP_CRC_ERROR,
                assertThrows(ReaderException.class, () -> QuavitorFrame.parseResponse(frame)).getErrorCode());
        assertEquals(ErrorCode.DLL_INNER_ERROR,
                assertThrows(ReaderException.class, () -> QuavitorFrame.parseResponse(new byte[4])).getErrorCode());
        assertTrue(QuavitorFrame.parseResponse(response(0x12)).isSuccess());
    }

    @Test
    void inventoryParsingLimits() {
        // Three tags are declared, each a length byte, the EPC bytes and an RSSI byte: AB CD with
        // 0x50, then EE, then a length of 1 with no bytes left, so only two tags are kept.
        List<TagInfo> tags = inventoryAnswered(response(0, 1, 3, 2, 0xAB, 0xCD, 0x50, 1, 0xEE, 5, 0x01));
        assertEquals(2, tags.size());
        assertEquals("ABCD", tags.get(0).getEpc());
        assertEquals(0x50, tags.get(0).getRssi());
        assertEquals("EE", tags.get(1).getEpc());
        // A tag whose data ends right after its EPC gets RSSI 0.
        assertEquals(0, inventoryAnswered(response(0, 1, 1, 1, 0xEE)).get(0).getRssi());
        assertTrue(inventoryAnswered(response(0x01)).isEmpty());
        assertEquals(ErrorCode.CMD_TAG_RESP_COLLISION,
                assertThrows(ReaderException.class, () -> inventoryAnswered(response(0x05))).getErrorCode());
    }

    @Test
    void tcpOpenFailureTimeoutAndClosedStream() throws Exception {
        int port;
        // Closing the server at once leaves a port nothing listens on, so the connect is refused.
        try (var closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        var refused = new TcpTransport("127.0.0.1", port, 500);
        assertEquals(ErrorCode.OPEN_FAILED, assertThrows(ReaderException.class, refused::open).getErrorCode());
        // The failed open closed its socket, so write sees no connection.
        assertEquals(ErrorCode.DLL_UNCONNECT,
                assertThrows(ReaderException.class, () -> refused.write(new byte[1])).getErrorCode());

        try (var silent = new ServerSocket(0)) {
            // The server accepts the connection but never sends, so a one-byte read times out
            // after 200 ms; a read timeout leaves the socket usable, so after the peer closes the
            // next read sees end of stream.
            var transport = new TcpTransport("127.0.0.1", silent.getLocalPort(), 200);
            transport.open();
            var peer = silent.accept();
            assertEquals(ErrorCode.CMD_COMM_TIMEOUT,
                    assertThrows(ReaderException.class, () -> transport.read(1)).getErrorCode());
            peer.close();
            assertEquals(ErrorCode.CMD_COMM_READ_FAILED,
                    assertThrows(ReaderException.class, () -> transport.read(1)).getErrorCode());
            transport.close();
        }
    }
}
