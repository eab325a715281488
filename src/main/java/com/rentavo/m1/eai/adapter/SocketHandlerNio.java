package com.rentavo.m1.eai.adapter;

import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * 셀렉터 루프가 연결마다 하나씩 만들어 쓰는 소켓 처리자. 하위 클래스는 public 기본 생성자를 가져야 함
 * (newInstance 로 생성).
 */
public abstract class SocketHandlerNio {
	// 셀렉터 루프의 공용 읽기 버퍼 크기
	public static int BUFFERSIZE = 10240;

	Logger logger = Logger.getLogger(this.getClass());
	String configTag = "default";
	SocketChannel sockBound = null;
	XSource source = null;
	XTarget target = null;
	long lastIO = System.currentTimeMillis();

	public SocketHandlerNio() {
	}

	/**
	 * 연결된 채널과 큐를 묶음. source, target 은 null 일 수 있음.
	 */
	public int bind(String configTag, SocketChannel socketChannel, XSource source, XTarget target) {
		this.configTag = configTag;
		this.sockBound = socketChannel;
		this.source = source;
		this.target = target;
		logger = Logger.getLogger(configTag);
		lastIO = System.currentTimeMillis();
		return 0;
	}

	/**
	 * 수신 데이터 처리. 음수를 반환하면 셀렉터 루프가 연결을 닫음.
	 */
	public abstract int handleInput(SocketChannel socketChannel, ByteBuffer buf);

	public abstract boolean writable();

	public abstract boolean chanceWrite(SocketChannel socketChannel);

	/**
	 * 음수를 반환하면 셀렉터 루프가 연결을 닫음.
	 */
	public abstract int checkSession(SocketChannel socketChannel);

	public int close() {
		return 0;
	}

	public XSource getSource() {
		return source;
	}

	/**
	 * 마지막 입출력 이후 경과 시간(ms).
	 */
	public long getIntervalLastIO() {
		return System.currentTimeMillis() - lastIO;
	}

	/**
	 * 비블로킹 채널에 모두 쓸 때까지 기록. 다른 스레드에서도 호출되므로 동기화함.
	 */
	public synchronized boolean sendMessage(SocketChannel sc, byte[] data, int start, int length, boolean printLog) {
		ByteBuffer bb = ByteBuffer.wrap(data, start, length);
		try {
			while (bb.hasRemaining()) {
				if (sc.write(bb) == 0) {
					Thread.sleep(1);
				}
			}
		} catch (IOException e) {
			ERROR("송신 오류", e);
			return false;
		} catch (InterruptedException e) {
			ERROR("송신 중단", e);
			return false;
		}
		lastIO = System.currentTimeMillis();
		if (printLog) {
			DEBUG("SND " + length + " bytes");
		}
		return true;
	}

	public boolean sendMessage(SocketChannel sc, byte[] data, boolean printLog) {
		return sendMessage(sc, data, 0, data.length, printLog);
	}

	/**
	 * bind 된 채널로 송신.
	 */
	public boolean sendMessage(byte[] data, int start, int length, boolean printLog) {
		return sendMessage(sockBound, data, start, length, printLog);
	}

	public void TRACE(String msg) { logger.trace(configTag + ":" + msg); }
	public void DEBUG(String msg) { logger.debug(configTag + ":" + msg); }
	public void INFO(String msg) { logger.info(configTag + ":" + msg); }
	public void ERROR(String msg) { logger.error(configTag + ":" + msg); }
	public void ERROR(String msg, Throwable t) { logger.error(configTag + ":" + msg, t); }
	public void FATAL(String msg) { logger.fatal(configTag + ":" + msg); }
}
