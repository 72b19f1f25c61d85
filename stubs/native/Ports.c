/*
 * Stand-in for the appliance's libPorts (no ATA hardware here): the ATA task file of each SATA
 * channel over a disk image, and ATADisk's block I/O on /dev/sd<letter> (an image in the stand-in).
 * The channels come from DISKSENSE_PORTS, set by stubs/appliance from its table:
 * "<base hex> <alt hex> sd<letter> <model> <serial>;" per channel. Only the master device exists.
 * A damaged disk: the LBAs listed in /dev/sd<letter>.bad, beside its image (one a line, read on every
 * command), fail READ VERIFY and ReadPassThrough with UNC.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include "Identify.h"

#define IDLE 0x50
#define DATA 0x58
#define FAILED 0x51
#define ABRT 0x04
#define IDNF 0x10
#define UNC 0x40

typedef struct
{
    int Base, Alt;
    char Letter, Model[41], Serial[21];
    int Fd;                             /* the channel's own handle on /dev/sd<letter> */
    unsigned char Reg[6], Prev[6];      /* 1 features .. 5 LBA high: current and previous (LBA48) */
    unsigned char Dev, Control, Status, Error;
    int Command, Position;              /* data phase: command, byte position in Sector */
    long long Lba, Left;                /* next sector of the data phase, sectors left */
    unsigned char Sector[512];
} Channel;

static Channel __Channels[8];
static int __ChannelCount = -1;

static void LoadChannels(void)
{
    if (__ChannelCount >= 0)
    {
        return;
    }
    __ChannelCount = 0;
    const char *ports = getenv("DISKSENSE_PORTS");
    char *copy = strdup(ports ? ports : ""), *save = NULL;
    for (char *item = strtok_r(copy, ";", &save); item && __ChannelCount < 8; item = strtok_r(NULL, ";", &save))
    {
        Channel *c = &__Channels[__ChannelCount];
        memset(c, 0, sizeof(*c));
        if (sscanf(item, "%x %x sd%c %40s %20s", &c->Base, &c->Alt, &c->Letter, c->Model, c->Serial) == 5)
        {
            c->Fd = -1;
            c->Status = IDLE;
            __ChannelCount++;
        }
    }
    free(copy);
}

static Channel *ChannelByPort(int port)
{
    LoadChannels();
    for (int i = 0; i < __ChannelCount; i++)
    {
        if ((port >= __Channels[i].Base && port < __Channels[i].Base + 8) || port == __Channels[i].Alt)
        {
            return &__Channels[i];
        }
    }
    return NULL;
}

static Channel *ChannelByLetter(char letter)
{
    LoadChannels();
    for (int i = 0; i < __ChannelCount; i++)
    {
        if (__Channels[i].Letter == letter)
        {
            return &__Channels[i];
        }
    }
    return NULL;
}

static long long SectorCount(int fd)
{
    struct stat st;
    return fstat(fd, &st) == 0 ? st.st_size / 512 : 0;
}

static int DiskOf(Channel *c)
{
    if (c->Fd < 0)
    {
        char path[16];
        snprintf(path, sizeof(path), "/dev/sd%c", c->Letter);
        c->Fd = open(path, O_RDWR);
    }
    return c->Fd;
}

static int HasBadSector(char letter, long long lba, long long count)
{
    char path[24];
    long long bad;
    int found = 0;
    snprintf(path, sizeof(path), "/dev/sd%c.bad", letter);
    FILE *list = fopen(path, "r");
    while (list && !found && fscanf(list, "%lld", &bad) == 1)
    {
        found = bad >= lba && bad < lba + count;
    }
    if (list)
    {
        fclose(list);
    }
    return found;
}

static int IsSlave(Channel *c)
{
    return (c->Dev & 0x10) != 0;
}

static void Finish(Channel *c, unsigned char status, unsigned char error)
{
    c->Status = status;
    c->Error = error;
    c->Command = 0;
}

static void Identify(Channel *c, unsigned char *block)
{
    IdentifyBlock(block, SectorCount(DiskOf(c)), c->Model, c->Serial, "SI1.0");
}

static int ReadNextSector(Channel *c)
{
    return pread(DiskOf(c), c->Sector, 512, c->Lba * 512) == 512;
}

