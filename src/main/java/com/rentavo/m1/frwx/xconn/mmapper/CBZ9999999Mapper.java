/*
 * Converts one inbound fixed-layout batch message into an outbound header-plus-request frame and
 * routes it by its transaction code. mapMessage parses an MSG_FWXHEADER at xmsg.srcStart and, for
 * known codes, an MSG_FWXREQUEST_BATCH body right after it. It then fills a fresh header and an
 * MSG_FWXREQUEST or MSG_FWXREQUEST_MMS from those values. It writes routing keys and the
 * serialized frame back into the same XMessage and returns whether the message passed matching and
 * validation. Unknown codes still produce a frame, carrying error code 12.
 */
package com.rentavo.m1.frwx.xconn.mmapper;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_MMS;
import com.rentavo.m1.frwx.xconn.XMessage;
import com.rentavo.m1.msggen.MappingResult;

/**
 * Each branch of mapMessage builds the outgoing frame the same way: set routing keys, fill hdr2
 * and req, apply the inbound error code, validate, then serialize hdr2 followed by req.
 */
public class CBZ9999999Mapper extends CBZEAIBaseMapper {
	public static final String BASEPATHKEY = "automms.basepath";

	@Override
	public boolean mapMessage(XMessage xmsg) {
		// Records the message being mapped in the inherited field mMsgNow before any parsing.
		mMsgNow = xmsg;
		byte[] input = xmsg.src;
		int start = xmsg.srcStart;

		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		// The header starts at srcStart, and every known-code branch reads its body at start +
		// hdr.getSize(), directly after the header.
		hdr.fromMessage(input, start);
		// One timestamp is taken per call and used as the creation time of whichever outgoing
		// header the branch builds.
		String dtNow = this.ymdhms();
		// Trimmed so that a space-padded fixed-width code still matches the literals below.
		String trCd = hdr.getTrnCd().trim();
		// 배치와 단건 구별하여 헤더값 설정
		if (trCd.equals("CBZ9999995")) {
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			MappingResult rst = xmsg.mmResult;
			// Routing keys for the caller: the business identifier, and the group identifier
			// prefixed with "#", so a group "G01  " becomes "#G01".
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#" + mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();
			boolean rm = true;

			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
			// The declared content length is the fixed size of the request layout, written as
			// decimal text.
			hdr2.setCtntLen("" + req.getSize());
			// An inbound F_REQ_BTCT becomes F_REQT; every other inbound function code becomes
			// F_REQ.
			if (hdr.getFTrnCd().trim().equals("F_REQ_BTCT")) {
				hdr2.setFTrnCd("F_REQT");
			} else {
				hdr2.setFTrnCd("F_REQ");
			}
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);

			req.setSeqLocal(hdr.getSeqLocal());
			req.setSeqBatch(mtdm.getGrpIdnfr());
			// When the send-history identifier is blank, the external sequence falls back to the
			// local sequence copied just above, so it is never left blank by this step.
			if (mtdm.getSendPshistIdnfr().trim().equals("")) {
				req.setSeqExtern(req.getSeqLocal());
			} else {
				req.setSeqExtern(mtdm.getSendPshistIdnfr());
			}

			// Keeps only the first character of the destination code, so "SM" gives "S"; an empty
			// code would make substring throw StringIndexOutOfBoundsException.
			req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1));
			req.setPriority(mtdm.getPriOrdr());
			// Removes every non-digit, so "010-1234-5678" becomes "01012345678"; the sender number
			// gets the same treatment.
			req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
			req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
			req.setYmdHmsReq(mtdm.getTrnYms()); // 요청일시
			req.setYmdHmsRcv(mtdm.getRcptYms()); // 수신일시
			req.setAvailableBetween(mtdm.getValdYms());
			hdr2.setErrCd("00");
			req.setCodeService(mtdm.getBzIdnfr());
			req.setMsgCtnt(mtdm.getMsgCtnt());

			// An inbound header whose error code is not "00" fails the message with errCode -9 and
			// carries that code into hdr2; validate is then skipped.
			if (!hdr.getErrCd().equals("00")) {
				rm = false;
				xmsg.errCode = -9;
				hdr2.setErrCd(hdr.getErrCd());
			}
			if (rm) {
				rm = validate(hdr2, req, xmsg);
			}

			// Any failure replaces the contract target with ten X's and logs the whole source
			// message, header included, using srcLength.
			if (!rm) {
				hdr2.setCntrctTrgt("XXXXXXXXXX");
				log.error("유효성체크오류(" + xmsg.errCode + ")" + new String(input, start, xmsg.srcLength));
			}
			// The output is hdr2 immediately followed by req. For example, with a 100-byte header
			// and a 300-byte request, req starts at offset 100 and mapLength is 400.
			byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			// The frame is stored even on failure; the boolean alone tells the caller whether the
			// message is valid.
			return rm;
		} else if (trCd.equals("CBZ9999999")) {
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			MappingResult rst = xmsg.mmResult;
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#" + mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();
			boolean rm = true;

			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
			hdr2.setCtntLen("" + req.getSize());
			if (hdr.getFTrnCd().trim().equals("F_REQ_BTCT")) {
				hdr2.setFTrnCd("F_REQT");
			} else {
				hdr2.setFTrnCd("F_REQ");
			}

			boolean mapFailed = false;
			try {
				// mmap.map matches the batch body and fills xmsg.mmResult; its boolean becomes rm.
				// Any exception is caught, printed, and turned into errCode -9.
				rm = mmap.map(input, start + hdr.getSize(), rst);
			} catch (Exception ex) {
				ex.printStackTrace();
				mapFailed = true;
				xmsg.errCode = -9;
				hdr2.setErrCd("" + xmsg.errCode);
				rm = false;
			}

			// These header fields are set after the match attempt. This sets the error code to
			// "00", and the failure branch below sets it again from errCode.
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);

			req.setSeqLocal(hdr.getSeqLocal());
			req.setSeqBatch(mtdm.getGrpIdnfr());
			if (mtdm.getSendPshistIdnfr().trim().equals("")) {
				req.setSeqExtern(req.getSeqLocal());
			} else {
				req.setSeqExtern(mtdm.getSendPshistIdnfr());
			}

			req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1));
			req.setPriority(mtdm.getPriOrdr());
			req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
			req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
			req.setYmdHmsReq(mtdm.getTrnYms()); // 요청일시
			req.setYmdHmsRcv(mtdm.getRcptYms()); // 수신일시
			req.setAvailableBetween(mtdm.getValdYms());
			// On a successful match, the service code, text and sender number come from the match
			// result and replace the request's own values. A null callback leaves the sender
			// number empty.
			if (rm) {
				req.setCodeService(rst.Svc_s);
				req.setMsgCtnt(rst.msg);
				req.setTelnoSnd(rst.callback != null ? rst.callback.replaceAll("\\D", "") : "");
				log.debug("true:" + rst.format.uid + " match " + rst.Svc_s + " " + rst.callback);
			} else {
				// On a failed match, the error is -1 (-9 if the match threw) and the request's own
				// service code and text are sent as they are.
				xmsg.errCode = mapFailed ? -9 : -1;
				hdr2.setErrCd("" + xmsg.errCode);
				
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				log.debug("false: match " + mtdm.getBzIdnfr());
			}
			// An inbound header error is checked after matching and overrides both errCode and the
			// header error code written by the match branches.
			if (!hdr.getErrCd().equals("00")) {
				rm = false;
				xmsg.errCode = -9;
				hdr2.setErrCd(hdr.getErrCd());
			}
			if (rm) {
				rm = validate(hdr2, req, xmsg);
			}

			// Same failure marking and full-source logging as the CBZ9999995 branch.
			if (!rm) {
				hdr2.setCntrctTrgt("XXXXXXXXXX");
				log.error("유효성체크오류(" + xmsg.errCode + ")" + new String(input, start, xmsg.srcLength));
			}
			byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			return rm;

		} else if (trCd.equals("CBZ9999994")) {
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			MappingResult rst = xmsg.mmResult;
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#" + mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();
			boolean rm = true;

			// MMS/LMS는 MSG_FWXREQUEST_MMS 전문으로 구성
			if (mtdm.getMsgDstCd().equals("MM") || mtdm.getMsgDstCd().equals("LM")) {
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST_MMS req = new MSG_FWXREQUEST_MMS();
				hdr2.setCtntLen("" + req.getSize());
				// For this layout, an inbound F_REQ_BTMT maps to F_REQ_MMST; any other inbound
				// function code maps to F_REQ_MMS.
				if (hdr.getFTrnCd().trim().equals("F_REQ_BTMT")) {
					hdr2.setFTrnCd("F_REQ_MMST");
				} else {
					hdr2.setFTrnCd("F_REQ_MMS");
				}

				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt(dtNow);

				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr());
				if (mtdm.getSendPshistIdnfr().trim().equals("")) {
					req.setSeqExtern(req.getSeqLocal());
				} else {
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				}

				req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1));
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
				req.setYmdHmsReq(mtdm.getTrnYms()); // 요청일시
				req.setYmdHmsRcv(mtdm.getRcptYms()); // 수신일시
				req.setAvailableBetween(mtdm.getValdYms());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				if (!hdr.getErrCd().equals("00")) {
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				}
				if (rm) {
					rm = validate(hdr2, req, xmsg);
				}
				if (!rm) {
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					// Unlike the first two branches, only the batch body is logged: mtdm.getSize()
					// bytes starting right after the header.
					log.error("유효성체크오류(" + xmsg.errCode + ")" + new String(input, start + hdr.getSize(),
							mtdm.getSize()));
				}
				byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				// msgType is 2 for "MM" and 1 for "LM"; the plain-request branches leave msgType
				// untouched.
				xmsg.msgType = mtdm.getMsgDstCd().equals("MM") ? 2 : 1;
				return rm;

			} else {
				// For non-MMS destinations this branch builds the same header and request as the
				// CBZ9999995 branch, without any pattern matching.
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST req = new MSG_FWXREQUEST();
				hdr2.setCtntLen("" + req.getSize());
				if (hdr.getFTrnCd().trim().equals("F_REQ_BTCT")) {
					hdr2.setFTrnCd("F_REQT");
				} else {
					hdr2.setFTrnCd("F_REQ");
				}

				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt(dtNow);

				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr());
				if (mtdm.getSendPshistIdnfr().trim().equals("")) {
					req.setSeqExtern(req.getSeqLocal());
				} else {
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				}

				req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1));
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
				req.setYmdHmsReq(mtdm.getTrnYms()); // 요청일시
				req.setYmdHmsRcv(mtdm.getRcptYms()); // 수신일시
				req.setAvailableBetween(mtdm.getValdYms());
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				if (!hdr.getErrCd().equals("00")) {
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				}
				if (rm) {
					rm = validate(hdr2, req, xmsg);
				}
				if (!rm) {
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					log.error("유효성체크오류(" + xmsg.errCode + ")" + new String(input, start + hdr.getSize(),
							mtdm.getSize()));
				}
				byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				return rm;
			}
		} else if (trCd.equals("CBZ9999998") || trCd.equals("CBZ9999997")) {
			MSG_FWXREQUEST_BATCH mtdm = new MSG_FWXREQUEST_BATCH();
			mtdm.fromMessage(input, start + hdr.getSize());
			xmsg.selectKey = mtdm.getBzIdnfr().trim();
			xmsg.selectKey2nd = "#" + mtdm.getGrpIdnfr().trim();
			xmsg.specifiedTarget = mtdm.getSpcfSndCtrct().trim();

			if (mtdm.getMsgDstCd().equals("MM") || mtdm.getMsgDstCd().equals("LM")) {
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST_MMS req = new MSG_FWXREQUEST_MMS();
				hdr2.setCtntLen("" + req.getSize());
				// Always F_REQ_MMST here, whatever function code arrived.
				hdr2.setFTrnCd("F_REQ_MMST");
				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt(dtNow);

				req.setSeqLocal(hdr.getSeqLocal());
				req.setSeqBatch(mtdm.getGrpIdnfr());
				if (mtdm.getSendPshistIdnfr().trim().equals("")) {
					req.setSeqExtern(req.getSeqLocal());
				} else {
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				}

				req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1));
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
				req.setYmdHmsReq(mtdm.getTrnYms()); // 요청일시
				req.setYmdHmsRcv(mtdm.getRcptYms()); // 수신일시
				req.setAvailableBetween(mtdm.getValdYms());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				boolean rm = true;
				if (!hdr.getErrCd().equals("00")) {
					rm = false;
					xmsg.errCode = -9;
					hdr2.setErrCd(hdr.getErrCd());
				}
				if (rm) {
					rm = validate(hdr2, req, xmsg);
				}
				if (!rm) {
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					log.error("유효성체크오류(" + xmsg.errCode + ")" + new String(input, start + hdr.getSize(),
							mtdm.getSize()));
				}
				byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				xmsg.msgType = mtdm.getMsgDstCd().equals("MM") ? 2 : 1;
				return rm;

			} else {
				MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
				MSG_FWXREQUEST req = new MSG_FWXREQUEST();
				hdr2.setCtntLen("" + req.getSize());
				// Always F_REQT here, whatever function code arrived.
				hdr2.setFTrnCd("F_REQT");
				hdr2.setTrnCd(hdr.getTrnCd());
				hdr2.setSeqLocal(hdr.getSeqLocal());
				hdr2.setVer("20");
				hdr2.setErrCd("00");
				hdr2.setYmdHmsCrt(dtNow);

				req.setSeqLocal(hdr.getSeqLocal());

				req.setSeqBatch(mtdm.getGrpIdnfr());
				if (mtdm.getSendPshistIdnfr().trim().equals("")) {
					req.setSeqExtern(req.getSeqLocal());
				} else {
					req.setSeqExtern(mtdm.getSendPshistIdnfr());
				}

				req.setCodeMsgType(mtdm.getMsgDstCd().substring(0, 1));
				req.setCodeService(mtdm.getBzIdnfr());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				req.setPriority(mtdm.getPriOrdr());
				req.setTelnoRcv(mtdm.getCphnNo().replaceAll("\\D", ""));
				req.setTelnoSnd(mtdm.getSndrTelno().replaceAll("\\D", ""));
				req.setYmdHmsReq(mtdm.getTrnYms()); // 요청일시
				req.setYmdHmsRcv(mtdm.getRcptYms()); // 수신일시
				req.setAvailableBetween(mtdm.getValdYms());
				req.setMsgCtnt(mtdm.getMsgCtnt());
				boolean rm = true;
				// 원천에서 오류상태로 요청이 들어온 경우
				log.trace("원천 대상자 오류코드 =" + hdr.getErrCd());
				// Same inbound-error rule as the other branches: errCode -9, the inbound code
				// copied, and validate skipped.
				if (!hdr.getErrCd().equals("00")) {
					rm = false;
					hdr2.setErrCd(hdr.getErrCd());
					xmsg.errCode = -9;
				}
				if (rm) {
					rm = validate(hdr2, req, xmsg);
				}
				// Failure marking and body-only logging, as in the CBZ9999994 branch.
				if (!rm) {
					hdr2.setCntrctTrgt("XXXXXXXXXX");
					log.error("유효성체크오류(" + xmsg.errCode + ")" + new String(input, start + hdr.getSize(),
							mtdm.getSize()));
				}
				byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
				hdr2.toMessage(ndata, 0);
				req.toMessage(ndata, hdr2.getSize());
				xmsg.mapped = ndata;
				xmsg.mapStart = 0;
				xmsg.mapLength = ndata.length;
				return rm;
			}
		} else {
			// 지원하지 않는 거래코드: 오류 응답 구성
			MSG_FWXHEADER hdr2 = new MSG_FWXHEADER();
			MSG_FWXREQUEST req = new MSG_FWXREQUEST();
			hdr2.setCtntLen("" + req.getSize());

			hdr2.setFTrnCd("F_REQ");
			hdr2.setTrnCd(hdr.getTrnCd());
			hdr2.setSeqLocal(hdr.getSeqLocal());
			hdr2.setVer("20");
			hdr2.setErrCd("00");
			hdr2.setYmdHmsCrt(dtNow);

			req.setSeqLocal(hdr.getSeqLocal());

			// Fixed defaults for the rejection frame: message type "S", priority "5" and an
			// all-zero twelve-character validity window.
			req.setCodeMsgType("S");
			req.setMsgCtnt(req.getMsgCtnt());
			req.setPriority("5");
			// The request's receive time is the inbound header's creation time, not the dtNow
			// stamp used for hdr2.
			req.setYmdHmsRcv(hdr.getYmdHmsCrt()); // 수신일시
			req.setAvailableBetween("000000000000");

			// Error code 12 is placed both in xmsg and, as the text "12", in the outgoing header.
			xmsg.errCode = 12;
			hdr2.setErrCd("" + xmsg.errCode);

			// The rejection frame is serialized like any other, so the caller still gets mapped
			// bytes along with the false result.
			byte[] ndata = new byte[hdr2.getSize() + req.getSize()];
			hdr2.toMessage(ndata, 0);
			req.toMessage(ndata, hdr2.getSize());
			xmsg.mapped = ndata;
			xmsg.mapStart = 0;
			xmsg.mapLength = ndata.length;
			// Unconditionally false: validate is never called on this path.
			return false;
		}
	}
}
