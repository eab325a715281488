/*
 * Contract for the converters that MessageConverter loads by name: encode methods build a message
 * body for each kind, with MMS also taking image names, and decode methods strip that body's
 * wrapper markup.
 */
package com.rentavo.m1.msggen.test;

import java.util.Vector;

public interface SndViaConverter {
	public String getMMSContents(Vector imgVec,String Contents);
	public String getLMSContents(String Contents);
	public String getSMSContents(String Contents);
	
	public String getDecodeMMSContents(String Contents);
	public String getDecodeLMSContents(String Contents);
	public String getDecodeSMSContents(String Contents);
}
