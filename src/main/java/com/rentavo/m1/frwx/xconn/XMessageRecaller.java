package com.rentavo.m1.frwx.xconn;

/**
 * Maps a message for a named recall type and lists target names.
 */
public interface XMessageRecaller {
	public boolean hasImplemented();
	public boolean mapRecallMessage( String recallType, XMessage pXm );
	public String[] mapTargets();
}
