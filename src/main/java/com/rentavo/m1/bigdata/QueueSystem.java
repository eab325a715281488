/*
 * Finds a file queue's data files by their numbered names and reads the head position file stored
 * beside them. A data file name is the queue name, a dot, and exactly nine digits. fileNoOf turns
 * such a name into its number, and lowestFrom picks the smallest number at or above a minimum.
 * findFirstFile and findNextFile are built on lowestFrom.
 */
package com.rentavo.m1.bigdata;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.util.ClassProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 파일큐 디렉토리의 데이터 파일(<q>.%09d)과 헤드(<q>.head) 조회
 */
public class QueueSystem {

	/** 파일 이름이 <qname>.<9자리 번호> 이면 번호, 아니면 -1 */
	static int fileNoOf(String fileName, String qname) {
		// Example: qname "q" with "q.000000012" gives 12, while "q.12" or "q.head" give -1.
		if (!fileName.startsWith(qname + ".") || !fileName.substring(qname.length() + 1).matches("\\d{9}")) return -1;
		return Integer.parseInt(fileName.substring(qname.length() + 1));
	}

	/** 다음 번호(minNo 이상)의 가장 작은 데이터 파일 */
	static File lowestFrom(File dir, String qname, int minNo) {
		File found = null;
		int foundNo = Integer.MAX_VALUE;
		File[] files = dir.listFiles();
		// A missing or unreadable directory gives null, as does no matching file.
		if (files == null) return null;
		for (File f : files) {
			int no = fileNoOf(f.getName(), qname);
			if (no >= minNo && no < foundNo) {
				found = f;
				foundNo = no;
			}
		}
		return found;
	}

	public static QueueFile findFirstFile(String qdir, String qname) {
		File f = lowestFrom(new File(qdir), qname, 0);
		return f == null ? null : new QueueFile(f.getPath());
	}

	public static File findNextFile(File qfile) {
		QueueFile qf = new QueueFile(qfile.getPath());
		File dir = qfile.getAbsoluteFile().getParentFile();
		// Takes the lowest number above this file's, so gaps in numbering are skipped.
		return lowestFrom(dir, qf.getName(), qf.fileNo + 1);
	}

	/** 큐 리더(IPCFileQueue)가 기록한 헤드 위치, 없으면 null */
	public static DataIndex headPosition(QueueFile qfile) {
		File head = new File(qfile.file().getAbsoluteFile().getParentFile(), qfile.getName() + ".head");
		try {
			DataIndex di = new DataIndex();
			return di.parseHeadPosition(new String(Files.readAllBytes(head.toPath()))) == 0 ? di : null;
		} catch (IOException | NumberFormatException e) {
			return null;
		}
	}

	/** 번호가 upTo 이하인 데이터 파일을 지우고 지운 개수를 돌려준다. */
	public static int unlink(String qname, int upTo) {
		// Deletes from the configured bufpath, not from a QueueFile's directory; failed deletes
		// are not counted.
		String bufpath = ClassProperties.global.getProperty(IPCFileQueue.class.getName() + ".bufpath", "./");
		File[] files = new File(bufpath).listFiles();
		int deleted = 0;
		if (files == null) return 0;
		for (File f : files) {
			int no = fileNoOf(f.getName(), qname);
			if (no >= 0 && no <= upTo && f.delete()) deleted++;
		}
		return deleted;
	}
}
