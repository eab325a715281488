// README (big-data scan): writes 3 requests (F_REQ), their F_ACK and F_RSLT into the file queue DBX_BIG
// through IPCFileQueue; the F_RSLT of request 2 carries ErrCd 99, so BIGSCAN resends request 2.
import com.rentavo.m1.frwx.message.*;
import com.rentavo.m1.ipc.IPCFileQueue;
IPCFileQueue fq = new IPCFileQueue("DBX_BIG");
String seq0 = "" + System.currentTimeMillis();
void put(int n, String code, String errCd) {
	MSG_FWXHEADER h = new MSG_FWXHEADER();
	h.setSeqLocal(seq0 + n); h.setFTrnCd(code); h.setErrCd(errCd);
	MSG_FWXREQUEST req = new MSG_FWXREQUEST();
	req.setTelnoRcv("0101234567" + n); req.setMsgCtnt("request " + n);
	MSG_FWXRESULT rslt = new MSG_FWXRESULT();
	rslt.setSeqLocal(seq0 + n); rslt.setSmsRsultDstcd(errCd.equals("00") ? "01" : "99");
	int size = code.equals("F_REQ") ? req.getSize() : rslt.getSize();
	h.setCtntLen("" + size);
	byte[] msg = new byte[h.getSize() + size];
	h.toMessage(msg, 0);
	if (code.equals("F_REQ")) req.toMessage(msg, h.getSize()); else rslt.toMessage(msg, h.getSize());
	System.out.println(h.getSeqLocal() + " " + code + " " + errCd + " write=" + fq.write(0, msg, 0, msg.length));
}
for (int n = 1; n <= 3; n++) put(n, "F_REQ", "00");
for (int n = 1; n <= 3; n++) { put(n, "F_ACK", "00"); put(n, "F_RSLT", n == 2 ? "99" : "00"); }
/exit
