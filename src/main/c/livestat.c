/*
 * livestat.c : LiveStat 의 native. 공유메모리 헤더의 슬롯을 IID 로 읽고 쓴다.
 *   10004 QCOUNT, 10005 QNAME(채널), 11022 UNAME, 11003 TMAX, 11001/11002 TNAME(key),
 *   11004/11005 TRATIO(채널 또는 -1 행, key), 11104/11106 TSTART, 11201 ECOUNT(채널),
 *   11114~11118 USTAT 키/합계/성공/실패/시각(슬롯, 시각은 -1 이면 전역 스탬프),
 *   11119 USTATMAX, 11120~11122 USTAT 증분(+ 시각=지금), 11130 QTIME(채널 마지막 입력 시각)
 * 잘못된 IID/번호나 초기화 전이면 IOException.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#include "m1shm.h"
#include "com_rentavo_m1_ipc_LiveStat.h"

static m1hdr_t *hdr(void)
{
	return __atomic_load_n(&m1_hdr, __ATOMIC_ACQUIRE);
}

static void fail(JNIEnv *env, const char *what, int id, int iid, int key)
{
	char msg[128];
	jclass ex = (*env)->FindClass(env, "java/io/IOException");
	snprintf(msg, sizeof msg, "LiveStat %s: id=%d iid=%d key=%d", what, id, iid, key);
	if (ex != NULL)
		(*env)->ThrowNew(env, ex, msg);
}

/* IID 11004/11005/11104/11106 의 행: 채널 id 또는 -1(전역) */
static int *row(m1hdr_t *h, int id, int start)
{
	if (id == -1)
		return start ? h->tstart : h->ratio;
	if (id < 0 || id >= h->nch)
		return NULL;
	return start ? h->ch[id].tstart : h->ch[id].ratio;
}

