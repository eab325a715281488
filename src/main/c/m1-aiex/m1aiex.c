/*
 * libm1-aiex: natives of com.rentavo.m1.rcs.ai.MRegistryEx, a shared-memory registry from long
 * to COUNT ints (see ../m1tab.h). A value comes back as its unsigned 32 bits in a long, so a
 * negative result is an error: -1 absent key, -2 value index or bit out of range,
 * -3 not attached or bucket full. A write adds the key with all values 0.
 */
#include <stdio.h>
#include <string.h>
#include "../m1tab.h"
#include "com_rentavo_m1_rcs_ai_MRegistryEx.h"

#define SLOTS	65536
#define COUNT	2

static m1tab_t *tab;

#define VAL(e)	((uint32_t *)((e) + 1))

/* the values of key into va; 0 or -1 absent, -3 not attached */
static int rdall(jlong key, uint32_t *va, int lock)
{
	m1ent_t *e;
	int i;

	if (!tab) return -3;
	if (lock) m1tab_lock(tab);
	if ((e = m1tab_find(tab, key, 0)) != NULL)
		for (i = 0; i < COUNT; i++) va[i] = __atomic_load_n(VAL(e) + i, __ATOMIC_RELAXED);
	if (lock) m1tab_unlock(tab);
	return e ? 0 : -1;
}

static jlong rd(jlong key, jint vi, int lock)
{
	uint32_t va[COUNT];
	int r;

	if (vi < 0 || vi >= COUNT) return -2;
	return (r = rdall(key, va, lock)) ? (jlong)r : (jlong)va[vi];
}

/* value vi = value & ~mask | bits; returns the new value */
static jlong upd(jlong key, jint vi, uint32_t mask, uint32_t bits)
{
	m1ent_t *e;
	jlong v = -3;

	if (vi < 0 || vi >= COUNT) return -2;
	if (!tab) return -3;
	m1tab_lock(tab);
	if ((e = m1tab_find(tab, key, 1)) != NULL)
	{
		v = (VAL(e)[vi] & ~mask) | (bits & mask);
		__atomic_store_n(VAL(e) + vi, (uint32_t)v, __ATOMIC_RELAXED);
	}
	m1tab_unlock(tab);
	return v;
}

/* bits s..e (inclusive), 0 when the range is out of 0..31 */
static uint32_t field(jint s, jint e)
{
	if (s < 0 || e > 31 || s > e) return 0;
	return (uint32_t)((1ULL << (e - s + 1)) - 1) << s;
}

/* a new int[COUNT] of key's values, or va when the key is absent */
static jintArray rdarray(JNIEnv *env, jlong key, jintArray va, int lock)
{
	uint32_t v[COUNT];
	jintArray r;

	if (rdall(key, v, lock)) return va;
	if ((r = (*env)->NewIntArray(env, COUNT)) != NULL) (*env)->SetIntArrayRegion(env, r, 0, COUNT, (jint *)v);
	return r;
}

static jlong val(m1ent_t *e, jint vi)
{
	return __atomic_load_n(VAL(e) + vi, __ATOMIC_RELAXED);
}

