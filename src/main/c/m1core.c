/*
 * m1core.c : 공유메모리 큐 채널 (IPCFunctions 의 native).
 *
 * SMSIPC_KEY2 가 가리키는 큐 테이블(한 줄에 채널 하나: 이름, 메시지크기, 블록수)을 읽어
 * System V 공유메모리(ftok(keyfile,'M'))를 만들거나 붙는다. 채널 번호는 파일 순서대로 0..N-1.
 * 채널마다 블록 링 하나: rpos 부터 [READING/RECALLING x rmarked][FILL ...][WRITING x wmarked][BLANK ...]
 * 잠금은 채널별 프로세스 공유 robust mutex, 기다림은 채널별 futex 카운터(wake).
 * 파일큐 native (writeFileQueue*, readFileQueue*) 는 filequeue.c 에 있다.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <signal.h>
#include <unistd.h>
#include <limits.h>
#include <pwd.h>
#include <sys/syscall.h>
#include <linux/futex.h>
#include <sys/ipc.h>
#include <sys/shm.h>

#include "m1core.h"
#include "m1shm.h"
#include "com_rentavo_m1_ipc_IPCFunctions.h"

m1hdr_t *m1_hdr = NULL;

static m1hdr_t *hdr(void)
{
	return __atomic_load_n(&m1_hdr, __ATOMIC_ACQUIRE);
}

m1ch_t *m1_chan(int ch)
{
	m1hdr_t *h = hdr();
	if (h == NULL || ch < 0 || ch >= h->nch)
		return NULL;
	return &h->ch[ch];
}

/* 채널 오류코드: 초기화 전이면 ESMS_NOINIT, 아니면 ESMS_NOTOPEN */
static int chan_err(void)
{
	return hdr() == NULL ? ESMS_NOINIT : ESMS_NOTOPEN;
}

int m1_lock(pthread_mutex_t *m)
{
	int r = pthread_mutex_lock(m);
	if (r == EOWNERDEAD) {
		/* 잠금을 쥔 채 죽은 프로세스가 있었다 */
		pthread_mutex_consistent(m);
		r = 0;
	}
	return r == 0 ? 0 : ESMS_MTXLOCK;
}

static void unlock(m1ch_t *c)
{
	pthread_mutex_unlock(&c->mtx);
}

static m1blk_t *blk(m1ch_t *c, int i)
{
	return (m1blk_t *)((char *)hdr() + c->off + (size_t)(i % c->blocks) * c->blksz);
}

static m1blk_t *rbuf(m1ch_t *c, int i)
{
	return (m1blk_t *)((char *)hdr() + c->rboff + (size_t)i * c->blksz);
}

static char *data(m1blk_t *b)
{
	return (char *)(b + 1);
}

static long long now_sec(void)
{
	return (long long)time(NULL);
}

static int pid_alive(pid_t p)
{
	return p > 0 && (kill(p, 0) == 0 || errno == EPERM);
}

static pid_t tid_self(void)
{
	return (pid_t)syscall(SYS_gettid);
}

/* 점유자(프로세스 p 의 스레드 t)가 살아 있는지. 스레드가 끝났으면 프로세스가 끝난 것과 같다 */
static int holder_alive(pid_t p, pid_t t)
{
	if (t <= 0)
		return pid_alive(p);
	return p > 0 && (syscall(SYS_tgkill, p, t, 0) == 0 || errno == EPERM);
}

static void deadline(struct timespec *ts, int ms)
{
	clock_gettime(CLOCK_MONOTONIC, ts);
	if (ms < 0)
		ms = 0;
	ts->tv_sec += ms / 1000;
	ts->tv_nsec += (long)(ms % 1000) * 1000000L;
	if (ts->tv_nsec >= 1000000000L) {
		ts->tv_sec++;
		ts->tv_nsec -= 1000000000L;
	}
}

/*
 * 조건을 기다린다. 0: 깨어남, ESMS_TIMEOUT: 시간초과.
 * wake 를 홀수(기다리는 쪽 있음)로 해 두고 잠금을 푼 뒤, 그 값이 바뀌기를 ts(CLOCK_MONOTONIC 절대시각)까지
 * futex 로 기다리고 다시 잠근다. 기다리던 프로세스가 죽어도 남는 것이 없어 다음 wake_all 이 막히지 않는다.
 */
static int wait_until(m1ch_t *c, struct timespec *ts)
{
	unsigned int v = c->wake | 1;
	int r;
	__atomic_store_n(&c->wake, v, __ATOMIC_RELEASE);
	unlock(c);
	r = syscall(SYS_futex, &c->wake, FUTEX_WAIT_BITSET, v, ts, NULL, FUTEX_BITSET_MATCH_ANY);
	r = r != 0 && errno == ETIMEDOUT ? ESMS_TIMEOUT : 0;
	m1_lock(&c->mtx);
	return r;
}

/* 기다리는 쪽이 있으면 wake 를 짝수로 올리고 모두 깨운다 (잠금 안에서) */
static void wake_all(m1ch_t *c)
{
	if ((c->wake & 1) == 0)
		return;
	__atomic_store_n(&c->wake, c->wake + 1, __ATOMIC_RELEASE);
	syscall(SYS_futex, &c->wake, FUTEX_WAKE, INT_MAX, NULL, NULL, 0);
}

