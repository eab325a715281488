package com.rentavo.m1.frwx.util;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.util.ClassProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * 
 * 일련번호 발번기. 파일의 첫 20byte 에 기록된 값을 기준으로 seqStep 단위의 구간을 확보하고
 * 그 구간 안에서 10씩 증가시킨 값에 hostNo 를 더해 부여한다.
 * 
 */
public class SMSSequence {
	private static FileChannel seqChannel = null;
	private static MappedByteBuffer seqMappedBuf = null;
	private static long seqStart = -1;
	private static long seqNow = -1;
	private final static int seqSize = 20;
	private static long seqStep = 1000000L;
	private static long hostNo = 1;

    /** Creates a new instance of SMSSequence */
    public SMSSequence() {
    }

    static {
    	String seqFile = ClassProperties.global.getProperty(MSG_FWXHEADER.class.getName()+".sequence","sms.seq");
    	try {hostNo = Long.valueOf(ClassProperties.global.getProperty(MSG_FWXHEADER.class.getName()+".hostNo","1"));}catch(Exception e){ hostNo = 1;}
		try {
			seqChannel = new RandomAccessFile(seqFile, "rw").getChannel();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (seqChannel != null) try {
			seqMappedBuf = seqChannel.map(FileChannel.MapMode.READ_WRITE,
					0, seqSize);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		seqStart = seqMappedBuf == null ? -1 : nextStart();
		seqNow = seqStart;
	}

	/**
	 * @return 파일의 첫부분 20byte 에 적힌 값을 읽어서 seqStep 을 더한 값을 반환하고, 그 값을 파일의 first entry 에
	 *         반영한다.
	 */
	private static long nextStart() {
		byte[] buf = new byte[seqSize];
		FileLock lock = null;
		try {
			// The file lock serializes block reservation between processes that share the file.
			// Each call reserves a range of seqStep numbers.
			lock = seqChannel.lock();
			seqMappedBuf.position(0);
			seqMappedBuf.get(buf);
			// A new file maps as 20 zero bytes, which trim() removes, and starts from 0.
			String s = new String(buf).trim();
			long seq = s.equals("") ? 0L : Long.parseLong(s);
			seq += seqStep; // seq 를 증가시키자.
			String v = "" + seq;
			// The value is written right-aligned in the 20 bytes. It only grows, so it never
			// leaves shorter stale digits.
			seqMappedBuf.position(seqSize - v.length());
			seqMappedBuf.put(v.getBytes());
			seqMappedBuf.force();
			lock.release();
			lock = null;
			return seq;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (lock != null)
				try {
					lock.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return -1;
	}
	
	public synchronized static long nextSequence(){
		// Returns -1 when the mapping or the first reservation failed.
		if(seqMappedBuf==null){ return -1;}
		if(seqStart<0){ return -1;}
		// Example: with seqStart 1000000 and a step of 1000000, results are 1000010+hostNo,
		// 1000020+hostNo and so on, until seqNow reaches 2000000 and a new block is reserved. A
		// hostNo of 0 to 9 keeps it in the last digit.
		if(seqNow - seqStart < seqStep){
			seqNow+=10; //10씩 전진하고 끝자리에 hostNo 를 더한다.
			return seqNow+hostNo;
		}
		seqStart = nextStart();
		seqNow = seqStart+10 ;
		return (seqNow+hostNo);
	}
	
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException, InterruptedException {
		// The static initializer has already reserved a block with the default step. The smaller
		// step only changes when the next block is taken.
		seqStep = 1000;
		for(long i=0;i<1;i++){
			System.out.println(nextSequence());
		}
		
    }
}
