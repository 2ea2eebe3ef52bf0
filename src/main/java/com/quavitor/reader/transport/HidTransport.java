/*
 * Talks to a USB HID reader through hid4java, matching it by vendor and product ID. open() starts
 * a HidServices instance with auto-start off and takes the device with those IDs, with no
 * serial-number filter. write() sends each call as one zero-padded 64-byte report with report ID
 * 0. read() gathers whole reports into a byte buffer until it holds the requested count and keeps
 * the rest for the next call. close() releases the device and then shuts the services down.
 * listDevices() runs its own short-lived services instance to list attached devices with the
 * default IDs.
 */
package com.quavitor.reader.transport;

import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * USB HID transport for Quavitor readers.
 * Quavitor HID devices use 64-byte reports.
 *
 * Default device: VID = 0x0483, PID = 0x5750
 */
public class HidTransport implements Transport {
    private static final Logger log = LoggerFactory.getLogger(HidTransport.class);

    /**
     * These default IDs are also used by HidRawTransport.listDevices() to match sysfs entries.
     */
    public static final int QUAVITOR_VENDOR_ID = 0x0483;
    public static final int QUAVITOR_PRODUCT_ID = 0x5750;

    private static final int REPORT_SIZE = 64;
    /**
     * Passed to hid4java as its own argument, separate from the 64-byte data.
     */
    private static final byte REPORT_ID = 0x00;

    private final int vendorId;
    private final int productId;
    private final int timeoutMs;

    private HidServices hidServices;
    private HidDevice hidDevice;
    /**
     * Bytes from earlier reports that read() has not yet returned. They persist across calls on
     * the same instance.
     */
    private final ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

    public HidTransport(int vendorId, int productId, int timeoutMs) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.timeoutMs = timeoutMs;
    }

    public HidTransport(int vendorId, int productId) {
        this(vendorId, productId, 5000);
    }

    public HidTransport() {
        this(QUAVITOR_VENDOR_ID, QUAVITOR_PRODUCT_ID);
    }

    @Override
    public void open() {
        var spec = new HidServicesSpecification();
        // With auto-start off, the services run only after the explicit start() call, and that
        // call must come before the device lookup.
        spec.setAutoStart(false);
        hidServices = HidManager.getHidServices(spec);
        hidServices.start();

        // A null serial number matches any serial, so this returns one device with matching IDs.
        hidDevice = hidServices.getHidDevice(vendorId, productId, null);
        if (hidDevice == null) {
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                String.format("HID device not found: VID=0x%04X, PID=0x%04X. Check USB connection and permissions (udev rules).",
                    vendorId, productId));
        }
        log.info("Opened HID device: {} {} (path: {})",
            hidDevice.getManufacturer(), hidDevice.getProduct(), hidDevice.getPath());
    }

    @Override
    public void write(byte[] data) {
        if (hidDevice == null) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "HID device not open");
        }
        // Pad to REPORT_SIZE; hid4java puts the report ID byte in front of it
        var report = new byte[REPORT_SIZE];
        System.arraycopy(data, 0, report, 0, Math.min(data.length, REPORT_SIZE));

        log.debug("HID TX: {}", bytesToHex(data));
        // Only a negative return is treated as failure. A non-negative count is accepted as is.
        int written = hidDevice.write(report, report.length, REPORT_ID);
        if (written < 0) {
            throw new ReaderException(ErrorCode.CMD_COMM_WRITE_FAILED,
                "HID write failed: " + hidDevice.getLastErrorMessage());
        }
    }

    @Override
    public byte[] read(int length) {
        if (hidDevice == null) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "HID device not open");
        }

        // Accumulate data from HID reports until we have enough bytes
        while (readBuffer.size() < length) {
            var report = new byte[REPORT_SIZE];
            // Here a result of 0 is treated as a timeout after timeoutMs, and a negative result as
            // an error.
            int bytesRead = hidDevice.read(report, timeoutMs);
            if (bytesRead < 0) {
                throw new ReaderException(ErrorCode.CMD_COMM_READ_FAILED,
                    "HID read failed: " + hidDevice.getLastErrorMessage());
            }
            if (bytesRead == 0) {
                throw new ReaderException(ErrorCode.CMD_COMM_TIMEOUT,
                    "HID read timeout: got " + readBuffer.size() + " of " + length + " bytes");
            }
            // Whole reports are buffered. For example, a 64-byte report fetched for read(1) leaves
            // 63 bytes for the next call.
            readBuffer.write(report, 0, bytesRead);
        }

        // Extract requested length
        var buf = readBuffer.toByteArray();
        var result = new byte[length];
        // The first length bytes are returned and the rest go back into readBuffer for the next
        // read().
        System.arraycopy(buf, 0, result, 0, length);

        // Keep remaining bytes
        readBuffer.reset();
        if (buf.length > length) {
            readBuffer.write(buf, length, buf.length - length);
        }

        log.debug("HID RX: {}", bytesToHex(result));
        return result;
    }

    @Override
    public boolean isOpen() {
        return hidDevice != null;
    }

    @Override
    public void close() {
        // The device is closed before the services shut down, and both are nulled, so repeated
        // close() calls do nothing.
        if (hidDevice != null) {
            hidDevice.close();
            hidDevice = null;
            log.info("Closed HID device");
        }
        if (hidServices != null) {
            hidServices.shutdown();
            hidServices = null;
        }
    }

    /**
     * Find and list all connected Quavitor HID devices.
     */
    public static List<HidDeviceInfo> listDevices() {
        var spec = new HidServicesSpecification();
        spec.setAutoStart(false);
        // A separate services instance, independent of any open HidTransport, shut down again
        // before returning.
        var services = HidManager.getHidServices(spec);
        services.start();

        var devices = new ArrayList<HidDeviceInfo>();
        for (var dev : services.getAttachedHidDevices()) {
            // Only the default Quavitor IDs are listed, whatever IDs an instance was built with.
            if (dev.getVendorId() == QUAVITOR_VENDOR_ID && dev.getProductId() == QUAVITOR_PRODUCT_ID) {
                devices.add(new HidDeviceInfo(
                    dev.getPath(),
                    dev.getManufacturer(),
                    dev.getProduct(),
                    dev.getSerialNumber(),
                    dev.getVendorId(),
                    dev.getProductId()));
            }
        }
        services.shutdown();
        return devices;
    }

    private static String bytesToHex(byte[] bytes) {
        var sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    public record HidDeviceInfo(String path, String manufacturer, String product,
                                 String serialNumber, int vendorId, int productId) {
        @Override
        public String toString() {
            // serialNumber is held in the record but left out of this text.
            return String.format("HID[%s %s, VID=%04X, PID=%04X, path=%s]",
                manufacturer, product, vendorId, productId, path);
        }
    }
}
