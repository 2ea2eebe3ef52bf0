/*
 * Holds the one-byte command codes of the reader protocol as constants, grouped into tag
 * operations, reader configuration, GPIO, antenna power, antenna use, network and device
 * parameters. Each value has the type taken by the command parameter of QuavitorFrame.buildCommand
 * and returned by getCommand, and goes into the CMD byte of a frame. The class has a private
 * constructor and no state, so it is used only through its static fields.
 */
package com.quavitor.reader.protocol;

/**
 * Quavitor 命令码定义
 */
public final class Command {

    private Command() {}

    // ===== G2标签操作命令 =====
    public static final byte G2_TAG_INVENTORY              = (byte) 0x01;
    public static final byte G2_READ_DATA                  = (byte) 0x02;
    public static final byte G2_WRITE_DATA                 = (byte) 0x03;
    public static final byte G2_WRITE_EPC                  = (byte) 0x04;
    public static final byte G2_KILL_TAG                   = (byte) 0x05;
    public static final byte G2_SET_PROTECTION             = (byte) 0x06;
    public static final byte G2_ERASE_BLOCK                = (byte) 0x07;
    public static final byte G2_READ_PROTECTION_EPC        = (byte) 0x08;
    public static final byte G2_READ_PROTECTION_NO_EPC     = (byte) 0x09;
    public static final byte G2_UNLOCK_READ_PROTECTION     = (byte) 0x0A;
    public static final byte G2_READ_PROTECTION_STATUS     = (byte) 0x0B;
    public static final byte G2_EAS_CONFIGURATION          = (byte) 0x0C;
    public static final byte G2_EAS_ALERT_DETECTION        = (byte) 0x0D;
    /**
     * Codes are not contiguous: there is no constant for 0x0E, and this group also skips 0x13,
     * 0x14 and 0x17.
     */
    public static final byte G2_SINGLE_TAG_INVENTORY       = (byte) 0x0F;
    public static final byte G2_WRITE_BLOCKS               = (byte) 0x10;
    public static final byte G2_GET_MONZA_QT_PARAMS        = (byte) 0x11;
    public static final byte G2_SET_MONZA_QT_PARAMS        = (byte) 0x12;
    public static final byte G2_READ_EXTENDED_DATA         = (byte) 0x15;
    public static final byte G2_WRITE_EXTENDED_DATA        = (byte) 0x16;
    public static final byte G2_TAG_INVENTORY_BUFFERED     = (byte) 0x18;
    public static final byte G2_MIX_INVENTORY              = (byte) 0x19;
    public static final byte G2_INVENTORY_EPC              = (byte) 0x1A;
    public static final byte G2_QT_INVENTORY               = (byte) 0x1B;

    // ===== CF读写器配置命令 =====
    public static final byte CF_GET_READER_INFO            = (byte) 0x21;
    public static final byte CF_SET_WORKING_FREQUENCY      = (byte) 0x22;
    public static final byte CF_SET_READER_ADDRESS         = (byte) 0x24;
    public static final byte CF_SET_INVENTORY_TIME         = (byte) 0x25;
    public static final byte CF_SET_BAUD_RATE              = (byte) 0x28;
    public static final byte CF_SET_RF_POWER               = (byte) 0x2F;
    public static final byte CF_SET_ACOUSTO_OPTIC          = (byte) 0x33;
    /**
     * There are two separate work-mode codes, 0x35 here and 0x76 below, rather than one code with
     * two names.
     */
    public static final byte CF_SET_WORK_MODE_18           = (byte) 0x35;
    public static final byte CF_SET_BUZZER                 = (byte) 0x40;
    public static final byte CF_GET_BUFFER_DATA            = (byte) 0x72;
    public static final byte CF_CLEAR_BUFFER               = (byte) 0x73;
    public static final byte CF_SET_WORK_MODE_288M         = (byte) 0x76;

    // ===== GPIO命令 =====
    public static final byte CF_SET_GPIO                   = (byte) 0x46;
    public static final byte CF_GET_GPIO                   = (byte) 0x47;

    // ===== 天线功率命令 =====
    public static final byte CF_SET_ANT_POWER              = (byte) 0x48;
    public static final byte CF_GET_ANT_POWER              = (byte) 0x49;

    // ===== 天线使用命令 =====
    public static final byte CF_SET_ANTENNA                = (byte) 0x4A;
    public static final byte CF_GET_ANTENNA                = (byte) 0x4B;

    // ===== 网口配置命令 =====
    public static final byte CF_SET_NET_INFO               = (byte) 0x56;
    public static final byte CF_GET_NET_INFO               = (byte) 0x57;

    // ===== 设备参数命令 =====
    public static final byte CF_SET_DEVICE_PARA            = (byte) 0x60;
    public static final byte CF_GET_DEVICE_PARA            = (byte) 0x61;
    /**
     * The two device-info reads sit directly after the get-parameter code, at 0x62 and 0x63.
     */
    public static final byte CF_GET_DEVICE_INFO            = (byte) 0x62;
    public static final byte CF_GET_DEVICE_FULL_INFO       = (byte) 0x63;
}
