/*
 * m1shm.h : libm1core 공유메모리 배치 (m1core.c, livestat.c 공용, 내부용).
 *
 * 세그먼트 = 헤더 | 채널[nch] | 채널별 (읽기버퍼 M1_READBUFS개 + 블록 blocks개)
 * 오프셋은 모두 세그먼트 시작 기준 (프로세스마다 주소가 다르다).
 */
#ifndef M1SHM_H
#define M1SHM_H

#include <pthread.h>
#include <sys/types.h>
#include <stddef.h>

#define M1_MAGIC	0x4d31434fu	/* "M1CO" */
#define M1_VERSION	2
#define M1_NAMELEN	64
#define M1_READBUFS	5
#define M1_SUBS		8
#define M1_TMAX		64
#define M1_TNAMELEN	32
#define M1_USTATMAX	4096
#define M1_USTATKEY	64

/* 블록 상태 (IPCFunctions.MF_*) */
#define MF_BLANK	0
#define MF_FILL		1
#define MF_READING	3
#define MF_WRITING	5
#define MF_RECALLING	6

/* IPCFunctions.ESMS_* */
#define ESMS_OK		0
#define ESMS_TIMEOUT	-1
#define ESMS_FULL	-2
#define ESMS_EMPTY	-3
#define ESMS_MTXLOCK	-5
#define ESMS_NOINIT	-7
#define ESMS_SHMOP	-9
#define ESMS_INVAL	-10
#define ESMS_FAILED	-11
#define ESMS_EXEED	-12
#define ESMS_PENDING	-13
#define ESMS_NOTARGET	-14
#define ESMS_ACCESS	-16
#define ESMS_NOTOPEN	-18
#define ESMS_OPENED	-19

typedef struct {
	int state;		/* MF_* */
	int type;
	int size;		/* 데이터 길이 */
	int filled;		/* 쓰기 예약(writeWait4N) 후 채워졌는지 */
	long long seq;		/* share 링 순번 */
} m1blk_t;			/* 뒤에 msgsize(8의 배수로 올림) 바이트 데이터 */

typedef struct {
	char name[M1_NAMELEN];
	int msgsize, blocks;
	size_t blksz;		/* sizeof(m1blk_t) + 데이터 */
	size_t rboff;		/* 읽기버퍼 시작 오프셋 */
	size_t off;		/* 블록 시작 오프셋 */
	pthread_mutex_t mtx;
	unsigned int wake;	/* futex: 기다리는 쪽이 홀수로, 깨우는 쪽이 다음 짝수로 (condvar 와 달리 기다리다 죽은 프로세스가 남기는 것이 없다) */
	pid_t owner[2];		/* openChannel 점유 프로세스 (읽기/쓰기) */
	pid_t otid[2];		/* 그 스레드 (gettid): 스레드가 끝나도 점유가 풀린다 */
	int rpos;		/* 가장 오래된 메시지 블록 */
	int count;		/* FILL+READING 블록 수 (파일큐 채널은 m1core_count 로 증감) */
	int rmarked, rkind;	/* 읽기/리콜 마킹 수와 종류 (MF_READING/MF_RECALLING) */
	pid_t rpid, rtid;
	int wmarked;		/* 쓰기 마킹(예약) 수: 블록 rpos+count 부터 */
	pid_t wpid, wtid;
	long long gcount, pcount, ecount;
	long long lastin, lastout;
	long long tcount[M1_TMAX];
	int ratio[M1_TMAX], tstart[M1_TMAX];
	long long touch_t[2][M1_SUBS];
	int touch_n[2][M1_SUBS];
	long long sseq;		/* share 링: 지금까지 쓴 건수 */
	int shead;		/* share 링: 다음에 쓸 블록 */
} m1ch_t;

typedef struct {
	char key[M1_USTATKEY];
	long long tot, ok, fail, time;
} m1ustat_t;

typedef struct {
	unsigned int magic;
	int ready;
	unsigned long long hash;
	int nch;
	char uname[M1_NAMELEN];
	pthread_mutex_t ulock;		/* lockUnistats */
	long long ustat_time;		/* USTATTIME 슬롯 -1 (전역 스탬프) */
	char tname[M1_TMAX][M1_TNAMELEN];
	int ratio[M1_TMAX], tstart[M1_TMAX];	/* 채널 -1 (전역) 행 */
	m1ustat_t ustat[M1_USTATMAX];
	m1ch_t ch[];
} m1hdr_t;

extern m1hdr_t *m1_hdr;		/* initialize 전에는 NULL */

/* ch 가 유효하면 채널, 아니면 NULL */
m1ch_t *m1_chan(int ch);
int m1_lock(pthread_mutex_t *m);

#endif
