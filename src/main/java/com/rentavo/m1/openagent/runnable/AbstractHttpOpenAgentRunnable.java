/*
 * Base for runnables that run an HTTP service on their own thread. A launcher fills the protected
 * configuration fields through the setters and then calls newThread. newThread reuses
 * AbstractThreadRunnable's one-live-thread rule and names the result with threadName. Subclasses
 * supply run, init and shutdown and may read the fields directly.
 */
package com.rentavo.m1.openagent.runnable;

import freemarker.template.TemplateHashModel;

import java.util.Map;

/**
 * <p>
 * 启动配置文件中定义的本地线程程序的抽象定义。<br/>
 * 用于HTTP服务的启动线程运行
 * </p>
 * 
 * @className AbstractHttpOpenAgentRunnable
 */
 
public abstract class AbstractHttpOpenAgentRunnable extends AbstractThreadRunnable {

    /** 配置文件的名称 */
    protected String configTag;

    /** VELA进程名 */
    protected String velaTask;

    /** VELA进程信息 */
    protected Map<Object, Object> mapProcess;

    /** VELA子模块名称 */
    protected String submoduleName;
    
    /** 
     * http对象名称，用于线程命名
     */
    protected String threadName;
    
    /**
     * Preftl处理器名称
     */
    protected String preFtlHandlerName;

    /** 进程配置信息 */
    protected TemplateHashModel processConfig;

    @Override
    /**
     * 创建新线程并以threadName命名；原线程尚未终止时返回null。<br>
     * @return Thread 新线程句柄
     */
    public Thread newThread() {
        // The parent returns null while the previous thread has not terminated; that null is
        // passed back as is, with no rename.
        Thread newThread = super.newThread();
        if (newThread != null) {
            // setThreadName must be called before newThread, because Thread.setName throws
            // NullPointerException for a null name; by then the new thread is already stored in
            // the parent's thread field.
            newThread.setName(this.threadName);
        }
        return newThread;
    }

    /**
     * @description
     *              <p>
     *              初始化其它方法的接口
     *              </p>
     * @return boolean true 初始化成功 false 初始化失败
     */
    public abstract boolean init();
    
    /**
     * 关闭并清理启动线程与释放资源
     * @Method shutdown
     */
    public abstract void shutdown();

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public String getVelaTask() {
        return velaTask;
    }

    public void setVelaTask(String velaTask) {
        this.velaTask = velaTask;
    }

    public Map<Object, Object> getMapProcess() {
        return mapProcess;
    }
    
    public void setMapProcess(Map<Object, Object> mapProcess) {
        this.mapProcess = mapProcess;
    }

    public String getSubmoduleName() {
        return submoduleName;
    }

    public void setSubmoduleName(String submoduleName) {
        this.submoduleName = submoduleName;
    }

    public TemplateHashModel getProcessConfig() {
        return processConfig;
    }

    public void setProcessConfig(TemplateHashModel processConfig) {
        this.processConfig = processConfig;
    }
    
    public String getThreadName() {
        return threadName;
    }
    
    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getPreFtlHandlerName() {
        return preFtlHandlerName;
    }

    public void setPreFtlHandlerName(String preFtlHandlerName) {
        this.preFtlHandlerName = preFtlHandlerName;
    }

}
