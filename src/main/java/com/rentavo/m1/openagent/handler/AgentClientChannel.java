/*
 * Outbound variant of the channel contract: init receives an AbstractTcpOpenAgentRunnable, open
 * receives a Selector, and registSelector receives a SelectionKey, so implementations attach
 * themselves to an NIO selector.
 */
package com.rentavo.m1.openagent.handler;

import com.rentavo.m1.openagent.runnable.AbstractTcpOpenAgentRunnable;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public interface AgentClientChannel extends AgentChannel {
	public InetSocketAddress getInetSocketAddress();
	public boolean init(AbstractTcpOpenAgentRunnable abstcpopenagt);
	public int open(Selector selector);
	public boolean chanceWrite();
	public int registSelector(SelectionKey skey);
}
