/*
 * Wraps a Quavitor RFID reader behind one object that talks either through a Transport, building
 * and parsing protocol frames itself, or through a NativeReaderApi that does the work in a native
 * library. Static factories open the chosen connection first and only then construct the reader,
 * so a returned instance is already connected. On the transport path, each tag and configuration
 * method packs its arguments into a byte array and hands it to sendCommand or sendCommandChecked,
 * which put readerAddress into the frame, write it and read one reply frame; the method then
 * decodes the reply data. Methods with a native branch check nativeApi first; the others reach
 * requireTransport and throw a ReaderException in native mode.
 */
package com.quavitor.reader;

import com.quavitor.reader.model.LockAction;
import com.quavitor.reader.model.MemoryBank;
import com.quavitor.reader.model.ReaderInfo;
import com.quavitor.reader.model.TagInfo;
import com.quavitor.reader.nativelib.NativeLibLoader;
import com.quavitor.reader.nativelib.NativeReaderApi;
import com.quavitor.reader.protocol.Command;
import com.quavitor.reader.protocol.QuavitorFrame;
import com.quavitor.reader.protocol.ErrorCode;
import com.quavitor.reader.protocol.ReaderException;
import com.quavitor.reader.transport.CdcAutoTransport;
import com.quavitor.reader.transport.HidRawTransport;
import com.quavitor.reader.transport.HidTransport;
import com.quavitor.reader.transport.SerialTransport;
import com.quavitor.reader.transport.TcpTransport;
import com.quavitor.reader.transport.Transport;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 长远RFID读写器 Java/Kotlin SDK 支持串口、TCP、USB HID、CDC 及原生库等通信方式
 *
 * <p>
 * 串口模式：
 * 
 * <pre>
 * try (QuavitorReader reader = QuavitorReader.serial("/dev/ttyS0", 57600)) {
 *     ReaderInfo info = reader.getReaderInfo();
 *     List&lt;TagInfo&gt; tags = reader.inventory();
 * }
 * </pre>
 *
 * <p>
 * Windows / macOS 串口：
 * 
 * <pre>
 * QuavitorReader reader = QuavitorReader.serial("COM3", 57600);    // Windows
 * QuavitorReader reader = QuavitorReader.serial("/dev/cu.usbserial-1410", 57600);  // macOS
 * </pre>
 *
 * <p>
 * CDC 自动模式：
 * 
 * <pre>
 * try (QuavitorReader reader = QuavitorReader.cdcAuto("/dev/ttyUSB0")) {
 *     List&lt;TagInfo&gt; tags = reader.readTagStream(1000);
 * }
 * </pre>
 *
 * <p>
 * Linux HID 模式：
 * 
 * <pre>
 * // 使用 hidRawAuto 自动发现并连接设备
 * try (QuavitorReader reader = QuavitorReader.hidRawAuto()) {
 *     ReaderInfo info = reader.getReaderInfo();
 * }
 * </pre>
 *
 * <p>
 * 原生库模式：
 *
 * <pre>
 * if (QuavitorReader.isNativeAvailable()) {
 *     try (QuavitorReader reader = QuavitorReader.nativeHid()) {
 *         List&lt;TagInfo&gt; tags = reader.inventory();
 *     }
 * }
 *
 * // 串口原生模式
 * try (QuavitorReader reader = QuavitorReader.nativeSerial("/dev/ttyUSB0", 57600)) {
 *     List&lt;TagInfo&gt; tags = reader.inventory();
 * }
 * </pre>
 */
