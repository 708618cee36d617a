/*
 * Stand-in for the pen maker's native dot decoder (library "tqlfilter"), which is not available.
 * It is bound through JNA by com.midera.tqlpencomm.ndk.NdkUtil and exports exactly the functions
 * that interface declares.
 *
 * Analysis() decodes one 10-byte dot record with the layouts that PenData.split reads:
 *   0xFE sub-type 1: header with the base position, fractions and section/owner/book/page ids;
 *   0xFE sub-type 2: pen down with force, angle, counter and seconds;
 *   0xFC:            move or up as offsets from the header base, fractions, force, angle,
 *                    counter and a signed time step in ms.
 * Each decoded dot goes to the registered callback twice: first raw (dotType 3; penModel 0 down,
 * 1 move, 2 zero force), then filtered (dotType 0; a move nearer than SetInvalidDotDis to the last
 * sent dot is dropped and only the stroke's first zero-force record is sent, as its up).
 * fx/fy are hundredths, ab_x = x + fx / 100, timelong is ms since 2010-01-01.
 * Booleans arrive from JNA as a nonzero int.
 */
#include <stdint.h>
#include <stdio.h>

typedef void (*ReceiveDotCallBack)(int sectionId, int ownerId, int noteIdOrpageId, int pageId,
                                   int x, int y, int fx, int fy, int counter, int force,
                                   int64_t timelong, int angle, float ab_x, float ab_y,
                                   int penModel, int dotType);
typedef void (*ReceiveBugCallBack)(const char *str);

#define DOT_RAW 3
#define DOT_FILTERED 0
#define MODEL_DOWN 0
#define MODEL_MOVE 1
#define MODEL_UP 2

static ReceiveDotCallBack dotCallBack;
static ReceiveBugCallBack bugCallBack;

/* settings */
static int penType, penOIDType;
static int concentratedOpen, jitterOpen, jitterMin, jitterMax;
static float concentratedDis, invalidDis;

/* decoding state: header base (fractions in 1/128), ids, time, stroke */
static int baseX, baseY, baseFx, baseFy, sectionId, ownerId, bookId, pageId;
static int64_t systemTime, lastUpTime;
static int upSent = 1;
static float lastAbX, lastAbY;

static void bug(const char *msg, const unsigned char *b) {
    char text[96];
    if (bugCallBack == NULL) return;
    snprintf(text, sizeof text, "%s: %02X %02X %02X", msg, b[0], b[1], b[2]);
    bugCallBack(text);
}

void InitAnalysis(void) {
    baseX = baseY = baseFx = baseFy = 0;
    sectionId = ownerId = bookId = pageId = 0;
    systemTime = lastUpTime = 0;
    upSent = 1;
    lastAbX = lastAbY = 0;
}

void RegisteronReceiveDotCallBack(ReceiveDotCallBack callBack) { dotCallBack = callBack; }

void RegisteronReceiveBugCallBack(ReceiveBugCallBack callBack) { bugCallBack = callBack; }

void SetSmartPenType(int type) { penType = type; }

void SetSmartPenOIDType(int type) { penOIDType = type; }

void SetOpenConcentrated(int flag, float r) {
    concentratedOpen = flag != 0;
    concentratedDis = r;
}

void SetInvalidDotDis(float r) { invalidDis = r; }

void SetOpenJitteleveling(int b, int min, int max) {
    jitterOpen = b != 0;
    jitterMin = min;
    jitterMax = max;
}

/* 0xFE sub-type 1, high nibble of byte 2 = 0xA: ids and a 9/11/12-bit position, chosen by SID and OID */
static void headerOID4(const unsigned char *b) {
    int sid = ((b[3] & 0x40) >> 6) + 2 * (b[6] & 0x01);
    int oid = ((b[3] & 0x3C) >> 2) + 16 * (b[7] >> 4);
    int yLow = b[9] >> 2;
    if (sid == 1 && oid >= 200) {
        bookId = (((b[3] & 3) << 1) | (b[4] >> 7)) + 8 * ((b[7] >> 1) & 7);
        pageId = ((b[4] >> 3) & 0xF) + 16 * (((b[7] & 1) << 3) | (b[8] >> 5));
        baseX = ((b[4] & 7) << 8) | b[5];
        baseY = ((b[8] & 0x1F) << 6) | yLow;
    } else if ((sid == 2 && oid >= 200) || sid == 3) {
        bookId = (b[3] & 3) + 4 * ((b[7] >> 2) & 3);
        pageId = (b[4] >> 4) + 16 * (((b[7] & 3) << 2) | (b[8] >> 6));
        baseX = ((b[4] & 0xF) << 8) | b[5];
        baseY = ((b[8] & 0x3F) << 6) | yLow;
    } else {
        bookId = (((b[3] & 3) << 3) | (b[4] >> 5)) + 32 * (((b[7] & 0xF) << 1) | (b[8] >> 7));
        pageId = ((b[4] >> 1) & 0xF) + 16 * ((b[8] >> 3) & 0xF);
        baseX = ((b[4] & 1) << 8) | b[5];
        baseY = ((b[8] & 7) << 6) | yLow;
    }
    sectionId = sid;
    ownerId = oid;
}

