package com.rentavo.m1.ipc;

import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads queue items from a queue data file.
 */
public class QueueDataFile
{
	/**
	 * With the 64-bit layout, the header is 32 bytes: magic "QITM" at 0-3, status at 4, then type
	 * at 8, wtime at 16 and size at 24, each 8 bytes.
	 */
	static public class QueueItem
	{
		long offset = -1L;
		String qitem = "QITM";
		byte status = 0;
		long type = 0L;
		long wtime = 0L;
		long size = 0L;
		byte data[] = null;
		
		long nextOffset() {
			// The next item starts after the 32-byte header, size data bytes and 2 more bytes,
			// e.g. offset 100, size 50 gives 184.
			return offset + 32 + size + 2;
		}
		
		/**
		 * Copy content of the queue item to the instance
		 * @param itm
		 */
		void copy(QueueItem itm) {
			offset = itm.offset;
			qitem = itm.qitem;
			status = itm.status;
			type = itm.type;
			wtime = itm.wtime;
			size = itm.size;
			data = itm.data;
		}
		
		@Override
		public String toString() {
			// type is shown shifted right 4 bits. wtime is multiplied by 1000 before formatting.
			return "QITM\t" + String.format("%09d", offset) + "\t" + (char)status + "\t" + (type>>4) + "\t" + TimeTool.ymdhms(wtime*1000L) + "\t" + size;
		}
	}
	
	ByteOrder byteOrder = ByteOrder.nativeOrder();
	int bits = 64;
	/**
	 * bits is 64, so the header buffer is 32 bytes.
	 */
	byte buf []= new byte[bits==64 ? 32 : 24];
	ByteBuffer bb = ByteBuffer.wrap(buf);
	
	FileInputStream fis = null;
	String datafile = "";
	
	public QueueDataFile(String datafilePath)
	{
		
		datafile = datafilePath;
		// Header fields are decoded in this machine's native byte order.
		bb.order(byteOrder);
	}
	
	/**
	 * Open the queue data file to read
	 */
	public int open() {
		try {
			if( fis!=null )
				return -3;
			fis = new FileInputStream(new File(datafile));
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -4;
	}
	
	/**
	 * Search QueueItem magic code "QITM" from the offsetStart on
	 * @param offsetStart
	 * @return offset of the magic code, or -1 if not found
	 */
	long searchNextItem(long offsetStart) {
		System.out.println(" searchNextItem(skip="+offsetStart+")");
			
		int qitm = 0;
		qitm |= 0x51 << 24;	// Q
		qitm |= 0x49 << 16;	// I
		qitm |= 0x54 << 8;	// T
		qitm |= 0x4D;		// M

		int buf = 0;
		int c = 0;
		int matches = 0;
		
		try {
			// skip is relative, so the distance is measured from the current channel position.
			long p = offsetStart - fis.getChannel().position();
			if( p != 0 )
				fis.skip(p);
			while( true ) {
				if( (c=fis.read()) < 0 )
					return -1L;
				buf <<= 8;
				buf |= c;
				if( buf == qitm )
					break;
			}
			fis.skip(-4);
			long offset =  fis.getChannel().position();
			System.out.println("Match ...... "+offset);
			return offset;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1L;
	}
	
	public long readNextItem(QueueItem prev, QueueItem next) {
		return readNextItem( prev,  next, true) ;
	}
	
	/**
	 * Read next queue data item from the queue data file   
	 * @param prev
	 * @param next
	 * @param ignoreFault search for the next item when the magic code is missing
	 * @return offset of the item read, or a negative error code
	 */
	public long readNextItem(QueueItem prev, QueueItem next, boolean ignoreFault) {
		if( fis==null )
			return -2L;
		int sz = 0;
		try {
			next.offset = prev.offset<0 ? 0 : prev.nextOffset();
			long p = next.offset - fis.getChannel().position();
			if( p != 0 )
				fis.skip(p);
			sz = fis.read(buf);
			if( sz < 32 )  {
				System.out.println("오류 불충분한 파일 내용 또는 파일 끝="+sz);
				return -1L;
			}
			
			String qitem = new String(buf,0,4);
			if( !qitem.equals("QITM") ) {
				System.out.println("오류 QITM  폴트 , offset = "+next.offset);
				if( ignoreFault == false)
					return -2L;
				long newOffset = searchNextItem(next.offset);
				if( newOffset < 0 )
					return -3L;
				next.offset = newOffset;
				// After recovery, the header is re-read from the found magic.
				sz = fis.read(buf);
				if( sz < 32 )  {
					System.out.println("오류(복구중) 불충분한 파일 내용 또는 파일 끝="+sz);
					return -1L;
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			return -4;
		}
		bb.rewind();
		@SuppressWarnings("unused")
		int pad = bb.getInt();
		next.status = bb.get();
		// Bytes 5-7 are skipped.
		bb.position(8);
		next.type = bits==64 ? bb.getLong() : 0L + bb.getInt() ;
		next.wtime = bits==64 ? bb.getLong() : 0L + bb.getInt() ;
		next.size = bits==64 ? bb.getLong() : 0L + bb.getInt() ;
		System.out.println(next);
		return next.offset;
	}
	
	
	
	public void close() {
		if( fis!=null ) {
			try {
				fis.close();
				fis = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
	public static void main(String[] args)
	{
		String datafile = args.length < 1 ? "/Users/dev/M1std/data/DBX_LMS.000000039" :  args[0];
		QueueDataFile fqcat = new QueueDataFile(datafile);
		fqcat.open();
		QueueItem prev = new QueueItem();
		QueueItem next = new QueueItem();
		
		// offset -1 means no previous item, so the first read begins at 0.
		prev.offset = -1;
		for(long i=0; i < 200; i++ ) {
			long r = fqcat.readNextItem(prev,next,false);
			if( r < 0 ){
				System.out.println("Q ERROR offset="+prev.nextOffset()+"\n\n");
				long n = fqcat.readNextItem(prev,next,true);
				if( n < 0)
					break;
			}
			prev.copy(next);
		}

		fqcat.close();
	}
	
}
