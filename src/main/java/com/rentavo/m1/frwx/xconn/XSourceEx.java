package com.rentavo.m1.frwx.xconn;

public interface XSourceEx extends XSource {
	// 주기적으로 전문이 들어오지 않는 경우 부르면 좋음.
	public int penalty();
	// 주기적으로 penalty 값을 키울때 부름.
	// minimun 값보다 작아지면, 넥스트 peer에게 넘억감.
	// 강제로 넥스트 peer로 넘기고 싶으면. minimum값을 주면 됨.
	public int penalty(int minimum);
	// 정해진 시간 이내로 메시지가 오지 않을 경우, 백오프 시간을 최대치로 수정시킨다. 주기적으로 부를 것.
	public int dropMaxBackoff();
	public String getName();
}
