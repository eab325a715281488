package com.rentavo.m1.frwx.xconn;

/**
 * Converts messages: initialize loads a definition string, and mapMessage reports success for each
 * message.
 */
public interface XMessageMapper {
	public boolean initialize( String mapperDef );
	public boolean mapMessage( XMessage pXm );
	public void endMessage( XMessage pXm );
}
