/*
 * STAND-IN for the maker's native library libCFApi.so (a binary no registry serves) and for the
 * UHF reader behind it (a device). It is not the maker's library: a plain simulated reader with
 * only the functions the project calls, every answer computed from its state and its tag field.
 *
 * The reader is there when QUAVITOR_SIM_TAGS names a readable tag file ("EPC TID [USER]
 * [RESERVED]" in hex a line, '#' comments; the format of stubs/ReaderStandIn.java). Each open puts
 * the file's tags in the field anew; the device settings live for the process.
 * QUAVITOR_SIM_TEMP sets the ambient temperature. Built by stubs/build-native.sh.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OK 0
#define OPEN_FAILED (-254)
#define PARAM_ERR (-252)
#define NO_TAG (-249)
#define TAG_NO_RESP (-248)
#define UNCONNECT (-234)

#pragma pack(push, 1)
typedef struct { int16_t NO, rssi; uint8_t antenna, channel, crc[2], pc[2], codeLen, code[255]; } TagInfo;
typedef struct { uint8_t tagStatus, antenna, crc[2], pc[2], codeLen, code[255]; } TagResp;
typedef struct {
    uint8_t DEVICEARRD, RFIDPRO, WORKMODE, INTERFACE, BAUDRATE, WGSET, ANT, REGION;
    uint8_t STRATFREI[2], STRATFRED[2], STEPFRE[2];
    uint8_t CN, RFIDPOWER, INVENTORYAREA, QVALUE, SESSION, ACSADDR, ACSDATALEN, FILTERTIME,
            TRIGGLETIME, BUZZERTIME, INTENERLTIME;
} DevicePara;
typedef struct { char firmVersion[32], hardVersion[32], SN[12], PARAS[12]; } DeviceInfo;
typedef struct { char DevicehardVersion[32], DevicefirmVersion[32], DeviceSN[12], hardVersion[32],
                 firmVersion[32], SN[12]; } DeviceFullInfo;
typedef struct { uint8_t target, trucate, action, membank; int16_t m_ptr; uint8_t len, mask[31]; } SelectSortParam;
#pragma pack(pop)

typedef struct {
    uint8_t epc[64], tid[64], user[64], res[8];
    int epcLen, tidLen, userLen, lock[5], present;
} Tag;

/* Device state, for the life of the process. FreqInfo, GpioPara, NetInfo and PermissonPara are
 * kept as set (8, 17, 20 and 21 packed bytes). */
static DevicePara para = { .ANT = 1, .REGION = 1, .RFIDPOWER = 26, .INVENTORYAREA = 1, .QVALUE = 4,
                           .FILTERTIME = 1, .BUZZERTIME = 1 };
static uint8_t freq[8], gpio[17], net[20], perm[21];
static int relay;

/* Connection state, reset by each open. */
static Tag tags[64];
static int ntags, readTurn, writeTurn, lockTurn, cursor, inventoryRunning;
static int lastWritten = -1;                    /* the tag a write changed last answers after the others */
static int64_t handle, lastHandle;
static SelectSortParam rule;                    /* rule.len 0: no rule */
static int maskPtr, maskBits;
static uint8_t mask[64];
static int respCode = TAG_NO_RESP, respStatus, respWords;
static uint8_t respData[512];
static Tag *respTag;

static const char *fieldPath(void) {
    const char *p = getenv("QUAVITOR_SIM_TAGS");
    return p && access(p, R_OK) == 0 ? p : NULL;
}

static int hex(const char *s, uint8_t *out, int max) {
    int n = 0;
    unsigned v;
    while (n < max && sscanf(s + 2 * n, "%2x", &v) == 1) out[n++] = (uint8_t) v;
    return n;
}

static int loadField(void) {
    const char *path = fieldPath();
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return -1;
    char line[1024];
    ntags = 0;
    while (ntags < 64 && fgets(line, sizeof line, f)) {
        char *hash = strchr(line, '#');
        if (hash) *hash = 0;
        char e[300] = "", t[300] = "", u[300] = "", r[300] = "";
        if (sscanf(line, "%299s %299s %299s %299s", e, t, u, r) < 2) continue;
        Tag *g = &tags[ntags++];
        memset(g, 0, sizeof *g);
        g->present = 1;
        g->epcLen = hex(e, g->epc, 62);
        g->tidLen = hex(t, g->tid, 64);
        g->userLen = u[0] ? hex(u, g->user, 64) : 8;
        hex(r, g->res, 8);
    }
    fclose(f);
    return 0;
}

