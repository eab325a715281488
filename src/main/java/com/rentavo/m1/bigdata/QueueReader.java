package com.rentavo.m1.bigdata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * 파일큐 데이터 파일을 앞에서부터 읽는 리더.
 * 레코드: 32바이트 헤더(native order, "QITM", status@4, statusEx@5, type@8, wtime(초)@16, size@24),
 * 데이터 size 바이트, 2바이트. 처리 포인트는 <q>.mark 에 한 줄씩 남긴다.
 */
public class QueueReader {
	static final int HEADER = 32;
	QueueFile qfile = null;
	RandomAccessFile raf = null;
	long offset = 0;
	byte[] hbuf = new byte[HEADER];
	ByteBuffer hb = ByteBuffer.wrap(hbuf).order(ByteOrder.nativeOrder());

	public int open(QueueFile qfile) {
		close();
		try {
			raf = new RandomAccessFile(qfile.file(), "r");
		} catch (IOException e) {
			return -1;
		}
		this.qfile = qfile;
		offset = 0;
		return 0;
	}

	public void close() {
		if (raf != null) try { raf.close(); } catch (IOException e) {}
		raf = null;
	}

	public boolean isOpen() {
		return raf != null;
	}

	public QueueFile file() {
		return qfile;
	}

	/** off 의 레코드를 읽는다. 완전하지 않으면 ret 0, 헤더 오류면 -3 */
	static Item readAt(RandomAccessFile raf, int fileNo, long off, ByteBuffer hb) throws IOException {
		byte[] h = hb.array();
		if (raf.length() < off + HEADER) return new Item(0, "no data");
		raf.seek(off);
		raf.readFully(h);
		if (!new String(h, 0, 4).equals("QITM")) return new Item(-3, "QITM fault");
		long size = hb.getLong(24);
		if (raf.length() < off + HEADER + size + 2) return new Item(0, "partial item");
		byte[] data = new byte[(int) size];
		raf.readFully(data);
		Item item = new Item(1);
		item.setData(data);
		item.size = (int) size;
		item.fileNo = fileNo;
		item.offset = off;
		item.status = (char) h[4];
		item.statusEx = h[5];
		item.type = hb.getLong(8);
		item.wtime = hb.getLong(16) * 1000L;
		return item;
	}

	/** ret>0 데이터, 0 아직 없음, -5 이 파일의 끝(다음 파일이 있음), 그외 오류 */
	public Item readNextItem() {
		if (raf == null) return new Item(-1, "not open");
		try {
			Item item = readAt(raf, qfile.fileNo, offset, hb);
			if (item.ret > 0) {
				offset += HEADER + item.size + 2;
			} else if (item.ret == 0 && QueueSystem.findNextFile(qfile.file()) != null && raf.length() <= offset) {
				// 다음 파일이 생긴 뒤의 길이만 믿는다 (라이터는 가장 새 파일에만 쓴다).
				item = new Item(-5, "end of file");
			}
			if (item.ret <= 0) {
				item.fileNo = qfile.fileNo;
				item.offset = offset;
			}
			return item;
		} catch (IOException e) {
			return new Item(-4, e.getMessage());
		}
	}

	File markFile() {
		return new File(qfile.file().getAbsoluteFile().getParentFile(), qfile.getName() + ".mark");
	}

	public int logIndex(DataIndex di) {
		try (FileWriter w = new FileWriter(markFile(), true)) {
			w.write(di.toString());
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** 마지막으로 남긴 처리 포인트, 없으면 null */
	public DataIndex lastLoggedIndex() throws IOException {
		File f = markFile();
		if (!f.exists()) return null;
		String log = new String(Files.readAllBytes(f.toPath()));
		DataIndex di = new DataIndex();
		return log.trim().equals("") || di.parse(log) != 0 ? null : di;
	}

	public static DataIndex searchItem(QueueFile qfile, long off) {
		try (RandomAccessFile raf = new RandomAccessFile(qfile.file(), "r")) {
			Item item = readAt(raf, qfile.fileNo, off, ByteBuffer.allocate(HEADER).order(ByteOrder.nativeOrder()));
			return item.ret > 0 ? item : null;
		} catch (IOException e) {
			return null;
		}
	}
}
