/*
 * Base scan handler that pairs a queue reader with an in-memory BigDataIndexer whose size and
 * expiry come from per-class properties. init must run first, since it builds the props and
 * bigIndexer that every other method uses. Subclasses supply doScan, and dataScanned wraps it to
 * log large changes in cache size. fetchData resolves an indexed entry back to its stored record
 * in the queue files, and retore rebuilds a message from an item's header and trailing bytes.
 * endOfData deletes queue files older than both the reader head and the last evicted cache entry.
 */
package com.rentavo.m1.bigdata.handler;

import com.rentavo.m1.bigdata.BigDataHandler;
import com.rentavo.m1.bigdata.BigDataIndexer;
import com.rentavo.m1.bigdata.DataIndex;
import com.rentavo.m1.bigdata.Item;
import com.rentavo.m1.bigdata.QueueFile;
import com.rentavo.m1.bigdata.QueueReader;
import com.rentavo.m1.bigdata.QueueSystem;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.util.ClassProperties;

import org.apache.log4j.Logger;

public abstract class DBXScanHandler implements BigDataHandler {

    int szCacheLast = 0;

    protected String configTag = "UNKNOWN";

    BigDataIndexer bigIndexer = null;;

    boolean initFailed = false;

    QueueReader qreader = null;

    int initSize = 500000;

    int maxSize = 3000000;

    MSG_FWXHEADER m1header = new MSG_FWXHEADER();

    MSG_FWXRESULT m1rslt = new MSG_FWXRESULT();

    MSG_FWXREQUEST m1req = new MSG_FWXREQUEST();

    long expireInterval = 1800 * 1000;

    protected ClassProperties props = null;
    protected Logger logger = Logger.getRootLogger();

    public int init(String configTag, QueueReader qreader, Object container) {

        // Each property lookup falls back to the current field value, so the defaults above apply
        // when a key is absent.
        this.props = new ClassProperties(this.getClass().getName(), configTag);
        this.initSize = this.props.getProperty("initSize", this.initSize);
        this.maxSize = this.props.getProperty("maxSize", this.maxSize);
        this.expireInterval = this.props.getProperty("expireInterval", this.expireInterval);

        bigIndexer = new BigDataIndexer(this.initSize, this.maxSize, this.expireInterval);
        this.qreader = qreader;
        return 0;
    }

    public abstract int doScan(Item item, boolean rescan);

    public int dataScanned(Item item, boolean rescan) {
        int ret = this.doScan(item, rescan);
        // Logs only when the size has drifted by more than 3000 since the last log (for example,
        // from 10000 to 13001), then takes the new size as the baseline.
        if (Math.abs(szCacheLast - bigIndexer.size()) > 3000) {
            Logger.getRootLogger().info(" 빅데이터 캐시 크기 변동 현재 크기:"+bigIndexer.size());
            szCacheLast = bigIndexer.size();
        }
        return ret;
    }

    int mark(DataIndex item) {
        return qreader.logIndex(item);
    }

    /**
     * Looks up the indexed copy of item, then reads the record at that copy's file number and
     * offset; returns null when the key is not indexed.
     */
    DataIndex fetchData(DataIndex item) {
        DataIndex diIndexed = bigIndexer.get(item);
        if (diIndexed == null) {
            return null;
        }
        QueueFile qfReq = qreader.file().fileOf(diIndexed.getFileNo());
        return QueueReader.searchItem(qfReq, diIndexed.getOffset());
    }

    byte[] retore(DataIndex item, String reserved) {
        byte[] idata = item.getData();
        int headersz = m1header.getSize();
        // The header's content-length field gives the body size, and whatever follows the header
        // and body is treated as the original message.
        int bodysz = Integer.parseInt(m1header.getCtntLen(idata, 0).trim());
        // For example, with a 120-byte header, a 400-byte item and a body length of 80, orgsz is
        // 200 and the result is 320 bytes: the header, then idata[200..400).
        int orgsz = item.getSize() - bodysz - m1header.getSize();
        String trcd = m1header.getFTrnCd(idata, 0);
        byte[] ndata = new byte[m1header.getSize() + orgsz];
        System.arraycopy(idata, 0, ndata, 0, headersz);
        // Overwrites bytes 95-99 of the copied header with orgsz as five zero-padded digits, and
        // bytes 93-94 with reserved; exactly two bytes are copied, so reserved must yield at least
        // two.
        System.arraycopy(String.format("%05d", orgsz).getBytes(), 0, ndata, 95, 5);
        System.arraycopy(reserved.getBytes(), 0, ndata, 93, 2);
        System.arraycopy(idata, headersz + bodysz, ndata, headersz, orgsz);
        return ndata;
    }

    /**
     * 처리완료에 대한 처리를 한다.
     */
    public int endOfData(Item item) {
        QueueFile qfile = qreader.file();
        DataIndex diHead = QueueSystem.headPosition(qfile);
        DataIndex di0 = this.bigIndexer.getLastRemoved();
        int fileNoDone = 0;
        if (diHead != null && di0 != null) {
            // The lower of the reader head's file and the last evicted entry's file is the oldest
            // file still needed, and the number just below it is passed to unlink; for example,
            // head 12 and evicted 9 give 8.
            fileNoDone = diHead.getFileNo() < di0.getFileNo() ? diHead.getFileNo() : di0.getFileNo();
            int deleted = QueueSystem.unlink(qfile.getName(), fileNoDone - 1);
            if (deleted > 0) {
                Logger.getRootLogger().info("Q read fno:" + diHead.getFileNo() + " cache 1st:" + di0.getFileNo() + " 에서 파일 " + deleted + "개 삭제하였습니다.");
            }
            // Returns the unlink count, or 0 with nothing deleted when either position is unknown.
            return deleted;
        }
        return 0;
    }

    public int destroy() {
        return 0;
    }
}
