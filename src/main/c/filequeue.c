/*
 * filequeue.c : IPCFunctions 파일큐 natives (writeFileQueue*, readFileQueue*).
 *
 * 파일 형식 (QueueDataFile, FileQueueCat 이 읽는 형식). P = <bufpath>/<큐이름>
 *   P.%09d  데이터 파일. 파일헤더 없이 레코드가 이어진다. 번호는 1 부터.
 *   레코드  32byte 헤더(native byte order, 64bit word):
 *             0-3 "QITM", 4 status('O' 정상 / 'E' 오류: Java 가 넘기는 isOk), 5 statusEx(0),
 *             8 type<<4, 16 쓴시각(epoch 초), 24 size
 *           + payload(size) + 2byte 트레일러("\r\n"). 다음 레코드는 off+34+size.
 *   P.head  읽기 위치 "fileNo offset 시각" (공백 구분 텍스트, 고정폭).
 *
 * 쓰기: 레코드는 마지막 데이터 파일에 flock(LOCK_EX) 을 잡고 한번의 write 로 붙인다.
 *   파일이 FQ_FILE_MAX 를 넘으면 잠근 채로 다음 번호 파일을 만든다. 다음 파일이 있는 파일에는
 *   더 이상 쓰지 않으므로, 읽는 쪽은 LOCK_SH 아래에서 "파일끝 + 다음 파일 있음" 이면 넘어간다.
 *   writeFileQueueBuf/Next 는 메모리에 모아두고 Commit 때 한번에 붙인다 (Commit 전에는 안보임).
 * 읽기: readFileQueue 는 P.head 에 flock(LOCK_EX|LOCK_NB) 을 잡은 트랜잭션을 만들고
 *   Commit/Rollback 때까지 유지한다 (다른 읽기는 ESMS_ACCESS, 트랜잭션을 만든 스레드가 끝났으면 그 트랜잭션을
 *   롤백하고 읽는다). Commit 은 위치를 P.head 에 저장하고,
 *   autoUnlink 이면 다 읽은 데이터 파일을 지운다. 재시작하면 P.head 위치부터 읽는다.
 * 채널 -1 은 채널없이 (카운터 없이) 파일큐만 쓴다.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include "m1core.h"
#include "com_rentavo_m1_ipc_IPCFunctions.h"

/* 다른 소스(채널 카운터)가 없을 때도 이 파일만으로 빌드되도록 weak 로 참조한다 */
void m1core_count(int ch, long in, long out) __attribute__((weak));
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_countOfBlocks(JNIEnv *, jclass, jint) __attribute__((weak));

#define ESMS_OK		0
#define ESMS_ACCESS	-16
#define ESMS_INVAL	-10
#define ESMS_FAILED	-11
#define ESMS_EXEED	-12
#define ESMS_STAT	-17

#define FQ_HDR		32
#define FQ_TRAIL	2
#define FQ_FILE_MAX	(64L*1024*1024)	/* 데이터 파일 하나의 크기 한도 */
#define FQ_MAXTRANS	1024

typedef struct fq_trans {
	jlong	handle;
	int	reader;			/* 1 읽기, 0 쓰기 */
	pid_t	tid;			/* 만든 스레드 (gettid) */
	char	path[PATH_MAX - 32];
	/* 쓰기 */
	char	*buf;
	size_t	len, cap;
	int	nrec;
	/* 읽기 */
	int	headfd;
	int	first;			/* 트랜잭션을 시작한 파일번호 (0 = 없음) */
	int	fileNo;
	long	off;
	int	lastBytes;
} fq_trans;

static fq_trans *g_trans[FQ_MAXTRANS];
static unsigned g_gen = 0;
static pthread_mutex_t g_mtx = PTHREAD_MUTEX_INITIALIZER;

