package com.rentavo.m1.frwx.xconn;

import java.util.Iterator;

/**
 * Holds registered targets and picks one per message by key name, or iterates those valid for a
 * message.
 */
public interface XSelector {
	
	public int addTarget( XTarget target );
	public XTarget selectFor( XMessage pXm, String keyName );
	public Iterator<XTarget> validTargetsFor( XMessage pXm );
	public Iterator<XTarget> validatedTargets();
	public Iterator<XTarget> targets();
	public int size();
	public void clear();
	
}
