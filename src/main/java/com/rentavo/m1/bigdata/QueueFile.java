/*
 * Names a queue file as qname plus a dot and a nine-digit serial, such as q.000000007. It maps
 * between that name and (qname, fileNo). nextFile() builds the numeric successor whether or not it
 * exists, while findNextFile() returns only an existing file.
 */
package com.rentavo.m1.bigdata;

import java.io.File;

public class QueueFile {
	File qfile = null ;
	int fileNo = -1 ;
	String qname = "_UNDEF_" ;
	
	public QueueFile(String path){
		qfile = new File(path);
		path = qfile.getName() ; // first 
		int dot = path.lastIndexOf(".") ; // find-out serial no
		// Splits at the last dot. A suffix that is not a number makes parseInt throw.
		if ( dot >= 0 && dot < path.length()-1) {
			fileNo = Integer.parseInt(path.substring(dot+1).trim());
			qname = path.substring(0,dot) ;
		}else{
			fileNo = -1 ;
		}
	}
	public QueueFile(String qdir, String qname, int fileNo){
		String p = String.format("%s.%09d", qname, fileNo) ;
		qfile = new File(qdir,p);
		this.fileNo = fileNo ;
		this.qname = qname ;
	}
	public File file(){
		return qfile ;
	}
	public QueueFile nextFile(){
		return new QueueFile(qfile.getParent(), qname, fileNo+1);
	}
	
	public QueueFile findNextFile(){
		File f = QueueSystem.findNextFile(qfile) ;
		return f == null ? null : new QueueFile(f.getPath());
	}
	
	public QueueFile fileOf(int fileno){
		return new QueueFile(qfile.getParent(), qname, fileno);
	}
	public String getName(){
		return qname ;
	}
	public boolean exists(){
		return qfile.exists();
	}
	public String toString(){
		return qfile.getPath();
	}
	
}
