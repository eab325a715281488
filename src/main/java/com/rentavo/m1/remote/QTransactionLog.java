/*
 * Keeps one in-flight message in an exclusively locked file so it can be recovered after a
 * restart. open locks the file and, when the file is not empty, parses its leading bytes as an
 * MSG_M1REMOTE header into the remembered fields. remember overwrites the file from offset 0 with
 * the current record, and forget truncates it once the record is done. The expected order is open,
 * then remember/forget pairs, then close; remember ends the process if open did not succeed.
 */
package com.rentavo.m1.remote;

import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Transaction log 를 다루기 위한 클래스.
 * 처리 중인 메시지를 파일에 기록해 두고, 다시 열 때 남아 있는 메시지를 읽어 둠.
 */
public class QTransactionLog {

	String qtFileName;
	RandomAccessFile qtRAFile;
	FileChannel	qtChnnl;
	FileLock qtLock;
	
	/**
	 * Staging buffer for remember; it starts at 1024 bytes and is replaced, never shrunk, when a
	 * longer record arrives.
	 */
	ByteBuffer buf;
	
	public byte[] getRememberedBytes() { // 기억된 메시지
		return datRemembered; 
	}
	public QTransactionLog() {
		qtFileName = "./noname";
		qtRAFile = null;
		qtChnnl = null;
		qtLock = null;
		buf = ByteBuffer.allocate(1024);
		
		datRemembered = null;
		msgRemembered = new MSG_M1REMOTE();
		msgIdRemembered = "";
	}
	/**
	 * transaction log 파일을 열고 잠금. 남아 있는 메시지가 있으면 읽어 둠.
	 * @param transactionLogFile
	 * @return 0 정상, 음수 오류
	 */
	public int open(String transactionLogFile) {
		qtFileName = transactionLogFile;
		// Return codes: -123 when the file cannot be opened or created, -1000 when tryLock throws,
		// -1200 when another program already holds the lock, and 0 once locked, including when the
		// recovery read throws an IOException.
		final int ERR_BASE = -120;
		final int EC_LOCK = -1000;
		try {
			qtRAFile = new RandomAccessFile(new File(qtFileName), "rw");

			System.out.println(" tlog open as " + qtFileName );
			qtChnnl = qtRAFile.getChannel();

			try {
				// Within one JVM, a second lock on the same file makes tryLock throw
				// OverlappingFileLockException, which lands in the catch below; a null result
				// means another program holds the lock.
				qtLock = qtChnnl.tryLock(); 
				if ( qtLock == null) {
					close();
					return EC_LOCK - 200; // 이미 다른 곳에서 잠김
				}
			}
			catch(Exception excep) {
				System.out.println("LOCK ERROR " + qtFileName);
				excep.printStackTrace();
				close();
				return EC_LOCK;
			}

			
		} 
		catch(FileNotFoundException excep) {
			excep.printStackTrace();
			close();
			return ERR_BASE - 3;
		}
		try { // tlog recovery 를 위한 부분.
			byte [] dat = new byte[msgRemembered.getSize() ];
			ByteBuffer bb = ByteBuffer.wrap(dat);
			// The channel is still at offset 0 here, so this reads the header-sized prefix; an
			// empty file gives -1 and leaves datRemembered null.
			int sz = qtChnnl.read(bb);
			if( sz > 0) {
				msgRemembered.fromMessage(dat, 0);
				
				System.out.println("\n*******WARN:pending found "+ msgRemembered.getSummary());
				
				msgIdRemembered = msgRemembered.getParam1();
				datRemembered = dat;
				
				if( qtChnnl.size() > msgRemembered.getSize() ) {  // 헤더보다 길면 전문 길이만큼 나머지를 읽음
					// The full length comes from the header's telegram-length text, and the rest
					// of the file is read into the new array starting after the header-sized
					// prefix.
					int full = Integer.parseInt(msgRemembered.getTelgrmLen().trim());
                    datRemembered = new byte[full];
                    ByteBuffer bbFull = ByteBuffer.wrap(datRemembered);
                    bbFull.position(msgRemembered.getSize());
                    qtChnnl.read(bbFull);
                    msgRemembered.toMessage(datRemembered, 0);
				}
			}
			else {
				datRemembered = null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	public int close() {
		if ( qtLock != null) {
			try {
				qtLock.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			qtLock = null;
		}
		if ( qtRAFile != null) {
			try {
				qtRAFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			qtRAFile = null;
		}
		if ( qtChnnl != null) {
			try {
				qtChnnl.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			qtChnnl = null;
		}
		return 0;
	}
	// 복구용으로 기억된 메시지
	byte[]	datRemembered ;
	MSG_M1REMOTE msgRemembered ;
	String msgIdRemembered ;
	
	/**
	 * The buffer grows to hold a longer record.
	 */
	public int remember(byte [] trLog, int start, int length){
		if( length > buf.capacity())
			buf = ByteBuffer.allocate(length);
		buf.clear();
		buf.put(trLog, start, length);
		buf.flip();
		if ( qtChnnl == null){
				System.out.println("!!!  transactionLog chnnl is null");
				System.exit(1);
		}
		final int ERR_BASE = -120;
		try {
			qtChnnl.position(0);
			qtChnnl.write(buf);
			// A position past the buffer's capacity ends the process.
			if( qtChnnl.position() > buf.capacity()) {
				System.out.println("!!!  transactionLog.position()="+ qtChnnl.position());
				System.exit(1); // 덮어쓰기 발생
			}
		} catch (IOException e) {
			e.printStackTrace();
			return ERR_BASE - 5;
		}
		return 0;
	}
	public int forget(){
		final int ERR_BASE = -120;
		try {
			// Truncating to zero makes the next open see an empty file, so no pending message is
			// reported.
			qtChnnl.truncate(0);
			qtChnnl.position(0);
		} catch (IOException e) {
			e.printStackTrace();
			return ERR_BASE - 6;
		}
		return 0;
	}
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	public static void main(String[] args) {
		QTransactionLog tlog = new QTransactionLog();
		tlog.open("/Users/tester/tlog.tlog");
		QTransactionLog tlog2= new QTransactionLog();
		tlog2.open("/Users/tester/tlog.tlog"); // 두번 open 하면 중복 잠김 경고가 발생해야 함.
		
		byte[] dat = ("00000020this is a log " + TimeTool.ymdhms()).getBytes();
		tlog.remember(dat, 0, dat.length);
		
		// remember does not set datRemembered, so this prints only what open recovered from the
		// file.
		if ( tlog.datRemembered  != null) {
			System.out.println("pending "  + new String(tlog.datRemembered));
		}
		tlog.close();
	}

}
