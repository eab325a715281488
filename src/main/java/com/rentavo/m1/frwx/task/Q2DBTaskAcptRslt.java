/*
 * Drains a file queue in batches of up to countFetch records and routes each one by the
 * transaction code in its header. Records coded F_ACK or F_RSLT go to a result-procedure batch,
 * or, when a bypass queue is configured, into a write transaction on that queue. Every other
 * record goes to an accept-procedure batch. Each procedure argument is a slice of the record
 * chosen by configured start/length pairs. The queue read, and any bypass write, are committed
 * only after the database commit; if that does not happen, the read is rolled back.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.ipc.IPCFileQueue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class Q2DBTaskAcptRslt extends AbstractTask {
	byte[] rbuf = new byte[20 * 1024];
	String procNameAcpt = "";
	/**
	 * Start/length pairs for the accept arguments. A "*" in the configuration is stored as -1, and
	 * -1 in the last slot sends the rest of the record as the third argument.
	 */
	int[] posToksAcpt = new int[6];
	String procNameRslt = "";
	int[] posToksRslt = new int[6];
	IPCFileQueue fq = null;
	/**
	 * Set only when fileqBypass is configured. Its presence alone decides which path doTask takes.
	 */
	IPCFileQueue fqByPass = null;
	/**
	 * One header parser is reused for every record. Only the code and the local sequence are
	 * copied out of it.
	 */
	MSG_FWXHEADER hdr = new MSG_FWXHEADER();
	/**
	 * Upper limit on the records read in one pass, counting the first.
	 */
	int countFetch = 1;
	/**
	 * Running count of accepted records across bypass passes, used only in a trace line.
	 */
	long totAcpt = 0;

	/**
	 * Holds a copy of one record plus its header fields, because rbuf is overwritten on each read.
	 */
	class ReadData {
		String fcode = "";
		String msgid = "";
		byte[] data = null;
	}

	/**
	 * Cleared at the start of each pass. It holds exactly the records in the current read
	 * transaction.
	 */
	ArrayList<ReadData> readdata = new ArrayList<>();

	public Q2DBTaskAcptRslt(String tag) {
		super(tag);
		setConfig(tag);

	}

	@Override
	public void init() {
		procNameAcpt = getProperty("procedure.acpt", "");
		String toksdef = getProperty("parameterOffsets.acpt", "0,0,0,0,0,0");
		String[] toks = toksdef.split(",");

		// Tokens past the sixth are not expected. Fewer than six leave the remaining slots at
		// zero.
		for (int i = 0; i < toks.length; i++) {
			if (toks[i].equals("*"))
				posToksAcpt[i] = -1;
			else
				posToksAcpt[i] = Integer.parseInt(toks[i]);
		}
		
		procNameRslt = getProperty("procedure.rslt", "");
		String toksdef2 = getProperty("parameterOffsets.rslt", "0,0,0,0,0,0");
		String[] toks2 = toksdef2.split(",");

		for (int i = 0; i < toks2.length; i++) {
			if (toks2[i].equals("*"))
				posToksRslt[i] = -1;
			else
				posToksRslt[i] = Integer.parseInt(toks2[i]);
		}

		/*
		 * 큐 파일 가져오기
		 */
		fq = new IPCFileQueue(getProperty("fileq", "unknownq"));
		countFetch = getProperty("countFetch", 1);
		String bypass = getProperty("fileqBypass", "");
		if (!bypass.equals("")) {
			fqByPass = new IPCFileQueue(bypass);
		}
	}

	@Override
	public void close() {
	}

	@Override
	public int doTask() {
		// Results are forwarded to the bypass queue when it exists, and otherwise sent to the
		// result procedure.
		if (fqByPass != null)
			return doTaskAcptByPassRslt();
		else
			return doTaskAcptRslt();
	}

	public int doTaskAcptRslt() {
		// Space fill makes header fields of a record shorter than the header parse as spaces
		// instead of leftovers.
		Arrays.fill(rbuf, (byte) 0x20);
		long trans = fq.read(rbuf, 0, rbuf.length);
		int rCnt = 0;
		readdata.clear();

		if (trans > 0) {
			rCnt++;
			int sz = fq.readBytes(trans);

			this.hdr.fromMessage(rbuf, 0);

			ReadData rd = new ReadData();
			rd.fcode = this.hdr.getFTrnCd().trim();
			rd.msgid = this.hdr.getSeqLocal();
			rd.data = new byte[sz];
			System.arraycopy(rbuf, 0, rd.data, 0, sz);
			readdata.add(rd);

			// readNext adds each record to the same read transaction. Zero ends the batch early; a
			// negative value rolls the whole read back and exits the process.
			while (rCnt < this.countFetch) {
				Arrays.fill(rbuf, (byte) 0x20);
				long r = fq.readNext(trans, rbuf, 0, rbuf.length);

				if (r > 0) {
					rCnt++;
					sz = fq.readBytes(trans);
					this.hdr.fromMessage(rbuf, 0);

					ReadData rd2 = new ReadData();
					rd2.fcode = this.hdr.getFTrnCd().trim();
					rd2.msgid = this.hdr.getSeqLocal();
					rd2.data = new byte[sz];
					System.arraycopy(rbuf, 0, rd2.data, 0, sz);
					readdata.add(rd2);
					continue;
				}
				if (r == 0)
					break;

				fq.readRollback(trans);
				FATAL("파일큐 읽기 오류. =" + r);
				System.exit(1);

			}

			String callexprAcpt = "{call " + procNameAcpt + "(?,?,?) }";
			String callexprRslt = "{call " + procNameRslt + "(?,?,?) }";
			Connection conn = null;
			CallableStatement callAcpt = null;
			CallableStatement callRslt = null;
			try {
				conn = getConnection();
				conn.setAutoCommit(false);
				callAcpt = conn.prepareCall(callexprAcpt);
				callRslt = conn.prepareCall(callexprRslt);
				Iterator<ReadData> itr = readdata.iterator();
				int acptCnt = 0;
				int rsltCnt = 0;
				while (itr.hasNext()) {
					ReadData rdi = itr.next();
					// The code is trimmed when it is stored, so padded header values still match.
					if(rdi.fcode.equals("F_ACK") || rdi.fcode.equals("F_RSLT")) {
						
						// A record too short for the result offsets is logged and skipped. It
						// stays in the read transaction and is committed with the rest, so it is
						// not processed again.
						if(rdi.data.length < posToksRslt[0] + posToksRslt[1] || rdi.data.length < posToksRslt[2] + posToksRslt[3] || rdi.data.length < posToksRslt[4] + posToksRslt[5]) {
							ERROR("rslt parameterOffsets=" + posToksRslt[0] + "," + posToksRslt[1] + ","
									+ posToksRslt[2] + "," + posToksRslt[3] + ","
									+ posToksRslt[4] + "," + posToksRslt[5] + "\n" + new String(rdi.data, 0, rdi.data.length));
							continue;
						}
						rsltCnt++;
						callRslt.setString(1,
								new String(rdi.data, posToksRslt[0], posToksRslt[1]));
						callRslt.setString(2,
								new String(rdi.data, posToksRslt[2], posToksRslt[3]));
						// For example, with offsets 0,4,4,8,12,-1 and a 50-byte record, the third
						// argument covers bytes 12 through 49, which is 38 bytes.
						if (posToksRslt[5] == -1) {
							callRslt.setString(3,
									new String(rdi.data, posToksRslt[4], rdi.data.length - posToksRslt[4]));
						} else {
							callRslt.setString(3,
									new String(rdi.data, posToksRslt[4], posToksRslt[5]));
						}

						callRslt.addBatch();
						TRACE("Q2FILE [" + rdi.fcode + " " + rdi.msgid + "]");
						continue;
					}
						
					if(rdi.data.length < posToksAcpt[0] + posToksAcpt[1] || rdi.data.length < posToksAcpt[2] + posToksAcpt[3] || rdi.data.length < posToksAcpt[4] + posToksAcpt[5]) {
						ERROR("parameterOffsets=" + posToksAcpt[0] + "," + posToksAcpt[1] + ","
								+ posToksAcpt[2] + "," + posToksAcpt[3] + ","
								+ posToksAcpt[4] + "," + posToksAcpt[5] + "\n" + new String(rdi.data, 0, rdi.data.length));
						continue;
					}
					acptCnt++;
					callAcpt.setString(1,
							new String(rdi.data, posToksAcpt[0], posToksAcpt[1]));
					callAcpt.setString(2,
							new String(rdi.data, posToksAcpt[2], posToksAcpt[3]));
					if (posToksAcpt[5] == -1) {
						callAcpt.setString(3,
								new String(rdi.data, posToksAcpt[4], rdi.data.length - posToksAcpt[4]));
					} else {
						callAcpt.setString(3,
								new String(rdi.data, posToksAcpt[4], posToksAcpt[5]));
					}

					callAcpt.addBatch();
					TRACE("Q2FILE [" + rdi.fcode + " " + rdi.msgid + "]");
				}
				
				
				// Each batch runs only if it holds records, accept before result, and both run
				// inside the same database transaction.
				if(acptCnt > 0) {
					TRACE("Q2FILE ACPT EXE items="+acptCnt + " active=" + SMSConnectionFactory.getNumActive() + " idle=" + SMSConnectionFactory.getNumIdle());
					callAcpt.executeBatch();
				}
				if(rsltCnt > 0) {
					TRACE("Q2FILE RSLT EXE items="+rsltCnt + " active=" + SMSConnectionFactory.getNumActive() + " idle=" + SMSConnectionFactory.getNumIdle());
					callRslt.executeBatch();
				}

				// Order matters here: the database commits first, then the queue read. A failure
				// before this point leaves trans set, so finally returns the records to the queue.
				conn.commit();

				if (trans != 0)
					fq.readCommit(trans);
				trans = 0;

				callAcpt.close();
				callAcpt = null;
				callRslt.close();
				callRslt = null;
				conn.close();
				conn = null;
				// rCnt counts every record read, including any skipped for bad offsets.
				return rCnt;

			} catch (SQLException e) {

				ERROR("DB에러", e);
				return 0;
			} finally {
				// Runs on every exit. trans is nonzero only when the commit was not reached.
				if (trans != 0) {
					fq.readRollback(trans);
					trans = 0;
				}
				if (callAcpt != null) {
					try {
						callAcpt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					callAcpt = null;
				}
				if (callRslt != null) {
					try {
						callRslt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					callRslt = null;
				}
				if (conn != null) {
					try {
						conn.rollback();
						conn.close();
						if (trans != 0)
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

	public int doTaskAcptByPassRslt() {
		Arrays.fill(rbuf, (byte) 0x20);
		long trans = fq.read(rbuf, 0, rbuf.length);
		int rCnt = 0;
		readdata.clear();

		if (trans > 0) {
			rCnt++;
			int sz = fq.readBytes(trans);

			this.hdr.fromMessage(rbuf, 0);

			ReadData rd = new ReadData();
			rd.fcode = this.hdr.getFTrnCd().trim();
			rd.msgid = this.hdr.getSeqLocal();
			rd.data = new byte[sz];
			System.arraycopy(rbuf, 0, rd.data, 0, sz);
			readdata.add(rd);

			while (rCnt < this.countFetch) {
				Arrays.fill(rbuf, (byte) 0x20);
				long r = fq.readNext(trans, rbuf, 0, rbuf.length);

				if (r > 0) {
					rCnt++;
					sz = fq.readBytes(trans);
					this.hdr.fromMessage(rbuf, 0);

					ReadData rd2 = new ReadData();
					rd2.fcode = this.hdr.getFTrnCd().trim();
					rd2.msgid = this.hdr.getSeqLocal();
					rd2.data = new byte[sz];
					System.arraycopy(rbuf, 0, rd2.data, 0, sz);
					readdata.add(rd2);
					continue;
				}
				if (r == 0)
					break;

				fq.readRollback(trans);
				FATAL("파일큐 읽기 오류. =" + r);
				System.exit(1);

			}

			String callexprAcpt = "{call " + procNameAcpt + "(?,?,?) }";
			Connection conn = null;
			CallableStatement callAcpt = null;
			try {
				conn = getConnection();
				conn.setAutoCommit(false);
				callAcpt = conn.prepareCall(callexprAcpt);
				Iterator<ReadData> itr = readdata.iterator();
				int acptCnt = 0;
				int rsltCnt = 0;
				while (itr.hasNext()) {
					ReadData rdi = itr.next();
					// Result records skip the database. The first one opens a bypass write
					// transaction with writeBuf and later ones extend it with writeBufNext. A
					// negative return ends the process.
					if(rdi.fcode.equals("F_ACK") || rdi.fcode.equals("F_RSLT")) {
						// rsltCnt only feeds the trace line, because this path has no result
						// batch.
						rsltCnt++;
						if(!this.fqByPass.isInWriting()) {
							if(this.fqByPass.writeBuf(-1, rdi.data, 0, rdi.data.length, true) < 0) {
								FATAL("bypass 파일큐에 트랜잭션을 시작할 수 없습니다.");
								System.exit(1);
								return -1;
							}
						}
						else {
							if(this.fqByPass.writeBufNext(-1, rdi.data, 0, rdi.data.length, true) < 0) {
								FATAL("bypass 파일큐에 트랜잭션을 계속할 수 없습니다.");
								System.exit(1);
								return -1;
							}
						}
						
						TRACE("Q2FILE [" + rdi.fcode + " " + rdi.msgid + "]");
						continue;
					}
						
					// Accept records follow the same offset check and batching as the non-bypass
					// path.
					if(rdi.data.length < posToksAcpt[0] + posToksAcpt[1] || rdi.data.length < posToksAcpt[2] + posToksAcpt[3] || rdi.data.length < posToksAcpt[4] + posToksAcpt[5]) {
						ERROR("parameterOffsets=" + posToksAcpt[0] + "," + posToksAcpt[1] + ","
								+ posToksAcpt[2] + "," + posToksAcpt[3] + ","
								+ posToksAcpt[4] + "," + posToksAcpt[5] + "\n" + new String(rdi.data, 0, rdi.data.length));
						continue;
					}
					acptCnt++;
					callAcpt.setString(1,
							new String(rdi.data, posToksAcpt[0], posToksAcpt[1]));
					callAcpt.setString(2,
							new String(rdi.data, posToksAcpt[2], posToksAcpt[3]));
					if (posToksAcpt[5] == -1) {
						callAcpt.setString(3,
								new String(rdi.data, posToksAcpt[4], rdi.data.length - posToksAcpt[4]));
					} else {
						callAcpt.setString(3,
								new String(rdi.data, posToksAcpt[4], posToksAcpt[5]));
					}

					callAcpt.addBatch();
					TRACE("Q2FILE [" + rdi.fcode + " " + rdi.msgid + "]");
				}
				totAcpt += acptCnt;
				if(acptCnt > 0) {
					TRACE("Q2FILE ACPT EXE items="+acptCnt + " tot" + this.totAcpt);
					callAcpt.executeBatch();
				}
				if(rsltCnt > 0) {
					TRACE("Q2FILE RSLT EXE items="+rsltCnt);
					
				}

				// The database commit comes first, then the queue read commit, then the bypass
				// write commit. A SQLException before this point leaves the bypass write open for
				// finally to roll back.
				conn.commit();

				if (trans != 0)
					fq.readCommit(trans);
				trans = 0;
				if(this.fqByPass.isInWriting()) {
					this.fqByPass.writeBufCommit();
				}

				callAcpt.close();
				callAcpt = null;
				conn.close();
				conn = null;
				return rCnt;

			} catch (SQLException e) {

				e.printStackTrace();
				return 0;
			} finally {
				// On success trans is already zero and the bypass write has already been
				// committed, so only the failure path undoes anything here.
				if (trans != 0) {
					fq.readRollback(trans);
					trans = 0;
				}
				if (callAcpt != null) {
					try {
						callAcpt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					callAcpt = null;
				}
				if (conn != null) {
					try {
						conn.rollback();
						conn.close();
						if (trans != 0)
							fq.readRollback(trans);
						trans = 0;
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// On the exception path, pending bypass writes are discarded along with
					// the database work, even when the rollback or close above failed.
					if(this.fqByPass.isInWriting()) {
						this.fqByPass.writeBufRollback();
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