/* 자바 배열 범위 검사 */
static int range_ok(JNIEnv *env, jbyteArray a, jint start, jint count)
{
	if (a == NULL || start < 0 || count < 0)
		return 0;
	return (long)start + count <= (long)(*env)->GetArrayLength(env, a);
}

/* ===================================================================== 공개 (m1core.h) */

int m1core_channel_name(int ch, char *buf, int len)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	if (buf == NULL || len <= 0)
		return ESMS_INVAL;
	snprintf(buf, len, "%s", c->name);
	return 0;
}

static void count_locked(m1ch_t *c, long in, long out)
{
	c->count += in - out;
	c->gcount += in;
	c->pcount += out;
	if (in > 0)
		c->lastin = now_sec();
	if (out > 0)
		c->lastout = now_sec();
}

void m1core_count(int ch, long in, long out)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL || m1_lock(&c->mtx) != 0)
		return;
	count_locked(c, in, out);
	unlock(c);
}

/* ===================================================================== 큐 테이블/세그먼트 */

typedef struct {
	char name[M1_NAMELEN];
	int msgsize, blocks;
} qdef_t;

/* 큐 테이블 읽기: '#' 뒤는 주석, 구분자는 공백/탭/쉼표 */
static int load_table(const char *path, qdef_t **out)
{
	FILE *f = fopen(path, "r");
	char line[512];
	int n = 0, cap = 0;
	qdef_t *q = NULL;

	if (f == NULL)
		return -1;
	while (fgets(line, sizeof line, f) != NULL) {
		char *p = strchr(line, '#'), *tok[3], *save = NULL;
		int k;
		if (p != NULL)
			*p = 0;
		for (k = 0; k < 3; k++) {
			tok[k] = strtok_r(k == 0 ? line : NULL, " \t,\r\n", &save);
			if (tok[k] == NULL)
				break;
		}
		if (k == 0)
			continue;
		if (k < 3 || strlen(tok[0]) >= M1_NAMELEN || atoi(tok[1]) <= 0 || atoi(tok[2]) < 0) {
			fprintf(stderr, "m1core: %s: bad line ignored: %s\n", path, tok[0]);
			continue;
		}
		if (n == cap) {
			cap = cap ? cap * 2 : 32;
			q = realloc(q, cap * sizeof(qdef_t));
		}
		memset(&q[n], 0, sizeof q[n]);	/* table_hash 는 구조체 전체를 본다 */
		snprintf(q[n].name, M1_NAMELEN, "%s", tok[0]);
		q[n].msgsize = atoi(tok[1]);
		q[n].blocks = atoi(tok[2]);
		n++;
	}
	fclose(f);
	*out = q;
	return n;
}

static unsigned long long table_hash(qdef_t *q, int n)
{
	unsigned long long h = 1469598103934665603ULL ^ M1_VERSION;
	const unsigned char *p = (const unsigned char *)q;
	size_t i;
	for (i = 0; i < n * sizeof(qdef_t); i++)
		h = (h ^ p[i]) * 1099511628211ULL;
	return h;
}

static size_t blk_size(int msgsize)
{
	return sizeof(m1blk_t) + (((size_t)msgsize + 7) & ~(size_t)7);
}

static size_t seg_size(qdef_t *q, int n)
{
	size_t sz = sizeof(m1hdr_t) + n * sizeof(m1ch_t);
	int i;
	for (i = 0; i < n; i++)
		sz += (size_t)(M1_READBUFS + q[i].blocks) * blk_size(q[i].msgsize);
	return sz;
}

static void init_mutex(pthread_mutex_t *m)
{
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_setpshared(&a, PTHREAD_PROCESS_SHARED);
	pthread_mutexattr_setrobust(&a, PTHREAD_MUTEX_ROBUST);
	pthread_mutex_init(m, &a);
	pthread_mutexattr_destroy(&a);
}

static void init_segment(m1hdr_t *h, qdef_t *q, int n, unsigned long long hash)
{
	struct passwd *pw = getpwuid(geteuid());
	size_t off = sizeof(m1hdr_t) + n * sizeof(m1ch_t);
	int i;

	/* shmget 이 0 으로 채워 준다 */
	h->magic = M1_MAGIC;
	h->hash = hash;
	h->nch = n;
	snprintf(h->uname, M1_NAMELEN, "%s", pw != NULL ? pw->pw_name : "m1");
	init_mutex(&h->ulock);
	for (i = 0; i < n; i++) {
		m1ch_t *c = &h->ch[i];
		memcpy(c->name, q[i].name, M1_NAMELEN);
		c->msgsize = q[i].msgsize;
		c->blocks = q[i].blocks;
		c->blksz = blk_size(c->msgsize);
		c->rboff = off;
		off += M1_READBUFS * c->blksz;
		c->off = off;
		off += (size_t)c->blocks * c->blksz;
		c->rkind = MF_READING;
		init_mutex(&c->mtx);
	}
	__atomic_store_n(&h->ready, 1, __ATOMIC_RELEASE);
}

