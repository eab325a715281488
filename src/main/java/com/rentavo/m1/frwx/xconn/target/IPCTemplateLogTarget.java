/*
 * Logs messages to a file queue and, when a message carries an error code, first rewrites the
 * mapped copy's text from configured templates. writeMark simply calls writeOne, and there is no
 * transaction to commit or roll back. When a distinct mapped buffer exists, writeOne picks a
 * template key from the body's batch sequence or service code and fills in image names and message
 * text. It then writes the mapped header and body, followed by the source body, with a combined
 * content length. init must run first because it creates the queue that writable checks and every
 * write uses.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.frwx.xconn.XTarget;
import com.rentavo.m1.ipc.CachedProperties;
import com.rentavo.m1.ipc.IPCFileQueue;

import java.io.File;

public class IPCTemplateLogTarget implements XTarget {
	/**
	 * Stays null until init runs, so writable reports false before then.
	 */
	IPCFileQueue fq = null;
	
	String name = "";

	public IPCTemplateLogTarget() {
		super();
	}

	public boolean writable(byte[] msg) {
		return fq!=null;
	}

	public boolean aliveStatChanged() {
		return false;
	}

	public long getCounter(int key) {
		return 0;
	}

	public long setCounter(int key, long value) {
		return 0;
	}

	public long getRatio(int key) {
		return 0;
	}

	public long setRatio(int key, long ratio) {
		return 0;
	}

	public int writeMark(XMessage msg, int timeoutMillis) {
		return writeOne(msg, timeoutMillis);
	}

	public int writeCommit() {
		return 0;
	}

	public int writeRollback() {
		return -1;
	}

	public int getTimeout() {
		return 0;
	}

	/**
	 * Returns the queue's write result. Both content lengths are read before any rewriting, so
	 * they describe the bodies as they arrived. parseInt throws if either header field is not
	 * numeric.
	 */
	public int writeOne(XMessage xm, int timeoutMillis) {
		// This is a reference comparison: when mapping produced no separate buffer, the final
		// write logs the source unchanged.
		if(xm.mapped != null && xm.src != xm.mapped) {
			MSG_FWXHEADER hdr = new MSG_FWXHEADER();
			hdr.fromMessage(xm.mapped, xm.mapStart);
			String trncd = hdr.getTrnCd().trim();
			String ftrncd = hdr.getFTrnCd().trim();
			int srcCntSz = Integer.parseInt(hdr.getCtntLen(xm.src,xm.srcStart).trim());  // write src request body size 
			int mapCntSz = Integer.parseInt(hdr.getCtntLen(xm.mapped, xm.mapStart).trim()); // mapped response body size;

			if(xm.errCode != 0) {
				CachedProperties cprop = CachedProperties.getInstance();
				// Branches are tested in order, so this transaction code wins over any F
				// transaction code. Only F_REQ_MMST also edits the source buffer.
				if(trncd.equals("CBZ0601000")) { //로컬메세지 치환
					MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
					mms.fromMessage(xm.mapped, xm.mapStart + hdr.getSize());
					
					String gid = mms.getSeqBatch().trim();
					String bid = mms.getCodeService().trim();
					String cid = "VIEW";

					// A batch sequence of 123 gives tmpl4vg.123.VIEW. A sequence of 0 or blank
					// falls back to the service code instead. The image properties below share
					// this prefix.
					String key0 = "tmpl4vg."+gid+"."+cid;
					if(gid.equals("0")||gid.equals("")) key0 = "tmpl4vb."+bid+"."+cid;

					String tmpl = cprop.getProperty(key0+".TEMPLATE");
					// A missing template is only printed. tmpl stays null and is still passed to
					// var2message, and a null result from that call clears the MMS text.
					if(tmpl == null) System.out.println("\ud15c\ud50c\ub9bf\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.  "+mms.getSeqLocal()+" "+key0+" ");
					
					String v = cprop.getProperty(key0+".IMG1", ""); mms.setMMSFile1(v);
					v = cprop.getProperty(key0+".IMG2", ""); mms.setMMSFile2(v);
					v = cprop.getProperty(key0+".IMG3", ""); mms.setMMSFile3(v);

					StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(), tmpl, mms.getMsgCtnt().trim(), mms.getMMSMsgCtnt().trim());
					if(sb == null) {
						System.out.println("VAR2xm ERROR "+key0+">>"+mms.getMsgCtnt().trim()+"+"+mms.getMMSMsgCtnt().trim()+" + "+tmpl);
						mms.setMMSMsgCtnt("");
					} else {
						mms.setMMSMsgCtnt(sb.toString());
					}

					// Puts the edited body back right after the header. This branch does not
					// rewrite the header.
					mms.toMessage(xm.mapped, xm.mapStart + hdr.getSize());
				} else if(ftrncd.equals("F_REQ_MMST")) { //이중메세지 치환
					MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
					MSG_FWXREQUEST_BATCH_MMS bmms = new MSG_FWXREQUEST_BATCH_MMS();

					mms.fromMessage(xm.mapped, xm.mapStart + hdr.getSize());
					// Reads the source body at header size within xm.src itself, ignoring
					// srcStart. The write-back below uses the same offset.
					bmms.fromMessage(xm.src, hdr.getSize());
					
					String gid = mms.getSeqBatch().trim();
					String cid = "VIEW";
					if(cid.length() > 10) cid = cid.substring(0,10);
					String bid = mms.getCodeService().trim();
					
					String key0 = "tmpl4vg."+gid+"."+cid;
					if(gid.equals("0")||gid.equals("")) key0 = "tmpl4vb."+bid+"."+cid;

					String tmpl = cprop.getProperty(key0+".TEMPLATE");
					// For these two service codes only, a missing batch-sequence template is
					// retried under the service-code key.
					if(tmpl == null && (mms.getCodeService().equals("CDLM106040") || mms.getCodeService().equals("CDLM106041"))) {
						key0 = "tmpl4vb."+bid+"."+cid;
						tmpl = cprop.getProperty(key0+".TEMPLATE");
					} 
					if(tmpl == null) System.out.println("\ud15c\ud50c\ub9bf\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.  "+mms.getSeqLocal()+" "+key0+"  "+mms.getCodeService());
					
					String base = ""; String img1 = ""; String img2 = ""; String img3 ="";
					img1 = cprop.getProperty(key0+".IMG1",""); 
					img2 = cprop.getProperty(key0+".IMG2","");
					img3 = cprop.getProperty(key0+".IMG3","");
					String imgBarcode = bmms.getMMSFile1().trim();
					// A backend image replaces the last configured image slot. With IMG1 and IMG2
					// set and IMG3 blank, it replaces IMG2. With no configured images it is
					// dropped.
					if(!imgBarcode.equals("")) { // 백엔드 이미지 파일이 있으면
						if(!img3.equals("")) img3 = imgBarcode;
						else if(!img2.equals("")) img2 = imgBarcode;
						else if(!img1.equals("")) img1 = imgBarcode;
					}

					// A single image longer than 50 characters is split at the last separator at
					// or before index 50. For a 60-character path whose last separator is at 40,
					// base gets the first 40 characters and img1 keeps the separator and file
					// name.
					if(!img1.equals("") && img2.equals("") && img3.equals("")) {
						if(img1.length() > 50) { 
							int sep = img1.lastIndexOf(File.separator, 50);
							if(sep>0) { base = img1.substring(0, sep); img1 = img1.substring(sep);} //이미지 파일이 하나일때만 경로를 제거한다.
						}
					} else if(!img1.equals("") && !img2.equals("")) {
						// Two or three images share one base from commonPathOf with limit 100, and
						// each image keeps only its suffix. If img3 does not start with the pair's
						// base, the base is recomputed against img3.
						base = IPCTemplateTarget.commonPathOf(img1, img2, 100);
						if(!base.equals("")) {
							if(img3.equals("")) { 
								img1 = img1.substring(base.length()); 
								img2 = img2.substring(base.length());
							} else {
								base = img3.startsWith(base) ? base : IPCTemplateTarget.commonPathOf(base, img3, 100);
								
								if(!base.equals("")) {
									img1 = img1.substring(base.length()); 
									img2 = img2.substring(base.length());
									img3 = img3.substring(base.length());
								} 
							} 
						}
					}
					mms.setMMSBasePath(base);
					mms.setMMSFile1(img1);
					mms.setMMSFile2(img2);
					mms.setMMSFile3(img3);
					
					// Each non-blank image is appended to the source's input message as a
					// pipe-separated entry holding its full path, base plus suffix. The input
					// message then serves as the template's second argument.
					if(!img1.equals("")) bmms.setInptMsg(bmms.getInptMsg().trim()+"|$\uc774\ubbf8\uc9c01="+base+img1);
					if(!img2.equals("")) bmms.setInptMsg(bmms.getInptMsg().trim()+"|$\uc774\ubbf8\uc9c02="+base+img2);
					if(!img3.equals("")) bmms.setInptMsg(bmms.getInptMsg().trim()+"|$\uc774\ubbf8\uc9c03="+base+img3);

					bmms.toMessage(xm.src, hdr.getSize());
					StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(), tmpl, mms.getMsgCtnt().trim(), bmms.getInptMsg().trim());
					if(sb == null) {
						System.out.println("VAR2xm ERROR "+key0+">>"+mms.getMsgCtnt().trim()+"+"+bmms.getInptMsg().trim()+" + "+tmpl);
						mms.setMMSMsgCtnt("");
					} else {
						mms.setMMSMsgCtnt(sb.toString());
					}
					
					hdr.toMessage(xm.mapped, xm.mapStart);
					mms.toMessage(xm.mapped, xm.mapStart + hdr.getSize());
				} else if(ftrncd.equals("F_REQ_MMS")) { //이중메세지 치환 
					MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
					mms.fromMessage(xm.mapped, xm.mapStart + hdr.getSize());
					
					String gid = mms.getSeqBatch().trim();
					String cid = "VIEW";
					if(cid.length() > 10) cid = cid.substring(0,10);
					String bid = mms.getCodeService().trim();

					String key0 = "tmpl4vg."+gid+"."+cid;
					if(gid.equals("0")||gid.equals("")) key0 = "tmpl4vb."+bid+"."+cid;

					String tmpl = cprop.getProperty(key0+".TEMPLATE");
					if(tmpl == null || tmpl.equals("")) System.out.println("\ud15c\ud50c\ub9bf\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.  "+mms.getSeqLocal()+" "+key0+" ");
					
					String v = cprop.getProperty(key0+".IMG1", ""); mms.setMMSFile1(v);
					v = cprop.getProperty(key0+".IMG2", ""); mms.setMMSFile2(v);
					v = cprop.getProperty(key0+".IMG3", ""); mms.setMMSFile3(v);

					// Only image names are set here. The message text stays as mapped, and the
					// template lookup serves only to report a missing one.
					hdr.toMessage(xm.mapped, xm.mapStart);
					mms.toMessage(xm.mapped, xm.mapStart + hdr.getSize());
				} else if(ftrncd.equals("F_REQT")) { //로컬메세지 치환
					MSG_FWXREQUEST sms = new MSG_FWXREQUEST();
					MSG_FWXREQUEST_BATCH bsms = new MSG_FWXREQUEST_BATCH();
					
					sms.fromMessage(xm.mapped, xm.mapStart + hdr.getSize());
					bsms.fromMessage(xm.src, hdr.getSize());
					
					String gid = sms.getSeqBatch().trim();
					String cid = "VIEW";
					if(cid.length() > 10) cid = cid.substring(0,10);
					String bid = sms.getCodeService().trim();

					String key0 = "tmpl4vg."+gid+"."+cid;
					if(gid.equals("0")||gid.equals("")) key0 = "tmpl4vb."+bid+"."+cid;
					// key1 always uses the service code, so a missing group template falls back to
					// it. When the group is 0 or blank, both keys are the same.
					String key1 = "tmpl4vb."+bid+"."+cid;

					String tmpl = cprop.getProperty(key0+".TEMPLATE");
					if(tmpl == null) tmpl = cprop.getProperty(key1+".TEMPLATE");
					if(tmpl == null || tmpl.equals("")) System.out.println("\ud15c\ud50c\ub9bf\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.  "+sms.getSeqLocal()+" "+key0+" "+key1);

					StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(), tmpl, sms.getMsgCtnt().trim(), bsms.getInptMsg().trim());
					if(sb == null) {
						System.out.println("VAR2xm ERROR "+sms.getMsgCtnt().trim()+"+"+bsms.getInptMsg().trim()+" + "+tmpl);
						sms.setMsgCtnt("");
					} else {
						sms.setMsgCtnt(sb.toString());
					}
					
					hdr.toMessage(xm.mapped, xm.mapStart);
					sms.toMessage(xm.mapped, xm.mapStart + hdr.getSize());
				}
			}

			// xm.mapped 와 xm.src 본문을 함께 로깅한다.
			int srcAvail = Math.max(0, Math.min(xm.srcLength, xm.src.length - xm.srcStart) - hdr.getSize());
			srcCntSz = Math.max(0, Math.min(srcCntSz, srcAvail));
			// The log record is the whole mapped message (header plus body) followed by the source
			// body without its header.
			byte datLog[] = new byte[xm.mapLength + srcCntSz];
			System.arraycopy(xm.mapped, xm.mapStart, datLog, 0, xm.mapLength);  // copy internal header & map-converted body.
			System.arraycopy(xm.src, xm.srcStart + hdr.getSize(), datLog, xm.mapLength, srcCntSz);
			// The copied header's content length becomes the sum of both bodies, for example 120 +
			// 200 gives 320.
			hdr.setCtntLen(""+(mapCntSz+srcCntSz), datLog, 0);

			return fq.write(0, datLog,0,datLog.length);
		}
		else if(xm.errCode !=0 && xm.mapped == null) {
			return fq.write(0, xm.src, xm.srcStart, xm.srcLength);
		}
		return fq.write(0, xm.src, xm.srcStart, xm.srcLength);
	}
	
	public int open(int timeoutMillis) {
		return 0;
	}

	public int close() {
		return 0;
	}

	/**
	 * Uses the tag both as this target's name and as the name of the file queue it opens.
	 */
	public void init(String nameTag) {
		name = nameTag;
		fq = new IPCFileQueue(nameTag);
	}

	public int stat() {
		return 0;
	}

	public String getName() {
		return name;
	}
}
