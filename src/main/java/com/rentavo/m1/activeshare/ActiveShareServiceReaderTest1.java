/*
 * Runs a reader thread that keeps pulling messages from one IPC share queue and skips any message
 * stamped with this service's own 8-byte id. From each remaining message it takes a key and
 * records it in the shared per-tag ActiveShareServiceTest1 key cache. run creates the queue handle
 * and looks up the service, so readSendQ and the key getters depend on run having set those fields
 * first.
 */
package com.rentavo.m1.activeshare;

import com.rentavo.m1.ipc.IPCActiveShare;
import com.rentavo.m1.util.ClassProperties;

class ActiveShareServiceReaderTest1 extends Thread {
	String targetQ = null;
	String qKind = null;
	String serviceId = null;
	String configTag = null;
	IPCActiveShare aShare = null;
	ActiveShareServiceTest1 activeShareService = null;
	
	public ActiveShareServiceReaderTest1(String targetQ, String qKind, String serviceId, String configTag) {
		this.targetQ = targetQ;
		this.qKind = qKind;
		this.serviceId = serviceId;
		this.configTag = configTag;
	}
	// Messages written by this service itself (same 8-byte id prefix) are skipped.
	public int readSendQ(byte[] payload) {
		byte[] id = new byte[8];
		// The read result is returned unchanged unless the id check below replaces it with -1.
		int r = aShare.readShareNext(payload, 0, payload.length, 1000);
		System.arraycopy(payload, 0, id, 0, 8);
		// substring(0, 8) needs an id of at least 8 characters after trimming; the service's init
		// left-pads shorter ids with zeros to reach 8.
		if (serviceId.trim().substring(0, 8).equalsIgnoreCase(new String(id))) {
			r = -1;
		}
		return r;
	}
	
	public String getLSNRKey(byte[] readData) {
		byte[] keys = new byte[20];
		// The key is the 20 bytes that follow the 8-byte id prefix written by writeToSendQ.
		System.arraycopy(readData, 8, keys, 0, 20);
		return new String(keys);
	}
	public String getXCNKey(byte[] readData) {
		return "";
	}
	
	public void run() {
		this.aShare = new IPCActiveShare(targetQ, 0);
		this.activeShareService = ActiveShareServiceTest1.getInstance(configTag);
		String key = "";
		byte[] payload = new byte[1024 + 4];
		int i = 1, term = 10000;
		long currentTime = System.currentTimeMillis();
		long checkTime = currentTime;
		while (true) {
			int readResult = readSendQ(payload);
			if (readResult < 0) {
				continue;
			}
			// Only qKind "00" yields a real key; any other kind gives "", so all such messages
			// share one entry in the cache.
			if (qKind.trim().equals("00")) {
				key = getLSNRKey(payload);
			}
			else {
				key = getXCNKey(payload);
			}
			if (activeShareService.putKey(key)) {
			}
			if (i % term == 0) {
				currentTime = System.currentTimeMillis();
				// The rate is term*1000 divided by the elapsed milliseconds: 10000 reads in 2000
				// ms gives 10,000,000 / 2000 = 5000 reads per second.
				System.out.println("[" + targetQ + "] " + i + "th READ" + ((term * 1000) / (currentTime - checkTime)));
				checkTime = currentTime;
			}
			i++;
		}
	}
	
	
	public static void main(String[] args) {
		String configTag = args[0];
		new ClassProperties("com.rentavo.m1.eai.adapter.ActiveShareService", configTag);
		ActiveShareServiceTest1 ass = ActiveShareServiceTest1.getInstance(configTag);
		ass.start();
	} 
}