/* 트랜잭션 핸들 = (세대<<16)|(슬롯+1) : 항상 > 0, 오래된 핸들은 맞지 않는다 */
static fq_trans *fq_new(int reader, const char *path)
{
	fq_trans *t = calloc(1, sizeof(fq_trans));
	int i;
	if (t == NULL) return NULL;
	t->reader = reader;
	t->headfd = -1;
	t->tid = (pid_t)syscall(SYS_gettid);
	snprintf(t->path, sizeof(t->path), "%s", path);
	pthread_mutex_lock(&g_mtx);
	for (i = 0; i < FQ_MAXTRANS && g_trans[i] != NULL; i++) ;
	if (i < FQ_MAXTRANS) {
		g_gen = (g_gen + 1) & 0x7fffffff;
		t->handle = ((jlong)g_gen << 16) | (i + 1);
		g_trans[i] = t;
	}
	pthread_mutex_unlock(&g_mtx);
	if (i >= FQ_MAXTRANS) { free(t); return NULL; }
	return t;
}

static fq_trans *fq_get(jlong h, int reader)
{
	fq_trans *t = NULL;
	long i = (long)(h & 0xffff) - 1;
	if (h <= 0 || i < 0 || i >= FQ_MAXTRANS) return NULL;
	pthread_mutex_lock(&g_mtx);
	if (g_trans[i] != NULL && g_trans[i]->handle == h && g_trans[i]->reader == reader)
		t = g_trans[i];
	pthread_mutex_unlock(&g_mtx);
	return t;
}

static void fq_free(fq_trans *t)
{
	pthread_mutex_lock(&g_mtx);
	g_trans[(t->handle & 0xffff) - 1] = NULL;
	pthread_mutex_unlock(&g_mtx);
	if (t->headfd >= 0) close(t->headfd);	/* head 잠금도 풀린다 */
	free(t->buf);
	free(t);
}

/* 끝난 스레드가 남긴 path 의 읽기 트랜잭션을 롤백한다 (죽은 프로세스의 head 잠금이 풀리듯). 롤백한 수 */
static int fq_drop_ended(const char *path)
{
	int i, n = 0;
	for (i = 0; i < FQ_MAXTRANS; i++) {
		fq_trans *t;
		pthread_mutex_lock(&g_mtx);
		t = g_trans[i];
		if (t != NULL && (!t->reader || strcmp(t->path, path) != 0
				|| syscall(SYS_tgkill, getpid(), t->tid, 0) == 0 || errno != ESRCH))
			t = NULL;
		pthread_mutex_unlock(&g_mtx);
		if (t != NULL) {
			fq_free(t);
			n++;
		}
	}
	return n;
}

static void fq_name(char *out, const char *path, int no)
{
	snprintf(out, PATH_MAX, "%s.%09d", path, no);
}

static int fq_exists(const char *path, int no)
{
	char f[PATH_MAX];
	fq_name(f, path, no);
	return access(f, F_OK) == 0;
}

/* P.NNNNNNNNN 중 above 보다 큰 가장 작은 번호(*min)와 가장 큰 번호(*max). 없으면 0 */
static void fq_scan(const char *path, int above, int *min, int *max)
{
	char dir[PATH_MAX];
	const char *base;
	size_t blen;
	DIR *d;
	struct dirent *e;

	*min = *max = 0;
	snprintf(dir, sizeof(dir), "%s", path);
	base = strrchr(path, '/');
	if (base != NULL) { dir[base - path + 1] = 0; base++; }
	else { strcpy(dir, "."); base = path; }
	blen = strlen(base);
	if ((d = opendir(dir)) == NULL) return;
	while ((e = readdir(d)) != NULL) {
		const char *s = e->d_name;
		int i, no;
		if (strlen(s) != blen + 10 || strncmp(s, base, blen) != 0 || s[blen] != '.') continue;
		for (i = 1; i <= 9 && s[blen + i] >= '0' && s[blen + i] <= '9'; i++) ;
		if (i <= 9) continue;
		no = atoi(s + blen + 1);
		if (no > above && (*min == 0 || no < *min)) *min = no;
		if (no > *max) *max = no;
	}
	closedir(d);
}

/* 큐 파일들이 놓일 폴더를 만든다 (mkdir -p) */
static void fq_mkdirs(const char *path)
{
	char p[PATH_MAX];
	char *s;
	snprintf(p, sizeof(p), "%s", path);
	for (s = p + 1; *s; s++) {
		if (*s != '/') continue;
		*s = 0;
		mkdir(p, 0755);
		*s = '/';
	}
}

static int fq_write_all(int fd, const char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = write(fd, buf, len);
		if (n < 0 && errno == EINTR) continue;
		if (n <= 0) return -1;
		buf += n;
		len -= n;
	}
	return 0;
}

