/*
 * m1tab.h: the shared-memory hash table behind libm1-ai, libm1-aiex and libm1hc.
 *
 * Each library keeps one System V segment keyed by ftok(<SMSIPC_KEY2 file>, <project id>):
 * 'a' libm1-ai, 'x' libm1-aiex, 'h' libm1hc (libm1core keys its own segment from the same file
 * with another id). The first process creates and initialises the segment, the others attach.
 * The table has M1TAB_BUCKETS buckets of nslots fixed-size entries; a key hashes to a bucket and
 * a start slot, and probes linearly within its bucket. Entries are never removed.
 * Writers hold a process-shared robust mutex; readers may look up without it (query).
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/ipc.h>
#include <sys/shm.h>

#define M1TAB_MAGIC	0x4d315441u
#define M1TAB_BUCKETS	16

typedef struct {
	uint32_t magic, esize, nslots, pad;
	pthread_mutex_t lock;
	int64_t used[M1TAB_BUCKETS], coll[M1TAB_BUCKETS];
} m1tab_t;

/* an entry; its payload follows it */
typedef struct {
	int64_t key;
	uint32_t used, pad;
} m1ent_t;

static inline m1tab_t *m1tab_attach(JNIEnv *env, jstring path, int projid, uint32_t esize, uint32_t nslots)
{
	const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	key_t key = p ? ftok(p, projid) : -1;
	size_t size = sizeof(m1tab_t) + (size_t)M1TAB_BUCKETS * nslots * esize;
	pthread_mutexattr_t a;
	m1tab_t *t;
	int id, i;

	if (p) (*env)->ReleaseStringUTFChars(env, path, p);
	if (key == -1) return NULL;
	if ((id = shmget(key, size, IPC_CREAT | IPC_EXCL | 0660)) != -1)
	{
		if ((t = shmat(id, NULL, 0)) == (void *)-1) return NULL;
		pthread_mutexattr_init(&a);
		pthread_mutexattr_setpshared(&a, PTHREAD_PROCESS_SHARED);
		pthread_mutexattr_setrobust(&a, PTHREAD_MUTEX_ROBUST);
		pthread_mutex_init(&t->lock, &a);
		t->esize = esize;
		t->nslots = nslots;
		__atomic_store_n(&t->magic, M1TAB_MAGIC, __ATOMIC_RELEASE);
		return t;
	}
	if (errno != EEXIST || (id = shmget(key, size, 0660)) == -1 || (t = shmat(id, NULL, 0)) == (void *)-1)
		return NULL;
	// the creator may still be initialising
	for (i = 0; i < 500 && __atomic_load_n(&t->magic, __ATOMIC_ACQUIRE) != M1TAB_MAGIC; i++) usleep(10000);
	if (t->magic != M1TAB_MAGIC || t->esize != esize || t->nslots != nslots)
	{
		shmdt(t);
		return NULL;
	}
	return t;
}

static inline void m1tab_lock(m1tab_t *t)
{
	// a process that died holding the lock leaves it to the next one
	if (pthread_mutex_lock(&t->lock) == EOWNERDEAD) pthread_mutex_consistent(&t->lock);
}

static inline void m1tab_unlock(m1tab_t *t)
{
	pthread_mutex_unlock(&t->lock);
}

/*
 * Returns the entry of key, or NULL when absent (create 0) or when the bucket is full.
 * create needs the lock.
 */
static inline m1ent_t *m1tab_find(m1tab_t *t, int64_t key, int create)
{
	uint64_t h = (uint64_t)key;
	uint32_t b, s, i;
	m1ent_t *e;

	h ^= h >> 30; h *= 0xbf58476d1ce4e5b9ULL;
	h ^= h >> 27; h *= 0x94d049bb133111ebULL;
	h ^= h >> 31;
	b = h % M1TAB_BUCKETS;
	s = (h / M1TAB_BUCKETS) % t->nslots;
	for (i = 0; i < t->nslots; i++)
	{
		e = (m1ent_t *)((char *)(t + 1) + ((size_t)b * t->nslots + (s + i) % t->nslots) * t->esize);
		if (!__atomic_load_n(&e->used, __ATOMIC_ACQUIRE))
		{
			if (!create) return NULL;
			e->key = key;
			__atomic_store_n(&e->used, 1, __ATOMIC_RELEASE);
			t->used[b]++;
			if (i) t->coll[b]++;
			return e;
		}
		if (e->key == key) return e;
	}
	return NULL;
}

/* {items, used, collisions} of a bucket, null for a bucket out of range */
static inline jlongArray m1tab_stat(JNIEnv *env, m1tab_t *t, jint bucket)
{
	jlong st[3];
	jlongArray r;

	if (!t || bucket < 0 || bucket >= M1TAB_BUCKETS) return NULL;
	st[0] = t->nslots;
	st[1] = t->used[bucket];
	st[2] = t->coll[bucket];
	if ((r = (*env)->NewLongArray(env, 3)) != NULL) (*env)->SetLongArrayRegion(env, r, 0, 3, st);
	return r;
}

/* the number of entries, the sum of stat's used counts */
static inline jlong m1tab_size(m1tab_t *t)
{
	jlong n = 0;
	int b;

	for (b = 0; b < M1TAB_BUCKETS; b++) n += t->used[b];
	return n;
}

/*
 * val(e, vi) of each used entry of a bucket in slot order, as many as stat's used count;
 * null for a bucket out of range
 */
static inline jlongArray m1tab_values(JNIEnv *env, m1tab_t *t, jint bucket, jlong (*val)(m1ent_t *, jint), jint vi)
{
	jlong *v;
	jsize n = 0;
	jlongArray r = NULL;
	uint32_t s;
	m1ent_t *e;

	if (!t || bucket < 0 || bucket >= M1TAB_BUCKETS) return NULL;
	m1tab_lock(t);
	if ((v = malloc((t->used[bucket] + 1) * sizeof(jlong))) != NULL)
		for (s = 0; s < t->nslots; s++)
		{
			e = (m1ent_t *)((char *)(t + 1) + ((size_t)bucket * t->nslots + s) * t->esize);
			if (__atomic_load_n(&e->used, __ATOMIC_ACQUIRE)) v[n++] = val(e, vi);
		}
	m1tab_unlock(t);
	if (v && (r = (*env)->NewLongArray(env, n)) != NULL) (*env)->SetLongArrayRegion(env, r, 0, n, v);
	free(v);
	return r;
}
