/*
 * Drives one KT1588FlowTask round on a single inbound reply and checks where it is routed. The
 * file queues are pointed at the temporary folder through ClassProperties.global, the flow tables
 * are loaded from mo/flow.sql with the database's RUNSCRIPT, and the registry is refreshed to see
 * them. The request is put on MO_IN as a header plus MSG_FWXREQUESTMO. After doTask, the test
 * reads MO_SMS, MO_KAE and the PRC_CALLS table.
 */
package com.rentavo.m1.mo.task;

import static org.junit.Assert.assertEquals;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.mo.message.MSG_FWXREQUESTMO;
import com.rentavo.m1.mo.task.flow.FlowDefinitionRegistry;
import com.rentavo.m1.util.ClassProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings of config/m1.properties, the file queues in a temporary folder, the flow of mo/flow.sql in the test database. */
public class KT1588FlowTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a "Y" to 1588-0000-0012 matches step 2 and goes on to its next steps (SMS step 3 checked) and, as the first 응답, to KAE */
	@Test
	public void inboundReplyFansOutToNextStep() throws Exception {
		// Set before any IPCFileQueue below is built, so all five queues keep their files in the
		// temporary folder.
		for (String q : new String[] { "MO_IN", "MO_SMS", "MO_WEB", "MO_EML", "MO_KAE" })
			ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath." + q, tmp.getRoot().getPath());
		Connection c = SMSConnectionFactory.getConnectionEx();
		Statement s = c.createStatement();
		s.execute("RUNSCRIPT FROM 'classpath:/mo/flow.sql'");
		// Refreshed after the script runs, so the registry reads the flow just inserted.
		FlowDefinitionRegistry.getRegistry().refresh();

		MSG_FWXHEADER h = new MSG_FWXHEADER();
		MSG_FWXREQUESTMO req = new MSG_FWXREQUESTMO();
		req.setSeqLocal("1");
		// The flow's telephone number 15880000 followed by its group 0012, the same pair
		// FlowDefinitionTest builds steps with.
		req.setTelnoRcv("158800000012");
		req.setTelnoRply("01012345678");
		req.setMsgCtnt("Y");
		byte[] buf = new byte[h.getSize() + req.getSize()];
		h.toMessage(buf, 0);
		req.toMessage(buf, h.getSize());
		new IPCFileQueue("MO_IN").write(0, buf, 0, buf.length);

		KT1588FlowTask task = new KT1588FlowTask("KT1588");
		task.init();
		assertEquals(1, task.doTask());

		IPCFileQueue sms = new IPCFileQueue("MO_SMS");
		byte[] rbuf = new byte[4096];
		// The message forwarded to SMS has exactly the length of the request written to MO_IN.
		assertEquals(buf.length, sms.readBytes(sms.read(rbuf, 0, rbuf.length)));
		req.fromMessage(rbuf, h.getSize());
		// The forwarded request carries step 3, with step 2, the matched step, as its previous
		// step.
		assertEquals(3, Long.parseLong(req.getStepId()));
		assertEquals(2, Long.parseLong(req.getStepIdPrev()));
		IPCFileQueue kae = new IPCFileQueue("MO_KAE");
		kae.read(rbuf, 0, rbuf.length);
		h.fromMessage(rbuf, 0);
		assertEquals("1588KAE", h.getSndr().trim());
		req.fromMessage(rbuf, h.getSize());
		assertEquals(2, Long.parseLong(req.getStepId()));
		// The PRC_M1_MO call recorded its second argument as a whole message, decoded here after a
		// header's length.
		ResultSet rs = s.executeQuery("select 인자2 from PRC_CALLS where 프로시저명='PRC_M1_MO'");
		rs.next();
		req.fromMessage(rs.getString(1).getBytes(), h.getSize());
		assertEquals(2, Long.parseLong(req.getStepId()));
		c.close();
	}
}
