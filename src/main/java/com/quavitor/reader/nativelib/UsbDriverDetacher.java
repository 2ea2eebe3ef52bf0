/*
 * Releases the reader's USB interfaces from any kernel driver through libusb, so that the native
 * reader library can claim them. detachAll opens a libusb context, opens the device by its vendor
 * and product IDs, checks interfaces 0 to 3 and detaches each active driver, then closes the
 * handle and the context. Every failure is logged and swallowed, so a caller never sees an
 * exception from it. libusb is loaded lazily the first time a call needs it.
 */
package com.quavitor.reader.nativelib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detaches kernel drivers from the Quavitor reader's USB interfaces using libusb,
 * so that the native library can open the device.
 *
 * <p>This is a no-op on non-Linux systems.
 */
class UsbDriverDetacher {

    private static final Logger log = LoggerFactory.getLogger(UsbDriverDetacher.class);

    /**
     * The IDs are passed to libusb as given; a value above 0x7FFF would need a negative short.
     */
    private static final short VID = 0x0483;
    private static final short PID = 0x5750;

    /** Number of USB interfaces to try detaching from. */
    private static final int NUM_INTERFACES = 4;

    /**
     * Detaches the kernel driver from all interfaces of the Quavitor
     * reader. No-op on non-Linux systems or if the device is not found.
     */
    static void detachAll() {
        // The empty default keeps toLowerCase from failing when os.name is unset.
        final String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("linux") && !os.contains("nux")) {
            log.debug("Skipping kernel driver detach on non-Linux OS: {}", os);
            return;
        }

        // Declared outside the try so the finally block can release whatever was opened before a
        // failure.
        Pointer ctx = null;
        Pointer devHandle = null;
        try {
            final PointerByReference ctxRef = new PointerByReference();
            // libusb_init returns 0 on success and fills ctxRef with the new context.
            int r = getLibUsb().libusb_init(ctxRef);
            if (r != 0) {
                log.warn("libusb_init failed: {}", r);
                return;
            }
            ctx = ctxRef.getValue();

            // libusb returns null both when no matching device exists and when it cannot be
            // opened, so the two cases are not told apart.
            devHandle = getLibUsb().libusb_open_device_with_vid_pid(ctx, VID, PID);
            if (devHandle == null) {
                log.debug("Quavitor reader not found on USB bus (VID={} PID={})",
                    String.format("%04x", VID), String.format("%04x", PID));
                return;
            }

            for (int iface = 0; iface < NUM_INTERFACES; iface++) {
                // libusb reports 1 for an active driver, 0 for none and a negative error code
                // otherwise, so only the value 1 leads to a detach.
                final int active = getLibUsb().libusb_kernel_driver_active(devHandle, iface);
                if (active == 1) {
                    r = getLibUsb().libusb_detach_kernel_driver(devHandle, iface);
                    if (r == 0) {
                        log.debug("Detached kernel driver from interface {}", iface);
                    } else {
                        // A failed detach is logged and the loop moves on to the next interface.
                        log.warn("Failed to detach kernel driver from interface {}: error {}",
                                 iface, r);
                    }
                }
            }
            log.info("Kernel drivers detached from Quavitor reader USB interfaces");

        } catch (Exception | UnsatisfiedLinkError e) {
            log.warn("Failed to detach USB kernel drivers: {}", e.getMessage());
        } finally {
            // The device handle is closed before the context is exited, because the handle belongs
            // to that context.
            if (devHandle != null) getLibUsb().libusb_close(devHandle);
            if (ctx != null) getLibUsb().libusb_exit(ctx);
        }
    }

    private static LibUsb libUsb;

    /**
     * Loads libusb once and reuses it; the first call happens only after the OS check passes.
     */
    private static LibUsb getLibUsb() {
        if (libUsb == null) {
            libUsb = Native.load("usb-1.0", LibUsb.class);
        }
        return libUsb;
    }

    /**
     * JNA binds each method to the libusb function of the same name, so the names and argument
     * types must match libusb's C signatures.
     */
    private interface LibUsb extends Library {
        int libusb_init(PointerByReference ctx);
        void libusb_exit(Pointer ctx);
        Pointer libusb_open_device_with_vid_pid(Pointer ctx, short vid, short pid);
        void libusb_close(Pointer devHandle);
        int libusb_kernel_driver_active(Pointer devHandle, int iface);
        int libusb_detach_kernel_driver(Pointer devHandle, int iface);
    }

}
