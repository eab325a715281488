/*
 * Moves records from one file queue to another, storing each one through a stored procedure along
 * the way. Only two transaction codes are processed; a record with any other code is logged and
 * committed off the input queue. For a supported record the procedure runs first, then the raw
 * record is written to the forward queue, and only then are the database and the input read
 * committed. A database error returns 0, and the finally block rolls back both the database work
 * and the read.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.ipc.IPCFileQueue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class Q2QviaDBTask extends AbstractTask {
	/**
	 * Stored procedure name, called with three string arguments.
	 */
	String	procName	= "";
	int[]	posToks	= new int[6];
	String	bizCode	= "XXXXXXXXXX"  ;
	IPCFileQueue	fq	= null;
	IPCFileQueue	fqForward	= null;

	int	maxSendCount	= 10;
	byte[]	rbuf	= new byte[20480];

	public Q2QviaDBTask(String tag) {
		super(tag);
		setConfig(tag);
	}

	@Override
	public void init() {
		procName	= getProperty("procedure", "");
		fq	= new IPCFileQueue(getProperty("fileq", "unknownq"));
		fqForward	= new IPCFileQueue(getProperty("fileqForward", "unknownq"));
		moduleName	= getConfigTag();
		maxSendCount = getProperty("maxSendCount", maxSendCount);
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		int sz;
		
		Arrays.fill(rbuf, (byte) '\0');

		// A handle of 0 means the queue is empty; a negative handle is a queue error.
		long trans = fq.read(rbuf, 0, rbuf.length);
		if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
			return 0;
		} else if (trans < 0) {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}

		sz	= fq.readBytes(trans);
		MSG_FWXHEADER	header	= new MSG_FWXHEADER();
		header.fromMessage(rbuf, 0);

		// An unsupported code is committed and returns 1, so the record is consumed rather than
		// read again.
		if( !(header.getTrnCd().equals("CBZ0001100") 
				|| header.getTrnCd().equals("CBZ0001000")) ){
			ERROR("지원하지 않는 거래:" + new String(rbuf, 0, sz));
			fq.readCommit(trans);
			trans = 0;

			return 1;
		}


		String	callexpr	= "{call " + procName + "(?,?,?) }";
		Connection	conn	= null;
		CallableStatement	call	= null;
		try {

			conn	= SMSConnectionFactory.getConnectionEx();
			conn.setAutoCommit(false);
			call	= conn.prepareCall(callexpr);

			call.setString(1, "MO");
			call.setString(2, "");
			call.setString(3, new String(rbuf, 0, sz));

			call.execute();


			// Written after the procedure runs but before the commit. A negative result returns
			// -1, and the finally block then rolls back the database work and the read.
			int rf = fqForward.write(0, rbuf, 0, sz, true);
			if(rf < 0){
				FATAL("포워딩 파일큐 쓰기 에러 " + rf);
				return -1;
			}
			

			conn.commit();

			// Setting trans to 0 keeps the finally block from rolling back a committed read.
			fq.readCommit(trans);
			trans = 0;

			call.close();
			call	= null;

			conn.close();
			conn	= null;

			return 1;
		} catch (SQLException e) {
			e.printStackTrace();

			ERROR("전문(" + sz + "):" + new String(rbuf, 0, sz));
			return 0;
		} finally {
			if( trans != 0) {
				fq.readRollback(trans);
				trans = 0;
			}
			if (call != null) {
				try {
					call.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				call	= null;
			}
			
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				try {
					conn.close();

					fq.readRollback(trans);
					trans = 0;

				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				conn	= null;
			}
		}

	}

	@Override
	public int idle(long t) {
		return 0;
	}
}