/* 레코드들을 마지막 데이터 파일에 붙인다 */
static int fq_append(const char *path, const char *buf, size_t len)
{
	char f[PATH_MAX];
	struct stat st;
	int no, min, fd;

	fq_mkdirs(path);
	fq_scan(path, 0, &min, &no);
	if (no == 0) no = 1;
	for (;;) {
		fq_name(f, path, no);
		fd = open(f, O_WRONLY | O_APPEND);
		if (fd < 0 && errno == ENOENT) {
			if (fq_exists(path, no + 1)) { no++; continue; }
			fd = open(f, O_WRONLY | O_APPEND | O_CREAT, 0644);
		}
		if (fd < 0) return ESMS_FAILED;
		if (flock(fd, LOCK_EX) != 0) { close(fd); return ESMS_FAILED; }
		if (fq_exists(path, no + 1)) { close(fd); no++; continue; }	/* 이미 닫힌 파일 */
		if (fstat(fd, &st) != 0) { close(fd); return ESMS_FAILED; }
		if (st.st_size > 0 && st.st_size + (off_t)len > FQ_FILE_MAX) {
			/* 잠근 채로 다음 파일을 만들면 이 파일은 닫힌다 */
			int fd2;
			fq_name(f, path, no + 1);
			fd2 = open(f, O_WRONLY | O_CREAT, 0644);
			close(fd);
			if (fd2 < 0) return ESMS_FAILED;
			close(fd2);
			no++;
			continue;
		}
		if (fq_write_all(fd, buf, len) != 0) { close(fd); return ESMS_FAILED; }
		close(fd);
		return ESMS_OK;
	}
}

/* data[start..start+count) 를 레코드로 만들어 t->buf 끝에 더한다 */
static int fq_stage(JNIEnv *env, fq_trans *t, jint type, jbyteArray data, jint start, jint count, jboolean ok)
{
	size_t need;
	char *p;
	int64_t v;

	if (data == NULL || start < 0 || count < 0 || start + count > (*env)->GetArrayLength(env, data))
		return ESMS_INVAL;
	need = t->len + FQ_HDR + count + FQ_TRAIL;
	if (need > t->cap) {
		char *nb = realloc(t->buf, need * 2);
		if (nb == NULL) return ESMS_FAILED;
		t->buf = nb;
		t->cap = need * 2;
	}
	p = t->buf + t->len;
	memset(p, 0, FQ_HDR);
	memcpy(p, "QITM", 4);
	p[4] = ok ? 'O' : 'E';
	v = (int64_t)((uint64_t)(int64_t)type << 4);
	memcpy(p + 8, &v, 8);
	v = (int64_t)time(NULL);
	memcpy(p + 16, &v, 8);
	v = count;
	memcpy(p + 24, &v, 8);
	(*env)->GetByteArrayRegion(env, data, start, count, (jbyte *)(p + FQ_HDR));
	p[FQ_HDR + count] = '\r';
	p[FQ_HDR + count + 1] = '\n';
	t->len = need;
	t->nrec++;
	return ESMS_OK;
}

/* 파일큐 채널의 건수. 메모리 링이 있는 채널(NonstopQ 의 스풀)은 count 가 링의 점유수이므로 더하지 않는다 */
static void fq_count(JNIEnv *env, jint channel, long in, long out)
{
	if (channel >= 0 && m1core_count != NULL && Java_com_rentavo_m1_ipc_IPCFunctions_countOfBlocks != NULL
			&& Java_com_rentavo_m1_ipc_IPCFunctions_countOfBlocks(env, NULL, channel) == 0)
		m1core_count(channel, in, out);
}

static int fq_commit_write(JNIEnv *env, jint channel, fq_trans *t)
{
	int r = t->len > 0 ? fq_append(t->path, t->buf, t->len) : ESMS_OK;
	if (r == ESMS_OK)
		fq_count(env, channel, t->nrec, 0);
	return r;
}

