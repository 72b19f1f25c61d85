/*
 * Stand-in for the appliance's libGPIO (no USB GPIO board here): the board's feature protocol.
 * Request: 16 bytes 'G','C',0,1,cmd,feature,value,...; cmd 3 = GET, 4 = SET. The reply is the
 * request with byte 6 = the feature's value. Power features start on; the buttons pressed are
 * DISKSENSE_BUTTONS (bit0 PowerOn, bit1 PowerOff, bit2 Cancel), read at Initialize, default none.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define REQUEST_SIZE 16
#define GET_FEATURE 3
#define SET_FEATURE 4
#define BUTTON_FEATURE 4

static unsigned char __Features[256];
static __thread unsigned char __Reply[REQUEST_SIZE];    /* the pending reply of the calling thread */

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_Initialize(JNIEnv *env, jobject self, jint pid, jint vid)
{
    const char *buttons = getenv("DISKSENSE_BUTTONS");
    __Features[0] = 1;
    __Features[9] = 1;
    __Features[BUTTON_FEATURE] = buttons ? atoi(buttons) : 0;
    return 0;
}

JNIEXPORT void JNICALL Java_dalmetix_GPIO_GPIOMediator_Close(JNIEnv *env, jobject self, jint pid)
{
}

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkWrite(JNIEnv *env, jobject self, jint pid, jint endPoint,
    jbyteArray bytes, jint size, jint timeout)
{
    if (size < REQUEST_SIZE || (*env)->GetArrayLength(env, bytes) < REQUEST_SIZE)
    {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, REQUEST_SIZE, (jbyte *)__Reply);
    if (__Reply[0] != 'G' || __Reply[1] != 'C')
    {
        return -1;
    }
    if (__Reply[4] == SET_FEATURE)
    {
        __Features[__Reply[5]] = __Reply[6];
    }
    else if (__Reply[4] == GET_FEATURE)
    {
        __Reply[6] = __Features[__Reply[5]];
    }
    return size;
}

/* [int32 LE n][n bytes of the reply][int32 LE result] */
JNIEXPORT jbyteArray JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkRead(JNIEnv *env, jobject self, jint pid, jint endPoint,
    jbyteArray bytes, jint size, jint timeout)
{
    int n = REQUEST_SIZE;
    if (n > size)
    {
        n = size;
    }
    if (n > (*env)->GetArrayLength(env, bytes))
    {
        n = (*env)->GetArrayLength(env, bytes);
    }
    unsigned char out[8 + REQUEST_SIZE];
    memset(out, 0, sizeof(out));
    out[0] = n;
    memcpy(out + 4, __Reply, n);
    out[4 + n] = n;
    jbyteArray result = (*env)->NewByteArray(env, 8 + n);
    (*env)->SetByteArrayRegion(env, result, 0, 8 + n, (jbyte *)out);
    return result;
}
