/*
 * Crypto: the native side of talvodor.Crypting.Digest, on OpenSSL's libcrypto.
 * Type = HashType ordinal: MD5, SHA1, SHA224, SHA256, SHA384, SHA512.
 * One hashing context per Digest object, found by the object in a table under a lock.
 * A state is the head of the OpenSSL context: the chaining words, then the bit counters Nl, Nh,
 * zero padded to the size Java asks for (DigestSize() + 16).
 */
#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/md5.h>
#include <openssl/sha.h>

#define TYPES_COUNT 6

typedef struct
{
	int Type;
	union
	{
		MD5_CTX MD5;
		SHA_CTX SHA1;
		SHA256_CTX SHA256;
		SHA512_CTX SHA512;
	} Context;
} Hash;

typedef struct
{
	jweak Object;
	Hash *Hash;
} Entry;

/* bytes of the context head kept in a state, per type */
static const size_t __HeadSizes[TYPES_COUNT] = {
	offsetof(MD5_CTX, data), offsetof(SHA_CTX, data), offsetof(SHA256_CTX, data),
	offsetof(SHA256_CTX, data), offsetof(SHA512_CTX, u), offsetof(SHA512_CTX, u)
};
static const int __DigestLengths[TYPES_COUNT] = { 16, 20, 28, 32, 48, 64 };

static pthread_mutex_t __Lock = PTHREAD_MUTEX_INITIALIZER;
static Entry *__Entries = NULL;
static int __EntriesCount = 0;

static int Init(Hash *hash, int type)
{
	hash->Type = type;
	switch (type)
	{
		case 0: return MD5_Init(&hash->Context.MD5);
		case 1: return SHA1_Init(&hash->Context.SHA1);
		case 2: return SHA224_Init(&hash->Context.SHA256);
		case 3: return SHA256_Init(&hash->Context.SHA256);
		case 4: return SHA384_Init(&hash->Context.SHA512);
		default: return SHA512_Init(&hash->Context.SHA512);
	}
}

/* the context of this Digest object; throws IllegalStateException when it has none */
static Hash *Find(JNIEnv *env, jobject object)
{
	Hash *hash = NULL;
	pthread_mutex_lock(&__Lock);
	for (int i = 0; i < __EntriesCount && hash == NULL; i++)
		if ((*env)->IsSameObject(env, __Entries[i].Object, object))
			hash = __Entries[i].Hash;
	pthread_mutex_unlock(&__Lock);
	if (hash == NULL)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Digest has no context");
	return hash;
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Create(JNIEnv *env, jobject object, jint type)
{
	Hash *hash = NULL;
	if (type < 0 || type >= TYPES_COUNT)
		return -1;
	pthread_mutex_lock(&__Lock);
	/* the entry of a collected Digest is taken over, else the table grows */
	int i = 0;
	while (i < __EntriesCount && !(*env)->IsSameObject(env, __Entries[i].Object, NULL))
		i++;
	if (i < __EntriesCount)
	{
		(*env)->DeleteWeakGlobalRef(env, __Entries[i].Object);
		hash = __Entries[i].Hash;
	}
	else
	{
		Entry *entries = realloc(__Entries, (__EntriesCount + 1) * sizeof(Entry));
		hash = malloc(sizeof(Hash));
		if (entries != NULL)
			__Entries = entries;
		if (entries == NULL || hash == NULL)
		{
			free(hash);
			pthread_mutex_unlock(&__Lock);
			(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "Digest context");
			return -1;
		}
		__Entries[i].Hash = hash;
		__EntriesCount++;
	}
	__Entries[i].Object = (*env)->NewWeakGlobalRef(env, object);
	Init(hash, type);
	pthread_mutex_unlock(&__Lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Update(JNIEnv *env, jobject object, jobject bytes, jint count)
{
	Hash *hash = Find(env, object);
	const void *data = bytes == NULL ? NULL : (*env)->GetDirectBufferAddress(env, bytes);
	if (hash == NULL || data == NULL || count < 0)
		return -1;
	switch (hash->Type)
	{
		case 0: return MD5_Update(&hash->Context.MD5, data, count);
		case 1: return SHA1_Update(&hash->Context.SHA1, data, count);
		case 2:
		case 3: return SHA256_Update(&hash->Context.SHA256, data, count);
		default: return SHA512_Update(&hash->Context.SHA512, data, count);
	}
}

JNIEXPORT jint JNICALL Java_talvodor_Crypting_Digest_Resume(JNIEnv *env, jobject object, jint type, jbyteArray state, jint count)
{
	Hash *hash = Find(env, object);
	if (hash == NULL || state == NULL || type < 0 || type >= TYPES_COUNT)
		return -1;
	size_t size = __HeadSizes[type];
	if (count < (jint)size || (*env)->GetArrayLength(env, state) < (jint)size)
		return -1;
	Init(hash, type);
	(*env)->GetByteArrayRegion(env, state, 0, size, (jbyte *)&hash->Context);
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_talvodor_Crypting_Digest_GetState(JNIEnv *env, jobject object, jint type, jint size)
{
	Hash *hash = Find(env, object);
	if (hash == NULL || size < 0)
		return NULL;
	jbyteArray state = (*env)->NewByteArray(env, size);
	if (state == NULL)
		return NULL;
	jint head = (jint)__HeadSizes[hash->Type];
	(*env)->SetByteArrayRegion(env, state, 0, head < size ? head : size, (const jbyte *)&hash->Context);
	return state;
}

JNIEXPORT jbyteArray JNICALL Java_talvodor_Crypting_Digest_GetFinalResult(JNIEnv *env, jobject object)
{
	unsigned char md[SHA512_DIGEST_LENGTH];
	Hash *hash = Find(env, object);
	if (hash == NULL)
		return NULL;
	switch (hash->Type)
	{
		case 0: MD5_Final(md, &hash->Context.MD5); break;
		case 1: SHA1_Final(md, &hash->Context.SHA1); break;
		case 2: SHA224_Final(md, &hash->Context.SHA256); break;
		case 3: SHA256_Final(md, &hash->Context.SHA256); break;
		case 4: SHA384_Final(md, &hash->Context.SHA512); break;
		default: SHA512_Final(md, &hash->Context.SHA512); break;
	}
	jbyteArray result = (*env)->NewByteArray(env, __DigestLengths[hash->Type]);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, __DigestLengths[hash->Type], (const jbyte *)md);
	return result;
}
