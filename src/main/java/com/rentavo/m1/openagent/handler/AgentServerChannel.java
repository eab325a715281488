/*
 * Accepted-connection variant of the channel contract: init binds it to a
 * TcpOpenAgentServerWorker, and accept hands it the SocketChannel together with its SelectionKey.
 */
package com.rentavo.m1.openagent.handler;

import com.rentavo.m1.openagent.impl.TcpOpenAgentServerWorker;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public interface AgentServerChannel  extends AgentChannel {
	public boolean init(TcpOpenAgentServerWorker wkr);
	public int accept(SocketChannel schannel, SelectionKey skey);
	public boolean chanceWrite();
}
