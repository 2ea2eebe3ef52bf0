/*
 * Runs the CLI over TCP, serial, hidraw and CDC transports against a reader started on a free
 * loopback port with FIELD, and checks the printed output. Serial, hidraw and CDC connections
 * reach that reader through a socat pseudo-terminal linked to a TCP port, so each such test
 * destroys socat in finally. Typed input is either a list of lines or a delayed stream, for
 * commands such as loop that wait for ENTER.
 */
package com.quavitor.reader;

import static com.quavitor.reader.TestSupport.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;
import com.quavitor.reader.transport.HidRawTransport;

import java.io.SequenceInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ReaderStandIn;

/** The CLI's commands over the transports, against the reader stand-in. */
class ReaderCliTransportTest {

    static final String EPC1 = "E20000000000000000000001";
    static final String EPC2 = "300000000000000000000002";
    /**
     * EPC1 has a TID, four words of user memory 0011223344556677 and a passwords column; EPC2 has
     * only a TID, and its first byte 0x30 is what select masks match on.
     */
    static final String FIELD = EPC1 + " E28011000000000000000A01 0011223344556677 1111111122222222\n"
            + EPC2 + " E28011000000000000000A02\n";

    ReaderStandIn reader;
    /**
     * The connect command for this test's reader port.
     */
    String connect;

    @TempDir
    Path dir;

    @BeforeEach
    void start() throws Exception {
        reader = TestSupport.standIn(FIELD);
        connect = "connect tcp 127.0.0.1 " + reader.port();
    }

    @AfterEach
    void stop() throws Exception {
        reader.close();
    }

    @Test
    void startHelpQuitAndEndOfInput() {
        String out = cli("help", "quit");
        assertTrue(out.contains("connect tcp <host> [port]"));
        assertTrue(out.contains("Bye."));
        // Without quit the CLI stops at end of input, without printing the farewell.
        assertFalse(cli("help").contains("Bye."));
    }

    @Test
    void tcpSettingsShowInInfo() {
        // Values set first must reappear both in info and in each getter; power 31 at the end is
        // expected to fail with CMD_PARAM_ERROR.
        String out = cli(connect, "power 12", "buzzer off", "frequency 3", "scan-time 20", "antenna 2",
                "info", "power", "buzzer", "frequency", "scan-time", "antenna", "power 31");
        assertTrue(out.contains("Connected via TCP: 127.0.0.1:" + reader.port()));
        assertTrue(out.contains("Power:        12 dBm"));
        assertTrue(out.contains("Buzzer:       OFF"));
        assertTrue(out.contains("Frequency:    3"));
        assertTrue(out.contains("Scan time:    20 x100ms"));
        assertTrue(out.contains("Antenna:      2"));
        assertTrue(out.contains("Current power: 12 dBm"));
        assertTrue(out.contains("Buzzer: OFF"));
        assertTrue(out.contains("Current frequency band: 3"));
        assertTrue(out.contains("Current scan time: 20 x100ms"));
        assertTrue(out.contains("Current antenna: 2"));
        assertTrue(out.contains("(CMD_PARAM_ERROR)"));
    }

    @Test
    void inventorySingleAndLoop() {
        // The first loop runs until the ENTER that arrives 500 ms later, which also starts the
        // second loop; the second stream's ENTER, after another 500 ms, stops that one before info
        // and quit. Each loop's first round is labelled [1], hence two such lines and two Stopped.
        String out = cli(new SequenceInputStream(
                TestSupport.typedThenLater(connect + "\ninventory\nsingle\nloop 50\n", 500, "\nloop 50\n"),
                TestSupport.typedThenLater("", 500, "\ninfo\nquit\n")));
        assertTrue(out.contains("Found 2 tag(s):"));
        assertTrue(out.contains("[2] EPC: " + EPC2 + "  Ant: 1"));
        assertTrue(out.contains("  EPC: " + EPC1 + "  Ant: 1"));
        assertEquals(2, count(out, "[1] 2 tag(s): " + EPC1));
        assertEquals(2, count(out, "Stopped."));
        assertTrue(out.contains("Firmware:"));
    }

    @Test
    void readWriteEraseAndWriteEpc() {
        // User memory starts 00 11 22 33; writing ABCD at word 1 then erasing word 0 gives 00 00
        // AB CD, and reading words 3 and 4 of four overflows.
        String out = cli(connect, "read USER 0 2", "write USER 1 ABCD", "read USER 0 2", "erase USER 0 1",
                "read USER 0 2", "read USER 3 2", "write-epc 1234", "inventory");
        assertTrue(out.contains("Data: 00 11 22 33"));
        assertTrue(out.contains("Data: 00 11 AB CD"));
        assertTrue(out.contains("Data: 00 00 AB CD"));
        assertTrue(out.contains("(ISO_TAG_MEM_OVF)"));
        assertTrue(out.contains("[1] EPC: 1234  Ant: 1"));
    }

    @Test
    void lockEraseAndKillRefusals() {
        // After the lock, user writes and erases without the access password are refused as locked
        // while the passworded write shows 11 11; the wrong passwords fail with CMD_PWD_ERROR, and
        // the right kill removes EPC1 so inventory finds one tag.
        String out = cli(connect, "lock 4 LOCK 00000000", "lock 4 LOCK 22222222", "write USER 0 1111",
                "erase USER 0 1", "write USER 0 1111 22222222", "read USER 0 1",
                "lock 4 PERMANENT_LOCK 22222222", "lock 4 UNLOCK 22222222", "write USER 0 2222 22222222",
                "kill 00000000", "kill 11111111", "inventory");
        assertEquals(2, count(out, "(CMD_PWD_ERROR)"));
        assertEquals(4, count(out, "(ISO_TAG_MEM_LCK)"));
        assertTrue(out.contains("Data: 11 11"));
        assertTrue(out.contains("Tag killed."));
        assertTrue(out.contains("Found 1 tag(s):"));
        assertFalse(out.contains("EPC: " + EPC1 + "  Ant"));
    }

