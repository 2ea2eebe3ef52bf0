/*
 * Exercises QuavitorReader calls the CLI does not reach, over TCP against a reader started for
 * each test with ReaderCliTransportTest.FIELD. In that field EPC1 has user memory 00 11 22 33 44
 * 55 66 77 and EPC2 begins with byte 0x30, which the word-address, buffer and select-mask tests
 * rely on.
 */
package com.quavitor.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavitor.reader.model.MemoryBank;
import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;
import com.quavitor.reader.transport.TcpTransport;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ReaderStandIn;

/** The SDK's calls beyond the CLI, over TCP against the reader stand-in. */
class QuavitorReaderTest {

    ReaderStandIn standIn;
    QuavitorReader reader;

    @BeforeEach
    void start() throws Exception {
        standIn = TestSupport.standIn(ReaderCliTransportTest.FIELD);
        reader = QuavitorReader.tcp("127.0.0.1", standIn.port());
    }

    @AfterEach
    void stop() throws Exception {
        reader.close();
        standIn.close();
    }

    @Test
    void factories() {
        var transport = new TcpTransport("127.0.0.1", standIn.port());
        transport.open();
        try (var fromTransport = QuavitorReader.fromTransport(transport)) {
            assertEquals(2, fromTransport.inventory().size());
        }
        // With no hidraw device present, the auto-opening factory fails with OPEN_FAILED.
        assertEquals(ErrorCode.OPEN_FAILED, assertThrows(ReaderException.class, QuavitorReader::hidRawAuto).getErrorCode());
        assertThrows(RuntimeException.class, () -> QuavitorReader.cdcAuto());
    }

    @Test
    void extendedReadWriteUseWordAddress() {
        // Addresses count 16-bit words, so word 2 is bytes 4 and 5; reading two words from word 1
        // returns 22 33 from the field, then the new 0A 0B.
        reader.writeTagExtended(MemoryBank.USER, 2, new byte[]{0x0A, 0x0B}, null);
        assertArrayEquals(new byte[]{0x22, 0x33, 0x0A, 0x0B}, reader.readTagExtended(MemoryBank.USER, 1, 2, null));
        // Word 0x100 lies beyond the four words of user memory, giving ISO_TAG_MEM_OVF.
        var e = assertThrows(ReaderException.class, () -> reader.readTagExtended(MemoryBank.USER, 0x100, 1, null));
        assertEquals(ErrorCode.ISO_TAG_MEM_OVF, e.getErrorCode());
    }

    @Test
    void bufferedInventoryFillsBuffer() {
        assertEquals(2, reader.inventoryBuffered().size());
        byte[] buffer = reader.getBufferData();
        // Each tag takes 14 bytes, a length byte 0x0C, twelve EPC bytes and one more byte, so
        // index 15 is the second record's first EPC byte, 0x30 from EPC2.
        assertEquals(2 * 14, buffer.length);
        assertEquals((byte) 0x30, buffer[15]);
        reader.clearBuffer();
        assertEquals(0, reader.getBufferData().length);
    }

    @Test
    void readerAddressAndBaudRate() {
        reader.setReaderAddress(5);
        assertEquals(5, reader.getReaderInfo().getAddress());
        reader.setBaudRate(3);
        var transport = new TcpTransport("127.0.0.1", standIn.port(), 300);
        transport.open();
        try (var other = QuavitorReader.fromTransport(transport)) {
            // The reader now answers to address 5, so frames addressed to 7 get no reply and the
            // 300 ms read timeout fires.
            other.setReaderAddressForCommands(7);
            assertEquals(ErrorCode.CMD_COMM_TIMEOUT,
                    assertThrows(ReaderException.class, other::getReaderInfo).getErrorCode());
        }
    }

    @Test
    void storedParametersReadBack() {
        reader.setAntennaPower((byte) 20, (byte) 21);
        assertArrayEquals(new byte[]{20, 21}, reader.getAntennaPower());
        reader.setDeviceParameters((byte) 1, (byte) 2, (byte) 3);
        assertArrayEquals(new byte[]{1, 2, 3}, reader.getDeviceParameters());
        reader.setNetInfo((byte) 127, (byte) 0, (byte) 0, (byte) 1);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, reader.getNetInfo());
    }

    @Test
    void selectMaskInventoriesMatchingTagsOnly() {
        // Bit pointer 0x20 is word 2, where the EPC starts, and the 8-bit mask 0x30 matches EPC2
        // but not EPC1, whose first byte is E2; 0x31 matches neither.
        var tags = reader.setSelectMask(MemoryBank.EPC, 0x20, 8, new byte[]{0x30});
        assertEquals(List.of(ReaderCliTransportTest.EPC2), tags.stream().map(TagInfo::getEpc).toList());
        assertTrue(reader.setSelectMask(MemoryBank.EPC, 0x20, 8, new byte[]{0x31}).isEmpty());
    }

    @Test
    void listingsAndHex() {
        assertTrue(QuavitorReader.listSerialPorts() != null);
        assertEquals(0, QuavitorReader.listHidRawDevices().length);
        assertTrue(QuavitorReader.listHidDevices().isEmpty());
        assertTrue(QuavitorReader.isNativeAvailable());
        // The space is skipped, case is ignored and the unpaired final digit is dropped.
        assertArrayEquals(new byte[]{(byte) 0xAB, (byte) 0xCD}, QuavitorReader.hexToBytes("AB cd1"));
    }
}
