/*
 * Stand-in for the appliance's libIDEBridge (no USB IDE bridge here): the bridge's USB mass-storage
 * bulk-only transport over one disk image, the IDE master, presented as LUN 0 (there is no slave).
 * The disk comes from DISKSENSE_IDE, set by stubs/appliance from its table: "<image> <model> <serial>".
 * Command blocks: READ(10) 28h / WRITE(10) 2Ah on the image, and the ATA command blocks of
 * IDEBridgeChannel, 24 24 action regsel count [devctl feat sc lbaL lbaM lbaH dev cmd]: action bit 0
 * reads the 8 registers [altstat err sc lbaL lbaM lbaH dev status], 16h moves data through the data
 * register, others write the registers of regsel (bit 0 devctl, bit n register n) and run the command
 * when bit 7 is set. A command to the absent slave moves no data and succeeds (IDEBridgeChannel takes
 * 0 bytes of IDENTIFY for "no device"). Any other block, a block past the end of the image or an ATA
 * command ending with ERR gives CSW status 1.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "Identify.h"

#define IDLE 0x50
#define DATA 0x58
#define FAILED 0x51
#define ABRT 0x04
#define IDNF 0x10

enum { WAIT_COMMAND, DATA_PHASE, STATUS_PHASE };

static struct
{
    int Fd;
    char Model[41], Serial[21];
    long long Sectors;
    unsigned char Reg[8], Prev[8];      /* 0 device control, 1 features .. 5 LBA high, 6 device, 7 command */
    unsigned char Status, Error;
    unsigned char Block[512];           /* IDENTIFY data */
    int FromImage, Out, AtaData;        /* pending data: image or Block, direction, of an ATA command */
    long long Offset, Left;             /* pending data: byte offset (image or Block), bytes left */
    int Phase, Failed, HostOut;         /* bulk-only transport */
    unsigned int Tag;
    long long Expected, Moved;
    unsigned char Registers[8], RegisterRead;   /* a register read's data, served instead of the pending */
    unsigned char Lun[2][12];
} B = { .Fd = -1, .Status = IDLE };

static void Fail(unsigned char error)
{
    B.Status = FAILED;
    B.Error = error;
    B.Left = 0;
}

static void Identify(void)
{
    IdentifyBlock(B.Block, B.Sectors, B.Model, B.Serial, "IB1.0");
}

static void Pending(int fromImage, int out, long long offset, long long bytes)
{
    B.FromImage = fromImage;
    B.Out = out;
    B.Offset = offset;
    B.Left = bytes;
}

static int InRange(long long lba, long long count)
{
    return lba >= 0 && lba + count <= B.Sectors;
}

/* Runs an ATA command on the master; returns 1 if it ended with ERR */
static int RunCommand(int command)
{
    B.Left = 0;
    if (B.Fd < 0 || (B.Reg[6] & 0x10))
    {
        return 0;
    }
    int lba48 = command == 0x24 || command == 0x34 || command == 0x42;
    long long count, lba;
    if (lba48)
    {
        count = B.Reg[2] | (B.Prev[2] << 8);
        lba = B.Reg[3] | (B.Reg[4] << 8) | (B.Reg[5] << 16) | ((long long)B.Prev[3] << 24)
            | ((long long)B.Prev[4] << 32) | ((long long)B.Prev[5] << 40);
        count = count ? count : 65536;
    }
    else
    {
        count = B.Reg[2] ? B.Reg[2] : 256;
        lba = B.Reg[3] | (B.Reg[4] << 8) | (B.Reg[5] << 16) | ((long long)(B.Reg[6] & 0x0F) << 24);
    }
    B.Status = IDLE;
    B.Error = 0;
    B.AtaData = 1;
    switch (command)
    {
        case 0xEC:
            Identify();
            Pending(0, 0, 0, 512);
            break;
        case 0x20:
        case 0x24:
        case 0x30:
        case 0x34:
        case 0x40:
        case 0x42:
            if (!InRange(lba, count))
            {
                Fail(IDNF);
            }
            else if (command != 0x40 && command != 0x42)
            {
                Pending(1, command >= 0x30, lba * 512, count * 512);
            }
            break;
        case 0xF1:
        case 0xF4:
            Pending(0, 1, 0, 512);
            break;
        case 0xE0:
        case 0xEF:
        case 0xF3:
            break;
        default:
            Fail(ABRT);
    }
    if (B.Left)
    {
        B.Status = DATA;
    }
    return B.Status & 0x01;
}

