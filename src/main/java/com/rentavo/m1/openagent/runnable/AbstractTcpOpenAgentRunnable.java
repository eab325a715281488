/*
 * Base for runnables whose thread serves the TCP agent. Subclasses supply init, which takes the
 * M1TcpOpenAgent controller, and shutdown. They also handle registering and deregistering an
 * AgentChannel for data push. Configuration sits in private fields, so subclasses reach it only
 * through the getters, after a launcher has set it through the setters. newThread keeps the
 * parent's rule of at most one unterminated thread and names that thread from threadName.
 */
package com.rentavo.m1.openagent.runnable;

import com.rentavo.m1.openagent.M1TcpOpenAgent;
import com.rentavo.m1.openagent.handler.AgentChannel;

import freemarker.template.TemplateHashModel;

import java.util.Map;

/**
 * 
 * <p>
 * 线程持久类：用于初始化组件与信号注册
 * </p>
 * 
 * @className AbstractTcpOpenAgentRunnable
 */
 
public abstract class AbstractTcpOpenAgentRunnable extends AbstractThreadRunnable {

    /** 配置文件的TAG */
    private String configTag;

    /** VELA进程名 */
    private String velaTask;

    /** VELA进程信息 */
    private Map<Object, Object> mapProcess;

    /** VELA子模块名称 */
    private String submoduleName;
    
    /** 线程名称 */
    private String threadName;

    /** 进程配置信息 */
    private TemplateHashModel processConfig;

    @Override
    /**
     * 创建新线程并以threadName命名；原线程尚未终止时返回null。
     * @return Thread 新线程句柄
     */
    public Thread newThread() {
        // Null here means the earlier thread has not terminated yet; it is returned unchanged.
        Thread newThread = super.newThread();
        if (newThread != null) {
            // A null threadName makes Thread.setName throw NullPointerException, so setThreadName
            // must run before newThread; the parent has already stored the new thread by this
            // point.
            newThread.setName(this.threadName);
        }
        return newThread;
    }

    /**
     * 初始化其它方法
     * @Method init
     * @param mainController
     * @return boolean
     */
    public abstract boolean init(M1TcpOpenAgent mainController);
    
    /**
     * 注册数据推送信息
     * @Method registChannelBroadcast
     * @param channel
     */
    public abstract void registChannelBroadcast(AgentChannel channel);
    
    /**
     * 撤销数据推送信息
     * @Method deregistChannelBroadcast
     * @param channel
     */
    public abstract void deregistChannelBroadcast(AgentChannel channel);
    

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

}
