/*
 * Runs one TCP agent process whose name comes from the first command-line argument. It renders a
 * FreeMarker "process" template into a discarded writer only to collect settings in a runtime
 * context, then builds one worker runnable for each hash entry of the resulting processConfigs
 * sequence. All workers share the same mapProcess, whose "channels" entry is the live map that
 * registChannel and deregistChannel fill. init must return true before the agent thread is
 * started; run then starts the workers, restarts dead ones about once a second, and shuts down the
 * live ones after a shutdown hook sets the stop flag.
 */
package com.rentavo.m1.openagent;

import com.rentavo.m1.openagent.handler.AgentChannel;
import com.rentavo.m1.openagent.log.DelegateLogger;
import com.rentavo.m1.openagent.runnable.AbstractTcpOpenAgentRunnable;
import com.rentavo.m1.openagent.runnable.AbstractThreadRunnable;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1vela.ftl.DevNullOutput;
import com.rentavo.m1vela.ftl.RuntimeContext;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Template;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateSequenceModel;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class M1TcpOpenAgent extends AbstractThreadRunnable {

  private static final Logger logger = new DelegateLogger(
      Logger.getLogger(M1TcpOpenAgent.class));

  // 에이전트 설정 관련 선언 시작
  private ClassProperties cprops = null;

  /**
   * Names the properties section to read, this agent's thread, and the default prefix for worker
   * thread names.
   */
  private String configTag;

  // 에이전트 설정 관련 선언 종료

  // FTL 관련 선언 시작
  private String velaTask = "";

  /**
   * Volatile because the shutdown hook thread writes it while the run loop reads it on another
   * thread.
   */
  private volatile boolean isStop = false;

  // 템플릿 결과 수신 버퍼
  private RuntimeContext ctxRuntime = new RuntimeContext(logger);

  // 루트 모델
  private Map<String, Object> mapRootModel = new LinkedHashMap<String, Object>();

  // NULL OUTPUT
  // 템플릿에서 설정 부분 외에 출력은 모두 무시한다.
  private Writer nullOut = new OutputStreamWriter(new DevNullOutput());

  // 서비스를 위한 데이터
  private Map<Object, Object> mapProcess;

  // 생성된 채널들.
  private Map<String, AgentChannel> agentChannelMap = new HashMap<String, AgentChannel>();

  // 구동을 위한 Runnable들.
  private List<AbstractTcpOpenAgentRunnable> runnableList = new ArrayList<AbstractTcpOpenAgentRunnable>();

  public M1TcpOpenAgent(String configTag) {
    this.configTag = configTag;
  }

  @Override
  public Thread newThread() {
    // The parent may return null, so the name is set only when a thread was actually created.
    Thread newThread = super.newThread();
    if (newThread != null) {
      newThread.setName(this.getConfigTag());
    }
    return newThread;
  }

  /**
   * Returns false on any configuration or worker failure, and callers must then not start the
   * thread; a template return code of -9 ends the JVM instead of returning.
   */
  public boolean init() {
    cprops = new ClassProperties(this, getConfigTag());

    velaTask = cprops.getProperty("velaTask", getConfigTag());

    VelaTemplates vtmpls = new VelaTemplates(velaTask);
    if (!vtmpls.config()) {
      logger.fatal("템플릿 초기화에 실패했습니다.");
      return false;
    }

    Template tmplProcess = vtmpls.getEventTemplate("process");
    if (tmplProcess == null) {
      logger.fatal(vtmpls.getAbsolutePath("process")
          + "가 존재하지 않습니다. 프로세스를 종료합니다.");
      return false;
    }

    try {
      // Cleared so a repeated init does not keep stale entries; these four keys are what the
      // template can read.
      mapRootModel.clear();
      mapRootModel.put("TASKNAME", getConfigTag());
      mapRootModel.put("VELATASK", velaTask);

      mapRootModel.put("m1", ctxRuntime);
      mapRootModel.put("config", cprops);

      // The rendered text is thrown away; only what the template stores through the m1 context
      // matters.
      tmplProcess.process(mapRootModel, nullOut);
      mapProcess = ctxRuntime.getMapProcess();
      // Added after rendering so every worker receives the same map instance that channel
      // registration changes.
      mapProcess.put("channels", agentChannelMap);

      // The template's "return" value defaults to 0, meaning go on. A positive value delays
      // startup by that many milliseconds, so 3000 pauses for three seconds. The value -9 exits
      // with status -1, and other negative values are ignored.
      int r = RuntimeContext.getIn(ctxRuntime.getMapStack(), "return", 0);
      if (r > 0) {
        try {
          Thread.sleep(r);
        } catch (InterruptedException e) {
          logger.error("", e);
        }
      } else if (r == -9) {
        logger.error("FTL 리턴 코드로 인한 종료 ["
            + vtmpls.getAbsolutePath("process") + "] [" + r
            + "]. 프로세스를 종료합니다.");
        System.exit(-1);
      }

    } catch (Exception e) {
      logger.error("", e);
      return false;
    } finally {
      // Runs even when rendering fails, so no stack values are left in the context for later use.
      ctxRuntime.clearStack();
    }

    // A missing entry or one that is not a template sequence aborts startup, since there would be
    // no workers to run.
    Object processConfigsObj = mapProcess.get("processConfigs");
    if (null == processConfigsObj
        || !(processConfigsObj instanceof TemplateSequenceModel)) {
      logger.fatal("프로세스 정보 데이터가 없습니다. "
          + vtmpls.getAbsolutePath("process")
          + "에서 processInfo를 정의 하십시요. 프로세스를 종료합니다.");
      return false;
    }

    TemplateSequenceModel processInfo = (TemplateSequenceModel) processConfigsObj;

    try {
      String runnableClassNameStr;
      String submoduleName;
      String threadName;

      int m = processInfo.size();
      for (int i = 0; i < m; i++) {
        TemplateModel templateModel = processInfo.get(i);
        // Entries that are not hashes are skipped without a log message, so they add no worker.
        if (!(templateModel instanceof TemplateHashModel)) {
          continue;
        }
        TemplateHashModel processConfig = (TemplateHashModel) templateModel;
        logger.info("프로세스 정보 [" + i + "][" + processConfig + "]");
        runnableClassNameStr = RuntimeContext.getIn(processConfig,
            "RunnableClassName", "");
        submoduleName = RuntimeContext.getIn(processConfig, "SubmoduleName", "");
        threadName = RuntimeContext.getIn(processConfig, "ThreadName", "");

        if (runnableClassNameStr.equals("")) {
          logger.fatal("정보 데이터에 RunnableClassName속성이 지정되지 않았습니다. 프로세스를 종료합니다.");
          return false;
        }

        if (submoduleName.equals("")) {
          logger.fatal("정보 데이터에 SubmoduleName속성이 지정되지 않았습니다. 프로세스를 종료합니다.");
          return false;
        }

        // Only the thread name is optional: tag "agentA" with submodule "recv" gives
        // "agentA.recv".
        if (threadName.equals("")) {
          logger.warn("정보 데이터에 ThreadName속성이 지정되지 않았습니다. "
              + this.configTag + "." + submoduleName + "으로 기정됩니다.");
          threadName = configTag + "." + submoduleName;
        }

        try {
          // Needs a public no-argument constructor; a missing class or a constructor that throws
          // lands in the catch below and aborts startup.
          Object runnableInstance = Class.forName(runnableClassNameStr)
              .newInstance();
          if (!(runnableInstance instanceof AbstractTcpOpenAgentRunnable)) {
            logger
                .fatal(runnableClassNameStr
                    + "클래스는 AbstractOpenAgentRunnable 을 상속받은 클래스가 아닙니다. 프로세스를 종료합니다.");
            return false;
          }

          AbstractTcpOpenAgentRunnable openAgentRunnable = (AbstractTcpOpenAgentRunnable) runnableInstance;
          // All setters run before init(this) so the worker's own init already sees its
          // configuration and this agent.
          openAgentRunnable.setConfigTag(getConfigTag());
          openAgentRunnable.setVelaTask(velaTask);
          openAgentRunnable.setMapProcess(mapProcess);
          openAgentRunnable.setProcessConfig(processConfig);
          openAgentRunnable.setSubmoduleName(submoduleName);
          openAgentRunnable.setThreadName(threadName);

          if (!openAgentRunnable.init(this)) {
            logger.fatal(threadName
                + " 에이전트 초기화에 실패하였습니다. 프로세스를 종료합니다.");
            return false;
          } else {
            // Only workers that initialised are kept, and one failure aborts the whole startup
            // even if earlier workers were added.
            runnableList.add(openAgentRunnable);
          }
        } catch (Exception e) {
          logger
              .fatal("오브젝트 생성에 실패 하였습니다. 프로세스를 종료합니다.", e);
          return false;
        }
      }
    } catch (Exception e) {
      logger.fatal("프로세스 초기화에 실패하였습니다. 프로세스를 종료합니다.", e);
      return false;
    }

    // The hook only raises the flag; it does not wait for run to finish shutting the workers down.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        logger.info("ShutdownHook 발생. [" + configTag
            + "] 프로세스 종료 합니다.");
        isStop = true;
      }
    });

    return true;
  }

  public String getConfigTag() {
    return configTag;
  }

  public void setConfigTag(String configTag) {
    this.configTag = configTag;
  }

  @Override
  public void run() {
    try {
      // A worker counts as not running when it has no thread yet or its thread has terminated; in
      // both cases a fresh thread is made.
      for (AbstractTcpOpenAgentRunnable client : runnableList) {
        if ((client.getThread() == null)
            || (client.getThread().getState() == Thread.State.TERMINATED)) {
          client.newThread().start();
          logger.warn("모듈 " + client.getThread().getName()
              + " 쓰래드를 시작합니다.");
        }
      }
    } catch (Exception e) {
      logger.error("", e);
    }

    // Supervision pass: any worker whose thread died is restarted, then the loop sleeps one
    // second, so the stop flag is checked about once per second.
    while (!isStop) {
      try {
        for (AbstractTcpOpenAgentRunnable client : runnableList) {
          if ((client.getThread() == null)
              || (client.getThread().getState() == Thread.State.TERMINATED)) {
            logger.warn("모듈 " + client.getThreadName()
                + " 쓰래드를 재시작합니다.");
            client.newThread().start();
          }
        }
      } catch (Exception e) {
        logger.error("", e);
      }

      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        logger.error("", e);
      }
    }

    try {
      // Only workers whose threads are still alive are asked to shut down.
      for (AbstractTcpOpenAgentRunnable client : runnableList) {
        if (client.getThread() != null
            && client.getThread().getState() != Thread.State.TERMINATED) {
          client.shutdown();
        }
      }
    } catch (Exception e) {
      logger.error("", e);
    }
  }

  /**
   * A channel without a name is keyed by the calling thread's name, so it must be deregistered
   * from that same thread to remove the same key. A duplicate name replaces the earlier channel.
   */
  public synchronized void registChannel(AgentChannel channel) {
    synchronized (agentChannelMap) {
      String name = channel.getName();
      if (name == null) {
        name = Thread.currentThread().getName();
      }
      agentChannelMap.put(name, channel);
    }
  }

  public synchronized void deregistChannel(AgentChannel channel) {
    synchronized (agentChannelMap) {
      String name = channel.getName();
      if (name == null) {
        name = Thread.currentThread().getName();
      }
      agentChannelMap.remove(name);
    }
  }

  /**
   * The first argument names the log configuration and the config tag; without it a message is
   * printed and nothing starts, and the agent thread starts only when init returns true.
   */
  public static void main(String[] args) {
    String mgrNm = args.length > 0 ? args[0] : "";
    if (mgrNm.equals("")) {
      System.out.println("태스크 매니저의 이름이 지정되지 않았습니다.");
      return;
    }
    Log4jConf.config(mgrNm);

    String configTag = mgrNm;
    Thread.currentThread().setName(configTag);
    M1TcpOpenAgent m1TcpOpenAgent = new M1TcpOpenAgent(configTag);
    if (m1TcpOpenAgent.init()) {
      m1TcpOpenAgent.newThread().start();
    }
  }
}
