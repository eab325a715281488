/*
 * Runs the BZSRV server and BZCLI client profiles of M1TcpOpenAgent as separate processes through
 * M1HttpOpenAgentTest's helpers, then follows the BizTalk exchange by waiting for expected lines
 * in each process's output file. One port string goes to both, so the client reaches the first
 * server and, after that process is destroyed, the restarted one on the same port.
 */
package com.rentavo.m1.openagent;

import static com.rentavo.m1.openagent.M1HttpOpenAgentTest.start;
import static com.rentavo.m1.openagent.M1HttpOpenAgentTest.waitFor;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * M1TcpOpenAgent BZSRV and BZCLI (config/vela/BIZTALK) in their own JVMs: BizTalk session, send and
 * report PDUs over loopback, and the client reconnecting to a restarted server.
 */
public class M1TcpOpenAgentTest {
	@AfterClass
	public static void stop() {
		// Cleanup is left to the same helper class that started the processes.
		M1HttpOpenAgentTest.stop();
	}

	@Test
	public void clientAndServerExchangePdusAndReconnect() throws Exception {
		String port = "port=" + M1HttpOpenAgentTest.freePort();
		File srv = start("com.rentavo.m1.openagent.M1TcpOpenAgent", "BZSRV", port);
		waitFor(srv, "모듈 BZSRV.srv");
		File cli = start("com.rentavo.m1.openagent.M1TcpOpenAgent", "BZCLI", port);
		waitFor(srv, "[BZ] 1002 session request id=m1client type=1 -> 1000");
		waitFor(srv, "[BZ] 2004 send request key=K1 to=01012345678 content=주문하신 상품이 발송되었습니다. division=D1");
		waitFor(cli, "[BZ] 2005 send response key=K1 code=1000");
		waitFor(cli, "[BZ] 2008 report key=K1 code=1000 division=D1");
		waitFor(srv, "[BZ] 2009 report response key=K1 code=1000");
		// Removes and destroys the process at index 0 of the shared list, which the waits that
		// follow treat as the server; the client must log its close before a second server starts
		// on the same port.
		M1HttpOpenAgentTest.procs.remove(0).destroy();
		waitFor(cli, "Closing...");
		File srv2 = start("com.rentavo.m1.openagent.M1TcpOpenAgent", "BZSRV", port);
		// Only the new server's output is checked here: a K2 report response there shows the
		// client sent again after reconnecting.
		waitFor(srv2, "[BZ] 2009 report response key=K2 code=1000");
	}
}
