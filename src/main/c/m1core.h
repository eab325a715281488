/*
 * m1core.h : libm1core 내부 공용 선언 (공유메모리 큐 채널, LiveStat 슬롯).
 * filequeue.c 등 같은 라이브러리의 다른 소스가 사용한다.
 */
#ifndef M1CORE_H
#define M1CORE_H

/* 채널 이름을 buf 에 복사한다. 0 성공, <0 잘못된 채널/초기화 안됨 */
int m1core_channel_name(int ch, char *buf, int len);

/* 채널 카운터(getCount/gcount/pcount)에 in/out 을 더하고 마지막 in/out 시각을 기록한다 */
void m1core_count(int ch, long in, long out);

#endif
