/*
 * Encodes command frames and decodes response frames of the reader's serial protocol. buildCommand
 * writes length, address, command and data, then appends the CRC16MCRF4XX checksum low byte first.
 * parseResponse checks the length and CRC, throwing ReaderException on failure, and wraps address,
 * command, status and data in an immutable frame. Accessors read the data area, isSuccess and
 * getErrorCode interpret the status byte, and toHex formats bytes for toString.
 */
package com.quavitor.reader.protocol;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Quavitor 串口协议帧编码/解码
 *
 * 命令帧: [Len][ADR][CMD][Data...][CRC_LO][CRC_HI]
 * 响应帧: [Len][ADR][CMD][Status][Data...][CRC_LO][CRC_HI]
 *
 * 命令帧 Len = ADR + CMD + Data + CRC 的字节数
 */
public class QuavitorFrame {

    private static final int MIN_FRAME_LENGTH = 5;

    private final int address;      // 帧地址 (1字节)
    private final byte command;     // 命令码
    private final byte status;      // 状态码 (仅响应帧)
    private final byte[] data;      // 数据区
    private final boolean isResponse;

    private QuavitorFrame(int address, byte command, byte status, byte[] data, boolean isResponse) {
        this.address = address;
        this.command = command;
        this.status = status;
        // A null data area becomes an empty array, so the accessors and toHex never see null.
        this.data = data != null ? data : new byte[0];
        this.isResponse = isResponse;
    }

    public int getAddress() { return address; }
    public byte getCommand() { return command; }
    public byte getStatus() { return status; }
    public ErrorCode getErrorCode() { return ErrorCode.fromCode(status & 0xFF); }
    public boolean isSuccess() {
        // More data pending still counts as success.
        return (status & 0xFF) == ErrorCode.SUCCESS.getCode()
            || (status & 0xFF) == ErrorCode.CMD_HAS_MORE_DATA.getCode();
    }
    /**
     * Returns a copy so callers cannot change the frame; the index and range accessors below read
     * the array directly and throw on out-of-range indexes.
     */
    public byte[] getData() { return Arrays.copyOf(data, data.length); }
    public int getDataLength() { return data.length; }

    /** 获取数据区指定位置的字节 */
    public byte getDataByte(int index) { return data[index]; }

    /** 获取数据区指定位置的无符号字节值 */
    public int getDataUnsigned(int index) { return data[index] & 0xFF; }

    /** 获取数据区的子数组 */
    public byte[] getDataRange(int offset, int length) {
        // Arrays.copyOfRange pads with zero bytes when offset plus length runs past the data, and
        // throws if offset is negative or beyond the data length.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * 构建命令帧字节数组
     * @param address 帧地址
     * @param command 命令码
     * @param data    数据区
     * @return 完整帧字节数组 (含CRC)
     */
    public static byte[] buildCommand(int address, byte command, byte... data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();

        // Len counts every byte after itself, so two data bytes give 6 and a 7-byte frame. It fits
        // in one byte only while data is at most 251 bytes, because write(int) keeps just the low
        // eight bits.
        int len = 4 + (data != null ? data.length : 0); // ADR + CMD + DATA + CRC(2)
        frame.write(len);
        frame.write(address & 0xFF);
        frame.write(command & 0xFF);
        if (data != null) {
            frame.write(data, 0, data.length);
        }

        byte[] payload = frame.toByteArray();
        // The CRC covers Len through the last data byte, so it is computed before the two CRC
        // bytes are written.
        int crc = CRC16MCRF4XX.calculate(payload);
        frame.write(CRC16MCRF4XX.lsb(crc));
        frame.write(CRC16MCRF4XX.msb(crc));

        return frame.toByteArray();
    }

    /**
     * 构建命令帧 (默认地址 0xFF)
     */
    public static byte[] buildCommand(byte command, byte... data) {
        return buildCommand(0xFF, command, data);
    }

    /**
     * 解析响应帧
     * @param raw 完整响应帧字节数组
     * @return QuavitorFrame 实例
     * @throws ReaderException CRC校验失败或格式错误
     */
    public static QuavitorFrame parseResponse(byte[] raw) {
        if (raw == null || raw.length < MIN_FRAME_LENGTH) {
            throw new ReaderException(ErrorCode.DLL_INNER_ERROR,
                "Response frame too short: " + (raw != null ? raw.length : 0) + " bytes");
        }

        int len = raw[0] & 0xFF;
        // Trailing bytes beyond len are accepted; the CRC and data length below come from
        // raw.length, not from len.
        if (raw.length < len + 1) {
            throw new ReaderException(ErrorCode.DLL_INNER_ERROR,
                "Incomplete response frame");
        }

        // 校验CRC: 计算从 Len 到 Data 的CRC
        int crcDataLen = raw.length - 2;
        int expectedCrc = CRC16MCRF4XX.calculate(raw, 0, crcDataLen);
        // The received CRC is little-endian: bytes 0x34 then 0x12 give 0x1234.
        int actualCrc = (raw[crcDataLen] & 0xFF) | ((raw[crcDataLen + 1] & 0xFF) << 8);

        if (expectedCrc != actualCrc) {
            throw new ReaderException(ErrorCode.CMD_RESP_CRC_ERROR,
                String.format("CRC mismatch: expected 0x%04X, got 0x%04X", expectedCrc, actualCrc));
        }

        // 解析帧内容
        int addr = raw[1] & 0xFF;
        byte cmd = raw[2];
        byte stat = raw[3];

        byte[] frameData = null;
        // Data is whatever lies between Status and CRC, raw.length minus 6; for example, an 8-byte
        // frame carries two data bytes at indexes 4 and 5.
        int dataLen = crcDataLen - 4; // total - Len - ADR - CMD - Status - (CRC不在crcDataLen内)
        if (dataLen > 0) {
            frameData = Arrays.copyOfRange(raw, 4, 4 + dataLen);
        }

        return new QuavitorFrame(addr, cmd, stat, frameData, true);
    }

    /**
     * 将字节数组转换为16进制字符串 (空格分隔)
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return String.format("QuavitorFrame[addr=0x%02X, cmd=0x%02X, status=0x%02X(%s), data=%s]",
            address, command & 0xFF, status & 0xFF, getErrorCode().getDescription(), toHex(data));
    }
}
