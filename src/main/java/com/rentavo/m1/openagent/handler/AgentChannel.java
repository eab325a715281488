/*
 * Connection contract shared by the client and server channel types. LengthFramedTcpHandler drives
 * it for each framed connection: it stamps setLastTimeIO on every input, passes each complete
 * frame to handleReceiveMessage, and passes bytes whose length header cannot be used to
 * handleGarbage, treating a negative return from either as a stop signal.
 */
package com.rentavo.m1.openagent.handler;

import com.rentavo.m1vela.ftl.ByteSequence;
import com.rentavo.m1vela.ftl.RuntimeContext;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface AgentChannel {
	
	public int handleInput(ByteBuffer bytebuf);	
	public int handleReceiveMessage(byte[] data, int len);
	public boolean sendMessage(final byte[] data, final int start, final int len);
	public boolean sendMessageBS(final ByteSequence bseq, final int start, final int len);
	public int handleGarbage(byte[] data, int len);
	public void close();
	public int checkSession();
	public int read();

	public SocketAddress getRemoteAddress();	
	public SocketAddress getLocalAddress();
	public void setLastTimeIO(long time);
	public long getLastTimeIO();
	public boolean isConnected();	
	public RuntimeContext getRuntimeContext();
	public String getName();
	public void setName(String name);
	public void registChannel();
	public long getChancewriteWaitTime();
	public void setChancewriteWaitTime(long chancewriteWaitTime);
}
