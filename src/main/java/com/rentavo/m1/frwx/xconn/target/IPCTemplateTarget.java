/*
 * Rewrites outgoing records before handing them to IPCEAITarget. writeMark picks a template from
 * CachedProperties by batch sequence or service code plus a 10-byte target id. It fills the
 * template's placeholders from the record's variable text through VarConverter, attaches the
 * configured image paths, and writes header and body back into the mapped buffer. Batch codes are
 * rewritten, F_REQT as F_REQ and F_REQ_MMST as F_REQ_MMS, before the super class sends the record.
 * commonPathOf splits image paths into a shared base directory and relative names, and main runs
 * that split on sample paths.
 */
package com.rentavo.m1.frwx.xconn.target;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.ipc.CachedProperties;

import java.io.File;

public class IPCTemplateTarget extends IPCEAITarget {
	/**
	 * Shared property cache holding the tmpl4g./tmpl4b. keys with their .TEMPLATE and .IMG1 to
	 * .IMG3 entries.
	 */
	CachedProperties cprop = CachedProperties.getInstance();

/**
 * Returns the longest directory prefix of img1 that img2 also starts with, cut just before a
 * separator at or before index maxlength, or "" if there is none; the prefix has no trailing
 * separator, and a separator at index 0 is never a cut point. With a backslash separator, img1
 * "a\b\c\d.jpg" and img2 "a\b\x.jpg" try "a\b\c" first and then return "a\b".
 */
public static String commonPathOf(String img1, String img2, int maxlength) {
	int pos= maxlength;
	int idx = img1.lastIndexOf(File.separator, pos);
	String dir = "";
	while (idx > 0) {
		dir = img1.substring(0, idx);
		if (img2.startsWith(dir)) break;
		// Searching only before the current cut shortens the prefix by one directory on each pass.
		idx = img1.lastIndexOf(File.separator, idx-1);
		// Cleared so that running out of separators returns "" rather than the last prefix that
		// did not match.
		dir="";
	}
	return dir;
}

public int writeMark(XMessage msg, int timeoutMillis) {
		// The target's name supplies the template id; its third byte is set to S, L or M from
		// msgType before the id is stamped into the record and used in the property keys.
		byte templateid[] = getName().getBytes();
		if (msg.mapped!=null) {
			if (msg.msgType==0) 		    templateid[2]='S';
			else if (msg.msgType==1) 	templateid[2]='L';
			else if (msg.msgType==2) 	templateid[2]='M';
			// The offsets are relative to mapStart, and at most 10 bytes are copied.
			System.arraycopy(templateid, 0, msg.mapped, msg.mapStart+68 , templateid.length<=10?templateid.length:10);
			System.arraycopy(templateid, 0, msg.mapped, msg.mapStart+296, templateid.length<=10?templateid.length:10);
		}
		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		hdr.fromMessage(msg.mapped, msg.mapStart);
		// The branch is chosen from the header's codes; a record that matches none reaches the
		// super class with only the stamped id changed.
		if (hdr.getTrnCd().trim().equals("CBZ0601000")) {
			MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
			mms.fromMessage(msg.mapped, msg.mapStart+hdr.getSize());
			
			String gid = mms.getSeqBatch().trim(); 
			// cid is the first 10 bytes of the stamped id, so the type letter is part of every
			// key, e.g. "tmpl4g.123.<cid>" for batch sequence 123, or "tmpl4b.<service
			// code>.<cid>" when the sequence is "0" or blank.
			String cid = new String(templateid, 0, 10); if (cid.length()>10) cid = cid.substring(0, 10);
			String bid = mms.getCodeService().trim(); 
			String key0 = "tmpl4g."+gid+"."+cid;    if (gid.equals("0") || gid.equals(""))    key0 = "tmpl4b."+bid+"."+cid;
			// Returning -100 here skips the super class write.
			String tmpl = cprop.getProperty(key0+".TEMPLATE");                                                        if (tmpl==null) {System.out.println("템플릿이 없습니다.  "+mms.getSeqLocal()+" "+key0+" "); return -100; }
			{
				String v;
				// Configured image paths go in unchanged, and are empty when not set.
				v = cprop.getProperty(key0+".IMG1", ""); mms.setMMSFile1(v);
				v = cprop.getProperty(key0+".IMG2", ""); mms.setMMSFile2(v);
				v = cprop.getProperty(key0+".IMG3", ""); mms.setMMSFile3(v);
			}
			// The body's message content becomes the ${VALSB} title, and its MMS content supplies
			// the $name=value pairs; the result replaces that MMS content.
			StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(), tmpl, mms.getMsgCtnt().trim(), mms.getMMSMsgCtnt().trim() ); 			if (sb==null) {System.out.println("VAR2MSG ERROR "+key0+">>"+mms.getMsgCtnt().trim()+"+"+mms.getMMSMsgCtnt().trim()+" + "+tmpl); return -100;}
			hdr.setFTrnCd("F_REQ_MMS");
			mms.setMMSMsgCtnt(sb.toString());
			hdr.toMessage(msg.mapped, msg.mapStart);
			mms.toMessage(msg.mapped, msg.mapStart+hdr.getSize());
		}
		else if (hdr.getFTrnCd().trim().equals("F_REQ_MMST")) {
			MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
			MSG_FWXREQUEST_BATCH_MMS bmms = new  MSG_FWXREQUEST_BATCH_MMS();
			mms.fromMessage(msg.mapped, msg.mapStart+hdr.getSize());
			// The batch body is read from msg.src at the header size, not at srcStart; it carries
			// the barcode image and the variable text, and is written back to the same place
			// later.
			bmms.fromMessage(msg.src, hdr.getSize());
			
			String gid = mms.getSeqBatch().trim(); 
			String cid = new String(templateid, 0, 10); if (cid.length()>10) cid = cid.substring(0, 10);
			String bid = mms.getCodeService().trim(); 
			String key0 = "tmpl4g."+gid+"."+cid;    if (gid.equals("0") || gid.equals(""))    key0 = "tmpl4b."+bid+"."+cid;
			String tmpl = cprop.getProperty(key0+".TEMPLATE");
			// For these two service codes, a missing group template falls back to the service-code
			// key.
			if (tmpl==null) if (mms.getCodeService().equals("CDLM106040") || mms.getCodeService().equals("CDLM106041")) {
				key0 = "tmpl4b."+bid+"."+cid;
				tmpl = cprop.getProperty(key0+".TEMPLATE");
			}
			if (tmpl==null) {System.out.println("템플릿이 없습니다.  "+mms.getSeqLocal()+" "+key0+" "); return -100; }
			{
				String base = "";
				String img1 = "";
				String img2 = "";
				String img3 = "";
				img1 = cprop.getProperty(key0+".IMG1", "");
				img2 = cprop.getProperty(key0+".IMG2", "");
				img3 = cprop.getProperty(key0+".IMG3", "");
				// A barcode image in the batch body replaces the highest-numbered configured image
				// (img3, else img2, else img1); when no image is configured, the barcode is
				// dropped.
				String imgBarcode = bmms.getMMSFile1().trim();
				if (!imgBarcode.equals("")) {
					if (!img3.equals("")) img3=imgBarcode;
					else {
						if (!img2.equals("")) img2=imgBarcode;
						else {
							if (!img1.equals("")) img1 = imgBarcode;
						}
					}
				}
				// img1 img2 라면 동일한 디렉토리를 사용하는것으로 만들어주자.
				if (!img1.equals("") && img2.equals("") && img3.equals("")) {
					// 1짜리 7777777777 이렇게 이름에서 팍 찍어주자...
					if (img1.length() > 50) {
						// A single path over 50 chars is split at the last separator at or before
						// index 50; base has no trailing separator, so img1 keeps that separator
						// as its first char.
						int pos = 50;
						int idx = img1.lastIndexOf(File.separator, pos);
						if (idx > 0) {
							base = img1.substring(0, idx);
							img1 = img1.substring(idx);
						}
					}
				}
				else if (!img1.equals("") && !img2.equals("")) {
					// With two or more images, base is their common directory, and a third image
					// outside it narrows base further; if no common part is found, all paths stay
					// whole.
					base = commonPathOf(img1, img2, 100);
					if (!base.equals("")) {
						if (img3.equals("")) {
							img1 = img1.substring(base.length());
							img2 = img2.substring(base.length());
						}
						else {
							base = (img3.startsWith(base))?base:commonPathOf(base, img3, 100);
							if (!base.equals("")) {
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
				// Each full path is appended to the variable text as $이미지N, so templates can use
				// ${이미지1} to ${이미지3}; the updated text is then saved back into msg.src.
				if (!img1.equals("")) bmms.setInptMsg(bmms.getInptMsg().trim() + "|$이미지1=" + base + img1);
				if (!img2.equals("")) bmms.setInptMsg(bmms.getInptMsg().trim() + "|$이미지2=" + base + img2);
				if (!img3.equals("")) bmms.setInptMsg(bmms.getInptMsg().trim() + "|$이미지3=" + base + img3);
				bmms.toMessage(msg.src, hdr.getSize());
			}
			// The title is the MMS message content, and the variables are the batch input text,
			// now including the image entries.
			StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(), tmpl, mms.getMsgCtnt().trim(), bmms.getInptMsg().trim() ); 			if (sb==null) {System.out.println("VAR2MSG ERROR "+key0+">>"+mms.getMsgCtnt().trim()+"+"+bmms.getInptMsg().trim()+" + "+tmpl); return -100;}
			hdr.setFTrnCd("F_REQ_MMS");
			mms.setMMSMsgCtnt(sb.toString());
			hdr.toMessage(msg.mapped, msg.mapStart);
			mms.toMessage(msg.mapped, msg.mapStart+hdr.getSize());
		}
		else if (hdr.getFTrnCd().trim().equals("F_REQ_MMS")) {
			MSG_FWXREQUEST_MMS mms = new MSG_FWXREQUEST_MMS();
			mms.fromMessage(msg.mapped, msg.mapStart+hdr.getSize());
			
			String gid = mms.getSeqBatch().trim(); 
			String cid = new String(templateid, 0, 10); if (cid.length()>10) cid = cid.substring(0, 10);
			String bid = mms.getCodeService().trim(); 
			String key0 = "tmpl4g."+gid+"."+cid;    if (gid.equals("0") || gid.equals(""))    key0 = "tmpl4b."+bid+"."+cid;
			// Here an empty template also fails, yet the template is never applied; only the image
			// fields and the header are rewritten.
			String tmpl = cprop.getProperty(key0+".TEMPLATE");                                                        if (tmpl==null || tmpl.equals("")) {System.out.println("템플릿이 없습니다.  "+mms.getSeqLocal()+" "+key0+" "); return -100; }
			{
				String v;
				v = cprop.getProperty(key0+".IMG1", ""); mms.setMMSFile1(v);
				v = cprop.getProperty(key0+".IMG2", ""); mms.setMMSFile2(v);
				v = cprop.getProperty(key0+".IMG3", ""); mms.setMMSFile3(v);
			}
			hdr.setFTrnCd("F_REQ_MMS");
			hdr.toMessage(msg.mapped, msg.mapStart);
			mms.toMessage(msg.mapped, msg.mapStart+hdr.getSize());
		}
		else if (hdr.getFTrnCd().trim().equals("F_REQT")) {
			MSG_FWXREQUEST sms = new MSG_FWXREQUEST();
			MSG_FWXREQUEST_BATCH bsms = new MSG_FWXREQUEST_BATCH();
			sms.fromMessage(msg.mapped, msg.mapStart+hdr.getSize());
			bsms.fromMessage(msg.src, hdr.getSize());
			
			String gid = sms.getSeqBatch().trim(); 
			String cid = new String(templateid, 0, 10); if (cid.length()>10) cid = cid.substring(0, 10);
			String bid = sms.getCodeService().trim(); 
			String key0 = "tmpl4g."+gid+"."+cid;    if (gid.equals("0") || gid.equals(""))    key0 = "tmpl4b."+bid+"."+cid;
			// key1 is the service-code key, tried when the key0 template is missing, so a group
			// key falls back to it.
			String key1 = "tmpl4b."+bid+"."+cid;
			String tmpl = cprop.getProperty(key0+".TEMPLATE"); if (tmpl==null) tmpl = cprop.getProperty(key1+".TEMPLATE");
			if (tmpl==null || tmpl.equals("")) {System.out.println("템플릿이 없습니다.  "+sms.getSeqLocal()+" "+key0+" "+key1); return -100; }
			// The SMS content serves both as the ${VALSB} title and as the text that the result
			// replaces.
			StringBuffer sb = VarConverter.var2message(hdr.getCntrctTrgt(), tmpl, sms.getMsgCtnt().trim(), bsms.getInptMsg().trim() );
			if (sb==null) {System.out.println("VAR2MSG ERROR "+sms.getMsgCtnt().trim()+"+"+bsms.getInptMsg().trim()+" + "+tmpl); return -100;}
			hdr.setFTrnCd("F_REQ");
			sms.setMsgCtnt(sb.toString());
			hdr.toMessage(msg.mapped, msg.mapStart);
			sms.toMessage(msg.mapped, msg.mapStart+hdr.getSize());
		}
		// Reached only when no branch has returned -100.
		return super.writeMark(msg, timeoutMillis);
	}

/**
 * Runs the F_REQ_MMST path-splitting steps on fixed sample paths and prints the base and name of
 * each image.
 */
public static void main(String[] args) {
	String base = "";
	String img1 = "";
	String img2 = "";
	String img3 = "";
	String v = "";
	img1 = "a\\b\\c\\d\\e\\77777777777f.jpg";
	img2 = "a\\b\\c\\k.jpg";
	img3 = "a\\b\\y\\j.jpg";
	if (!img1.equals("") && img2.equals("") && img3.equals("")) {
		// 1짜리 7777777777 이렇게 이름에서 팍 찍어주자...
		if (img1.length() > 50) {
			int pos = 50;
			int idx = img1.lastIndexOf(File.separator, pos);
			if (idx > 0) {
				base = img1.substring(0, idx);
				img1 = img1.substring(idx);
			}
		}
	} else if (!img1.equals("") && !img2.equals("")) {
		// With a backslash separator, base is first "a\b\c" from img1 and img2; img3 is not under
		// it, so base narrows to "a\b", and the names print as "\c\d\e\77777777777f.jpg",
		// "\c\k.jpg" and "\y\j.jpg".
		base = commonPathOf(img1, img2, 100);
		if (!base.equals("")) {
			if (img3.equals("")) {
				img1 = img1.substring(base.length());
				img2 = img2.substring(base.length());
			} else {
				base = (img3.startsWith(base)) ? base : commonPathOf(base, img3, 100);
				if (!base.equals("")) {
					img1 = img1.substring(base.length());
					img2 = img2.substring(base.length());
					img3 = img3.substring(base.length());
				}
			}
		}
	}
	System.out.println("|$이미지1=" + base + "+" + img1);
	System.out.println("|$이미지2=" + base + "+" + img2);
	System.out.println("|$이미지3=" + base + "+" + img3);
}
}
