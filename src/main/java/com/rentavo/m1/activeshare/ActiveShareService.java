/*
 * Tracks, for each config tag, recently seen message keys from a local queue and one or more
 * remote queues, so a caller can tell whether a message was already handled elsewhere. getInstance
 * builds and caches the service. start reads the queue settings and launches one reader thread for
 * the local read queue and one for each remote queue. Each reader fills its own insertion-ordered
 * key map from its queue. writeLocal checks the local and remote maps, records the key locally,
 * and writes the message, prefixed with the service ID, to the local write queue.
 */
package com.rentavo.m1.activeshare;

import com.rentavo.m1.ipc.IPCActiveShare;
import com.rentavo.m1.util.ClassProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ActiveShareService {
	SharedDataHandler sdataHandler = null;
	private String configTag = null;
	private String localReadQ = "NOT-SPECIFIED";
	private String localWriteQ = "NOT-SPECIFIED";
	private String[] remoteQs = null;
	private String qKind = "00";
	
	
	private String serviceId = "NOT-SPECIFIED";
	/**
	 * The bytes written at the start of every outgoing record; the local reader compares those
	 * first 6 bytes, trimmed, with serviceId.
	 */
	private byte[] serviceIdbytes = null;


	private IPCActiveShare aShare4Write = null;
	private IPCActiveShare aShare4ReadLocal = null;
	private IPCActiveShare aShare4ReadRemote = null;
	private QueueReader localReader = null;
	private QueueReader remoteReader = null;
	private Logger log = null;

	private ArrayList<QueueReader> remoteQReaders = new ArrayList<QueueReader>();
	
	/**
	 * Shared by every instance; each start() replaces it with the properties for its own config
	 * tag.
	 */
	static ClassProperties props = null;
	
	/**
	 * A new key evicts the oldest only when the map size already exceeds this, so a map can reach
	 * MAXKEYS+1 entries.
	 */
	static final int MAXKEYS = 500000;

	public static  HashMap<String,ActiveShareService> activeShareServiceMap = new HashMap<String,ActiveShareService>();
	
	
	/**
	 * The key is the first 20 bytes, decoded with the platform default charset; input shorter than
	 * 20 bytes throws.
	 */
	public static class DefaultLsnrSharedDataHandler implements SharedDataHandler { 
		public String getKind() {
			return "00";
		}
		
		public  String getKey(byte[] readData) {
			return new String(readData, 0, 20);
		}
	}
	
	public static class DefaultXcnSharedDataHandler implements SharedDataHandler {
		public String getKind() {
			return "10";
		}
		
		public String getKey(byte[] readData) {
			byte[] keys = new byte[20];				
			System.arraycopy(readData, 0, keys, 0, 20);
			return new String(keys);
		}
		
	}
	
	/**
	 * Supplies the key that decides duplicates; readers pass their records with the 6-byte service
	 * ID prefix cut off.
	 */
	public interface SharedDataHandler {
		public String getKind();
		public String getKey(byte[] readData);
	}
	
	private ActiveShareService(String configTag, SharedDataHandler sdataHandler) {
		this.configTag = configTag;
		this.qKind = sdataHandler.getKind();		
		this.sdataHandler = sdataHandler;
	}
	
	/**
	 * Each failed check logs and returns before any queue is opened, leaving the writer and
	 * readers null; getInstance still caches the instance, so writeLocal then returns false and
	 * writeToLocalQ returns -1.
	 */
	private synchronized void start() {
		props = new ClassProperties(this.getClass().getName(),configTag);
		
		localReadQ = props.getProperty("localReadQ", localReadQ);
		localWriteQ = props.getProperty("localWriteQ", localWriteQ);
		remoteQs = props.getProperty("remoteQs", "").split(",");
		serviceId = props.getProperty("serviceId", serviceId);
		serviceIdbytes = serviceId.getBytes();
		
		log = Logger.getRootLogger();
		
		if (serviceId.equals("NOT-SPECIFIED")) {
			log.info("Service ID NOT-SPECIFIED..." +  getClass().getName() + "[" + configTag + "].serviceId= NotThing");
			return;
		}		
	
		if ( localReadQ.equals("NOT-SPECIFIED") || localReadQ.split("/").length != 2) {
			log.info("Local Q NOT-SPECIFIED..." + this.getClass().getName() + "[" + configTag + "].localReadQ= localQname/typeIndex");
			return;
		}
		
		if ( localWriteQ.equals("NOT-SPECIFIED") || localWriteQ.split("/").length != 2) {
			log.info("Local Q NOT-SPECIFIED..." + this.getClass().getName() + "[" + configTag + "].localWriteQ=  localQname/typeIndex");
			return;
		}
		
		
		
		// An empty property splits into one empty string, which fails the trim check; only the
		// first entry is checked here, the rest in the loop below.
		if (remoteQs.length < 1 || remoteQs[0].trim().equals("") || remoteQs[0].split("/").length != 2) {
			log.info("Remote Q NOT-SPECIFIED..." +  getClass().getName() + "[" + configTag + "].remoteQs= remotelQname/typeIndex");
			return;
		}
		
		
		aShare4Write = new IPCActiveShare(localWriteQ, 0);
		aShare4ReadLocal = new IPCActiveShare(localReadQ, 0);
		localReader = new QueueReader(aShare4ReadLocal);
		localReader.start();
		
		for(String remoteQ:remoteQs) {
			if ( remoteQ.split("/").length != 2 ) {
				log.info("Remote Q Name Fommat Uncorrected........QNAME/TypeIndex");
				// A malformed later entry stops the readers already started and returns, while the
				// writer stays open.
				stop();
				return;
			}
			String realQ = remoteQ.substring(0,remoteQ.lastIndexOf("/"));
			
			aShare4ReadRemote = new IPCActiveShare(remoteQ, 0);
			remoteReader = new QueueReader(aShare4ReadRemote);
			remoteQReaders.add(remoteReader);
			remoteReader.start();
		}
	}

	/**
	 * A later call with the same tag returns the cached instance and ignores the handler passed
	 * in.
	 */
	public static synchronized ActiveShareService getInstance(String configTag, SharedDataHandler sdataHandler) {
		ActiveShareService ass = activeShareServiceMap.get(configTag);
		
		if ( ass == null) {
			ass = new ActiveShareService(configTag, sdataHandler);
			ass.start();
			activeShareServiceMap.put(configTag, ass);
		} 
		return ass;
	}	
	
	/**
	 * Remote maps are locked one at a time in list order, while writeLocal still holds the local
	 * map; with no remote readers this returns false.
	 */
	public boolean checkRemote(byte[] localData) {
		String key = sdataHandler.getKey(localData);
		Iterator<QueueReader> itr = remoteQReaders.iterator();
		while(itr.hasNext()) {
			QueueReader qr = itr.next();
			
			synchronized (qr.tandemKeysMap) {
				if (qr.tandemKeysMap.get(key) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true for a duplicate, meaning the key is in the local map or in any remote map;
	 * either way the key is recorded locally with the current time and the message is written.
	 * Removing then re-putting moves the key to the end of insertion order, so the first key is
	 * the one untouched longest and the one evicted.
	 */
	public boolean writeLocal(byte[] localData) {
		String key = sdataHandler.getKey(localData);
		if (localReader == null) return false;
		synchronized (localReader.tandemKeysMap) {
			Long v = localReader.tandemKeysMap.remove(key); 
			if ( v != null || checkRemote(localData)) {
				localReader.tandemKeysMap.put(key, System.currentTimeMillis());
				writeToLocalQ(localData, localData.length);
				return true;
			}
			
			if ( localReader.tandemKeysMap.size() > MAXKEYS) {
				localReader.tandemKeysMap.remove(localReader.tandemKeysMap.keySet().iterator().next());
			}
			localReader.tandemKeysMap.put(key, System.currentTimeMillis());
			writeToLocalQ(localData, localData.length);
			return false;
		}
	}
	
	/**
	 * Called by the reader threads: same move-to-end and evict-oldest rule as writeLocal, without
	 * writing; true when the key was already present.
	 */
	public boolean putKey(String key,LinkedHashMap<String,Long> tandemKeysMap ) {
		synchronized(tandemKeysMap) {
			Long v = tandemKeysMap.remove(key);			
			if (v != null) {
				tandemKeysMap.put(key, System.currentTimeMillis());
				return true;
			} 		
		
			else {
				if ( tandemKeysMap.size() > MAXKEYS) {
					tandemKeysMap.remove(tandemKeysMap.keySet().iterator().next());
				}
				tandemKeysMap.put(key, System.currentTimeMillis());
				return false;
			}
		}
	}
	
	/**
	 * The record is count+6 bytes: six spaces overlaid with serviceIdbytes, then the message.
	 * Example: serviceId "AB" and a 10-byte message give 16 bytes, namely "AB", four spaces, then
	 * the message.
	 */
	public int writeToLocalQ(byte[] msg, int count) {
		if (aShare4Write == null) return -1;
		byte[] lastMsg = new byte[count + 6];
		Arrays.fill(lastMsg, 0, 6, (byte)0x20);
		System.arraycopy(serviceIdbytes, 0, lastMsg, 0, serviceIdbytes.length);
		System.arraycopy(msg, 0, lastMsg, 6, count);
		int r = aShare4Write.writeShare(lastMsg, 0, lastMsg.length, true, 1000);
		return r;
	}
	
	
	/**
	 * Readers check isStop only between reads, and each read has a timeout of 1000, so each join
	 * can wait about that long.
	 */
	public synchronized void stop() {
		if ( !localReader.isStop ) {
			localReader.isStop = true;
			try {
				localReader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		for (int i=0;i<remoteQReaders.size();i++) {
			if ( !remoteQReaders.get(i).isStop ) {
				remoteQReaders.get(i).isStop = true;
				try {
					remoteQReaders.get(i).join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class QueueReader extends Thread {
		IPCActiveShare atvShare4Read = null;
		LinkedHashMap<String,Long> tandemKeysMap = new LinkedHashMap<String,Long>(MAXKEYS);

		volatile boolean isStop = false;
		
		QueueReader(IPCActiveShare atvShare) {
			this.atvShare4Read = atvShare;
			this.setName(configTag);
			this.setDaemon(true);
		}

		/**
		 * For the local reader only, a record whose first 6 bytes, trimmed, equal serviceId is
		 * this service's own write and is reported as -1, so run skips it.
		 */
		int readExtern(byte[] payload) {
			int r = atvShare4Read.readShareNext(payload, 0, payload.length,1000);
			if (atvShare4Read == aShare4ReadLocal) {
				
				if(serviceId.equals(new String(payload,0,6).trim())) {					
					r = -1;
				}

			}	
			return r;
		}

		public void run() {			
			
			String key = "";
	
			byte[] payload = new byte[1028];

			while(!isStop) {
				
				int readResult = readExtern(payload);
				if ( readResult < 0) continue;

				// The key is taken from byte 6 of the fixed 1028-byte buffer, past the service ID
				// prefix.
				key = sdataHandler.getKey(Arrays.copyOfRange(payload, 6, payload.length));
				if (putKey(key,tandemKeysMap)) {	
					continue;
				}
				
			}
			return;
		}
		
	}

}
