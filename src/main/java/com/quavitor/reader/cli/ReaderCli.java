/*
 * Runs an interactive console that reads one command per line from standard input, dispatches it
 * to a handler, and drives an RFID reader through the reader library's transports or, for some
 * commands, through its native API. Three fields hold the session: the current reader, a label
 * shown in the prompt, and a flag for the autonomous stream connection that sends the info,
 * inventory and single commands down the stream path instead of command frames. Every handler
 * except connect, disconnect, reconnect, scan, setup, help and quit first calls requireConnection.
 * Errors thrown by any handler reach the loop's catch blocks, which print them and keep the prompt
 * running. The multi-step tag writers chain identify, write and re-identify calls so that results
 * are confirmed by EPC and TID.
 */
package com.quavitor.reader.cli;

import com.quavitor.reader.QuavitorReader;
import com.quavitor.reader.model.LockAction;
import com.quavitor.reader.model.MemoryBank;
import com.quavitor.reader.model.ReaderInfo;
import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.nativelib.CFApiLibrary;
import com.quavitor.reader.nativelib.NativeLibLoader;
import com.quavitor.reader.nativelib.NativeReaderApi;
import com.quavitor.reader.nativelib.NativeStructs;
import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.QuavitorFrame;
import com.quavitor.reader.protocol.ReaderException;
import com.quavitor.reader.transport.HidRawTransport;
import com.quavitor.reader.transport.HidTransport;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interactive CLI for Quavitor RFID reader testing.
 *
 * Connects to reader via native USB HID (full command mode),
 * CDC auto (autonomous mode), or standard HID/serial/TCP transports.
 */
public class ReaderCli {

    /**
     * Commands and reader errors go to this log as well as to the console; failed port attempts
     * during Windows auto-detect are logged only at debug level.
     */
    private static final Logger log = LoggerFactory.getLogger(ReaderCli.class);

    /**
     * Current reader session; null before the first connect and after disconnect, reboot or a
     * failed reconnect. Handlers use it only after requireConnection has checked that it is
     * non-null and connected.
     */
    private QuavitorReader reader;
    /**
     * Prompt label for the active connection, built as e.g. "serial:" + port + "@" + baud; the
     * empty string means no label is printed after the status word.
     */
    private String connectionInfo = "";
    /**
     * True while the session came from a CDC auto connection, which makes info, inventory and
     * single use the stream-reading route. Cleared by disconnect, reboot and at the start of every
     * connect.
     */
    private boolean cdcMode = false;

    /**
     * Builds one session object and runs the loop on the main thread; the program ends when run
     * returns on quit or end of input.
     */
    public static void main(String[] args) {
        new ReaderCli().run();
    }

    /**
     * Read-dispatch loop: the prompt shows a coloured status taken from the current reader, each
     * non-blank line is split into a lowercase command word and one argument string, and
     * exceptions are caught per line so a failing command does not end the session.
     */
    private void run() {
        log.info("=== Quavitor Reader CLI started ===");
        printBanner();
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        while (true) {
            // ANSI escapes colour the word green (32) or red (31) and reset attributes (0)
            // afterwards; a terminal without ANSI support shows the raw codes.
            String status = (reader != null && reader.isConnected())
                    ? "\u001B[32mconnected\u001B[0m" : "\u001B[31mdisconnected\u001B[0m";
            System.out.printf("%n[%s%s] > ", status,
                    connectionInfo.isEmpty() ? "" : (" " + connectionInfo));

            try {
                String line = br.readLine();
                // A null line means standard input reached its end, for example Ctrl-D or a closed
                // pipe, which leaves the loop and returns from run.
                if (line == null) break;
                line = line.trim();
                if (line.isEmpty()) continue;

                // Limit 2 keeps everything after the first run of whitespace together: "connect
                // serial COM3 9600" gives cmd "connect" and argStr "serial COM3 9600", which the
                // handler splits again.
                String[] parts = line.split("\\s+", 2);
                // Lowercasing makes command names case-insensitive, while arguments keep their
                // original case.
                String cmd = parts[0].toLowerCase();
                String argStr = parts.length > 1 ? parts[1].trim() : "";
                log.info("CMD: {}", line);

                // Aliases share one arm through comma-separated case labels; a new command needs
                // an arm here, a handler and its own line in printHelp.
                switch (cmd) {
                    case "help", "h", "?" -> printHelp();

                    case "quit", "exit", "q" -> {
                        // Quit disconnects first so the transport is closed before run returns.
                        disconnect();
                        System.out.println("Bye.");
                        return;
                    }

                    // Connection
                    case "connect", "c" -> doConnect(argStr);
                    case "disconnect", "dc" -> disconnect();
                    case "scan" -> doScanDevices();

                    // Reader info
                    case "info" -> doInfo();
                    case "identify", "id" -> doIdentify();

                    // Inventory & read/write
                    case "inventory", "inv" -> doInventory();
                    case "single" -> doSingleInventory();
                    case "stream" -> doStream(argStr);
                    case "monitor" -> doMonitor(argStr, br);
                    case "read" -> doReadTag(argStr);
                    case "write" -> doWriteTag(argStr);
                    case "write-epc" -> doWriteEpc(argStr);
                    case "write-epc-all" -> doWriteEpcAll(argStr);
                    case "write-epc-n" -> doWriteEpcN(argStr);

                    // Configuration
                    case "power" -> doPower(argStr);
                    case "buzzer" -> doBuzzer(argStr);
                    case "frequency" -> doFrequency(argStr);
                    case "scan-time" -> doScanTime(argStr);
                    case "antenna" -> doAntenna(argStr);
                    case "gpio-get" -> doGpioGet();
                    case "gpio-set" -> doGpioSet(argStr);

                    // Advanced
                    case "lock" -> doLock(argStr);
                    case "erase" -> doErase(argStr);
                    case "kill" -> doKill(argStr);
                    case "eas" -> doEas(argStr);
                    case "eas-detect" -> doEasDetect();
                    case "buffer" -> doBufferGet();
                    case "buffer-clear" -> doBufferClear();
                    case "net-info" -> doNetInfo();
                    case "device-info" -> doDeviceInfo();
                    case "raw" -> doRaw(argStr);

                    // Native-specific
                    case "relay" -> doRelay(argStr);
                    case "workmode" -> doWorkMode(argStr);
                    case "reboot" -> doReboot();
                    case "temperature", "temp" -> doTemperature();
                    case "restore" -> doRestore();
                    case "diag" -> doDiag();
                    case "reconnect" -> doReconnect();
                    case "setup" -> doSetup();

                    // Loop inventory
                    case "loop" -> doLoop(argStr, br);

                    default -> System.out.println("Unknown command: " + cmd + ". Type 'help' for commands.");
                }
            } catch (ReaderException e) {
                // ReaderException carries the reader's error code, which is both logged and shown
                // to the user.
                log.warn("Reader error: {} ({})", e.getMessage(), e.getErrorCode());
                System.out.printf("  Reader error: %s (%s)%n", e.getMessage(), e.getErrorCode());
            } catch (IllegalArgumentException e) {
                // Reached by NumberFormatException from any Integer.parseInt of a user argument,
                // by unknown bank names from parseBank and by unknown lock actions from
                // LockAction.valueOf.
                System.out.println("  Invalid argument: " + e.getMessage());
            } catch (IOException e) {
                // IOException comes from reading standard input, here or inside monitor and loop,
                // which read the same stream.
                System.out.println("  I/O error: " + e.getMessage());
            } catch (Exception e) {
                // Catch-all: the IllegalStateException thrown by requireConnection lands here and
                // prints its "Not connected" message.
                log.warn("Unexpected error", e);
                System.out.println("  Error: " + e.getMessage());
            }
        }
    }

    // ========== Connection ==========

