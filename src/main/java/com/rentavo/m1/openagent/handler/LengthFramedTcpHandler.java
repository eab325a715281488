/*
 * Splits a TCP byte stream into frames whose header holds a decimal length of szLength characters
 * at offset posLengthStart. Incoming bytes collect in payload. Each complete frame is copied to
 * bufPacket and passed to the channel's handleReceiveMessage, and any leftover bytes are moved to
 * the front and processed recursively. An unparsable or out-of-range length sends everything
 * buffered to handleGarbage and discards it. init replaces the defaults from the runnable config.
 */
package com.rentavo.m1.openagent.handler;

import com.rentavo.m1.openagent.impl.TcpOpenAgentClientChannel;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1vela.ftl.RuntimeContext;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModelException;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class LengthFramedTcpHandler implements TcpOpenAgentHandlerInterface {
	private static final Logger logger = new DelegateLogger(Logger.getLogger(LengthFramedTcpHandler.class));
	
	/**
	 * Heap buffer on Windows, direct buffer elsewhere. Its capacity also caps the frame size; a
	 * larger frame is treated as garbage.
	 */
	protected ByteBuffer payload = System.getProperty("os.name").startsWith("Windows") ? ByteBuffer.allocate(TcpOpenAgentClientChannel.BUFFERSIZE * 10) : ByteBuffer.allocateDirect(TcpOpenAgentClientChannel.BUFFERSIZE * 10);
	/**
	 * The header size (szLength + posLengthStart) must fit in these 2048 bytes, or the copy into
	 * it throws.
	 */
	protected byte [] bufHeader = new byte[2048];
	protected byte [] bufPacket = new byte[TcpOpenAgentClientChannel.BUFFERSIZE * 10];
	protected int szLength = 8;
	protected int szExtra = 0;
	protected int posLengthStart = 0;
	/**
	 * When true, the length field counts only the body, so the header size is added. szExtra is
	 * always added.
	 */
	protected boolean bLengthBodyOnly = true;

	public LengthFramedTcpHandler() {
		
	}
	@Override
	public boolean init(Object mapProcess, Object mapSession, Object runnableConfig) {
		try {
			// A FreeMarker hash is read for a real boolean; other configs go through
			// RuntimeContext.getIn.
			if (runnableConfig instanceof TemplateHashModel) {
				final TemplateHashModel runnableConfigHash = (TemplateHashModel)runnableConfig;
				final Object obj = runnableConfigHash.get("bLengthBodyOnly");
				if (obj instanceof TemplateBooleanModel) {
					this.bLengthBodyOnly = ((TemplateBooleanModel)obj).getAsBoolean();
				} else {
					this.bLengthBodyOnly = RuntimeContext.getIn(runnableConfig, "bLengthBodyOnly", this.bLengthBodyOnly);
				}
			} else {
				this.bLengthBodyOnly = RuntimeContext.getIn(runnableConfig, "bLengthBodyOnly", this.bLengthBodyOnly);
			}
		} catch (TemplateModelException e) {
			logger.error("", e);
		}
		this.szLength = RuntimeContext.getIn(runnableConfig, "szLength", this.szLength);
		this.posLengthStart = RuntimeContext.getIn(runnableConfig, "posLengthStart", this.posLengthStart);
		this.szExtra = RuntimeContext.getIn(runnableConfig, "szExtra", this.szExtra);
		
		logger.info("session started. bLengthBodyOnly=[" + this.bLengthBodyOnly + "], szHeader=[" + getHeaderSize() + "], posLengthStart=[" + this.posLengthStart + "], szLength=[" + this.szLength + "]");
		return true;
	}
	@Override
	public int handleInput(ByteBuffer bytebuf, AgentChannel client) {
		client.setLastTimeIO(System.currentTimeMillis());
		if (bytebuf != null) {
			logger.debug("유입처리 [local=" + client.getLocalAddress()+", remote="+client.getRemoteAddress() + "] @버퍼량["+payload.position()+"] @유입량["+bytebuf.limit()+"]");
			// When the incoming data exceeds the free space, the limit is narrowed so payload
			// fills exactly. The buffered frames are then processed through the null-argument
			// recursion, and the limit is restored before the loop tries again.
			while (bytebuf.remaining() > payload.remaining() && payload.hasRemaining()) {
				final int lim = bytebuf.limit();
				bytebuf.limit(bytebuf.position() + payload.remaining());
				payload.put(bytebuf);
				bytebuf.limit(lim);
				final int r = handleInput(null, client);
				// A negative result stops input handling and is passed up to the caller.
				if (r < 0) return r;
			}
			payload.put(bytebuf);
		} else {
			logger.debug("재귀처리 [local=" + client.getLocalAddress()+", remote="+client.getRemoteAddress() + "] @버퍼량["+payload.position()+"] @유입량[0]");
		}
		
		int bufCnt = payload.position();
		// Too few bytes to read the length, so the method returns the buffered count and waits for
		// more.
		if (bufCnt < getHeaderSize()) {
			//불충분
			return payload.position();
		}
		//스트림이니까 header 위치는 항상 rewind
		payload.rewind();
		//header buffer
		Arrays.fill(this.bufHeader, (byte)' ');
		payload.get(this.bufHeader, 0, getHeaderSize());
		
		int szFull = -1;
		try {
			szFull = getFullSizeByHeader(this.bufHeader, 0, getHeaderSize());
		} catch (Exception e) {
			szFull = -2;
		}
		// szFull is -2 when the length text does not parse.
		if (szFull <= 0 || szFull > this.bufPacket.length || szFull > payload.capacity()) {
			//헤더가 이상하므로 쓰레기처리를....합니다.
			//현재 상태의 전체 갯수만큼 bufPacket 에 넣습니다.
			payload.rewind();
			Arrays.fill(this.bufPacket, (byte)' ');
			payload.get(this.bufPacket, 0, bufCnt); //raw 영역에 따로 저장처리
			
			// Whatever the channel returns from handleGarbage becomes this call's result.
			int rrcv = client.handleGarbage(this.bufPacket, bufCnt);
			//현재 payload 에 있는 내용 삭제
			payload.clear();
			return rrcv;
		}
		if (szFull < 0) return szFull;
		if (bufCnt >= szFull) {
			// szFull 크기를 넣고 
			payload.rewind();
			Arrays.fill(this.bufPacket, (byte)' ');
			payload.get(this.bufPacket, 0, szFull); //raw 영역에 따로 저장처리
			
			int rrcv = client.handleReceiveMessage(this.bufPacket, szFull);
			if (rrcv < 0) {
				payload.clear(); //에러 났습니다. 이상합니다. 모든 처리 정지
				return rrcv;//리액터에 던져서 에러핸들링 하게끔
			} 
			//처리 끝, payload에 나머지를 넣어야 합니다.
			int rms = bufCnt - szFull;
			if ( rms > 0) {
				payload.get(this.bufPacket, 0, rms);
				payload.rewind();
				payload.put(this.bufPacket, 0, rms);
				//남은 내용으로 자기 자신을 호출합니다.
				return handleInput(null, client);
			} else {
				//남은게 없으므로 그냥 종료시킵니다. 리턴합니다.
				payload.clear();
				return payload.position();
			}
		} else {
			//충분하지 않습니다. read 더 하게끔 합니다.
			payload.position(bufCnt);
			return payload.position();
		}
	}  
	
	private int getHeaderSize() {
		return this.szLength + this.posLengthStart;
	}
	
	private int getFullSizeByHeader(final byte [] data, final int offset, final int length) {
		// Space padding is trimmed. With header "00000012" and the defaults, the frame is 12 + 8 =
		// 20 bytes, or 12 when bLengthBodyOnly is false.
		int sz = Integer.parseInt(new String(data, this.posLengthStart, this.szLength).trim());
		if (this.bLengthBodyOnly) {
			sz += getHeaderSize();
		}
		return sz + szExtra;
	}
	@Override
	public void close() {
		// Discards any partly received frame.
		this.payload.clear();
	}
}
