/*
 * Runs the CLI and NativeReaderApi over the native library path, whose tags come from the file at
 * TestSupport.NATIVE_FIELD. Each test first rewrites that file through field, because the library
 * reads it at every open and one test deletes it. CLI tests type a whole session and search the
 * printed text for expected lines, while API tests call NativeReaderApi directly and compare
 * returned values. Field lines give an EPC, an optional TID, then user memory and a passwords
 * column, all as hex.
 */
package com.quavitor.reader;

import static com.quavitor.reader.TestSupport.cli;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.nativelib.NativeReaderApi;
import com.quavitor.reader.nativelib.NativeStructs;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The native commands and NativeReaderApi calls, against the native-library stand-in. */
class NativeModeTest {

    static final String EPC = "300833B2DDD9014000000001";
    static final String TID1 = "E2003412013AFD000A1B2C3D";
    static final String TID2 = "E2003412013AFD000A1B2C3E";
    /** Two tags sharing one EPC; the first has kill password 11111111, access password 22222222. */
    static final String SHARED = EPC + " " + TID1 + " 0000000000000000 1111111122222222\n" + EPC + " " + TID2 + "\n";
    /**
     * Two tags with different EPCs and no memory or passwords columns, so only EPC and TID are
     * set.
     */
    static final String DISTINCT = "E20000000000000000000001 E2801100000000000000AA01\n"
            + "E20000000000000000000002 E2801100000000000000AA02\n";

    /**
     * Files.writeString creates the file if missing and truncates it otherwise, so the next
     * connect sees exactly these tags even after autoConnectPrefersNativeThenFallsBack deleted it.
     */
    static void field(String tags) throws Exception {
        Files.writeString(TestSupport.NATIVE_FIELD, tags);
    }

    @Test
    void connectSwitchesAutonomousReaderToCommandMode() throws Exception {
        field(SHARED);
        // Work mode survives the disconnect, so the second connect meets a reader still in mode 1
        // and must switch it back to mode 0.
        String out = cli("connect native", "workmode 1", "workmode", "disconnect", "connect usb", "workmode");
        assertTrue(out.contains("Work mode: 1 (Active/Autonomous)"));
        assertTrue(out.contains("Connected via native USB HID (auto-switched to Command mode)"));
        assertTrue(out.contains("Work mode: 0 (Command)"));
    }

    @Test
    void autoConnectPrefersNativeThenFallsBack() throws Exception {
        field(SHARED);
        assertTrue(cli("connect", "info").contains("Mode:         Native USB HID (full command mode)"));
        // With the tag file gone the native library finds no device, so connect falls back, finds
        // no reader at all, and scan lists no native device.
        Files.delete(TestSupport.NATIVE_FIELD);
        String out = cli("connect", "scan");
        assertTrue(out.contains("Native HID: No USB HID reader found"));
        assertTrue(out.contains("No reader found."));
        assertTrue(out.contains("    (none)"));
    }

    @Test
    void reconnectAndScan() throws Exception {
        field(SHARED);
        String out = cli("connect native", "reconnect", "inventory", "scan");
        assertTrue(out.contains("Reconnected via native USB HID (Command mode)"));
        assertTrue(out.contains("[1] EPC: " + EPC));
        assertTrue(out.contains("[0] UHF reader stand-in VID=0483 PID=5750"));
    }

    @Test
    void infoTemperatureAndPower() throws Exception {
        field(SHARED);
        // 18 dBm is accepted and shown by both power and info, while 31 is refused with the
        // parameter error 0xFFFFFF04.
        String out = cli("connect native", "power 18", "power", "info", "temperature", "power 31");
        assertTrue(out.contains("Current power: 18 dBm"));
        assertTrue(out.contains("Firmware:     2.1.0-sim"));
        assertTrue(out.contains("Power:        18 dBm"));
        assertTrue(out.contains("Temperature: 25 C"));
        assertTrue(out.contains("SetRFPower failed: 0xFFFFFF04 (Parameter error)"));
    }

    @Test
    void identifyTagsSharingOneEpcAndDistinctEpcs() throws Exception {
        field(SHARED);
        // Both SHARED tags carry one EPC, so identify tells them apart only by TID.
        String out = cli("connect native", "identify");
        assertTrue(out.contains("Found 2 tag(s)"));
        assertTrue(out.contains("EPC: " + EPC + "  TID: " + TID1));
        assertTrue(out.contains("EPC: " + EPC + "  TID: " + TID2));
        field(DISTINCT);
        out = cli("connect native", "identify");
        assertTrue(out.contains("[1] EPC: E20000000000000000000001  TID: E2801100000000000000AA01"));
        assertTrue(out.contains("[2] EPC: E20000000000000000000002  TID: N/A"));
    }

