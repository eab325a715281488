/*
 * Keeps a process-wide set of named property caches, each one backed by its own properties file on
 * disk. A writer fills a cache from an SQL query through storeCache, but only when a fingerprint
 * of the rows differs from the stored one; it then writes a temp file and renames it over the
 * target. Readers call getProperty, which reloads the whole file when its modification time is
 * newer than the last load, and which, for a missing key, falls back to a per-key "get" query
 * stored inside the cache itself. The table contents, mLastModTime and mLastModTimeAccessTime are
 * shared state, and every public instance method of SimpleCachedProperties is synchronized on the
 * cache. main runs a writer or a reader loop against one cache name.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CachedPropertiesEx {
	private static final long serialVersionUID = 2L; 
	
	/**
	 * Maps a cache name to its cache; the synchronized wrapper covers single calls, and
	 * getCachedProperties is itself synchronized so its check-then-put runs as one step.
	 */
	Map<String, SimpleCachedProperties> cprops = Collections.synchronizedMap(new HashMap<String, SimpleCachedProperties>());
	
	static CachedPropertiesEx globalEx = null;
	/**
	 * Lazily creates the shared instance; the class-level lock keeps two first callers from
	 * creating two registries.
	 */
	public static synchronized CachedPropertiesEx getInstance() {
		if (globalEx == null) {
			globalEx = new CachedPropertiesEx();			
		}
		return globalEx;
	}
	
	/**
	 * Returns the registered cache, or creates one, registers it and loads it through refresh(0),
	 * which forces a file-time lookup; a missing file leaves the new cache empty. A null name
	 * returns null and registers nothing.
	 */
	public synchronized SimpleCachedProperties getCachedProperties(String cacheName) {
		if (cacheName == null) return null;
		
		if (cprops.containsKey(cacheName)) {
			return cprops.get(cacheName);
		}
		
		SimpleCachedProperties cprop = new SimpleCachedProperties(cacheName);
		cprops.put(cacheName, cprop);
		cprop.refresh(0);
		return cprop;
	}
	
	/**
	 * Passing true makes each cache read the file time now instead of reusing the value cached
	 * within the reload interval.
	 */
	public synchronized void refreshAll() {
		for (SimpleCachedProperties cprop: cprops.values()) {
			cprop.refreshIfNeed(true);
		}		
	}
	
	/**
	 * An empty cache name returns null without creating a cache; otherwise the lookup may reload
	 * the file or query the database.
	 */
	public String getProperty(String cacheName, String key) {
		String r = null;
		if (!cacheName.equals("")) {
			SimpleCachedProperties scprop = getCachedProperties(cacheName);
			if (scprop != null) {
				return scprop.getProperty(key);
			} else {
				return null;
			}
		}
		return r;
	}
	
	public static class SimpleCachedProperties  extends Properties {
		private static final long serialVersionUID = 3L;
		
		/**
		 * File time of the last successful load: 0 means never loaded, and 1 means loaded while
		 * the file time could not be read.
		 */
		long mLastModTime = 0;	
		/**
		 * Wall-clock time of the last real lastModified() call, used to throttle file checks to
		 * once per mReloadInterval.
		 */
		long mLastModTimeAccessTime = 0;
		long mReloadInterval = 10000; // 파일시스템 확인은 10초 단위로 제한 ..
		
		String mPropFile = "";
		/**
		 * save() writes here first and then renames this file over mPropFile, so the target is
		 * replaced in one step rather than rewritten in place.
		 */
		String mPropTmpFile = "";
		String mCacheName = "";
		
		Logger logger = Logger.getRootLogger();
		
//		format
//		CACHE_NAME.getQuery
//		CACHE_NAME.dbTag
//		CACHE_NAME.valueType:json{json, text}
		
		public SimpleCachedProperties(String cacheName) {
			mCacheName = cacheName;
		
			// The file path comes from property com.rentavo.m1.frwx.cachefile.<name> if set.
			// Otherwise it is $M1_DATA, then $M1_HOME, then ".", followed by
			// /dbcache/dbcache.<name>.properties.
			String tag = "." + cacheName;
			String cachefileTag = "com.rentavo.m1.frwx.cachefile" + tag;    
		    String m1DataDirStr = System.getenv("M1_DATA");
		    
		    if (m1DataDirStr == null) 
		    {
		    	m1DataDirStr = System.getenv("M1_HOME");
		    	if (m1DataDirStr == null) {
		    		m1DataDirStr = ".";            // 환경변수도 아무것도 읽을수 없다면 현재 디렉토리..
		    	}
		    }
		    
		    // Example: with M1_DATA=/data and cache name "users", the default path becomes
		    // /data/dbcache/dbcache.users.properties.
		    m1DataDirStr += "/dbcache/dbcache" + tag + ".properties";
		    mPropFile = ClassProperties.global.getProperty(cachefileTag, m1DataDirStr);
		    
		    File f  = new File(mPropFile);
		    // The parent directory is created up front so that save() can open the temp file next
		    // to the target.
		    if (!f.exists()) {
		    	File dir = new File(f.getParent());
		    	dir.mkdirs(); // create dir if not exists
		    }
		    
		    mPropTmpFile = mPropFile + ".tmp";
	     }
		
		/**
		 * obj is either a Map holding "sql" plus optional "get" and "db", or any object whose
		 * toString() is the SQL. Returns 1 when the rows changed and the file was saved, 0 when
		 * nothing changed, -1 on a database error (the file is left as it was), and -2 when saving
		 * failed.
		 */
		public synchronized int storeCache(Object obj, String valueType, long backupSizeChange) {
			int changed = 0;
		    int errorCount = 0; 
		    
		    String sql = "";
		    String getQuery = "";
		    String dbTag = "";
		    
		    if (obj instanceof Map) {
		    	Map hVal = (Map) obj;
		    	sql = hVal.get("sql").toString();
		    	
		    	getQuery = (hVal.get("get") == null) ? "" : hVal.get("get").toString();
		    	dbTag = (hVal.get("db") == null) ? "" : hVal.get("db").toString();
		    }  else {
		    	sql = obj.toString();
		    }
		    
		    try {
				// On a change the query runs twice: once to compute the fingerprint and once to
				// rebuild the entries.
				boolean bKey = refreshPropertyByQuery(sql, getQuery, dbTag, valueType);
				
				if (bKey) {
					if (logger != null) logger.info(" DB캐시 변경됨....(" + mCacheName + ")");
					changed++;
				}
			
			} catch (SQLException e) {
				// DB에러가 있는 경우 알림.
				IPCAlert.alertWithInterval(mCacheName, "DB캐시 업데이트 중 DB오류 감지 [" + e.getMessage() + "]");
				errorCount++;
			}
			
			
			// Returning before save() keeps the previous file on disk after a failed query.
			if (errorCount > 0){
				if (logger != null) logger.error(" DB캐시 변경 확인 중 DB 오류 발생으로 캐시파일 업데이트 취소함.");
				return -1;
			}
			
			if (changed > 0) {					
				if (save(backupSizeChange)){
					if (logger != null) logger.info("캐시파일 저장.완료");
					return changed;
				}
				else {
					if (logger != null) logger.error("캐시파일 저장 중 실패.");
					return -2;
				}
			} else {
				if (logger != null) logger.info(" DB캐시 변경 없음." + new Date());
			}	
			
			return 0;
		}
		
		/**
		 * Unless forced, a check made within mReloadInterval returns mLastModTime, which is the
		 * time of the last load, so refreshIfNeed sees no change. Example: last check at 100000 ms
		 * and a call at 105000 gives 100000 >= 95000, so the disk is not touched.
		 * File.lastModified() returns 0 for a missing file.
		 */
		private long getLastModifiedFileTime(boolean forceCheckFileTime) {
			long t = 0;
			if (!forceCheckFileTime) {
				if ((mLastModTimeAccessTime != 0) && (mLastModTimeAccessTime >= System.currentTimeMillis() - mReloadInterval)) {
					return mLastModTime; 
				}
			}
			
			File f = new File(mPropFile);
			try {
				t = f.lastModified();
				mLastModTimeAccessTime = System.currentTimeMillis();
			} catch (Exception e) {
				e.printStackTrace();
			}		
			return t;
		}
		
	    private synchronized void refresh(long fileTime)
	    {
	        try
	        {
	        	if (fileTime == 0) {
	        		fileTime = getLastModifiedFileTime(true);
	        	}
	        	
	        	if (logger != null) logger.info(mCacheName + " DB캐시가 REFRESH 합니다. 키값갯수=" + entrySet().size() + " heap time=" + mLastModTime + " file time=" + fileTime);
	        	for (int i = 0; i < 10; i++) {
		            try {
		            	// Because the clear runs before the file is opened, a missing file ends in
		            	// the FileNotFoundException branch with an empty table and mLastModTime
		            	// unchanged.
		            	clear();
		            	FileInputStream fin = new FileInputStream(mPropFile);
		            	try {
		            		load(fin);
		            	} finally {
		            		fin.close();
		            	}
		            	
		            	mLastModTime =(fileTime == 0) ? 1 : fileTime; // 파일시간을 얻지 못한 경우 1로 설정.
		            	break;		
		            	
		            } catch (IllegalArgumentException ex) {
		            	ex.printStackTrace();
		            	if (logger != null) logger.info(this.getClass().getName() + " " + "sync problem. retrying..." + (i+1));
		            	try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} // sleep 10ms;	            	
		            } 
	        	}
	        }
	        catch (FileNotFoundException e)
	        {
	            // just return empty properties
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
			
	    }
	    
	    @Override
	    public synchronized String getProperty(String key, String defaultValue)
	    {
	        // Goes through the refreshing getProperty(key), so the default is used only after the
	        // reload and the database fallback have both come up empty.
	        String val = getProperty(key);
	        return(val == null) ? defaultValue : val;
	    }
	    
	    /**
	     * Reads the in-memory table directly; this is used for metadata keys so that reading them
	     * cannot trigger a reload or a DB lookup.
	     */
	    private String getPropertyWithoutRefresh(String key, String defaultValue)
	    {
	        String val = super.getProperty(key);
	        return(val == null) ? defaultValue : val;
	    }	 
	    
	    		    
	    public synchronized void refreshIfNeed(boolean forceCheckFileTime)
	    {	
	    	long t = getLastModifiedFileTime(forceCheckFileTime);
	        try
	        {
	        	// && binds tighter than ||: reload when the file time and the load time are both
	        	// 0, or when the file is newer. Example: mLastModTime=1700 and t=1800 reloads and
	        	// records 1800.
	        	if ((t == 0) && (mLastModTime == 0) || (mLastModTime < t)) {
	        		if (logger != null)  logger.info("DB캐시 갱신이 필요합니다. heap time=" + mLastModTime + " file time=" + t);
	        		refresh(t);
	        	}
	        }
	        catch (Exception ex)
	        {
	            // Reload errors are only printed; the caller keeps whatever the table holds.
	            ex.printStackTrace();
	        }   	    	
	    }
	    
	    
	    /**
	     * Refresh the value associated with key, if needed
	     */
	    @Override
	    public synchronized  String getProperty(String key)
	    {
	    	String r = null;
	    	// The first check is throttled; only a miss forces a fresh file-time check, so every
	    	// miss touches the filesystem once.
	    	refreshIfNeed(false);
	    	r = super.getProperty(key);    

	    	if (r == null) {
	    		refreshIfNeed(true);
	    		r = super.getProperty(key);
	    	}
	    	
			if (r == null) {
				// The get query and db tag are entries written by updatePropertyByQuery, so this
				// fallback works only on a file produced by storeCache with a "get" entry.
				String getQuery = getPropertyWithoutRefresh(mCacheName + ".getQuery", "");
				String dbTag =  getPropertyWithoutRefresh(mCacheName + ".dbTag", "");
	    		// DB로 조회시도해 본다.
				if (!getQuery.isEmpty()) {
					// getOne stores the fetched value in the in-memory table only, so later hits
					// come from memory until the next reload clears the table.
					r = getOne(key, getQuery, dbTag, getValueType());
				}
		    }
			
	    	return r;
	    }
	    
	    
	    /**
	     * Builds a copy of the current table without reloading. In json mode every value,
	     * including metadata entries such as "<name>.sql", goes through JSONValue.parse.
	     */
	    public synchronized Map<String, Object> getHashMap() {
	    	HashMap<String, Object> map = new HashMap<String, Object>(); 
	    	
	    	String valueType =  getValueType();
	    	boolean isJson = valueType.equalsIgnoreCase("json");	
	    	Enumeration<?> en = propertyNames();
			while (en.hasMoreElements()) {
				String name = (String) en.nextElement();
				String value = super.getProperty(name);
				
				if (isJson) {
					Object obj = JSONValue.parse(value);
					map.put(name, obj);
				} else {
					map.put(name, value);
				}
			}
		

	    	return map;
	    }
	    
	    public synchronized String getValueType() {
	    	// An empty result means the values are plain text rather than json.
	    	return getPropertyWithoutRefresh(mCacheName + ".valueType", "");
	    }
	    
	    private boolean save(long backupSizeChange) {
	    	boolean saved = false;
	    	Calendar cal = Calendar.getInstance();
	    	 	    	
            try
            {
            	FileOutputStream fos = new FileOutputStream(mPropTmpFile);
            	
    			if (logger != null) logger.info("DB캐시가 SAVE 합니다. 키값갯수=" + entrySet().size()); 
            	store(fos, "Last Modified:" + cal.getTime().toString());
            	
				fos.flush();
				// Flushing and syncing the file descriptor puts the bytes on disk before the
				// rename makes them visible under the target name.
				fos.getFD().sync();
				fos.close();
				
				File ftmp = new File(mPropTmpFile);
				File ftarget = new File(mPropFile);
				
				// A backup is made only when the new file is smaller than the old one by more than
				// backupSizeChange bytes. Example: old 50000, new 30000 and a threshold of 10000
				// give a difference of 20000 > 10000, so the old file is copied to
				// mPropFile.<timestamp> and an alert is raised. A file that grew never triggers
				// this, and a value of 0 or less turns the check off.
				if (backupSizeChange > 0) {
					// 적용전에 구 파일 백업.
					if (ftarget.exists()) {
						long fsize_diff = ftarget.length() - ftmp.length();
						if (fsize_diff > backupSizeChange) {
							File fbackup = new File(mPropFile + "." + TimeTool.ymdhms());
							if (logger != null) logger.info("DB캐시 파일 백업: " + fbackup.getPath());
							if (!copyFile(ftarget, fbackup)) {
								if (logger != null) logger.error("DB캐시 파일 백업 실패: " + fbackup.getPath());
							}
							
							String sms = "[" + mCacheName + "] 업데이트된 캐시 파일 사이즈가 기존 캐시 파일보다 " + fsize_diff + "만큼 적습니다.";
							IPCAlert.alert(mCacheName,  "FILESIZE", 1,  sms, "", "");
							
						}
					
					}
				}
				
				// renameTo is tried up to 10 times, 10 ms apart; if every try fails, false is
				// returned and the temp file stays in place.
				for (int i = 0; i < 10; i++) {
					try {
						saved = ftmp.renameTo(ftarget);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (saved) break;
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
	    	
	    	return saved;
	    }
	    
	    /**
	     * Copies in 1 KB chunks and returns false on any I/O error. The streams are set to null
	     * after closing so the finally block does not close them again.
	     */
	    private boolean copyFile(File fSource, File fTarget) {
	    	FileInputStream fi = null;
	    	FileOutputStream fo = null;
	    	try {
			    fi = new FileInputStream(fSource);
			    fo = new FileOutputStream(fTarget);
				
				byte[] buf = new byte[1024];
				int sz = 0;
				while ((sz = fi.read(buf)) > 0) {
					fo.write(buf, 0, sz);
				}
				
				fi.close();
				fi = null;
				
				fo.close();
				fo = null;
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
	    		return false;
	    	} finally {
	    		if (fi != null) try {fi.close(); } catch (IOException e) {e.printStackTrace();} 
	    		if (fo != null) try {fo.close(); } catch (IOException e) {e.printStackTrace();} 	
	    	}
	    			
			return true;
	    }
	    
	    
	    /**
	     * Removes every entry whose key starts with the prefix; for example, "users." removes
	     * "users.sql" and "users.hash". Removal goes through the iterator so the ongoing iteration
	     * stays valid.
	     */
	    private void clearNameSet(String nameset) {
	    	// Remove from HashMap.
	    	for (Iterator<Map.Entry<Object, Object>> itr = entrySet().iterator(); itr.hasNext();) {
	    		Map.Entry<Object, Object> e = itr.next();
	    		String key = e.getKey().toString();
	    		if (key.startsWith(nameset)) {
	    			itr.remove();
	    		}
	    	}    	
	    }
	    
	    private void updatePropertyByQuery(String sql, String getQuery, String dbTag, String valueType) throws SQLException {
	    	Connection conn = null;
	        Statement	stmt = null;
	        ResultSet	rs = null;
	                
	        String key = "";

	        String oldHash = getPropertyWithoutRefresh(mCacheName + ".hash", "");
	        
	        // Metadata entries are cleared along with the data and written back once the rows are
	        // read.
	        clear();
	        try {
				conn = SMSConnectionFactory.getConnectionEx(dbTag);
	            stmt = conn.createStatement();
	            rs = stmt.executeQuery(sql);
	            
	            ResultSetMetaData meta = rs.getMetaData();
	            // Column 1 is the key. With two columns each row becomes key=value; with more,
	            // each row becomes key.COLUMN=value, so a row ("7","a","b") under columns
	            // id,name,phone gives 7.name=a and 7.phone=b. In json mode each row instead
	            // becomes key={"name":"a","phone":"b"}.
	            boolean oneValueMode = meta.getColumnCount() == 2;
	            String newHashStr = "";
	            
	            Map<String, String> jsonMap = null;
        		if (valueType.equalsIgnoreCase("json")) {
	                jsonMap = new LinkedHashMap<String, String>();
	            }
	            
	        	while (rs.next()) {	        	   
	        		key = rs.getString(1);
	        		// Chained fingerprint: the row key and the hashCode of each column's text are
	        		// appended, then the text is replaced by its own hashCode. Row order and
	        		// values therefore both change the result, and a null column hashes as "null".
	        		newHashStr += key + "|";
	        		
	        		for (int c = 2; c <= meta.getColumnCount(); c++) {
	        			newHashStr += ("" + rs.getString(c)).hashCode() + "|";
		        		if (jsonMap != null) {
		        			jsonMap.put(meta.getColumnName(c), nvl(rs.getString(c)));
		        		} else {
		        			if (oneValueMode) {
		        				setProperty(key, nvl(rs.getString(c)));
		        				if (logger != null)  logger.debug(key + "=" + nvl(rs.getString(c)));
		        			} else {
		        				setProperty(key + "." + meta.getColumnName(c), nvl(rs.getString(c)));
		        				if (logger != null) logger.debug(key + "." + meta.getColumnName(c) + "=" + nvl(rs.getString(c)));	        	        			
		        			}
		        		}	    
	        		}
	        		
		        	newHashStr = ("" + newHashStr.hashCode());
	            	if (jsonMap != null) {
	            		String jsonStr = JSONObject.toJSONString(jsonMap);
	            		setProperty(key, jsonStr);
	            		if (logger != null) logger.debug(key + "=" + jsonStr);
	            		jsonMap.clear();
	            	}
	        	}
	           
	        	// Same formula as checkPropertyByQuery, so the next check finds an equal hash. An
	        	// empty result gives "0", which matches the default that the check uses when no
	        	// hash is stored.
	        	String hash =  "" + newHashStr.hashCode(); 
	        	setProperty(mCacheName + ".hash", hash);
	        	setProperty(mCacheName + ".sql", sql);	   
	        	setProperty(mCacheName + ".getQuery", getQuery);
	        	setProperty(mCacheName + ".dbTag", dbTag);	   
	        	setProperty(mCacheName + ".valueType", valueType);	   
	        	if (logger != null) logger.info("UPDATE CACHE " + mCacheName + ".hash=" + hash + " <-- " + oldHash);
	        		        	
	        	// Closed explicitly and set to null so that the finally block skips them.
	        	rs.close();
	        	rs = null;
	            stmt.close();
	        	stmt = null;
	        	conn.close();
				conn= null;
	        } catch (SQLException e) {
				e.printStackTrace();
				// The entries were cleared above: the saved file is loaded again, and the
				// rethrow makes storeCache return -1 and keep that file.
				refresh(0);
				throw e;
	        } finally {
	        	if (rs != null) try {rs.close();} catch (SQLException e) {e.printStackTrace();}
	        	if (stmt != null) try {stmt.close();} catch (SQLException e) {e.printStackTrace();}
	        	if (conn != null) try {conn.close();} catch (SQLException e) {e.printStackTrace();}
	        }
	    }

	    private boolean refreshPropertyByQuery(String sql, String getQuery, String dbTag, String valueType) throws SQLException { 
	    	// The full rebuild runs only when the fingerprint differs from the stored
	    	// "<name>.hash".
	    	if (checkPropertyByQuery(sql, dbTag)) {
	    		updatePropertyByQuery(sql, getQuery, dbTag, valueType);
	    		return true;
	    	}
			return false;
	    }
	    
		/**
		 * Reads every row only to compute the fingerprint and leaves the table untouched. On an
		 * error the SQL is logged and the exception is rethrown to storeCache.
		 */
		private boolean checkPropertyByQuery(String sql, String dbTag) throws SQLException 	{
			boolean bChanged = false;
	        Connection conn = null;
	        Statement	stmt = null;
	        ResultSet	rs = null;
	        String key = "";
	        String newHashStr = "";
	        
	        String oldHash = getPropertyWithoutRefresh(mCacheName + ".hash", "0");
	        
	        try {
				conn = SMSConnectionFactory.getConnectionEx(dbTag);
	            stmt = conn.createStatement();
	            rs = stmt.executeQuery(sql);
	           
	            ResultSetMetaData meta = rs.getMetaData();
	            
     	        while (rs.next()) {	        		        		
	        		key = rs.getString(1);
	        		newHashStr += key + "|";
	        		for (int c = 2; c <= meta.getColumnCount(); c++) {
	        			newHashStr += ("" + rs.getString(c)).hashCode() + "|";
	        		}
	        		newHashStr = ("" + newHashStr.hashCode());
	            }
                	  
                String hash =  "" + newHashStr.hashCode();
                
                if (! hash.equals(oldHash)) {
        			if (logger != null) logger.info(mCacheName + " 설정 변경. " + hash + " != " + oldHash);
        			bChanged = true;
                }
	            
	            rs.close();
	            rs = null;
	            stmt.close();
        		stmt = null;
        		conn.close();
				conn= null;
				return bChanged;  
				
	        } catch (SQLException e) {
				e.printStackTrace();	
				if (logger != null) logger.error(sql);
				throw e;
	        } finally {
	        	if (rs != null) try {rs.close();} catch (SQLException e) {e.printStackTrace();}
	        	if (stmt != null) try {stmt.close();} catch (SQLException e) {e.printStackTrace();}
	        	if (conn != null) try {conn.close();} catch (SQLException e) {e.printStackTrace();}
	        }
		}
		
		private String getOne(String key, String sql, String dbTag, String valueType) {
	    	Connection conn = null;
	        PreparedStatement	pstmt = null;
	        ResultSet	rs = null;
	  
	        try {
				conn = SMSConnectionFactory.getConnectionEx(dbTag);
	            pstmt = conn.prepareStatement(sql);
	            // The key is bound to every ? parameter; for example, "... where k=? or alias=?"
	            // gets the key twice.
	            int param_count = pstmt.getParameterMetaData().getParameterCount();
	            for (int pindex = 1; pindex <= param_count; pindex++) {
	            	pstmt.setString(pindex, key);
	            }
	           
	            rs = pstmt.executeQuery();
	            ResultSetMetaData meta = rs.getMetaData();
	            // Unlike the bulk query, there is no key column here: plain text needs exactly one
	            // column, while json builds an object from all columns. Only the first row is
	            // used.
	            boolean oneValueMode = meta.getColumnCount() == 1;
	            
	            Map<String, String> jsonMap = null;
        		if (valueType.equalsIgnoreCase("json")) {
	                jsonMap = new LinkedHashMap<String, String>();
	            }
	            
        		if ((jsonMap == null) && (!oneValueMode)) {
        			if (logger != null) logger.error("json type이 아닌 get query는 1개의 컬럼만 허용합니다. SQL:" + sql);
	            	return null;
        		}
        		
        		if (rs.next()) {
        			for (int c = 1; c <= meta.getColumnCount(); c++) {
			        		if (jsonMap != null) {
		        			jsonMap.put(meta.getColumnName(c), nvl(rs.getString(c)));
		        		} else {		        		
		        			setProperty(key, nvl(rs.getString(c)));
		        			if (logger != null) logger.debug(key + "=" + nvl(rs.getString(c)));	   
		        		}       			
        			}
        			
        			if (jsonMap != null) {
	            		String jsonStr = JSONObject.toJSONString(jsonMap);
	            		setProperty(key, jsonStr);
	            		if (logger != null) logger.debug(key + "=" + jsonStr);
	            		jsonMap.clear();
	            	}
        		}
	            
	            rs.close();
	            rs = null;
	            pstmt.close();
        		pstmt = null;
        		conn.close();
				conn= null;
	        } catch (Exception e) {
				e.printStackTrace();	
				if (logger != null) logger.error(sql);
				return null;
	        } finally {
	        	if (rs != null) try {rs.close();} catch (SQLException e) {e.printStackTrace();}
	        	if (pstmt != null) try {pstmt.close();} catch (SQLException e) {e.printStackTrace();}
	        	if (conn != null) try {conn.close();} catch (SQLException e) {e.printStackTrace();}
	        }	
	      
	        // Reads back what was just stored; when no row matched this returns null, unless the
	        // key already had a value.
	        return super.getProperty(key);
		}
		
		/**
		 * Turns a null column into an empty string, because setProperty, which is backed by
		 * Hashtable, throws on a null value.
		 */
		private String nvl(String v) {
			return nvl(v, "");
		}
		private String nvl(String v, String defaultval) {
			return (v == null) ? defaultval : v;
		}
		
	}
	
    /**
     * "server" writes the current time under DBCACHE.TIME every 5 s through save(0), with no
     * backup check. "client" polls that key, or args[2], every second, so the file reload can be
     * observed across processes using the same cache name.
     */
    public static void main(String[] args) {

    	String key = "DBCACHE.TIME";
    	if (args.length < 2) {
    		System.out.println("Usage: CachedPropertiesEx cacheName {client|server}");
    		return;
    	}
    	
    	if (args[1].equals("server")) {
        	CachedPropertiesEx cache = CachedPropertiesEx.getInstance();
        	String cacheName = args[0];
        	SimpleCachedProperties cprop = cache.getCachedProperties(cacheName);
        	String val = cprop.getProperty(key);
        	System.out.println(new Date() + " " + key + "=" + val);
        	
    		for (int i = 0; ; i++) {
    			try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			cprop.setProperty(key, new Date().toString());
    			cprop.save(0);
    			val = cprop.getProperty(key);
    			System.out.println(new Date() + " " + key + "=" + val);
    		}
    	} else {
        	CachedPropertiesEx cache = CachedPropertiesEx.getInstance();
        	String cacheName = args[0];
        	SimpleCachedProperties cprop = cache.getCachedProperties(cacheName);
        	
        	if (args.length >= 3) {
        		key = args[2];
        	}
        	
        	for (;;) {
	        	String val = cprop.getProperty(key);
	        	System.out.println(new Date() + " " + key + "=" + val);
	        	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}    		
    	}

    }

    /**
     * Polls a key every millisecond through the shared registry and prints the value only when it
     * differs from the previous one.
     */
    private static class TestThread extends Thread implements Runnable {
    	String cacheName;
    	String key;
    	String oldValue;
    	
    	public TestThread(String cacheName, String key) { 
       		this.cacheName = cacheName;
    		this.key = key;
    	}
    	
    	@Override
    	public void run() {

        	CachedPropertiesEx cache = CachedPropertiesEx.getInstance();
        	                	
        	SimpleCachedProperties cprop = cache.getCachedProperties(cacheName);

        	while(true) {
	        	String val = cprop.getProperty(key);
	        	
	        	if (! val.equals(oldValue)) {
	        		System.out.println(new Date() + " " + key + "=" + val);
	        		oldValue = val;
	        	}	        	
	        	
	        	try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}    				
    		}    		
    	}

    }
}
