/*
 * Keeps at most one live thread per runnable. newThread builds a thread that runs this object only
 * if none exists or the last one has terminated. getThread returns the latest thread.
 */
package com.rentavo.m1.openagent.runnable;

/**
 * <p>
 * 本地线程程序的抽象定义，同一时间只持有一个未终止的线程。
 * </p>
 * 
 * @className AbstractThreadRunnable
 */

public abstract class AbstractThreadRunnable implements ThreadRunnable, Runnable {

    /** 该线程的句柄 */
    protected Thread thread;

    @Override
    public Thread newThread() {
        if (this.thread != null) {
            // A created but unstarted thread is in state NEW, not TERMINATED, so calling newThread
            // twice without start returns null the second time.
            if (this.thread.getState() != Thread.State.TERMINATED) {
                return null;
            }
        }
        this.thread = new Thread(this);
        return this.thread;
    }

    @Override
    public Thread getThread() {
        return this.thread;
    }

}
