package com.rentavo.m1.openagent.runnable;

/**
 * <p>
 * 本地线程程序的接口定义。
 * </p>
 * 
 * @className ThreadRunnable
 */
public interface ThreadRunnable {

    /**
     * 创建新线程，不启动。<br>
     * @return Thread 新线程句柄
     */
    public Thread newThread();

    /**
     * 获取线程句柄
     * @Method getThread
     * @return Thread
     */
    public Thread getThread();

}
