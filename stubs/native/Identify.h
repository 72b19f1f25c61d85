/*
 * Stand-in (no ATA disks here): the IDENTIFY DEVICE block of a stand-in disk image, shared by the
 * libPorts and libIDEBridge stand-ins. Byte-stable for an image: model, serial, firmware, LBA48 and
 * the sector count (LBA28 words 60-61 and LBA48 words 100-103), checksum in the last byte.
 */
#include <string.h>

/* ATA strings: two characters a word, the first one in the high byte; space padded */
static void PutString(unsigned char *block, int offset, int length, const char *text)
{
    int n = strlen(text);
    for (int i = 0; i < length; i++)
    {
        block[offset + (i ^ 1)] = i < n ? text[i] : ' ';
    }
}

static void PutWord(unsigned char *block, int word, unsigned int value)
{
    block[2 * word] = value & 0xFF;
    block[2 * word + 1] = (value >> 8) & 0xFF;
}

static void IdentifyBlock(unsigned char *block, long long sectors, const char *model, const char *serial, const char *firmware)
{
    static const unsigned short words[][2] = { { 0, 0x0040 }, { 1, 16383 }, { 3, 16 }, { 6, 63 },
        { 47, 0x8010 }, { 49, 0x0300 }, { 53, 0x0007 }, { 80, 0x007E }, { 82, 0x4002 }, { 83, 0x4400 },
        { 84, 0x4000 }, { 86, 0x0400 }, { 88, 0x003F }, { 128, 0x0001 } };
    long long lba28 = sectors < 0x0FFFFFFF ? sectors : 0x0FFFFFFF;
    memset(block, 0, 512);
    for (size_t i = 0; i < sizeof(words) / sizeof(words[0]); i++)
    {
        PutWord(block, words[i][0], words[i][1]);
    }
    PutWord(block, 60, lba28 & 0xFFFF);
    PutWord(block, 61, lba28 >> 16);
    for (int i = 0; i < 4; i++)
    {
        PutWord(block, 100 + i, (sectors >> (16 * i)) & 0xFFFF);
    }
    PutString(block, 20, 20, serial);
    PutString(block, 46, 8, firmware);
    PutString(block, 54, 40, model);
    unsigned char sum = 0xA5;
    block[510] = 0xA5;
    for (int i = 0; i < 510; i++)
    {
        sum += block[i];
    }
    block[511] = (unsigned char)(-sum);
}