static int openReader(int64_t *h) {
    if (loadField() != 0) return OPEN_FAILED;
    handle = *h = ++lastHandle;
    readTurn = writeTurn = lockTurn = cursor = inventoryRunning = 0;
    lastWritten = -1;
    rule.len = 0;
    maskBits = 0;
    respCode = TAG_NO_RESP;
    return OK;
}

#define CHECK(h) if ((h) == 0 || (h) != handle) return UNCONNECT

static uint16_t crc16(const uint8_t *d, int n) {
    uint16_t crc = 0xFFFF;
    for (int i = 0; i < n; i++) {
        crc ^= d[i];
        for (int j = 0; j < 8; j++) crc = (crc & 1) ? (crc >> 1) ^ 0x8408 : crc >> 1;
    }
    return crc;
}

/* Copies a bank into out and returns its length. EPC bank: CRC word, PC word, EPC words. */
static int bank(const Tag *t, int b, uint8_t *out) {
    switch (b) {
    case 0: memcpy(out, t->res, 8); return 8;
    case 1: {
        out[2] = (uint8_t) ((t->epcLen / 2) << 3);
        out[3] = 0;
        memcpy(out + 4, t->epc, t->epcLen);
        uint16_t crc = crc16(out + 2, t->epcLen + 2);
        out[0] = crc >> 8;
        out[1] = crc & 0xFF;
        return t->epcLen + 4;
    }
    case 2: memcpy(out, t->tid, t->tidLen); return t->tidLen;
    default: memcpy(out, t->user, t->userLen); return t->userLen;
    }
}

static int matches(const Tag *t, int b, int startBit, int bits, const uint8_t *m) {
    uint8_t buf[128];
    int n = bank(t, b, buf);
    for (int i = 0; i < bits; i++) {
        int at = startBit + i;
        if (at / 8 >= n) return 0;
        if (((buf[at / 8] >> (7 - at % 8)) & 1) != ((m[i / 8] >> (7 - i % 8)) & 1)) return 0;
    }
    return 1;
}

/* SelectOrSort rule: action 0 lets matching tags through, action 4 the others. */
static int passes(const Tag *t) {
    if (!t->present) return 0;
    if (rule.len == 0) return 1;
    int m = matches(t, rule.membank, (uint16_t) rule.m_ptr, rule.len, rule.mask);
    return rule.action == 4 ? !m : rule.action == 0 ? m : 1;
}

/* The next tag, in turn for the kind of operation, that passes the rule and, for option 1, the
 * select mask on the EPC bank. */
static Tag *nextTag(int option, int *turn) {
    Tag *candidates[64];
    int n = 0;
    for (int i = 0; i < ntags; i++) {
        if (passes(&tags[i]) && (option != 1 || matches(&tags[i], 1, maskPtr, maskBits, mask))) {
            candidates[n++] = &tags[i];
        }
    }
    return n ? candidates[(*turn)++ % n] : NULL;
}

static int equals(const uint8_t *a, const uint8_t *b) { return memcmp(a, b, 4) == 0; }

static int lockArea(int b, int word) { return b == 0 ? (word < 2 ? 0 : 1) : b + 1; }

/* Tag status of a write: 0 done, 0x21 locked, 0x20 past the bank's end. Word 2 of EPC replaces it. */
static int writeWords(Tag *t, int b, int addr, const uint8_t *data, int len, const uint8_t *pwd) {
    for (int w = addr; w < addr + len / 2; w++) {
        int state = t->lock[lockArea(b, w)];
        if (state == 2 || (state == 1 && !equals(pwd, t->res + 4))) return 0x21;
    }
    if (b == 1 && addr == 2) {
        if (len > 62) return 0x20;
        memcpy(t->epc, data, len);
        t->epcLen = len;
        return 0;
    }
    uint8_t buf[128];
    int n = bank(t, b, buf);
    if (addr * 2 + len > n) return 0x20;
    memcpy(buf + addr * 2, data, len);
    switch (b) {
    case 0: memcpy(t->res, buf, 8); break;
    case 1: memcpy(t->epc, buf + 4, t->epcLen); break;
    case 2: memcpy(t->tid, buf, n); break;
    default: memcpy(t->user, buf, n); break;
    }
    return 0;
}

static void fillResp(TagResp *r, const Tag *t) {
    uint8_t buf[128];
    bank(t, 1, buf);
    r->tagStatus = (uint8_t) respStatus;
    r->antenna = para.ANT;
    memcpy(r->crc, buf, 2);
    memcpy(r->pc, buf + 2, 2);
    r->codeLen = (uint8_t) t->epcLen;
    memcpy(r->code, t->epc, t->epcLen);
}

/* ---- Connection ---- */

