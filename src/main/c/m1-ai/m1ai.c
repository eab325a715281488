/*
 * libm1-ai: natives of com.rentavo.m1.rcs.ai.MRegistry, a shared-memory registry from long to
 * long (see ../m1tab.h). An absent key reads as 0; a write adds the key. A failed write (not
 * attached, bucket full) and a bit out of 0..63 give -1.
 */
#include "../m1tab.h"
#include "com_rentavo_m1_rcs_ai_MRegistry.h"

#define SLOTS	65536

static m1tab_t *tab;

#define VAL(e)	((int64_t *)((e) + 1))

static jlong rd(jlong index, int lock)
{
	m1ent_t *e;
	jlong v = 0;

	if (!tab) return 0;
	if (lock) m1tab_lock(tab);
	if ((e = m1tab_find(tab, index, 0)) != NULL) v = __atomic_load_n(VAL(e), __ATOMIC_RELAXED);
	if (lock) m1tab_unlock(tab);
	return v;
}

/* value = value & ~mask | bits; returns the new value */
static jlong upd(jlong index, uint64_t mask, uint64_t bits)
{
	m1ent_t *e;
	jlong v = -1;

	if (!tab) return -1;
	m1tab_lock(tab);
	if ((e = m1tab_find(tab, index, 1)) != NULL)
	{
		v = (int64_t)(((uint64_t)*VAL(e) & ~mask) | (bits & mask));
		__atomic_store_n(VAL(e), v, __ATOMIC_RELAXED);
	}
	m1tab_unlock(tab);
	return v;
}

static jlong val(m1ent_t *e, jint vi)
{
	return __atomic_load_n(VAL(e), __ATOMIC_RELAXED);
}

/* bits s..e (inclusive), 0 when the range is out of 0..63 */
static uint64_t field(jint s, jint e)
{
	if (s < 0 || e > 63 || s > e) return 0;
	return (e - s == 63 ? ~0ULL : (1ULL << (e - s + 1)) - 1) << s;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_init(JNIEnv *env, jclass c, jstring skey)
{
	tab = m1tab_attach(env, skey, 'a', sizeof(m1ent_t) + sizeof(int64_t), SLOTS);
	return tab ? 0 : -1;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_get(JNIEnv *env, jclass c, jlong index)
{
	return rd(index, 1);
}

/* as get, without the lock */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_query(JNIEnv *env, jclass c, jlong index)
{
	return rd(index, 0);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_set(JNIEnv *env, jclass c, jlong index, jlong value)
{
	return upd(index, ~0ULL, value);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_setbit(JNIEnv *env, jclass c, jlong index, jint nbit, jint value)
{
	uint64_t m = field(nbit, nbit);

	return m ? upd(index, m, value ? m : 0) : -1;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_getbit(JNIEnv *env, jclass c, jlong index, jint nbit)
{
	return field(nbit, nbit) ? (jint)(((uint64_t)rd(index, 1) >> nbit) & 1) : -1;
}

/* value is cut to the width of the field */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_setbits(JNIEnv *env, jclass c, jlong index, jint s, jint e, jint value)
{
	uint64_t m = field(s, e);

	return m ? upd(index, m, (uint64_t)(uint32_t)value << s) : -1;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_getbits(JNIEnv *env, jclass c, jlong index, jint s, jint e)
{
	uint64_t m = field(s, e);

	return m ? (jint)(((uint64_t)rd(index, 1) & m) >> s) : -1;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_and(JNIEnv *env, jclass c, jlong index, jlong value)
{
	return upd(index, ~(uint64_t)value, 0);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_or(JNIEnv *env, jclass c, jlong index, jlong value)
{
	return upd(index, value, value);
}

JNIEXPORT jlongArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_stat(JNIEnv *env, jclass c, jint bucket)
{
	return m1tab_stat(env, tab, bucket);
}

/* the buckets that stat takes, 0 when not attached */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_buckets(JNIEnv *env, jclass c)
{
	return tab ? M1TAB_BUCKETS : 0;
}

JNIEXPORT jlongArray JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_bucketValues(JNIEnv *env, jclass c, jint bucket)
{
	return m1tab_values(env, tab, bucket, val, 0);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_rcs_ai_MRegistry_size(JNIEnv *env, jclass c)
{
	return tab ? (jint)m1tab_size(tab) : 0;
}
