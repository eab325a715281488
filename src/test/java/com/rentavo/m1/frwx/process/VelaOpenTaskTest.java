package com.rentavo.m1.frwx.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.ipc.IPCAlert;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.open.agent.VelaOpenTask;
import com.rentavo.m1.util.ClassProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TaskManager VELATM runs VelaOpenTask VELATASK: its session template takes the input file from
 * "sessions", dotask counts the file's lines (TObjFileLineCollector) and on the third run queues an
 * alert (TObjAlert) and returns FINISHED.
 */
public class VelaOpenTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void taskRunsSessionThenDotaskAndQueuesAlert() throws Exception {
		File input = tmp.newFile("input.txt");
		Files.write(input.toPath(), "one\n둘\n".getBytes("UTF-8"));
		ClassProperties.global.setProperty(VelaOpenTask.class.getName() + ".sessions.VELATASK", "input:" + input);
		Field f = IPCAlert.class.getDeclaredField("fileQueue");
		f.setAccessible(true);
		String q = (String) f.get(null);
		ClassProperties.global.setProperty(IPCFileQueue.class.getName() + ".bufpath." + q, tmp.getRoot().getPath());

		TaskManager.activeTasks.clear();
		TaskManager.isStop = false;
		TaskManager.doTaskMgr("VELATM", false);
		for (int i = 0; i < 100 && TaskManager.findTasks("VELATASK") > 0; i++)
			Thread.sleep(100);
		int alive = TaskManager.findTasks("VELATASK");
		TaskManager.isStop = true;
		TaskManager.stopTasks(".*");
		TaskManager.activeTasks.clear();
		ClassProperties.global.remove(IPCFileQueue.class.getName() + ".bufpath." + q);
		assertEquals(0, alive);
		// the alert record in the queue's first data file (a server's alert may come before it)
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), q + ".000000001").toPath())).contains("VELATASK 3 runs, 2 lines"));
	}
}
