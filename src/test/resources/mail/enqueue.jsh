// README (e-mail): puts three mail requests (MSG_FWXHEADER + JSON) into KTEM000000_1 on QServer
// 127.0.0.1:30001; their files are this folder's, which QServer serves as -Dm1.downloadRoot.
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.remote.QClientWriter;
import java.util.*;
import org.json.simple.JSONValue;
String dir = System.getenv("M1_HOME") + "/src/test/resources/mail/";
void put(int n, String to, String charset, String... files) {
	String id = String.format("%020d", System.currentTimeMillis() * 10 + n);
	List<String> fl = new ArrayList<>();
	for (String f : files) fl.add(dir + f);
	Map<String, Object> j = new LinkedHashMap<>();
	j.put("메시지구분", "E"); j.put("발송서버접수식별자", id);
	j.put("수신주소", to); j.put("수신주소명", "홍길동"); j.put("발신주소", "sender@mail.test"); j.put("발신주소명", "김철수");
	j.put("인코딩", charset); j.put("내용유형", "text/html; charset=" + charset); j.put("제목", "메일 " + n + " " + charset);
	j.put("내용파일들", fl);
	byte[] body = JSONValue.toJSONString(j).getBytes();
	MSG_FWXHEADER h = new MSG_FWXHEADER();
	h.setSeqLocal(id); h.setFTrnCd("F_REQ"); h.setCtntLen("" + body.length);
	byte[] msg = new byte[h.getSize() + body.length];
	h.toMessage(msg, 0);
	System.arraycopy(body, 0, msg, h.getSize(), body.length);
	QClientWriter w = new QClientWriter();
	System.out.println(id + " open=" + w.open("enqueue", "m1://127.0.0.1:30001/m/KTEM000000_1/write", 5000) + " write=" + w.writeOnce(id, msg, 0, msg.length));
	w.close();
}
put(1, "receiver@mail.test", "utf-8", "body.html", "list.csv");
put(2, "receiver@mail.test", "euc-kr", "body.html");
put(3, "receiver@nomx.test", "euc-kr", "body.html");
/exit
