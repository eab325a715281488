/*
 * Reads a queue data file record by record and prints each one, scanning ahead for the next item
 * marker when a record cannot be read. readNextItem opens the stream on first use, reads a 32-byte
 * header that starts with the four marker bytes, decodes status, type, write time and payload size
 * in native byte order, then reads the payload and two trailing bytes. offset holds the start of
 * the next expected item and cur the stream position, and searchNextItem uses both to
 * resynchronise. main reads up to ten records and calls the search after each failure.
 */
package com.rentavo.m1.ipc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FileQueueCat {


	static final int[] fq_keys = {0};

	ByteOrder byteOrder = ByteOrder.nativeOrder();
	int bits = 64;
	byte [] headerbuf =new byte [32] ;
	/**
	 * Starts at 200 KiB and is replaced by a larger array when an item's size exceeds it; it never
	 * shrinks.
	 */
	byte [] databuf =new byte [200*1024] ;
	ByteBuffer bb = ByteBuffer.wrap(headerbuf);
	InputStream fis = null;
	String datafile="";
	long offset = 0;
	long cur = 0;

	public FileQueueCat(String datafilePath) {
		datafile = datafilePath;
		bb.order(byteOrder);
	}

	/**
	 * Returns the new item offset, or -1 when the stream is not open, end of file comes first, or
	 * an I/O error occurs.
	 */
	long searchNextItem(long skip) {
		System.out.println(" searchNextItem(skip="+skip+")");

		// "QITM" item marker as a 32-bit value
		int qitm =0;
		// The result is 'Q'<<24 | 'I'<<16 | 'T'<<8 | 'M', so it equals buf only when the last four
		// bytes read were Q, I, T, M in that order.
		qitm |= 'Q';
		qitm <<=8;
		qitm |= 'I';
		qitm <<=8;
		qitm |= 'T';
		qitm <<=8;
		qitm |= 'M';

		int buf=0;
		int c=0;
		int matches = 0;

		try {
			if (fis == null) return -1;
			fis.skip(skip);
			cur += skip;
			long i =0;
			do {
				c = fis.read();
				if (c<0) break;
				i ++;
				// buf is a sliding window over the last four bytes, and each shift pushes the
				// oldest byte out of the int.
				buf <<= 8;
				buf |= (c & 0xFFFFFFFF);
			} while (buf != qitm);
			if (buf == qitm) {
				System.out.println("Match ...... " +  i);
				fis.skip(-4);
				// i counts the bytes consumed after the skip, so i-4 is where the marker starts
				// relative to that point.
				offset += i-4;
				cur = offset;
				return offset;
			}
			else return -1;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return -1;
	}
	/**
	 * Returns the offset of the following item, or -1 for short data or a size past the end of the
	 * file, -2 for a missing marker, -4 when opening or reading the header fails, and -5 for a
	 * payload I/O error.
	 */
	long readNextItem() {

		cur = offset;
		int sz = 0;

		try {
			if (fis == null)
				fis = new FileInputStream(new File(datafile));
			sz =fis.read(headerbuf);
			cur  += sz;
		} catch (IOException e) {
			e.printStackTrace();
			return -4;
		}

		if (sz < headerbuf.length) {
			System.out.println("오류 불충분한 파일 내용 또는 파일 끝="+sz);
			return -1;
		}

		bb.rewind();
		String qitem = new String(headerbuf,0,4);

		if (!qitem.equals("QITM")) {
			System.out.println("오류 QITM  폴트 , offset = "+offset);
			return -2;
		}
		// Header layout: marker at bytes 0-3, status at byte 4, fields from byte 8; with 64 bits,
		// type, wtime and size sit at 8, 16 and 24, filling the 32 bytes.
		bb.getInt();
		byte status =  bb.get();
		bb.position(8);
		long type = bits == 64 ? bb.getLong(): bb.getInt();
		long wtime = bits == 64 ? bb.getLong(): bb.getInt();
		int size = bits == 64 ? (int)bb.getLong(): bb.getInt();

		try {
			// Checks the size against the bytes left after cur before any buffer is grown, so a
			// corrupt header cannot force a huge allocation.
			if (size < 0 || size > new File(datafile).length() - cur) {
				System.out.println("오류 불충분한 파일 내용 또는 파일 끝="+size);
				return -1;
			}
			if (size > databuf.length) {
				databuf = new byte[size];
			}
			int cnt = fis.read(databuf,0,size);
			if (cnt > 0) cur += cnt;
			if (cnt != size) {
				System.out.println("오류 불충분한 파일 내용 또는 파일 끝="+cnt+"/"+size);
				return -1;
			}

			// type is printed with its low four bits shifted off.
			System.out.println("QITEM offset="+String.format("%09d",offset)+" s="+(char)status+" t="+(type >> 4)
						+" wtime "+wtime+" size="+size+new String(databuf,0,size));

			// The two bytes after the payload are skipped here and counted in the offset below.
			cur += fis.skip(2);

		} catch (IOException e) {
			e.printStackTrace();
			return -5;
		}

		// Example: a 10-byte payload at offset 0 gives a next offset of 32 + 10 + 2 = 44.
		offset += headerbuf.length+size+2;
		return offset;
	}

	public void close() {
		if (fis != null) {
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

	public static void main(String[] args) {

		String datafile = args.length < 1 ? "/Users/queueuser/M1std/data/nstpQ2/DBX_BZSMR1_ZZZ.000000001" : args[0];
		FileQueueCat fqcat = new FileQueueCat(datafile);

		long i = 0 ;
		while (i++ < 10) {
			long r = fqcat.readNextItem();
			if (r >=0 ) continue;

			System.out.println("Q ERROR offset="+fqcat.offset+"\n\n");
			// The skip passed is offset minus cur, so the search starts from the recorded offset
			// of the failed item.
			long n = fqcat.searchNextItem(fqcat.offset-fqcat.cur);
			if (n < 0)
				break;
			else
				continue;
		}
	}
}
