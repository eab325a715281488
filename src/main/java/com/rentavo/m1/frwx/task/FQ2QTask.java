/*
 * Moves records from a file queue, named by the schedule id, into an IPC message queue, up to
 * countFetch records per doTask call. The writes are committed together with the file-queue read
 * only when every write succeeds; otherwise both are rolled back. init reads the settings and
 * opens both queues. doTask returns the number of records moved, 0 when the target cannot take
 * data yet, -300 when the file queue is empty, or another negative code on errors.
 */
package com.rentavo.m1.frwx.task;

import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.IPCWriter;

import java.util.ArrayList;
import java.util.Arrays;

public class FQ2QTask extends AbstractTask {

    /**
     * Batch size; the target must have at least this many write slots reserved before anything is
     * read.
     */
    int countFetch = 1;

    IPCWriter mq = null;
    IPCFileQueue fq = null;
    byte[] dataQ = new byte[100 * 1024];
    /**
     * Read buffer reused for every record: it is blanked with spaces before each read, and only
     * the first readBytes bytes are copied out.
     */
    byte[] rbuf = new byte[100 * 1024];

    DB2QTaskSU31.Schedule schedule = null;

    public FQ2QTask(String tag, DB2QTaskSU31.Schedule schdl) {
        super(tag);
        schedule = schdl;
    }
    @Override
    public void init() {

        countFetch = getProperty("countFetch", 1);

        mq = new IPCWriter(getProperty("queue", "unknownq"));

        // Replaces the module name with the schedule's group name and id.
        moduleName = schedule.groupName + "(" + schedule.groupID + ")";
        if (mq == null) FATAL(" 큐 접근 오류.null init");

        fq = new IPCFileQueue("" + schedule.scheduleid);
        if (mq == null) FATAL(" 큐 접근 오류.null init");
    }

    @Override
    public void close() {
    }
    /**
     * Reused across calls and cleared at the start of each read batch.
     */
    ArrayList<byte[]> items = new ArrayList<byte[]>();
    @Override
    public int doTask() {
         int r = mq.open(mq.getTimeout());
         // Codes -1 and -16 are treated as a timeout and reported as no work.
         if (r == -1 || r == -16) {
             TRACE(" 대상 큐 타임아웃." + mq.getName() + " E=" + r);
             return 0;
         } else if (r < 0) {
             TRACE(" 대상 큐를 열  수 없습니다." + mq.getName() + " E=" + r);
             return r;
         } else {
             mq.touch();
             // State 5 is handled by rolling back all pending writes on the target before the new
             // batch starts.
             if (mq.stat() == 5) {
                 mq.writeRollbackAll();
                 TRACE(" 대상 큐 잔류 트랜잭션을 롤백합니다." + mq.getName() + " E=" + r);
             }
             if (!mq.counterPartIsAlive()) {
                 TRACE(" 대상 큐가 활성화되어 있지 않습니다." + mq.getName()); 
                 mq.close();
                 return 0;
             }

             // Reserves space for the batch: with countFetch 3, a reply of 2 closes the queue and
             // returns 0 without touching the file queue; the check is skipped when countFetch is
             // 0 or less.
             r = mq.writeWait4N(countFetch, mq.getTimeout());
             if (r == -1) {
                 TRACE(" 대상 큐에 버퍼 공간이 부족합니다." + mq.getName() + " E=" + r);
                 mq.close();
                 return 0;
             } else if (r < 0) {
                 TRACE(" 대상 큐에 트랜잭션을 시작할 수 없습니다." + mq.getName() + " E=" + r);
                 mq.close();
                 return r;
             } else if (r < countFetch && countFetch > 0) {
                 TRACE(" 대상 큐에 쓰기 버퍼가 부족합니다." + mq.getName() + " E=" + r);
                 mq.close();
                 return 0;
             }

             Arrays.fill(rbuf, (byte) (' '));

             // A positive value is the read transaction handle, later used by readNext, readBytes,
             // commit and rollback.
             long trans = fq.read(rbuf, 0, rbuf.length);
             int rCnt = 0;
             items.clear();
             if (trans > 0) {
                 rCnt++;
                 int sz = fq.readBytes(trans);
                 byte[] item = new byte[sz];
                 System.arraycopy(rbuf, 0, item, 0, sz);
                 items.add(item);

                 // Stays in the same transaction: with countFetch 3 and two records left, the
                 // third readNext returns 0 and the two items read are written.
                 while (rCnt < countFetch) {
                     Arrays.fill(rbuf, (byte) (' '));
                     long r2 = fq.readNext(trans, rbuf, 0, rbuf.length);
                     if (r2 > 0) {
                         rCnt++;
                         sz = fq.readBytes(trans);
                         byte[] item2 = new byte[sz];
                         System.arraycopy(rbuf, 0, item2, 0, sz);
                         items.add(item2);
                     } else if (r2 == 0) {
                         break;
                     } else {
                         fq.readRollback(trans);
                         mq.close();
                         FATAL("파일큐 읽기 오류. =" + r2);
                         return -1;
                     }
                 }

                 try {
                    int wr = 0;
                    boolean wStat = true;
                     for (int i = 0; i < items.size(); i++) {
                         byte[] item1 = items.get(i);
                         // Each item passes its position i in the batch as the last argument.
                         wr = mq.writeMarkAt(1, item1, 0, item1.length, i);
                         if (wr < 0) {
                             FATAL("큐[" + mq.getName() + "]에 쓰기 실패(" + wr + ")");
                            wStat = false;
                             break;
                         }
                     }
                     if (wStat) {
                         mq.writeCommitAll();
                         fq.readCommit(trans);
                     } else {
                         mq.writeRollbackAll();
                         fq.readRollback(trans);
                     }
                     mq.close();
                     // Returns the batch size on success, or the failing write code.
                     r = wStat ? items.size() : wr; return r;
                 } catch (Exception e) {
                    e.printStackTrace();
                    mq.close();
                    return -2;
                }

             } else if (trans == 0) {
                 mq.close();
                 TRACE(fq.getName() + " 큐에 잔량이 없습니다.");
                 // -300 marks an empty file queue, apart from the 0 returned when the target is
                 // busy.
                 return -300;

             } else {
                 mq.close();
                 FATAL("파일큐 접근 오류입니다. [" + trans + "]");
                 return -1;

             }
         }

    }

    @Override
    public int idle(long stamp) {
        return 0;
    }

}
