package com.rentavo.m1.eai.adapter;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * L4 헬스체크 접속 처리자. 수신 데이터는 버리고 아무것도 보내지 않음.
 */
public class L4SocketListenerNio extends SocketHandlerNio {
	long checks = 0;
	long logTimes = 1;

	public L4SocketListenerNio() {
	}

	/**
	 * @param checks 지금까지의 L4 접속 수
	 * @param logTimes 이 횟수마다 한번 로그를 남김
	 */
	public L4SocketListenerNio(long checks, long logTimes) {
		this.checks = checks;
		this.logTimes = logTimes;
	}

	@Override
	public int handleInput(SocketChannel socketChannel, ByteBuffer buf) {
		if (logTimes > 0 && checks % logTimes == 0) {
			DEBUG("L4 수신 " + buf.remaining() + " bytes 버림");
		}
		buf.position(buf.limit());
		return 0;
	}

	@Override
	public boolean writable() {
		return false;
	}

	@Override
	public boolean chanceWrite(SocketChannel socketChannel) {
		return false;
	}

	@Override
	public int checkSession(SocketChannel socketChannel) {
		return 0;
	}
}
