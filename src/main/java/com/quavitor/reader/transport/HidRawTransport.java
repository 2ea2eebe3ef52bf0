/*
 * Talks to a USB HID reader on Linux by reading and writing its hidraw device node as plain files.
 * open() checks that the node exists, then opens one output stream and one input stream on it.
 * write() sends each call as one zero-padded 64-byte report. read() gathers reports into a byte
 * buffer until the requested count is reached and keeps any extra bytes for the next call. Each
 * report is read on a short-lived daemon thread, so a wait can end after timeoutMs, and a read
 * still pending after a timeout is picked up by the next read(). listDevices() finds matching
 * nodes by checking each sysfs entry's uevent text for the vendor and product IDs from
 * HidTransport.
 */
package com.quavitor.reader.transport;

import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux /dev/hidrawN transport for USB HID devices.
 * Sends/receives 64-byte HID reports directly via the hidraw interface.
 */
public class HidRawTransport implements Transport {
    private static final Logger log = LoggerFactory.getLogger(HidRawTransport.class);
    private static final int REPORT_SIZE = 64;

    private final String devicePath;
    private final int timeoutMs;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * Holds report bytes beyond what the last read() asked for. For example, a 64-byte report read
     * for 5 bytes leaves 59 here.
     */
    private final ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    /**
     * The report read in progress, on a thread of its own so that a wait can end after timeoutMs.
     * A read that outlives its wait stays here and the next read takes up its report.
     */
    private CompletableFuture<Integer> pendingRead;
    /**
     * The single buffer the reader thread fills. read() copies from it only after that thread's
     * future has completed, and a new thread starts only when no read is pending.
     */
    private final byte[] report = new byte[REPORT_SIZE];

    public HidRawTransport(String devicePath, int timeoutMs) {
        this.devicePath = devicePath;
        this.timeoutMs = timeoutMs;
    }

    public HidRawTransport(String devicePath) {
        this(devicePath, 5000);
    }

    @Override
    public void open() {
        try {
            // Checked before opening so a missing node gives "Device not found" instead of a
            // generic I/O message.
            if (!Files.exists(Path.of(devicePath))) {
                throw new ReaderException(ErrorCode.OPEN_FAILED,
                    "Device not found: " + devicePath);
            }
            outputStream = new FileOutputStream(devicePath);
            inputStream = new FileInputStream(devicePath);
            log.info("Opened hidraw device: {}", devicePath);
        } catch (IOException e) {
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                "Failed to open " + devicePath + ": " + e.getMessage());
        }
    }

    @Override
    public void write(byte[] data) {
        if (outputStream == null) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "HID device not open");
        }
        try {
            // This local array shadows the shared report field. Input longer than 64 bytes is cut
            // off and shorter input is zero-filled, while the log shows only the caller's bytes.
            byte[] report = new byte[REPORT_SIZE];
            System.arraycopy(data, 0, report, 0, Math.min(data.length, REPORT_SIZE));
            log.debug("HIDRAW TX: {}", bytesToHex(data));
            outputStream.write(report);
            outputStream.flush();
        } catch (IOException e) {
            throw new ReaderException(ErrorCode.CMD_COMM_WRITE_FAILED,
                "HID write failed: " + e.getMessage());
        }
    }

    @Override
    public byte[] read(int length) {
        if (inputStream == null) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "HID device not open");
        }
        try {
            while (readBuffer.size() < length) {
                if (pendingRead == null) {
                    // The future and the stream are captured in locals, so the thread completes
                    // the future it was started for even after pendingRead is cleared.
                    var pending = pendingRead = new CompletableFuture<>();
                    var in = inputStream;
                    Thread reader = new Thread(() -> {
                        try {
                            pending.complete(in.read(report));
                        } catch (IOException e) {
                            pending.completeExceptionally(e);
                        }
                    }, "hidraw-read");
                    // As a daemon, a thread stuck in a blocking read does not keep the JVM alive.
                    reader.setDaemon(true);
                    reader.start();
                }
                // This waits up to timeoutMs for a report, and on through an interrupt, which it
                // keeps for the caller. No report in that time, end of stream (-1) or an empty
                // read is reported as CMD_COMM_TIMEOUT.
                int bytesRead;
                try {
                    // orTimeout is applied to a copy, so a timeout fails only the copy.
                    // pendingRead stays incomplete and can still receive the report later.
                    bytesRead = pendingRead.copy().orTimeout(timeoutMs, TimeUnit.MILLISECONDS).join();
                } catch (CompletionException e) {
                    // On timeout pendingRead stays set and bytes already in readBuffer are kept,
                    // so the next read() waits on the same report rather than starting a second
                    // reader.
                    if (e.getCause() instanceof TimeoutException) {
                        throw new ReaderException(ErrorCode.CMD_COMM_TIMEOUT,
                            "HID read timeout: got " + readBuffer.size() + " of " + length + " bytes");
                    }
                    // On an I/O failure the pending read is dropped, so the next call starts a
                    // fresh thread. The rethrown IOException becomes CMD_COMM_READ_FAILED below.
                    pendingRead = null;
                    throw new IOException(e.getCause().getMessage(), e.getCause());
                }
                pendingRead = null;
                if (bytesRead <= 0) {
                    throw new ReaderException(ErrorCode.CMD_COMM_TIMEOUT,
                        "HID read returned " + bytesRead + " bytes");
                }
                // The whole report is appended, so more bytes than requested may arrive and be
                // kept for later calls.
                readBuffer.write(report, 0, bytesRead);
            }

            byte[] buffered = readBuffer.toByteArray();
            byte[] result = new byte[length];
            // Example: 64 buffered bytes and length 10 return the first 10 bytes and put the other
            // 54 back into readBuffer.
            System.arraycopy(buffered, 0, result, 0, length);

            readBuffer.reset();
            if (buffered.length > length) {
                readBuffer.write(buffered, length, buffered.length - length);
            }

            log.debug("HIDRAW RX: {}", bytesToHex(result));
            return result;
        } catch (IOException e) {
            throw new ReaderException(ErrorCode.CMD_COMM_READ_FAILED,
                "HID read failed: " + e.getMessage());
        }
    }

    @Override
    public boolean isOpen() {
        // Only the output stream is checked, which open() sets first and close() clears.
        return outputStream != null;
    }

    @Override
    public void close() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            log.info("Closed hidraw device: {}", devicePath);
        } catch (IOException e) {
            log.warn("Error closing hidraw device: {}", e.getMessage());
        }
    }

    /**
     * Find Quavitor HID devices by scanning /sys/class/hidraw/
     * @return array of hidraw device paths (e.g. "/dev/hidraw0")
     */
    public static String[] listDevices() {
        try {
            // Each /sys/class/hidraw entry is kept only if its device/uevent text contains both
            // "0483" and "5750", the %04X forms of the HidTransport IDs. Entries whose uevent
            // cannot be read are skipped, and a failure to list the directory gives an empty
            // array.
            return Files.list(Path.of("/sys/class/hidraw"))
                .filter(p -> {
                    try {
                        String uevent = Files.readString(p.resolve("device/uevent"));
                        return uevent.contains(String.format("%04X", HidTransport.QUAVITOR_VENDOR_ID))
                            && uevent.contains(String.format("%04X", HidTransport.QUAVITOR_PRODUCT_ID));
                    } catch (IOException e) {
                        return false;
                    }
                })
                .map(p -> "/dev/" + p.getFileName().toString())
                .sorted()
                .toArray(String[]::new);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Uppercase hex separated by spaces, used only in debug logs. The trailing space is trimmed.
     */
    private static String bytesToHex(byte[] bytes) {
        var sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }
}
