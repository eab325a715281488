package com.rentavo.m1.eai.adapter;

import java.nio.channels.SocketChannel;

/**
 * a derivative of HeaderSocketHandlerNio, it handles synchronous style of communication by awaiting for 
 * acknowledge message.
 */
public abstract class SyncSocketHandlerNio extends HeaderSocketHandlerNio {
/**
 * ACK 대기 상태.
 */
static public class AckStat {
	private String key;
	private long time;
	private long timeMark;
	private boolean isWaiting = false;
	private SyncSocketHandlerNio handler = null;

	public AckStat() {

	}

	public AckStat(SyncSocketHandlerNio sh) {
		handler = sh;
	}

	/**
	 * Only one transmission may await an ack at a time. Returns -1 if one is already pending,
	 * otherwise the start time in ms.
	 */
	public long startTrans(String ackKey) {
		// 동시에 전송처리를 할 수 없다.
		if(isWaiting) {
			return -1;
		}

		time = System.currentTimeMillis();
		timeMark = time;
		this.key = ackKey;
		isWaiting = true;

		return time;
	}

	/**
	 * 확인된 경우에만
	 * @param ackKey
	 * @return 대기 시간(ms), 대기중이 아니면 -1, 키가 다르면 -2.
	 */
	public long finishTrans(String ackKey) {
		// On a key mismatch, -2 is returned and the wait stays open for the expected key.
		if(isWaiting && ackKey.equals(key)) {
			long t = elapsed();

			isWaiting = false;

			handler.DEBUG("ACK OK:" + ackKey + " 대기:" +t+"ms");

			return t;
		} else if(! isWaiting) { // ack 가 없다.
			return -1;
		}

		handler.ERROR("ACK MISS:" + key + "!=" + ackKey);

		return -2;
	}

	/**
	 * 확인된 경우에만(IN)
	 * @param ackKey
	 * @return 대기 시간(ms), 대기중이 아니면 -1, 키에 포함되지 않으면 -2.
	 */
	public long finishTransIn(String ackKey) {
		// Matches when ackKey is contained in the pending key. Unlike finishTrans, a match leaves
		// the wait open.
		if(isWaiting && (key.indexOf(ackKey) >= 0)) {
			long t = elapsed();

			handler.DEBUG("ACK OK:" + ackKey + " 대기:" +t+"ms");

			return t;
		} else if(! isWaiting) { // ack 가 없다.
			return -1;
		}

		// key.indexOf(ackKey) 실패한 경우: -2
		return -2;
	}

	/**
	 * Ends the wait regardless of the key.
	 */
	public long finishTransAll() {
		if(isWaiting) {
			long t = elapsed();

			isWaiting = false;

			handler.DEBUG("ACK ALL OK:" + key + " 대기:" +t+"ms");

			return t;
		} else if(! isWaiting) { // ack 가 없다.
			return -1;
		}

		return -2;
	}

	public boolean writable() {
		return ! isWaiting;
	}

	/**
	 * ACK 대기중인지 알려준다.
	 */
	public boolean waiting() {
		return isWaiting;
	}

	/**
	 * 대기 시간(ms). WRITE후 대기 시간.
	 */
	public long elapsed() {
		return isWaiting ? System.currentTimeMillis() - time : 0;
	}

	public void markTime() {
		timeMark = System.currentTimeMillis();
	}

	public long elapsedMark() {
		return System.currentTimeMillis() - timeMark;
	}

	public String getKey() {
		return key;
	}

	/**
	 * ACK 대기 상태를 취소.
	 * @return 대기 시간.
	 */
	public long cancel() {
		long t = elapsed();
		key = "";
		isWaiting = false;
		return t;
	}
}

private AckStat statAck = new AckStat(this);

public AckStat getAckStat() {
	return statAck;
}

/**
 * ACK 대기중이 아니면 keep-alive 또는 다음 메시지를 발송한다.
 * @param socketChannel socket channel
 * @return 계속 기록 가능(true).
 */
public boolean chanceWrite(SocketChannel socketChannel) {
	if(! statAck.writable()) {
		long t = statAck.elapsed();

		// timeMark throttles the delay log to at most once every 500 ms.
		if(statAck.elapsedMark() >= 500) {
			INFO("ACK가 지연되고 있습니다. " + statAck.getKey() + " " + t+"ms");
			statAck.markTime();
		}

		if(t > getAckTimeout()) {
			ERROR("ACK 시간초과: " + statAck.getKey());
			statAck.cancel();

			// On timeout the wait is dropped and the source read is rolled back. Returning false
			// stops further write offers in this selector pass.
			getSource().readRollback();

			return false;
		}

		return false;
	}
	
	// keep-alive 전송
	if(this.getKeepAliveInterval() > 0 && this.getIntervalLastIO() > this.getKeepAliveInterval()) {
		// While idle longer than the interval, a keep-alive is sent instead of the next message.
		// An interval of 0 or less disables it.
		this.keepAlive(socketChannel);

		return false;
	}

	return sendNext(socketChannel);
}

public abstract boolean sendNext(SocketChannel socketChannel);

public abstract boolean keepAlive(SocketChannel socketChannel);

public abstract int getAckTimeout();

public abstract int getKeepAliveInterval();

/**
 * ACK 대기 상태로 전환하고 메시지를 발송한다.
 * @return 발송 성공 여부.
 */
public boolean sendSyncMessage(SocketChannel sc, byte[] data, String syncKey, boolean printLog) {
	// 이미 대기중 요청이 발생.
	if(! statAck.writable()) {
		FATAL("대기중 발송 시도. " + statAck.getKey() + " ");

		return false;
	}

	// The wait is armed before sending and stays armed even if the send fails, until an ack,
	// cancel or timeout ends it.
	statAck.startTrans(syncKey);

	return super.sendMessage(sc, data, printLog);
}

public boolean sendSyncMessage(SocketChannel sc, byte[] data, String syncKey) {
	return sendSyncMessage(sc, data, syncKey, true);
}

public boolean writable() {
	// ACK 대기중이 아니면 기록 가능.
	return statAck.writable();
}

public int checkSession(SocketChannel socketChannel) {
	// ack 타임아웃
	if(this.statAck.isWaiting && this.statAck.elapsed() > 10000) { // 10초
		this.ERROR("ack 대기 시간 초과(10초)."+this.statAck.key);
		return -1;
	}

	return 0;
}
}
