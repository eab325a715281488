/*
 * Declares the JNI entry points of the m1core native library for named shared-memory message
 * channels, the status codes and mode constants those calls use, and strerror to turn a code into
 * a readable label. Most methods are static natives taking an int channel id, and the Java
 * overloads only fill in defaults such as channel -1, bufnum -1, count 0 or enableEscape true.
 * Loading the class creates one daemon instance of itself, loads the library and starts that
 * thread. The thread resolves the key file, calls initialize once, then calls monitorTimeout every
 * 100 ms for the life of the process.
 */
package com.rentavo.m1.ipc;

public class IPCFunctions extends Thread {	
	/**
	 * IPCReader and IPCWriter pass these open modes to their IPCActor base as the mode for the
	 * channel they open.
	 */
	public static final int OPEN_READ = 0;
	public static final int OPEN_WRITE = 1;

	public static final int TIME_LASTIN = 3;
	public static final int TIME_LASTOUT = 4;

	/**
	 * Zero is success and every failure code is negative; strerror matches on the literal values,
	 * so each new code needs a matching case there.
	 */
	public static final int ESMS_OK = 0;
	public static final int ESMS_FULL = -2;
	public static final int ESMS_EMPTY = -3;
	/**
	 * IPCWriter compares results against this to set its timeout flag, and IPCReader.readBuf
	 * returns it when its lock wait runs out or is interrupted.
	 */
	public static final int ESMS_TIMEOUT = -1; 
	public static final int ESMS_MTXINIT = -4;
	public static final int ESMS_MTXLOCK = -5;
	public static final int ESMS_MTXUNLOCK = -6;
	public static final int ESMS_NOINIT = -7;
	public static final int ESMS_ALREADY = -8;
	public static final int ESMS_SHMOP = -9;
	public static final int ESMS_INVAL = -10;
	public static final int ESMS_FAILED = -11;
	public static final int ESMS_EXEED = -12;
	public static final int ESMS_PENDING = -13;
	public static final int ESMS_NOTARGET = -14;
	public static final int ESMS_JAVAINTR = -15;
	public static final int ESMS_ACCESS = -16;
	public static final int ESMS_STAT = -17;
	public static final int ESMS_NOTOPEN = -18;
	public static final int ESMS_OPENED = -19;

	/**
	 * IPCWriter.writable compares the actor's stat() result against MF_FILL.
	 */
	public static final int MF_FILL = 1;
	public static final int MF_READING = 3;
	public static final int MF_WRITING = 5;
	public static final int MF_RECALLING = 6;
	public static final int MF_BLANK = 0;

	// ==================================================================================//
	public static String strerror(int errno) {

		// The switch matches on the numeric values rather than the constants, so each case must
		// stay equal to its ESMS_ constant; the result is the constant name, the code in
		// parentheses and a Korean description, e.g. strerror(-3) begins "ESMS_EMPTY(-3):".
		String sr = "";
		switch (errno) {
		case 0:
			sr = "ESMS_OK(" + errno + "):성공";
			break;
		case -1:
			sr = "ESMS_TIMEOUT(" + errno + "):시간초과";
			break;
		case -2:
			sr = "ESMS_FULL(" + errno + "):큐상태(풀)";
			break;
		case -3:
			sr = "ESMS_EMPTY(" + errno + "):큐가 비었음";
			break;
		case -4:
			sr = "ESMS_MTXINIT(" + errno + "):뮤텍스초기화 오류";
			break;
		case -5:
			sr = "ESMS_MTXLOCK(" + errno + "):뮤텍스 락오류";
			break;
		case -6:
			sr = "ESMS_MTXUNLOCK(" + errno + "):뮤텍스 락 해제 오류";
			break;
		case -7:
			sr = "ESMS_NOINIT(" + errno + "):IPC가 초기화되지 않았음";
			break;
		case -8:
			sr = "ESMS_ALREADY(" + errno + "):이미 처리되었음";
			break;
		case -9:
			sr = "ESMS_SHMOP(" + errno + "):공유메모리관련 오류";
			break;
		case -10:
			sr = "ESMS_INVAL(" + errno + "):유효한 상태가 아닌 작업시도";
			break;
		case -11:
			sr = "ESMS_FAILED(" + errno + "):실패";
			break;
		case -12:
			sr = "ESMS_EXEED(" + errno + "):큐에 담을 수 있는 메시지 사이즈를 초과함";
			break;
		case -13:
			sr = "ESMS_PENDING(" + errno + "):전 처리에 의한 트팬잭션이 해제되지 않음";
			break;
		case -14:
			sr = "ESMS_NOTARGET(" + errno + "):지정한 자원을 찾을 없음";
			break;
		case -15:
			sr = "ESMS_JAVAINTR(" + errno + "):자바 인터럽트가 발생함";
			break;

		case -16:
			sr = "ESMS_ACCESS(" + errno + "):접근오류(다른 프로세스/스레드가 이미 점유)";
			break;
		case -17:
			sr = "ESMS_STAT(" + errno + "):상태정보 확인요";
			break;
		case -18:
			sr = "ESMS_NOTOPEN(" + errno + "):큐가 열린 상태가 아님";
			break;
		case -19:
			sr = "ESMS_OPENED(" + errno + "):이미 큐가 열린 상태임";
			break;
		default:
			// Any code without a case, such as -20 or a positive value, yields "UNKNOWN(-20) ..."
			// with the number filled in, instead of throwing.
			sr = "UNKNOWN(" + errno + ") 알수없는 오류코드 ";
		}
		return sr;
	}

