/*
 * Wraps the native file-queue functions of IPCFunctions as one logical queue whose writes can be
 * spread over several member queues. The constructor splits an option suffix off the name, loads
 * properties for that name and builds the member list, while reads always go to a single queue
 * named after this instance. Each write picks a member by hashing a slice of the message, may
 * record live statistics for request or result messages, then writes and retries short writes. A
 * buffered write runs writeBuf, then writeBufNext any number of times, then writeBufCommit or
 * writeBufRollback, with at most one open per instance.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.util.ClassProperties;

import java.io.File;
import java.util.ArrayList;

/**
 * 큐서비스 라이브러리. filequeuemanager 를 위한 java.
 */

public class IPCFileQueue {
	/**
	 * 큐 정보를 관리하는 클래스
	 */
	class UnderlineQ {
		/**
		 * Negative means the name did not resolve to a channel; with registered set, operations on
		 * such a member return -18.
		 */
		int		channel		= -1;
		String	path		= "./buf";
		String	name		= "";
		/**
		 * Non-zero while a buffered write started by writeBuf is open on this member; commit and
		 * rollback reset it to 0.
		 */
		long	transKeyWrite = 0;
	}
	
	/**
	 * Write targets: one entry per '+'-separated name, or a single entry when the group name has
	 * no '+'.
	 */
	ArrayList<UnderlineQ> underqs= new ArrayList<IPCFileQueue.UnderlineQ>();
	/**
	 * Member holding the open buffered write, or null; writeBufNext, writeBufCommit and
	 * writeBufRollback act only on it.
	 */
	UnderlineQ	writingQ	= null;
	/**
	 * Built from the instance name, not the group, so reads never follow the hash spread used by
	 * writes.
	 */
	UnderlineQ	readingQ	= null;
	
	/**
	 * 메시지의 일부를 hash 키로 사용하기 위해서, 앞에서부터 skip 할 개수
	 */
	int			hashStart	= 0;
	/**
	 * 메시지의 일부를 hash 키로 사용하기 위해서, hash 키로 사용할 최대 길이
	 */
	int			hashLength	= 20;
	/**
	 * 메시지의 일부를 hash 키로 사용하기 위해서, 짤린 것 중, 공백과 앞에 fill된 0을 제거 해서 원래의 seq로 만듬.
	 */
	boolean		bTrim0		= true;
	/**
	 * 서비스별 통계를 저장해야 하는지..
	 */
	boolean		bXconn		= false;
	/**
	 * 서비스별 통계를 저장해야 하는지..
	 */
	boolean		bDbx		= false;
	/**
	 * 실시간 통계정보 처리클래스
	 */
	LiveStat	lstat		= null;
	
	ClassProperties	_props	= null;
	boolean			registered	= true;	// etc = path이름인 경우 동적으로 등록하는 것을 방지한다.
	/**
	 * Stays -1 here and is passed as the second argument of every touch call.
	 */
	int				_subChannel	= -1;
	boolean			isOkChange	= false;
	String			name = "unknown";
	String			opt = "unknown";
	/**
	 * A value of 1 selects readFileQueueCommit; any other value is passed on to
	 * readFileQueueCommitEx.
	 */
	int			autoUnlink = 1;
	
	static {
		// Polls the native layer up to 11 times, 300 ms apart, then lets class loading go on even
		// if it never initialized.
		int cnt = 0;
		while(!IPCFunctions.initialized()) {
			System.out.println("큐서비스 연결초기화 ...");
			try { Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}
			if (++cnt > 10) break;
		}
		if(!IPCFunctions.initialized())	System.out.println("큐서비스 연결실패. 실행계속...");
	}
	
	/**
	 * 가상연결그룹의 설정 생성함수
	 * @param cname
	 * @return
	 */
	protected String initVirtualGroup(String cname) {
		// Each queue path is bufpath, a separator and the trimmed queue name, e.g. ./A for the
		// default bufpath and name A.
		String	bufpath = _props.getProperty("bufpath", ".");
		String qnm = name.trim();
		
		readingQ = new UnderlineQ();
		readingQ.channel= IPCFunctions.channelByName(qnm);
        readingQ.path = bufpath + File.separator + qnm;
        readingQ.name = qnm;
        
        // Cleared so that a repeated call rebuilds the member list instead of appending to it.
        underqs.clear();
		String []qnms = cname.split("\\+");
		if(qnms.length > 1) {
			for(int i=0; i<qnms.length; i++) {
				String qnm2 = qnms[i].trim();
				UnderlineQ	uq = new UnderlineQ();
	            uq.channel= IPCFunctions.channelByName(qnm2);
	            uq.path = bufpath + File.separator + qnm2;
	            uq.name = qnm2;
	            underqs.add(uq);
			}
            // Hash settings are read only for groups of more than one member, since a single
            // member is never hashed.
            hashStart = _props.getProperty("hashStart", hashStart);
            hashLength = _props.getProperty("hashLength", hashLength);
            bTrim0 = _props.getProperty("hashTrim0", bTrim0);
			return underqs.get(0).name;
		}
		else {
			String qnm2 = cname.trim();
			UnderlineQ	uq = new UnderlineQ();
        	uq.channel= IPCFunctions.channelByName(qnm2);
        	uq.path = bufpath + File.separator + qnm2;
        	uq.name = qnm2;
        	underqs.add(uq);
		}
		return underqs.get(0).name;
	}
	
