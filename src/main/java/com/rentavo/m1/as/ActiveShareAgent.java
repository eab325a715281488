/*
 * Starts the ActiveShareAcceptor server, then one Q2TcpClient thread for each configured client
 * URI, and waits for those clients to finish. run calls init itself, so port, channel and the
 * clients list are read before they are used.
 */
package com.rentavo.m1.as;

import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.util.ClassProperties;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class ActiveShareAgent extends AbstractTask {
	ClassProperties props = null;
	int port = 24040;
	int channel = 3;
	String clients[] = null;
	private Map<String, Q2TcpClient> clientMap = new HashMap<String, Q2TcpClient>();
	ActiveShareAcceptor s = null;
	
	public ActiveShareAgent(String configTag) {
		super(configTag);
	}
	
	public void init() {
		props = new ClassProperties("com.rentavo.m1.as.ActiveShareAgent", getConfigTag());
		port = props.getProperty("port", port);
		// Splitting an empty string yields one empty element, which the check below catches.
		clients = props.getProperty("clients", "").split(",");
		if (clients.length < 1 || clients[0].trim().equals("")) {
			// Only logs the expected format; run still goes ahead, and blank entries are skipped
			// there.
			ERROR("[에러]	 clients 미설정	 com.rentavo.m1.as.ActiveShareAgent[" + getConfigTag() + "].clients=sync://로컬큐@호스트:포트/리모트큐");
		}
		channel = props.getProperty("channel", channel);
	}

	public void close() {
	}

	public int doTask() {
		return 0;
	}

	public int idle(long t) {
		return 0;
	}
	
	public void run() {
		this.init();
		s 		= new ActiveShareAcceptor(port, getConfigTag(), channel);
		s.setName("ActiveShareServer");
		s.init();
		s.start();
		DEBUG("ActiveShareServer Started....");
		int i = 1;
		for (String c : clients) {
			if (!c.trim().equals("")) {
				try {
					URI u = new URI(c);
					Q2TcpClient w = new Q2TcpClient(u, getConfigTag(), channel);
					w.setDaemon(false);
					w.init();
					w.start();
					// Clients are keyed by their raw string, so a repeated URI replaces the
					// earlier entry and only the last one is joined.
					clientMap.put(c, w);
					i++;
					DEBUG(i + "th ActiveShareAgent Started....");
				} catch (URISyntaxException e) {
					ERROR("", e);
				}
			}
		}
		// run returns only after every stored client thread has ended; the acceptor thread is not
		// joined.
		for (String c : clients) {
			Q2TcpClient q2TcpClient = clientMap.get(c);
			if (q2TcpClient != null) {
				try {
					q2TcpClient.join();
				} catch (InterruptedException e) {
					ERROR("", e);
				}
			}
		}
	}
	
	public static void main(String[] args) {
	}
}
