/*
 * Keeps one instance per config tag that holds a bounded set of recently seen keys and writes
 * messages, each prefixed with its 8-byte service id, to the send queue. getInstance creates and
 * initializes each instance under a class-wide lock. run then starts two reader threads, one on
 * the send queue and one on the receive queue, and both feed keys back through putKey. All key
 * checks and updates lock on mTandemKeys, so the two readers can call in at the same time.
 */
package com.rentavo.m1.activeshare;

import com.rentavo.m1.ipc.IPCActiveShare;
import com.rentavo.m1.util.ClassProperties;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ActiveShareServiceTest1 extends Thread {
	private String configTag = null;
	private String sendQ = null;
	private String rcvQ = null;
	private String qKind = null;
	private String serviceId = null;
	private IPCActiveShare aShare = null;
	static ClassProperties props = null;
	private int writeCount = 0;
	final static int MAXKEYS = 500000;
	/**
	 * Each entry maps a key to itself. Because a seen key is removed and put back, it moves to the
	 * end, so the first entry is always the least recently seen one.
	 */
	LinkedHashMap<String, String> mTandemKeys = new LinkedHashMap<String, String>(MAXKEYS);
	public static HashMap<String, ActiveShareServiceTest1> activeShareServiceMap = new HashMap<String, ActiveShareServiceTest1>();
	
	private ActiveShareServiceTest1(String configTag) {
		this.configTag = configTag;
	}
	
	private void init() {
		props 		= new ClassProperties(getClass().getName(), configTag);
		sendQ 		= props.getProperty("sendQ", sendQ);
		rcvQ 		= props.getProperty("rcvQ", rcvQ); 
		qKind 		= props.getProperty("qKind", qKind);
		serviceId 	= props.getProperty("serviceId", serviceId);
		// Each early return leaves aShare null, and getInstance still caches the instance for this
		// tag.
		if (serviceId == null) {
			System.out.println("No Service Id ");
			return;
		}
		if (rcvQ == null) {
			System.out.println("No rcvQ Id ");
			return;
		}
		if (sendQ == null) {
			System.out.println("No sendQ Id ");
			return;
		}
		
		// Left-pad the service id with zeros to 8 characters.
		if (serviceId.length() < 8) {
			// For example, "123" is formatted as "     123" and becomes "00000123".
			serviceId = String.format("%8s", serviceId).replace(" ", "0");
		}
		
		this.aShare = new IPCActiveShare(this.sendQ, 0);
	}
	
	public static synchronized ActiveShareServiceTest1 getInstance(String configTag) {
		ActiveShareServiceTest1 ass = null;
		if ((ass = activeShareServiceMap.get(configTag)) == null) {
			ass = new ActiveShareServiceTest1(configTag);
			ass.init();
			activeShareServiceMap.put(configTag, ass);
		}
		return ass;
	}
	
	/**
	 * Works like putKey, but also writes key+info to the send queue whether or not the key was
	 * already present.
	 */
	public boolean isDupKey(String key, String info) {
		String input = key + info;
		synchronized (mTandemKeys) {
			String v = mTandemKeys.remove(key);
			if (v != null) {
				mTandemKeys.put(key, key);
				writeToSendQ(input.getBytes(), input.getBytes().length);
				return true;
			}
			else {
				if (mTandemKeys.size() > MAXKEYS) {
					mTandemKeys.remove(mTandemKeys.keySet().iterator().next());
				}
				mTandemKeys.put(key, key);
				writeToSendQ(input.getBytes(), input.getBytes().length);
				return false;
			}
		}
	}
	
	
	public boolean putKey(String key) {
		synchronized (mTandemKeys) {
			// Removing the key and putting it back refreshes its position in the insertion order.
			String v = mTandemKeys.remove(key);
			if (v != null) {
				mTandemKeys.put(key, key);
				return true;
			}
			else {
				// Eviction only happens once size exceeds MAXKEYS, so the map peaks at MAXKEYS+1
				// entries: one is evicted and then the new key is added.
				if (mTandemKeys.size() > MAXKEYS) {
					mTandemKeys.remove(mTandemKeys.keySet().iterator().next());
				}
				mTandemKeys.put(key, key);
				return false;
			}
		}
	}
	
	public int writeToSendQ(byte[] msg, int count) {
		// The buffer is the 8-byte id followed by count bytes of the message; a 20-byte message
		// gives 28 bytes.
		byte[] lastMsg = new byte[count + 8];
		System.arraycopy(serviceId.getBytes(), 0, lastMsg, 0, 8);
		System.arraycopy(msg, 0, lastMsg, 8, count);
		int	r = aShare.writeShare(lastMsg, 0, lastMsg.length, true, 1000);
		// writeCount goes up whatever writeShare returns.
		writeCount++;
		return r;
	}
	
	public void run() {
		// Both readers get the same qKind and serviceId, so messages this service wrote itself are
		// skipped on either queue.
		ActiveShareServiceReaderTest1 sendReader = new ActiveShareServiceReaderTest1(sendQ, qKind, serviceId, configTag);
		ActiveShareServiceReaderTest1 rcvReader = new ActiveShareServiceReaderTest1(rcvQ, qKind, serviceId, configTag);
		sendReader.start();
		rcvReader.start();
	}
}