	// ==================================================================================//

	public static native int monitorTimeout();

	public static native boolean initialized();

	/**
	 * The only caller shown is run, which passes the key file resolved by the constructor and
	 * treats any nonzero result as a failed shared-memory setup.
	 */
	static native int initialize(String keyfile);

	public static native int channelByName(String name);

	static native int openChannel(String cname, int mode, int msgSize, int queueSize);

	static native int closeChannel(int channel, int mode);

	/**
	 * The iserror flag is forwarded as given; IPCReader always passes false here.
	 */
	static native int read(int channel, byte[] data, int start, int count, int timeoutMillis,
			boolean iserror);

	/**
	 * Same shape as read plus a read-buffer number; IPCReader wraps this in a lock whose wait uses
	 * the same timeout.
	 */
	static native int readBuf(int channel, byte[] data, int start, int count, int timeoutMillis,
			boolean iserror, int bufnum);

	static native int readBufClear(int channel, int bufnum);

	static native int view(int channel, byte[] data, int start, int count, int bufnum);

	public static native int stat(int channel, int bufnum);

	static native int statBuf(int channel, int bufnum, int idx);

	static native int statReadBuf(int channel, int bufnum);

	static native int write(int channel, int type, byte[] data, int start, int count, int timeoutMillis);

	/**
	 * Defaults enableEscape to true and forwards to the native seven-argument overload.
	 */
	public static int writeFileQueue(int channel, String fileqpath, int type, byte[] data, int start, int count){
		return writeFileQueue(channel, fileqpath, type, data, start, count,true); 
	}
	/**
	 * Returns a long; the Next, Commit and Rollback calls below take a long trans together with
	 * the channel.
	 */
	public static native long writeFileQueueBuf(int channel, String fileqpath, int type, byte[] data, int start, int count,boolean enableEscape);
	public static native int  writeFileQueueBufNext(int channel, long trans, int type, byte[] data, int start, int count, boolean enableEscape);
	public static native int  writeFileQueueBufCommit(int channel, long trans);
	public static native int  writeFileQueueBufRollback(int channel, long trans);
	public static native int  writeFileQueue(int channel, String fileqpath, int type, byte[] data, int start, int count, boolean enableEscape);

	/**
	 * Channel-less form: writeFileQueue(path, 2, buf, 0, n) becomes writeFileQueue(-1, path, 2,
	 * buf, 0, n, true).
	 */
	public static int writeFileQueue(String fileqpath, int type, byte[] data, int start, int count){
		return writeFileQueue(-1, fileqpath, type, data, start, count,true); 
	}
	
