/*
 * Accepts and discards every message: writable is always true, and every write, commit, rollback,
 * open, close, counter, ratio and stat call returns 0 with no side effects. The name reads "void"
 * until init replaces it with the given tag.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;

public class VoidTarget implements XTarget {
    String name = "void";

    public boolean writable(byte[] msg) {
        return true;
    }
    public boolean aliveStatChanged() {
        return false;
    }
    public long getCounter(int keyIndex) {
        return 0;
    }
    public long setCounter(int keyIndex, long value) {
        return 0;
    }
    public long getRatio(int keyIndex) {
        return 0;
    }
    public long setRatio(int keyIndex, long ratio) {
        return 0;
    }
    /**
     * Returning 0 reports success to callers even though nothing is sent.
     */
    public int writeMark(XMessage msg, int timeoutMillis) {
        return 0;
    }
    public int writeCommit() {
        return 0;
    }
    public int writeRollback() {
        return 0;
    }
    public int getTimeout() {
        return 0;
    }
    public int writeOne(XMessage msg, int timeoutMillis) {
        return 0;
    }
    public int open(int timeoutMillis) {
        return 0;
    }
    public int close() {
        return 0;
    }
    public void init(String nameTag) {
    	this.name = nameTag;
    }
    
    public int stat() {
        return 0;
    }

    public String getName() {
        return name;
    }
}
/* end of com.rentavo.m1.frwx.xconn.target.VoidTarget */