    @Test
    void inventorySingleReadAndWrite() throws Exception {
        // User memory 00112233 is two words; writing ABCD at word 1 gives 00 11 AB CD, and reading
        // three words runs past the end, which the test expects as CMD_PARAM_ERROR.
        field(EPC + " " + TID1 + " 00112233\n");
        String out = cli("connect native", "inventory", "single", "read TID 0 6", "write USER 1 ABCD",
                "read USER 0 2", "read USER 0 3");
        assertTrue(out.contains("Found 1 tag(s):"));
        assertTrue(out.contains("  EPC: " + EPC + "  Ant: "));
        assertTrue(out.contains("Data: E2 00 34 12 01 3A FD 00 0A 1B 2C 3D"));
        assertTrue(out.contains("Data: 00 11 AB CD"));
        assertTrue(out.contains("(CMD_PARAM_ERROR)"));
    }

    @Test
    void writeEpcVerifiesAndReadsTid() throws Exception {
        field(EPC + " " + TID1 + "\n");
        String out = cli("connect native", "write-epc 1234ABCD");
        assertTrue(out.contains("EPC written OK (verified)."));
        assertTrue(out.contains("EPC: 1234ABCD  TID: " + TID1));
        field(DISTINCT);
        // DISTINCT lines carry no user memory, and the write at word 9 is expected to be refused
        // with tagStatus 0x20; write-epc then reports the first DISTINCT tag's TID.
        out = cli("connect native", "write USER 9 1111", "write-epc 1234");
        assertTrue(out.contains("Tag rejected write (tagStatus=0x20)"));
        assertTrue(out.contains("EPC: 1234  TID: E2801100000000000000AA01"));
    }

    @Test
    void writeEpcAllWritesEveryTag() throws Exception {
        // Three tags in all, the two DISTINCT ones plus EPC with TID1, and every TID starts with
        // E2, so exactly 3 rewritten lines must appear.
        field(DISTINCT + EPC + " " + TID1 + "\n");
        String out = cli("connect native", "write-epc-all 5555", "inventory");
        assertTrue(out.contains("Writing 3 tag(s) -> 5555..."));
        assertTrue(out.contains("Final state (3 tags):"));
        assertEquals(3, ReaderCliTransportTest.count(out, "EPC: 5555  TID: E2"));
    }

    @Test
    void writeEpcNRefusesWrongCountThenWritesExactly() throws Exception {
        field(SHARED);
        // SHARED holds two tags, so asking for 3 aborts before writing, and asking for 2 writes
        // both.
        String out = cli("connect native", "write-epc-n 3 7777", "write-epc-n 2 7777");
        assertTrue(out.contains("Expected 3 tag(s) but found 2. Aborting."));
        assertTrue(out.contains("Result: 2/2 tags written"));
        assertTrue(out.contains("All tags written successfully."));
    }

    @Test
    void lockedBankAndKillPasswordRefusals() throws Exception {
        // Only the first SHARED line, so a single tag with four zero words of user memory and a
        // kill and an access password.
        field(SHARED.lines().findFirst().get() + "\n");
        // A wrong access password gets no tag response, a lock target of 9 is refused with a
        // parameter error, and only the right access password locks, hence exactly one Lock OK.
        // After the lock, user writes need the access password; a kill with a wrong password
        // leaves the tag for the next inventory, and the right one removes it.
        String out = cli("connect native", "lock 4 LOCK 99999999", "lock 9 LOCK", "lock 4 LOCK 22222222",
                "write USER 0 1111", "write USER 0 1111 22222222", "read USER 0 1", "kill 12345678", "inventory",
                "kill 11111111", "inventory");
        assertTrue(out.contains("Reader error: GetTagResp (lock) failed: 0xFFFFFF08 (Tag no response)"));
        assertTrue(out.contains("Reader error: LockTag failed: 0xFFFFFF04"));
        assertEquals(1, out.split("Lock OK\\.", -1).length - 1);
        assertTrue(out.contains("Tag rejected write (tagStatus=0x21)"));
        assertTrue(out.contains("Data: 11 11"));
        assertTrue(out.contains("Reader error: GetTagResp (kill) failed: 0xFFFFFF08 (Tag no response)"));
        assertTrue(out.indexOf("Tag killed.") > out.indexOf("Found 1 tag(s):"));
        assertTrue(out.contains("No tags found."));
    }

