/*
 * Wraps an existing log4j Logger so that code written against Logger gets the calling thread's
 * name in front of each message. Each overridden method forwards to the wrapped instance. The
 * debug, info, trace, warn, error, fatal and the three log overloads first build "[threadName]
 * message". The appender, level, additivity and query methods pass their arguments through
 * unchanged. The class holds no state of its own besides the wrapped reference, so configuration
 * done through this object lands on the wrapped logger.
 */
package com.rentavo.m1.openagent.log;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;

/**
 * 日志封装对象, 提供方法封装,日志记录同时打印线程号
 * @className  DelegateLogger
 */

public class DelegateLogger extends Logger {

    /**
     * Target of every forwarded call, assigned once in the constructor; a null here makes the
     * first forwarded call throw NullPointerException.
     */
    private Logger logger;

    public DelegateLogger(Logger logger) {
        // Logger has no no-argument constructor, so an empty name is passed; members not
        // overridden below, such as getName or getParent, answer from this empty-named superclass
        // state rather than from the wrapped logger.
        super("");
        this.logger = logger;
    }

    public void addAppender(Appender newAppender) {
        this.logger.addAppender(newAppender);
    }

    public void assertLog(boolean assertion, String msg) {
        this.logger.assertLog(assertion, msg);
    }

    public void callAppenders(LoggingEvent event) {
        this.logger.callAppenders(event);
    }

    @Override
    public boolean equals(Object obj) {
        // equals and hashCode both ask the wrapped logger, which keeps them consistent with each
        // other; obj is handed on as given, so it is compared with the wrapped logger and not with
        // this wrapper.
        return this.logger.equals(obj);
    }

    public void debug(Object message, Throwable t) {
        // The name is read on the thread that logs, so from a thread named "worker-3" the message
        // "start" goes out as "[worker-3] start"; a null message becomes "[worker-3] null", and
        // the Throwable is passed on unchanged.
        String sid = Thread.currentThread().getName();
        // Concatenation turns the message into a String before the wrapped logger sees it, so a
        // non-String message is rendered by its toString and the text is built even when DEBUG is
        // off; checking isDebugEnabled first skips that work.
        this.logger.debug("[" + sid + "] " + message, t);
    }

    public void debug(Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.debug("[" + sid + "] " + message);
    }

    public void info(Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        this.logger.info("[" + sid + "] " + message, t);
    }

    public void info(Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.info("[" + sid + "] " + message);
    }

    public void trace(Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        this.logger.trace("[" + sid + "] " + message, t);
    }

    public void trace(Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.trace("[" + sid + "] " + message);
    }

    public void warn(Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        this.logger.warn("[" + sid + "] " + message, t);
    }

    public void warn(Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.warn("[" + sid + "] " + message);
    }

    public void error(Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        this.logger.error("[" + sid + "] " + message, t);
    }

    public void error(Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.error("[" + sid + "] " + message);
    }

    public void fatal(Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        this.logger.fatal("[" + sid + "] " + message, t);
    }

    public void fatal(Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.fatal("[" + sid + "] " + message);
    }

    public boolean getAdditivity() {
        return this.logger.getAdditivity();
    }

    public Enumeration getAllAppenders() {
        return this.logger.getAllAppenders();
    }

    public Appender getAppender(String name) {
        return this.logger.getAppender(name);
    }

    public Priority getChainedPriority() {
        return this.logger.getChainedPriority();
    }

    public Level getEffectiveLevel() {
        return this.logger.getEffectiveLevel();
    }

    public LoggerRepository getHierarchy() {
        return this.logger.getHierarchy();
    }

    public LoggerRepository getLoggerRepository() {
        return this.logger.getLoggerRepository();
    }

    public ResourceBundle getResourceBundle() {
        return this.logger.getResourceBundle();
    }

    @Override
    public int hashCode() {
        return this.logger.hashCode();
    }

    public boolean isAttached(Appender appender) {
        return this.logger.isAttached(appender);
    }

    public boolean isDebugEnabled() {
        return this.logger.isDebugEnabled();
    }

    public boolean isEnabledFor(Priority level) {
        return this.logger.isEnabledFor(level);
    }

    public boolean isInfoEnabled() {
        return this.logger.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
        return this.logger.isTraceEnabled();
    }

    /**
     * The localized variants get no thread prefix, because their text comes from the resource
     * bundle by key and the params are forwarded as given.
     */
    public void l7dlog(Priority priority, String key, Object[] params, Throwable t) {
        this.logger.l7dlog(priority, key, params, t);
    }

    public void l7dlog(Priority priority, String key, Throwable t) {
        this.logger.l7dlog(priority, key, t);
    }

    public void log(Priority priority, Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        this.logger.log(priority, "[" + sid + "] " + message, t);
    }

    public void log(Priority priority, Object message) {
        String sid = Thread.currentThread().getName();
        this.logger.log(priority, "[" + sid + "] " + message);
    }

    public void log(String callerFQCN, Priority level, Object message, Throwable t) {
        String sid = Thread.currentThread().getName();
        // callerFQCN is forwarded untouched; only the message gains the "[threadName] " prefix.
        this.logger.log(callerFQCN, level, "[" + sid + "] " + message, t);
    }

    public void removeAllAppenders() {
        this.logger.removeAllAppenders();
    }

    public void removeAppender(Appender appender) {
        this.logger.removeAppender(appender);
    }

    public void removeAppender(String name) {
        this.logger.removeAppender(name);
    }

    public void setAdditivity(boolean additive) {
        this.logger.setAdditivity(additive);
    }

    public void setLevel(Level level) {
        this.logger.setLevel(level);
    }

    public void setPriority(Priority priority) {
        this.logger.setPriority(priority);
    }

    public void setResourceBundle(ResourceBundle bundle) {
        this.logger.setResourceBundle(bundle);
    }

    @Override
    public String toString() {
        return this.logger.toString();
    }

}
