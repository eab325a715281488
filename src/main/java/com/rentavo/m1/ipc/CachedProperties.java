/*
 * Keeps a Properties table loaded from a file and reloads it whenever a stamp read from LiveStat
 * is newer than the one recorded at the last load. getProperty checks that stamp before each
 * lookup and calls refresh, which clears the table and reloads the file, retrying when load
 * rejects the content. save stores the table to the file, forces it to disk, then writes a new
 * stamp through LiveStat. getInstance lazily builds one shared instance, and main runs a writer
 * loop or a reader loop over one key.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.util.ClassProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

//DB캐쉬 관리용 클래스입니다. 
public class CachedProperties extends Properties{
    private static final long serialVersionUID = 1L;
    /**
     * Zero means never loaded; after a load it holds the stamp, or 1 when the stamp is 0, so the
     * both-zero case in getProperty fires only once.
     */
    long mLastModTime=0;
    String mPropFile = "";
    static CachedProperties global = null;
    public CachedProperties(String propFile){
	super();
	mPropFile = propFile;
    }
    public synchronized void refresh(){
	try {
	    long t = LiveStat.getInt(-1, 11104, 0);
	    System.out.println("DB캐시가 REFRESH 합니다. 키값갯수="+this.entrySet().size()+" heap time="+mLastModTime+" shm time="+t);
	    // the file may be rewritten concurrently; retry a few times on a malformed read
	    for(int i=0;i<10;i++){
		try{
		    // Clearing before every attempt keeps keys from a failed partial load out of the next
		    // try.
		    this.clear();
		    FileInputStream fin;
		    fin = new FileInputStream(mPropFile);
		    try {
			this.load(fin);
		    } finally {
			fin.close();
		    }
		    mLastModTime=t==0?1:t;
		    break;
		}catch(java.lang.IllegalArgumentException ex){
		    ex.printStackTrace(); 
		    System.out.println(this.getClass().getName()+" sync problem. retrying..."+(i+1));
		    try {
			Thread.sleep(10);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		}
	    }
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }
    @Override
    public synchronized String getProperty(String key){
	try {
	    long t=0;
	    t=LiveStat.getInt(-1, 11104, 0);
	    // && binds before ||: reload when nothing was loaded and the stamp is 0, or when the stamp
	    // exceeds the recorded one, e.g. recorded 500, stamp 501.
	    if(t==0&&mLastModTime==0 || mLastModTime<t){
		System.out.println("DB캐시 갱신이 필요합니다. heap time="+mLastModTime+" shm time="+t);
		this.refresh();
	    }
	    
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (Exception ex){
	    ex.printStackTrace();
	}
	// Calls super so the lookup does not re-enter this staleness check.
	return super.getProperty(key);
    }
    
    public synchronized boolean save(){
	Calendar cal = Calendar.getInstance();
	try {
	    FileOutputStream fos = new FileOutputStream(mPropFile);
	    System.out.println("DB캐시가 SAVE 합니다. 키값갯수="+this.entrySet().size());
	    this.store(fos, "Last Modified:"+cal.getTime().toString());
	    fos.flush();
	    // The file reaches disk before the new stamp is written, so a reader that sees the stamp
	    // reloads complete content.
	    fos.getFD().sync();
	    fos.close();
	    long oldt=0;
	    try {
		oldt = LiveStat.getInt(-1, 11104, 0);
		long newt = System.currentTimeMillis()/1000;
		// Keeps the stamp rising even within one second: old 1000, now 1000 gives 1001.
		if(oldt>=newt) newt = oldt+1;
		LiveStat.setInt(-1, 11106, 0, (int)newt);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    
	    return true;
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    return false;
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
    }

    public static synchronized CachedProperties getInstance(){
	if(global==null){
	    // The path comes from ClassProperties, falling back to ./cached.properties.
	    global = new CachedProperties(ClassProperties.global.getProperty("com.rentavo.m1.frwx.cachefile", "./cached.properties"));
	}
	return global;
    }
    
    public static void main(String[] args) {
	//java CachedProperties
	String key = "DBCACHE.TIME";
	if(args.length==0) {
	    System.out.println("Usage: CachedProperties [client|server]");
	    return;
	}
	// Any first argument other than "server" runs the reader loop.
	if(args[0].equals("server")){
	    CachedProperties cache = CachedProperties.getInstance();
	    String val = cache.getProperty(key);
	    System.out.println(new Date()+" "+key+"="+val);
	    while(true){
		try {
		    Thread.sleep(5000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		// Every five seconds the writer sets the key to the current date and saves.
		cache.setProperty(key, new Date().toString());
		cache.save();
		val = cache.getProperty(key);
		System.out.println(new Date()+" "+key+"="+val);
	    }
	}else{
	    CachedProperties cache = CachedProperties.getInstance();
	    String val = cache.getProperty(key);
	    System.out.println(new Date()+" "+key+"="+val);
	    while(true){
		try {
		    Thread.sleep(1000);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
		// Polls once a second; each lookup reloads if the stamp has advanced.
		val = cache.getProperty(key);
		System.out.println(new Date()+" "+key+"="+val);
	    }
	}
    }

}