public class QuavitorReader implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(QuavitorReader.class);

    /**
     * Each constructor sets exactly one of transport and nativeApi and leaves the other null;
     * every method decides its path by testing which one is present.
     */
    private final Transport transport;
    private final NativeReaderApi nativeApi;
    /**
     * Address byte put into every frame that sendCommand builds. It starts at 255 and changes only
     * through setReaderAddress or setReaderAddressForCommands.
     */
    private int readerAddress = 255;

    private QuavitorReader(Transport transport) {
        this.transport = transport;
        this.nativeApi = null;
    }

    private QuavitorReader(NativeReaderApi nativeApi) {
        this.transport = null;
        this.nativeApi = nativeApi;
    }

    /**
     * 是否处于原生库模式
     */
    public boolean isNativeMode() {
        // True only for instances built by the nativeXxx factories, because only the
        // NativeReaderApi constructor stores a non-null API.
        return nativeApi != null;
    }

    /**
     * 获取原生库 API（仅在 nativeXxx 模式下有效）
     */
    public NativeReaderApi getNativeApi() {
        // Returns null for transport-based readers, since their constructor sets nativeApi to
        // null.
        return nativeApi;
    }

    // ==================== 工厂方法 - 串口 ====================

    /**
     * 创建串口连接 Linux 串口：/dev/ttyS0, /dev/ttyUSB1 Windows 串口：COM3, COM4 macOS 串口：/dev/cu.xxx
     */
    public static QuavitorReader serial(String portName, int baudRate) {
        // The port is opened before the reader is constructed, so if open throws, no half-built
        // reader escapes and the caller has nothing to close.
        SerialTransport t = new SerialTransport(portName, baudRate);
        t.open();
        return new QuavitorReader(t);
    }

    /**
     * 创建串口连接（默认 57600 波特率）
     */
    public static QuavitorReader serial(String portName) {
        // Delegates with 57600 baud, the same default the native serial factory uses.
        return serial(portName, 57600);
    }

    // ==================== 工厂方法 - TCP ====================

    /**
     * 创建 TCP 连接 指定 IP 地址和端口
     */
    public static QuavitorReader tcp(String host, int port) {
        TcpTransport t = new TcpTransport(host, port);
        t.open();
        return new QuavitorReader(t);
    }

    /**
     * 创建 TCP 连接（默认端口 27011）
     */
    public static QuavitorReader tcp(String host) {
        // Delegates to tcp(host, port) with 27011, so the socket is opened right away, just as
        // with an explicit port.
        return tcp(host, 27011);
    }

    // ==================== 工厂方法 - USB HID ====================

    /**
     * 创建 USB HID 连接
     */
    public static QuavitorReader hid() {
        // The no-argument HidTransport picks its own device; the overload below lets the caller
        // name the vendor and product IDs instead.
        HidTransport t = new HidTransport();
        t.open();
        return new QuavitorReader(t);
    }

    /**
     * 创建 USB HID 连接（指定 VID/PID）
     */
    public static QuavitorReader hid(int vendorId, int productId) {
        HidTransport t = new HidTransport(vendorId, productId);
        t.open();
        return new QuavitorReader(t);
    }

    /**
     * 创建 USB HID 连接（Linux /dev/hidraw 节点）
     *
     * @param devicePath 设备路径，如 "/dev/hidraw0"
     */
    public static QuavitorReader hidRaw(String devicePath) {
        HidRawTransport t = new HidRawTransport(devicePath);
        t.open();
        return new QuavitorReader(t);
    }

    /**
     * 自动发现并连接第一个 Quavitor HID 设备
     */
    public static QuavitorReader hidRawAuto() {
        // Device discovery and its ordering belong to HidRawTransport; only the first entry
        // returned is used.
        String[] devices = HidRawTransport.listDevices();
        if (devices.length == 0) {
            // An empty list fails fast with OPEN_FAILED rather than trying to open a missing path.
            throw new ReaderException(ErrorCode.OPEN_FAILED,
                    "No Quavitor HID device found. Check USB connection and permissions.");
        }
        return hidRaw(devices[0]);
    }

    /**
     * 创建 CDC 自动模式连接 Linux 串口设备：通常是 /dev/ttyUSB0 Windows: COM3, COM4 等
     */
    public static QuavitorReader cdcAuto(String portName) {
        // CDC auto transport is the only one that readTagStream and readSingleTagStream accept;
        // the frame-based commands still work through it via the Transport interface.
        CdcAutoTransport t = new CdcAutoTransport(portName);
        t.open();
        return new QuavitorReader(t);
    }

    /**
     * 使用默认端口 /dev/ttyUSB0 创建 CDC 自动模式连接
     */
    public static QuavitorReader cdcAuto() {
        // Delegates with "/dev/ttyUSB0", a Linux-style path, so Windows callers need the overload
        // that takes a port name.
        return cdcAuto("/dev/ttyUSB0");
    }

    // ==================== 工厂方法 - 原生库模式 ====================

    /**
     * 原生库 HID 模式
     */
    public static QuavitorReader nativeHid() {
        NativeReaderApi api = new NativeReaderApi();
        // Connecting happens in the factory, so a failed connect throws here and no reader is
        // returned.
        api.connectHid();
        return new QuavitorReader(api);
    }

    /**
     * 原生库串口模式
     */
    public static QuavitorReader nativeSerial(String port, int baudRate) {
        NativeReaderApi api = new NativeReaderApi();
        // Same pattern as nativeHid: build the API, connect, then wrap it; the reader never calls
        // connect itself.
        api.connectSerial(port, baudRate);
        return new QuavitorReader(api);
    }

    /**
     * 原生库串口模式（默认 57600）
     */
    public static QuavitorReader nativeSerial(String port) {
        return nativeSerial(port, 57600);
    }

    /**
     * 原生库 TCP 模式
     */
    public static QuavitorReader nativeTcp(String host, int port) {
        NativeReaderApi api = new NativeReaderApi();
        // The host and port come from the caller; the third argument is fixed at 3000 for every
        // native TCP connection.
        api.connectTcp(host, port, 3000);
        return new QuavitorReader(api);
    }

    /**
     * 检查原生库是否可用
     */
    public static boolean isNativeAvailable() {
        // Static check that needs no connection; callers use it before any nativeXxx factory.
        return NativeLibLoader.isAvailable();
    }

    /**
     * 原生库枚举可用 USB HID 设备
     */
    public static List<String> listNativeUsbDevices() {
        // Uses a fresh, unconnected NativeReaderApi just to enumerate devices; no reader instance
        // is involved.
        NativeReaderApi api = new NativeReaderApi();
        return api.listUsbDevices();
    }

    // ==================== CDC 自动模式专属方法 ====================

    /**
     * CDC 自动模式：读取标签数据流
     */
    public List<TagInfo> readTagStream(int durationMs) {
        // Pattern-matching instanceof also rejects native mode, where transport is null, so both
        // cases end in the exception below.
        if (transport instanceof CdcAutoTransport cdc) {
            return cdc.readTags(durationMs);
        }
        throw new ReaderException(ErrorCode.DLL_INNER_ERROR, "readTagStream only supported with CDC auto transport");
    }

    /**
     * CDC 自动模式：读取单个标签
     */
    public TagInfo readSingleTagStream(int timeoutMs) {
        // Same gate as readTagStream; the value returned by readSingleTag when no tag arrives
        // within timeoutMs is defined by CdcAutoTransport.
        if (transport instanceof CdcAutoTransport cdc) {
            return cdc.readSingleTag(timeoutMs);
        }
        throw new ReaderException(ErrorCode.DLL_INNER_ERROR,
                "readSingleTagStream only supported with CDC auto transport");
    }

    // ==================== 工厂方法 - 从现有 Transport ====================

    /**
     * 从已有的 Transport 创建 QuavitorReader
     */
    public static QuavitorReader fromTransport(Transport transport) {
        // Unlike the other factories this one does not call open, so the caller must hand over a
        // transport that is already open or open it later.
        return new QuavitorReader(transport);
    }

    // ==================== 内部通信方法 ====================

    /**
     * 在原生模式下抛异常时提示不支持此操作
     */
    private void requireTransport() {
        // Guard for every frame-based call; native-only readers have no transport, so without it
        // write would hit a null reference.
        if (transport == null) {
            throw new ReaderException(ErrorCode.DLL_INNER_ERROR,
                    "Operation not supported in native mode. Use specific methods instead.");
        }
    }

    /**
     * 发送命令并接收响应（标准模式）
     */
    public synchronized QuavitorFrame sendCommand(byte command, byte... data) {
        // Synchronized so that one caller's write and the following readFrame stay paired; two
        // threads interleaving could otherwise read each other's replies.
        requireTransport();
        // The frame carries readerAddress, so a reader whose address was changed must be addressed
        // with the new value or it may not answer.
        byte[] frame = QuavitorFrame.buildCommand(readerAddress, command, data);
        // Masking with 0xFF keeps negative command bytes printable as two hex digits, e.g. (byte)
        // 0xAA logs as "AA" rather than a sign-extended value.
        log.debug("Sending command 0x{}: {}", String.format("%02X", command & 0xFF), QuavitorFrame.toHex(frame));
        transport.write(frame);

        // Exactly one reply frame is read per command; a device that sends several frames would
        // leave the rest for the next call.
        byte[] response = transport.readFrame();
        QuavitorFrame resp = QuavitorFrame.parseResponse(response);
        log.debug("Response: {}", resp);
        return resp;
    }

    /**
     * 发送命令并检查响应是否成功
     */
    public QuavitorFrame sendCommandChecked(byte command, byte... data) {
        // Unlike sendCommand, any non-success status becomes a ReaderException carrying the device
        // error code, so callers only ever see successful frames.
        QuavitorFrame resp = sendCommand(command, data);
        if (!resp.isSuccess()) {
            // The command is masked so the message shows, e.g., "0x0A" for command byte 0x0A
            // rather than a signed value.
            throw new ReaderException(resp.getErrorCode(), String.format("Command 0x%02X failed: %s", command & 0xFF,
                    resp.getErrorCode().getDescription()));
        }
        return resp;
    }

    // ==================== 读写器信息 ====================

    /**
     * 获取读写器版本信息
     */
    public ReaderInfo getReaderInfo() {
        if (nativeApi != null)
            return nativeApi.getReaderInfo();
        // The reply data holds one byte per field, read unsigned with & 0xFF: d[0] and d[1] give
        // the firmware version, d[2] to d[6] the type, transceiver, band, power and scan time.
        QuavitorFrame resp = sendCommandChecked(Command.CF_GET_READER_INFO);
        byte[] d = resp.getData();
        // Two unsigned bytes joined with a dot, e.g. d[0] = 3 and d[1] = 12 give "3.12".
        String firmware = String.format("%d.%d", d[0] & 0xFF, d[1] & 0xFF);
        int readerType = d[2] & 0xFF;
        int transceiverType = d[3] & 0xFF;
        int frequencyBand = d[4] & 0xFF;
        int power = d[5] & 0xFF;
        int scanTime = d[6] & 0xFF;
        // Antenna and buzzer bytes are optional: a 7-byte reply yields antenna 0 and buzzer false
        // instead of throwing.
        int antenna = d.length > 7 ? d[7] & 0xFF : 0;
        boolean buzzer = d.length > 8 && (d[8] & 0xFF) != 0;
        // The address comes from the reply frame, not from readerAddress, so it shows what the
        // device reports.
        int addr = resp.getAddress();
        return new ReaderInfo(firmware, readerType, transceiverType, frequencyBand, power, scanTime, antenna, buzzer,
                addr);
    }

    // ==================== 设备配置 ====================

    /**
     * 设置功率
     */
    public void setRfPower(int power) {
        if (nativeApi != null) {
            nativeApi.setRfPower(power);
            return;
        }
        // Only the low 8 bits are sent, e.g. 300 becomes 44; callers must keep power within 0 to
        // 255.
        sendCommandChecked(Command.CF_SET_RF_POWER, (byte) (power & 0xFF));
    }

    /**
     * 蜂鸣器设置
     */
    public void setBuzzer(boolean enabled) {
        // Has no native branch, so in native mode it throws via requireTransport.
        sendCommandChecked(Command.CF_SET_BUZZER, (byte) (enabled ? 0x01 : 0x00));
    }

    /**
     * 设置模块地址
     */
    public void setReaderAddress(int address) {
        // This command is still sent with the old readerAddress; the field is updated only after
        // the device acknowledges, because sendCommandChecked throws on failure and leaves the old
        // address in place.
        sendCommandChecked(Command.CF_SET_READER_ADDRESS, (byte) (address & 0xFF));
        readerAddress = address;
    }

    /**
     * 设置工作频率段
     */
    public void setWorkingFrequency(int region) {
        // Region, like the other single-byte settings below, is truncated to its low 8 bits; none
        // of these has a native branch.
        sendCommandChecked(Command.CF_SET_WORKING_FREQUENCY, (byte) (region & 0xFF));
    }

    /**
     * 设置盘存时间
     */
    public void setInventoryTime(int time) {
        sendCommandChecked(Command.CF_SET_INVENTORY_TIME, (byte) (time & 0xFF));
    }

    /**
     * 设置串口波特率
     */
    public void setBaudRate(int baudRateCode) {
        // Takes a code byte, not a baud value; the transport's own speed is not changed here, so
        // later frames still go out at the rate the port was opened with.
        sendCommandChecked(Command.CF_SET_BAUD_RATE, (byte) (baudRateCode & 0xFF));
    }

    // ==================== 标签操作命令 ====================

    /**
     * 实时标签盘存
     * 
     * @return 标签列表
     */
    public List<TagInfo> inventory() {
        if (nativeApi != null)
            return nativeApi.inventory();
        // Sent unchecked so that parseInventoryResponse can treat CMD_NO_TAG as an empty result
        // instead of an error.
        return parseInventoryResponse(sendCommand(Command.G2_TAG_INVENTORY));
    }

    /**
     * 单次标签盘存（只读取一个标签）
     */
    public TagInfo singleTagInventory() {
        if (nativeApi != null) {
            // The native path asks for a whole inventory and keeps the first tag, passing 2000 as
            // the argument to inventory.
            List<TagInfo> tags = nativeApi.inventory(2000);
            return tags.isEmpty() ? null : tags.get(0);
        }
        List<TagInfo> tags = parseInventoryResponse(sendCommand(Command.G2_SINGLE_TAG_INVENTORY));
        // Null, not an exception, signals that no tag answered.
        return tags.isEmpty() ? null : tags.get(0);
    }

    /**
     * 缓冲区标签盘存
     */
    public List<TagInfo> inventoryBuffered() {
        // Transport only; in native mode sendCommand throws via requireTransport.
        return parseInventoryResponse(sendCommand(Command.G2_TAG_INVENTORY_BUFFERED));
    }

    /**
     * 解析标签盘存响应
     */
    private List<TagInfo> parseInventoryResponse(QuavitorFrame resp) {
        List<TagInfo> tags = new ArrayList<>();
        // A CMD_NO_TAG status yields an empty list; every other failure throws with the device's
        // error description.
        if (!resp.isSuccess()) {
            if (resp.getErrorCode() == ErrorCode.CMD_NO_TAG) {
                return tags; // 没有标签
            }
            throw new ReaderException(resp.getErrorCode(), "Inventory failed: " + resp.getErrorCode().getDescription());
        }

        byte[] data = resp.getData();
        if (data.length == 0)
            return tags;

        // Layout: antenna byte, tag count, then per tag a length byte, that many EPC bytes and an
        // optional RSSI byte. Example: {01, 01, 02, E2, 00, 3C} gives one tag on antenna 1 with
        // EPC "E200", length 2 and RSSI 60.
        int offset = 0;
        int antenna = data[offset++] & 0xFF;
        int tagCount = data[offset++] & 0xFF;

        // Stops at tagCount or at the end of the data, whichever comes first, so a short reply
        // yields fewer tags rather than an exception.
        for (int i = 0; i < tagCount && offset < data.length; i++) {
            int epcLen = data[offset++] & 0xFF;
            // A length byte that runs past the buffer ends parsing; tags already decoded are still
            // returned.
            if (offset + epcLen > data.length)
                break;

            byte[] epcBytes = new byte[epcLen];
            System.arraycopy(data, offset, epcBytes, 0, epcLen);
            offset += epcLen;

            int rssi = 0;
            // A missing trailing RSSI byte leaves rssi at 0 for that tag.
            if (offset < data.length) {
                rssi = data[offset++] & 0xFF;
            }

            String epc = bytesToHex(epcBytes);
            // Every tag in one reply gets the same antenna, taken from the header byte.
            tags.add(new TagInfo(epc, antenna, rssi, epcLen));
        }

        return tags;
    }

    // ==================== 读标签指令 ====================

    /**
     * 读取标签 ISO18000-6C
     * 
     * @param bank      存储区
     * @param startAddr 起始字地址
     * @param length    长度（字）
     * @param password  访问密码（4字节，null表示无密码）
     * @return 标签返回的数据
     */
    public byte[] readTag(MemoryBank bank, int startAddr, int length, byte[] password) {
        if (nativeApi != null)
            return nativeApi.readTag(bank, startAddr, length, password);
        // A null password or one not exactly 4 bytes long is silently replaced by four zero bytes
        // rather than rejected.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        byte[] cmdData = new byte[7];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = bank.toByte();
        // Only one address byte is sent, so addresses above 255 wrap, e.g. 0x105 becomes 0x05;
        // readTagExtended sends two.
        cmdData[5] = (byte) (startAddr & 0xFF);
        cmdData[6] = (byte) (length & 0xFF);
        // The reply data is returned raw, two bytes per word; a non-success status throws before
        // this point.
        return sendCommandChecked(Command.G2_READ_DATA, cmdData).getData();
    }

    /**
     * 读取标签（无密码）
     */
    public byte[] readTag(MemoryBank bank, int startAddr, int length) {
        return readTag(bank, startAddr, length, null);
    }

    /**
     * 读取标签扩展（支持更大地址范围）
     */
    public byte[] readTagExtended(MemoryBank bank, int startAddr, int length, byte[] password) {
        // No native branch: native readers fail in requireTransport. Password handling matches
        // readTag.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        byte[] cmdData = new byte[8];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = bank.toByte();
        // The start address goes out big-endian in two bytes, e.g. 0x0105 becomes 0x01 then 0x05;
        // length still fits in one byte.
        cmdData[5] = (byte) ((startAddr >> 8) & 0xFF);
        cmdData[6] = (byte) (startAddr & 0xFF);
        cmdData[7] = (byte) (length & 0xFF);
        return sendCommandChecked(Command.G2_READ_EXTENDED_DATA, cmdData).getData();
    }

    // ==================== 写标签指令 ====================

    /**
     * 写标签 ISO18000-6C
     * 
     * @param bank      存储区
     * @param startAddr 起始字地址
     * @param data      要写入的数据（字为单位，每个字2字节）
     * @param password  访问密码
     */
    public void writeTag(MemoryBank bank, int startAddr, byte[] data, byte[] password) {
        if (nativeApi != null) {
            nativeApi.writeTag(bank, startAddr, data, password);
            return;
        }
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        // The word count is derived from the byte length, e.g. 6 bytes give 3 words; the bytes
        // themselves follow the 7-byte header unchanged.
        int wordCount = data.length / 2;
        byte[] cmdData = new byte[7 + data.length];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = bank.toByte();
        cmdData[5] = (byte) (startAddr & 0xFF);
        cmdData[6] = (byte) (wordCount & 0xFF);
        // Header layout: password bytes 0 to 3, bank at 4, start word at 5, word count at 6, then
        // the data from offset 7.
        System.arraycopy(data, 0, cmdData, 7, data.length);
        sendCommandChecked(Command.G2_WRITE_DATA, cmdData);
    }

    /**
     * 写标签（无密码）
     */
    public void writeTag(MemoryBank bank, int startAddr, byte[] data) {
        writeTag(bank, startAddr, data, null);
    }

    /**
     * 写EPC码
     * 
     * @param epcBytes EPC数据（必须是偶数字节）
     * @param password 访问密码
     */
    public void writeEpc(byte[] epcBytes, byte[] password) {
        if (nativeApi != null) {
            nativeApi.writeEpc(epcBytes, password);
            return;
        }
        // Password handling matches the other tag commands: null or wrong length becomes four zero
        // bytes.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        int wordCount = epcBytes.length / 2;
        byte[] cmdData = new byte[5 + epcBytes.length];
        // Here the word count leads and the password follows, unlike writeTag; a 12-byte EPC gives
        // count 6 and a 17-byte command.
        cmdData[0] = (byte) (wordCount & 0xFF);
        cmdData[1] = pwd[0];
        cmdData[2] = pwd[1];
        cmdData[3] = pwd[2];
        cmdData[4] = pwd[3];
        System.arraycopy(epcBytes, 0, cmdData, 5, epcBytes.length);
        sendCommandChecked(Command.G2_WRITE_EPC, cmdData);
    }

    /**
     * 写标签扩展（支持更大地址范围）
     */
    public void writeTagExtended(MemoryBank bank, int startAddr, byte[] data, byte[] password) {
        // No native branch, so native readers throw. Layout is writeTag's with a two-byte
        // big-endian start address, shifting the data to offset 8.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        int wordCount = data.length / 2;
        byte[] cmdData = new byte[8 + data.length];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = bank.toByte();
        cmdData[5] = (byte) ((startAddr >> 8) & 0xFF);
        cmdData[6] = (byte) (startAddr & 0xFF);
        cmdData[7] = (byte) (wordCount & 0xFF);
        System.arraycopy(data, 0, cmdData, 8, data.length);
        sendCommandChecked(Command.G2_WRITE_EXTENDED_DATA, cmdData);
    }

    // ==================== 杀标签指令 ====================

    /**
     * 杀标签 ISO18000-6C
     * 
     * @param killPassword 销毁密码（32bits）
     */
    public void killTag(byte[] killPassword) {
        if (nativeApi != null) {
            nativeApi.killTag(killPassword);
            return;
        }
        // The transport path rejects anything but 4 bytes before sending; the native branch above
        // hands the password to the native API as given.
        if (killPassword != null && killPassword.length == 4) {
            sendCommandChecked(Command.G2_KILL_TAG, killPassword);
        } else {
            throw new IllegalArgumentException("Kill password must be 4 bytes");
        }
    }

    // ==================== 锁标签指令 ====================

    /**
     * 锁标签 ISO18000-6C
     * 
     * @param password   访问密码（32bits）
     * @param lockBank   锁区（8bits）
     * @param lockAction 锁动作
     */
    public void lockTag(byte[] password, int lockBank, LockAction lockAction) {
        if (nativeApi != null) {
            nativeApi.lockTag(password, lockBank, lockAction);
            return;
        }
        // Unlike killTag, a missing password is replaced with four zero bytes rather than
        // rejected.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        byte[] cmdData = new byte[6];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = (byte) (lockBank & 0xFF);
        // The action's code is truncated to one byte alongside the lock-bank byte; the device
        // interprets both.
        cmdData[5] = (byte) (lockAction.getCode() & 0xFF);
        sendCommandChecked(Command.G2_SET_PROTECTION, cmdData);
    }

    // ==================== 块擦除指令 ====================

    /**
     * 块擦除 ISO18000-6C
     * 
     * @param bank      存储区
     * @param startAddr 起始字地址
     * @param length    擦除长度（字）
     * @param password  访问密码
     */
    public void eraseBlock(MemoryBank bank, int startAddr, int length, byte[] password) {
        // Transport only. Same 7-byte layout as readTag: password, bank, one-byte start word,
        // one-byte length.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        byte[] cmdData = new byte[7];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = bank.toByte();
        cmdData[5] = (byte) (startAddr & 0xFF);
        cmdData[6] = (byte) (length & 0xFF);
        sendCommandChecked(Command.G2_ERASE_BLOCK, cmdData);
    }

    // ==================== EAS/防盗监测 ====================

    /**
     * 设置/取消 EAS报警 ISO18000-6C
     * 
     * @param password 访问密码
     * @param enable   true=设置EAS, false=取消EAS
     */
    public void setEasConfiguration(byte[] password, boolean enable) {
        // Transport only. The last byte is 1 to set EAS and 0 to clear it.
        byte[] pwd = (password != null && password.length == 4) ? password : new byte[4];
        byte[] cmdData = new byte[5];
        cmdData[0] = pwd[0];
        cmdData[1] = pwd[1];
        cmdData[2] = pwd[2];
        cmdData[3] = pwd[3];
        cmdData[4] = (byte) (enable ? 1 : 0);
        sendCommandChecked(Command.G2_EAS_CONFIGURATION, cmdData);
    }

    /**
     * EAS报警检测 ISO18000-6C
     * 
     * @return true=检测到EAS报警, false=未检测到
     */
    public boolean detectEasAlert() {
        // Sent unchecked: success means an alert was detected, and any failure status, error or
        // not, is reported as false; only transport failures throw.
        QuavitorFrame resp = sendCommand(Command.G2_EAS_ALERT_DETECTION);
        return resp.isSuccess();
    }

    // ==================== GPIO接口操作 ====================

    /**
     * 设置GPIO输出电平/模式
     * 
     * @param data GPIO配置数据
     */
    public void setGpio(byte... data) {
        // The bytes are passed through unchanged; their meaning is defined by the device, as with
        // the other pass-through setters below.
        sendCommandChecked(Command.CF_SET_GPIO, data);
    }

    /**
     * 获取GPIO状态
     * 
     * @return GPIO状态数据
     */
    public byte[] getGpio() {
        return sendCommandChecked(Command.CF_GET_GPIO).getData();
    }

    // ==================== 天线操作 ====================

    /**
     * 设置天线功率
     * 
     * @param data 天线功率数据
     */
    public void setAntennaPower(byte... data) {
        sendCommandChecked(Command.CF_SET_ANT_POWER, data);
    }

    /**
     * 获取天线功率
     * 
     * @return 天线功率数据
     */
    public byte[] getAntennaPower() {
        return sendCommandChecked(Command.CF_GET_ANT_POWER).getData();
    }

    /**
     * 设置有效天线
     * 
     * @param antenna 天线标识
     */
    public void setAntenna(int antenna) {
        sendCommandChecked(Command.CF_SET_ANTENNA, (byte) (antenna & 0xFF));
    }

    /**
     * 获取当前有效天线
     * 
     * @return 当前有效天线
     */
    public int getAntenna() {
        // Returns the first reply byte as an unsigned value.
        return sendCommandChecked(Command.CF_GET_ANTENNA).getDataUnsigned(0);
    }

    // ==================== 网络参数操作 ====================

    /**
     * 设置网络参数
     * 
     * @param data 网络配置数据
     */
    public void setNetInfo(byte... data) {
        // Raw passthrough like setGpio; transport only.
        sendCommandChecked(Command.CF_SET_NET_INFO, data);
    }

    /**
     * 获取网络参数
     * 
     * @return 网络配置数据
     */
    public byte[] getNetInfo() {
        return sendCommandChecked(Command.CF_GET_NET_INFO).getData();
    }

    // ==================== 设备参数操作 ====================

    /**
     * 设置设备工作参数
     * 
     * @param data 设备参数数据
     */
    public void setDeviceParameters(byte... data) {
        sendCommandChecked(Command.CF_SET_DEVICE_PARA, data);
    }

    /**
     * 获取设备工作参数
     * 
     * @return 设备参数数据
     */
    public byte[] getDeviceParameters() {
        // Returns the reply payload unparsed; callers decode it.
        return sendCommandChecked(Command.CF_GET_DEVICE_PARA).getData();
    }

    /**
     * 获取设备信息
     * 
     * @return 设备信息数据
     */
    public byte[] getDeviceInfo() {
        return sendCommandChecked(Command.CF_GET_DEVICE_INFO).getData();
    }

    /**
     * 获取设备完整信息
     * 
     * @return 设备完整信息数据
     */
    public byte[] getDeviceFullInfo() {
        return sendCommandChecked(Command.CF_GET_DEVICE_FULL_INFO).getData();
    }

    // ==================== 缓冲区操作 ====================

    /**
     * 读取设备缓冲区中的数据
     * 
     * @return 缓冲区数据
     */
    public byte[] getBufferData() {
        // Transport only; the raw buffer bytes are returned without decoding, unlike
        // inventoryBuffered.
        return sendCommandChecked(Command.CF_GET_BUFFER_DATA).getData();
    }

    /**
     * 清空设备缓冲区
     */
    public void clearBuffer() {
        sendCommandChecked(Command.CF_CLEAR_BUFFER);
    }

    // ==================== Select Mask 操作 ====================

    /**
     * 带Mask值的标签盘存
     * 
     * @param bank     存储区
     * @param startBit Mask 起始位置
     * @param maskLen  Mask 长度 (bits)
     * @param maskData Mask 值
     * @return 与 Mask 匹配的标签列表
     */
    public List<TagInfo> setSelectMask(MemoryBank bank, int startBit, int maskLen, byte[] maskData) {
        // Layout: bank, start bit as two big-endian bytes, mask length in bits as one byte, then
        // the mask bytes. Example: bank EPC, start 32, length 16, mask {E2, 00} gives a 6-byte
        // command.
        byte[] cmdData = new byte[4 + maskData.length];
        cmdData[0] = bank.toByte();
        cmdData[1] = (byte) ((startBit >> 8) & 0xFF);
        cmdData[2] = (byte) (startBit & 0xFF);
        cmdData[3] = (byte) (maskLen & 0xFF);
        System.arraycopy(maskData, 0, cmdData, 4, maskData.length);
        // Unchecked send, as in inventory(): no matching tag gives an empty list.
        return parseInventoryResponse(sendCommand(Command.G2_TAG_INVENTORY, cmdData));
    }

    // ==================== 通用指令发送 ====================

    /**
     * 发送原始命令
     * <p>
     * 用于：
     * <ul>
     * <li>未封装的新指令或自定义指令</li>
     * <li>调试设备</li>
     * <li>发送任何非常规的协议命令</li>
     * </ul>
     *
     * <p>
     * 示例：
     * 
     * <pre>
     * QuavitorFrame resp = reader.rawCommand((byte) 0x7D);
     * 
     * // 发送带参数的自定义命令
     * QuavitorFrame resp = reader.rawCommand((byte) 0xAA, (byte) 0x01, (byte) 0x02);
     * </pre>
     *
     * @param command 命令码（如 0x01, 0x02, 0x55 等）
     * @param data    命令参数数据（可选）
     * @return 响应帧
     */
    public QuavitorFrame rawCommand(byte command, byte... data) {
        // Same as sendCommand, unchecked, so callers must inspect the status themselves; transport
        // only.
        return sendCommand(command, data);
    }

    /**
     * 设置默认的读写器地址（用于发送命令时的地址）
     * <p>
     * 此地址会用于 sendCommand 中的地址字节，默认为 0xFF。
     *
     * @param address 设备地址
     */
    public void setReaderAddressForCommands(int address) {
        // Changes only the address used in outgoing frames, without telling the device, unlike
        // setReaderAddress.
        this.readerAddress = address;
    }

    // ==================== 连接管理 ====================

    /**
     * 获取连接状态
     */
    public boolean isConnected() {
        if (nativeApi != null)
            return nativeApi.isConnected();
        // A transport reader reports the transport's open state; the null check covers
        // fromTransport(null).
        return transport != null && transport.isOpen();
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() {
        // Both fields are checked so close works for either mode; nothing is reset, so the
        // instance is not reusable afterwards.
        if (nativeApi != null)
            nativeApi.close();
        if (transport != null)
            transport.close();
    }

    // ==================== 工具方法 ====================

    /**
     * 列出可用串口
     */
    public static String[] listSerialPorts() {
        // Static helpers like this one enumerate candidates before a reader exists, for choosing
        // the argument to a factory.
        return SerialTransport.listPorts();
    }

    /**
     * 列出可用USB HID设备
     */
    public static List<HidTransport.HidDeviceInfo> listHidDevices() {
        return HidTransport.listDevices();
    }

    /**
     * 列出可用HID设备（Linux /dev/hidraw* ）
     */
    public static String[] listHidRawDevices() {
        return HidRawTransport.listDevices();
    }

    /**
     * Uppercase two-digit hex per byte with no separator, e.g. {0x0A, (byte) 0xFF} gives "0AFF";
     * used to build the EPC string in TagInfo.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 从十六进制字符串转换为字节数组
     */
    public static byte[] hexToBytes(String hex) {
        // Whitespace is stripped first, so "0a ff" and "0AFF" both give {0x0A, (byte) 0xFF}.
        hex = hex.replaceAll("\\s+", "");
        // Integer division sets the length, so an odd trailing digit is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Integer.parseInt with radix 16 throws NumberFormatException on any non-hex pair; a
            // null string fails earlier, in replaceAll.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