    @Test
    void relayRestoreDiagAndReboot() throws Exception {
        field(SHARED);
        // power 5 is set before diag so its power check has a low value to flag, and reboot ends
        // the connection, so the final info finds nothing connected.
        String out = cli("connect native", "relay open 5", "relay close", "power 5", "diag", "restore", "reboot", "info");
        assertTrue(out.contains("Relay opened."));
        assertTrue(out.contains("Relay closed."));
        assertTrue(out.contains("GetTagUii (3s):     0x00000000 OK (epc=" + EPC + ")"));
        assertTrue(out.contains("RFIDPOWER=5 is suspiciously low"));
        assertTrue(out.contains("Restore OK."));
        assertTrue(out.contains("Device rebooted. Disconnected."));
        assertTrue(out.contains("Not connected."));
    }

    @Test
    void nativeFactories() throws Exception {
        field(SHARED);
        // Both factories open native-mode readers over the SHARED field; its two tags share one
        // EPC, so inventory reports one entry.
        try (var serial = QuavitorReader.nativeSerial("/dev/ttyUSB9");
             var tcp = QuavitorReader.nativeTcp("127.0.0.1", 27011)) {
            assertTrue(serial.isNativeMode());
            assertEquals(1, tcp.inventory().size());
        }
        assertEquals(1, QuavitorReader.listNativeUsbDevices().size());
    }

    @Test
    void tidReadsAndInventoryWithTid() throws Exception {
        field(SHARED);
        try (var reader = QuavitorReader.nativeHid()) {
            NativeReaderApi api = reader.getNativeApi();
            // Inventory with TID yields one TagInfo per tag, so the two SHARED tags appear with
            // distinct TIDs and the same EPC, while inventoryQuick reports the shared EPC once.
            List<TagInfo> tags = api.inventoryWithTid(500);
            assertEquals(Set.of(TID1, TID2), tags.stream().map(TagInfo::getTid).collect(Collectors.toSet()));
            assertEquals(EPC, tags.get(0).getEpc());
            assertEquals(1, api.inventoryQuick(500, 100).size());
            assertEquals(Set.of(TID1, TID2), Set.copyOf(api.readDistinctTidsForEpc(EPC, 5)));
            assertTrue(Set.of(TID1, TID2).contains(api.readTid()));
            assertTrue(Set.of(TID1, TID2).contains(api.readTidForEpc(EPC)));
            assertEquals(null, api.readTidForEpc("AAAA"));
        }
    }

    @Test
    void settingsReadBack() throws Exception {
        field(SHARED);
        try (var reader = QuavitorReader.nativeHid()) {
            NativeReaderApi api = reader.getNativeApi();
            // Each setter is followed by its getter, checking that the value round-trips through
            // the library.
            var freq = new NativeStructs.FreqInfo();
            freq.region = 2;
            freq.StartFreq = 9203;
            api.setFreq(freq);
            assertEquals(9203, api.getFreq().StartFreq);
            api.setQValue(7);
            assertEquals(7, api.getQValue());
            api.setRfPower(21);
            assertEquals(21, api.getRfPower());
            api.setAntenna(3);
            assertEquals(3, api.getAntenna());
            var gpio = new NativeStructs.GpioPara();
            gpio.RelayTime = 9;
            api.setGpioPara(gpio);
            assertEquals(9, api.getGpioPara().RelayTime);
            var net = new NativeStructs.NetInfo();
            net.IP = new byte[]{127, 0, 0, 1};
            api.setNetInfo(net);
            assertEquals("127.0.0.1", api.getNetInfo().getIpString());
            var permission = new NativeStructs.PermissonPara();
            permission.MaskLen = 4;
            api.setPermission(permission);
            assertEquals(4, api.getPermission().MaskLen);
            // Bit pointer 0x20 is word 2 of the EPC bank, where the EPC itself begins after the
            // CRC and PC words, and the 8-bit mask 0x30 matches EPC's first byte.
            api.setSelectMask(0x20, 8, new byte[]{0x30});
            assertFalse(new String(api.getDeviceFullInfo().DevicefirmVersion).isBlank());
            assertEquals(1, api.listUsbDevices().size());
            // Reading one word at word 2 of the EPC bank returns the EPC's first two bytes, 30 08.
            assertArrayEquals(new byte[]{0x30, 0x08}, api.readTag(com.quavitor.reader.model.MemoryBank.EPC, 2, 1));
        }
    }
}
