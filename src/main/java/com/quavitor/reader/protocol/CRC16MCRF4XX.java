/*
 * Computes the 16-bit CRC that QuavitorFrame appends to command frames and checks on responses,
 * processing each byte least significant bit first, with helpers that split the result into its
 * low and high bytes.
 */
package com.quavitor.reader.protocol;

/**
 * CRC16 MCRF4XX 实现
 * 多项式: 0x8408 (reflected), 初值: 0xFFFF, 无输出异或
 */
public final class CRC16MCRF4XX {

    private CRC16MCRF4XX() {}

    public static int calculate(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        // The range must lie within data; because crc starts at 0xFFFF, an empty range returns
        // 0xFFFF.
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 0x8408;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    public static int calculate(byte[] data) {
        return calculate(data, 0, data.length);
    }

    /** 返回 CRC 低字节 */
    public static byte lsb(int crc) {
        return (byte) (crc & 0xFF);
    }

    /** 返回 CRC 高字节 */
    public static byte msb(int crc) {
        return (byte) ((crc >> 8) & 0xFF);
    }
}
