/*
 * Server-side socket handler that frames incoming data with an 8-byte ASCII decimal length header
 * and hands each received message to a per-connection QSessionThread. bind runs the base binding
 * first and then creates and starts the session thread. Every received message goes to that
 * thread's receive queue, so bind must have run before data arrives. close ends the session before
 * the base handler closes.
 */
package com.rentavo.m1.remote;

import com.rentavo.m1.eai.adapter.HeaderSocketHandlerNio;
import com.rentavo.m1.frwx.xconn.XSource;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.util.ClassProperties;

import java.nio.channels.SocketChannel;

public class QAdapter extends HeaderSocketHandlerNio {
	SocketChannel sockBound=null;
	public QAdapter()
	{
		super();
	}
	MSG_M1REMOTE msgRemote = new MSG_M1REMOTE();
	QSessionThread session = null;
	SocketChannel sc = null;
	
	@Override
	public int handleReceivedMsg(SocketChannel socketChannel, byte[] data, int offset) {
		TRACE( "RCV:"+new String(data,0,offset));
		// session is created only in bind, so this relies on bind having run for this handler.
		session.addCopyToRcv(data,0,offset);
		return 0;
	}
	public boolean chanceWrite(SocketChannel socketChannel) {
		return false;
	}
	public boolean writable()
	{
		return false;
	}
	
	public int checkSession(SocketChannel socketChannel) {
		return 0;
	}
	public int bind(String configTag, SocketChannel socketChannel,
			XSource source, XTarget target) {
		ClassProperties prop = new ClassProperties(this,configTag);
		int r = super.bind(configTag, socketChannel, source, target);
		sc=socketChannel;
		session = new QSessionThread(this);
		session.start();
		return r;
	}
	public int getFullSizeByHeader(byte[] data,int offset,int endpos)
	{
		// The header is the first 8 bytes read as decimal text, e.g. "00000120" gives 120;
		// parseInt throws NumberFormatException on spaces or other non-digits.
		String len = new String(data,offset,getHeaderSize());
		int sz = Integer.parseInt(len); 
		return sz;
	}
	public int getHeaderSize()
	{
		return 8;
	}
	public int close()
	{
		// The session is ended only if it exists and its thread is not interrupted; the base close
		// runs either way.
		if(session!=null){
		if(!session.isInterrupted())
			session.endSession();
		}
		return super.close();
	}
}
