/*
 * Hash algorithms that can be chosen: MD5, SHA-1, and SHA-2 at four sizes.
 */
package dalmetix.Enums;

/**
 * Хеш эсептөөнүн алгоритми
 *
 */
public enum HashType
{
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512
}