int OpenHidConnection(int64_t *h, short index) { return index == 0 ? openReader(h) : OPEN_FAILED; }
int OpenDevice(int64_t *h, const char *comName, int bitRate) { return openReader(h); }
int OpenNetConnection(int64_t *h, const char *ip, uint16_t port, long timeout) { return openReader(h); }

int CloseDevice(int64_t h) {
    CHECK(h);
    handle = 0;
    return OK;
}

int CFHid_GetUsbCount(void) { return fieldPath() ? 1 : 0; }

int CFHid_GetUsbInfo(short index, char *name) {
    if (index != 0 || !fieldPath()) return PARAM_ERR;
    snprintf(name, 256, "UHF reader stand-in VID=0483 PID=5750 field=%s", fieldPath());
    return OK;
}

/* ---- Device info and parameters ---- */

int GetInfo(int64_t h, DeviceInfo *d) {
    CHECK(h);
    memset(d, 0, sizeof *d);
    strcpy(d->firmVersion, "2.1.0-sim");
    strcpy(d->hardVersion, "1.0-sim");
    snprintf(d->SN, sizeof d->SN, "SIM%08lld", (long long) handle);
    return OK;
}

int GetDeviceInfo(int64_t h, DeviceFullInfo *d) {
    DeviceInfo i;
    int r = GetInfo(h, &i);
    if (r != OK) return r;
    memset(d, 0, sizeof *d);
    memcpy(d->DevicehardVersion, i.hardVersion, 32);
    memcpy(d->DevicefirmVersion, i.firmVersion, 32);
    memcpy(d->DeviceSN, i.SN, 12);
    memcpy(d->hardVersion, i.hardVersion, 32);
    memcpy(d->firmVersion, i.firmVersion, 32);
    memcpy(d->SN, i.SN, 12);
    return OK;
}

int GetDevicePara(int64_t h, DevicePara *p) { CHECK(h); *p = para; return OK; }
int SetDevicePara(int64_t h, DevicePara p) { CHECK(h); para = p; return OK; }

int GetRFPower(int64_t h, uint8_t *power, uint8_t *reserved) { CHECK(h); *power = para.RFIDPOWER; return OK; }

int SetRFPower(int64_t h, uint8_t power, uint8_t reserved) {
    CHECK(h);
    if (power > 30) return PARAM_ERR;
    para.RFIDPOWER = power;
    return OK;
}

int GetFreq(int64_t h, uint8_t *f) { CHECK(h); memcpy(f, freq, sizeof freq); return OK; }
int SetFreq(int64_t h, const uint8_t *f) { CHECK(h); memcpy(freq, f, sizeof freq); return OK; }
int GetAntenna(int64_t h, uint8_t *ant) { CHECK(h); *ant = para.ANT; return OK; }
int SetAntenna(int64_t h, const uint8_t *ant) { CHECK(h); para.ANT = ant[0]; return OK; }
int GetCoilPRM(int64_t h, uint8_t *q, uint8_t *reserved) { CHECK(h); *q = para.QVALUE; return OK; }
int SetCoilPRM(int64_t h, uint8_t q, uint8_t reserved) { CHECK(h); para.QVALUE = q; return OK; }
int GetGpioPara(int64_t h, uint8_t *g) { CHECK(h); memcpy(g, gpio, sizeof gpio); return OK; }
int SetGpioPara(int64_t h, const uint8_t *g) { CHECK(h); memcpy(gpio, g, sizeof gpio); return OK; }
int GetNetInfo(int64_t h, uint8_t *n) { CHECK(h); memcpy(n, net, sizeof net); return OK; }
int SetNetInfo(int64_t h, const uint8_t *n) { CHECK(h); memcpy(net, n, sizeof net); return OK; }
int GetPermissonPara(int64_t h, uint8_t *p) { CHECK(h); memcpy(p, perm, sizeof perm); return OK; }
int SetPermissonPara(int64_t h, const uint8_t *p) { CHECK(h); memcpy(perm, p, sizeof perm); return OK; }
int Release_Relay(int64_t h, uint8_t time) { CHECK(h); relay = 0; return OK; }
int Close_Relay(int64_t h, uint8_t time) { CHECK(h); relay = 1; return OK; }

int GetTemperature(int64_t h, uint8_t *temp, uint8_t *alarm) {
    CHECK(h);
    const char *t = getenv("QUAVITOR_SIM_TEMP");
    *temp = (uint8_t) (t ? atoi(t) : 25);
    return OK;
}

int RebootDevice(int64_t h) {
    CHECK(h);
    rule.len = 0;
    maskBits = 0;
    handle = 0;
    return OK;
}

/* ---- Inventory ---- */

int InventoryContinue(int64_t h, uint8_t adrTid, long msecond) {
    CHECK(h);
    inventoryRunning = 1;
    cursor = 0;
    return OK;
}