	public static native long readFileQueue(int channel,String fileqpath, byte[] data, int start, int count);
	public static native long readFileQueueNext(int channel,String fileqpath,long trans, byte[] data, int start, int count);
	public static native int readFileQueueBytes(long trans);
	public static native int readFileQueueRollback(int channel, long trans);
	/**
	 * Passes -1 as the channel, as the other path-only overloads do.
	 */
	public static long readFileQueue(String fileqpath, byte[] data, int start, int count){
		return readFileQueue(-1,fileqpath, data, start, count);
	} 
	public static native int readFileQueueCommit(int channel, long trans, int count);
	public static native int readFileQueueCommitEx(int channel, long trans, int count, int errorCode);
	/**
	 * Commits with count 0; the single-argument form below also fixes the channel at -1.
	 */
	public static int readFileQueueCommit(int channel, long trans){
		return readFileQueueCommit(channel,trans,0);
	}
	public static int readFileQueueCommit(long trans){
		return readFileQueueCommit(-1,trans,0);
	}
	/**
	 * Rolls back with channel -1, matching the path-only readFileQueue.
	 */
	public static int readFileQueueRollback(long trans){
		return readFileQueueRollback(-1,trans);
	}
		
	
	
	public static native int writeMark(int channel, int type, byte[] data, int start, int count, int timeoutMillis);

	public static native int writeMarkAt(int channel, int type, byte[] data, int start, int count, int index);
		
	/**
	 * 큐에 지정한 갯수(n의 개수)만큼 메시지가 들어올 때까지 대기
	 */
	public static native int writeWait4N(int channel, int n, int timeoutMillis);

	public static native int writeRollback(int channel);

	public static native int writeRollbackAll(int channel);

	public static native int writeCommit(int channel);

	public static native int writeCommitAll(int channel);

	public static native int writeBuf(int channel, int type, byte[] data, int start, int count, int bufnum,
			int timeoutMillis);

	public static native int writeBufRollback(int channel, int bufnum);

	public static native int writeBufCommit(int channel, int bufnum);

	public static native int readMark(int channel, int max, int timeoutMillis);

	public static native int readMarked(int channel, int idx, byte[] data, int start, int count,
			boolean iserror);

	public static native int readMarkedCount(int channel);

	public static native int readRollback(int channel);

	/**
	 * Defaults iserror to false, the same default IPCReader.readCommit(count) uses.
	 */
	public static int readCommit(int channel, int count) {
		return readCommit(channel, count, false);
	};

	public static native int readCommit(int channel, int count, boolean iserror);

	/// 에러코드를 지정한 commit
	public static native int readCommitWithError(int channel, int count, String errcd);

	public static native int recallMark(int channel, int max, int timeoutMillis);

	public static native int recallMarked(int channel, int idx, byte[] data, int start, int count,
			boolean iserror);

	public static native int recallMarkedCount(int channel);

	public static native int recallRollback(int channel);

	public static native int recallCommit(int channel, int count);

	public static native int sizeOfBlock(int channel);

	public static native int countOfBlocks(int channel);

	public static native int sizeOfData(int channel); 
	
	public static native int dump(int channel);

	public static native long getCount(int channel);

	public static native long gcount(int channel);

	public static native long pcount(int channel);

	public static native long pcountFor(int channel, int idx);

	public static native long resetPCountFor(int channel, int idx);

	public static native long ratio(int channel, int idx);
	
	/**
	 * 현재 채널 Mode의 활성상태 조회
	 * @param channel
	 * @param mode : 조회할 채널의 속성
	 * @param secInterval : 해당 채널에 마지막 쓰기가 시작된 경과 시간(초)
	 * @return : 0(비활성), 비0(활성)
	 */
	public static int isAlive(int channel, int mode, int secInterval){
		// Forwards bufnum -1, which the Javadoc below describes as read buffer 0.
		return isAlive(channel,-1,mode,secInterval);
	}
	/**
	 * 현재 채널 Mode의 활성상태 조회
	 * @param channel : 채널 ID
	 * @param bufnum : 읽기 버퍼수에대한 구분자 -1이면 0번  
	 * @param mode : 조회할 채널의 속성
	 * @param secInterval : 해당 채널에 마지막 쓰기가 시작된 경과 시간(초)
	 * @return : 0(비활성), 비0(활성)
	 */
	public static native int isAlive(int channel,int bufnum, int mode, int secInterval);
	/**
	 * 현재 채널 Mode의 활성화
	 * @param channel
	 * @param mode : 조회할 채널의 속성
	 * @return : 성공 시 활성화 상태가 등록된 횟수, 실패 시 오류
	 */
	public static int touch(int channel, int mode){
		// Forwards bufnum -1, i.e. read buffer 0 per the Javadoc below.
		return touch(channel, -1,mode);
	}	
	/**
	 * 현재 채널 Mode의 활성화
	 * @param channel
	 * @param bufnum : 읽기 버퍼수에대한 구분자 -1이면 0번
	 * @param mode : 조회할 채널의 속성
	 * @return : 성공 시 활성화 상태가 등록된 횟수, 실패 시 오류
	 */	
	public static native int touch(int channel, int bufnum, int mode);
	