static m1ustat_t *slot(m1hdr_t *h, int id)
{
	return id >= 0 && id < M1_USTATMAX ? &h->ustat[id] : NULL;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_LiveStat_getInt(JNIEnv *env, jclass cls, jint id, jint iid, jint key)
{
	m1hdr_t *h = hdr();
	int *r;
	if (h == NULL) {
		fail(env, "not initialized", id, iid, key);
		return 0;
	}
	switch (iid) {
	case 10004:
		return h->nch;
	case 11003:
		return M1_TMAX;
	case 11119:
		return M1_USTATMAX;
	case 11004:
	case 11104:
		r = row(h, id, iid == 11104);
		if (r != NULL && key >= 0 && key < M1_TMAX)
			return r[key];
		break;
	}
	fail(env, "getInt", id, iid, key);
	return 0;
}

JNIEXPORT void JNICALL Java_com_rentavo_m1_ipc_LiveStat_setInt(JNIEnv *env, jclass cls, jint id, jint iid, jint key, jint v)
{
	m1hdr_t *h = hdr();
	int *r;
	if (h == NULL) {
		fail(env, "not initialized", id, iid, key);
		return;
	}
	if (iid == 11005 || iid == 11106) {
		r = row(h, id, iid == 11106);
		if (r != NULL && key >= 0 && key < M1_TMAX) {
			__atomic_store_n(&r[key], v, __ATOMIC_RELEASE);
			return;
		}
	}
	fail(env, "setInt", id, iid, key);
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_LiveStat_getLong(JNIEnv *env, jclass cls, jint id, jint iid, jint key)
{
	m1hdr_t *h = hdr();
	m1ustat_t *u;
	if (h == NULL) {
		fail(env, "not initialized", id, iid, key);
		return 0;
	}
	if (iid == 11118 && id == -1)
		return h->ustat_time;
	if ((iid == 11201 || iid == 11130) && id >= 0 && id < h->nch)
		return iid == 11201 ? h->ch[id].ecount : h->ch[id].lastin;
	u = slot(h, id);
	if (u != NULL)
		switch (iid) {
		case 11115:
			return u->tot;
		case 11116:
			return u->ok;
		case 11117:
			return u->fail;
		case 11118:
			return u->time;
		}
	fail(env, "getLong", id, iid, key);
	return 0;
}

JNIEXPORT void JNICALL Java_com_rentavo_m1_ipc_LiveStat_setLong(JNIEnv *env, jclass cls, jint id, jint iid, jint key, jlong v)
{
	m1hdr_t *h = hdr();
	m1ustat_t *u;
	long long now = (long long)time(NULL);
	if (h == NULL) {
		fail(env, "not initialized", id, iid, key);
		return;
	}
	if (iid == 11118 && id == -1) {
		h->ustat_time = v;
		return;
	}
	u = slot(h, id);
	if (u != NULL)
		switch (iid) {
		case 11115:
			u->tot = v;
			return;
		case 11116:
			u->ok = v;
			return;
		case 11117:
			u->fail = v;
			return;
		case 11118:
			u->time = v;
			return;
		/* 증분: 더하고 시각을 찍는다 (시각 0 은 빈 슬롯) */
		case 11120:
			__atomic_add_fetch(&u->tot, v, __ATOMIC_SEQ_CST);
			u->time = now;
			return;
		case 11121:
			__atomic_add_fetch(&u->ok, v, __ATOMIC_SEQ_CST);
			u->time = now;
			return;
		case 11122:
			__atomic_add_fetch(&u->fail, v, __ATOMIC_SEQ_CST);
			u->time = now;
			return;
		}
	fail(env, "setLong", id, iid, key);
}

JNIEXPORT jstring JNICALL Java_com_rentavo_m1_ipc_LiveStat_getString(JNIEnv *env, jclass cls, jint id, jint iid, jint key)
{
	m1hdr_t *h = hdr();
	char buf[M1_USTATKEY + 1];
	if (h == NULL) {
		fail(env, "not initialized", id, iid, key);
		return NULL;
	}
	buf[0] = 0;
	if (iid == 10005 && id >= 0 && id < h->nch)
		snprintf(buf, sizeof buf, "%s", h->ch[id].name);
	else if (iid == 11022)
		snprintf(buf, sizeof buf, "%s", h->uname);
	else if (iid == 11002 && key >= 0 && key < M1_TMAX)
		snprintf(buf, sizeof buf, "%.*s", M1_TNAMELEN, h->tname[key]);
	else if (iid == 11114 && slot(h, id) != NULL)
		snprintf(buf, sizeof buf, "%.*s", M1_USTATKEY, h->ustat[id].key);
	else {
		fail(env, "getString", id, iid, key);
		return NULL;
	}
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_com_rentavo_m1_ipc_LiveStat_setString(JNIEnv *env, jclass cls, jint id, jint iid, jint key, jstring v)
{
	m1hdr_t *h = hdr();
	const char *s;
	char *dst;
	int len;
	if (h == NULL) {
		fail(env, "not initialized", id, iid, key);
		return;
	}
	if (iid == 11001 && key >= 0 && key < M1_TMAX) {
		dst = h->tname[key];
		len = M1_TNAMELEN;
	}
	else if (iid == 11114 && slot(h, id) != NULL) {
		dst = h->ustat[id].key;
		len = M1_USTATKEY;
	}
	else {
		fail(env, "setString", id, iid, key);
		return;
	}
	s = v != NULL ? (*env)->GetStringUTFChars(env, v, NULL) : "";
	memset(dst, 0, len);
	strncpy(dst, s, len);
	if (v != NULL)
		(*env)->ReleaseStringUTFChars(env, v, s);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_LiveStat_lockUnistats(JNIEnv *env, jclass cls)
{
	m1hdr_t *h = hdr();
	if (h == NULL || m1_lock(&h->ulock) != 0) {
		fail(env, "lockUnistats", -1, 0, 0);
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_LiveStat_unlockUnistats(JNIEnv *env, jclass cls)
{
	m1hdr_t *h = hdr();
	if (h == NULL) {
		fail(env, "unlockUnistats", -1, 0, 0);
		return -1;
	}
	pthread_mutex_unlock(&h->ulock);
	return 0;
}
