/*
 * Pairs a target name with a written counter, both mutable.
 */
package com.rentavo.m1.frwx.xconn;

class Targeted {
	public long written=0;
	public String target="";
}
