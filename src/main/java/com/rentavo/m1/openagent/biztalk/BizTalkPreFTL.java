/*
 * Supplies the BizTalk message objects to a per-request model map. preHandle stores one header
 * object and one object each for the session, send, report and session-check messages, under keys
 * equal to their class names, so whatever reads that map afterwards finds them there. init accepts
 * any arguments and always reports success, and close does nothing, so the only required step is
 * calling preHandle before the map is read.
 */
package com.rentavo.m1.openagent.biztalk;

import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_HEADER;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_REPORT_REQUEST;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_REPORT_RESPONSE;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SEND_REQUEST;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SEND_RESPONSE;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SESSION_CHECK;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SESSION_REQUEST;
import com.rentavo.m1.openagent.biztalk.message.MSG_BIZTALK_SESSION_RESPONSE;
import com.rentavo.m1.openagent.handler.AgentChannel;
import com.rentavo.m1.openagent.preftl.TcpOpenAgentPreftlInterface;

import java.util.Map;

public class BizTalkPreFTL implements TcpOpenAgentPreftlInterface {

	/**
	 * Each message object is built once per BizTalkPreFTL instance, and every preHandle call puts
	 * these same instances into the map, so values set on them through one map stay visible
	 * through the next.
	 */
	MSG_BIZTALK_HEADER header = new MSG_BIZTALK_HEADER();
	MSG_BIZTALK_SESSION_REQUEST sessionRequest = new MSG_BIZTALK_SESSION_REQUEST();
	MSG_BIZTALK_SESSION_RESPONSE sessionResponse = new MSG_BIZTALK_SESSION_RESPONSE();
	MSG_BIZTALK_SEND_REQUEST sendRequest = new MSG_BIZTALK_SEND_REQUEST();
	MSG_BIZTALK_SEND_RESPONSE sendResponse = new MSG_BIZTALK_SEND_RESPONSE();
	MSG_BIZTALK_REPORT_REQUEST reportRequest = new MSG_BIZTALK_REPORT_REQUEST();
	MSG_BIZTALK_REPORT_RESPONSE reportResponse = new MSG_BIZTALK_REPORT_RESPONSE();
	MSG_BIZTALK_SESSION_CHECK sessionCheck = new MSG_BIZTALK_SESSION_CHECK();
	
	@Override
	public boolean init(Object mapProcess, Object mapSession, Object runnableConfig) {
		return true;
	}

	@Override
	public void preHandle(Map<String, Object> mapRootModel, AgentChannel client) {
		mapRootModel.put("MSG_BIZTALK_HEADER", header);
		mapRootModel.put("MSG_BIZTALK_SESSION_REQUEST", sessionRequest);
		mapRootModel.put("MSG_BIZTALK_SESSION_RESPONSE", sessionResponse);
		mapRootModel.put("MSG_BIZTALK_SEND_REQUEST", sendRequest);
		mapRootModel.put("MSG_BIZTALK_SEND_RESPONSE", sendResponse);
		mapRootModel.put("MSG_BIZTALK_REPORT_REQUEST", reportRequest);
		mapRootModel.put("MSG_BIZTALK_REPORT_RESPONSE", reportResponse);		
		mapRootModel.put("MSG_BIZTALK_SESSION_CHECK", sessionCheck);		
	}

	@Override
	public void close() {
	}

}
