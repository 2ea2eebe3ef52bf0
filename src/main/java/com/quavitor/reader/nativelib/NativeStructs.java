/*
 * Maps the reader's packed C structs to JNA Structure classes, so each class's FieldOrder and
 * field types set its exact byte layout in native memory. Every constructor passes ALIGN_NONE, so
 * fields sit back to back with no padding. Fixed-size byte arrays stand for C char arrays and must
 * keep their declared lengths, because the array length is the field size. A few helpers decode
 * raw bytes into strings or numbers after the native call has filled a struct, and trimNullBytes
 * is shared by the DeviceInfo getters.
 */
package com.quavitor.reader.nativelib;

import com.sun.jna.Structure;

/**
 * JNA Structure mappings matching the C struct layouts in the Quavitor C API.
 * All structs are packed (no alignment padding).
 */
public class NativeStructs {

    /** Single tag info returned by GetTagUii. */
    @Structure.FieldOrder({"NO", "rssi", "antenna", "channel", "crc", "pc",
            "codeLen", "code"})
    public static class TagInfo extends Structure {
        // Packed size is 2+2+1+1+2+2+1+255 = 266 bytes; changing any field type or array length
        // moves every later field.
        public short NO;
        public short rssi;
        public byte antenna;
        public byte channel;
        public byte[] crc = new byte[2];
        public byte[] pc = new byte[2];
        public byte codeLen;
        // Only the first codeLen bytes are meaningful; the rest of the 255-byte buffer is left
        // over from the native call.
        public byte[] code = new byte[255];

        public TagInfo() {
            super(Structure.ALIGN_NONE);
        }

        /**
         * Returns EPC as uppercase hex string.
         */
        public String getEpcHex() {
            // Masking turns the signed byte into 0..255, so a codeLen of (byte) -12 is read as
            // 244.
            int len = codeLen & 0xFF;
            if (len <= 0 || len > 255) return "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                // Each byte becomes two uppercase hex digits, e.g. 0xE2 then 0x00 gives "E200", so
                // the string is twice codeLen characters long.
                sb.append(String.format("%02X", code[i] & 0xFF));
            }
            return sb.toString();
        }

        /**
         * Converts RSSI from tenths of dBm to dBm.
         */
        public int getRssiDbm() {
            // Integer division truncates toward zero, so an rssi of -655 gives -65, not -66.
            return rssi / 10;
        }