static fq_trans *fq_new_path(JNIEnv *env, int reader, jstring jpath)
{
	const char *path;
	fq_trans *t;
	if (jpath == NULL) return NULL;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (path == NULL) return NULL;
	t = fq_new(reader, path);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return t;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeFileQueue
  (JNIEnv *env, jclass cls, jint channel, jstring jpath, jint type, jbyteArray data, jint start, jint count, jboolean ok)
{
	fq_trans *t = fq_new_path(env, 0, jpath);
	int r;
	if (t == NULL) return ESMS_FAILED;
	r = fq_stage(env, t, type, data, start, count, ok);
	if (r == ESMS_OK) r = fq_commit_write(env, channel, t);
	fq_free(t);
	return r == ESMS_OK ? count : r;	/* 쓴 바이트 수 */
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeFileQueueBuf
  (JNIEnv *env, jclass cls, jint channel, jstring jpath, jint type, jbyteArray data, jint start, jint count, jboolean ok)
{
	fq_trans *t = fq_new_path(env, 0, jpath);
	int r;
	if (t == NULL) return ESMS_FAILED;
	r = fq_stage(env, t, type, data, start, count, ok);
	if (r != ESMS_OK) { fq_free(t); return r; }
	return t->handle;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeFileQueueBufNext
  (JNIEnv *env, jclass cls, jint channel, jlong trans, jint type, jbyteArray data, jint start, jint count, jboolean ok)
{
	fq_trans *t = fq_get(trans, 0);
	int r;
	if (t == NULL) return ESMS_INVAL;
	r = fq_stage(env, t, type, data, start, count, ok);
	return r == ESMS_OK ? count : r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeFileQueueBufCommit
  (JNIEnv *env, jclass cls, jint channel, jlong trans)
{
	fq_trans *t = fq_get(trans, 0);
	int r;
	if (t == NULL) return ESMS_INVAL;
	r = fq_commit_write(env, channel, t);
	fq_free(t);
	return r;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_writeFileQueueBufRollback
  (JNIEnv *env, jclass cls, jint channel, jlong trans)
{
	fq_trans *t = fq_get(trans, 0);
	if (t == NULL) return ESMS_INVAL;
	fq_free(t);
	return ESMS_OK;
}

/* t 의 위치에서 레코드 하나를 data 로 읽는다. 1 읽음, 0 없음, <0 오류 */
static int fq_read_one(JNIEnv *env, fq_trans *t, jbyteArray data, jint start, jint count)
{
	char f[PATH_MAX];
	char hdr[FQ_HDR];
	struct stat st;
	int64_t sz;
	char *tmp;
	int fd;

	if (data == NULL || start < 0 || count < 0 || start + count > (*env)->GetArrayLength(env, data))
		return ESMS_INVAL;
	for (;;) {
		fq_name(f, t->path, t->fileNo);
		fd = open(f, O_RDONLY);
		if (fd < 0) {
			int min, max;
			if (errno != ENOENT) return ESMS_FAILED;
			/* 파일이 없으면 다음으로 있는 파일로 건너뛴다 (처음 시작할 때 등) */
			fq_scan(t->path, t->fileNo, &min, &max);
			if (min == 0) return 0;
			t->fileNo = min;
			t->off = 0;
			continue;
		}
		if (flock(fd, LOCK_SH) != 0 || fstat(fd, &st) != 0) { close(fd); return ESMS_FAILED; }
		if (t->off + FQ_HDR > st.st_size) {
			/* 파일 끝: 다음 파일이 있으면 이 파일에는 더 이상 쓰지 않는다 */
			int next = fq_exists(t->path, t->fileNo + 1);
			close(fd);
			if (!next) return 0;
			t->fileNo++;
			t->off = 0;
			continue;
		}
		if (pread(fd, hdr, FQ_HDR, t->off) != FQ_HDR || memcmp(hdr, "QITM", 4) != 0) {
			close(fd);
			return ESMS_STAT;
		}
		memcpy(&sz, hdr + 24, 8);
		if (sz < 0 || t->off + FQ_HDR + sz > st.st_size) { close(fd); return ESMS_STAT; }
		if (sz > count) { close(fd); return ESMS_EXEED; }
		tmp = malloc(sz > 0 ? sz : 1);
		if (tmp == NULL || pread(fd, tmp, sz, t->off + FQ_HDR) != sz) {
			free(tmp);
			close(fd);
			return ESMS_FAILED;
		}
		close(fd);
		(*env)->SetByteArrayRegion(env, data, start, (jint)sz, (jbyte *)tmp);
		free(tmp);
		if (t->first == 0) t->first = t->fileNo;
		t->off += FQ_HDR + sz + FQ_TRAIL;
		t->lastBytes = (int)sz;
		t->nrec++;
		return 1;
	}
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readFileQueue
  (JNIEnv *env, jclass cls, jint channel, jstring jpath, jbyteArray data, jint start, jint count)
{
	fq_trans *t = fq_new_path(env, 1, jpath);
	char f[PATH_MAX], txt[128];
	ssize_t n;
	int r;

	if (t == NULL) return ESMS_FAILED;
	snprintf(f, sizeof(f), "%s.head", t->path);
	t->headfd = open(f, O_RDWR | O_CREAT, 0644);
	if (t->headfd < 0) {
		r = errno == ENOENT ? 0 : ESMS_FAILED;	/* 폴더가 없으면 읽을 것도 없다 */
		fq_free(t);
		return r;
	}
	if (flock(t->headfd, LOCK_EX | LOCK_NB) != 0
			&& (fq_drop_ended(t->path) == 0 || flock(t->headfd, LOCK_EX | LOCK_NB) != 0)) {
		fq_free(t);
		return ESMS_ACCESS;	/* 다른 읽기 트랜잭션이 잡고 있음 */
	}
	n = pread(t->headfd, txt, sizeof(txt) - 1, 0);
	txt[n > 0 ? n : 0] = 0;
	if (sscanf(txt, "%d %ld", &t->fileNo, &t->off) != 2) {
		t->fileNo = 0;
		t->off = 0;
	}
	t->first = t->fileNo;
	r = fq_read_one(env, t, data, start, count);
	if (r <= 0) {
		fq_free(t);
		return r;
	}
	return t->handle;
}

JNIEXPORT jlong JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readFileQueueNext
  (JNIEnv *env, jclass cls, jint channel, jstring jpath, jlong trans, jbyteArray data, jint start, jint count)
{
	fq_trans *t = fq_get(trans, 1);
	int r;
	if (t == NULL) return ESMS_INVAL;
	r = fq_read_one(env, t, data, start, count);
	return r <= 0 ? r : trans;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readFileQueueBytes
  (JNIEnv *env, jclass cls, jlong trans)
{
	fq_trans *t = fq_get(trans, 1);
	return t == NULL ? ESMS_INVAL : t->lastBytes;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readFileQueueRollback
  (JNIEnv *env, jclass cls, jint channel, jlong trans)
{
	fq_trans *t = fq_get(trans, 1);
	if (t == NULL) return ESMS_INVAL;
	fq_free(t);
	return ESMS_OK;
}

/* 읽은 위치를 P.head 에 저장하고, unlink 이면 다 읽은 데이터 파일을 지운다. count(오류건수)는 쓰지 않는다 */
static int fq_commit_read(JNIEnv *env, jint channel, jlong trans, int unlink_done)
{
	fq_trans *t = fq_get(trans, 1);
	char txt[128], f[PATH_MAX];
	int n, no;

	if (t == NULL) return ESMS_INVAL;
	n = snprintf(txt, sizeof(txt), "%09d %012ld %010ld\n", t->fileNo, t->off, (long)time(NULL));
	if (pwrite(t->headfd, txt, n, 0) != n || ftruncate(t->headfd, n) != 0) {
		fq_free(t);
		return ESMS_FAILED;
	}
	for (no = t->first; unlink_done && no > 0 && no < t->fileNo; no++) {
		fq_name(f, t->path, no);
		unlink(f);
	}
	fq_count(env, channel, 0, t->nrec);
	fq_free(t);
	return ESMS_OK;
}

JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readFileQueueCommit
  (JNIEnv *env, jclass cls, jint channel, jlong trans, jint count)
{
	return fq_commit_read(env, channel, trans, 1);	/* IPCFileQueue autoUnlink 기본값 1 */
}

/* IPCFileQueue 는 4번째 인자에 autoUnlink 설정값을 넘긴다: 1 이면 다 읽은 파일을 지운다 */
JNIEXPORT jint JNICALL Java_com_rentavo_m1_ipc_IPCFunctions_readFileQueueCommitEx
  (JNIEnv *env, jclass cls, jint channel, jlong trans, jint count, jint autoUnlink)
{
	return fq_commit_read(env, channel, trans, autoUnlink == 1);
}