    @Test
    void easGpioBufferRawNetAndDeviceInfo() {
        String out = cli(connect, "eas-detect", "eas on", "eas-detect", "gpio-set 0102", "gpio-get",
                "raw 18", "buffer", "buffer-clear", "buffer", "raw 7E", "net-info", "device-info");
        assertTrue(out.contains("EAS alert: none"));
        assertTrue(out.contains("EAS alert: DETECTED"));
        assertTrue(out.contains("GPIO state: 01 02"));
        assertTrue(out.contains("Buffer data: 0C E2 00"));
        assertTrue(out.contains("Buffer data: (empty)"));
        assertTrue(out.contains("cmd=0x7E, status=0x06"));
        assertTrue(out.contains("Network info: (empty)"));
        assertTrue(out.contains("Device full info: 02 01"));
    }

    @Test
    void disconnectAndScan() {
        // scan runs without a connection and still lists both device kinds.
        String out = cli(connect, "disconnect", "info", "scan");
        assertTrue(out.contains("Disconnected."));
        assertTrue(out.contains("Not connected. Use 'connect' first."));
        assertTrue(out.contains("Native USB HID devices:"));
        assertTrue(out.contains("Serial ports:"));
    }

    @Test
    void serialThroughPty() throws Exception {
        Path tty = dir.resolve("serial");
        // socat exposes the reader's TCP port as a pseudo-terminal at tty, so the serial transport
        // talks to the same reader.
        Process socat = TestSupport.pty(tty, reader.port());
        try {
            String out = cli("connect serial " + tty + " 115200", "info");
            assertTrue(out.contains("Connected via serial: " + tty + " @ 115200"));
            // 26 dBm is the fresh reader's power, since no setting runs first.
            assertTrue(out.contains("Power:        26 dBm"));
        } finally {
            socat.destroy();
            socat.waitFor();
        }
    }

    @Test
    void hidrawThroughPtyAndNoneFound() throws Exception {
        Path node = dir.resolve("hidraw");
        Process socat = TestSupport.pty(node, reader.port());
        try {
            // connect hidraw without a path is expected to report that no device is found.
            String out = cli("connect hidraw " + node, "inventory", "disconnect", "connect hidraw");
            assertTrue(out.contains("Found 2 tag(s):"));
            assertTrue(out.contains("No Quavitor HID device found"));
        } finally {
            socat.destroy();
            socat.waitFor();
        }
        try (var silent = new ServerSocket(0)) {
            Path quiet = dir.resolve("quiet");
            // The server never accepts or answers, but the connection still completes through its
            // backlog, so reads block until the 300 ms timeout; assertTimeoutPreemptively fails
            // the test after 5 s instead of letting a stuck read hang it.
            socat = TestSupport.pty(quiet, silent.getLocalPort());
            var transport = new HidRawTransport(quiet.toString(), 300);
            transport.open();
            var e = assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> assertThrows(ReaderException.class, () -> QuavitorReader.fromTransport(transport).getReaderInfo()));
            assertEquals(ErrorCode.CMD_COMM_TIMEOUT, e.getErrorCode());
            transport.close();
        } finally {
            socat.destroy();
            socat.waitFor();
        }
    }

    @Test
    void cdcStreamMonitorAndInventory() throws Exception {
        Path port = dir.resolve("cdc");
        // The CDC test connects to the port one above the reader's port, not the command port
        // itself.
        Process socat = TestSupport.pty(port, reader.port() + 1);
        try {
            String out = cli(TestSupport.typedThenLater("connect cdc " + port
                    + "\ninfo\nstream 500\ninventory\nsingle\nmonitor 200\n", 1000, "\nquit\n"));
            assertTrue(out.contains("Mode:         CDC Autonomous"));
            assertTrue(out.contains("Found 2 unique tag(s):"));
            assertTrue(out.contains("[2] EPC: " + EPC2 + "  Ant: 1  RSSI: 61"));
            assertTrue(out.contains("  EPC: " + EPC1 + "  Ant: 1  RSSI: 66"));
            assertTrue(out.contains("NEW " + EPC1));
            assertTrue(out.contains("Total unique tags seen: 2"));
        } finally {
            socat.destroy();
            socat.waitFor();
        }
    }

    @Test
    void hidFindsNoDevice() {
        // No device with this vendor and product ID is attached, so connect hid reports it
        // missing.
        assertTrue(cli("connect hid").contains("HID device not found: VID=0x0483, PID=0x5750"));
    }

    @Test
    void setupWritesScript() throws Exception {
        // setup writes into the working directory, so the finally removes the script even when an
        // assertion fails.
        Path script = Path.of("quavitor-setup.sh");
        try {
            assertTrue(cli("setup").contains("Setup script written to: quavitor-setup.sh"));
            assertTrue(Files.readString(script).contains("stat -c '%a'"));
        } finally {
            Files.deleteIfExists(script);
        }
    }

    static int count(String text, String part) {
        // Pattern.quote makes brackets, parentheses and dots literal, and limit -1 keeps trailing
        // empty pieces, so pieces minus one is the occurrence count: "a,b,".split(",", -1) gives
        // three pieces, so two.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
