/*
 * Maps the status byte of a response frame, and codes the library raises itself, to named
 * constants with English descriptions. Codes fall into bands: command results, ISO tag errors, GB
 * tag errors, a tag rejection, library-side errors and a catch-all. QuavitorFrame.getErrorCode
 * looks a status up through fromCode, and ReaderException carries one of these constants.
 */
package com.quavitor.reader.protocol;

/**
 * Quavitor 错误码定义
 */
public enum ErrorCode {
    // 0x00 - 0x13: 命令错误码
    SUCCESS(0x00, "Success"),
    CMD_NO_TAG(0x01, "No tag found"),
    CMD_COMM_READ_FAILED(0x02, "Communication read failed"),
    CMD_COMM_WRITE_FAILED(0x03, "Communication write failed"),
    CMD_TAG_RESP_TIMEOUT(0x04, "Tag response timeout"),
    CMD_TAG_RESP_COLLISION(0x05, "Tag response collision"),
    CMD_PARAM_ERROR(0x06, "Parameter error"),
    /**
     * Thrown by QuavitorFrame.parseResponse when the received CRC does not match.
     */
    CMD_RESP_CRC_ERROR(0x07, "Response CRC error"),
    CMD_RESP_FORMAT_ERROR(0x08, "Response format error"),
    CMD_COMM_TIMEOUT(0x09, "Communication timeout"),
    CMD_INTERNAL_ERROR(0x0A, "Internal error"),
    CMD_PWD_ERROR(0x0B, "Password error"),
    CMD_AUTH_FAILED(0x0C, "Authentication failed"),
    CMD_BUF_OVERFLOW(0x0D, "Buffer overflow"),
    CMD_CODE_OVERFLOW(0x0E, "Code overflow"),
    CMD_SERIAL_NUM_EXISTS(0x0F, "Serial number exists"),
    CMD_SAM_CMD_FAILED(0x10, "SAM command failed"),
    CMD_SAM_NO_RESP(0x11, "SAM no response"),
    /**
     * QuavitorFrame.isSuccess treats this status as success alongside 0x00.
     */
    CMD_HAS_MORE_DATA(0x12, "Has more data"),
    /**
     * Unlike CMD_HAS_MORE_DATA, QuavitorFrame.isSuccess does not count this status as success.
     */
    CMD_NOMORE_DATA(0x13, "No more data"),

    // 0x20 - 0x2D: ISO 标签错误码
    ISO_TAG_MEM_OVF(0x20, "ISO tag memory overflow"),
    ISO_TAG_MEM_LCK(0x21, "ISO tag memory locked"),
    ISO_TAG_LOW_POWER(0x22, "ISO tag low power"),
    ISO_TAG_NOT_SUPPORT(0x23, "ISO tag not supported"),
    ISO_TAG_OPR_LIMIT(0x24, "ISO tag operation limit"),
    ISO_TAG_RESP_OVF(0x25, "ISO tag response overflow"),
    ISO_TAG_SEC_TIMEOUT(0x26, "ISO tag security timeout"),
    ISO_TAG_UNKNW_ERR(0x27, "ISO tag unknown error"),
    ISO_TAG_TAG_BUSY(0x28, "ISO tag busy"),
    ISO_TAG_CRYPTO_ERR(0x29, "ISO tag crypto error"),
    ISO_TAG_NOT_ENCAP(0x2A, "ISO tag not encapsulated"),
    ISO_TAG_SENSOR_CFG(0x2B, "ISO tag sensor config error"),
    ISO_TAG_OTHER_ERR(0x2C, "ISO tag other error"),
    ISO_TAG_MEASU_NOT_SUPPORT(0x2D, "ISO tag measurement not supported"),

    // 0x30 - 0x36: GB 标签错误码
    GB_TAG_AUTH_FAIL(0x30, "GB tag auth failed"),
    GB_TAG_PWD_ERR(0x31, "GB tag password error"),
    GB_TAG_MEM_LCK(0x32, "GB tag memory locked"),
    GB_TAG_MEM_OVF(0x33, "GB tag memory overflow"),
    GB_TAG_LOW_POWER(0x34, "GB tag low power"),
    GB_TAG_OPR_LIMIT(0x35, "GB tag operation limit"),
    GB_TAG_UNKNW_ERR(0x36, "GB tag unknown error"),

    // 0xE0: Tag error
    TAG_COMM_ERROR(0xE0, "Tag rejected operation"),

    // 0xF0 - 0xF4: DLL 错误码
    DLL_UNCONNECT(0xF0, "Not connected"),
    DLL_DISCONNECT(0xF1, "Disconnected"),
    DLL_INNER_ERROR(0xF2, "Internal library error"),
    OPEN_FAILED(0xF3, "Open failed"),
    HANDLE_ERROR(0xF4, "Handle error"),

    // 0xFF: Unknown
    UNKNOWN(0xFF, "Unknown error");

    /**
     * Stored as an unsigned value from 0x00 to 0xFF, the form a status byte takes after masking
     * with 0xFF.
     */
    private final int code;
    private final String description;

    ErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { return code; }
    public String getDescription() { return description; }

    /**
     * 从错误码值查找对应的枚举
     */
    public static ErrorCode fromCode(int code) {
        // Linear scan over values(); the codes are distinct, so at most one constant matches. The
        // argument must already be unsigned: fromCode(0xE0) gives TAG_COMM_ERROR, but passing the
        // raw byte value -32 matches nothing and yields UNKNOWN, which is why getErrorCode masks
        // first.
        for (ErrorCode ec : values()) {
            if (ec.code == code) return ec;
        }
        return UNKNOWN;
    }
}
