/*
 * Moves records one at a time from a file queue into a database by calling a configured procedure
 * with three string arguments. init reads the procedure name and six offsets, then opens the
 * queue. doTask reads one record inside a queue read transaction and cuts the three arguments out
 * of it. It runs the call in a database transaction and commits the queue read only after the
 * database commit; otherwise it rolls the read back.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.ipc.IPCFileQueue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class Q2DBTask extends AbstractTask {
	String procName = "";
	/**
	 * Three (start, length) pairs, one for each argument. A length of -1 in the last slot sends
	 * the rest of the record as the third argument.
	 */
	int[] posToks = new int[6];
	IPCFileQueue fq = null;
	byte[] rbuf = new byte[20 * 1024];

	public Q2DBTask(String tag) {
		super(tag);
		setConfig(tag);

	}

	@Override
	public void init() {
		procName = getProperty("procedure", "");
		String toksdef = getProperty("parameterOffsets",
				"0,0,0,0,0,0");
		String[] toks = toksdef.split(",");

		// Tokens are parsed in order. With fewer than six tokens, the remaining slots stay zero.
		for (int i = 0; i < toks.length; i++) {
			posToks[i] = Integer.parseInt(toks[i]);
		}

		/*
		 * 큐 파일 가져오기
		 */
		fq = new IPCFileQueue(getProperty("fileq", "unknownq"));
		moduleName = getConfigTag();
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		// Zeroing removes leftover bytes from an earlier, longer record before the next read.
		Arrays.fill(rbuf, (byte) 0x00);
		long trans = fq.read(rbuf, 0, rbuf.length);
		if (trans > 0) {
			int sz = fq.readBytes(trans);
			// Each pair must end within the record. For example, offsets 0,10,10,5,15,-1 with sz
			// 40 pass, since 10, 15 and 14 are all at most 40. A failing record goes back to the
			// queue and the pass returns -1.
			if (posToks[0] + posToks[1] > sz || posToks[2] + posToks[3] > sz
					|| posToks[4] + posToks[5] > sz) {
				fq.readRollback(trans);
				FATAL("파라미터 설정이 유효하지 않습니다. 데이터 길이 =" + sz);
				return -1;
			}
			String callexpr = "{call " + procName + "(?,?,?) }";
			Connection conn = null;
			CallableStatement call = null;
			try {
				conn = getConnection();
				conn.setAutoCommit(false);
				call = conn.prepareCall(callexpr);

				call.setString(1, new String(rbuf, posToks[0], posToks[1]));
				call.setString(2, new String(rbuf, posToks[2], posToks[3]));
				if (posToks[5] == -1) {
					call.setString(3,
							new String(rbuf, posToks[4], sz - posToks[4]));
				} else {
					call.setString(3, new String(rbuf, posToks[4], posToks[5]));
				}

				call.execute();

				conn.commit();

				// The queue read is committed only after the database commit succeeds. Setting
				// trans to zero then stops finally from undoing it.
				fq.readCommit(trans);
				trans = 0;

				call.close();
				call = null;

				conn.close();
				conn = null;
				return 1;

			} catch (SQLException e) {

				ERROR("DB에러", e);
				ERROR("전문(" + sz + "):" + new String(rbuf, 0, sz));
				ERROR("parameterOffsets=" + posToks[0] + "," + posToks[1] + ","
						+ posToks[2] + "," + posToks[3] + "," + posToks[4]
						+ "," + posToks[5]);
				return 0;
			} finally {
				// On the SQLException path trans is still nonzero, so the record is rolled back
				// into the queue.
				if (trans != 0) {
					fq.readRollback(trans);
					trans = 0;
				}
				if (call != null) {
					try {
						call.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					call = null;
				}
				if (conn != null) {
					try {
						conn.rollback();
						conn.close();
						fq.readRollback(trans);
						trans = 0;
					} catch (SQLException e) {
						e.printStackTrace();
					}
					conn = null;
				}

			}

		} else if (trans == 0) {
			TRACE("접수된 건이 없습니다.");
		} else {
			FATAL("파일큐 접근 오류입니다. [" + trans + "]");
			return -1;
		}
		return 0;
	}

	@Override
	public int idle(long timer) {
		return 0;
	}

}