    private void doConnect(String args) {
        // Refuses to replace a connected session, so a live transport is not dropped without being
        // closed first.
        if (reader != null && reader.isConnected()) {
            System.out.println("Already connected. Use 'disconnect' first.");
            return;
        }
        // A CDC connection that dropped on its own leaves no stream mode for the next one.
        cdcMode = false;

        // With no arguments the platform decides the probing order; each auto-connect routine
        // prints its own result and sets the session fields itself.
        if (args.isEmpty()) {
            System.out.println("Auto-detecting...");
            if (NativeLibLoader.isWindows()) {
                autoConnectWindows();
            } else {
                autoConnectLinux();
            }
            return;
        }

        // The first word picks the transport and the rest, possibly empty, is its address; serial
        // and tcp split that address again into a name and an optional number.
        String[] parts = args.split("\\s+", 2);
        String type = parts[0].toLowerCase();
        String addr = parts.length > 1 ? parts[1].trim() : "";

        switch (type) {
            case "native", "usb" -> {
                reader = QuavitorReader.nativeHid();
                connectionInfo = "native-hid";
                cdcMode = false;
                // The native API is queried right after connecting to report which mode the device
                // ended up in: switched automatically, still autonomous, or already in command
                // mode.
                var nApi = reader.getNativeApi();
                if (nApi.wasModeAutoSwitched()) {
                    System.out.println("  Connected via native USB HID (auto-switched to Command mode)");
                } else if (nApi.isAutonomousMode()) {
                    System.out.println("  Connected via native USB HID (Autonomous mode)");
                    System.out.println("  Warning: Could not auto-switch. Power cycle reader and reconnect.");
                } else {
                    System.out.println("  Connected via native USB HID (Command mode)");
                }
            }
            case "hid" -> {
                reader = QuavitorReader.hid();
                // This label is fixed text and is not read from the device.
                connectionInfo = "hid:0483:5750";
                System.out.println("  Connected via USB HID");
            }
            case "hidraw" -> {
                // Without a path the library picks the hidraw node itself; with one, the given
                // node such as /dev/hidraw0 is opened.
                if (addr.isEmpty()) {
                    reader = QuavitorReader.hidRawAuto();
                    connectionInfo = "hidraw:auto";
                } else {
                    reader = QuavitorReader.hidRaw(addr);
                    connectionInfo = "hidraw:" + addr;
                }
                System.out.println("  Connected via hidraw: " + connectionInfo);
            }
            case "serial" -> {
                if (addr.isEmpty()) {
                    System.out.println("  Usage: connect serial <port> [baudrate]");
                    return;
                }
                String[] sp = addr.split("\\s+");
                String port = sp[0];
                // Baud defaults to 57600 when only a port is given; a non-numeric rate throws
                // NumberFormatException, which run reports as an invalid argument.
                int baud = sp.length > 1 ? Integer.parseInt(sp[1]) : 57600;
                reader = QuavitorReader.serial(port, baud);
                connectionInfo = "serial:" + port + "@" + baud;
                System.out.println("  Connected via serial: " + port + " @ " + baud);
            }
            case "tcp" -> {
                if (addr.isEmpty()) {
                    System.out.println("  Usage: connect tcp <host> [port]");
                    return;
                }
                String[] tp = addr.split("\\s+");
                String host = tp[0];
                // The host is required and the port defaults to 27011; a non-numeric port is
                // reported by run as an invalid argument.
                int port = tp.length > 1 ? Integer.parseInt(tp[1]) : 27011;
                reader = QuavitorReader.tcp(host, port);
                connectionInfo = "tcp:" + host + ":" + port;
                System.out.println("  Connected via TCP: " + host + ":" + port);
            }
            case "cdc" -> {
                // CDC defaults to /dev/ttyUSB0 and is the only branch of this switch that sets
                // cdcMode, routing later read commands to the stream methods.
                String port = addr.isEmpty() ? "/dev/ttyUSB0" : addr;
                reader = QuavitorReader.cdcAuto(port);
                connectionInfo = "cdc:" + port;
                cdcMode = true;
                System.out.println("  Connected via CDC auto: " + port);
                System.out.println("  (autonomous mode - use 'stream' or 'monitor' to read tags)");
            }
            default -> System.out.println("  Unknown type: " + type +
                    ". Use: native, usb, cdc, hid, hidraw, serial, tcp");
        }
    }

    private void disconnect() {
        // Does nothing when no reader exists, so repeated disconnects, or quit without a
        // connection, print nothing.
        if (reader != null) {
            reader.close();
            reader = null;
            connectionInfo = "";
            cdcMode = false;
            System.out.println("  Disconnected.");
        }
    }

    private void doReconnect() {
        // Always reconnects over native HID whatever the previous transport was; the old reader is
        // closed and dropped first, then the thread waits one second before the new open.
        System.out.println("  Reconnecting native HID...");
        if (reader != null) {
            reader.close();
            reader = null;
        }
        // An interrupt during the wait is re-asserted on the thread instead of being dropped, and
        // the reconnect still goes ahead.
        try { Thread.sleep(1000); } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        // Use native HID with auto mode switch
        try {
            // On success the session is marked native with cdcMode off; on failure reader stays
            // null and the label is cleared, so the prompt shows disconnected.
            reader = QuavitorReader.nativeHid();
            connectionInfo = "native-hid";
            cdcMode = false;
            var nApi = reader.getNativeApi();
            if (nApi.wasModeAutoSwitched()) {
                System.out.println("  Reconnected via native USB HID (auto-switched to Command mode)");
            } else {
                System.out.println("  Reconnected via native USB HID (Command mode)");
            }
        } catch (Exception e) {
            System.out.println("  Reconnect failed: " + e.getMessage());
            System.out.println("  Try power cycling the reader, then 'connect native'.");
            connectionInfo = "";
        }
    }

    /**
     * Tries four transports in order, native USB HID, CDC on /dev/ttyUSB0 when that node exists,
     * the first hidraw device and then hid4java, returning at the first one that connects.
     * Failures of the last three are swallowed silently; only a native failure prints its message.
     */
    private void autoConnectLinux() {
        // Try native USB HID first (best path - always full command mode)
        try {
            // When the native library is unavailable this block is skipped without a message and
            // probing moves on to CDC.
            if (QuavitorReader.isNativeAvailable()) {
                reader = QuavitorReader.nativeHid();
                connectionInfo = "native-hid";
                cdcMode = false;
                var nApi = reader.getNativeApi();
                if (nApi.wasModeAutoSwitched()) {
                    System.out.println("  Connected via native USB HID (auto-switched to Command mode)");
                } else if (nApi.isAutonomousMode()) {
                    System.out.println("  Connected via native USB HID (Autonomous mode)");
                    System.out.println("  Warning: Could not auto-switch to Command mode.");
                    System.out.println("  Power cycle the reader and reconnect for full cmd mode.");
                } else {
                    System.out.println("  Connected via native USB HID (Command mode)");
                }
                return;
            }
        } catch (Exception e) {
            System.out.println("  Native HID: " + e.getMessage());
        }

        // Fall back to CDC auto (autonomous mode, read-only)
        try {
            // Only the existence of the device node is checked before opening; any error while
            // opening falls through to hidraw.
            var ttyUSB0 = new File("/dev/ttyUSB0");
            if (ttyUSB0.exists()) {
                reader = QuavitorReader.cdcAuto("/dev/ttyUSB0");
                connectionInfo = "cdc:/dev/ttyUSB0";
                cdcMode = true;
                System.out.println("  Connected via CDC auto: /dev/ttyUSB0");
                System.out.println("  (autonomous mode - use 'stream' or 'monitor' to read tags)");
                return;
            }
        } catch (Exception ignored) {}

        // Try hidraw
        try {
            // Takes the first listed hidraw node, so when several exist the order returned by
            // listDevices decides which one is used.
            String[] hidrawDevs = HidRawTransport.listDevices();
            if (hidrawDevs.length > 0) {
                reader = QuavitorReader.hidRaw(hidrawDevs[0]);
                connectionInfo = "hidraw:" + hidrawDevs[0];
                System.out.println("  Connected via " + hidrawDevs[0]);
                return;
            }
        } catch (Exception ignored) {}

        // Try hid4java
        try {
            // Last resort: if this also throws, the no-reader message below is printed.
            reader = QuavitorReader.hid();
            connectionInfo = "hid:0483:5750";
            System.out.println("  Connected via USB HID");
            return;
        } catch (Exception ignored) {}

        System.out.println("  No reader found. Use 'scan' to list devices or 'connect <type> <address>'.");
    }