	/**
	 * 데이터로 부터 채널 객체를 리턴함.
	 * @param data
	 * @param start
	 * @param count
	 * @return
	 */
	UnderlineQ getUnderlineQ(byte []data, int start, int count) {
		int	idx = 0;
		// Null data or a single member always maps to index 0.
		if(data == null || underqs.size() <= 1) return underqs.get(idx); 
		
		// Skips hashStart bytes and hashes at most hashLength of the rest, so count must exceed
		// hashStart.
		start += hashStart;
		count -= hashStart;
		String seq = new String(data, start, count >= hashLength ? hashLength : count);
		// With the default settings, " 00123" becomes "123", so padded and unpadded sequence
		// numbers pick the same member.
		if(seq != null && bTrim0) {	// 0888888 같이 시작하는 문자가 0이면..공백과 앞의 0을 지운다.
			seq = seq.trim();
			seq = seq.replaceFirst("^0+", "");
		}

		// hashCode can be negative, which makes the remainder negative too; abs keeps the index in
		// range. E.g. "123" hashes to 48690, and 48690 % 3 gives member 0.
		idx = Math.abs(seq.hashCode() % underqs.size());
		
		return underqs.get(idx); 
	}

	/**
	 * 첫번째 채널 객체를 리턴함.
	 * @return
	 */
	UnderlineQ getUnderlineQ() {
		return underqs.get(0); 
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Rolls back a buffered write that is still open when the object is collected.
		if(writingQ != null && writingQ.transKeyWrite != 0) {
			writeBufRollback();
		}
	}
	
	public IPCFileQueue(String cname) {
		this(cname, true);
	}
	
	public IPCFileQueue(String cname, boolean registered) {
		this.registered = registered;
		// A '/' after the first character splits the name: the suffix, slash included, becomes
		// opt, e.g. "Q1/XCN01" gives name Q1, opt "/XCN01" and turns on request statistics.
		int pos = cname.indexOf("/");
		if(pos > 0) {
			opt = cname.substring(pos);
			cname = cname.substring(0, pos);
			if(opt.startsWith("/XCN")) {
				bXconn = true;
				lstat = LiveStat.global();
			}
		}
		// DBX names turn on result statistics only when the option has not already turned on
		// request statistics.
		if(!bXconn && cname.startsWith("DBX")) {
			bDbx = true;
			lstat = LiveStat.global();
		}
		_props = new ClassProperties(IPCFileQueue.class.getName(), cname);
		// Properties for the stripped name override the constructor argument and the field
		// defaults.
		this.registered = _props.getProperty("registered", this.registered);
		isOkChange = _props.getProperty("isOkChange", this.isOkChange);
		autoUnlink = _props.getProperty("autoUnlink", this.autoUnlink);
		// virtualGroupFor lets an instance write into another queue or a '+' group while still
		// reading from its own queue.
		String virtualGroupFor = _props.getProperty("virtualGroupFor", cname);
		name = cname;
		
		initVirtualGroup(virtualGroupFor);
	}
	
	public int write(int type, byte[]data, int start, int count) {
		return write(type, data, start, count, true, 0);
	}
	
	public int write(int type, byte[]data, int start, int count, boolean isOk) {
		return write(type, data, start, count, isOk, 0);
	}
	