        /**
         * Returns the actual EPC byte length from the PC field.
         * PC upper 5 bits = word count (1 word = 2 bytes).
         */
        public int getEpcByteLen() {
            // The shift sign-extends a negative byte, and the 0x1F mask keeps just five bits; e.g.
            // pc[0] = 0x30 gives 6 words = 12 bytes, and pc[0] = (byte) 0xF8 gives 31 words = 62
            // bytes.
            return ((pc[0] >> 3) & 0x1F) * 2;
        }
    }

    /** Tag response for read/write operations. */
    @Structure.FieldOrder({"tagStatus", "antenna", "crc", "pc", "codeLen", "code"})
    public static class TagResp extends Structure {
        // Packed size is 1+1+2+2+1+255 = 262 bytes.
        public byte tagStatus;
        public byte antenna;
        public byte[] crc = new byte[2];
        public byte[] pc = new byte[2];
        public byte codeLen;
        public byte[] code = new byte[255];

        public TagResp() {
            super(Structure.ALIGN_NONE);
        }
    }

    /**
     * Device parameters. 22 fields.
     */
    @Structure.FieldOrder({"DEVICEARRD", "RFIDPRO", "WORKMODE", "INTERFACE",
            "BAUDRATE", "WGSET", "ANT", "REGION",
            "STRATFREI", "STRATFRED", "STEPFRE", "CN",
            "RFIDPOWER", "INVENTORYAREA", "QVALUE", "SESSION",
            "ACSADDR", "ACSDATALEN", "FILTERTIME", "TRIGGLETIME",
            "BUZZERTIME", "INTENERLTIME"})
    public static class DevicePara extends Structure {
        // The Java names must match the FieldOrder strings exactly, since JNA maps fields by those
        // names.
        public byte DEVICEARRD;
        public byte RFIDPRO;
        public byte WORKMODE;
        public byte INTERFACE;
        public byte BAUDRATE;
        public byte WGSET;
        public byte ANT;
        public byte REGION;
        // The three 2-byte arrays sit between REGION and CN, so the packed struct is 8 + 6 + 11 =
        // 25 bytes.
        public byte[] STRATFREI = new byte[2];
        public byte[] STRATFRED = new byte[2];
        public byte[] STEPFRE = new byte[2];
        public byte CN;
        public byte RFIDPOWER;
        public byte INVENTORYAREA;
        public byte QVALUE;
        public byte SESSION;
        public byte ACSADDR;
        public byte ACSDATALEN;
        public byte FILTERTIME;
        public byte TRIGGLETIME;
        public byte BUZZERTIME;
        public byte INTENERLTIME;

        public DevicePara() {
            super(Structure.ALIGN_NONE);
        }

        // Marker subclass that makes JNA pass the struct by value; it adds no fields, so its
        // layout equals DevicePara.
        public static class ByValue extends DevicePara implements Structure.ByValue {
        }

        /** Creates a ByValue copy with the same field values. */
        public ByValue toByValue() {
            // A new ByValue gets its own 2-byte arrays, and the copies below fill them instead of
            // sharing this object's arrays.
            ByValue bv = new ByValue();
            bv.DEVICEARRD = DEVICEARRD;
            bv.RFIDPRO = RFIDPRO;
            bv.WORKMODE = WORKMODE;
            bv.INTERFACE = INTERFACE;
            bv.BAUDRATE = BAUDRATE;
            bv.WGSET = WGSET;
            bv.ANT = ANT;
            bv.REGION = REGION;
            // Arrays are copied element by element, so later edits to this DevicePara do not
            // change bv; a new field must be added here as well or it is sent as zero.
            System.arraycopy(STRATFREI, 0, bv.STRATFREI, 0, 2);
            System.arraycopy(STRATFRED, 0, bv.STRATFRED, 0, 2);
            System.arraycopy(STEPFRE, 0, bv.STEPFRE, 0, 2);
            bv.CN = CN;
            bv.RFIDPOWER = RFIDPOWER;
            bv.INVENTORYAREA = INVENTORYAREA;
            bv.QVALUE = QVALUE;
            bv.SESSION = SESSION;
            bv.ACSADDR = ACSADDR;
            bv.ACSDATALEN = ACSDATALEN;
            bv.FILTERTIME = FILTERTIME;
            bv.TRIGGLETIME = TRIGGLETIME;
            bv.BUZZERTIME = BUZZERTIME;
            bv.INTENERLTIME = INTENERLTIME;
            return bv;
        }
    }

    /** Device basic info. */
    @Structure.FieldOrder({"firmVersion", "hardVersion", "SN", "PARAS"})
    public static class DeviceInfo extends Structure {
        // Packed size is 32+32+12+12 = 88 bytes; PARAS has no string getter and is left as raw
        // bytes.
        public byte[] firmVersion = new byte[32];
        public byte[] hardVersion = new byte[32];
        public byte[] SN = new byte[12];
        public byte[] PARAS = new byte[12];

        public DeviceInfo() {
            super(Structure.ALIGN_NONE);
        }

        public String getFirmwareString() {
            // Reads up to the first zero byte, so a full 32-byte version with no terminator yields
            // all 32 characters.
            return trimNullBytes(firmVersion);
        }

        public String getHardwareString() {
            return trimNullBytes(hardVersion);
        }

        public String getSerialNumber() {
            return trimNullBytes(SN);
        }
    }

    /** Full device info. */
    @Structure.FieldOrder({"DevicehardVersion", "DevicefirmVersion", "DeviceSN",
            "hardVersion", "firmVersion", "SN"})
    public static class DeviceFullInfo extends Structure {
        // Six char arrays giving 32+32+12+32+32+12 = 152 bytes, with no decoding helpers.
        public byte[] DevicehardVersion = new byte[32];
        public byte[] DevicefirmVersion = new byte[32];
        public byte[] DeviceSN = new byte[12];
        public byte[] hardVersion = new byte[32];
        public byte[] firmVersion = new byte[32];
        public byte[] SN = new byte[12];

        public DeviceFullInfo() {
            super(Structure.ALIGN_NONE);
        }
    }

    /** Frequency configuration. */
    @Structure.FieldOrder({"region", "StartFreq", "StopFreq", "StepFreq", "cnt"})
    public static class FreqInfo extends Structure {
        public byte region;
        // Packed size is 1+2+2+2+1 = 8 bytes; the shorts are read in native byte order and are
        // signed in Java.
        public short StartFreq;
        public short StopFreq;
        public short StepFreq;
        public byte cnt;

        public FreqInfo() {
            super(Structure.ALIGN_NONE);
        }
    }

    /** Network configuration (TCP models). */
    @Structure.FieldOrder({"IP", "MAC", "PORT", "NetMask", "Gateway"})
    public static class NetInfo extends Structure {
        // All fields are byte arrays, 4+6+2+4+4 = 20 bytes, so the native byte order never applies
        // to them.
        public byte[] IP = new byte[4];
        public byte[] MAC = new byte[6];
        public byte[] PORT = new byte[2];
        public byte[] NetMask = new byte[4];
        public byte[] Gateway = new byte[4];

        public NetInfo() {
            super(Structure.ALIGN_NONE);
        }

        public String getIpString() {
            // Each byte is masked to 0..255 before formatting, so (byte) -64 prints as 192.
            return String.format("%d.%d.%d.%d",
                    IP[0] & 0xFF, IP[1] & 0xFF, IP[2] & 0xFF, IP[3] & 0xFF);
        }

        public int getPortInt() {
            // PORT is read big-endian, high byte first: {0x1F, 0x90} gives 0x1F90 = 8080.
            return ((PORT[0] & 0xFF) << 8) | (PORT[1] & 0xFF);
        }
    }

    /** Remote network configuration. */
    @Structure.FieldOrder({"Enable", "IP", "PORT", "HeartTime"})
    public static class RemoteNetInfo extends Structure {
        // Packed size is 1+4+2+1 = 8 bytes.
        public byte Enable;
        public byte[] IP = new byte[4];
        public byte[] PORT = new byte[2];
        public byte HeartTime;

        public RemoteNetInfo() {
            super(Structure.ALIGN_NONE);
        }
    }

    /** GPIO parameters. */
    @Structure.FieldOrder({"KCEn", "RelayTime", "KCPowerEn", "TriggleMode",
            "BufferEn", "ProtocolEn", "ProtocolType", "ProtocolFormat"})
    public static class GpioPara extends Structure {
        // Packed size is seven single bytes plus a 10-byte array, 17 bytes.
        public byte KCEn;
        public byte RelayTime;
        public byte KCPowerEn;
        public byte TriggleMode;
        public byte BufferEn;
        public byte ProtocolEn;
        public byte ProtocolType;
        public byte[] ProtocolFormat = new byte[10];

        public GpioPara() {
            super(Structure.ALIGN_NONE);
        }
    }

    /**
     * Permission (filter) parameters.
     * Used with GetPermissonPara/SetPermissonPara.
     */
    @Structure.FieldOrder({"CodeEn", "Code", "MaskEn", "StartAdd", "MaskLen",
            "MaskData", "MaskCondition"})
    public static class PermissonPara extends Structure {
        // Packed size is 1+4+1+1+1+12+1 = 21 bytes.
        public byte CodeEn;
        public byte[] Code = new byte[4];
        public byte MaskEn;
        public byte StartAdd;
        public byte MaskLen;
        public byte[] MaskData = new byte[12];
        public byte MaskCondition;

        public PermissonPara() {
            super(Structure.ALIGN_NONE);
        }
    }

    /**
     * Long permission (filter) parameters.
     * Used with GetLongPermissonPara/SetLongPermissonPara. 31-byte mask.
     */
    @Structure.FieldOrder({"CodeEn", "Code", "MaskEn", "StartAdd", "MaskLen",
            "MaskData", "MaskCondition"})
    public static class LongPermissonPara extends Structure {
        // Same field names as PermissonPara but MaskData is 31 bytes, giving 40 bytes; the two
        // classes are not interchangeable.
        public byte CodeEn;
        public byte[] Code = new byte[4];
        public byte MaskEn;
        public byte StartAdd;
        public byte MaskLen;
        public byte[] MaskData = new byte[31];
        public byte MaskCondition;

        public LongPermissonPara() {
            super(Structure.ALIGN_NONE);
        }
    }

    /** Select/sort parameters. */
    @Structure.FieldOrder({"target", "trucate", "action", "membank",
            "m_ptr", "len", "mask"})
    public static class SelectSortParam extends Structure {
        public byte target;
        public byte trucate;
        public byte action;
        public byte membank;
        // The short m_ptr sits after four bytes with no padding, giving 4+2+1+31 = 38 bytes in
        // total.
        public short m_ptr;
        public byte len;
        public byte[] mask = new byte[31];

        public SelectSortParam() {
            super(Structure.ALIGN_NONE);
        }
    }

    /** Query configuration. */
    @Structure.FieldOrder({"condition", "session", "target"})
    public static class QueryParam extends Structure {
        // Three single bytes, 3 bytes packed.
        public byte condition;
        public byte session;
        public byte target;

        public QueryParam() {
            super(Structure.ALIGN_NONE);
        }
    }

    /**
     * Scans from the start and stops at the first zero byte, so {'V','1',0,'x'} gives "V1", an
     * array starting with zero gives "", and bytes after the first zero are ignored.
     */
    static String trimNullBytes(byte[] bytes) {
        int len = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) len = i + 1;
            else break;
        }
        // new String with no charset uses the platform default charset to decode the bytes.
        return new String(bytes, 0, len);
    }
}
