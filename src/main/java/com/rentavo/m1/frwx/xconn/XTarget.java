package com.rentavo.m1.frwx.xconn;

public interface XTarget {
	
	// 에러코드 
	public static final int ENOT_ACCEPTABLE = -100;

	// 마스터 키 인덱스값. 타겟의 상태를 이 키 인덱스 값으로 업데이트 한다.
	public static final int KEYIDX_MASTER = 0;
	
	// 반환값선 나머지.
	public static final int KEYIDX_REMAINS = -1;
	
	// 반환값선 모두
	public static final int KEYIDX_ALL = -2;
	
	// KEY NAME
	public static final String KEYNAME_MASTER = "MASTER";
	public static final String KEYNAME_REMAINS = "REMAIN";
	public static final String KEYNAME_ALL = "ALL";
	
	// 해당 데이터 전달 성공여부 판단용 메서드
	// 작업 전에 호출하여 성공여부를 판단한다.
	public boolean writable( byte[] data );

	// 타겟의 상태가 변경되었는지 검사하는 메서드 (에러에 의한 재초기화
	public boolean aliveStatChanged();
	
	// 가중치를 계산하기 위해 사용하는 카운터값
	// 타겟을 리셋하거나 등록하려면, mark ~ commit 메서드 구간에서
	// setCounter를 통한 일정횟수 이상 시도를 실시한다.
	// 그 이유는 가장하위 단계에서 아무값도 쓰지 않기 때문에... 부하 분산 율이 0이기 때문이다.
	// 만일 쓰기 불가/또는 예외 등 예상치 못한 상황이 뜰 때 스큐율이 높아진다.(마스터 채널의 부하를 방치함).
	
	// KEYIDX_ALL 값으로 리셋하면 전체를 리셋한다.
	// 모니터링에 의한 키 등록도 이 setCounter를 이용하여 가중치를 0으로 줌.
	public long getCounter( int keyIndex );
	public long setCounter( int keyIndex, long value );
	
	// 가중치 배율값.
	public long getRatio( int keyIndex );
	public long setRatio( int keyIndex, long ratio );
	
	// 위치지정없이 무조건 추가(메시지박스처럼 자동으로 교체되는 경우 하용)
	// 일반 파일에 쓰기의 경우 꼬리붙이기 형식으로 쓰고 싶을 때도 이 메서드를 이용하면 된다.
	public int writeMark( XMessage msg, int timeout );

	/**
	 * Ends a writeMark. At open, the router also calls writeRollback when stat differs from
	 * KEYIDX_MASTER.
	 */
	public int writeCommit();
	
	public int writeRollback();
	
	public int getTimeout();
	
	/**
	 * Writes without mark or commit. The router uses it for the log target and exits the process
	 * on a negative result.
	 */
	public int writeOne( XMessage pXm, int timeout );
	public int open( int timeout );
	public int close();
	public void init( String pName );
	public int stat();
	public String getName();
}
