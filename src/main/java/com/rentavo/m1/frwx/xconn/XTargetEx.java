package com.rentavo.m1.frwx.xconn;

/**
 * Not an XTarget subtype, so implementations must declare it separately.
 */
public interface XTargetEx {
	// acceptable 이면, primary 가 false 일 때 값을 써선 안됨..단 값을 쓰더라도 프라이머리에 값을 쓰기 전에는
	// 그 갯수가 적더라도 값이 쓰여들어가지 않음(스킵)
	// primary 의 값이 0, secondary 0 일 때도 성공하면 프라이머리에 값을 쓴다.
	public boolean acceptable( int keyIndex );
	public boolean primary( int keyIndex );
	public long primaryRatio( int keyIndex );
}
