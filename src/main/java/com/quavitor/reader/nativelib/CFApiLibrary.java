/*
 * Declares the reader's native API for JNA, which binds each method to the exported function of
 * the same name, so names and parameter types must match the native signatures exactly. One of the
 * Open calls fills a LongByReference with a handle; that value is then passed as the long first
 * argument to the later calls until CloseDevice. The int results are checked against the STAT_
 * constants: STAT_OK is 0 and every error code is negative. Structure arguments go by pointer and
 * are filled or read in place; NativeLong follows the width of the platform's C long, and byte
 * arguments are signed in Java.
 */
package com.quavitor.reader.nativelib;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.LongByReference;

/**
 * JNA mapping of UHFPrimeReader.dll (Windows) / libCFApi.so (Linux).
 */
public interface CFApiLibrary extends Library {

    // --- Return value constants ---
    int STAT_OK = 0;
    /**
     * The error codes are all negative and not contiguous, so callers compare against the named
     * constants rather than a range.
     */
    int STAT_PORT_HANDLE_ERR = -255;
    int STAT_PORT_OPEN_FAILED = -254;
    int STAT_DLL_INNER_FAILED = -253;
    int STAT_CMD_PARAM_ERR = -252;
    int STAT_CMD_INVENTORY_STOP = -249;
    int STAT_CMD_TAG_NO_RESP = -248;
    int STAT_CMD_COMM_TIMEOUT = -238;
    int STAT_READ_PORT_FAILED = -236;
    int STAT_DLL_UNCONNECT = -234;

    // --- Connection ---
    int OpenDevice(LongByReference comPortHandle, String comName,
                   int bitRate);

    // TCP/IP models
    int OpenNetConnection(LongByReference devHandle, String ipAddr,
                          short serPort, NativeLong timewait);

    // HID USB models
    int OpenHidConnection(LongByReference devHandle, short index);

    /**
     * Takes the handle value itself, not the reference an Open call filled; the handle should not
     * be used after this returns.
     */
    int CloseDevice(long comPortHandle);

    // --- HID enumeration ---
    int CFHid_GetUsbCount();

    // szHidName is a char buffer filled by the native code.
    int CFHid_GetUsbInfo(short index, byte[] szHidName);

    // --- Device Info ---
    int GetInfo(long comPortHandle, NativeStructs.DeviceInfo para);

    /**
     * JNA writes the struct to native memory before the call and reads the filled bytes back
     * afterwards, so the caller's object holds the result.
     */
    int GetDeviceInfo(long comPortHandle, NativeStructs.DeviceFullInfo para);

    // --- Config ---
    int GetDevicePara(long comPortHandle, NativeStructs.DevicePara para);

    /**
     * The only method that takes a Structure.ByValue, so the whole packed struct is copied into
     * the call instead of passed by pointer; callers get one from DevicePara.toByValue().
     */
    int SetDevicePara(long comPortHandle, NativeStructs.DevicePara.ByValue para);

    // --- Power ---
    int GetRFPower(long comPortHandle, ByteByReference min,
                   ByteByReference max);

    /**
     * Java bytes are signed, so a value above 127 is passed by casting, e.g. (byte) 200 becomes
     * -56 in Java and the native side still receives the bit pattern 0xC8.
     */
    int SetRFPower(long comPortHandle, byte min, byte max);

    // --- Frequency ---
    int GetFreq(long comPortHandle, NativeStructs.FreqInfo para);

    /**
     * Uses the same FreqInfo layout as GetFreq, passed by pointer in both directions.
     */
    int SetFreq(long comPortHandle, NativeStructs.FreqInfo para);

    // --- Antenna ---
    // ant is an out-param: the reader writes its antenna config here.
    int GetAntenna(long comPortHandle, ByteByReference ant);

    /**
     * The array is passed as a pointer to its first element; its Java length is not sent to the
     * native side.
     */
    int SetAntenna(long comPortHandle, byte[] ant);

    // --- Tag type ---
    // rfidType is an out-param (ByteByReference).
    int GetRFIDType(long comPortHandle, ByteByReference rfidType);

    int SetRFIDType(long comPortHandle, byte rfidType);

