/*
 * Checks CrontabSyntax expressions and Crontab commands by passing chosen epoch seconds to check
 * and doCheck, so no test waits for the real time. Going by the asserted times, the first of the
 * six fields is the second.
 */
package com.rentavo.m1.frwx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentavo.m1.frwx.monitor.CrontabSyntax;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CrontabSyntax (the monitors' working times) and Crontab (commands on a schedule), checked at
 * chosen times instead of waiting for them.
 */
public class CrontabTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** epoch seconds of a local time */
	static long at(int y, int mon, int d, int h, int min, int s) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mon - 1, d, h, min, s);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void scheduleGivesItsNextRunTimes() {
		// Second 30, minutes 0 and 30, hours 9 to 10, day of week 1 to 5.
		CrontabSyntax cs = new CrontabSyntax("30 0,30 9-10 * * 1-5");
		assertTrue(cs.isValidSyntax());
		long[] next = new long[3];
		int n = 0;
		// from Friday 2026-12-18 10:45:00 over the weekend
		for (long t = at(2026, 12, 18, 10, 45, 0); n < 3; t++)
			if (cs.check(t))
				next[n++] = t;
		assertEquals(at(2026, 12, 21, 9, 0, 30), next[0]);
		assertEquals(at(2026, 12, 21, 9, 30, 30), next[1]);
		assertEquals(at(2026, 12, 21, 10, 0, 30), next[2]);
		// Five fields and a field of "x" are both rejected.
		assertFalse(new CrontabSyntax("0 * * * *").isValidSyntax());
		assertFalse(new CrontabSyntax("0 * x * * *").isValidSyntax());
	}

	@Test
	public void hourAndDayStepsKeepTheOtherFields() {
		Crontab.CronCommand h = new Crontab.CronCommand("h", "0 0 */2 * * * x");
		// Hour step 2 matches 2:00:00, but not 2:00:30, because the second must be 0.
		assertTrue(h.check(at(2026, 12, 17, 2, 0, 0)));
		assertFalse(h.check(at(2026, 12, 17, 2, 0, 30)));
		Crontab.CronCommand d = new Crontab.CronCommand("d", "0 0 3 */5 * * x");
		// Day step 5 matches the 10th at 3:00:00, but not 0:00:01 of that day.
		assertTrue(d.check(at(2026, 12, 10, 3, 0, 0)));
		assertFalse(d.check(at(2026, 12, 10, 0, 0, 1)));
	}

	@Test
	public void commandRunsAtSecondZeroOfEveryMinute() throws Exception {
		File ran = new File(tmp.getRoot(), "ran"), tab = tmp.newFile("m1crontab.properties");
		Files.write(tab.toPath(), ("every.minute=0 * * * * * touch " + ran + "\n"
				+ "M1_HOST.elsewhere.minute=0 * * * * * touch " + ran + "\n").getBytes());
		Crontab.logger = Logger.getLogger("M1CRONTAB");
		Crontab ct = new Crontab(tab.getPath());
		ct.refresh();
		// Only one of the two lines becomes a command.
		assertEquals(1, ct.getCommands().size());
		// Second 30 does not match, and the sleep gives an asynchronous command time to run.
		ct.doCheck(at(2026, 12, 17, 6, 1, 30));
		Thread.sleep(300);
		assertFalse(ran.exists());
		ct.doCheck(at(2026, 12, 17, 6, 2, 0));
		// The command runs asynchronously, so the test polls for up to 5 s.
		for (int i = 0; i < 50 && !ran.exists(); i++)
			Thread.sleep(100);
		assertTrue(ran.exists());
	}
}
