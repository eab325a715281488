// Barcode coupons behind the licence (README "Barcode coupons"): batch 92601 of rows.sql as DB2QTaskSU26 hands it
// over (state H), drawn and uploaded by DB2QTaskSU28Barcode to a receiver on remoteHost:remotePort (127.0.0.1:18890)
// that prints the 10-digit header, the command map and the file size, and answers with a map.
import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.task.*;
import java.io.*;
import java.net.*;
import java.sql.*;
import java.util.*;
Connection c = SMSConnectionFactory.getConnectionEx();
c.createStatement().execute("update INST1.TSCBZSU26 set 처리상태구분 = 'H' where 배치대상고유번호 = 92601");
ServerSocket ss = new ServerSocket(18890, 5, InetAddress.getLoopbackAddress());
Thread receiver = new Thread(() -> {
	try { while (true) try (Socket s = ss.accept()) {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] head = new byte[10], cmd;
		in.readFully(head);
		in.readFully(cmd = new byte[Integer.parseInt(new String(head))]);
		System.out.println("receiver: " + new String(head) + " " + new ObjectInputStream(new ByteArrayInputStream(cmd)).readObject());
		in.readFully(head);
		in.readFully(new byte[Integer.parseInt(new String(head))]);
		System.out.println("receiver: file " + new String(head));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(new HashMap<String, Object>(Map.of("RET_CODE", "0")));
		oos.close();
		s.getOutputStream().write((String.format("%010d", bos.size())).getBytes());
		s.getOutputStream().write(bos.toByteArray());
	} } catch (Exception e) { }
});
receiver.start();
DB2QTaskSU31.Schedule schdl = new DB2QTaskSU31.Schedule();
schdl.targetMasterID = 92601;
DB2QTaskSU28Barcode task = new DB2QTaskSU28Barcode("BAR26", schdl);
task.setConfig("BAR26");
try { task.init(); } catch (IllegalStateException e) { System.out.println(e.getMessage()); }
System.out.println("doTask=" + task.doTask());
ResultSet rs = c.createStatement().executeQuery("select 처리상태구분, 치환변수값 from INST1.TSCBZSU26 where 배치대상고유번호 = 92601");
rs.next();
System.out.println("TSCBZSU26 92601: " + rs.getString(1) + " " + rs.getString(2));
c.close();
ss.close();
/exit
