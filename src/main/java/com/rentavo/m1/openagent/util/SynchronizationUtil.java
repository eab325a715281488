/*
 * Keeps one ReentrantLock per string key, created on first use and never removed, so threads can
 * wait a bounded time for a key and release it; a separate map, guarded by its own monitor, lets
 * threads share objects by key.
 */
package com.rentavo.m1.openagent.util;

import com.rentavo.m1.openagent.log.DelegateLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SynchronizationUtil {

	private static final Logger logger = new DelegateLogger(Logger.getLogger(SynchronizationUtil.class));
	
	private final Map<String, Lock> lockMap = new ConcurrentHashMap<String, Lock>();	
	private final Map<String, Object> sharedMap = new HashMap<String, Object>();
	
	public boolean tryLockMills(String key, long time) {
		// Re-checking inside the lockMap monitor makes racing threads on a new key share one lock
		// instead of each installing its own.
		if(lockMap.get(key) == null) {
			synchronized (lockMap) {
				if(lockMap.get(key) == null) {
					lockMap.put(key, new ReentrantLock());
				}
			}
		}
		
		try {
			// Gives false on timeout; with zero or negative time it does not wait.
			boolean isLocked = lockMap.get(key).tryLock(time, TimeUnit.MILLISECONDS);
			if(isLocked) {
				logger.debug("key(" + key + ") tryLockMillis(" + time + ") 성공");
			} else {
				logger.error("key(" + key + ") tryLockMillis(" + time + ") 실패");
			}
			return isLocked;
		} catch (InterruptedException e) {
			logger.error("key(" + key + ") tryLockMillis(" + time + ") 실패");
			logger.error(e);
			return false;
		}
	}
	
	public void unlock(String key) {
		try {
			// Each successful tryLockMills needs one unlock; a never-locked key throws
			// NullPointerException, logged below.
			lockMap.get(key).unlock();
			logger.info("key(" + key + ") unlock 성공");
		} catch(IllegalMonitorStateException e) {
			// lock not held by the current thread; ignored
		} catch(Exception e) {
			logger.error("key(" + key + ") unlock 실패");
			logger.error(e);
		}
	}
	
	public void unlockAll() {
		// Each lock is released once, and only if the calling thread holds it.
		for(String key : lockMap.keySet()) {
			unlock(key);
		}
	}
	
	public Object getSharedMap(String key) {
		// HashMap is not thread-safe, so reads and writes both synchronize on it.
		synchronized (sharedMap) {
			return sharedMap.get(key);
		}
	}
	
	public void setSharedMap(String key, Object object) {
		synchronized (sharedMap) {
			sharedMap.put(key, object);
		}
	}
}