static int attach(int id, m1hdr_t **out)
{
	void *p = shmat(id, NULL, 0);
	if (p == (void *)-1)
		return ESMS_SHMOP;
	*out = p;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_initialize(JNIEnv *env, jclass cls, jstring jkey)
{
	const char *path;
	qdef_t *q = NULL;
	int n, id, r = ESMS_SHMOP, tries;
	unsigned long long hash;
	m1hdr_t *h = NULL;
	key_t key;

	if (hdr() != NULL)
		return ESMS_OK;
	if (jkey == NULL)
		return ESMS_INVAL;
	path = (*env)->GetStringUTFChars(env, jkey, NULL);
	n = load_table(path, &q);
	key = ftok(path, 'M');
	if (n < 0 || key == (key_t)-1) {
		fprintf(stderr, "m1core: cannot read queue table %s: %s\n", path, strerror(errno));
		(*env)->ReleaseStringUTFChars(env, jkey, path);
		free(q);
		return ESMS_INVAL;
	}
	hash = table_hash(q, n);

	for (tries = 0; tries < 3 && h == NULL; tries++) {
		id = shmget(key, seg_size(q, n), IPC_CREAT | IPC_EXCL | 0660);
		if (id >= 0) {
			if ((r = attach(id, &h)) == 0)
				init_segment(h, q, n, hash);
			break;
		}
		if (errno != EEXIST || (id = shmget(key, 0, 0)) < 0 || (r = attach(id, &h)) != 0)
			continue;
		/* 다른 프로세스가 만드는 중이면 준비될 때까지 기다린다 */
		for (int w = 0; w < 300 && !__atomic_load_n(&h->ready, __ATOMIC_ACQUIRE); w++)
			usleep(10000);
		if (h->magic == M1_MAGIC && h->ready && h->hash == hash)
			break;
		{
			struct shmid_ds ds;
			shmctl(id, IPC_STAT, &ds);
			shmdt(h);
			h = NULL;
			if (ds.shm_nattch > 1) {
				/* 큐 테이블이 바뀌었지만 다른 프로세스가 쓰고 있다 */
				fprintf(stderr, "m1core: %s changed, segment in use; attaching the old table\n", path);
				if ((r = attach(id, &h)) != 0)
					h = NULL;
				break;
			}
			/* 아무도 붙어 있지 않은 옛 세그먼트는 지우고 다시 만든다 */
			shmctl(id, IPC_RMID, NULL);
		}
	}
	(*env)->ReleaseStringUTFChars(env, jkey, path);
	free(q);
	if (h == NULL)
		return r != 0 ? r : ESMS_SHMOP;
	__atomic_store_n(&m1_hdr, h, __ATOMIC_RELEASE);
	return ESMS_OK;
}

JNIEXPORT jboolean JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_initialized(JNIEnv *env, jclass cls)
{
	return hdr() != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_channelByName(JNIEnv *env, jclass cls, jstring jname)
{
	m1hdr_t *h = hdr();
	const char *nm;
	int i, r = ESMS_NOTARGET;

	if (h == NULL)
		return ESMS_NOINIT;
	if (jname == NULL)
		return ESMS_INVAL;
	nm = (*env)->GetStringUTFChars(env, jname, NULL);
	for (i = 0; i < h->nch; i++)
		if (strcmp(h->ch[i].name, nm) == 0) {
			r = i;
			break;
		}
	(*env)->ReleaseStringUTFChars(env, jname, nm);
	return r;
}

/* ===================================================================== 링 연산 (잠금 안에서) */

static void rollback_reads(m1ch_t *c)
{
	int i;
	for (i = 0; i < c->rmarked; i++)
		blk(c, c->rpos + i)->state = MF_FILL;
	c->rmarked = 0;
	c->rkind = MF_READING;
}

static void rollback_writes(m1ch_t *c)
{
	int i;
	for (i = 0; i < c->wmarked; i++)
		blk(c, c->rpos + c->count + i)->state = MF_BLANK;
	c->wmarked = 0;
}

/* 맨 앞 쓰기마킹 n개를 FILL 로 */
static void commit_writes(m1ch_t *c, int n)
{
	int i;
	for (i = 0; i < n; i++) {
		m1blk_t *b = blk(c, c->rpos + c->count);
		b->state = MF_FILL;
		if (b->type >= 0 && b->type < M1_TMAX)
			c->tcount[b->type]++;
		count_locked(c, 1, 0);
		c->wmarked--;
	}
}

/* 빈 블록이 생길 때까지 기다린다 */
static int wait_free(m1ch_t *c, int need, int timeoutMillis)
{
	struct timespec ts;
	if (c->blocks == 0)
		return ESMS_INVAL;
	if (c->count + c->wmarked + need <= c->blocks)
		return 0;
	if (timeoutMillis <= 0)
		return ESMS_FULL;
	deadline(&ts, timeoutMillis);
	while (c->count + c->wmarked + need > c->blocks)
		if (wait_until(c, &ts) == ESMS_TIMEOUT)
			return c->count + c->wmarked + need > c->blocks ? ESMS_TIMEOUT : 0;
	return 0;
}

/* 읽을 메시지(마킹 안 된 FILL)가 생길 때까지 기다린다 */
static int wait_data(m1ch_t *c, int timeoutMillis)
{
	struct timespec ts;
	if (c->blocks == 0)
		return ESMS_INVAL;
	if (c->count - c->rmarked > 0)
		return 0;
	if (timeoutMillis <= 0)
		return ESMS_EMPTY;
	deadline(&ts, timeoutMillis);
	while (c->count - c->rmarked <= 0)
		if (wait_until(c, &ts) == ESMS_TIMEOUT)
			return c->count - c->rmarked > 0 ? 0 : ESMS_TIMEOUT;
	return 0;
}

static void fill(JNIEnv *env, m1blk_t *b, int type, jbyteArray a, jint start, jint count)
{
	(*env)->GetByteArrayRegion(env, a, start, count, (jbyte *)data(b));
	b->type = type;
	b->size = count;
	b->filled = 1;
}

static int copy_out(JNIEnv *env, m1blk_t *b, jbyteArray a, jint start, jint count)
{
	int n = b->size < count ? b->size : count;
	(*env)->SetByteArrayRegion(env, a, start, n, (jbyte *)data(b));
	return n;
}

#define CHAN_LOCK(c, ch) \
	m1ch_t *c = m1_chan(ch); \
	if (c == NULL) return chan_err(); \
	if (m1_lock(&c->mtx) != 0) return ESMS_MTXLOCK;

/* ===================================================================== 열기/닫기/감시 */

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_openChannel(JNIEnv *env, jclass cls, jstring cname, jint ch, jint mode, jint timeoutMillis)
{
	/* 선언은 (cname,mode,msgSize,queueSize) 지만 호출자는 (이름, 채널, 모드, 타임아웃) 을 넘긴다 */
	struct timespec ts;
	pid_t me = getpid(), tid = tid_self();
	int r = 0;

	if (mode != 0 && mode != 1)
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		deadline(&ts, timeoutMillis);
		for (;;) {
			pid_t o = c->owner[mode];
			/* 같은 프로세스의 다른 스레드가 연 경우도 다른 프로세스와 같이 닫힐 때까지 기다린다 (그 스레드가 끝났으면 풀린다) */
			if (!holder_alive(o, c->otid[mode])) {
				c->owner[mode] = me;
				c->otid[mode] = tid;
				r = 0;
				break;
			}
			if (timeoutMillis <= 0 || wait_until(c, &ts) == ESMS_TIMEOUT) {
				r = c->owner[mode] == 0 ? 0 : ESMS_ACCESS;
				if (r == 0) {
					c->owner[mode] = me;
					c->otid[mode] = tid;
				}
				break;
			}
		}
		unlock(c);
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_closeChannel(JNIEnv *env, jclass cls, jint ch, jint mode)
{
	int r = ESMS_NOTOPEN;
	if (mode != 0 && mode != 1)
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		if (c->owner[mode] == getpid()) {
			c->owner[mode] = 0;
			r = 0;
			wake_all(c);
		}
		unlock(c);
	}
	return r;
}

/* 죽은 프로세스(또는 끝난 스레드)가 쥔 열기/마킹을 푼다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_monitorTimeout(JNIEnv *env, jclass cls)
{
	m1hdr_t *h = hdr();
	int i, m, freed = 0;
	if (h == NULL)
		return ESMS_NOINIT;
	for (i = 0; i < h->nch; i++) {
		m1ch_t *c = &h->ch[i];
		int dead = (c->owner[0] && !holder_alive(c->owner[0], c->otid[0])) || (c->owner[1] && !holder_alive(c->owner[1], c->otid[1]))
			|| (c->rmarked && !holder_alive(c->rpid, c->rtid)) || (c->wmarked && !holder_alive(c->wpid, c->wtid));
		if (!dead || m1_lock(&c->mtx) != 0)
			continue;
		for (m = 0; m < 2; m++)
			if (c->owner[m] && !holder_alive(c->owner[m], c->otid[m]))
				c->owner[m] = 0;
		if (c->rmarked && !holder_alive(c->rpid, c->rtid))
			rollback_reads(c);
		if (c->wmarked && !holder_alive(c->wpid, c->wtid))
			rollback_writes(c);
		wake_all(c);
		unlock(c);
		freed++;
	}
	return freed;
}

/* ===================================================================== 쓰기 */

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_write(JNIEnv *env, jclass cls, jint ch, jint type, jbyteArray a, jint start, jint count, jint timeoutMillis)
{
	int r;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		if (count > c->msgsize)
			r = ESMS_EXEED;
		else if ((r = wait_free(c, 1, timeoutMillis)) == 0) {
			if (c->wmarked > 0)
				r = ESMS_PENDING;	/* 마킹된 쓰기가 먼저 끝나야 한다 */
			else {
				fill(env, blk(c, c->rpos + c->count), type, a, start, count);
				c->wmarked = 1;
				commit_writes(c, 1);
				wake_all(c);
			}
		}
		unlock(c);
	}
	return r;
}

/* 다음 빈 블록에 마킹해서 쓴다 (커밋 전까지 읽히지 않음) */
static int mark_one(JNIEnv *env, m1ch_t *c, int type, jbyteArray a, jint start, jint count, int timeoutMillis)
{
	int r;
	if (count > c->msgsize)
		return ESMS_EXEED;
	if ((r = wait_free(c, 1, timeoutMillis)) != 0)
		return r;
	{
		m1blk_t *b = blk(c, c->rpos + c->count + c->wmarked);
		fill(env, b, type, a, start, count);
		b->state = MF_WRITING;
		c->wmarked++;
		c->wpid = getpid();
		c->wtid = tid_self();
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeMark(JNIEnv *env, jclass cls, jint ch, jint type, jbyteArray a, jint start, jint count, jint timeoutMillis)
{
	int r;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		r = mark_one(env, c, type, a, start, count, timeoutMillis);
		unlock(c);
	}
	return r;
}

/* writeWait4N 으로 예약한 index 번째 블록을 채운다. index 가 마킹 수와 같으면 새로 마킹한다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeMarkAt(JNIEnv *env, jclass cls, jint ch, jint type, jbyteArray a, jint start, jint count, jint index)
{
	int r = 0;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		if (count > c->msgsize)
			r = ESMS_EXEED;
		else if (index >= 0 && index < c->wmarked)
			fill(env, blk(c, c->rpos + c->count + index), type, a, start, count);
		else if (index == c->wmarked)
			r = mark_one(env, c, type, a, start, count, 0);
		else
			r = ESMS_INVAL;
		unlock(c);
	}
	return r;
}

/* n 개의 빈 블록을 예약하고 n 을 돌려준다. 모자라면 예약 없이 빈 블록 수(없으면 ESMS_TIMEOUT/ESMS_FULL) */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeWait4N(JNIEnv *env, jclass cls, jint ch, jint n, jint timeoutMillis)
{
	int r, k;
	if (n <= 0)
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		r = wait_free(c, n, timeoutMillis);
		if (r == 0) {
			for (k = 0; k < n; k++) {
				m1blk_t *b = blk(c, c->rpos + c->count + c->wmarked);
				b->state = MF_WRITING;
				b->filled = 0;
				b->size = 0;
				c->wmarked++;
			}
			c->wpid = getpid();
			c->wtid = tid_self();
			r = n;
		}
		else if ((r == ESMS_TIMEOUT || r == ESMS_FULL) && c->blocks - c->count - c->wmarked > 0)
			r = c->blocks - c->count - c->wmarked;
		unlock(c);
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeCommit(JNIEnv *env, jclass cls, jint ch)
{
	int r = 0;
	CHAN_LOCK(c, ch);
	if (c->wmarked == 0)
		r = ESMS_NOTARGET;
	else if (!blk(c, c->rpos + c->count)->filled)
		r = ESMS_INVAL;
	else {
		commit_writes(c, 1);
		wake_all(c);
	}
	unlock(c);
	return r;
}

/* 채워진 마킹을 모두 커밋한다. 채워지지 않은 예약은 앞으로 당겨 채운 뒤 풀어 준다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeCommitAll(JNIEnv *env, jclass cls, jint ch)
{
	int i, n = 0;
	CHAN_LOCK(c, ch);
	for (i = 0; i < c->wmarked; i++) {
		m1blk_t *b = blk(c, c->rpos + c->count + i);
		if (!b->filled)
			continue;
		if (i != n)
			memcpy(blk(c, c->rpos + c->count + n), b, c->blksz);
		n++;
	}
	for (i = n; i < c->wmarked; i++)
		blk(c, c->rpos + c->count + i)->state = MF_BLANK;
	c->wmarked = n;
	commit_writes(c, n);
	wake_all(c);
	unlock(c);
	return n;
}

/* 마지막 쓰기마킹 하나를 버린다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeRollback(JNIEnv *env, jclass cls, jint ch)
{
	int r = 0;
	CHAN_LOCK(c, ch);
	if (c->wmarked == 0)
		r = ESMS_NOTARGET;
	else {
		c->wmarked--;
		blk(c, c->rpos + c->count + c->wmarked)->state = MF_BLANK;
		wake_all(c);
	}
	unlock(c);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeRollbackAll(JNIEnv *env, jclass cls, jint ch)
{
	int n;
	CHAN_LOCK(c, ch);
	n = c->wmarked;
	rollback_writes(c);
	wake_all(c);
	unlock(c);
	return n;
}

/* writeBuf 계열은 버퍼 번호 없이 마킹 쓰기와 같다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeBuf(JNIEnv *env, jclass cls, jint ch, jint type, jbyteArray a, jint start, jint count, jint bufnum, jint timeoutMillis)
{
	return Java_com_rentavo_m1_ipc_IPCFunctions_writeMark(env, cls, ch, type, a, start, count, timeoutMillis);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeBufCommit(JNIEnv *env, jclass cls, jint ch, jint bufnum)
{
	return Java_com_rentavo_m1_ipc_IPCFunctions_writeCommit(env, cls, ch);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeBufRollback(JNIEnv *env, jclass cls, jint ch, jint bufnum)
{
	return Java_com_rentavo_m1_ipc_IPCFunctions_writeRollback(env, cls, ch);
}

/* ===================================================================== 읽기 */

/* 맨 앞 메시지를 꺼내 dst 블록(읽기버퍼) 또는 자바 배열로 옮기고 지운다 */
static int take_one(JNIEnv *env, m1ch_t *c, jbyteArray a, jint start, jint count, int timeoutMillis, m1blk_t *dst)
{
	int r;
	m1blk_t *b;
	/* 읽으러 온 reader 는 살아 있다 (isAlive 의 reader 쪽, sub 0) */
	__atomic_store_n(&c->touch_t[0][0], now_sec(), __ATOMIC_RELAXED);
	if (c->rmarked > 0)
		return ESMS_PENDING;
	if ((r = wait_data(c, timeoutMillis)) != 0)
		return r;
	if (c->rmarked > 0)
		return ESMS_PENDING;
	b = blk(c, c->rpos);
	if (dst != NULL) {
		memcpy(dst, b, c->blksz);
		dst->state = MF_FILL;
		r = copy_out(env, dst, a, start, count);
	}
	else
		r = copy_out(env, b, a, start, count);
	b->state = MF_BLANK;
	c->rpos = (c->rpos + 1) % c->blocks;
	count_locked(c, 0, 1);
	wake_all(c);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_read(JNIEnv *env, jclass cls, jint ch, jbyteArray a, jint start, jint count, jint timeoutMillis, jboolean iserror)
{
	int r;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		r = take_one(env, c, a, start, count, timeoutMillis, NULL);
		unlock(c);
	}
	return r;
}

/* 읽기버퍼 bufnum 에 메시지를 하나 잡아 두고, 지울 때(readBufClear)까지 같은 메시지를 돌려준다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readBuf(JNIEnv *env, jclass cls, jint ch, jbyteArray a, jint start, jint count, jint timeoutMillis, jboolean iserror, jint bufnum)
{
	int r;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	if (bufnum < 0 || bufnum >= M1_READBUFS)
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		m1blk_t *rb = rbuf(c, bufnum);
		if (rb->state != MF_BLANK)
			r = copy_out(env, rb, a, start, count);
		else
			r = take_one(env, c, a, start, count, timeoutMillis, rb);
		unlock(c);
	}
	return r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readBufClear(JNIEnv *env, jclass cls, jint ch, jint bufnum)
{
	if (bufnum < 0 || bufnum >= M1_READBUFS)
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		rbuf(c, bufnum)->state = MF_BLANK;
		unlock(c);
	}
	return 0;
}

/* 읽기버퍼 상태: 0 비었음, 1 메시지 있음 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_statBuf(JNIEnv *env, jclass cls, jint ch, jint mode, jint idx)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	if (idx < 0 || idx >= M1_READBUFS)
		return ESMS_INVAL;
	return rbuf(c, idx)->state != MF_BLANK ? 1 : 0;
}

/* 읽기/리콜 마킹 (kind = MF_READING / MF_RECALLING) */
static int do_mark(jint ch, int max, int timeoutMillis, int kind)
{
	int r, n, i;
	CHAN_LOCK(c, ch);
	if (kind == MF_READING)
		__atomic_store_n(&c->touch_t[0][0], now_sec(), __ATOMIC_RELAXED);
	if (c->rmarked > 0 && c->rkind != kind)
		r = ESMS_PENDING;
	else if (max <= 0)
		r = ESMS_INVAL;
	else if ((r = wait_data(c, timeoutMillis)) == ESMS_TIMEOUT || r == ESMS_EMPTY)
		r = 0;
	else if (r == 0) {
		n = c->count - c->rmarked;
		if (n > max)
			n = max;
		for (i = 0; i < n; i++)
			blk(c, c->rpos + c->rmarked + i)->state = kind;
		c->rmarked += n;
		c->rkind = kind;
		c->rpid = getpid();
		c->rtid = tid_self();
		r = n;
	}
	unlock(c);
	return r;
}

static int do_marked(JNIEnv *env, jint ch, int idx, jbyteArray a, jint start, jint count, int kind)
{
	int r;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		if (c->rkind != kind || idx < 0 || idx >= c->rmarked)
			r = ESMS_NOTARGET;
		else
			r = copy_out(env, blk(c, c->rpos + idx), a, start, count);
		unlock(c);
	}
	return r;
}

/* 맨 앞 마킹 n개(0 이면 전부)를 지운다 */
static int do_commit(jint ch, int n, int iserror, int kind)
{
	int r = 0, i;
	CHAN_LOCK(c, ch);
	if (c->rmarked == 0 || c->rkind != kind)
		r = ESMS_NOTARGET;
	else {
		if (n <= 0 || n > c->rmarked)
			n = c->rmarked;
		for (i = 0; i < n; i++)
			blk(c, c->rpos + i)->state = MF_BLANK;
		c->rpos = (c->rpos + n) % c->blocks;
		c->rmarked -= n;
		count_locked(c, 0, n);
		if (iserror)
			c->ecount += n;
		if (c->rmarked == 0)
			c->rkind = MF_READING;
		wake_all(c);
	}
	unlock(c);
	return r;
}

static int do_rollback(jint ch, int kind)
{
	int r;
	CHAN_LOCK(c, ch);
	if (c->rmarked > 0 && c->rkind != kind)
		r = ESMS_PENDING;
	else {
		r = c->rmarked;
		rollback_reads(c);
		wake_all(c);
	}
	unlock(c);
	return r;
}

static int marked_count(jint ch, int kind)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	return c->rkind == kind ? c->rmarked : 0;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readMark(JNIEnv *env, jclass cls, jint ch, jint max, jint timeoutMillis)
{
	return do_mark(ch, max, timeoutMillis, MF_READING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readMarked(JNIEnv *env, jclass cls, jint ch, jint idx, jbyteArray a, jint start, jint count, jboolean iserror)
{
	return do_marked(env, ch, idx, a, start, count, MF_READING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readMarkedCount(JNIEnv *env, jclass cls, jint ch)
{
	return marked_count(ch, MF_READING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readRollback(JNIEnv *env, jclass cls, jint ch)
{
	return do_rollback(ch, MF_READING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readCommit(JNIEnv *env, jclass cls, jint ch, jint count, jboolean iserror)
{
	return do_commit(ch, count, iserror, MF_READING);
}

/* 에러코드 "0" 이 아니면 에러 커밋 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readCommitWithError(JNIEnv *env, jclass cls, jint ch, jint count, jstring errcd)
{
	int iserr = 0;
	if (errcd != NULL) {
		const char *s = (*env)->GetStringUTFChars(env, errcd, NULL);
		iserr = strcmp(s, "0") != 0 && s[0] != 0;
		(*env)->ReleaseStringUTFChars(env, errcd, s);
	}
	return do_commit(ch, count, iserr, MF_READING);
}

/* 리콜: 죽은 소비자 큐의 메시지를 마킹해 다른 큐로 옮긴다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_recallMark(JNIEnv *env, jclass cls, jint ch, jint max, jint timeoutMillis)
{
	return do_mark(ch, max, timeoutMillis, MF_RECALLING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_recallMarked(JNIEnv *env, jclass cls, jint ch, jint idx, jbyteArray a, jint start, jint count, jboolean iserror)
{
	return do_marked(env, ch, idx, a, start, count, MF_RECALLING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_recallMarkedCount(JNIEnv *env, jclass cls, jint ch)
{
	return marked_count(ch, MF_RECALLING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_recallRollback(JNIEnv *env, jclass cls, jint ch)
{
	return do_rollback(ch, MF_RECALLING);
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_recallCommit(JNIEnv *env, jclass cls, jint ch, jint count)
{
	return do_commit(ch, count, 0, MF_RECALLING);
}

/* ===================================================================== 상태/카운터 */

/* x=0 읽기 위치, x=1 쓰기 위치의 블록 상태, x=3/4 마지막 입력/출력 시각(초) */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_stat(JNIEnv *env, jclass cls, jint ch, jint x)
{
	m1ch_t *c = m1_chan(ch);
	int s;
	if (c == NULL)
		return chan_err();
	switch (x) {
	case 0:
		return c->blocks ? blk(c, c->rpos)->state : MF_BLANK;
	case 1:
		if (c->blocks == 0)
			return MF_BLANK;
		s = blk(c, c->rpos + c->count)->state;
		return s == MF_READING || s == MF_RECALLING ? MF_FILL : s;
	case 3:
		return (jint)c->lastin;
	case 4:
		return (jint)c->lastout;
	}
	return ESMS_INVAL;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_sizeOfData(JNIEnv *env, jclass cls, jint ch)
{
	m1ch_t *c = m1_chan(ch);
	return c == NULL ? chan_err() : c->msgsize;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_sizeOfBlock(JNIEnv *env, jclass cls, jint ch)
{
	m1ch_t *c = m1_chan(ch);
	return c == NULL ? chan_err() : (jint)c->blksz;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_countOfBlocks(JNIEnv *env, jclass cls, jint ch)
{
	m1ch_t *c = m1_chan(ch);
	return c == NULL ? chan_err() : c->blocks;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_getCount(JNIEnv *env, jclass cls, jint ch)
{
	m1ch_t *c = m1_chan(ch);
	return c == NULL ? chan_err() : c->count;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_gcount(JNIEnv *env, jclass cls, jint ch)
{
	m1ch_t *c = m1_chan(ch);
	return c == NULL ? chan_err() : c->gcount;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_pcount(JNIEnv *env, jclass cls, jint ch)
{
	m1ch_t *c = m1_chan(ch);
	return c == NULL ? chan_err() : c->pcount;
}

/* 유형(type)별 쓰기 건수 */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_pcountFor(JNIEnv *env, jclass cls, jint ch, jint idx)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	return idx < 0 || idx >= M1_TMAX ? ESMS_INVAL : c->tcount[idx];
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_resetPCountFor(JNIEnv *env, jclass cls, jint ch, jint idx)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	if (idx < 0 || idx >= M1_TMAX)
		return ESMS_INVAL;
	return __atomic_exchange_n(&c->tcount[idx], 0, __ATOMIC_SEQ_CST);
}

/* LiveStat IID 11005 로 정한 비율 */
JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_ratio(JNIEnv *env, jclass cls, jint ch, jint idx)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	return idx < 0 || idx >= M1_TMAX ? ESMS_INVAL : c->ratio[idx];
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_touch(JNIEnv *env, jclass cls, jint ch, jint sub, jint mode)
{
	m1ch_t *c = m1_chan(ch);
	if (c == NULL)
		return chan_err();
	if (sub < 0)
		sub = 0;
	if (sub >= M1_SUBS || mode < 0 || mode > 1)
		return ESMS_INVAL;
	__atomic_store_n(&c->touch_t[mode][sub], now_sec(), __ATOMIC_RELAXED);
	return __atomic_add_fetch(&c->touch_n[mode][sub], 1, __ATOMIC_RELAXED);
}

/* 마지막 touch 가 secInterval 초 안이면 1 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_isAlive(JNIEnv *env, jclass cls, jint ch, jint sub, jint mode, jint secInterval)
{
	m1ch_t *c = m1_chan(ch);
	long long t;
	if (c == NULL)
		return chan_err();
	if (sub < 0)
		sub = 0;
	if (sub >= M1_SUBS || mode < 0 || mode > 1)
		return ESMS_INVAL;
	t = c->touch_t[mode][sub];
	return t != 0 && now_sec() - t <= secInterval ? 1 : 0;
}

/* ===================================================================== share 링 (방송) */

/* 블록을 순서대로 덮어쓴다. 읽는 쪽은 자기 위치와 마지막 순번을 들고 다닌다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeShare(JNIEnv *env, jclass cls, jint ch, jint code, jbyteArray a, jint start, jint count, jboolean replace, jint timeoutMillis)
{
	int r = 0;
	if (!range_ok(env, a, start, count))
		return ESMS_INVAL;
	{
		CHAN_LOCK(c, ch);
		if (c->blocks == 0)
			r = ESMS_INVAL;
		else if (count > c->msgsize)
			r = ESMS_EXEED;
		else {
			m1blk_t *b = blk(c, c->shead);
			fill(env, b, code, a, start, count);
			b->seq = c->sseq++;
			b->state = MF_FILL;
			c->shead = (c->shead + 1) % c->blocks;
			c->gcount++;
			/* share 링의 pcount 는 링에 남은 메시지 수 */
			c->pcount = c->sseq < c->blocks ? c->sseq : c->blocks;
			c->lastin = now_sec();
			wake_all(c);
		}
		unlock(c);
	}
	return r;
}

/*
 * pos 블록(-1 이면 링에 남은 가장 오래된 블록)의 순번이 lastSeq 보다 크면 원 블록을 복사한다:
 * long flag, long idx, long size(데이터+8), short type, long long seq, 데이터 (패딩 없음)
 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readShare(JNIEnv *env, jclass cls, jint ch, jint code, jbyteArray a, jint start, jint count, jint pos, jlong lastSeq, jint timeoutMillis)
{
	struct timespec ts;
	int r = 0, len;
	m1blk_t *b;
	char *out;
	long w[3];
	short t;
	long long seq;
	size_t hl = sizeof w + sizeof t + sizeof seq;

	if (a == NULL || start < 0 || start >= (len = (*env)->GetArrayLength(env, a)))
		return ESMS_INVAL;
	len -= start;
	{
		CHAN_LOCK(c, ch);
		if (c->blocks == 0 || pos >= c->blocks) {
			unlock(c);
			return ESMS_INVAL;
		}
		deadline(&ts, timeoutMillis);
		for (;;) {
			int p = pos >= 0 ? pos : (c->sseq > c->blocks ? c->shead : 0);
			b = blk(c, p);
			if (b->state == MF_FILL && b->seq > lastSeq) {
				w[0] = b->state;
				w[1] = p;
				w[2] = b->size + 8;
				break;
			}
			if (timeoutMillis <= 0) {
				r = ESMS_EMPTY;
				break;
			}
			if (wait_until(c, &ts) == ESMS_TIMEOUT) {
				r = ESMS_TIMEOUT;
				break;
			}
		}
		if (r == 0) {
			size_t n = hl + b->size;
			out = malloc(n);
			t = (short)b->type;
			seq = b->seq;
			memcpy(out, w, sizeof w);
			memcpy(out + sizeof w, &t, sizeof t);
			memcpy(out + sizeof w + sizeof t, &seq, sizeof seq);
			memcpy(out + hl, data(b), b->size);
			unlock(c);
			(*env)->SetByteArrayRegion(env, a, start, n < (size_t)len ? (jint)n : len, (jbyte *)out);
			free(out);
			return 0;
		}
		unlock(c);
	}
	return r;
}

/* 원시 int16 값 sizeof(long) 을 b[0..1] 에 쓴다 (바이트 순서와 워드 크기) */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_endianBits(JNIEnv *env, jclass cls, jbyteArray a)
{
	short v = (short)sizeof(long);
	if (a == NULL || (*env)->GetArrayLength(env, a) < 2)
		return ESMS_INVAL;
	(*env)->SetByteArrayRegion(env, a, 0, 2, (jbyte *)&v);
	return 0;
}
