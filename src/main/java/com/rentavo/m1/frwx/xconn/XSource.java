package com.rentavo.m1.frwx.xconn;

/**
 * The router keeps at most one marked message. It marks one, reads it, then commits or rolls back.
 */
public interface XSource {
	// 읽기 타임아웃 시간 반환
	public int getTimeout();
	// 애플리케이션 오픈 (ipc에서 큐 생성, 공유메모리 생성 등)
	public int open( int timeout );
	// 애플리케이션 클로즈 (ipc에서 큐 삭제, 공유메모리 삭제/디탁)
	public int close();
	// 생성자 이후 컨픽 처리용.
	public void init( String pName );
	// work청크 만큼 읽기를 위락
	public int touch();
	// work 청크 만큼 읽기 래이블링 처리 (work청크를 유지하지 않으면 1건을 청크로 보면 됨)
	// 청크를 유지하지 않으면 work원소와 absoluteIndex는 무시함.
	public int readMark(int work, int timeout);
	// 최대 메시지 크기 반환
	public int getMsgMax();
	// readmark과 같지만 data, offset, length 값을 사용하여 바로 읽음. idx는 무시
	public int readMarked( int idx, byte[] data, int offset, int maxLength );
	// 현재 읽기 마킹된 갯수를 반환 (읽기 커밋 또는 롤백 전에 생김)
	public int readMarkedCount();
	// 읽기 롤백 & 읽기 커밋.. 마킹된 경우에만 동작 및 insync인 경우 동작함. 에러시 음수
	// 롤백은 work만큼만 롤백함.
	// readCommit은 chkPt를 업데이트 할 것.
	public int readRollback();
	/**
	 * The router always passes work 1. chkPt is true on drop paths and false after a successful
	 * write.
	 */
	public int readCommit( int work, boolean chkPt );
}