	static native int readShare(int channel, int bufnum, byte[] data, int start, int count, int idx,
			long ts, int timeoutMillis);
	
	static native int writeShare(int channel, int bufnum, byte[] data, int start, int count, boolean replace, int timeoutMillis);
	
	static native int endianBits(byte[] data);

	// ==================================================================================//
    static IPCFunctions gTimeoutMonitor = new IPCFunctions();
    /**
     * The constructor always overwrites this initial value with the SMSIPC_KEY2 lookup, which can
     * leave it null or empty; run passes whatever is left to initialize.
     */
    private String _keyfile = "./smsipc.key";

	static {
		// Static initializers run in text order, so the gTimeoutMonitor field above has already
		// run the constructor, which calls no native, before the library loads; loading must come
		// before start because run calls the native initialize.
		System.loadLibrary("m1core"); // CORE LIB
		// Must be set before start, which throws IllegalThreadStateException otherwise; as a
		// daemon the monitor does not keep the JVM alive once other threads end.
		gTimeoutMonitor.setDaemon(true);
		gTimeoutMonitor.start();
	}
    
	// ==================================================================================//
    private IPCFunctions() {
        
        // 프로퍼티 set
        _keyfile = System.getenv("SMSIPC_KEY2");
        
        // The environment variable wins; the system property of the same name is read only when
        // the variable is absent or empty.
        if (_keyfile == null || _keyfile.equals("")) {
            _keyfile = System.getProperty("SMSIPC_KEY2");
        }
       
        if (_keyfile == null || _keyfile.equals(""))
        {
            // m1.TimeoutMonitorEnable defaults to "true" when unset, so a missing key ends the
            // process with status -1 unless that property holds some other value.
            if (System.getProperty("m1.TimeoutMonitorEnable", "true").equals("true"))
            {
                System.out.println("SMSIPC_KEY2 env variable is not set! system exit.");
                System.exit(-1); 
            }
            else
            {
                System.out.println("- - - W A R N I N G - - -");
                System.out.println("WARNING..........m1.TimeoutMonitorEnable=false");
                // Returning here leaves _keyfile null or empty; the thread is still started and
                // run calls initialize with it.
                return; 
            }
        }
    }

    public void run()
    {
        setName("IPCFuntions.timeout");

        try {
        // 초기화
      
        int r = initialize(_keyfile );
   
        // Any nonzero result counts as failure; the two properties below then pick one of three
        // outcomes.
        if (r != 0) {
            System.out.println(" shm init failed code="+ r);
            
            // m1.IgnoreSharedMemory also defaults to "true", so by default a failed initialize is
            // only logged and the polling loop below still runs.
            if (System.getProperty("m1.IgnoreSharedMemory", "true").equals("true"))
            {
                System.out.println("Run without SharedMemory(m1.IgnoreSharedMemory=true)");
            }
            else
            {
                // Reached only when m1.IgnoreSharedMemory is set to something other than "true".
                if (System.getProperty("m1.TimeoutMonitorEnable", "true").equals("true"))
                {
                    // The process exits with a failure status, as the missing-key case does.
                    System.exit(-1);
                }
                else
                {
                    System.out.println("- - - W A R N I N G - - -");
                    System.out.println("WARNING..........m1.TimeoutMonitorEnable=false");
                    // Returning ends this thread, so monitorTimeout is never called in this
                    // configuration.
                    return; 
                }
            }
            
        }
        
        // Polls at roughly ten calls per second; the loop has no exit other than an exception.
        while (true) {
                
                monitorTimeout();
                sleep(100);
        }
        } catch (Exception ex){
            // An interrupt during sleep or any runtime exception lands here, prints the trace and
            // ends the thread, and nothing restarts monitoring.
            ex.printStackTrace();
        }
          
    	
    }
	
	
}
