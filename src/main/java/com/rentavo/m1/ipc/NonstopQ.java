/*
 * Sends messages straight to a memory queue through an IPCWriter and writes them to a file queue
 * under mBufPath when the counterpart is down, not writable, or the write fails. open starts a
 * Refeeder thread that reads sessions from the file queue and writes them through the same writer,
 * committing a session only after a successful write and rolling it back otherwise so it is read
 * again later. close stops the thread and closes the writer.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.util.ClassProperties;

/*
 * 메모리큐로 송신할 수 없는 상황(상대편 장애, 큐 쓰기 실패 등)에서는 메시지를 파일큐에 기록해 두고,
 * Refeeder 스레드가 주기적으로 파일큐의 내용을 메모리큐로 다시 송신하는 클래스.
 * [ REQIURED PROPERTIES ] bufpath 파일큐가 저장될 경로
 */
public class NonstopQ {
    // + [ !CONSTANTS!]
    public static int EOK = 0;
    /**
     * Error codes; send and close return EOK or the literal -1.
     */
    public static int EFULL = -1;
    public static int ECLOSE = -2;
    public static int ETIMEOUT = -3;
    public static int ENOTOPEN = -4;
    int mQid = 0;
    ClassProperties mProps = null;
    // + [ REQIURED PROPERTIES]
    String mBufPath = "./buf"; // 파일큐가 기록될 경로
    boolean mSuccessPrev = false; // 이전에 송신을 성공했었는가
    // + [ INNER CLASS ] 주기적으로 파일큐와 망의 상태를 체크하여 IO함
    class Refeeder extends Thread {
        public void run() {
            // Buffer size from the system property m1.NonstopQ.size (20480 bytes by default); one
            // file-queue read must fit in it.
            String szBuf = System.getProperty("m1.NonstopQ.size", "20480");
            byte[] data = new byte[Integer.parseInt(szBuf)];
            boolean bTimeout = false;
            try {
                for (;;) {

                    mWriter.touch();
                    // While the counterpart is down the queue is checked every 5 seconds.
                    if (!mWriter.counterPartIsAlive()) {
                        Thread.sleep(5000);
                        continue;
                    }

                    /*
                     * if you had timed out previous time, try later...
                     */
                    if (bTimeout && mWriter.stat() == 1) {
                        Thread.sleep(500);
                        continue;
                    }

                    // A negative result loops again at once, without sleeping.
                    long sess = IPCFunctions.readFileQueue(mWriter._channel, mBufPath, data, 0, data.length);
                    if (sess < 0) // 오류
                    {
                        continue;
                    }
                    if (sess == 0) // 전송할 자료없음
                    {
                        Thread.sleep(sleepOnNoData);
                        continue;
                    }

                    // Writes the session's bytes with type 0 and the writer's own timeout.
                    int r = mWriter.write(0, data, 0, IPCFunctions.readFileQueueBytes(sess),
                            mWriter.getTimeout());
                    // Zero commits the session; -1 rolls it back and turns on the timeout wait;
                    // any other result rolls back without it.
                    if (r == 0) {
                        IPCFunctions.readFileQueueCommit(mWriter._channel, sess);
                        bTimeout = false;
                    }
                    else if (r == -1) {
                        bTimeout = true;
                        IPCFunctions.readFileQueueRollback(mWriter._channel, sess);
                    }
                    else
                    {
                        IPCFunctions.readFileQueueRollback(mWriter._channel, sess);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println("Refeeder stopped.");
            }
        }
    }

    IPCWriter mWriter = null;
    /**
     * Milliseconds the Refeeder sleeps when the file queue has nothing to send.
     */
    int sleepOnNoData = 5000;
    String fqSession = "";
    int chnnlfq = -1;

    /**
     * The file queue path is the bufpath property plus the session name, for example "./buf/s1"
     * for session "s1" with no property set.
     */
    public NonstopQ(String session) {
        mProps = new ClassProperties(this);
        mBufPath = mProps.getProperty("bufpath", "./buf");
        mBufPath += ("/" + session);
        fqSession = session;
        chnnlfq = IPCFunctions.channelByName(session);
        mWriter = new IPCWriter(session);
    }

    /**
     * Names the file queue after session but sends memory-queue writes to memqueue.
     */
    public NonstopQ(String session, String memqueue) {
        mProps = new ClassProperties(this);
        mBufPath = mProps.getProperty("bufpath", "./buf");
        mBufPath += ("/" + session);
        fqSession = session;
        chnnlfq = IPCFunctions.channelByName(session);
        mWriter = new IPCWriter(memqueue);
    }

    public int getSleepOnNoData() {
        return sleepOnNoData;
    }

    public void setSleepOnNoData(int son) {
        sleepOnNoData = son;
    }

    // + [ REFEEDER ]
    Refeeder mRefeeder = new Refeeder();

    // + [ OPEN ] 연결
    synchronized public int open() {
        System.out.println("Open channel.....");
        // A new Refeeder is started only when open returns 0 and none is running; a new Thread
        // object is needed because a finished thread cannot be started again.
        int r = mWriter.open(1000); // 1000 = timeout 지정
        if (r == 0 && !mRefeeder.isAlive()) {
            mRefeeder = new Refeeder();
            mRefeeder.start();
        }

        return r;
    }

    // + [ WRITE ] 파일큐 백업기능을 포함한 송신
    synchronized public int send(int type, byte[] item, int nio) throws InterruptedException {

        int r;

        mWriter.touch();

        // 쓰기가능한 상태이면, 일단 보내본다.
        if (mWriter.counterPartIsAlive() && mWriter.writable()) {
            r = mWriter.write(type, item, 0, nio, 1000);
            if (r == 0) {
                return r;
            }
            else {
                // A failed direct write falls back to the file queue; if that also fails on this
                // path the JVM exits with status -1, so the return below is never reached.
                r = IPCFunctions.writeFileQueue(mWriter._channel, mBufPath, type, item, 0, nio);
                if (r < 0) {
                    System.out.println("FATAL-- FILE QUEUE WRITE ERROR [SYSTEM EXIT]" + mBufPath
                            + " ");
                    System.exit(-1);
                    return -1;
                }
                else
                    return EOK;
            }
        }
        else {
            // 그렇지 못한 상태에서는 바로 파일큐에 기록한다.
            r = IPCFunctions.writeFileQueue(mWriter._channel, mBufPath, type, item, 0, nio);
            if (r < 0) {
                System.out.println(" FILE QUEUE WRITE ERROR " + mBufPath + " ");
                return -1;
            }
            else
                return EOK;
        }

    }

    /**
     * Waits one second, interrupts the Refeeder, then closes the writer and clears it, after which
     * getCount returns -1.
     */
    public int close() {
        System.out.println("NonstopQ stopping..............");
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mRefeeder != null && mRefeeder.isAlive()) {
            mRefeeder.interrupt();
        }
        if (mWriter != null) {
            mWriter.close();
            mWriter = null;
        }

        System.out.println("NonstopQ stopped.");
        return EOK;
    }

    public long getCount() {
        if (mWriter != null) {
            return mWriter.getCount();
        }
        return -1;
    }
}