/* The ATA command block of IDEBridgeChannel; returns 0 = ok, 1 = failed */
static int AtaBlock(const unsigned char *cb)
{
    int action = cb[2], select = cb[3];
    if (action & 0x01)
    {
        int hob = (B.Reg[0] & 0x80) != 0;
        B.Registers[0] = B.Registers[7] = B.Status;
        B.Registers[1] = B.Error;
        for (int r = 2; r <= 5; r++)
        {
            B.Registers[r] = hob ? B.Prev[r] : B.Reg[r];
        }
        B.Registers[6] = B.Reg[6];
        B.RegisterRead = 1;
        return 0;
    }
    if (action == 0x16)
    {
        return !B.AtaData || !B.Left;
    }
    for (int r = 0; r < 7; r++)
    {
        if (select & (1 << r))
        {
            B.Prev[r] = B.Reg[r];
            B.Reg[r] = cb[5 + r];
        }
    }
    if ((select & 0x01) && (B.Reg[0] & 0x04))
    {
        B.Status = IDLE;
        B.Error = 0;
        B.Left = 0;
    }
    if (!(select & 0x80))
    {
        return 0;
    }
    B.Reg[7] = cb[12];
    return RunCommand(cb[12]);
}

/* READ(10) / WRITE(10): a DMA command of the master, leaving its status in the task file */
static int BlockCommand(const unsigned char *cb, int lun)
{
    long long lba = ((long long)cb[2] << 24) | (cb[3] << 16) | (cb[4] << 8) | cb[5];
    long long count = (cb[7] << 8) | cb[8];
    B.Left = 0;
    B.AtaData = 0;
    if (lun != 0 || B.Fd < 0)
    {
        return 1;
    }
    B.Status = IDLE;
    B.Error = 0;
    if (!InRange(lba, count))
    {
        Fail(IDNF);
        return 1;
    }
    Pending(1, cb[0] == 0x2A, lba * 512, count * 512);
    return 0;
}

static int CommandBlockWrapper(const unsigned char *w, int length)
{
    if (length < 15 || memcmp(w, "USBC", 4) != 0 || length < 15 + w[14])
    {
        return -1;
    }
    const unsigned char *cb = w + 15;
    B.Tag = w[4] | (w[5] << 8) | (w[6] << 16) | ((unsigned int)w[7] << 24);
    B.Expected = w[8] | (w[9] << 8) | (w[10] << 16) | ((unsigned int)w[11] << 24);
    B.Moved = 0;
    B.HostOut = !(w[12] & 0x80);
    B.RegisterRead = 0;
    if (w[14] >= 13 && cb[0] == 0x24 && cb[1] == 0x24)
    {
        B.Failed = AtaBlock(cb);
    }
    else if (w[14] >= 10 && (cb[0] == 0x28 || cb[0] == 0x2A))
    {
        B.Failed = BlockCommand(cb, w[13] & 0x0F);
    }
    else
    {
        B.Left = 0;
        B.Failed = 1;
    }
    B.Phase = B.Expected ? DATA_PHASE : STATUS_PHASE;
    return length;
}

/* The data phase: moves up to length bytes between the pending data and memory; returns the count */
static int Move(unsigned char *memory, int length, int out)
{
    if (B.Phase != DATA_PHASE || out != B.HostOut || length < 0)
    {
        return -1;
    }
    B.Phase = STATUS_PHASE;
    long long n = length < B.Expected ? length : B.Expected;
    if (B.RegisterRead)
    {
        n = n < 8 ? n : 8;
        memcpy(memory, B.Registers, n);
        B.Moved = n;
        return n;
    }
    if (out != B.Out || n > B.Left)
    {
        n = out != B.Out ? 0 : B.Left;
    }
    if (n > 0 && B.FromImage)
    {
        ssize_t done = out ? pwrite(B.Fd, memory, n, B.Offset) : pread(B.Fd, memory, n, B.Offset);
        if (done != n)
        {
            Fail(ABRT);
            B.Failed = 1;
            n = 0;
        }
    }
    else if (n > 0 && !out)
    {
        memcpy(memory, B.Block + B.Offset, n);
    }
    B.Offset += n;
    B.Left -= n;
    B.Moved = n;
    if (B.AtaData && B.Left == 0 && B.Status == DATA)
    {
        B.Status = IDLE;
    }
    return n;
}

static void CommandStatusWrapper(unsigned char *w)
{
    unsigned int residue = (unsigned int)(B.Expected - B.Moved);
    memcpy(w, "USBS", 4);
    for (int i = 0; i < 4; i++)
    {
        w[4 + i] = (B.Tag >> (8 * i)) & 0xFF;
        w[8 + i] = (residue >> (8 * i)) & 0xFF;
    }
    w[12] = B.Failed ? 1 : 0;
    B.Phase = WAIT_COMMAND;
}