/* Sends one decoded dot raw, then through the filter. fx128/fy128 are fractions in 1/128. */
static void sendDot(int x, int y, int fx128, int fy128, int counter, int force, int angle, int penModel) {
    int fx = fx128 * 100 / 128, fy = fy128 * 100 / 128;
    float abX = x + fx / 100.0f, abY = y + fy / 100.0f;
    if (dotCallBack == NULL) return;
    dotCallBack(sectionId, ownerId, bookId, pageId, x, y, fx, fy, counter, force, systemTime, angle,
                abX, abY, penModel, DOT_RAW);
    if (penModel == MODEL_UP) {
        if (upSent) return;
        upSent = 1;
    } else if (penModel == MODEL_MOVE && !upSent
               && (abX - lastAbX) * (abX - lastAbX) + (abY - lastAbY) * (abY - lastAbY) < invalidDis * invalidDis) {
        return;
    } else {
        upSent = 0;
    }
    lastAbX = abX;
    lastAbY = abY;
    dotCallBack(sectionId, ownerId, bookId, pageId, x, y, fx, fy, counter, force, systemTime, angle,
                abX, abY, penModel, DOT_FILTERED);
}

/* online: whether the record is live; the Java side keeps that itself, so it changes nothing here */
void Analysis(const unsigned char *b, int online) {
    (void) online;
    if (b[0] == 0xFE && (b[1] & 0xF) == 1) {
        int form = b[2] & 0xF0;
        if (form == 0x60) {
            baseX = ((b[4] & 0x3F) << 8) | b[5];
            baseY = (b[8] << 6) | (b[9] >> 2);
        } else if (form == 0xA0) {
            headerOID4(b);
        } else {
            return; /* 0x40/0x80 forms carry no position */
        }
        baseFx = b[6] >> 1;
        baseFy = (b[9] & 3) << 5;
    } else if (b[0] == 0xFE && (b[1] & 0xF) == 2) {
        systemTime = 1000LL * ((uint32_t) b[6] | (uint32_t) b[7] << 8 | (uint32_t) b[8] << 16 | (uint32_t) b[9] << 24);
        /* a down stamped less than a second before the last move is moved 8 ms after it */
        if (systemTime <= lastUpTime && lastUpTime - systemTime < 1000) systemTime = lastUpTime + 8;
        sendDot(baseX, baseY, baseFx, baseFy + (b[2] >> 3), b[5], ((b[3] & 3) << 8) | b[4],
                ((b[2] & 7) << 6) | (b[3] >> 2), MODEL_DOWN);
    } else if (b[0] == 0xFC) {
        int kind = b[2] & 0xF0;
        int dx = ((b[2] & 3) << 6) | (b[3] >> 2), dy = ((b[4] & 3) << 6) | (b[5] >> 2);
        int force = ((b[7] & 3) << 8) | b[8];
        systemTime += (signed char) b[1];
        lastUpTime = systemTime;
        if (kind != 0x60 && kind != 0xA0) {
            bug("unsupported move form", b);
            return;
        }
        sendDot(baseX + ((b[2] & 4) ? dx : -dx), baseY + ((b[4] & 4) ? dy : -dy),
                ((b[3] & 3) << 5) | (b[4] >> 3), ((b[5] & 3) << 5) | (b[6] >> 3), b[9], force,
                ((b[6] & 7) << 6) | (b[7] >> 2), force > 0 ? MODEL_MOVE : MODEL_UP);
    } else {
        bug("unknown record", b);
    }
}