static void RunCommand(Channel *c, int command)
{
    int lba48 = command == 0x24 || command == 0x34 || command == 0x42;
    long long count, lba;
    if (lba48)
    {
        count = c->Reg[2] | (c->Prev[2] << 8);
        lba = c->Reg[3] | (c->Reg[4] << 8) | (c->Reg[5] << 16) | ((long long)c->Prev[3] << 24)
            | ((long long)c->Prev[4] << 32) | ((long long)c->Prev[5] << 40);
        count = count ? count : 65536;
    }
    else
    {
        count = c->Reg[2] ? c->Reg[2] : 256;
        lba = c->Reg[3] | (c->Reg[4] << 8) | (c->Reg[5] << 16) | ((long long)(c->Dev & 0x0F) << 24);
    }
    int transfer = command == 0x20 || command == 0x24 || command == 0x30 || command == 0x34;
    if ((transfer || command == 0x40 || command == 0x42) && lba + count > SectorCount(DiskOf(c)))
    {
        Finish(c, FAILED, IDNF);
        return;
    }
    c->Command = command;
    c->Position = 0;
    c->Lba = lba;
    c->Left = count;
    c->Error = 0;
    switch (command)
    {
        case 0xEC:
            Identify(c, c->Sector);
            c->Left = 1;
            c->Status = DATA;
            break;
        case 0x20:
        case 0x24:
            if (ReadNextSector(c))
            {
                c->Status = DATA;
            }
            else
            {
                Finish(c, FAILED, ABRT);
            }
            break;
        case 0x30:
        case 0x34:
        case 0xF1:
        case 0xF4:
            c->Left = (command == 0xF1 || command == 0xF4) ? 1 : count;
            c->Status = DATA;
            break;
        case 0x40:
        case 0x42:
            if (HasBadSector(c->Letter, lba, count))
            {
                Finish(c, FAILED, UNC);
                break;
            }
            /* fall through */
        case 0xE0:
        case 0xEF:
        case 0xF3:
            Finish(c, IDLE, 0);
            break;
        default:
            Finish(c, FAILED, ABRT);
    }
}

static unsigned short ReadData(Channel *c)
{
    if (c->Status != DATA || (c->Command != 0xEC && c->Command != 0x20 && c->Command != 0x24))
    {
        return 0;
    }
    unsigned short word = c->Sector[c->Position] | (c->Sector[c->Position + 1] << 8);
    c->Position += 2;
    if (c->Position == 512)
    {
        c->Position = 0;
        c->Lba++;
        if (--c->Left == 0)
        {
            Finish(c, IDLE, 0);
        }
        else if (!ReadNextSector(c))
        {
            Finish(c, FAILED, ABRT);
        }
    }
    return word;
}

static void WriteData(Channel *c, unsigned short word)
{
    if (c->Status != DATA || c->Command == 0xEC || c->Command == 0x20 || c->Command == 0x24)
    {
        return;
    }
    c->Sector[c->Position] = word & 0xFF;
    c->Sector[c->Position + 1] = word >> 8;
    c->Position += 2;
    if (c->Position == 512)
    {
        c->Position = 0;
        if ((c->Command == 0x30 || c->Command == 0x34)
            && pwrite(DiskOf(c), c->Sector, 512, c->Lba * 512) != 512)
        {
            Finish(c, FAILED, ABRT);
            return;
        }
        c->Lba++;
        if (--c->Left == 0)
        {
            Finish(c, IDLE, 0);
        }
    }
}

JNIEXPORT jint JNICALL Java_dalmetix_HDDChannel_AskPermissions(JNIEnv *env, jobject self, jint port, jint count)
{
    return ChannelByPort(port) ? 0 : -1;
}

JNIEXPORT jbyte JNICALL Java_dalmetix_HDDChannel_ReadRegister(JNIEnv *env, jobject self, jint address)
{
    Channel *c = ChannelByPort(address);
    if (!c)
    {
        return (jbyte)0xFF;
    }
    int r = address == c->Alt ? 7 : address - c->Base;
    if (r == 6)
    {
        return c->Dev;
    }
    if (IsSlave(c))
    {
        return 0;
    }
    switch (r)
    {
        case 0:
            return (jbyte)ReadData(c);
        case 1:
            return c->Error;
        case 7:
            return c->Status;
        default:
            return (c->Control & 0x80) ? c->Prev[r] : c->Reg[r];
    }
}

