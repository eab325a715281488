/*
 * Wraps one named IPC channel from IPCFunctions to write records and to read "share" blocks in
 * sequence. The constructor waits for IPCFunctions to be initialised, then gets the channel index,
 * block count, block size and byte order and word size. Writes and reads use share indices taken
 * from _type: 2*type-1 for writeShare and 2*type for readShareNext. readShareNext keeps _readPos
 * and lastSeq between calls and passes them back to the native read, and readShareReset clears
 * them so reading starts again. main is a throughput test with "snd" and "rcv" modes.
 */
package com.rentavo.m1.ipc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IPCActiveShare {

	int _channel = -1;
	int _msgSize =0;
	int _msgCount =0;
	int _readPos = -1;
	int _type = 0;
	
	byte[] endian = {0, 0};
	byte [] rawData = new byte[20 * 1024];
	ByteBuffer rawBB = ByteBuffer.wrap(rawData);
	long lastSeq = -1;
	long lastGCount = 0;
	long gcountCracks = 0;
	int bits = 64;
	String qname = "UNKNOWN";
	
	public static final int AS_RETRY   = -808;

	/**
	 * A type after a slash overrides typeIdx: "XCN_000001/3" gives qname "XCN_000001" and type 3,
	 * and text after a second slash is ignored; a non-numeric type throws NumberFormatException.
	 */
	public IPCActiveShare(String qname, int typeIdx){
		
		// Unlike IPCActor, this waits with no time limit.
		while (!IPCFunctions.initialized()) {
			System.out.println("wait........ init");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		int type = 0;
		int tpos = qname.indexOf("/");
		
		if (tpos>0) {
			int posEnd = qname.indexOf("/", tpos+1);
			if (posEnd <0) 	posEnd = qname.length();
			type = Integer.parseInt(qname.substring(tpos+1,posEnd));
			qname = qname.substring(0,tpos);
		}
		
		this.qname = qname;
		_channel = IPCFunctions.channelByName(qname);
		_msgCount = IPCFunctions.countOfBlocks(_channel);
		_msgSize  = IPCFunctions.sizeOfBlock(_channel);
		_type = type != 0 ? type : typeIdx;
		IPCFunctions.endianBits(endian);
		rawBB.order(endian[0] == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

		// Takes the nonzero byte of endian (endian[1] if endian[0] is 0); a value of 8 selects
		// 64-bit header fields and anything else 32-bit.
		bits =  (endian[0] == 0 ? endian[1] : endian[0] ) == 8 ? 64: 32;
		
		System.out.println(String.format(" %s %d*%d & BITS = %d %d ",qname,_msgSize,_msgCount,endian[0],endian[1]));
		
		if (_channel < 0)
			System.out.println("invalid channel["+qname+"]");
	}

	public String getName() {
		return qname;
	}
	public int getPos() {
		return _readPos;
	}
	
	/**
	 * Opens the channel in mode 1 around each call and closes it afterwards; returns -10 for an
	 * unknown channel, the open code if opening fails, else the write result.
	 */
	public int write(byte [] data, int start,int count,int timeoutMillis) {
		if (_channel < 0) return -10;
		int r = 0;
		r =IPCFunctions.openChannel("my",_channel,1,timeoutMillis) ;
		if (r != 0) return r;
		r = IPCFunctions.write(_channel,_type,data,start,count,timeoutMillis) ;
		IPCFunctions.closeChannel(_channel,1);
		return r;
	}

	public int writeShare(byte [] data, int start,int count,boolean isOk,int timeoutMillis) {
		if (_channel < 0) return -10;
		int r = 0;
		// The odd index pairs with the even index read in readShareNext: type 1 writes share 1 and
		// reads share 2.
		r = IPCFunctions.writeShare(_channel,_type * 2 -1,data,start,count,isOk,timeoutMillis) ;
		return r;
	}

	public int readShareReset() {
		_readPos = -1;
		lastSeq =-1;
		return 0;
	}
	public long pcount() {
		return IPCFunctions.pcount(_channel);
	}
	
	/**
	 * Returns the number of bytes copied into data, -10 for an unknown channel, or any nonzero
	 * native result unchanged, with -1 meaning nothing arrived before the timeout.
	 */
	public int readShareNext(byte[] data,int start,int count,int timeoutMillis)	{

		if (_channel <0) return -10;

		int r =0;
		
		long t = System.currentTimeMillis();
		do  {
			// A positive timeout is spent in 50 ms native waits that repeat while the result is
			// -1; zero or a negative value gives a single call.
			r = IPCFunctions.readShare(_channel, _type * 2 , rawData, 0,count,_readPos,lastSeq,timeoutMillis  > 0 ? 50: timeoutMillis );
		}
		while (r==-1 && System.currentTimeMillis()-t < timeoutMillis);
		
		if (r != 0 ) {
			return r;
		}

		// block header: flag, block index, size, a short, then the sequence number
		rawBB.flip();
		rawBB.limit(rawData.length);
		long flg = 	bits == 32 ? rawBB.getInt() : rawBB.getLong();
		long blk = 	bits == 32 ? rawBB.getInt() : rawBB.getLong();
		long sz = 	bits == 32 ? rawBB.getInt() : rawBB.getLong();
		rawBB.getShort();
		// The sequence number is always 8 bytes, whatever the word size.
		long seq =	rawBB.getLong();
		long gcount =	IPCFunctions.gcount(_channel);
		long msgSz = sz-8;
		
		if (this._readPos == -1)
			 System.out.println(String.format("FIRST:pos=%d lseq=%d flg=%d blk=%d seq=%d",_readPos,lastSeq,flg,blk,seq));
		// Gaps are only logged, never rejected; the first read logs one unless seq is 0, since
		// lastSeq starts at -1.
		if (seq - lastSeq != 1)
			 System.out.println(String.format("CRACK-SEQ:pos=%d lseq=%d flg=%d blk=%d seq=%d",_readPos,lastSeq,flg,blk,seq));
			
		
		lastGCount = gcount;
		lastSeq =seq;

		// The next read starts at the block after this one and wraps to 0: with 100 blocks, blk 99
		// gives 100, then 0.
		_readPos = (int)blk + 1;
		// Output is cut to the caller's count; the rest of the payload is dropped.
		int dataSz = msgSz  >= count ? count: (int)msgSz;
		
		// The payload starts right after the header, e.g. byte 34 for 64-bit fields (8+8+8+2+8).
		System.arraycopy(rawData, rawBB.position(), data, start, dataSz);
		
		if (_readPos >= _msgCount )
			_readPos = 0;

		return dataSz;
	}


	public static void main(String[] args) throws InterruptedException {
		String tcase = args.length > 0 ? args[0] : "snd";
		

		if (tcase.equals("snd")) {
			long t0=System.currentTimeMillis();
		String qnm = args.length > 1 ? args[1] : "XCN_000001";
		long loop = Long.parseLong(args.length > 2 ? args[2] : "1");
		
		byte [] data = "AAAAABBBBBBBBBB".getBytes();
		byte [] rbuf = new byte[1024];

		IPCActiveShare aShare = new IPCActiveShare(qnm,0);

		long term = 100000;
		for (long i =1 ; i<=loop; i++) {

			int r = aShare.writeShare(data,0,data.length,true,1000);
			if (r != 0)	{
				System.out.println("error "+r);
				break;
			}
				if (i%term==0) { 
					long t=System.currentTimeMillis();
					// Rate = term*1000 divided by the milliseconds spent on the last term writes.
					System.out.println("write "+i+"th "+(term*1000/(t-t0))+"tps");
					t0=t;
				}
		}

		}


		if (tcase.equals("rcv")) {
			long t0=System.currentTimeMillis();
		String qnm = args.length > 1 ? args[1] : "XCN_000001";
		long loop = Long.parseLong(args.length > 2 ? args[2] : "1");
		
		byte [] rbuf = new byte[1024];

		IPCActiveShare aShare = new IPCActiveShare(qnm,0);
		
		long term = 100000;
		long retries = 0;
		for (long i =1 ; i<=loop; i++) {

			int r = aShare.readShareNext(rbuf,0,rbuf.length,1000);
			if (r <= 0)	{
				if (r == -1) {
					System.out.println(String.format("timeout: next=%d pos=%d lgcount=%d cracks=%d lseq=%d ",i,aShare._readPos,aShare.lastGCount,aShare.gcountCracks,aShare.lastSeq));
					// A timeout does not use up an iteration; i is decremented so the same count
					// is tried again.
					i--;
					continue;
				}
				else {
					System.out.println("error "+r);
					break;
				}

			}
			else
				if (i <= aShare._msgCount) {
					
				}
				if (i%term==0) { 
					long t=System.currentTimeMillis();
					System.out.println(String.format("read %08d th %06d tps %05d retries ",i,(term*1000/(t-t0)),retries));
					t0=t;
				}
		}

		}
		
		
	}

}
