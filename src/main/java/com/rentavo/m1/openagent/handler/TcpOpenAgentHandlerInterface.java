/*
 * Framing contract for stream handlers: init takes the process, session and runnable config,
 * handleInput is called per received chunk, and close drops buffered state. LengthFramedTcpHandler
 * passes a null buffer to reprocess what it already holds.
 */
package com.rentavo.m1.openagent.handler;

import java.nio.ByteBuffer;

public interface TcpOpenAgentHandlerInterface {
	public boolean init(Object mapProcess, Object mapSession, Object runnableConfig);
	public int handleInput(ByteBuffer bytebuf, AgentChannel client);
	public void close();
}