    /**
     * Windows order is native serial on each listed port, then the plain serial transport on each
     * port, then hid4java; the first port that opens wins and per-port failures are logged at
     * debug level only.
     */
    private void autoConnectWindows() {
        // Try native serial
        try {
            if (QuavitorReader.isNativeAvailable()) {
                // The port list is fetched here and again below, so a port that failed with the
                // native transport is retried with the plain serial one.
                String[] ports = QuavitorReader.listSerialPorts();
                for (String port : ports) {
                    try {
                        reader = QuavitorReader.nativeSerial(port);
                        connectionInfo = "native-serial:" + port;
                        cdcMode = false;
                        System.out.println("  Connected via native serial: " + port + " (Command mode)");
                        return;
                    } catch (Exception e) {
                        log.debug("Failed to connect native serial on {}: {}", port, e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Native serial auto-detect failed: {}", e.getMessage());
        }

        // Then try serial via COM ports
        try {
            String[] ports = QuavitorReader.listSerialPorts();
            for (String port : ports) {
                try {
                    // The one-argument factory is used, so the baud rate comes from its own
                    // default instead of the 57600 used by 'connect serial'.
                    reader = QuavitorReader.serial(port);
                    connectionInfo = "serial:" + port;
                    cdcMode = false;
                    System.out.println("  Connected via serial: " + port);
                    return;
                } catch (Exception e) {
                    log.debug("Failed to connect serial on {}: {}", port, e.getMessage());
                }
            }
        } catch (Exception ignored) {}

        // Try hid4java
        try {
            reader = QuavitorReader.hid();
            connectionInfo = "hid:0483:5750";
            System.out.println("  Connected via USB HID");
            return;
        } catch (Exception ignored) {}

        System.out.println("  No reader found. Use 'scan' to list devices or 'connect serial <COM_PORT>'.");
    }

    /**
     * Lists four device sources independently; each has its own try, so one source failing still
     * lets the others print.
     */
    private void doScanDevices() {
        // Native USB HID devices
        System.out.println("  Native USB HID devices:");
        try {
            if (QuavitorReader.isNativeAvailable()) {
                // The bracketed numbers are display positions counted from 0; no connect command
                // takes them as input.
                List<String> nativeDevs = QuavitorReader.listNativeUsbDevices();
                if (nativeDevs.isEmpty()) {
                    System.out.println("    (none)");
                } else {
                    for (int i = 0; i < nativeDevs.size(); i++) {
                        System.out.printf("    [%d] %s%n", i, nativeDevs.get(i));
                    }
                }
            } else {
                System.out.println("    (native lib not available)");
            }
        } catch (Exception e) {
            System.out.println("    Error: " + e.getMessage());
        }

        // HID devices (hid4java)
        System.out.println("  HID devices (hid4java):");
        try {
            List<HidTransport.HidDeviceInfo> hidDevices = HidTransport.listDevices();
            if (hidDevices.isEmpty()) {
                System.out.println("    (none)");
            } else {
                for (var dev : hidDevices) {
                    // Vendor and product IDs print as four uppercase hex digits, so a value of 255
                    // appears as 00FF.
                    System.out.printf("    %s %s [VID=%04X PID=%04X] %s%n",
                            dev.manufacturer(), dev.product(),
                            dev.vendorId(), dev.productId(), dev.path());
                }
            }
        } catch (Exception e) {
            System.out.println("    Error: " + e.getMessage());
        }

        // HIDRAW devices (Linux)
        System.out.println("  HID raw devices (Linux):");
        try {
            String[] rawDevs = HidRawTransport.listDevices();
            if (rawDevs.length == 0) {
                System.out.println("    (none)");
            } else {
                for (String dev : rawDevs) {
                    System.out.println("    " + dev);
                }
            }
        } catch (Exception e) {
            System.out.println("    Error: " + e.getMessage());
        }

        // Serial ports
        System.out.println("  Serial ports:");
        try {
            String[] ports = QuavitorReader.listSerialPorts();
            if (ports.length == 0) {
                System.out.println("    (none)");
            } else {
                for (String port : ports) {
                    System.out.println("    " + port);
                }
            }
        } catch (Exception e) {
            System.out.println("    Error: " + e.getMessage());
        }
    }

    // ========== Reader Info ==========

    private void doInfo() {
        requireConnection();

        // The autonomous stream has no command channel in this code path, so info only reports the
        // mode and label.
        if (cdcMode) {
            System.out.println("  Mode:         CDC Autonomous (read-only stream)");
            System.out.println("  Connection:   " + connectionInfo);
            System.out.println("  Note: Reader info not available in autonomous mode.");
            System.out.println("  Use 'stream' or 'monitor' to read tags.");
            return;
        }

        // Native mode reads the parameter struct and the device info struct through the native API
        // instead of the reader-info frame used below.
        if (reader.isNativeMode()) {
            // Native mode: try native API
            var api = reader.getNativeApi();
            var para = api.getDevicePara();
            var devInfo = api.getDeviceInfo();
            System.out.println("  Mode:         Native USB HID (full command mode)");
            System.out.println("  Firmware:     " + devInfo.getFirmwareString());
            System.out.println("  Hardware:     " + devInfo.getHardwareString());
            System.out.println("  Serial:       " + devInfo.getSerialNumber());
            // Each struct field is masked with 0xFF so a byte that Java reads as negative prints
            // as its unsigned value, e.g. -56 as 200.
            System.out.println("  Power:        " + (para.RFIDPOWER & 0xFF) + " dBm");
            System.out.println("  Region:       " + (para.REGION & 0xFF));
            System.out.println("  Antenna:      " + (para.ANT & 0xFF));
            // Any non-zero WORKMODE is reported as active or autonomous.
            System.out.println("  Work mode:    " + ((para.WORKMODE == 0) ? "Command" : "Active/Autonomous"));
            System.out.println("  Protocol:     " + (para.RFIDPRO & 0xFF));
            System.out.println("  Q value:      " + (para.QVALUE & 0xFF));
            System.out.println("  Session:      " + (para.SESSION & 0xFF));
            System.out.println("  Buzzer time:  " + (para.BUZZERTIME & 0xFF));
            System.out.println("  Filter time:  " + (para.FILTERTIME & 0xFF));
            System.out.println("  Trigger time: " + (para.TRIGGLETIME & 0xFF));
            return;
        }

        ReaderInfo info = reader.getReaderInfo();
        System.out.println("  Firmware:     " + info.getFirmwareVersion());
        System.out.println("  Reader type:  " + info.getReaderType());
        System.out.println("  Transceiver:  " + info.getTransceiverType());
        System.out.println("  Frequency:    " + info.getFrequencyBand());
        System.out.println("  Power:        " + info.getPower() + " dBm");
        // Scan time is shown in the reader's 100 ms units, so a stored 10 means one second.
        System.out.println("  Scan time:    " + info.getScanTime() + " x100ms");
        System.out.println("  Antenna:      " + info.getAntenna());
        System.out.println("  Buzzer:       " + (info.isBuzzerEnabled() ? "ON" : "OFF"));
        // The address prints as two uppercase hex digits, e.g. 0 as 0x00 and 255 as 0xFF.
        System.out.println("  Address:      0x" + String.format("%02X", info.getAddress()));
    }

    // ========== Inventory & Read/Write ==========

    private void doInventory() {
        requireConnection();

        // In CDC mode inventory becomes a two-second stream read, reusing the stream command's
        // listing.
        if (cdcMode) {
            doStream("2000");
            return;
        }

        // One inventory command; an empty list is reported as no tags rather than treated as an
        // error.
        List<TagInfo> tags = reader.inventory();
        if (tags.isEmpty()) {
            System.out.println("  No tags found.");
        } else {
            System.out.printf("  Found %d tag(s):%n", tags.size());
            for (int i = 0; i < tags.size(); i++) {
                TagInfo t = tags.get(i);
                System.out.printf("  [%d] EPC: %s  Ant: %d  RSSI: %d%n",
                        i + 1, t.getEpc(), t.getAntenna(), t.getRssi());
            }
        }
    }

    private void doIdentify() {
        requireConnection();
        var nApi = reader.getNativeApi();
        // A null native API ends the command with a hint to connect natively, because identifyTags
        // is called on that API.
        if (nApi == null) {
            System.out.println("  Identify requires native connection. Use 'connect native'.");
            return;
        }

        // The timer starts before identifyTags, so the reported time covers the whole identify
        // call; no time is printed when nothing is found.
        long t0 = System.currentTimeMillis();
        List<TagInfo> tags = nApi.identifyTags(10);
        if (tags.isEmpty()) {
            System.out.println("  No tags found.");
            return;
        }
        long elapsed = System.currentTimeMillis() - t0;

        System.out.printf("  Found %d tag(s) in %dms:%n", tags.size(), elapsed);
        for (int i = 0; i < tags.size(); i++) {
            TagInfo t = tags.get(i);
            // Tags whose TID is null are listed with N/A.
            String tidStr = t.getTid() != null ? t.getTid() : "N/A";
            System.out.printf("  [%d] EPC: %s  TID: %s  Ant: %d  RSSI: %d%n",
                    i + 1, t.getEpc(), tidStr, t.getAntenna(), t.getRssi());
        }
    }

    private void doSingleInventory() {
        requireConnection();

        // CDC mode waits for one tag from the stream, passing 3000 to the stream reader; command
        // mode sends a single-tag inventory instead.
        if (cdcMode) {
            TagInfo tag = reader.readSingleTagStream(3000);
            if (tag == null) {
                System.out.println("  No tag found. Place a tag near the reader.");
            } else {
                System.out.printf("  EPC: %s  Ant: %d  RSSI: %d%n",
                        tag.getEpc(), tag.getAntenna(), tag.getRssi());
            }
            return;
        }

        // A null result from the single-tag inventory is reported as no tag found.
        TagInfo tag = reader.singleTagInventory();
        if (tag == null) {
            System.out.println("  No tag found.");
        } else {
            System.out.printf("  EPC: %s  Ant: %d  RSSI: %d%n",
                    tag.getEpc(), tag.getAntenna(), tag.getRssi());
        }
    }

    private void doStream(String args) {
        requireConnection();
        int durationMs = 2000;
        // Duration defaults to 2000 ms; "stream 5000" listens for five seconds, and a non-numeric
        // value throws NumberFormatException.
        if (!args.isEmpty()) {
            durationMs = Integer.parseInt(args.trim());
        }

        System.out.printf("  Listening for tags (%d ms)...%n", durationMs);
        List<TagInfo> tags = reader.readTagStream(durationMs);

        if (tags.isEmpty()) {
            System.out.println("  No tags found. Place a tag near the reader.");
        } else {
            System.out.printf("  Found %d unique tag(s):%n", tags.size());
            for (int i = 0; i < tags.size(); i++) {
                TagInfo t = tags.get(i);
                System.out.printf("  [%d] EPC: %s  Ant: %d  RSSI: %d%n",
                        i + 1, t.getEpc(), t.getAntenna(), t.getRssi());
            }
        }
    }

    private void doMonitor(String args, BufferedReader br) throws IOException {
        requireConnection();
        // The interval doubles as the listen window of each round: readTagStream is given
        // intervalMs, so successful rounds need no extra sleep.
        int intervalMs = 1000;
        if (!args.isEmpty()) {
            intervalMs = Integer.parseInt(args.trim());
        }

        System.out.printf("  Continuous monitoring every %d ms. Press ENTER to stop.%n", intervalMs);

        // ENTER is detected by a helper thread that blocks on the same BufferedReader and then
        // interrupts this thread; the line it consumes does not reach the command loop.
        Thread currentThread = Thread.currentThread();
        Thread stopper = new Thread(() -> {
            try {
                br.readLine();
                currentThread.interrupt();
            } catch (IOException ignored) {}
        });
        // Daemon, so that a helper still blocked on input does not keep the JVM alive after the
        // program quits.
        stopper.setDaemon(true);
        stopper.start();

        int round = 0;
        // Insertion-ordered set of every EPC seen during this monitor run; add returns true only
        // the first time, which marks the tag NEW. EPC A seen in round 1 prints NEW, and seen
        // again in round 2 prints blank.
        Set<String> allSeen = new LinkedHashSet<>();
        // The interrupt flag is checked here between rounds, so in this method a stop takes effect
        // once the current read returns.
        while (!Thread.currentThread().isInterrupted()) {
            round++;
            try {
                List<TagInfo> tags = reader.readTagStream(intervalMs);
                if (!tags.isEmpty()) {
                    for (TagInfo t : tags) {
                        boolean isNew = allSeen.add(t.getEpc());
                        System.out.printf("  [%d] %s %s  RSSI: %d%n",
                                round, isNew ? "NEW" : "   ", t.getEpc(), t.getRssi());
                    }
                }
            } catch (ReaderException e) {
                System.out.println("  Error: " + e.getMessage());
                // After a reader error the loop waits one interval before the next round; an
                // interrupt during that wait ends monitoring.
                try { Thread.sleep(intervalMs); } catch (InterruptedException ie) { break; }
            }
        }
        // The stop is spent: clear the flag so that the next loop or monitor runs.
        Thread.interrupted();

        System.out.printf("  Stopped. Total unique tags seen: %d%n", allSeen.size());
    }

    private void doReadTag(String args) {
        requireConnection();
        // Arguments are bank, start word, word count and an optional password; "EPC 2 6" reads six
        // words from word address 2 of the EPC bank with a null password.
        String[] p = args.split("\\s+");
        // An empty argument string splits into one empty element, so it fails this check and shows
        // the usage.
        if (p.length < 3) {
            System.out.println("  Usage: read <bank> <startAddr> <words> [password_hex]");
            System.out.println("  Banks: RESERVED, EPC, TID, USER");
            return;
        }
        MemoryBank bank = parseBank(p[0]);
        int start = Integer.parseInt(p[1]);
        int len = Integer.parseInt(p[2]);
        // The password stays null when omitted; readTag receives that null as-is.
        byte[] pwd = p.length > 3 ? QuavitorReader.hexToBytes(p[3]) : null;

        byte[] data = reader.readTag(bank, start, len, pwd);
        System.out.println("  Data: " + toHex(data));
    }

    private void doWriteTag(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        if (p.length < 3) {
            System.out.println("  Usage: write <bank> <startAddr> <hex_data> [password_hex]");
            System.out.println("  Banks: RESERVED, EPC, TID, USER");
            return;
        }
        MemoryBank bank = parseBank(p[0]);
        int start = Integer.parseInt(p[1]);
        // The amount written follows from the hex string given to hexToBytes; no word count is
        // taken for writes.
        byte[] data = QuavitorReader.hexToBytes(p[2]);
        byte[] pwd = p.length > 3 ? QuavitorReader.hexToBytes(p[3]) : null;

        reader.writeTag(bank, start, data, pwd);
        System.out.println("  Write OK.");
    }

    private void doWriteEpc(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        if (p.length < 1 || p[0].isEmpty()) {
            System.out.println("  Usage: write-epc <new_epc_hex> [password_hex]");
            return;
        }
        // targetEpc keeps the user's hex uppercased for the comparisons below, which also ignore
        // case.
        byte[] epc = QuavitorReader.hexToBytes(p[0]);
        byte[] pwd = p.length > 1 ? QuavitorReader.hexToBytes(p[1]) : null;
        String targetEpc = p[0].toUpperCase();

        // The native API may be null; it only selects the verification inventory and enables the
        // TID readback after the loop.
        var nApi = reader.getNativeApi();
        int maxAttempts = 3;
        boolean verified = false;
        String actualEpc = null;

        // Up to three write-and-verify rounds; a write that throws skips verification and still
        // uses up that attempt.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                reader.writeEpc(epc, pwd);
            } catch (Exception e) {
                System.out.printf("  Write attempt %d failed: %s%n", attempt, e.getMessage());
                continue;
            }

            // Verify: quick inventory to check if target EPC is present (a plain inventory
            // without the native API)
            List<TagInfo> tags = nApi != null ? nApi.inventoryQuick(1500, 200) : reader.inventory();
            for (TagInfo t : tags) {
                // A match on any tag in the field counts as verified, not only on the tag that
                // took the write.
                if (targetEpc.equalsIgnoreCase(t.getEpc())) {
                    verified = true;
                    actualEpc = t.getEpc();
                    break;
                }
            }
            // If no tag has the target EPC, remember the first tag's EPC
            if (!verified && !tags.isEmpty()) {
                actualEpc = tags.get(0).getEpc();
            }

            if (verified) break;

            // The retry notice is printed only when another attempt follows.
            if (attempt < maxAttempts) {
                System.out.printf("  Write attempt %d: EPC not verified, retrying...%n", attempt);
            }
        }

        if (verified) {
            System.out.println("  EPC written OK (verified).");
        } else {
            System.out.println("  WARNING: EPC not verified after " + maxAttempts + " attempts.");
            System.out.println("  Tag may not have accepted the write. Try 'inventory' to check.");
        }

        // Read back TID for context
        if (nApi != null) {
            // Try TID from verified tag first, then from whatever tag is present
            String tidEpc = verified ? targetEpc : actualEpc;
            // TID lookup uses the target EPC when verified, else the first-tag EPC recorded by the
            // most recent verification that found tags; it is null if every write threw.
            String tid = null;
            if (tidEpc != null) {
                // Up to five lookups for that EPC, stopping at the first non-null TID; if none
                // succeeds, readTid is called without an EPC.
                for (int i = 0; i < 5 && tid == null; i++) {
                    tid = nApi.readTidForEpc(tidEpc);
                }
            }
            if (tid == null) {
                tid = nApi.readTid();
            }
            // Shows the target when verified, otherwise the EPC actually seen, and the target
            // again only when no tag was seen at all.
            String displayEpc = verified ? targetEpc
                    : (actualEpc != null ? actualEpc : targetEpc);
            System.out.printf("  EPC: %s  TID: %s%n", displayEpc, tid != null ? tid : "N/A");
        }
    }

    private void doWriteEpcAll(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        if (p.length < 1 || p[0].isEmpty()) {
            System.out.println("  Usage: write-epc-all <new_epc_hex> [password_hex]");
            return;
        }

        var nApi = reader.getNativeApi();
        // Requires the native API because identifyTags and writeEpcToAll are both called on it.
        if (nApi == null) {
            System.out.println("  write-epc-all requires native connection. Use 'connect native'.");
            return;
        }

        byte[] newEpc = QuavitorReader.hexToBytes(p[0]);
        String newEpcHex = p[0].toUpperCase();
        byte[] pwd = p.length > 1 ? QuavitorReader.hexToBytes(p[1]) : null;

        // Step 1: Identify all tags (EPC + TID)
        System.out.println("  Identifying tags...");
        // t0 is taken before identification, so the time printed after the write includes the
        // identify step.
        long t0 = System.currentTimeMillis();
        List<TagInfo> before = nApi.identifyTags(10);
        if (before.isEmpty()) {
            System.out.println("  No tags found.");
            return;
        }
        System.out.printf("  Found %d tag(s):%n", before.size());
        // needsWrite counts tags whose EPC differs from the target; it drives the early return and
        // the message, while writeEpcToAll chooses on its own which tags to write.
        int needsWrite = 0;
        for (int i = 0; i < before.size(); i++) {
            TagInfo t = before.get(i);
            String tidStr = t.getTid() != null ? t.getTid() : "N/A";
            System.out.printf("    [%d] EPC: %s  TID: %s%n", i + 1, t.getEpc(), tidStr);
            if (!newEpcHex.equalsIgnoreCase(t.getEpc())) {
                needsWrite++;
            }
        }

        if (needsWrite == 0) {
            System.out.println("  All tags already have the target EPC.");
            return;
        }

        // Step 2: Write using writeEpcToAll
        System.out.printf("  Writing %d tag(s) -> %s...%n", needsWrite, newEpcHex);
        // The count returned by writeEpcToAll is printed as-is and is not compared with
        // needsWrite.
        int writes = nApi.writeEpcToAll(newEpc, pwd);
        long elapsed = System.currentTimeMillis() - t0;
        System.out.printf("  Done: %d write(s) in %dms.%n", writes, elapsed);

        // Step 3: Final verification — re-identify all tags
        System.out.println("  Verifying...");
        // Re-identifies so the user sees each tag's final EPC and TID; no success or failure is
        // judged here.
        List<TagInfo> after = nApi.identifyTags(10);
        if (after.isEmpty()) {
            System.out.println("  No tags found after write.");
        } else {
            System.out.printf("  Final state (%d tags):%n", after.size());
            for (int i = 0; i < after.size(); i++) {
                TagInfo t = after.get(i);
                String tidStr = t.getTid() != null ? t.getTid() : "N/A";
                System.out.printf("    [%d] EPC: %s  TID: %s%n", i + 1, t.getEpc(), tidStr);
            }
        }
    }

    private void doWriteEpcN(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        if (p.length < 2 || p[0].isEmpty()) {
            System.out.println("  Usage: write-epc-n <count> <new_epc_hex> [password_hex]");
            return;
        }

        int expectedCount;
        try {
            // A bad count is reported here directly instead of reaching run's invalid-argument
            // handler.
            expectedCount = Integer.parseInt(p[0]);
        } catch (NumberFormatException e) {
            System.out.println("  Invalid count: " + p[0]);
            return;
        }
        if (expectedCount < 1) {
            System.out.println("  Count must be >= 1.");
            return;
        }

        var nApi = reader.getNativeApi();
        if (nApi == null) {
            System.out.println("  write-epc-n requires native connection. Use 'connect native'.");
            return;
        }

        byte[] newEpc = QuavitorReader.hexToBytes(p[1]);
        String newEpcHex = p[1].toUpperCase();
        byte[] pwd = p.length > 2 ? QuavitorReader.hexToBytes(p[2]) : null;

        // Step 1: Identify all tags — abort unless exactly the expected count is found
        System.out.println("  Identifying tags...");
        long t0 = System.currentTimeMillis();
        List<TagInfo> before = nApi.identifyTags(expectedCount + 2);
        // Any mismatch, more tags or fewer, aborts before a single write and lists what was found.
        if (before.size() != expectedCount) {
            System.out.printf("  Expected %d tag(s) but found %d. Aborting.%n",
                    expectedCount, before.size());
            for (int i = 0; i < before.size(); i++) {
                TagInfo t = before.get(i);
                String tidStr = t.getTid() != null ? t.getTid() : "N/A";
                System.out.printf("    [%d] EPC: %s  TID: %s%n", i + 1, t.getEpc(), tidStr);
            }
            return;
        }

        // Collect the TIDs we expect to write
        Set<String> expectedTids = new LinkedHashSet<>();
        // TIDs are uppercased and deduplicated, and tags without a TID add nothing, so this set
        // can be smaller than the count; the warning below reports that.
        for (TagInfo t : before) {
            if (t.getTid() != null) {
                expectedTids.add(t.getTid().toUpperCase());
            }
        }

        System.out.printf("  Found %d tag(s):%n", before.size());
        for (int i = 0; i < before.size(); i++) {
            TagInfo t = before.get(i);
            String tidStr = t.getTid() != null ? t.getTid() : "N/A";
            System.out.printf("    [%d] EPC: %s  TID: %s%n", i + 1, t.getEpc(), tidStr);
        }

        if (expectedTids.size() != expectedCount) {
            System.out.printf("  WARNING: Only resolved %d of %d TIDs. " +
                    "Some tags may not be distinguishable.%n", expectedTids.size(), expectedCount);
        }

        // Check which already have the target EPC
        int alreadyWritten = 0;
        // Counted by EPC only; when every found tag already matches, nothing is written.
        for (TagInfo t : before) {
            if (newEpcHex.equalsIgnoreCase(t.getEpc())) {
                alreadyWritten++;
            }
        }
        if (alreadyWritten == expectedCount) {
            System.out.println("  All tags already have the target EPC.");
            return;
        }

        // Step 2: Write with TID verification loop
        System.out.printf("  Writing %d tag(s) -> %s...%n", expectedCount - alreadyWritten, newEpcHex);

        // Budget of five write attempts per expected tag: three tags allow fifteen attempts, and
        // attempts whose write throws count against it.
        int maxRetries = expectedCount * 5;  // generous retry budget
        int writes = 0;
        // confirmedTids holds the TIDs seen carrying the new EPC; it only grows, so a tag
        // confirmed once stays confirmed even if a later identify misses it.
        Set<String> confirmedTids = new LinkedHashSet<>();

        // Collect TIDs already confirmed
        for (TagInfo t : before) {
            // Tags that already had the target EPC are confirmed up front, so the loop only works
            // toward the others.
            if (newEpcHex.equalsIgnoreCase(t.getEpc()) && t.getTid() != null) {
                confirmedTids.add(t.getTid().toUpperCase());
            }
        }

        // Ends when every resolved TID is confirmed or the budget runs out. With 2 expected and
        // one already matching, it starts at 1 of 2 confirmed with up to ten attempts; if no TID
        // was resolved, both sizes are 0 and no write is made.
        for (int attempt = 1; attempt <= maxRetries &&
                confirmedTids.size() < expectedTids.size(); attempt++) {

            // Write to whatever tag responds
            try {
                // The write names no tag, so the loop cannot choose which tag takes it; progress
                // is measured by re-identifying afterwards.
                reader.writeEpc(newEpc, pwd);
                writes++;
            } catch (Exception e) {
                System.out.printf("  Write attempt %d failed: %s%n", attempt, e.getMessage());
                continue;
            }

            // Re-identify all tags to see which TIDs now have the new EPC
            List<TagInfo> current = nApi.identifyTags(expectedCount + 2);
            // A TID that now shows the target EPC joins the confirmed set; tags still carrying
            // their old EPC are simply tried again next round.
            for (TagInfo t : current) {
                if (newEpcHex.equalsIgnoreCase(t.getEpc()) && t.getTid() != null) {
                    confirmedTids.add(t.getTid().toUpperCase());
                }
            }

            int remaining = expectedTids.size() - confirmedTids.size();
            // Progress is printed only while tags remain, so the completing round prints nothing
            // here.
            if (remaining > 0) {
                System.out.printf("  Write #%d: %d/%d tags confirmed, %d remaining...%n",
                        writes, confirmedTids.size(), expectedCount, remaining);
            }
        }

        // Elapsed covers identification and the write loop but not the final verification below.
        long elapsed = System.currentTimeMillis() - t0;

        // Step 3: Final verification
        System.out.println("  Verifying final state...");
        List<TagInfo> after = nApi.identifyTags(expectedCount + 2);

        // Final success is counted by EPC over all tags found now, independently of the TID sets
        // used by the loop.
        int successCount = 0;
        for (TagInfo t : after) {
            if (newEpcHex.equalsIgnoreCase(t.getEpc())) {
                successCount++;
            }
        }

        System.out.printf("  Result: %d/%d tags written in %dms (%d write operations):%n",
                successCount, expectedCount, elapsed, writes);
        for (int i = 0; i < after.size(); i++) {
            TagInfo t = after.get(i);
            String tidStr = t.getTid() != null ? t.getTid() : "N/A";
            boolean ok = newEpcHex.equalsIgnoreCase(t.getEpc());
            System.out.printf("    [%d] EPC: %s  TID: %s  %s%n",
                    i + 1, t.getEpc(), tidStr, ok ? "OK" : "FAILED");
        }

        if (successCount < expectedCount) {
            System.out.printf("  WARNING: %d tag(s) did not get the new EPC.%n",
                    expectedCount - successCount);
        } else {
            System.out.println("  All tags written successfully.");
        }
    }

    // ========== Configuration ==========

    private void doPower(String args) {
        requireConnection();
        if (args.isEmpty()) {
            // With no argument the power is read from the reader-info frame; a given number is
            // sent unchanged, with no range check in this method.
            ReaderInfo info = reader.getReaderInfo();
            System.out.println("  Current power: " + info.getPower() + " dBm");
        } else {
            int power = Integer.parseInt(args.trim());
            reader.setRfPower(power);
            System.out.println("  Power set to " + power + " dBm.");
        }
    }

    private void doBuzzer(String args) {
        requireConnection();
        if (args.isEmpty()) {
            ReaderInfo info = reader.getReaderInfo();
            System.out.println("  Buzzer: " + (info.isBuzzerEnabled() ? "ON" : "OFF"));
        } else {
            // Only "on" in any case or "1" enables; any other word, including "yes", turns the
            // buzzer off.
            boolean on = args.trim().equalsIgnoreCase("on") || args.trim().equals("1");
            reader.setBuzzer(on);
            System.out.println("  Buzzer " + (on ? "ON" : "OFF") + ".");
        }
    }

    private void doFrequency(String args) {
        requireConnection();
        if (args.isEmpty()) {
            ReaderInfo info = reader.getReaderInfo();
            System.out.println("  Current frequency band: " + info.getFrequencyBand());
        } else {
            // The frequency argument is an integer passed unchanged to setWorkingFrequency.
            int freq = Integer.parseInt(args.trim());
            reader.setWorkingFrequency(freq);
            System.out.println("  Frequency set to " + freq + ".");
        }
    }

    private void doScanTime(String args) {
        requireConnection();
        if (args.isEmpty()) {
            ReaderInfo info = reader.getReaderInfo();
            System.out.println("  Current scan time: " + info.getScanTime() + " x100ms");
        } else {
            // Scan time uses 100 ms units, so "scan-time 10" asks for one second.
            int time = Integer.parseInt(args.trim());
            reader.setInventoryTime(time);
            System.out.println("  Scan time set to " + time + " x100ms.");
        }
    }

    private void doAntenna(String args) {
        requireConnection();
        if (args.isEmpty()) {
            // Antenna is read through its own getter, not from the reader-info frame that power,
            // buzzer, frequency and scan time use.
            int ant = reader.getAntenna();
            System.out.println("  Current antenna: " + ant);
        } else {
            int ant = Integer.parseInt(args.trim());
            reader.setAntenna(ant);
            System.out.println("  Antenna set to " + ant + ".");
        }
    }

    private void doGpioGet() {
        requireConnection();
        // The GPIO state prints as spaced hex bytes via toHex, or as (empty) when nothing comes
        // back.
        byte[] state = reader.getGpio();
        System.out.println("  GPIO state: " + toHex(state));
    }

    private void doGpioSet(String args) {
        requireConnection();
        if (args.isEmpty()) {
            System.out.println("  Usage: gpio-set <hex_value>");
            return;
        }
        // The whole trimmed argument string is handed to hexToBytes.
        byte[] data = QuavitorReader.hexToBytes(args.trim());
        reader.setGpio(data);
        System.out.println("  GPIO set OK.");
    }

    // ========== Advanced ==========

    private void doLock(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        // The bank here is a number, not one of the names parseBank accepts; the usage maps 0 and
        // 1 to the password areas and 2 to 4 to the EPC, TID and USER banks.
        if (p.length < 2) {
            System.out.println("  Usage: lock <bank_num> <action> [password_hex]");
            System.out.println("  bank_num: 0=kill_pwd, 1=access_pwd, 2=EPC, 3=TID, 4=USER");
            System.out.println("  action: UNLOCK, LOCK, PERMANENT_LOCK, PERMANENT_UNLOCK");
            return;
        }
        int bankNum = Integer.parseInt(p[0]);
        // Action names match case-insensitively because they are uppercased before valueOf: "lock"
        // becomes LOCK, and an unknown word throws IllegalArgumentException.
        LockAction action = LockAction.valueOf(p[1].toUpperCase());
        byte[] pwd = p.length > 2 ? QuavitorReader.hexToBytes(p[2]) : null;

        // Argument order differs from read and write: password first, then bank number and action.
        reader.lockTag(pwd, bankNum, action);
        System.out.println("  Lock OK.");
    }

    private void doErase(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        // Same argument shape as read: bank, start word, word count and optional password.
        if (p.length < 3) {
            System.out.println("  Usage: erase <bank> <startAddr> <words> [password_hex]");
            return;
        }
        MemoryBank bank = parseBank(p[0]);
        int start = Integer.parseInt(p[1]);
        int len = Integer.parseInt(p[2]);
        byte[] pwd = p.length > 3 ? QuavitorReader.hexToBytes(p[3]) : null;

        reader.eraseBlock(bank, start, len, pwd);
        System.out.println("  Erase OK.");
    }

    private void doKill(String args) {
        requireConnection();
        if (args.isEmpty()) {
            System.out.println("  Usage: kill <password_hex>");
            System.out.println("  WARNING: This permanently deactivates the tag!");
            return;
        }
        // The password is required here; an empty argument only prints the usage and the
        // permanence warning.
        byte[] pwd = QuavitorReader.hexToBytes(args.trim());
        reader.killTag(pwd);
        System.out.println("  Tag killed.");
    }

    private void doEas(String args) {
        requireConnection();
        String[] p = args.split("\\s+");
        if (p.length < 1 || p[0].isEmpty()) {
            System.out.println("  Usage: eas <on|off> [password_hex]");
            return;
        }
        // As with the buzzer, only "on" or "1" enables; any other first word disables EAS.
        boolean enable = p[0].equalsIgnoreCase("on") || p[0].equals("1");
        byte[] pwd = p.length > 1 ? QuavitorReader.hexToBytes(p[1]) : null;

        reader.setEasConfiguration(pwd, enable);
        System.out.println("  EAS " + (enable ? "enabled" : "disabled") + ".");
    }

    private void doEasDetect() {
        requireConnection();
        boolean alert = reader.detectEasAlert();
        System.out.println("  EAS alert: " + (alert ? "DETECTED" : "none"));
    }

    private void doBufferGet() {
        requireConnection();
        byte[] data = reader.getBufferData();
        System.out.println("  Buffer data: " + toHex(data));
    }

    private void doBufferClear() {
        requireConnection();
        reader.clearBuffer();
        System.out.println("  Buffer cleared.");
    }

    private void doNetInfo() {
        requireConnection();
        byte[] data = reader.getNetInfo();
        System.out.println("  Network info: " + toHex(data));
    }

    private void doDeviceInfo() {
        requireConnection();
        // Tries the full device-info command first; a ReaderException from it falls back to the
        // basic command, whose own errors go to run.
        try {
            byte[] data = reader.getDeviceFullInfo();
            System.out.println("  Device full info: " + toHex(data));
        } catch (ReaderException e) {
            // Fall back to basic device info
            byte[] data = reader.getDeviceInfo();
            System.out.println("  Device info: " + toHex(data));
        }
    }

    // ========== Native-Specific ==========

    private void doRelay(String args) {
        requireConnection();
        // Relay, work mode, reboot, restore, temperature and diag all stop early on non-native
        // sessions because they call the native API directly.
        if (!reader.isNativeMode()) {
            System.out.println("  Relay control requires native mode. Use 'connect native'.");
            return;
        }
        String[] p = args.split("\\s+");
        if (p.length < 1 || p[0].isEmpty()) {
            System.out.println("  Usage: relay <open|close> [time_ms]");
            return;
        }
        // Time defaults to 0 when omitted and is passed unchanged to the relay call.
        int time = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        NativeReaderApi api = reader.getNativeApi();
        // "open" or "release" in any case releases the relay; every other word, not only "close",
        // closes it.
        if (p[0].equalsIgnoreCase("open") || p[0].equalsIgnoreCase("release")) {
            api.releaseRelay(time);
            System.out.println("  Relay opened.");
        } else {
            api.closeRelay(time);
            System.out.println("  Relay closed.");
        }
    }

    private void doWorkMode(String args) {
        requireConnection();
        if (!reader.isNativeMode()) {
            System.out.println("  Work mode requires native mode. Use 'connect native'.");
            return;
        }
        NativeReaderApi api = reader.getNativeApi();
        if (args.isEmpty()) {
            var para = api.getDevicePara();
            // Zero is shown as command mode; every non-zero stored value is shown as 1
            // (Active/Autonomous).
            System.out.println("  Work mode: " + (para.WORKMODE == 0 ? "0 (Command)" : "1 (Active/Autonomous)"));
        } else {
            // The mode number is sent as typed; the reply calls only 0 Command and any other value
            // autonomous.
            int mode = Integer.parseInt(args.trim());
            api.switchWorkMode(mode);
            System.out.println("  Work mode set to " + (mode == 0 ? "Command" : "Active/Autonomous") + ".");
        }
    }

    private void doReboot() {
        requireConnection();
        if (!reader.isNativeMode()) {
            System.out.println("  Reboot requires native mode. Use 'connect native'.");
            return;
        }
        // After the reboot call the session is torn down locally: the reader is closed and all
        // three fields cleared, so the prompt shows disconnected.
        reader.getNativeApi().reboot();
        // Device is rebooting - the connection will drop
        reader.close();
        reader = null;
        connectionInfo = "";
        cdcMode = false;
        System.out.println("  Device rebooted. Disconnected.");
        System.out.println("  Wait 3 seconds, then use 'connect native' to reconnect.");
    }

    private void doRestore() {
        requireConnection();
        if (!reader.isNativeMode()) {
            System.out.println("  Restore requires native mode. Use 'connect native'.");
            return;
        }
        NativeReaderApi api = reader.getNativeApi();

        // Read current params
        var before = api.getDevicePara();
        System.out.println("  --- Current Parameters ---");
        printParaSummary(before);

        // Fix the key settings
        before.WORKMODE = 0;     // Command mode
        before.RFIDPOWER = 17;   // Standard operating power (~17 dBm)
        before.ANT = 1;          // Antenna 1

        // Write back with individual fallbacks
        System.out.println("\n  Writing restored parameters (WORKMODE=0, RFIDPOWER=17, ANT=1)...");
        boolean setParaOk = false;
        try {
            api.setDevicePara(before);
            setParaOk = true;
            System.out.println("  SetDevicePara OK.");
        } catch (ReaderException e) {
            // If the whole-struct write fails, power and antenna are set one by one; work mode has
            // no individual command in this path.
            System.out.println("  SetDevicePara failed: " + e.getMessage());
            System.out.println("  Trying individual commands as fallback...");
            try {
                api.setRfPower(17);
                System.out.println("  SetRFPower(17) OK.");
            } catch (ReaderException e2) {
                System.out.println("  SetRFPower failed: " + e2.getMessage());
            }
            try {
                api.setAntenna(1);
                System.out.println("  SetAntenna(1) OK.");
            } catch (ReaderException e2) {
                System.out.println("  SetAntenna failed: " + e2.getMessage());
            }
        }

        // Verify
        NativeStructs.DevicePara after = null;
        try {
            // Reads the parameters again; after stays null if that read fails, and null counts as
            // not verified.
            after = api.getDevicePara();
            System.out.println("  --- After Restore ---");
            printParaSummary(after);
        } catch (ReaderException e) {
            System.out.println("  Verification read failed: " + e.getMessage());
        }

        // Verification needs all three values to match what was written, mode 0, power 17 and
        // antenna 1, with power and antenna compared as unsigned bytes.
        boolean verified = after != null
                && after.WORKMODE == 0
                && (after.RFIDPOWER & 0xFF) == 17
                && (after.ANT & 0xFF) == 1;

        if (verified) {
            System.out.println("  Restore OK. Try 'inventory' now.");
            System.out.println("  If inventory still times out, use 'reboot' then 'connect native'.");
        } else {
            // Params didn't stick - try rebooting the device to reinitialize
            System.out.println("\n  Config may not have applied. Rebooting to reinitialize...");
            // This path clears the session exactly as the reboot command does; if reboot throws,
            // close is not reached, the session fields are left as they were and only a manual
            // replug is suggested.
            try {
                api.reboot();
                reader.close();
                reader = null;
                connectionInfo = "";
                cdcMode = false;
                System.out.println("  Device rebooted.");
                System.out.println("  Wait 3 seconds, then 'connect native' and try 'restore' again.");
            } catch (Exception e2) {
                System.out.println("  Reboot also failed: " + e2.getMessage());
                System.out.println("  ** Please physically unplug and replug the USB cable. **");
                System.out.println("  Then 'connect native' and try 'restore' again.");
            }
        }
    }

    /**
     * Prints every field as unsigned 0-255; a zero WORKMODE is labelled Command and anything else
     * Autonomous.
     */
    private void printParaSummary(NativeStructs.DevicePara p) {
        System.out.printf("    WORKMODE=%d (%s)%n",
                p.WORKMODE & 0xFF, (p.WORKMODE == 0) ? "Command" : "Autonomous");
        System.out.printf("    RFIDPOWER=%d dBm%n", p.RFIDPOWER & 0xFF);
        System.out.printf("    ANT=%d%n", p.ANT & 0xFF);
        System.out.printf("    REGION=%d%n", p.REGION & 0xFF);
        System.out.printf("    RFIDPRO=%d%n", p.RFIDPRO & 0xFF);
        System.out.printf("    QVALUE=%d  SESSION=%d%n", p.QVALUE & 0xFF, p.SESSION & 0xFF);
        System.out.printf("    BUZZERTIME=%d  FILTERTIME=%d  TRIGGLETIME=%d%n",
                p.BUZZERTIME & 0xFF, p.FILTERTIME & 0xFF, p.TRIGGLETIME & 0xFF);
    }

    private void doTemperature() {
        requireConnection();
        if (!reader.isNativeMode()) {
            System.out.println("  Temperature requires native mode. Use 'connect native'.");
            return;
        }
        // The integer from the native API is printed with a C suffix and no conversion.
        int temp = reader.getNativeApi().getTemperature();
        System.out.println("  Temperature: " + temp + " C");
    }

    private void doDiag() {
        requireConnection();
        if (!reader.isNativeMode()) {
            System.out.println("  Diagnostics requires native mode.");
            return;
        }
        // Diag calls the native library functions directly with the session handle, bypassing
        // NativeReaderApi so each raw return code is printed in hex; 0 is shown as OK and anything
        // else as FAIL.
        NativeReaderApi api = reader.getNativeApi();
        CFApiLibrary lib = NativeLibLoader.load();
        long h = api.getHandle();
        System.out.println("  Handle: " + h);

        // 1. GetDevicePara
        System.out.print("  GetDevicePara:      ");
        var para = new NativeStructs.DevicePara();
        // The para filled here is reused later for the mode check, the by-value write and the
        // power warning, so all of those see the values from before any change.
        int r = lib.GetDevicePara(h, para);
        System.out.printf("0x%08X %s (WORKMODE=%d, POWER=%d)%n", r,
                r == 0 ? "OK" : "FAIL", para.WORKMODE & 0xFF, para.RFIDPOWER & 0xFF);

        // 2. GetInfo
        System.out.print("  GetInfo:            ");
        var info = new NativeStructs.DeviceInfo();
        // Firmware text is printed only when GetInfo returned 0; otherwise "?" is shown.
        r = lib.GetInfo(h, info);
        System.out.printf("0x%08X %s (fw=%s)%n", r,
                r == 0 ? "OK" : "FAIL", r == 0 ? info.getFirmwareString() : "?");

        // 3. GetRFPower
        System.out.print("  GetRFPower:         ");
        // Values come back through JNA by-reference byte holders; the second holder is required by
        // the call but never printed.
        var pw = new ByteByReference();
        var reserved = new ByteByReference();
        r = lib.GetRFPower(h, pw, reserved);
        System.out.printf("0x%08X %s (power=%d)%n", r,
                r == 0 ? "OK" : "FAIL", pw.getValue() & 0xFF);

        // 4. GetAntenna
        System.out.print("  GetAntenna:         ");
        var ant = new ByteByReference();
        r = lib.GetAntenna(h, ant);
        System.out.printf("0x%08X %s (ant=%d)%n", r,
                r == 0 ? "OK" : "FAIL", ant.getValue() & 0xFF);

        // 5. GetCoilPRM
        System.out.print("  GetCoilPRM (Q):     ");
        var q = new ByteByReference();
        var qr = new ByteByReference();
        // Only the first out-value is printed, as q.
        r = lib.GetCoilPRM(h, q, qr);
        System.out.printf("0x%08X %s (q=%d)%n", r,
                r == 0 ? "OK" : "FAIL", q.getValue() & 0xFF);

        // 6. SetDevicePara (rewrite to fix WORKMODE if needed)
        System.out.print("  SetDevicePara(ByVal):");
        // Writes parameters only when WORKMODE is non-zero. The ByValue variant passes the struct
        // by value (JNA Structure.ByValue), so every field is copied by hand; a field added to
        // DevicePara but not copied here would go out with a fresh struct's default.
        if (para.WORKMODE != 0) {
            var bv = new NativeStructs.DevicePara.ByValue();
            bv.DEVICEARRD = para.DEVICEARRD;
            bv.RFIDPRO = para.RFIDPRO;
            bv.WORKMODE = 0; // Fix: set to command mode
            bv.INTERFACE = para.INTERFACE;
            bv.BAUDRATE = para.BAUDRATE;
            bv.WGSET = para.WGSET;
            bv.ANT = para.ANT;
            bv.REGION = para.REGION;
            // The three frequency fields are two-byte arrays, copied element by element into the
            // arrays the new struct already holds.
            System.arraycopy(para.STRATFREI, 0, bv.STRATFREI, 0, 2);
            System.arraycopy(para.STRATFRED, 0, bv.STRATFRED, 0, 2);
            System.arraycopy(para.STEPFRE, 0, bv.STEPFRE, 0, 2);
            bv.CN = para.CN;
            bv.RFIDPOWER = para.RFIDPOWER;
            bv.INVENTORYAREA = para.INVENTORYAREA;
            bv.QVALUE = para.QVALUE;
            bv.SESSION = para.SESSION;
            bv.ACSADDR = para.ACSADDR;
            bv.ACSDATALEN = para.ACSDATALEN;
            bv.FILTERTIME = para.FILTERTIME;
            bv.TRIGGLETIME = para.TRIGGLETIME;
            bv.BUZZERTIME = para.BUZZERTIME;
            bv.INTENERLTIME = para.INTENERLTIME;
            r = lib.SetDevicePara(h, bv);
            System.out.printf(" 0x%08X %s (set WORKMODE=0)%n", r, r == 0 ? "OK" : "FAIL");
        } else {
            System.out.println(" SKIP (already command mode)");
        }

        // 7. InventoryContinue (start, read a tag, then stop)
        System.out.print("  InventoryContinue:  ");
        // Starts continuous inventory with arguments 0x00 and 0, then waits for one tag with 3000
        // passed to GetTagUii; a started inventory is stopped below whether or not a tag came.
        r = lib.InventoryContinue(h, (byte) 0x00, new NativeLong(0));
        System.out.printf("0x%08X %s%n", r, r == 0 ? "OK" : "FAIL");
        if (r == 0) {
            // Try GetTagUii for 3 seconds
            System.out.print("  GetTagUii (3s):     ");
            var tag = new NativeStructs.TagInfo();
            r = lib.GetTagUii(h, tag, (short) 3000);
            System.out.printf("0x%08X %s", r, r == 0 ? "OK" : "FAIL");
            if (r == 0) System.out.printf(" (epc=%s)", tag.getEpcHex());
            System.out.println();
            // Always stop after diag inventory
            lib.InventoryStop(h, (short) 10000);
        }

        // 8. Diagnosis summary
        int currentPower = para.RFIDPOWER & 0xFF;
        // Power comes from the first read at the top, so this warning reflects the state before
        // the by-value write.
        if (currentPower < 10) {
            System.out.printf("%n  !! RFIDPOWER=%d is suspiciously low (expected ~17).%n", currentPower);
            System.out.println("     Use 'restore' to fix corrupted parameters.");
        }
        // r holds the last recorded code: InventoryContinue's when it failed, otherwise
        // GetTagUii's, since InventoryStop's result is not kept. Recovery steps therefore appear
        // when the test inventory did not start or GetTagUii returned non-zero.
        if (r != 0) {
            System.out.println("\n  Suggested recovery steps:");
            System.out.println("    1. restore       (fix RFIDPOWER and WORKMODE)");
            System.out.println("    2. inventory     (test if it works)");
            System.out.println("    3. reboot        (if still failing, reboot reader)");
            System.out.println("    4. connect native (reconnect after reboot)");
        }
    }

    private void doRaw(String args) {
        requireConnection();
        // Limit 2 keeps the data part whole, so "raw 21 01 02" sends command 0x21 with the data
        // text "01 02"; hexToBytes decides how the space is handled.
        String[] p = args.split("\\s+", 2);
        if (p.length < 1 || p[0].isEmpty()) {
            System.out.println("  Usage: raw <command_hex> [data_hex]");
            return;
        }
        // The command is parsed as hex and cast to a byte, keeping only the low eight bits: "21"
        // is 0x21 and "1FF" becomes 0xFF.
        byte cmd = (byte) Integer.parseInt(p[0], 16);
        // Without data an empty array is sent, not null.
        byte[] data = p.length > 1 ? QuavitorReader.hexToBytes(p[1]) : new byte[0];

        QuavitorFrame resp = reader.rawCommand(cmd, data);
        // The response frame is printed through its toString.
        System.out.println("  Response: " + resp);
    }

    // ========== Loop Inventory ==========

    private void doLoop(String args, BufferedReader br) throws IOException {
        requireConnection();
        // Unlike monitor, each round sends an inventory command and then sleeps the full interval,
        // so one round takes the inventory time plus intervalMs.
        int intervalMs = 1000;
        if (!args.isEmpty()) {
            intervalMs = Integer.parseInt(args.trim());
        }

        System.out.println("  Continuous inventory every " + intervalMs + "ms. Press ENTER to stop.");

        // Same ENTER-to-stop helper as monitor: a daemon thread consumes the next input line and
        // interrupts this thread.
        Thread loopThread = Thread.currentThread();
        Thread stopper = new Thread(() -> {
            try {
                br.readLine();
                loopThread.interrupt();
            } catch (IOException ignored) {}
        });
        stopper.setDaemon(true);
        stopper.start();

        int round = 0;
        while (!Thread.currentThread().isInterrupted()) {
            round++;
            try {
                List<TagInfo> tags = reader.inventory();
                if (!tags.isEmpty()) {
                    System.out.printf("  [%d] %d tag(s):", round, tags.size());
                    for (TagInfo t : tags) {
                        System.out.printf(" %s(rssi=%d)", t.getEpc(), t.getRssi());
                    }
                    System.out.println();
                }
                // The sleep is where an ENTER usually lands; the catch below sets the flag again
                // after sleep cleared it, then leaves the loop, and the flag is cleared once more
                // after the loop.
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (ReaderException e) {
                // No-tag errors are not printed. Every error still waits one interval before the
                // next round.
                if (e.getErrorCode() != ErrorCode.CMD_NO_TAG) {
                    System.out.println("  Error: " + e.getMessage());
                }
                try { Thread.sleep(intervalMs); } catch (InterruptedException ie) { break; }
            }
        }
        // The stop is spent: clear the flag so that the next loop or monitor runs.
        Thread.interrupted();
        System.out.println("  Stopped.");
    }

    // ========== Helpers ==========

    private void requireConnection() {
        // Any command needing a session throws IllegalStateException here, which run reports
        // through its catch-all as "Error: Not connected. Use 'connect' first.".
        if (reader == null || !reader.isConnected()) {
            throw new IllegalStateException("Not connected. Use 'connect' first.");
        }
    }

    private MemoryBank parseBank(String s) {
        // Case-insensitive: full names, the short forms RES and USR, and the digits 0-3 map to the
        // four banks; anything else throws IllegalArgumentException, shown by run as an invalid
        // argument.
        return switch (s.toUpperCase()) {
            case "RESERVED", "RES", "0" -> MemoryBank.RESERVED;
            case "EPC", "1" -> MemoryBank.EPC;
            case "TID", "2" -> MemoryBank.TID;
            case "USER", "USR", "3" -> MemoryBank.USER;
            default -> throw new IllegalArgumentException("Unknown bank: " + s + ". Use: RESERVED, EPC, TID, USER");
        };
    }

    private static String toHex(byte[] bytes) {
        // Null and an empty array both print as (empty).
        if (bytes == null || bytes.length == 0) return "(empty)";
        var sb = new StringBuilder();
        // Each byte is masked to unsigned and padded to two uppercase digits plus a space, with
        // the trailing space trimmed at the end: {0x0A, (byte) 0xFF} gives "0A FF".
        for (byte b : bytes) sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }

    private void printBanner() {
        System.out.println("===========================================");
        System.out.println("  Quavitor UHF RFID Reader - CLI v1.1.0");
        System.out.println("  Type 'help' for available commands");
        System.out.println("===========================================");
    }

    private void doSetup() {
        var scriptName = "quavitor-setup.sh";
        // formatted fills the single %s with the script name, which is why the stat format in the
        // script is written as %%a to come out as a literal %a.
        var script = """
                #!/bin/bash
                # Quavitor UHF RFID Reader - Linux Setup Script
                # Configures udev rules and verifies dependencies for the CF-RU601 reader.
                #
                # Run with: sudo bash %s

                set -e

                RULES_FILE="/etc/udev/rules.d/99-quavitor-rfid.rules"
                VID="0483"
                PID="5750"

                echo "=== Quavitor RFID Reader - Linux Setup ==="
                echo

                # --- Check dependencies ---
                echo "[1/4] Checking dependencies..."

                MISSING=""
                if ! dpkg -s libusb-1.0-0 > /dev/null 2>&1; then
                    MISSING="$MISSING libusb-1.0-0"
                fi

                if [ -n "$MISSING" ]; then
                    echo "  Installing missing packages:$MISSING"
                    apt-get update -qq && apt-get install -y -qq $MISSING
                else
                    echo "  All dependencies installed."
                fi

                # --- Check Java ---
                echo
                echo "[2/4] Checking Java..."
                if command -v java > /dev/null 2>&1; then
                    JAVA_VER=$(java -version 2>&1 | head -1)
                    echo "  Found: $JAVA_VER"
                else
                    echo "  WARNING: Java not found. Install JDK 21+: sudo apt-get install openjdk-21-jre"
                fi

                # --- Install udev rules ---
                echo
                echo "[3/4] Configuring udev rules..."

                if [ -f "$RULES_FILE" ]; then
                    echo "  Existing rules found at $RULES_FILE:"
                    cat "$RULES_FILE" | sed 's/^/    /'
                    echo
                fi

                echo 'SUBSYSTEM=="usb", ATTRS{idVendor}=="'$VID'", ATTRS{idProduct}=="'$PID'", MODE="0666"' > "$RULES_FILE"
                echo 'SUBSYSTEM=="hidraw", ATTRS{idVendor}=="'$VID'", ATTRS{idProduct}=="'$PID'", MODE="0666"' >> "$RULES_FILE"

                echo "  Rules written to $RULES_FILE:"
                cat "$RULES_FILE" | sed 's/^/    /'

                udevadm control --reload-rules
                udevadm trigger
                echo "  udev rules reloaded."

                # --- Verify device ---
                echo
                echo "[4/4] Checking for reader device..."

                if lsusb -d $VID:$PID > /dev/null 2>&1; then
                    DEV_INFO=$(lsusb -d $VID:$PID)
                    echo "  Reader found: $DEV_INFO"

                    # Check permissions
                    BUS=$(echo "$DEV_INFO" | awk '{print $2}')
                    DEV=$(echo "$DEV_INFO" | awk '{print $4}' | tr -d :)
                    DEV_PATH="/dev/bus/usb/$BUS/$DEV"
                    PERMS=$(stat -c '%%a' "$DEV_PATH" 2>/dev/null || echo "???")
                    echo "  Device: $DEV_PATH (permissions: $PERMS)"

                    if [ "$PERMS" = "666" ]; then
                        echo "  Permissions OK."
                    else
                        echo "  NOTE: Permissions are $PERMS, expected 666."
                        echo "        Unplug and replug the reader to apply new udev rules."
                    fi
                else
                    echo "  Reader not connected. Plug it in to verify setup."
                fi

                echo
                echo "=== Setup complete ==="
                echo "If the reader was already plugged in, unplug and replug it to apply new rules."
                echo
                echo "Usage:"
                echo "  java --enable-native-access=ALL-UNNAMED -jar quavitor-reader-601-1.0.0-SNAPSHOT.jar"
                """.formatted(scriptName);

        try {
            // Files.writeString creates or truncates the file in the working directory and writes
            // UTF-8; the file is not made executable, and the printed hint runs it through bash,
            // which needs no execute bit.
            Files.writeString(Path.of(scriptName), script);
            System.out.printf("  Setup script written to: %s%n", scriptName);
            System.out.printf("  Run with: sudo bash %s%n", scriptName);
        } catch (IOException e) {
            System.out.println("  Error writing script: " + e.getMessage());
        }
    }

    private void printHelp() {
        // The closing delimiter sits on the last text line, so the text block ends without a
        // newline and println adds the only one; a new command in run needs its line here as well.
        System.out.println("""
                --- Connection ---
                  connect                    Auto-detect and connect (prefers native HID)
                  connect native             Connect via native USB HID (full cmd mode)
                  connect usb                Alias for 'connect native'
                  connect cdc [port]         Connect via CDC auto (/dev/ttyUSB0)
                  connect hid                Connect via USB HID (hid4java)
                  connect hidraw [path]      Connect via /dev/hidrawN (Linux)
                  connect serial <port> [baud]  Connect via serial port
                  connect tcp <host> [port]  Connect via TCP
                  disconnect                 Disconnect from reader
                  reconnect                  Disconnect, wait 1s, reconnect native HID
                  scan                       List available devices

                --- Reader Info ---
                  info                       Show reader information
                  device-info                Show device details
                  net-info                   Show network configuration
                  temperature                Show reader temperature

                --- Inventory ---
                  identify                   Scan tags and show EPC + TID
                  inventory                  Scan for tags (auto-adapts to mode)
                  single                     Single-tag scan
                  stream [ms]               Read tags from CDC stream (default: 2000ms)
                  monitor [ms]              Continuous tag monitoring (ENTER to stop)
                  loop [ms]                  Continuous inventory - command mode

                --- Tag Read/Write ---
                  read <bank> <addr> <words> [pwd]    Read tag memory
                  write <bank> <addr> <hex> [pwd]     Write tag memory
                  write-epc <hex> [pwd]               Write new EPC to nearest tag
                  write-epc-all <hex> [pwd]            Write new EPC to all tags (verify-retry loop)
                  write-epc-n <n> <hex> [pwd]          Write new EPC to exactly N tags (TID-verified)

                --- Configuration ---
                  power [0-30]               Get/set RF power (dBm)
                  buzzer [on|off]            Get/set buzzer state
                  frequency [region]         Get/set frequency band
                  scan-time [value]          Get/set inventory time (x100ms)
                  antenna [num]              Get/set active antenna

                --- Advanced ---
                  lock <bank> <action> [pwd] Lock tag memory
                  erase <bank> <addr> <words> [pwd]  Erase tag memory
                  kill <password_hex>        Kill (deactivate) tag permanently
                  eas <on|off> [pwd]         Configure EAS
                  eas-detect                 Detect EAS alert
                  gpio-get                   Read GPIO state
                  gpio-set <hex>             Set GPIO output
                  relay <open|close> [time]  Control relay (native mode)
                  workmode [0|1]             Get/set work mode (0=cmd, 1=auto)
                  restore                    Restore known-good params (power, mode, ant)
                  reboot                     Reboot device (native mode)
                  buffer                     Read tag buffer
                  buffer-clear               Clear tag buffer
                  raw <cmd_hex> [data_hex]   Send raw command

                --- System ---
                  setup                      Generate Linux setup script (udev rules, deps)
                  diag                       Run diagnostics

                --- General ---
                  help                       Show this help
                  quit                       Exit program

                Memory banks: RESERVED (0), EPC (1), TID (2), USER (3)
                Lock actions: UNLOCK, LOCK, PERMANENT_LOCK, PERMANENT_UNLOCK""");
    }
}