/* throws java.lang.Exception for the error r of key */
static void fail(JNIEnv *env, jlong key, jlong r)
{
	char msg[64];
	jclass x;

	if ((*env)->ExceptionCheck(env)) return;
	snprintf(msg, sizeof msg, "key %lld: error %lld", (long long)key, (long long)r);
	if ((x = (*env)->FindClass(env, "java/lang/Exception")) != NULL) (*env)->ThrowNew(env, x, msg);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_init(JNIEnv *env, jclass c, jstring pathName)
{
	tab = m1tab_attach(env, pathName, 'x', sizeof(m1ent_t) + COUNT * sizeof(uint32_t), SLOTS);
	return tab ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_entryValueCount(JNIEnv *env, jclass c)
{
	return COUNT;
}

JNIEXPORT jintArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_getArrayFast(JNIEnv *env, jclass c, jlong key, jintArray va)
{
	return rdarray(env, key, va, 1);
}

/* getArrayFast into a new array; an absent key or no table throws */
JNIEXPORT jintArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_getArray(JNIEnv *env, jclass c, jlong key)
{
	jintArray r = rdarray(env, key, NULL, 1);

	if (!r) fail(env, key, tab ? -1 : -3);
	return r;
}

/* as getArrayFast, without the lock */
JNIEXPORT jintArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_queryArrayFast(JNIEnv *env, jclass c, jlong key, jintArray va)
{
	return rdarray(env, key, va, 0);
}

/* as getArray, without the lock */
JNIEXPORT jintArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_queryArray(JNIEnv *env, jclass c, jlong key)
{
	jintArray r = rdarray(env, key, NULL, 0);

	if (!r) fail(env, key, tab ? -1 : -3);
	return r;
}

/* sets the first entryValueCount values from va; returns how many were set */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_setArrayFast(JNIEnv *env, jclass c, jlong key, jintArray va)
{
	uint32_t v[COUNT];
	m1ent_t *e;
	jsize n;
	int i;

	if (!va) return -2;
	if (!tab) return -3;
	if ((n = (*env)->GetArrayLength(env, va)) > COUNT) n = COUNT;
	(*env)->GetIntArrayRegion(env, va, 0, n, (jint *)v);
	m1tab_lock(tab);
	if ((e = m1tab_find(tab, key, 1)) != NULL)
		for (i = 0; i < n; i++) __atomic_store_n(VAL(e) + i, v[i], __ATOMIC_RELAXED);
	m1tab_unlock(tab);
	return e ? n : -3;
}

/* setArrayFast; returns the new values in a new array, throws where setArrayFast gives an error */
JNIEXPORT jintArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_setArray(JNIEnv *env, jclass c, jlong key, jintArray va)
{
	jlong n = Java_com_rentavo_m1_rcs_ai_MRegistryEx_setArrayFast(env, c, key, va);

	if (n < 0)
	{
		fail(env, key, n);
		return NULL;
	}
	return rdarray(env, key, NULL, 1);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_get(JNIEnv *env, jclass c, jlong key, jint vi)
{
	return rd(key, vi, 1);
}

/* as get, without the lock */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_query(JNIEnv *env, jclass c, jlong key, jint vi)
{
	return rd(key, vi, 0);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_set(JNIEnv *env, jclass c, jlong key, jint vi, jint value)
{
	return upd(key, vi, ~0u, value);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_getbit(JNIEnv *env, jclass c, jlong key, jint vi, jint nbit)
{
	jlong v = field(nbit, nbit) ? rd(key, vi, 1) : -2;

	return v < 0 ? v : (v >> nbit) & 1;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_getbits(JNIEnv *env, jclass c, jlong key, jint vi, jint s, jint e)
{
	uint32_t m = field(s, e);
	jlong v = m ? rd(key, vi, 1) : -2;

	return v < 0 ? v : (v & m) >> s;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_setbit(JNIEnv *env, jclass c, jlong key, jint vi, jint nbit, jint nbitValue)
{
	uint32_t m = field(nbit, nbit);

	return m ? upd(key, vi, m, nbitValue ? m : 0) : -2;
}

/* bv is cut to the width of the field */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_setbits(JNIEnv *env, jclass c, jlong key, jint vi, jint s, jint e, jint bv)
{
	uint32_t m = field(s, e);

	return m ? upd(key, vi, m, (uint32_t)bv << s) : -2;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_and(JNIEnv *env, jclass c, jlong key, jint vi, jint value)
{
	return upd(key, vi, ~(uint32_t)value, 0);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_or(JNIEnv *env, jclass c, jlong key, jint vi, jint value)
{
	return upd(key, vi, value, value);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_size(JNIEnv *env, jclass c)
{
	return tab ? m1tab_size(tab) : -3;
}

JNIEXPORT jlongArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_stat(JNIEnv *env, jclass c, jint bucketNumber)
{
	return m1tab_stat(env, tab, bucketNumber);
}

/* value vi of each entry of the bucket; null for a bucket or value index out of range */
JNIEXPORT jlongArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_bucketValues(JNIEnv *env, jclass c, jint bucketNumber, jint valueIndex)
{
	return valueIndex < 0 || valueIndex >= COUNT ? NULL : m1tab_values(env, tab, bucketNumber, val, valueIndex);
}

/* the buckets that stat takes, -3 when not attached */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistryEx_buckets(JNIEnv *env, jclass c)
{
	return tab ? M1TAB_BUCKETS : -3;
}
