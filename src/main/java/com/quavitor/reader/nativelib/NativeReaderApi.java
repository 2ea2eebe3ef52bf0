package com.quavitor.reader.nativelib;

import com.quavitor.reader.model.LockAction;
import com.quavitor.reader.model.MemoryBank;
import com.quavitor.reader.model.ReaderInfo;
import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.LongByReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native reader API via libCFApi.
 *
 * When connecting over HID, the reader's parameters are read and, if the
 * device is in autonomous/active mode (WORKMODE != 0), it is switched to
 * command mode (0). We handle this by:
 * 1. Opening HID and reading params via libCFApi
 * 2. Checking WORKMODE — if non-zero (autonomous/active), switching to command mode (0)
 * 3. Caching readable params for subsequent use
 */
public class NativeReaderApi implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(NativeReaderApi.class);

    private final CFApiLibrary lib;
    /**
     * 0 means not connected; requireConnection() and isConnected() test exactly that.
     */
    private long hComm;
    private String connectionType;

    // ── Cached state read on connect ───────────────────────────
    private NativeStructs.DevicePara cachedPara;
    private NativeStructs.DeviceInfo cachedInfo;
    /**
     * Set only by a successful switch in connectHid; cleared only by reboot().
     */
    private boolean modeWasSwitched;

    public NativeReaderApi() {
        this.lib = NativeLibLoader.load();
    }

    // ── Connection ──────────────────────────────────────────────

    /**
     * Connect via native libCFApi USB HID to the first reader found.
     */
    public void connectHid() {
        int count = lib.CFHid_GetUsbCount();
        if (count <= 0) {
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                    "No USB HID reader found. Check USB connection.");
        }
        // The count only confirms that some reader exists; index 0 is always opened.
        connectHid((short) 0);
    }

    public void connectHid(short index) {
        LongByReference hRef = new LongByReference();
        int result = lib.OpenHidConnection(hRef, index);
        // This throws on open failure before any field is changed.
        checkResult(result, "OpenHidConnection");
        this.hComm = hRef.getValue();
        // switchWorkMode() compares this exact string to decide whether to reopen HID.
        this.connectionType = "native-hid";
        log.info("Connected via native HID, handle={}", hComm);

        // ── AUTONOMOUS MODE WORKAROUND ────────────────────────
        // Strategy:
        //   1. Try to read params (double-read for stale USB data)
        //   2. If that fails, close/reopen HID and retry
        //   3. If WORKMODE is non-zero, switch to command mode and reopen
        try {
            boolean readOk = readDeviceParamsWithRetry(index);

            // Only a successful read is trusted. If every read failed, cachedPara is not updated
            // and the mode is left as is.
            if (readOk && cachedPara.WORKMODE != 0) {
                log.info("Autonomous mode detected, switching to command mode...");
                // The cached struct is changed first because SetDevicePara writes the whole
                // struct.
                cachedPara.WORKMODE = 0;
                int swResult = lib.SetDevicePara(hComm, cachedPara.toByValue());
                if (swResult == 0) {
                    log.info("Switched to command mode successfully");
                    // Reopen after mode change
                    modeWasSwitched = true;
                    // The handle is reopened after the mode change and params are re-read on the
                    // new handle, so cachedPara shows the new mode.
                    reopenHid(index, 500);
                    // Re-read params in new mode
                    readDeviceParamsDoubleRead();
                } else {
                    log.warn("Failed to switch work mode: 0x{}",
                            String.format("%08X", swResult));
                    // On failure 1 is recorded, not the value read, so isAutonomousMode() still
                    // reports true.
                    cachedPara.WORKMODE = 1;
                }
            }

            // Cache device info
            cachedInfo = new NativeStructs.DeviceInfo();
            // This is read after any reopen so it comes from the current handle. A failure leaves
            // cachedInfo null, and getDeviceInfo() then has no fallback.
            result = lib.GetInfo(hComm, cachedInfo);
            if (result != 0) cachedInfo = null;

            if (cachedPara != null) {
                log.info("Reader firmware={}, workmode={}, power={}",
                        cachedInfo != null ? cachedInfo.getFirmwareString() : "?",
                        cachedPara.WORKMODE,
                        cachedPara.RFIDPOWER & 0xFF);
            }
        } catch (Exception e) {
            // Caching problems are only logged; the HID connection stays open and connectHid
            // returns normally.
            log.warn("Failed to cache device info on connect: {}", e.getMessage());
        }
        // A reopen above (retry or mode switch) that failed leaves no handle to work with.
        if (hComm == 0) {
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                    "Failed to reopen HID. Power cycle the reader and reconnect.");
        }
    }

    /**
     * Read device params with timeout recovery.
     *
     * If reading fails, the HID handle is closed and reopened (up to two
     * times, with increasing delays) before reading again.
     *
     * Returns true if GetDevicePara succeeded, false
     * if all retries failed and we couldn't read WORKMODE.
     */
    private boolean readDeviceParamsWithRetry(short index) {
        // First attempt: double-read (discards one queued response for stale USB data)
        boolean readOk = readDeviceParamsDoubleRead();
        if (readOk) return true;

        // Both reads failed — close, reopen, and try once more
        log.warn("Initial reads timed out — USB may be stale. Attempting close/reopen recovery...");
        // Delays grow from 1000 to 2000 ms. A failed reopen leaves hComm 0, which skips the read
        // and the third attempt.
        reopenHid(index, 1000);
        if (hComm != 0) {
            readOk = readDeviceParamsDoubleRead();
        }

        if (!readOk && hComm != 0) {
            // Third attempt: one more close/reopen cycle with longer delay
            log.warn("Second attempt failed. Trying once more with longer delay...");
            reopenHid(index, 2000);
            if (hComm != 0) {
                readOk = readDeviceParamsDoubleRead();
            }
        }

        if (!readOk) {
            log.error("All read attempts failed. Reader may need physical power cycle.");
        }
        return readOk;
    }

    /**
     * Perform two sequential GetDevicePara reads and use the second (most recent).
     * Returns true if at least one read succeeded.
     */
    private boolean readDeviceParamsDoubleRead() {
        NativeStructs.DevicePara firstRead = new NativeStructs.DevicePara();
        int r1 = lib.GetDevicePara(hComm, firstRead);

        NativeStructs.DevicePara secondRead = new NativeStructs.DevicePara();
        int r2 = lib.GetDevicePara(hComm, secondRead);

        // The second reply is preferred; the first is kept only when the second failed.
        if (r2 == 0) {
            cachedPara = secondRead;
        } else if (r1 == 0) {
            cachedPara = firstRead;
        } else {
            // Neither struct was filled in, so cachedPara keeps its last good read (or null) and
            // the failure is signalled.
            log.warn("Both GetDevicePara reads failed: r1=0x{}, r2=0x{}",
                    String.format("%08X", r1), String.format("%08X", r2));
            return false;
        }

        log.info("Device params: workmode={}, power={} (r1=0x{}, r2=0x{})",
                cachedPara.WORKMODE, cachedPara.RFIDPOWER & 0xFF,
                String.format("%08X", r1), String.format("%08X", r2));
        return true;
    }

    /**
     * Close the current HID handle, wait, and reopen it.
     * On failure the handle is left at 0.
     */
    private void reopenHid(short index, int delayBeforeReopenMs) {
        log.info("Closing HID handle for reconnect...");
        // hComm goes to 0 before the wait, so isConnected() is false during the delay and stays
        // false if reopening fails. requireConnection() then throws.
        if (hComm != 0) {
            lib.CloseDevice(hComm);
            hComm = 0;
        }

        sleepQuietly(delayBeforeReopenMs);

        LongByReference hRef = new LongByReference();
        int result = lib.OpenHidConnection(hRef, index);
        if (result == 0) {
            hComm = hRef.getValue();
            log.info("Reopened HID connection, new handle={}", hComm);
            // Allow state to stabilize before first command
            sleepQuietly(200);
        } else {
            log.warn("Failed to reopen HID: 0x{}. Reader may need power cycle.",
                    String.format("%08X", result));
            hComm = 0;
        }
    }

    private void sleepQuietly(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored so callers can still see it; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Connect via native libCFApi serial port.
     */
    public void connectSerial(String port, int baudRate) {
        // Serial and TCP connects read no params, so cachedPara stays as it was until
        // getDevicePara() succeeds.
        LongByReference hRef = new LongByReference();
        int result = lib.OpenDevice(hRef, port, baudRate);
        checkResult(result, "OpenDevice");
        this.hComm = hRef.getValue();
        this.connectionType = "native-serial:" + port;
        log.info("Connected via native serial: {} @ {}", port, baudRate);
    }

    /**
     * Connect via native libCFApi TCP.
     */
    public void connectTcp(String ip, int port, int timeoutMs) {
        LongByReference hRef = new LongByReference();
        // (short) port keeps the low 16 bits, so ports up to 65535 keep their bit pattern.
        int result = lib.OpenNetConnection(hRef, ip, (short) port,
                new NativeLong(timeoutMs));
        checkResult(result, "OpenNetConnection");
        this.hComm = hRef.getValue();
        this.connectionType = "native-tcp:" + ip + ":" + port;
        log.info("Connected via native TCP: {}:{}", ip, port);
    }

    /**
     * Check if currently connected.
     */
    public boolean isConnected() {
        return hComm != 0;
    }

    /**
     * Get the connection type string.
     */
    public String getConnectionType() {
        return connectionType;
    }

    /**
     * Get the raw handle (for advanced use).
     */
    public long getHandle() {
        return hComm;
    }

    /**
     * Disconnect from the reader.
     */
    @Override
    public void close() {
        // A second call does nothing. cachedPara, cachedInfo and modeWasSwitched are kept, unlike
        // in reboot().
        if (hComm != 0) {
            lib.CloseDevice(hComm);
            log.info("Disconnected native reader, handle={}", hComm);
            hComm = 0;
            connectionType = null;
        }
    }

    // ── Cached Device State ─────────────────────────────────────

    /** Get the cached device parameters. */
    public NativeStructs.DevicePara getCachedPara() {
        // This returns the live cached object. Changes made to it go out with later SetDevicePara
        // calls from this class.
        return cachedPara;
    }

    /** Get the cached device info (read on connect). */
    public NativeStructs.DeviceInfo getCachedInfo() {
        return cachedInfo;
    }

    // ── Work Mode ───────────────────────────────────────────────

    /**
     * Switch device work mode via libCFApi.
     * Mode 0 = Command, Mode 1 = Active/Autonomous.
     *
     * When called with just mode (defaults to hidIndex 0), prefer the
     * overload that specifies the HID index for proper reconnection.
     */
    public void switchWorkMode(int mode, short hidIndex) {
        requireConnection();
        if (cachedPara == null) {
            throw new ReaderException(ErrorCode.DLL_INNER_ERROR,
                    "No cached parameters. Cannot switch work mode.");
        }
        // oldMode is a signed byte compared with an int; modes 0 and 1 compare as expected.
        byte oldMode = cachedPara.WORKMODE;
        // The cache is updated before the write because SetDevicePara sends the whole cached
        // struct.
        cachedPara.WORKMODE = (byte) mode;
        int result = lib.SetDevicePara(hComm, cachedPara.toByValue());
        // A rejected mode is taken back out of the cache.
        if (result != 0) cachedPara.WORKMODE = oldMode;
        checkResult(result, "SetDevicePara (workmode)");
        log.info("Work mode set to {}", mode == 0 ? "Command" : "Active/Autonomous");

        // Reopen HID after a mode change
        if (oldMode != mode && "native-hid".equals(connectionType)) {
            // The reopen happens only for HID and only when the mode actually changed; serial and
            // TCP keep their handle.
            log.info("Reconnecting HID after work mode change...");
            reopenHid(hidIndex, 500);
            if (hComm != 0) {
                readDeviceParamsDoubleRead();
            }
        }
    }

    public void switchWorkMode(int mode) {
        switchWorkMode(mode, (short) 0);
    }

    /** Check if the device is in autonomous/active mode (WORKMODE != 0). */
    public boolean isAutonomousMode() {
        // This reflects the cache only, with no device query. It is false when no params were
        // cached.
        return cachedPara != null && cachedPara.WORKMODE != 0;
    }

    /** Check if the mode was auto-switched during connect. */
    public boolean wasModeAutoSwitched() {
        return modeWasSwitched;
    }

    // ── Native USB HID (connection-independent) ──────────────────

    /** Get number of USB HID readers connected. */
    public int getUsbDeviceCount() {
        return lib.CFHid_GetUsbCount();
    }

    /** Get USB device info string for a given index (0-based). */
    public String getUsbDeviceInfo(int index) {
        byte[] info = new byte[256];
        int result = lib.CFHid_GetUsbInfo((short) index, info);
        if (result != 0) return null;
        return NativeStructs.trimNullBytes(info);
    }

    public List<String> listUsbDevices() {
        List<String> devices = new ArrayList<>();
        int count = getUsbDeviceCount();
        // Indices that fail are skipped, so a list position need not match the index passed to
        // connectHid(short).
        for (int i = 0; i < count; i++) {
            String info = getUsbDeviceInfo(i);
            if (info != null) devices.add(info);
        }
        return devices;
    }

    // ── Device Info ─────────────────────────────────────────────

    /** Get device info. Falls back to cached data. */
    public NativeStructs.DeviceInfo getDeviceInfo() {
        requireConnection();
        NativeStructs.DeviceInfo info = new NativeStructs.DeviceInfo();
        int result = lib.GetInfo(hComm, info);
        // This falls back only when a cached copy exists; otherwise the failure throws. A success
        // replaces the cache.
        if (result != 0 && cachedInfo != null) {
            log.debug("GetInfo failed, using cached data");
            return cachedInfo;
        }
        checkResult(result, "GetInfo");
        cachedInfo = info;
        return info;
    }

    /** Get full device info. */
    public NativeStructs.DeviceFullInfo getDeviceFullInfo() {
        requireConnection();
        NativeStructs.DeviceFullInfo info = new NativeStructs.DeviceFullInfo();
        int result = lib.GetDeviceInfo(hComm, info);
        checkResult(result, "GetDeviceInfo");
        return info;
    }

    /** Get device parameters. Falls back to cached data. */
    public NativeStructs.DevicePara getDevicePara() {
        requireConnection();
        NativeStructs.DevicePara para = new NativeStructs.DevicePara();
        int result = lib.GetDevicePara(hComm, para);
        if (result != 0 && cachedPara != null) {
            log.debug("GetDevicePara failed, using cached data");
            return cachedPara;
        }
        checkResult(result, "GetDevicePara");
        cachedPara = para;
        return para;
    }

    /** Write device parameters. */
    public void setDevicePara(NativeStructs.DevicePara para) {
        requireConnection();
        int result = lib.SetDevicePara(hComm, para.toByValue());
        checkResult(result, "SetDevicePara");
    }

    /** Get reader info (combined firmware, RF, regions, etc.). */
    public ReaderInfo getReaderInfo() {
        // Either call may return cached data when the device read fails.
        NativeStructs.DevicePara para = getDevicePara();
        NativeStructs.DeviceInfo info = getDeviceInfo();

        String firmware = info.getFirmwareString();
        // & 0xFF reads each byte as unsigned 0..255.
        int power = para.RFIDPOWER & 0xFF;
        int region = para.REGION & 0xFF;
        int antenna = para.ANT & 0xFF;

        // The literal 0, 0 and false arguments are fixed values, not read from the device.
        return new ReaderInfo(firmware,
                0,
                para.RFIDPRO & 0xFF,
                region, power,
                0,
                antenna, false,
                para.DEVICEARRD & 0xFF);
    }

    // ── RF Power ────────────────────────────────────────────────

    /** Get RF power level. */
    public int getRfPower() {
        requireConnection();
        ByteByReference power = new ByteByReference();
        ByteByReference reserved = new ByteByReference();
        int result = lib.GetRFPower(hComm, power, reserved);
        checkResult(result, "GetRFPower");
        return power.getValue() & 0xFF;
    }

    /** Set RF power level. */
    public void setRfPower(int power) {
        requireConnection();
        // power is cast to byte, so only the low 8 bits reach the device; 256 becomes 0.
        int result = lib.SetRFPower(hComm, (byte) power, (byte) 0);
        checkResult(result, "SetRFPower");
    }

    // ── Frequency ───────────────────────────────────────────────

    /** Get frequency settings. */
    public NativeStructs.FreqInfo getFreq() {
        requireConnection();
        NativeStructs.FreqInfo info = new NativeStructs.FreqInfo();
        int result = lib.GetFreq(hComm, info);
        checkResult(result, "GetFreq");
        return info;
    }

    /** Set frequency configuration. */
    public void setFreq(NativeStructs.FreqInfo info) {
        requireConnection();
        int result = lib.SetFreq(hComm, info);
        checkResult(result, "SetFreq");
    }

    // ── Antenna ─────────────────────────────────────────────────

    /** Get current antenna number. */
    public int getAntenna() {
        requireConnection();
        ByteByReference ant = new ByteByReference();
        int result = lib.GetAntenna(hComm, ant);
        checkResult(result, "GetAntenna");
        return ant.getValue() & 0xFF;
    }

    /** Set antenna number. */
    public void setAntenna(int antenna) {
        requireConnection();
        // The antenna is passed as a one-byte array holding its low 8 bits.
        int result = lib.SetAntenna(hComm, new byte[]{(byte) antenna});
        checkResult(result, "SetAntenna");
    }

    // ── Temperature ─────────────────────────────────────────────

    /** Get reader temperature. */
    public int getTemperature() {
        requireConnection();
        ByteByReference temp = new ByteByReference();
        ByteByReference limit = new ByteByReference();
        // limit is read but not returned.
        int result = lib.GetTemperature(hComm, temp, limit);
        checkResult(result, "GetTemperature");
        return temp.getValue() & 0xFF;
    }

    // ── Coil/Q-value ────────────────────────────────────────────

    /** Get Q value. */
    public int getQValue() {
        requireConnection();
        ByteByReference q = new ByteByReference();
        ByteByReference reserved = new ByteByReference();
        int result = lib.GetCoilPRM(hComm, q, reserved);
        checkResult(result, "GetCoilPRM");
        return q.getValue() & 0xFF;
    }

    /** Set Q value. */
    public void setQValue(int qVal) {
        requireConnection();
        int result = lib.SetCoilPRM(hComm, (byte) qVal, (byte) 0);
        checkResult(result, "SetCoilPRM");
    }

    // ── Inventory (Native) ──────────────────────────────────────

    public void startInventory() {
        requireConnection();
        int result = lib.InventoryContinue(hComm, (byte) 0, new NativeLong(0));
        checkResult(result, "InventoryContinue");
    }

    /** Get the next tag from the inventory stream, or null if none arrived. */
    public NativeStructs.TagInfo getNextTag(int timeoutMs) {
        requireConnection();
        NativeStructs.TagInfo tag = new NativeStructs.TagInfo();
        // timeoutMs is cast to short, so values above 32767 wrap. The loops in this class pass at
        // most 3000.
        int result = lib.GetTagUii(hComm, tag, (short) timeoutMs);
        // No tag, no tag response and a parameter error end the stream with null instead of
        // throwing. Every loop here stops on null.
        if (result == CFApiLibrary.STAT_CMD_INVENTORY_STOP || result == CFApiLibrary.STAT_CMD_TAG_NO_RESP
                || result == CFApiLibrary.STAT_CMD_PARAM_ERR) return null;
        checkResult(result, "GetTagUii");
        return tag;
    }

    /** Stop inventory. */
    public void stopInventory() {
        requireConnection();
        int result = lib.InventoryStop(hComm, (short) 500);
        // Failures are logged, never thrown, so this can run in finally blocks.
        if (result != 0) {
            log.debug("InventoryStop returned: 0x{}", String.format("%08X", result));
        }
    }

    /** Full inventory cycle: start, collect tags for given duration, stop, return list. */
    public List<TagInfo> inventory(int durationMs) {
        // Keyed by EPC. Order is by first sighting, but put replaces the value, so each entry
        // holds the latest antenna and RSSI seen for that EPC.
        Map<String, TagInfo> tagMap = new LinkedHashMap<>();

        startInventory();
        long deadline = System.currentTimeMillis() + durationMs;
        try {
            while (System.currentTimeMillis() < deadline) {
                int remaining = (int) (deadline - System.currentTimeMillis());
                if (remaining <= 0) break;
                // Each wait is capped at 3000 ms for the short timeout. A null ends the scan
                // before the deadline.
                NativeStructs.TagInfo nTag = getNextTag(Math.min(remaining, 3000));
                if (nTag == null) break;

                String epc = nTag.getEpcHex();
                if (!epc.isEmpty()) {
                    TagInfo tag = new TagInfo(
                            epc,
                            nTag.antenna & 0xFF,
                            nTag.getRssiDbm(),
                            nTag.codeLen & 0xFF
                    );
                    tagMap.put(epc, tag);
                }
            }
        } finally {
            // stopInventory never throws, so it cannot hide an exception from the loop.
            stopInventory();
        }

        return new ArrayList<>(tagMap.values());
    }

    /** Inventory with default 3-second scan duration. */
    public List<TagInfo> inventory() {
        return inventory(3000);
    }

    /**
     * Fast inventory that returns after maxMs or when no new EPC is found for quietMs.
     *
     * @param maxMs      hard ceiling for the scan duration
     * @param quietMs    stop if no new EPCs are found for this many ms
     */
    public List<TagInfo> inventoryQuick(int maxMs, int quietMs) {
        // Unlike inventory(), the first reading of each EPC is kept. Repeats neither overwrite it
        // nor restart the quiet window.
        Map<String, TagInfo> tagMap = new LinkedHashMap<>();

        startInventory();
        long deadline = System.currentTimeMillis() + maxMs;
        long lastNewEpcTime = System.currentTimeMillis();
        try {
            while (System.currentTimeMillis() < deadline) {
                // Stop if no new EPCs appeared recently
                long now = System.currentTimeMillis();
                if (now - lastNewEpcTime > quietMs) break;
                int remaining = (int) (deadline - now);
                if (remaining <= 0) break;
                // The wait lasts only until the quiet window would expire. With quietMs 200, 150
                // ms since the last new EPC and 900 ms left, the timeout is 50.
                int timeout = Math.min(remaining, (int) (quietMs - (now - lastNewEpcTime)));
                if (timeout <= 0) break;

                NativeStructs.TagInfo nTag = getNextTag(timeout);
                // A single empty wait ends the scan. Since lastNewEpcTime starts at the call time,
                // quietMs also bounds the wait for the very first tag.
                if (nTag == null) break;

                String epc = nTag.getEpcHex();
                if (!epc.isEmpty() && !tagMap.containsKey(epc)) {
                    tagMap.put(epc, new TagInfo(
                            epc,
                            nTag.antenna & 0xFF,
                            nTag.getRssiDbm(),
                            nTag.codeLen & 0xFF
                    ));
                    lastNewEpcTime = System.currentTimeMillis();
                }
            }
        } finally {
            stopInventory();
        }

        return new ArrayList<>(tagMap.values());
    }

    // ── Tag Identification (EPC + TID) ──────────────────────────

    /**
     * Identify all tags in RF field: enumerate every unique EPC AND read its TID.
     *
     * Strategy:
     *   1. Quick inventory to get a list of all EPCs
     *   2. If at most one EPC: set Select mask to that EPC and cycle ReadTag until
     *      no new TID appears
     *   3. If multiple EPCs: cycle ReadTag to collect TIDs, then match TIDs to EPCs
     *      using SelectOrSort masks + quick inventory
     *
     * @param maxTidsPerEpc  maximum distinct TIDs to read per EPC
     * @return list of TagInfo with EPC and, where readable, TID populated
     */
    public List<TagInfo> identifyTags(int maxTidsPerEpc) {
        long t0 = System.currentTimeMillis();

        // Step 1: get a quick list of all EPCs in the field
        List<TagInfo> epcs = inventoryQuick(1500, 200);
        log.debug("identifyTags: inventoryQuick found {} EPCs in {}ms", epcs.size(), System.currentTimeMillis() - t0);

        List<TagInfo> result;

        // Zero EPCs also take this branch and yield an empty list.
        if (epcs.size() <= 1) {
            result = identifyTagsSameEpc(epcs, maxTidsPerEpc, t0);
        } else {
            result = identifyTagsMultiEpc(epcs, t0);
        }

        log.info("identifyTags: {} physical tags in {}ms", result.size(), System.currentTimeMillis() - t0);
        return result;
    }

    /**
     * Handle the case of exactly 0 or 1 EPC in the field.
     */
    private List<TagInfo> identifyTagsSameEpc(List<TagInfo> epcs, int maxTidsPerEpc, long t0) {
        // An empty list gives an empty result. There is one entry per distinct TID, all sharing
        // the EPC, or one null-TID entry when nothing was read. TID order follows the HashSet and
        // is unspecified.
        List<TagInfo> result = new ArrayList<>();

        for (TagInfo epcTag : epcs) {
            String epc = epcTag.getEpc();
            Set<String> tids = new HashSet<>();

            // Set mask to this EPC — cycle reads until no new TID appears
            int consecutiveKnown = 0;
            setSelectMaskForEpc(epc);

            // Up to 20 reads. It stops after 8 reads in a row with no new TID (failures count
            // too), or on reaching maxTidsPerEpc; a value of 1 or less stops at the first TID.
            for (int i = 0; i < 20 && consecutiveKnown < 8; i++) {
                String tid;
                try {
                    tid = readTidWithCurrentMask();
                } catch (Exception e) {
                    log.debug("TID read attempt {} failed: {}", i, e.getMessage());
                    consecutiveKnown++;
                    continue;
                }

                if (tids.add(tid)) {
                    consecutiveKnown = 0;
                    if (tids.size() >= maxTidsPerEpc) break;
                } else {
                    consecutiveKnown++;
                }
            }

            // epc.length() / 2 is the EPC byte length; 24 hex digits give 12.
            if (tids.isEmpty()) {
                result.add(new TagInfo(epc, epcTag.getAntenna(), epcTag.getRssi(),
                        epc.length() / 2, null));
            } else {
                for (String tid : tids) {
                    result.add(new TagInfo(epc, epcTag.getAntenna(), epcTag.getRssi(),
                            epc.length() / 2, tid));
                }
            }
            log.debug("identifyTags (same-EPC): epc={} tids={} ({}ms)", epc, tids, System.currentTimeMillis() - t0);
        }
        return result;
    }

    /**
     * Handle the case of multiple distinct EPCs in the field.
     *
     * Strategy:
     *   1. Set Select mask to the first EPC and cycle ReadTag to collect distinct TIDs
     *   2. For each TID, set a SelectOrSort mask matching it and do a quick inventory;
     *      the first unmapped EPC that is absent is mapped to that TID
     *   3. Any TIDs still unmatched get assigned the remaining unmatched EPCs
     */
    private List<TagInfo> identifyTagsMultiEpc(List<TagInfo> epcs, long t0) {
        // Only the first EPC gets a select mask for the TID sweep. A TID is tied to an EPC by
        // seeing which EPC drops out of an inventory run under that TID's mask. The result holds
        // one entry per mapped TID plus one null-TID entry per EPC left unmapped. TIDs beyond the
        // number of EPCs get no entry.
        Map<String, String> tidToEpc = new LinkedHashMap<>();

        // Step 1: set mask for the first EPC and cycle reads to collect TIDs
        setSelectMaskForEpc(epcs.get(0).getEpc());
        Set<String> allTids = new HashSet<>();
        int consecutiveKnown = 0;
        // Up to 30 reads. It stops after 10 reads in a row with no new TID (failures count too),
        // or once there are as many TIDs as EPCs.
        for (int i = 0; i < 30 && consecutiveKnown < 10; i++) {
            String tid;
            try {
                tid = readTidWithCurrentMask();
            } catch (Exception e) {
                consecutiveKnown++;
                continue;
            }
            if (allTids.add(tid)) {
                consecutiveKnown = 0;
                if (allTids.size() >= epcs.size()) break;
            } else {
                consecutiveKnown++;
            }
        }
        log.debug("identifyTags (multi-EPC): collected {} TIDs ({}ms)", allTids.size(), System.currentTimeMillis() - t0);

        // Step 2: match TIDs to EPCs using a per-TID mask + quick inventory
        Set<String> unmappedEpcs = new LinkedHashSet<>();
        // EPCs are compared upper-cased because inventory runs may report a different hex case.
        // Results below still use the original spelling.
        for (TagInfo e : epcs) unmappedEpcs.add(e.getEpc().toUpperCase());

        List<String> tidList = new ArrayList<>(allTids);
        // This runs while more than one EPC is unmapped. The last one is left for step 3, where
        // elimination decides it without another inventory.
        try {
            for (int i = 0; i < tidList.size() && unmappedEpcs.size() > 1; i++) {
                String tid = tidList.get(i);
                byte[] tidBytes = hexToBytes(tid);

                // SelectOrSort mask for this specific TID
                NativeStructs.SelectSortParam param = new NativeStructs.SelectSortParam();
                param.target = 0x04;
                param.action = 0x04;
                param.membank = MemoryBank.TID.toByte();
                param.m_ptr = 0x00;
                // Same 248-bit / 31-byte cap as the copy below; a 12-byte TID gives a 96-bit mask.
                param.len = (byte) Math.min(tidBytes.length * 8, 248);
                System.arraycopy(tidBytes, 0, param.mask, 0, Math.min(tidBytes.length, 31));
                int r = lib.SelectOrSortSet(hComm, (byte) 0, param);
                if (r != 0) log.debug("identifyTags: SelectOrSortSet returned 0x{}", String.format("%08X", r));

                // Quick inventory to see which EPCs are present under this mask
                List<TagInfo> remaining = inventoryQuick(1000, 200);
                Set<String> remainingEpcs = new HashSet<>();
                for (TagInfo t : remaining) remainingEpcs.add(t.getEpc().toUpperCase());

                // The first unmapped EPC that isn't present is mapped to this TID
                for (String epc : new ArrayList<>(unmappedEpcs)) {
                    if (!remainingEpcs.contains(epc)) {
                        tidToEpc.put(tid, epc);
                        unmappedEpcs.remove(epc);
                        log.debug("identifyTags: mapped tid={} -> epc={} ({}ms)", tid, epc, System.currentTimeMillis() - t0);
                        break;
                    }
                }
            }
        } finally {
            // Clear the SelectOrSort rules, after a failure too
            clearSelectOrSort();
        }

        // Step 3: any remaining unmatched TIDs get the remaining EPCs
        for (String tid : tidList) {
            // Leftover TIDs take leftover EPCs in the original inventory order. Once EPCs run out,
            // extra TIDs stay unmapped and produce no result entry.
            if (tidToEpc.containsKey(tid)) continue;
            if (unmappedEpcs.isEmpty()) break;
            String epc = unmappedEpcs.iterator().next();
            tidToEpc.put(tid, epc);
            unmappedEpcs.remove(epc);
            log.debug("identifyTags: mapped tid={} -> epc={} (last, {}ms)", tid, epc, System.currentTimeMillis() - t0);
        }

        // Build result
        Map<String, TagInfo> epcToBase = new LinkedHashMap<>();
        for (TagInfo e : epcs) epcToBase.put(e.getEpc().toUpperCase(), e);

        List<TagInfo> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : tidToEpc.entrySet()) {
            // Every value in tidToEpc came from the same upper-cased set as these keys, so the
            // lookup finds its base entry.
            TagInfo base = epcToBase.get(entry.getValue());
            if (base != null) {
                result.add(new TagInfo(base.getEpc(), base.getAntenna(), base.getRssi(),
                        base.getEpc().length() / 2, entry.getKey()));
            }
        }
        // Any EPC without a TID gets one entry with null TID
        for (TagInfo epcTag : epcs) {
            String epcUpper = epcTag.getEpc().toUpperCase();
            if (unmappedEpcs.contains(epcUpper)) {
                result.add(new TagInfo(epcTag.getEpc(), epcTag.getAntenna(), epcTag.getRssi(),
                        epcTag.getEpc().length() / 2, null));
            }
        }
        return result;
    }

    /**
     * Inventory tags and read their TID in a single pass by temporarily setting
     * INVENTORYAREA=4, in which the reported code holds the EPC followed by the TID.
     *
     * @param durationMs  inventory scan duration in milliseconds
     * @return list of tags with EPC and, where reported, TID populated
     */
    public List<TagInfo> inventoryWithTid(int durationMs) {
        requireConnection();

        // Temporarily set INVENTORYAREA=4 to enable EPC+TID reads
        byte originalArea = cachedPara != null ? cachedPara.INVENTORYAREA : 0;
        try {
            if (cachedPara != null) {
                // The whole cached struct is sent, so every other cached field is written back
                // with it.
                cachedPara.INVENTORYAREA = 4;
                int r = lib.SetDevicePara(hComm, cachedPara.toByValue());
                if (r != 0) {
                    log.warn("Failed to set INVENTORYAREA=4: 0x{}", String.format("%08X", r));
                    throw new ReaderException(ErrorCode.DLL_INNER_ERROR,
                            "Failed to set INVENTORYAREA=4");
                }
            }

            // Run normal inventory — the reader now returns EPC+TID concatenated
            Map<String, TagInfo> tagMap = new LinkedHashMap<>();
            startInventory();
            long deadline = System.currentTimeMillis() + durationMs;
            try {
                while (System.currentTimeMillis() < deadline) {
                    int remaining = (int) (deadline - System.currentTimeMillis());
                    if (remaining <= 0) break;
                    NativeStructs.TagInfo nTag = getNextTag(Math.min(remaining, 3000));
                    if (nTag == null) break;

                    String fullCode = nTag.getEpcHex();
                    // continue, not break: an empty code is skipped and the scan goes on.
                    if (fullCode.isEmpty()) continue;

                    // Split fullCode into EPC + TID using the EPC byte length
                    int epcByteLen = nTag.getEpcByteLen();
                    int epcHexLen = epcByteLen * 2;
                    String epc;
                    String tid;
                    // The split uses the reported EPC length. epcByteLen 12 gives 24 hex digits,
                    // so a 48-digit code splits 24/24. A length of 0, or one covering the whole
                    // code, leaves tid null and epc as the full code.
                    if (epcHexLen > 0 && epcHexLen < fullCode.length()) {
                        epc = fullCode.substring(0, epcHexLen);
                        tid = fullCode.substring(epcHexLen);
                    } else {
                        epc = fullCode;
                        tid = null;
                    }

                    // Keyed by the full code, so one EPC seen with two TIDs gives two entries.
                    tagMap.put(fullCode, new TagInfo(
                            epc,
                            nTag.antenna & 0xFF,
                            nTag.getRssiDbm(),
                            epcByteLen,
                            tid
                    ));
                }
            } finally {
                stopInventory();
            }

            return new ArrayList<>(tagMap.values());

        } finally {
            // Always restore original INVENTORYAREA
            if (cachedPara != null) {
                // This runs even when setting area 4 failed, writing the original value back.
                cachedPara.INVENTORYAREA = originalArea;
                int r = lib.SetDevicePara(hComm, cachedPara.toByValue());
                if (r != 0) {
                    log.warn("Failed to restore INVENTORYAREA={}: 0x{}",
                            originalArea, String.format("%08X", r));
                }
            }
        }
    }

    // ── Tag Read/Write (Native) ─────────────────────────────────

    /** Read data from a tag memory bank. */
    public byte[] readTag(MemoryBank bank, int startAddr, int wordCount,
                          byte[] password) {
        requireConnection();
        // Any password that is not exactly 4 bytes is replaced by 4 zero bytes.
        byte[] pwd = (password != null && password.length == 4)
                ? password : new byte[4];
        byte option = 0;
        int result = lib.ReadTag(hComm, option, pwd, bank.toByte(),
                (short) startAddr, (byte) wordCount);
        checkResult(result, "ReadTag");

        NativeStructs.TagResp resp = new NativeStructs.TagResp();
        ByteByReference respWordCount = new ByteByReference();
        // The buffer is sized for the request: 6 words need 12 bytes. The result is trimmed to the
        // word count the reply reports; a 4-word reply gives 8 bytes.
        byte[] readData = new byte[wordCount * 2];
        result = lib.GetReadTagResp(hComm, resp, respWordCount, readData, (short) 3000);
        checkResult(result, "GetReadTagResp");

        int actualWords = respWordCount.getValue() & 0xFF;
        byte[] trimmed = new byte[actualWords * 2];
        System.arraycopy(readData, 0, trimmed, 0, trimmed.length);
        return trimmed;
    }

    public byte[] readTag(MemoryBank bank, int startAddr, int wordCount) {
        return readTag(bank, startAddr, wordCount, null);
    }

    /** Read a tag's TID (6 words, option 0, default password). Returns null on failure. */
    public String readTid() {
        try {
            // Option 0 reads without the select mask; any exception becomes null.
            byte[] tid = readTag(MemoryBank.TID, 0, 6);
            return bytesToHex(tid);
        } catch (Exception e) {
            log.debug("Failed to read TID: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Read a tag's TID by selecting a specific EPC first.
     * Returns null on failure.
     */
    public String readTidForEpc(String epcHex) {
        try {
            setSelectMaskForEpc(epcHex);
            return readTidWithCurrentMask();
        } catch (Exception e) {
            log.debug("Failed to read TID for EPC {}: {}", epcHex, e.getMessage());
            return null;
        }
    }

    /** Set Select mask at bit pointer 0x20 using the given EPC hex string. */
    private void setSelectMaskForEpc(String epcHex) {
        // The SetSelectMask result is not checked. The bit count is bytes × 8, cast to byte; 12
        // bytes give 96.
        byte[] epcBytes = hexToBytes(epcHex);
        int bitCount = epcBytes.length * 8;
        lib.SetSelectMask(hComm, (short) 0x0020, (byte) bitCount, epcBytes);
    }

    /** Core TID read: issue ReadTag(option=1) + GetReadTagResp. */
    private String readTidWithCurrentMask() {
        // Option 1 relies on the mask setSelectMaskForEpc last set. The 12-byte buffer holds 6
        // words. The wait is 1000 ms instead of readTag's 3000, and failures throw, unlike
        // readTid().
        byte[] pwd = new byte[4];
        byte option = 1;
        int result = lib.ReadTag(hComm, option, pwd, MemoryBank.TID.toByte(),
                (short) 0, (byte) 6);
        checkResult(result, "ReadTag (TID with select)");

        NativeStructs.TagResp resp = new NativeStructs.TagResp();
        ByteByReference respWordCount = new ByteByReference();
        byte[] readData = new byte[12];
        result = lib.GetReadTagResp(hComm, resp, respWordCount, readData, (short) 1000);
        checkResult(result, "GetReadTagResp (TID with select)");

        int actualWords = respWordCount.getValue() & 0xFF;
        byte[] trimmed = new byte[actualWords * 2];
        System.arraycopy(readData, 0, trimmed, 0, trimmed.length);
        return bytesToHex(trimmed);
    }

    /**
     * Read all distinct TIDs associated with a specific EPC.
     * Stops when only known TIDs are returned, OR exclusion finds no more tags,
     * OR maxTags is reached.
     */
    public List<String> readDistinctTidsForEpc(String epcHex, int maxTags) {
        long t0 = System.currentTimeMillis();
        List<String> tids = new ArrayList<>();

        // Strategy: Use SelectOrSortSet to exclude discovered TIDs, then check if
        // the EPC still inventories.
        String firstTid = readTidForEpc(epcHex);
        // This returns before any SelectOrSort rule is set, so this path has nothing to clear.
        if (firstTid == null) {
            log.info("readDistinctTids: first read returned null, time={}ms",
                    System.currentTimeMillis() - t0);
            return tids;
        }
        tids.add(firstTid);
        log.debug("readDistinctTids: first tid={} ({}ms)", firstTid, System.currentTimeMillis() - t0);

        // The bound is round < maxTags, so the list never exceeds maxTags entries, "?" included. A
        // maxTags of 1 or less returns after the first read.
        try {
            for (int round = 1; round < maxTags; round++) {
                long rt0 = System.currentTimeMillis();
                // Each round excludes only the most recently found TID, so the mask never covers
                // earlier TIDs. A tag already found can answer again; the known-TID checks below catch
                // that.
                String lastTid = tids.get(tids.size() - 1);

                // Stop when last TID is unknown ('?') — there is no TID to exclude.
                if ("?".equals(lastTid)) {
                    log.debug("readDistinctTids: last TID unknown, stopping at round {}", round);
                    break;
                }

                byte[] tidBytes = hexToBytes(lastTid);

                // Set SelectOrSort mask to exclude the current TID
                NativeStructs.SelectSortParam param = new NativeStructs.SelectSortParam();
                param.target = 0x04;
                param.trucate = 0x00;
                param.action = 0x04;
                param.membank = MemoryBank.TID.toByte();
                param.m_ptr = 0x00;
                // Mask length is in bits and capped at 248 (31 bytes) to match the copy below; a
                // 12-byte TID gives 96. 248 is kept as the unsigned byte value, although the Java byte
                // reads as -8.
                param.len = (byte) Math.min(tidBytes.length * 8, 248);
                System.arraycopy(tidBytes, 0, param.mask, 0, Math.min(tidBytes.length, 31));
                int r = lib.SelectOrSortSet(hComm, (byte) 0, param);
                // A failed port read and a communication timeout count as the rule having been
                // applied. Any other non-zero code ends the search.
                if (r != 0 && r != CFApiLibrary.STAT_READ_PORT_FAILED && r != CFApiLibrary.STAT_CMD_COMM_TIMEOUT) {
                    log.debug("SelectOrSortSet failed: 0x{}", String.format("%08X", r));
                    break;
                } else if (r != 0) {
                    log.debug("SelectOrSortSet returned 0x{} — non-fatal, command applied", String.format("%08X", r));
                }
                log.debug("readDistinctTids: SelectOrSort set to exclude tid={}", lastTid);

                // Quick inventory to check if the target EPC is present at all.
                boolean epcStillPresent = false;
                // The inventory window is 500 ms and each wait is capped by what remains, so the 1000
                // cap never applies. Seeing the EPC once is enough.
                startInventory();
                try {
                    long invDeadline = System.currentTimeMillis() + 500;
                    while (System.currentTimeMillis() < invDeadline) {
                        int remaining = (int) (invDeadline - System.currentTimeMillis());
                        if (remaining <= 0) break;
                        NativeStructs.TagInfo nTag = getNextTag(Math.min(remaining, 1000));
                        if (nTag == null) break;
                        if (epcHex.equalsIgnoreCase(nTag.getEpcHex())) {
                            epcStillPresent = true;
                            break;
                        }
                    }
                } finally {
                    stopInventory();
                }
                log.debug("readDistinctTids: inventory after exclusion: epcPresent={}", epcStillPresent);

                if (!epcStillPresent) {
                    log.debug("readDistinctTids: no tag with EPC {} after exclusion, round={} ({}ms)",
                            epcHex, round, System.currentTimeMillis() - rt0);
                    break;
                }

                // Read TID: strategy 1 (readTidForEpc — Select mask + ReadTag option 1).
                boolean gotKnownTid = false;
                String newTid = readTidForEpc(epcHex);
                if (newTid != null && !tids.contains(newTid)) {
                    tids.add(newTid);
                    log.debug("readDistinctTids: round={} strategy1 NEW tid={} ({}ms)",
                            round, newTid, System.currentTimeMillis() - rt0);
                    continue;
                }

                // Track if strategy 1 found a known TID
                if (newTid != null && tids.contains(newTid)) {
                    gotKnownTid = true;
                }

                // Strategy 1 failed or returned duplicate. Try strategy 2:
                // plain ReadTag, up to 5 attempts.
                for (int attempt = 0; attempt < 5; attempt++) {
                    // readTid reads without the select mask (option 0), so any tag in the field may
                    // answer. Only a TID not yet listed counts.
                    newTid = readTid();
                    if (newTid != null && !tids.contains(newTid)) {
                        break;
                    }
                    if (newTid != null) {
                        gotKnownTid = true;
                    }
                    newTid = null;
                }

                // There are three outcomes. A new TID is added. Only known TIDs means no further
                // physical tag. Nothing readable adds the "?" marker, which ends the next round
                // because it cannot become a mask.
                if (newTid != null) {
                    tids.add(newTid);
                    log.debug("readDistinctTids: round={} strategy2 NEW tid={} ({}ms)",
                            round, newTid, System.currentTimeMillis() - rt0);
                } else if (gotKnownTid) {
                    // Got a TID but it was a duplicate → no more physical tags for this EPC
                    log.debug("readDistinctTids: round={} only known TIDs returned, no new physical tag ({}ms)",
                            round, System.currentTimeMillis() - rt0);
                    break;
                } else {
                    // Tag is detected by inventory but TID could not be read. Report as unknown.
                    tids.add("?");
                    log.info("readDistinctTids: round={} tag detected by inventory but TID unreadable, reporting as '?' ({}ms)",
                            round, System.currentTimeMillis() - rt0);
                }
            }
        } finally {
            // Clear SelectOrSort rules, after a failure too, so subsequent reads work normally
            clearSelectOrSort();
        }

        long totalMs = System.currentTimeMillis() - t0;
        log.info("readDistinctTids epc={} found={} time={}ms", epcHex, tids.size(), totalMs);
        return tids;
    }

    /** Clear SelectOrSort rules (restore normal inventory). */
    private void clearSelectOrSort() {
        NativeStructs.SelectSortParam clearParam = new NativeStructs.SelectSortParam();
        clearParam.target = 0x04;
        clearParam.action = 0x00;
        clearParam.membank = MemoryBank.TID.toByte();
        clearParam.len = 0x00;     // no mask
        // Failures are only logged because this runs after the search loops as cleanup.
        int clearResult = lib.SelectOrSortSet(hComm, (byte) 0, clearParam);
        if (clearResult != 0) {
            log.debug("SelectOrSortSet clear returned 0x{} — non-fatal",
                    String.format("%08X", clearResult));
        }
    }

    private static byte[] hexToBytes(String hex) {
        // Whitespace is stripped first, so "0A 1F" gives {0x0A, 0x1F}. An odd digit count drops
        // the last digit; a non-hex pair throws NumberFormatException.
        hex = hex.replaceAll("\\s+", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        // Two upper-case digits per byte; an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Write data to a tag memory bank. */
    public void writeTag(MemoryBank bank, int startAddr,
                         byte[] data, byte[] password) {
        requireConnection();

        // Enumerate tags and set Select mask to the first EPC found.
        List<TagInfo> tags = inventoryQuick(1000, 100);
        if (!tags.isEmpty()) {
            setSelectMaskForEpc(tags.get(0).getEpc());
        }

        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];

        // WriteTag takes the word count. Option 1 writes the tag the Select mask above picked.
        int wordCount = data.length / 2;
        byte option = (byte) (tags.isEmpty() ? 0 : 1);
        int result = lib.WriteTag(hComm, option, pwd, bank.toByte(),
                (short) startAddr, (byte) wordCount, data);
        checkResult(result, "WriteTag");

        // Check async response; a failed port read or a timeout leaves the write unverified.
        NativeStructs.TagResp resp = new NativeStructs.TagResp();
        result = lib.GetTagResp(hComm, (short) 0, resp, (short) 3000);
        if (result == 0) {
            // A reply with a non-zero tag status throws even though WriteTag itself returned 0.
            int status = resp.tagStatus & 0xFF;
            if (status != 0) {
                throw new ReaderException(ErrorCode.TAG_COMM_ERROR,
                        String.format("Tag rejected write (tagStatus=0x%02X)", status));
            }
        } else if (result == CFApiLibrary.STAT_READ_PORT_FAILED || result == CFApiLibrary.STAT_CMD_COMM_TIMEOUT) {
            // No response available — treat as success with a warning.
            log.warn("GetTagResp timed out after WriteTag — write unverified (0x{})",
                    String.format("%08X", result));
        } else {
            // Other errors are real failures
            checkResult(result, "GetTagResp (write)");
        }
    }

    public void writeTag(MemoryBank bank, int startAddr, byte[] data) {
        writeTag(bank, startAddr, data, null);
    }

    /** Write EPC to the EPC bank. */
    public void writeEpc(byte[] epcBytes, byte[] password) {
        // This goes through writeTag, so the bytes are written as whole words starting at word 2,
        // to the tag picked by its quick inventory.
        writeTag(MemoryBank.EPC, 2, epcBytes, password);
    }

    /**
     * Write EPC to every un-written tag in RF field.
     *
     * <p>After each write, a quick inventory checks whether any tag still holds
     * an EPC different from the target.  If so, writes again — up to maxRetries
     * times.
     *
     * @param newEpc     target EPC bytes
     * @param password   Access Password (4 bytes), or null
     * @return total number of successful write operations
     */
    public int writeEpcToAll(byte[] newEpc, byte[] password) {
        requireConnection();
        int maxRetries = 10;
        // bytesToHex yields upper case, and hasNonMatchingTag compares ignoring case.
        String newEpcHex = bytesToHex(newEpc);
        long t0 = System.currentTimeMillis();

        // An empty field counts as all matching, so it returns 0 without writing.
        if (!hasNonMatchingTag(newEpcHex)) {
            log.info("writeEpcToAll: all tags already have EPC {} ({}ms)", newEpcHex,
                    System.currentTimeMillis() - t0);
            return 0;
        }

        int writes = 0;
        // Each attempt writes to the first tag the inventory sees. A failed write skips the check
        // and still uses up an attempt. The return value counts successful writes, not tags.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                writeEpc(newEpc, password);
                writes++;
                log.debug("writeEpcToAll: write #{} OK ({}ms)", writes, System.currentTimeMillis() - t0);
            } catch (Exception e) {
                log.warn("writeEpcToAll: attempt {} write failed: {}", attempt, e.getMessage());
                continue;
            }

            if (!hasNonMatchingTag(newEpcHex)) {
                log.info("writeEpcToAll: all tags have new EPC after {} write(s) in {}ms", writes,
                        System.currentTimeMillis() - t0);
                return writes;
            }
        }
        log.warn("writeEpcToAll: {} write(s) in {}ms but some tags still have old EPC", writes,
                System.currentTimeMillis() - t0);
        return writes;
    }

    /**
     * Quick inventory to check if any tag still holds an EPC different from the
     * target.  Returns true if a non-matching tag is found (i.e. another write
     * is needed).
     */
    private boolean hasNonMatchingTag(String targetEpcHex) {
        List<TagInfo> tags = inventoryQuick(1500, 200);
        for (TagInfo t : tags) {
            if (!targetEpcHex.equalsIgnoreCase(t.getEpc())) {
                return true;
            }
        }
        return false;
    }

    /** Lock a tag memory area. */
    public void lockTag(byte[] password, int area, LockAction action) {
        requireConnection();
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];

        int result = lib.LockTag(hComm, pwd, (byte) area, (byte) action.getCode());
        checkResult(result, "LockTag");

        // Check async response — a failed port read or a timeout is accepted.
        NativeStructs.TagResp resp = new NativeStructs.TagResp();
        result = lib.GetTagResp(hComm, (short) 0, resp, (short) 3000);
        if (result == CFApiLibrary.STAT_READ_PORT_FAILED || result == CFApiLibrary.STAT_CMD_COMM_TIMEOUT) {
            log.debug("GetTagResp timed out after LockTag — lock likely succeeded");
        } else {
            checkResult(result, "GetTagResp (lock)");
        }
    }

    /** Kill (permanently disable) a tag. */
    public void killTag(byte[] killPassword) {
        requireConnection();
        // This is checked after requireConnection(), so an unconnected call reports that first.
        if (killPassword == null || killPassword.length != 4) {
            throw new IllegalArgumentException("Kill password must be 4 bytes");
        }
        int result = lib.KillTag(hComm, killPassword);
        checkResult(result, "KillTag");

        // Check async response — a failed port read or a timeout is accepted.
        NativeStructs.TagResp resp = new NativeStructs.TagResp();
        result = lib.GetTagResp(hComm, (short) 0, resp, (short) 3000);
        if (result == CFApiLibrary.STAT_READ_PORT_FAILED || result == CFApiLibrary.STAT_CMD_COMM_TIMEOUT) {
            log.debug("GetTagResp timed out after KillTag — kill likely succeeded");
        } else {
            checkResult(result, "GetTagResp (kill)");
        }
    }

    // ── GPIO ────────────────────────────────────────────────────

    public NativeStructs.GpioPara getGpioPara() {
        requireConnection();
        NativeStructs.GpioPara para = new NativeStructs.GpioPara();
        int result = lib.GetGpioPara(hComm, para);
        checkResult(result, "GetGpioPara");
        return para;
    }

    public void setGpioPara(NativeStructs.GpioPara para) {
        requireConnection();
        int result = lib.SetGpioPara(hComm, para);
        checkResult(result, "SetGpioPara");
    }

    public void releaseRelay(int timeMs) {
        requireConnection();
        // timeMs is cast to byte; only 0–255 pass unchanged.
        int result = lib.Release_Relay(hComm, (byte) timeMs);
        checkResult(result, "Release_Relay");
    }

    public void closeRelay(int timeMs) {
        requireConnection();
        int result = lib.Close_Relay(hComm, (byte) timeMs);
        checkResult(result, "Close_Relay");
    }

    // ── Network ─────────────────────────────────────────────────

    public NativeStructs.NetInfo getNetInfo() {
        requireConnection();
        NativeStructs.NetInfo info = new NativeStructs.NetInfo();
        int result = lib.GetNetInfo(hComm, info);
        checkResult(result, "GetNetInfo");
        return info;
    }

    public void setNetInfo(NativeStructs.NetInfo info) {
        requireConnection();
        int result = lib.SetNetInfo(hComm, info);
        checkResult(result, "SetNetInfo");
    }

    // ── Permissions ─────────────────────────────────────────────

    public NativeStructs.PermissonPara getPermission() {
        requireConnection();
        NativeStructs.PermissonPara para = new NativeStructs.PermissonPara();
        int result = lib.GetPermissonPara(hComm, para);
        checkResult(result, "GetPermissonPara");
        return para;
    }

    public void setPermission(NativeStructs.PermissonPara para) {
        requireConnection();
        int result = lib.SetPermissonPara(hComm, para);
        checkResult(result, "SetPermissonPara");
    }

    // ── Select Mask ─────────────────────────────────────────────

    public void setSelectMask(int maskPtr, int maskBits, byte[] mask) {
        requireConnection();
        int result = lib.SetSelectMask(hComm, (short) maskPtr,
                (byte) maskBits, mask);
        checkResult(result, "SetSelectMask");
    }

    // ── System ──────────────────────────────────────────────────

    /** Reboot the device, then close the handle and clear cached state. */
    public void reboot() {
        requireConnection();
        int result = lib.RebootDevice(hComm);
        // A communication timeout is expected while the device restarts. Any other non-zero code
        // throws and leaves the state untouched.
        if (result != 0 && result != CFApiLibrary.STAT_CMD_COMM_TIMEOUT) {
            checkResult(result, "RebootDevice");
        }
        if (result == CFApiLibrary.STAT_CMD_COMM_TIMEOUT) {
            log.info("RebootDevice returned timeout (expected — device is rebooting)");
        }
        // The handle is no longer usable after reboot; close it via libCFApi to release resources.
        long oldHandle = hComm;
        // State is cleared before CloseDevice, so the object reads as disconnected with no cache
        // even if that call fails. A new connect is needed afterwards.
        hComm = 0;
        connectionType = null;
        cachedPara = null;
        cachedInfo = null;
        modeWasSwitched = false;
        lib.CloseDevice(oldHandle);
    }

    // ── Helpers ─────────────────────────────────────────────────

    private void requireConnection() {
        if (hComm == 0) {
            throw new ReaderException(ErrorCode.DLL_UNCONNECT, "Not connected");
        }
    }

    private void checkResult(int result, String operation) {
        if (result != 0) {
            // %08X prints the two's complement, so -238 shows as 0xFFFFFF12.
            String msg = String.format("%s failed: 0x%08X (%s)", operation, result,
                    describeError(result));
            log.debug("{} -> 0x{} [{}] (handle={})", operation,
                    String.format("%08X", result), describeError(result), hComm);
            throw new ReaderException(mapErrorCode(result), msg);
        }
        log.debug("{} -> OK (handle={})", operation, hComm);
    }

    private ErrorCode mapErrorCode(int nativeCode) {
        // Codes not listed here, such as -236 or -247, map to DLL_INNER_ERROR.
        switch (nativeCode) {
            case CFApiLibrary.STAT_PORT_HANDLE_ERR: return ErrorCode.OPEN_FAILED;
            case CFApiLibrary.STAT_PORT_OPEN_FAILED: return ErrorCode.OPEN_FAILED;
            case CFApiLibrary.STAT_DLL_INNER_FAILED: return ErrorCode.DLL_INNER_ERROR;
            case CFApiLibrary.STAT_CMD_PARAM_ERR: return ErrorCode.CMD_PARAM_ERROR;
            case CFApiLibrary.STAT_CMD_INVENTORY_STOP: return ErrorCode.CMD_NO_TAG;
            case CFApiLibrary.STAT_CMD_TAG_NO_RESP: return ErrorCode.CMD_TAG_RESP_TIMEOUT;
            case CFApiLibrary.STAT_CMD_COMM_TIMEOUT: return ErrorCode.CMD_COMM_TIMEOUT;
            case CFApiLibrary.STAT_DLL_UNCONNECT: return ErrorCode.DLL_UNCONNECT;
            default: return ErrorCode.DLL_INNER_ERROR;
        }
    }

    private String describeError(int code) {
        switch (code) {
            case -255: return "Port handle error";
            case -254: return "Failed to open port";
            case -253: return "Internal library error";
            case -252: return "Parameter error";
            case -249: return "Inventory stopped / no tag";
            case -248: return "Tag no response";
            case -247: return "Decode tag data error";
            case -246: return "Code overflow";
            case -238: return "Communication timeout";
            case -237: return "Write to port failed";
            case -236: return "Read from port failed";
            case -234: return "Not connected";
            case -233: return "Disconnected";
            case -232: return "CRC error";
            default: return "Unknown error";
        }
    }
}