	public int write(int type, byte[]data, int start, int count, boolean isOk, long elapsed) {
		UnderlineQ uq = getUnderlineQ(data, start, count);
		// Unregistered instances skip this check and go on with the negative channel.
		if(uq.channel < 0 && registered) return -18;
        
        IPCFunctions.touch(uq.channel, _subChannel, 1);
        
		// The flag is inverted before both the statistics and the write see it.
		if(isOkChange) isOk = !isOk;
		
        // update live stat
        if(bXconn && MSG_FWXHEADER.getFTranCd(data, start).startsWith("F_REQ")) {
        	// Request body fields start 100 bytes past the header start.
        	String	bzcd = MSG_FWXREQUEST.getCodeService(data, start+100).trim();
        	String	gid = MSG_FWXREQUEST.getSeqBatch(data, start+100).trim();
        	String	m = MSG_FWXREQUEST.getCodeMsgType(data, start+100).trim();
        	String	mtype = MSG_FWXHEADER.getCtntType(data, start);
        	// Characters 2 and 3 of the contract target choose the suffix: M for SM, LM and MM, R
        	// for LR and MR, SR or TR for SR and TR, otherwise the target itself when it is not
        	// blank.
        	String	tctx = MSG_FWXHEADER.getCntrctTrgt(data, start).substring(2,4);
        	if(tctx.equalsIgnoreCase("SM") || tctx.equalsIgnoreCase("LM") || tctx.equalsIgnoreCase("MM")) {
        		m = m + "M";
        	}
        	else if(tctx.equalsIgnoreCase("SR") || tctx.equalsIgnoreCase("TR") || tctx.equalsIgnoreCase("LR") || tctx.equalsIgnoreCase("MR")) {
        		if(tctx.equalsIgnoreCase("LR") || tctx.equalsIgnoreCase("MR")) m = m + "R";
        		else {
					int subLength = 0;
					try {
						// For SR and TR, a content length above 430 searches the array from index
						// 430 to its end for SS000000; a length that is not a number leaves m
						// unchanged.
						subLength = Integer.valueOf(MSG_FWXHEADER.getCtntLen(data));
						if (subLength > 430) {
							String jsonData = new String(data, 430, (data.length - 430));
							if(jsonData.indexOf("SS000000") >= 0) {
								m = "SR";
							} else {
								m = "TR";
							}
						} else {
							m = "TR";
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
        		}
        	}
        	else if(!tctx.trim().equals("")) {
        		m = tctx;
        	}
        	// Three counters: by service code, by option with the first letter of the content type
        	// (S when blank), and by batch sequence unless that is blank or 0; a failure adds 1 in
        	// the last argument.
        	lstat.update("B:"+bzcd+"/"+m, 1, 0, isOk ? 0 : 1);
        	mtype = mtype.trim().equals("") ? "S" : mtype.trim().substring(0, 1);
        	lstat.update("X:"+opt+"/"+mtype, 1, 0, isOk ? 0 : 1);
        	if(!gid.equals("") && !gid.equals("0"))	lstat.update("G:"+gid+"/"+m, 1, 0, isOk ? 0 : 1);
        }
        else if(bDbx && MSG_FWXHEADER.getFTranCd(data, start).startsWith("F_RSLT")) {
        	String	c = MSG_FWXRESULT.getCntrctSnd(data, start + 100);
        	String	m = MSG_FWXHEADER.getCtntType(data, start);
        	m = m.trim().equals("") ? "S" : m.trim().substring(0, 1);
        	// Result messages count success in the third argument and failure in the fourth, keyed
        	// by contract sender and content type letter.
        	lstat.update("C:"+c.trim()+"/"+m, 1, isOk ? 1 : 0, isOk ? 0 : 1);
        }
        
        int wr = IPCFunctions.writeFileQueue(uq.channel, uq.path, type, data, start, count, isOk);
        int ii=0;
        // A positive result below count is a short write; the whole record is resent up to 100
        // more times with 1 ms pauses, and the last result is returned, whether short, complete or
        // negative.
        while(wr > 0 && (wr < count) && ii<100) {	// 지정한 것 보다 적게 쓴경우
        	try { Thread.sleep(1); } catch (InterruptedException ioe) {}
	        wr = IPCFunctions.writeFileQueue(uq.channel, uq.path, type, data, start, count, isOk);
        	ii++;
        }
		return wr;
	}
	
	public int writeBuf(int type, byte[]data, int start, int count, boolean isOk) {
		UnderlineQ uq = getUnderlineQ(data, start, count);
		if(uq.channel < 0 && registered) return -18;
		// -8 means this member, or another member of this instance, already has an open buffered write.
		if(uq.transKeyWrite != 0) return -8;
		if(writingQ != null && writingQ.transKeyWrite != 0) return -8;
		
        IPCFunctions.touch(uq.channel, _subChannel, 1);
        // A key of zero or less is stored back as 0 and reported as -11, so no buffered write is
        // left marked open.
        uq.transKeyWrite = IPCFunctions.writeFileQueueBuf(uq.channel, uq.path, type, data, start, count, isOk);
        if(uq.transKeyWrite <= 0) {
        	uq.transKeyWrite = 0;
        	writingQ = null;
        	return -11;
        }
		writingQ = uq;
        return 0;
	}

	public int writeBufNext(int type, byte[]data, int start, int count, boolean isOk) {
		// -10 means no buffered write is open on this instance.
		if(writingQ == null) return -10;
		if(writingQ.channel < 0 && registered) return -18;
		if(writingQ.transKeyWrite == 0) return -10;
        IPCFunctions.touch(writingQ.channel, _subChannel, 1);
        return IPCFunctions.writeFileQueueBufNext(writingQ.channel, writingQ.transKeyWrite, type, data, start, count, isOk);
	}

	public int writeBufCommit() {
		if(writingQ == null) return -10;
		if(writingQ.channel < 0 && registered) return -18;
		if(writingQ.transKeyWrite == 0) return -10;
        IPCFunctions.touch(writingQ.channel, _subChannel, 1);
        int r = IPCFunctions.writeFileQueueBufCommit(writingQ.channel, writingQ.transKeyWrite);
        // State is cleared whatever the native commit returned, so the same transaction cannot be
        // committed again through this instance.
        writingQ.transKeyWrite = 0;
        writingQ = null;
        return r;
	}

	public int writeBufRollback() {
		if(writingQ == null) return -10;
		if(writingQ.channel < 0 && registered) return -18;
		if(writingQ.transKeyWrite == 0) return -10;
        IPCFunctions.touch(writingQ.channel, _subChannel, 1);
        int r = IPCFunctions.writeFileQueueBufRollback(writingQ.channel, writingQ.transKeyWrite);
        writingQ.transKeyWrite = 0;
        writingQ = null;
        return r;
	}
	
	public boolean isInWriting() {
		return (writingQ == null) ? false : writingQ.transKeyWrite != 0; 
	}
	
	public long read(byte[]data, int start, int count) {
		UnderlineQ uq = readingQ;
		if(uq.channel < 0 && registered) return -18;
        // Reads pass mode 0 to touch while writes pass 1.
        IPCFunctions.touch(uq.channel, _subChannel, 0);
        return IPCFunctions.readFileQueue(uq.channel, uq.path, data, start, count);
	}

	public long readNext(long trans, byte[]data, int start, int count) {
		UnderlineQ uq = readingQ;
		if(uq.channel < 0 && registered) return -18;
        IPCFunctions.touch(uq.channel, _subChannel, 0);
        return IPCFunctions.readFileQueueNext(uq.channel, uq.path, trans, data, start, count);
	}
	
	public int readCommit(long trans) {
		return readCommit(trans, 0);
	}
	
	public int readCommit(long trans, int errorCount) {
		UnderlineQ uq = readingQ;
		if(uq.channel < 0 && registered) return -18;
        IPCFunctions.touch(uq.channel, _subChannel, 0);
        if(autoUnlink == 1)
        	return IPCFunctions.readFileQueueCommit(uq.channel, trans, errorCount);
        else 
        	return IPCFunctions.readFileQueueCommitEx(uq.channel, trans, errorCount, autoUnlink);
	}
	
	public int readRollback(long trans) {
		UnderlineQ uq = readingQ;
		if(uq.channel < 0 && registered) return -18;
        IPCFunctions.touch(uq.channel, _subChannel, 0);
        return IPCFunctions.readFileQueueRollback(uq.channel, trans);
	}
	
	public int readBytes(long trans) {
		// Checks no channel; it only forwards the transaction value.
		return IPCFunctions.readFileQueueBytes(trans);
	}

	public int touch(int mode) {
		int r = 0;
		// Touches the write members, not readingQ, and returns the result for the last one; when
		// registered it stops with -18 at the first unresolved member.
		for(int i=0; i<underqs.size(); i++) {
			UnderlineQ uq = underqs.get(i);
			if(uq.channel < 0 && registered) return -18;
			r = IPCFunctions.touch(uq.channel, _subChannel, mode);
		}
		return r;
	}
	
	public long getCount() {
		long cnt = 0;
		for(int i=0; i<underqs.size(); i++) {
			UnderlineQ uq = underqs.get(i);
			// Sums the write members only; any unresolved member gives -10, even for unregistered
			// instances.
			if(uq.channel < 0) return -10;
			cnt += IPCFunctions.getCount(uq.channel);
		}
		return cnt;
	}
	
	public String getName() {
		return name;
	}

	public static void main(String []args) {
		// Opens an unregistered queue named by the first argument and writes that argument's bytes
		// as one record.
		IPCFileQueue fq = new IPCFileQueue(args[0], false);
		byte[] bs = args[0].getBytes();
		System.out.println("fq.write=" + fq.write(0, bs, 0, bs.length, true));
	}
}