JNIEXPORT jshort JNICALL Java_dalmetix_HDDChannel_ReadWordRegister(JNIEnv *env, jobject self, jint address)
{
    Channel *c = ChannelByPort(address);
    return (c && address == c->Base && !IsSlave(c)) ? (jshort)ReadData(c) : 0;
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteRegister(JNIEnv *env, jobject self, jbyte value, jint address)
{
    Channel *c = ChannelByPort(address);
    if (!c)
    {
        return;
    }
    unsigned char v = (unsigned char)value;
    if (address == c->Alt)
    {
        if ((v & 0x04) && !(c->Control & 0x04))
        {
            Finish(c, IDLE, 0);
        }
        c->Control = v;
        return;
    }
    int r = address - c->Base;
    if (r >= 1 && r <= 5)
    {
        c->Prev[r] = c->Reg[r];
        c->Reg[r] = v;
    }
    else if (r == 6)
    {
        c->Dev = v;
    }
    else if (r == 7 && !IsSlave(c))
    {
        RunCommand(c, v);
    }
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteWordRegister(JNIEnv *env, jobject self, jshort value, jint address)
{
    Channel *c = ChannelByPort(address);
    if (c && address == c->Base && !IsSlave(c))
    {
        WriteData(c, (unsigned short)value);
    }
}

/* Block I/O: the result of a command on the disk behind handle h, left in its channel's task file */
static char __HandleLetters[4096];

static int BlockResult(int h, long long lba, int count, int bytesPerLB)
{
    struct stat st;
    int ok = fstat(h, &st) == 0 && lba >= 0 && count >= 0 && (lba + count) * bytesPerLB <= st.st_size;
    Channel *c = h >= 0 && h < 4096 ? ChannelByLetter(__HandleLetters[h]) : NULL;
    if (c)
    {
        c->Dev = 0x40;
        Finish(c, ok ? IDLE : FAILED, ok ? 0 : IDNF);
    }
    return ok ? IDLE : FAILED | (IDNF << 8);
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_OpenDevice(JNIEnv *env, jobject self, jchar letter, jboolean read, jboolean write)
{
    char path[16];
    snprintf(path, sizeof(path), "/dev/sd%c", (char)letter);
    int h = open(path, O_RDWR);
    if (h >= 0 && h < 4096)
    {
        __HandleLetters[h] = (char)letter;
    }
    return h;
}

JNIEXPORT void JNICALL Java_dalmetix_ATADisk_CloseDevice(JNIEnv *env, jobject self, jint h)
{
    if (h >= 0 && h < 4096)
    {
        __HandleLetters[h] = 0;
    }
    close(h);
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ReadPassThrough(JNIEnv *env, jobject self, jobject buffer, jint h,
    jboolean lba48, jboolean dma, jlong lba, jint count, jint bytesPerLB, jint timeout)
{
    int result = BlockResult(h, lba, count, bytesPerLB);
    size_t size = (size_t)count * bytesPerLB;
    if (result == IDLE && HasBadSector(__HandleLetters[h], lba, count))
    {
        return FAILED | (UNC << 8);
    }
    if (result == IDLE && pread(h, (*env)->GetDirectBufferAddress(env, buffer), size, lba * bytesPerLB) != (ssize_t)size)
    {
        return -1;
    }
    return result;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ScsiWrite(JNIEnv *env, jobject self, jint h, jboolean lba48,
    jobject buffer, jlong lba, jint count, jint bytesPerLB)
{
    int result = BlockResult(h, lba, count, bytesPerLB);
    size_t size = (size_t)count * bytesPerLB;
    if (result != IDLE)
    {
        return result;
    }
    return pwrite(h, (*env)->GetDirectBufferAddress(env, buffer), size, lba * bytesPerLB) == (ssize_t)size ? 0 : -1;
}

JNIEXPORT jdouble JNICALL Java_dalmetix_ATADisk_ScsiVerify(JNIEnv *env, jobject self, jint h, jboolean lba48,
    jbyte lun, jlong lba, jint count, jbyte control)
{
    return BlockResult(h, lba, count, 512) == IDLE ? 0.0 : 1.0;
}

JNIEXPORT jboolean JNICALL Java_dalmetix_ATADisk_CompareByteBuffers(JNIEnv *env, jclass cls, jobject a, jobject b,
    jint from, jint to)
{
    const char *x = (*env)->GetDirectBufferAddress(env, a), *y = (*env)->GetDirectBufferAddress(env, b);
    return memcmp(x + from * 8, y + from * 8, (size_t)(to - from) * 8) == 0;
}

JNIEXPORT void JNICALL Java_dalmetix_ATADisk_FillRandomly(JNIEnv *env, jclass cls, jobject buffer, jint size)
{
    unsigned char *p = (*env)->GetDirectBufferAddress(env, buffer);
    unsigned long long x = (unsigned long long)time(NULL) ^ (unsigned long long)(size_t)p ^ 0x9E3779B97F4A7C15ULL;
    for (jint i = 0; i < size; i++)
    {
        x ^= x << 13;
        x ^= x >> 7;
        x ^= x << 17;
        p[i] = (unsigned char)(x >> 24);
    }
}
