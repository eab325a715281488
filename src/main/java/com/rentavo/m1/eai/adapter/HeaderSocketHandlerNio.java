package com.rentavo.m1.eai.adapter;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * 헤더의 길이 필드로 스트림을 전문 단위로 잘라 handleReceivedMsg 에 넘기는 처리자.
 * 전문은 항상 data[0] 부터 넘어감.
 */
public abstract class HeaderSocketHandlerNio extends SocketHandlerNio {
	protected byte[] payload = new byte[BUFFERSIZE];
	protected int payloadLen = 0;

	public abstract int handleReceivedMsg(SocketChannel socketChannel, byte[] data, int length);

	public abstract int getHeaderSize();

	/**
	 * 헤더를 포함한 전문 전체 크기.
	 */
	public abstract int getFullSizeByHeader(byte[] data, int offset, int endpos);

	@Override
	public int handleInput(SocketChannel socketChannel, ByteBuffer buf) {
		lastIO = System.currentTimeMillis();
		int n = buf.remaining();
		if (payloadLen + n > payload.length) {
			payload = Arrays.copyOf(payload, Math.max(payload.length * 2, payloadLen + n));
		}
		buf.get(payload, payloadLen, n);
		payloadLen += n;
		while (payloadLen >= getHeaderSize()) {
			int szFull;
			try {
				szFull = getFullSizeByHeader(payload, 0, payloadLen);
			} catch (Exception e) {
				szFull = -1;
			}
			if (szFull < getHeaderSize()) {
				// 헤더가 이상함. 연결을 닫음.
				ERROR("잘못된 헤더: " + new String(payload, 0, getHeaderSize()));
				payloadLen = 0;
				return -1;
			}
			if (payloadLen < szFull) {
				break; // 불충분, 더 읽음
			}
			int r = handleReceivedMsg(socketChannel, payload, szFull);
			// 나머지를 앞으로 당김
			payloadLen -= szFull;
			System.arraycopy(payload, szFull, payload, 0, payloadLen);
			if (r < 0) {
				return r;
			}
		}
		return payloadLen;
	}

	@Override
	public int close() {
		payloadLen = 0;
		return super.close();
	}
}
