/*
 * Command-line maintenance tool for IPC message queues; main dispatches on the first argument to
 * view or remove stuck messages, to remove in-memory messages in bulk, or to scan all queues for
 * pending messages and send alerts. Removal paths first back each message up to a file through
 * dump_qmsg and only then clear it, so a removed message can be restored. cmdRemove works through
 * three stores in order: the five numbered buffers, the reader's marked or filled message, and
 * then the file queue. It stops after the first store that yields a removal. cmdPending scans
 * twice, ten seconds apart, and alerts only for queues still pending on the second pass.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** 오류나거나 다른이유로 제거되지 않고 있는 메시지 큐 메시지를 가져오기 위한 용도로 사용됨
 */
public class SmsqmJ {

	/** 큐 메시지를 파일에 백업한다.
	 * @param qnm
	 * @param bufnum
	 * @param msg
	 * @param sz
	 */
	public static void dump_qmsg(String qnm, int bufnum, byte[] msg, int sz){
		// The file name joins the queue name, the buffer number (or "x" when bufnum is negative,
		// as the non-buffer callers pass -1) and a timestamp; for example, qnm "q1" and bufnum 2
		// give ./msg.q1.2.<ymdhms>.dat in the working directory.
		String fpath = "./msg."+qnm+"."
				+(bufnum<0?"x":(""+bufnum))
				+"."+TimeTool.ymdhms()+".dat";
		File f = new File(fpath);
		FileOutputStream fo;
		try {
			fo = new FileOutputStream(f);
			// Only the first sz bytes are written, so any filler past the message is not saved;
			// exceptions are printed and not rethrown to the caller.
			fo.write( msg, 0, sz );
			fo.close();
			System.out.println( "제거된 메시지 백업:"+f.getAbsolutePath() );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** 큐를 열고 지정한 버퍼번호의 메시지를 읽는다.
	 * @param qnm
	 * @param bufnum
	 */
	public static void error_case_buf(String qnm, int bufnum){
		// Opens with a timeout of 1000 and reads one message from the given buffer into an array
		// sized by getMsgMax; the data is not printed, backed up or cleared.
		IPCReader rdr = new IPCReader(qnm);
		int r;
		if( (r = rdr.open(1000)) < 0 ){
			System.out.println(qnm+" open error("+r+")");
			System.out.println("해당큐를 열고 있는 프로세스를 종료하세요..");
			return;
		}
		byte[] msg = new byte[rdr.getMsgMax() ];
		rdr.readBuf( msg, 0, msg.length, 1000, bufnum );
	}
	
	/** 큐를 열고 readMark(3) 을 수행한다.
	 * @param qnm
	 */
	public static void error_case_queue(String qnm){
		// Like error_case_buf, but calls readMark with first argument 3 instead of reading a
		// buffer, and prints nothing on success.
		IPCReader rdr = new IPCReader(qnm);
		int r;
		if( (r = rdr.open(1000)) < 0 ){
			System.out.println(qnm+" open error("+r+")");
			System.out.println("해당큐를 열고 있는 프로세스를 종료하세요..");
			return;
		}
		byte[] msg = new byte[rdr.getMsgMax() ];
		rdr.readMark( 3, 1000 );
	}
	
	
	/**
	 * Passes a zero threshold, which disables the elapsed-time check.
	 */
	public static void cmdRemove(String qnm, boolean bRemove){
		cmdRemove(qnm, bRemove, 0);
	}
	/** IPCWriter로 쓰여진 큐에 있는 메시지를 제거한다.
	 * qnm에 있는 메시지를 쉘에 출력하고 삭제한다.
	 * 메시지 파일 백업을 만들고 삭제하므로 삭제메시지를 복구할 수 있다.<BR>
	 * @param bRemove false면 조회만 한다.
	 */
	public static void cmdRemove(String qnm, boolean bRemove, long elpasedLastOut){
		IPCReader rdr = new IPCReader(qnm);
		int chnnl = IPCFunctions.channelByName( qnm );
		// The stat value is scaled by 1000 so it can be compared with currentTimeMillis;
		// elpasedLastOut is therefore in milliseconds.
		long lastOutMillis = IPCFunctions.stat( chnnl, 4 )*1000L;
		// With threshold 60000, a last output 30000 ms ago returns here, while one 90000 ms ago
		// goes on to removal; a zero or negative threshold always goes on.
		if( elpasedLastOut > 0 && ((System.currentTimeMillis()-lastOutMillis) < elpasedLastOut) ){
			System.out.println(qnm+" 큐에서 메시지 제거조건("+System.currentTimeMillis()+"-"+lastOutMillis+" > "+elpasedLastOut+"=="+(false)+")에 해당되지 않습니다.");
			return;
		}
		System.out.println(qnm+" 큐에서 메시지 제거조건("+System.currentTimeMillis()+"-"+lastOutMillis+" > "+elpasedLastOut+"=="+(true)+")"+" 에 해당됩니다.");
		int r;
		// A negative open result is reported as the queue being held by another process, and no
		// store is touched.
		if( (r = rdr.open(1000)) < 0 ){
			System.out.println(qnm+" open error("+r+")");
			System.out.println("해당큐를 열고 있는 프로세스를 종료하세요..");
			return;
		}

		int removed=0;
		byte[] msg = new byte[rdr.getMsgMax() ];
		// The array is refilled with spaces before each read, so bytes from an earlier message do
		// not linger in it.
		Arrays.fill( msg, (byte)0x20 );
		
		/* 버퍼메모리 버퍼 제거 */
		for(int bufnum=0;bufnum<5 ;bufnum++){
			// A statBuf result of 0 counts as empty; all five buffers are checked, so one call can
			// remove several buffer messages.
			if( rdr.statBuf(bufnum) == 0 ){
				System.out.println(qnm+" buf("+bufnum+") = 비었음");
			}
			else{
				Arrays.fill( msg, (byte)0x20 );
				int sz = rdr.readBuf( msg, 0, msg.length, 1000, bufnum  );
				if( bRemove ){
					dump_qmsg( qnm, bufnum, msg, sz );
					// The backup is written before readBufClear, so the message is on disk before
					// it leaves the queue.
					rdr.readBufClear( bufnum );
					
					++removed;
				}
				System.out.print(qnm+" buf("+bufnum+") ");
				System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
			}
		}
		// Any buffer removal ends the call here, so the marked message and the file queue are
		// reached only when no buffer was removed, which includes every view run.
		if( removed > 0 ){
			rdr.close();
			return;
		}
		
		/* 임시 메시지를 제거한다.  */
		if( rdr.stat() == 3 ){
			int sz = rdr.readMarked( 0, msg, 0, msg.length );
			if( bRemove ){
				dump_qmsg( qnm, -1, msg, sz );
				rdr.readCommit( 1, true );
				++removed;
			}
			System.out.print(qnm+" (READING) ");
			System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
		}
		else if( rdr.stat() == 1 ){
			// In view mode readRollback undoes the mark so the message stays queued; in remove
			// mode readCommit(1, true) drops it after the backup.
			rdr.readMark( 1, 1000 );
			int sz = rdr.readMarked( 0, msg, 0, msg.length );
			if( bRemove ){
				dump_qmsg( qnm, -1, msg, sz );
				rdr.readCommit( 1, true );
				++removed;
			}
			else rdr.readRollback();
			System.out.print(qnm+" (FILL) ");
			System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
		}
		rdr.close();
		if( removed > 0 ) return;

		/* FileQueue 메시지를 제거한다. */
		ClassProperties props = new ClassProperties(IPCFileQueue.class.getName(), qnm );
		String pathHead = props.getProperty("bufpath", "." );
		pathHead +=File.separator+qnm+".head";
		if( new File(pathHead).exists() == false ){
			System.out.println("F:"+qnm+" 는 파일큐가 아니거나, 사용되지 않았음. ");
			return;
		}
		IPCFileQueue fq = new IPCFileQueue( qnm );
		// File-queue messages go into a fresh 1 MiB array that does not depend on getMsgMax.
		msg = new byte[1024*1024];
		long trans = fq.read(msg, 0, msg.length);
		// A non-positive transaction value from read means no message is pending.
		if( trans <= 0 ){
			System.out.print("F:"+qnm+" 에 메시지 없음. ");
			return;
		}
		
		int sz = fq.readBytes(trans);
		if( bRemove ){
			dump_qmsg( qnm, -1, msg, sz );
		}
		// The read transaction ends with readCommit when removing or with readRollback when
		// viewing, so the message is either dropped or kept for later readers.
		r = bRemove?fq.readCommit(trans):fq.readRollback(trans);
		trans = 0;
		System.out.print("F:"+qnm+" (FILL) ");
		System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
		return;
	}

	/** IPCWriter로 쓰여진 큐에 있는 메모리 메시지를 제거한다.
	 * qnm에 있는 메시지를 쉘에 출력하고 삭제한다.
	 * @param max 최대 제거 건수
	 */
	public static void cmdRemoveMemory(String qnm, int max ){
		// bRemove is fixed to true, so the view branches below are never taken; unlike cmdRemove,
		// an open failure exits the JVM with -1.
		boolean bRemove = true;
		IPCReader rdr = new IPCReader(qnm);
		int r;
		if( (r = rdr.open(1000)) < 0 ){
			System.out.println(qnm+" open error("+r+")");
			System.out.println("해당큐를 열고 있는 프로세스를 종료하세요..");
			System.exit(-1);
			return;
		}

		int removed=0;
		byte[] msg = new byte[rdr.getMsgMax() ];
		Arrays.fill( msg, (byte)0x20 );
		
		/* 버퍼메모리 버퍼 제거 */
		for(int bufnum=0;bufnum<5 ;bufnum++){
			if( rdr.statBuf(bufnum) == 0 ){
				System.out.println(qnm+" buf("+bufnum+") = 비었음");
			}
			else{
				Arrays.fill( msg, (byte)0x20 );
				int sz = rdr.readBuf( msg, 0, msg.length, 1000, bufnum  );
				if( bRemove ){
					dump_qmsg( qnm, bufnum, msg, sz );
					rdr.readBufClear( bufnum );
					
					++removed;
				}
				System.out.print(qnm+" buf("+bufnum+") ");
				System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
			}
		}
		
		// Each pass removes one marked or filled message, up to max in total; the loop stops early
		// when stat() is neither 3 nor 1. Buffer removals do not count toward max, and the file
		// queue is not touched.
		for(int m=0;m<max;m++){
			if( rdr.stat() == 3 ){
				int sz = rdr.readMarked( 0, msg, 0, msg.length );
				if( bRemove ){
					dump_qmsg( qnm, -1, msg, sz );
					rdr.readCommit( 1, true );
					++removed;
				}
				System.out.print(qnm+" (READING) ");
				System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
			}
			else if( rdr.stat() == 1 ){
				rdr.readMark( 1, 1000 );
				int sz = rdr.readMarked( 0, msg, 0, msg.length );
				if( bRemove ){
					dump_qmsg( qnm, -1, msg, sz );
					rdr.readCommit( 1, true );
					++removed;
				}
				else rdr.readRollback();
				System.out.print(qnm+" (FILL) ");
				System.out.println((bRemove?"REMOVED":"VIEW")+" DATA SZ="+sz+" :"+(new String(msg,0,sz)) );
			}
			else break;
		}
		rdr.close();
	}

	/** 큐 메시지의 쌓임상태를 조사하고, 걸려있는 큐가 있으면 알람을 보낸다.
	 * @param bShow true면 모든 큐를 조사만 하고 알람은 보내지 않는다.
	 * @throws IOException 
	 */
	public static void cmdPending(boolean bShow) throws IOException{
		// regExclude is a regular expression of queue names to skip, and an empty value scans
		// every queue; if matching throws, the error is printed and that queue is still scanned.
		ClassProperties props = new ClassProperties(SmsqmJ.class.getName() );
		String regExclude = props.getProperty("regExclude", "" );

		// Queue indexes 0 to qcnt-1 come from LiveStat, and the same index is passed to
		// IPCFunctions as the channel number.
		int qcnt = LiveStat.getInt(0, 10004, 0);
		ArrayList<Integer> qsScan = new ArrayList<Integer>();
		ArrayList<Integer> qsTrouble1 = new ArrayList<Integer>();
		ArrayList<Integer> qsTrouble2 = new ArrayList<Integer>();
		
		for(int qi=0;qi<qcnt;qi++) {
			String qnm = LiveStat.getString(qi, 10005, 0);
			try {
			if( !regExclude.equals("") 
					&&qnm.matches( regExclude ) ) continue;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			qsScan.add(qi);
		}
		
		// 라이브 참조정보 읽기 완료
		if(bShow) {
			cmdPendingScan(bShow, qsScan, qsTrouble1);
			return;
		}
		
	// 이상한놈 추리기
		cmdPendingScan(bShow,qsScan, qsTrouble1);
		if( qsTrouble1.size() == 0 ) return;
		
	// 10초 대기 후 재확인
		try {
			// The second scan checks only the first pass's suspects, so a queue that drained
			// during the ten seconds raises no alarm.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		cmdPendingScan(bShow,qsTrouble1, qsTrouble2);
		if( qsTrouble2.size() == 0 ) return;
		 
		// 알람전송
		for(int i=0;i<qsTrouble2.size();i++) {
			int qi = qsTrouble2.get(i);
			
			String uname = LiveStat.getString(qi, 11022, 0);
			String qnm = LiveStat.getString(qi, 10005, 0);
			
			long t_out = IPCFunctions.stat(qi, 4)*1000L;
			long t_in = IPCFunctions.stat(qi, 3)*1000L;
			long cnt = IPCFunctions.getCount(qi);
			long t_now = System.currentTimeMillis();
			// Delay in whole minutes since the last output, by integer division; for example,
			// 150000 ms gives 2.
			long elapsed = (t_now-t_out)/1000/60;
			
			String msg = TimeTool.ymdhms()
					+":"+uname+" 큐["+qi+"] "+qnm+" 에 메시지 걸림. 총"+cnt+"개, 지연 "+(elapsed)+"분";
			IPCAlert.alert("SmsqmJ", msg );
			System.out.println(msg);
		}
	}
	/** 큐 메시지가 쌓여있는지 확인한다.
	 * 걸려있는 메시지가 있는 큐의 모든번호를 qsTrouble 에 담는다.
	 * @throws IOException 
	 */
	public static void cmdPendingScan(boolean bShow, ArrayList<Integer> qsToScan, ArrayList<Integer> qsTrouble) throws IOException{
		
		for(int i=0;i<qsToScan.size();i++) {
			int qi = qsToScan.get(i);
			String qnm = LiveStat.getString(qi, 10005, 0);
			long t_out = IPCFunctions.stat(qi, 4)*1000L;
			long t_in = IPCFunctions.stat(qi, 3)*1000L;
			long cnt = IPCFunctions.getCount(qi);
			long t_now = System.currentTimeMillis();
			long elapsed = (t_now-t_out)/1000/60;
			// A queue is flagged when both timestamps are positive, it holds a message, and its
			// last output was at least a minute ago; 59999 ms gives elapsed 0 and is not flagged.
			// bShow flags every scanned queue.
			if( bShow || ( t_out > 0 && t_in > 0 && cnt > 0 && (elapsed >= 1) )){ // 1분
			  qsTrouble.add(qi);
			}
		}
	}
	
	/**
	 * The args parameter is not read.
	 */
	public static void usage(String[] args){
		System.out.println("smsqmj.sh 사용법");
		System.out.println("smsqmj.sh view <큐이름>");
		System.out.println("\t 해당큐에 걸려있는 메시지를 조회한다.");
		System.out.println("smsqmj.sh remove <큐이름> <초과시간>");
		System.out.println("\t 해당큐에 걸려있는 메시지를 1건 제거한다.");
		System.out.println("smsqmj.sh removeMemory <큐이름> [max count]");
		System.out.println("\t 해당큐에 걸려있는 메시지를 max count건 (최대 1000건) 제거한다.");
		System.out.println("smsqmj.sh pending");
		System.out.println("\t 해당큐에 걸려있는 메시지가 있으면 알람을 발송한다.");
		System.out.println("smsqmj.sh pendingview");
		System.out.println("\t 해당큐에 걸려있는 메시지가 있으면 보여준다.");

	}
	/** cmd별로 처리한다.
	 */
	public static void main(String[] args) throws IOException {
		if(args.length == 0 ){ 
			usage(args); return; 
		}

		// Every command except pending and pendingview needs a queue name in args[1].
		if( args.length < 2 && !args[0].equals("pending") && !args[0].equals("pendingview") ){
			usage(args); return;
		}
		if( args[0].equals("view")){
			cmdRemove(args[1], false );
			return;
		}
		else if( args[0].equals("remove")
				&& args.length>=3){
			cmdRemove(args[1], true, Long.parseLong(args[2]) );
			return;
		}
		else if( args[0].equals("remove")){
			cmdRemove(args[1], true );
			return;
		}
		else if( args[0].equals("removeMemory") ){
			int max = 1000;
			try{
				// An unparsable count is printed, and the default of 1000 is kept.
				max = args.length>2?Integer.parseInt( args[2].trim() ):max;
			}
			catch(Exception e){
				e.printStackTrace();
			}

			cmdRemoveMemory(args[1],max);
			return;
		}
		else if( args[0].equals("pending") ){
			// countOfBlocks(0) is called before the scan, and its result is discarded.
			IPCFunctions.countOfBlocks(0);
			cmdPending(false );
			return;
		}
		else if( args[0].equals("pendingview") ){
			IPCFunctions.countOfBlocks(0);
			cmdPending(true);
			return;
		}
		else if( args[0].equals("error_case_queue") ){
			error_case_queue(args[1]);
			return;
		}
		else if( args[0].equals("error_case_buf") ){
			// This command needs a third argument, the buffer number.
			error_case_buf(args[1],Integer.parseInt(args[2]) );
			return;
		}
		else{
			usage(args);
			return;
		}
		
	}

}