    // --- Inventory ---
    int InventoryContinue(long comPortHandle, byte adrTID, NativeLong msecond);

    /**
     * Takes the NativeStructs.TagInfo layout, not the model TagInfo, and fills it in place.
     */
    int GetTagUii(long comPortHandle, NativeStructs.TagInfo para, short retNum);

    int InventoryStop(long comPortHandle, short retNum);

    // --- Read ---
    int ReadTag(long comPortHandle, byte adrTID, byte[] lenAdrTID,
                byte lenTID, short retNum, byte BrtAdr);

    // dataLen is an out-param (ByteByReference). data is an out-param array (byte[]).
    int GetReadTagResp(long comPortHandle, NativeStructs.TagResp para,
                       ByteByReference dataLen, byte[] data, short retNum);

    // --- Write ---
    int WriteTag(long comPortHandle, byte writeLen, byte[] writeData,
                 byte inlen, short retNum, byte brtAdr, byte[] data);

    /**
     * Fills the same TagResp layout that GetReadTagResp uses.
     */
    int GetTagResp(long comPortHandle, short state, NativeStructs.TagResp para, short retNum);

    // --- Lock/Kill ---
    int LockTag(long comPortHandle, byte[] accessPwd, byte select,
                byte setProtect);

    /**
     * accessPwd goes as a pointer to the array's first element, so its length must suit what the
     * native side reads.
     */
    int KillTag(long comPortHandle, byte[] accessPwd);

    // --- Select ---
    int SetSelectMask(long comPortHandle, short adr, byte setFlag,
                      byte[] selectMask);

    int SelectOrSortGet(long comPortHandle, byte Snum, NativeStructs.SelectSortParam para);

    /**
     * Shares the SelectSortParam layout with SelectOrSortGet, so one struct can be read, changed
     * and written back.
     */
    int SelectOrSortSet(long comPortHandle, byte Snum, NativeStructs.SelectSortParam para);

    // --- Query ---
    int QueryCfgGet(long comPortHandle, byte Snum, NativeStructs.QueryParam para);

    int QueryCfgSet(long comPortHandle, byte Snum, NativeStructs.QueryParam para);

    // --- Filter ---
    int GetPermissonPara(long comPortHandle, NativeStructs.PermissonPara para);

    int SetPermissonPara(long comPortHandle, NativeStructs.PermissonPara para);

    /**
     * The Long variants pair only with LongPermissonPara, whose mask is 31 bytes instead of 12;
     * mixing them would give the native code a struct of the wrong size.
     */
    int GetLongPermissonPara(long comPortHandle, NativeStructs.LongPermissonPara para);

    int SetLongPermissonPara(long comPortHandle, NativeStructs.LongPermissonPara para);

    // --- GPIO ---
    int GetGpioPara(long comPortHandle, NativeStructs.GpioPara para);

    int SetGpioPara(long comPortHandle, NativeStructs.GpioPara para);

    // --- Network (TCP models only) ---
    int GetNetInfo(long comPortHandle, NativeStructs.NetInfo para);

    int SetNetInfo(long comPortHandle, NativeStructs.NetInfo para);

    int GetRemoteNetInfo(long comPortHandle, NativeStructs.RemoteNetInfo para);

    int SetRemoteNetInfo(long comPortHandle, NativeStructs.RemoteNetInfo para);

    // --- Temperature & Coil ---
    int GetTemperature(long comPortHandle, ByteByReference TmpMax,
                       ByteByReference Alarm);

    /**
     * The getter reports through two out-params and the setter takes the same two values as plain
     * bytes.
     */
    int SetTemperature(long comPortHandle, byte TmpMax, byte Alarm);

    int GetCoilPRM(long comPortHandle, ByteByReference coilFre,
                   ByteByReference AdVal);

    /**
     * Mirrors GetCoilPRM, taking by value the two bytes that the getter writes through references.
     */
    int SetCoilPRM(long comPortHandle, byte coilFre, byte AdVal);

    // --- Relay ---
    int Release_Relay(long comPortHandle, byte relayNum);

    int Close_Relay(long comPortHandle, byte relayNum);

    // --- Reboot ---
    int RebootDevice(long comPortHandle);
}
