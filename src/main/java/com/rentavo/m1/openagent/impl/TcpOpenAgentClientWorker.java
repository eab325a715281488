/*
 * Drives one outbound TCP client channel through an NIO selector loop on the thread that calls
 * run. init reads two optional timing settings and creates the TcpOpenAgentClientChannel. Each
 * loop pass idles while the selector has no keys, restores write interest for sockets whose
 * back-off has expired, and selects for up to 200 ms. It hands read, write and connect events to
 * the AgentClientChannel attached to each key. It also calls checkSession at set intervals and
 * reopens the connection when that returns -2. Channel registration is forwarded to
 * M1TcpOpenAgent, and after shutdown the run thread closes the client and the selector.
 */
package com.rentavo.m1.openagent.impl;

import com.rentavo.m1.openagent.M1TcpOpenAgent;
import com.rentavo.m1.openagent.handler.AgentChannel;
import com.rentavo.m1.openagent.handler.AgentClientChannel;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.runnable.AbstractTcpOpenAgentRunnable;

import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TcpOpenAgentClientWorker extends AbstractTcpOpenAgentRunnable
{
	private static final Logger logger = new DelegateLogger(Logger.getLogger(TcpOpenAgentClientWorker.class));

	protected Selector selector = null;

	protected TcpOpenAgentClientChannel client = null;
	protected M1TcpOpenAgent tcpOpenAgent;
	protected volatile boolean isStop = false;
	/**
	 * Milliseconds to sleep per pass while the selector has no keys; zero or less turns the sleep
	 * off.
	 */
	protected int waitOnNoSelectorEvent = 100;
	/**
	 * Minimum milliseconds between checkSession calls, measured from lastChecksessionInvoke.
	 */
	protected int checksessionInvokeTime = 100;
	protected long lastChecksessionInvoke = System.currentTimeMillis();
	/**
	 * Maps each socket to the absolute time in milliseconds when its write interest is restored;
	 * in this class it is used only inside run.
	 */
	protected Map<SocketChannel, Long> sendSkipSockets = new HashMap<SocketChannel, Long>();

	/**
	 * Keeps the most recent back-off value returned by the channel.
	 */
	protected long chancewriteWaitTime;

	@Override
	public boolean init(M1TcpOpenAgent tcpOpenAgent)
	{
		try
		{
			// Missing keys keep the defaults. A non-numeric value throws NumberFormatException out
			// of init, since only TemplateModelException is caught here.
			Object waitValue = getProcessConfig().get("waitOnNoSelectorEvent");
			if (waitValue != null)
				waitOnNoSelectorEvent = Integer.parseInt(waitValue.toString());
			Object checksessionValue = getProcessConfig().get("checksessionInvokeTime");
			if (checksessionValue != null)
				checksessionInvokeTime = Integer.parseInt(checksessionValue.toString());
		}
		catch (TemplateModelException e)
		{
			e.printStackTrace();
		}
		this.tcpOpenAgent = tcpOpenAgent;
		this.client = new TcpOpenAgentClientChannel();
		// init reports failure whenever the client channel fails to initialize.
		if (client.init(this) == false)
			return false;
		return true;
	}

	@Override
	public void registChannelBroadcast(AgentChannel channel)
	{
		tcpOpenAgent.registChannel(channel);
	}

	@Override
	public void deregistChannelBroadcast(AgentChannel channel)
	{
		tcpOpenAgent.deregistChannel(channel);
	}

	@Override
	public void run()
	{
		if (this.selector == null)
		{
			try
			{
				this.selector = Selector.open();
			}
			catch (IOException e)
			{
				logger.error("", e);
			}
		}
		while (true)
		{

			if (this.isStop)
				break;
			// Without this sleep, an empty selector would make the loop spin through 200 ms
			// selects and session checks with no pause.
			if (selector.keys().size() == 0 && this.waitOnNoSelectorEvent > 0)
			{
				try
				{
					Thread.sleep(waitOnNoSelectorEvent);
					logger.debug("********** waitOnNoSelectorEvent " + waitOnNoSelectorEvent + " ms ********");
				}
				catch (InterruptedException e)
				{
					logger.error("인터럽트", e);
				}
			}
			// skipSentSockets
			if (!sendSkipSockets.isEmpty())
			{
				long cur = System.currentTimeMillis();
				for (Iterator<Map.Entry<SocketChannel, Long>> itr = sendSkipSockets.entrySet().iterator(); itr.hasNext();)
				{
					Map.Entry<SocketChannel, Long> eItem = itr.next();
					// Only expired entries are handled. Every handled entry is removed in the
					// finally block, even if reading or setting the key fails, so each back-off is
					// applied only once. A socket that is closed or no longer registered is just
					// dropped.
					if (cur >= eItem.getValue())
					{
						try
						{
							SocketChannel socketChannel = eItem.getKey();
							if (socketChannel.isConnected() && socketChannel.isRegistered())
							{
								SelectionKey selectionKey = socketChannel.keyFor(selector);
								// OP_READ and OP_WRITE are separate bits, so adding them gives the
								// same value as OR-ing them.
								selectionKey.interestOps(SelectionKey.OP_READ + SelectionKey.OP_WRITE);
							}
						}
						catch (Exception e)
						{
						}
						finally
						{
							itr.remove();
						}
					}
				}
			}
			try
			{
				// The 200 ms limit keeps the stop flag, the back-off checks and the session checks
				// running even when no events arrive.
				selector.select(200);
				Set<SelectionKey> keySet = selector.selectedKeys();
				Iterator<SelectionKey> keys = keySet.iterator();
				while (keys.hasNext())
				{
					SelectionKey selectionKey = keys.next();
					SocketChannel socketChannel = (SocketChannel) selectionKey.channel();
					Object attachment = selectionKey.attachment();
					// Removing the key from the selected set stops it from being handled again
					// after the next select.
					keys.remove();
					if (attachment == null)
					{
						socketChannel.close();
						selectionKey.cancel();
						continue;
					}
					if (attachment instanceof AgentClientChannel)
					{
						AgentClientChannel sch = (AgentClientChannel) attachment;
						if (selectionKey.isValid() && socketChannel.isConnected() && selectionKey.isReadable())
						{
							sch.read();
						}
						// 쓰기 준비가 되었으나 쓰지 않으면 해당 소켓으로의 전송에 문제가 있음
						if (selectionKey.isValid() && socketChannel.isConnected() && selectionKey.isWritable()
								&& !sch.chanceWrite())
						{
							this.chancewriteWaitTime = sch.getChancewriteWaitTime();
							if (chancewriteWaitTime > 0)
							{
								selectionKey.interestOps(SelectionKey.OP_READ);
								sendSkipSockets.put(socketChannel, System.currentTimeMillis() + chancewriteWaitTime);
							}
							else if (chancewriteWaitTime < 0)
							{
								try
								{
									logger.info("소켓 닫기 from chanceWrite. Closing..." + socketChannel.socket().getRemoteSocketAddress());
									sch.close();
									socketChannel.close();
									selectionKey.cancel();
								}
								catch (Exception e)
								{
									logger.error("소켓닫기 오류.", e);
								}
							}
						}
						if (selectionKey.isValid() && selectionKey.isConnectable())
						{
							// Unless the system property is set to "false", finishConnect is
							// called only while the connection is pending. Success registers the
							// channel, and a false result or an exception cancels the key.
							if(System.getProperty("m1.nio.useConnectionPending","true").equals("false") || socketChannel.isConnectionPending())
							{
								try
								{
									if (socketChannel.finishConnect())
									{
										sch.registSelector(selectionKey);
									}
									else
									{
										logger.error("연결 실패 [local=" + socketChannel.socket().getLocalSocketAddress()
												+ ", remote=" + socketChannel.socket().getRemoteSocketAddress() + "]");
										selectionKey.cancel();
									}
								}
								catch (Exception e)
								{
									logger.error("연결 실패", e);
									selectionKey.cancel();
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.error("", e);
			}
			// With the default of 100, checkSession runs at most about once every 100 ms plus the
			// time the loop pass takes. Only -2 leads to a reopen on this selector; other results
			// are ignored.
			if (checksessionInvokeTime + lastChecksessionInvoke < System.currentTimeMillis())
			{
				this.lastChecksessionInvoke = System.currentTimeMillis();
				int checkSession = client.checkSession();
				if (checkSession == -2)
				{
					client.open(selector);
				}
			}
			
		}
		// Cleanup happens here on the run thread after the loop ends, not inside shutdown.
		client.close();
		try
		{
			selector.close();
		}
		catch (IOException e)
		{
			logger.error("", e);
		}
	}

	@Override
	public void shutdown()
	{
		// Only sets the flag; run sees it at the start of its next pass, at most one select wait
		// plus any idle sleep later.
		this.isStop = true;
	}
}
