/*
 * Accepts names made of qname, a dot and exactly nine digits. Optionally, it keeps only names
 * sorting after a given file; zero padding makes text order match number order.
 */
package com.rentavo.m1.bigdata;

import java.io.File;
import java.io.FilenameFilter;

class QnameFilter implements FilenameFilter{
	String qname = "___QNAME_UNDEFINED___" ;
	File latterThan = null ;
	QnameFilter(String qname){
		this.qname = qname ;
	}
	QnameFilter(String qname,File moreThan){
		this.qname = qname ;
		this.latterThan = moreThan ;
	}
	@Override
	public boolean accept(File dir, String name) {
		boolean m = name.matches(qname.replace(".", "\\.")+"\\.\\d{9}$") ;
		if ( m && this.latterThan != null )
			return name.compareTo(latterThan.getName())>0;
		return m ;
	}
}
