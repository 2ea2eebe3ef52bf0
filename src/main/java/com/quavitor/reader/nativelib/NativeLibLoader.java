package com.quavitor.reader.nativelib;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the CFApi native library.
 *
 * <p><b>Windows:</b> bundles {@code hidapi.dll} + {@code UHFPrimeReader.dll} together.
 *
 * <p><b>Linux:</b> requires libusb-1.0 on the system. Detaches the kernel
 * drivers from the reader (see {@link UsbDriverDetacher}), pre-loads
 * {@code libhid.so} with RTLD_GLOBAL, then loads {@code libCFApi.so}.
 *
 * <p>Libraries are extracted from the classpath to a temp directory on first load.
 */
public class NativeLibLoader {

    private static final Logger log = LoggerFactory.getLogger(NativeLibLoader.class);

    private static CFApiLibrary instance;
    private static String loadError;
    private static boolean isWindows;

    /**
     * These are glibc's dlopen mode values, passed to JNA as the open flags on Linux.
     */
    private static final int RTLD_LAZY = 0x0001;
    private static final int RTLD_GLOBAL = 0x0100;

    static {
        // Read once at class initialisation, so isWindows never changes afterwards.
        String os = System.getProperty("os.name", "").toLowerCase();
        isWindows = os.contains("win");
    }

    public static boolean isWindows() {
        return isWindows;
    }

    /**
     * Loads at most once and caches the instance. Once a load fails with an Exception, the message
     * is kept and every later call rethrows it as UnsatisfiedLinkError without retrying.
     */
    public static synchronized CFApiLibrary load() {
        if (instance != null) return instance;
        if (loadError != null) throw new UnsatisfiedLinkError(loadError);

        try {
            if (isWindows) {
                instance = loadWindows();
            } else {
                instance = loadLinux();
            }
            return instance;
        } catch (Exception e) {
            loadError = "Failed to load native libraries: " + e.getMessage();
            log.error(loadError, e);
            throw new UnsatisfiedLinkError(loadError);
        }
    }

    /**
     * Load libhid.so + libCFApi.so via JNA.
     *
     * <p>libhid is pre-loaded with RTLD_GLOBAL so its symbols are visible
     * to libCFApi.so. Kernel drivers are detached from the reader's USB
     * interfaces before loading.
     */
    private static CFApiLibrary loadLinux() throws IOException {
        // Each attempt creates a fresh temp directory, so concurrent JVMs never share extracted
        // files.
        Path tempDir = Files.createTempDirectory("quavitor-native");
        // Registered before anything can fail, so a failed load leaves no directory behind.
        addCleanupHook(tempDir, "libCFApi.so", "libhid.so");
        Path hidLib = extractResource("/native/linux-x86-64/libhid.so", tempDir);
        Path cfapiLib = extractResource("/native/linux-x86-64/libCFApi.so", tempDir);

        // Pre-flight: ensure libusb-1.0 is installed on the system.
        try {
            // This check runs before detachAll, which loads the same library but only logs its
            // failures.
            NativeLibrary.getInstance("usb-1.0");
            log.debug("libusb-1.0 is available on the system");
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeException(
                "libusb-1.0 is required but not found. " +
                "Install with: sudo apt-get install libusb-1.0-0", e);
        }

        // Release the reader's USB interfaces from the kernel drivers so
        // libusb can open them.
        UsbDriverDetacher.detachAll();

        // Force RTLD_GLOBAL so libhid's symbols are visible to libCFApi.so.
        final Map<String, Object> hidOptions = new HashMap<>();
        hidOptions.put(Library.OPTION_OPEN_FLAGS, RTLD_LAZY | RTLD_GLOBAL);
        NativeLibrary.getInstance(hidLib.toAbsolutePath().toString(), hidOptions);

        log.info("Pre-loaded libhid.so (libusb backend) with RTLD_GLOBAL from {}", hidLib);

        // Loaded after libhid is globally visible, so the hid symbols libCFApi.so needs resolve
        // when it is opened.
        final CFApiLibrary lib = Native.load(cfapiLib.toAbsolutePath().toString(), CFApiLibrary.class);
        log.info("Loaded native CFApi library from {}", tempDir);

        return lib;
    }

    private static CFApiLibrary loadWindows() throws IOException {
        Path tempDir = Files.createTempDirectory("quavitor-native");
        addCleanupHook(tempDir, "UHFPrimeReader.dll", "hidapi.dll");

        Path hidLib = extractResource("/native/win-x86/hidapi.dll", tempDir);
        Path cfapiLib = extractResource("/native/win-x86/UHFPrimeReader.dll", tempDir);

        // Pre-load hidapi so it is already available when UHFPrimeReader.dll is loaded.
        System.load(hidLib.toAbsolutePath().toString());
        log.info("Pre-loaded hidapi.dll from {}", hidLib);

        final CFApiLibrary lib = Native.load(cfapiLib.toAbsolutePath().toString(), CFApiLibrary.class);
        log.info("Loaded native UHFPrimeReader library from {}", tempDir);

        return lib;
    }

    /**
     * The names must match the extracted files. If a file is left behind, the directory delete
     * fails and that IOException is ignored. The hook runs at normal JVM shutdown, not after a
     * forced kill.
     */
    private static void addCleanupHook(Path tempDir, String... files) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                for (String file : files) {
                    Files.deleteIfExists(tempDir.resolve(file));
                }
                Files.deleteIfExists(tempDir);
            } catch (IOException ignored) {
            }
        }));
    }

    /**
     * @return true if native libraries are available
     */
    public static synchronized boolean isAvailable() {
        try {
            load();
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    private static Path extractResource(String resource, Path targetDir) throws IOException {
        // The target keeps the resource's last path segment, e.g. "/native/win-x86/hidapi.dll"
        // becomes hidapi.dll. The cleanup hook names the files this way.
        String fileName = resource.substring(resource.lastIndexOf('/') + 1);
        Path target = targetDir.resolve(fileName);
        try (InputStream in = NativeLibLoader.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Native library resource not found: " + resource);
            }
            // REPLACE_EXISTING overwrites a file of the same name rather than failing.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
