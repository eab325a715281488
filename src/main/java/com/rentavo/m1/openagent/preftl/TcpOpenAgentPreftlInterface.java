package com.rentavo.m1.openagent.preftl;

import com.rentavo.m1.openagent.handler.AgentChannel;

import java.util.Map;

/**
 * 
 * OpenAgent TCP接口 Preftl处理器接口
 * @className  TcpOpenAgentPreftlInterface
 */

public interface TcpOpenAgentPreftlInterface {
	
	/**
	 * 初始化其他方法
	 * @Method init
	 * @return boolean
	 */
	public boolean init(Object obj1, Object obj2, Object obj3);
	
	/**
	 * 
	 * @Method preHandle
	 * @param mapHead 连接数据包完成后，已完成解析的HEAD信息
	 * @param channel 该连接对应的AgentChannel对象
	 */
	public void preHandle(Map<String, Object> mapHead, AgentChannel channel);
	
	/**
	 * 关闭协处理组件
	 * @Method close
	 */
	public void close();
	
}
