/*
 * libm1hc: natives of com.rentavo.m1.shorturl.HyperCache, a shared-memory cache from long to a
 * URL of up to URLMAX-1 bytes (see ../m1tab.h). put returns 0, -2 for a null or too long URL,
 * -3 when not attached or the bucket is full; get returns null for an absent key. detach leaves the
 * segment (later calls act as not attached) and returns 0, -3 when not attached.
 */
#include <string.h>
#include "../m1tab.h"
#include "com_rentavo_m1_shorturl_HyperCache.h"

#define SLOTS	4096
#define URLMAX	512

static m1tab_t *tab;

#define URL(e)	((char *)((e) + 1))

JNIEXPORT jint JNICALL Java_com_rentavo_m1_shorturl_HyperCache_init(JNIEnv *env, jclass c, jstring ipckey)
{
	tab = m1tab_attach(env, ipckey, 'h', sizeof(m1ent_t) + URLMAX, SLOTS);
	return tab ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_shorturl_HyperCache_detach(JNIEnv *env, jclass c)
{
	if (!tab) return -3;
	shmdt(tab);
	tab = NULL;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_rentavo_m1_shorturl_HyperCache_get(JNIEnv *env, jclass c, jlong key)
{
	char url[URLMAX];
	m1ent_t *e;

	if (!tab) return NULL;
	m1tab_lock(tab);
	if ((e = m1tab_find(tab, key, 0)) != NULL) memcpy(url, URL(e), URLMAX);
	m1tab_unlock(tab);
	return e ? (*env)->NewStringUTF(env, url) : NULL;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_shorturl_HyperCache_put(JNIEnv *env, jclass c, jlong key, jstring value)
{
	const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	size_t n = s ? strlen(s) : URLMAX;
	m1ent_t *e = NULL;

	if (n < URLMAX && tab)
	{
		m1tab_lock(tab);
		if ((e = m1tab_find(tab, key, 1)) != NULL) memcpy(URL(e), s, n + 1);
		m1tab_unlock(tab);
	}
	if (s) (*env)->ReleaseStringUTFChars(env, value, s);
	return n >= URLMAX ? -2 : e ? 0 : -3;
}