/* The reply of BulkRead / ControlReadMessage: [int32 LE n][n bytes][int32 LE result] */
static jbyteArray Reply(JNIEnv *env, const unsigned char *data, int n, int result)
{
    n = n > 0 ? n : 0;
    unsigned char *reply = calloc(8 + n, 1);
    for (int i = 0; i < 4; i++)
    {
        reply[i] = (n >> (8 * i)) & 0xFF;
        reply[4 + n + i] = (result >> (8 * i)) & 0xFF;
    }
    memcpy(reply + 4, data, n);
    jbyteArray array = (*env)->NewByteArray(env, 8 + n);
    (*env)->SetByteArrayRegion(env, array, 0, 8 + n, (jbyte *)reply);
    free(reply);
    return array;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_Initialize(JNIEnv *env, jobject self, jint productId, jint vendorId)
{
    if (B.Fd >= 0)
    {
        return 0;
    }
    char image[4096] = "";
    const char *disk = getenv("DISKSENSE_IDE");
    if (!disk || sscanf(disk, "%4095s %40s %20s", image, B.Model, B.Serial) != 3)
    {
        return -1;
    }
    B.Fd = open(image, O_RDWR);
    if (B.Fd < 0)
    {
        return -1;
    }
    B.Sectors = lseek(B.Fd, 0, SEEK_END) / 512;
    return 0;
}

JNIEXPORT void JNICALL Java_dalmetix_IDEBridge_USB_Close(JNIEnv *env, jobject self, jint productId)
{
    if (B.Fd >= 0)
    {
        close(B.Fd);
        B.Fd = -1;
    }
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_BulkWrite(JNIEnv *env, jobject self, jint productId, jint endPoint,
    jbyteArray bytes, jint length, jint timeOut)
{
    if (length < 0 || length > (*env)->GetArrayLength(env, bytes))
    {
        return -1;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    int result = B.Phase == WAIT_COMMAND ? CommandBlockWrapper((unsigned char *)data, length)
        : Move((unsigned char *)data, length, 1);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_dalmetix_IDEBridge_USB_BulkRead(JNIEnv *env, jobject self, jint productId, jint endPoint,
    jbyteArray data, jint length, jint timeOut)
{
    int capacity = (*env)->GetArrayLength(env, data);
    length = length < capacity ? length : capacity;
    if (B.Phase == STATUS_PHASE && length >= 13)
    {
        unsigned char w[13];
        CommandStatusWrapper(w);
        return Reply(env, w, 13, 13);
    }
    unsigned char *memory = malloc(length > 0 ? length : 1);
    int n = length >= 0 ? Move(memory, length, 0) : -1;
    jbyteArray reply = Reply(env, memory, n, n);
    free(memory);
    return reply;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_BulkWriteDirectBuffer(JNIEnv *env, jobject self, jint productId,
    jint endPoint, jobject buffer, jint length, jint timeOut)
{
    unsigned char *memory = (*env)->GetDirectBufferAddress(env, buffer);
    return memory && length <= (*env)->GetDirectBufferCapacity(env, buffer) ? Move(memory, length, 1) : -1;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_BulkReadDirectBuffer(JNIEnv *env, jobject self, jint productId,
    jint endPoint, jobject buffer, jint length, jint timeOut)
{
    unsigned char *memory = (*env)->GetDirectBufferAddress(env, buffer);
    return memory && length <= (*env)->GetDirectBufferCapacity(env, buffer) ? Move(memory, length, 0) : -1;
}

/* Vendor requests: LUN info C0h (value = device count, index = LUN, 12 bytes), reset complete C3h;
   class request FFh = mass storage reset */
JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_ControlWriteMessage(JNIEnv *env, jobject self, jint productId,
    jint requestType, jint request, jint value, jint index, jbyteArray data, jint length, jint timeOut)
{
    request &= 0xFF;   /* MSCBOTDevice passes its request codes as (signed) bytes */
    if (request == 0xFF)
    {
        B.Phase = WAIT_COMMAND;
        return 0;
    }
    if (request != 0xC0 || index < 0 || index > 1 || length < 0 || length > 12
        || length > (*env)->GetArrayLength(env, data))
    {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)B.Lun[index]);
    return length;
}

JNIEXPORT jbyteArray JNICALL Java_dalmetix_IDEBridge_USB_ControlReadMessage(JNIEnv *env, jobject self, jint productId,
    jint requestType, jint request, jint value, jint index, jbyteArray data, jint length, jint timeOut)
{
    int capacity = (*env)->GetArrayLength(env, data);
    length = length < capacity ? length : capacity;
    request &= 0xFF;
    if (request == 0xC3 && length >= 1)
    {
        unsigned char done = 1;
        return Reply(env, &done, 1, 1);
    }
    if (request == 0xC0 && index >= 0 && index <= 1 && length > 0)
    {
        length = length < 12 ? length : 12;
        return Reply(env, B.Lun[index], length, length);
    }
    return Reply(env, NULL, 0, -1);
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_Reset(JNIEnv *env, jobject self, jint productId)
{
    B.Phase = WAIT_COMMAND;
    return 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_ResetEndpoint(JNIEnv *env, jobject self, jint productId, jint endPoint)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_IDEBridge_USB_GetEndpointStatus(JNIEnv *env, jobject self, jint productId, jint endPoint)
{
    return 0;
}