int GetTagUii(int64_t h, TagInfo *t, short timeout) {
    CHECK(h);
    while (inventoryRunning && cursor < ntags) {
        int i = (lastWritten + 1 + cursor++) % ntags;
        if (!passes(&tags[i])) continue;
        uint8_t buf[128];
        bank(&tags[i], 1, buf);
        memset(t, 0, sizeof *t);
        t->NO = (int16_t) cursor;
        t->rssi = (int16_t) -(700 - 10 * para.RFIDPOWER + 50 * i);
        t->antenna = para.ANT;
        memcpy(t->crc, buf, 2);
        memcpy(t->pc, buf + 2, 2);
        memcpy(t->code, tags[i].epc, tags[i].epcLen);
        t->codeLen = (uint8_t) tags[i].epcLen;
        if (para.INVENTORYAREA == 4) {
            memcpy(t->code + t->codeLen, tags[i].tid, tags[i].tidLen);
            t->codeLen += tags[i].tidLen;
        }
        return OK;
    }
    return NO_TAG;
}

int InventoryStop(int64_t h, short timeout) { CHECK(h); inventoryRunning = 0; return OK; }

/* ---- Select ---- */

int SetSelectMask(int64_t h, short ptr, uint8_t bits, const uint8_t *m) {
    CHECK(h);
    maskPtr = (uint16_t) ptr;
    maskBits = bits;
    memcpy(mask, m, (bits + 7) / 8);
    return OK;
}

int SelectOrSortSet(int64_t h, uint8_t snum, const SelectSortParam *p) { CHECK(h); rule = *p; return OK; }

/* ---- Tag operations: the command picks the tag, the Get*Resp call reports on it ---- */

int ReadTag(int64_t h, uint8_t option, const uint8_t *pwd, uint8_t b, short addr, uint8_t words) {
    CHECK(h);
    respTag = nextTag(option, &readTurn);
    respCode = respTag ? OK : TAG_NO_RESP;
    if (!respTag) return OK;
    uint8_t buf[128];
    int n = bank(respTag, b, buf), start = (uint16_t) addr * 2;
    if (b > 3 || start + words * 2 > n) {
        respCode = PARAM_ERR;
        return OK;
    }
    memcpy(respData, buf + start, words * 2);
    respWords = words;
    respStatus = 0;
    return OK;
}

int GetReadTagResp(int64_t h, TagResp *r, uint8_t *words, uint8_t *data, short timeout) {
    CHECK(h);
    int code = respCode;
    respCode = TAG_NO_RESP;
    if (code != OK) return code;
    fillResp(r, respTag);
    *words = (uint8_t) respWords;
    memcpy(data, respData, respWords * 2);
    return OK;
}

int WriteTag(int64_t h, uint8_t option, const uint8_t *pwd, uint8_t b, short addr, uint8_t words,
             const uint8_t *data) {
    CHECK(h);
    respTag = nextTag(option, &writeTurn);
    respCode = respTag ? OK : TAG_NO_RESP;
    if (respTag) respStatus = b > 3 ? 0x06 : writeWords(respTag, b, (uint16_t) addr, data, words * 2, pwd);
    if (respTag && respStatus == 0) lastWritten = (int) (respTag - tags);
    return OK;
}

/* A tag that refuses a lock or kill stays silent, as a Gen2 tag does: GetTagResp reports no response. */
int LockTag(int64_t h, const uint8_t *pwd, uint8_t area, uint8_t action) {
    CHECK(h);
    if (area > 4 || action > 3) return PARAM_ERR;
    respTag = nextTag(0, &lockTurn);
    respCode = respTag ? OK : TAG_NO_RESP;
    if (!respTag) return OK;
    int refused = !equals(pwd, respTag->res + 4) || (respTag->lock[area] >= 2 && respTag->lock[area] != action);
    if (refused) respCode = TAG_NO_RESP;
    else respStatus = 0, respTag->lock[area] = action;
    return OK;
}

int KillTag(int64_t h, const uint8_t *killPwd) {
    CHECK(h);
    static const uint8_t zero[4];
    respTag = nextTag(0, &lockTurn);
    respCode = respTag ? OK : TAG_NO_RESP;
    if (!respTag) return OK;
    if (equals(respTag->res, zero) || !equals(killPwd, respTag->res)) respCode = TAG_NO_RESP;
    else respStatus = 0, respTag->present = 0;
    return OK;
}

int GetTagResp(int64_t h, short state, TagResp *r, short timeout) {
    CHECK(h);
    int code = respCode;
    respCode = TAG_NO_RESP;
    if (code != OK) return code;
    fillResp(r, respTag);
    return OK;
}
