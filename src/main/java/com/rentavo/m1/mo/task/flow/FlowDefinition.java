package com.rentavo.m1.mo.task.flow;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * MO 그룹 하나의 절차 정의. 절차(FlowStep)를 절차고유번호로 보관한다.
 */
public class FlowDefinition {

	/**
	 * 이 문자로 시작하는 수신 메시지는 그룹특번 없이 거래를 찾고, 분기구분 "SMS" 절차로 간다.
	 */
	public static final String charAsSMS = "#";

	long groupId = 0;
	String groupName = "";
	String telno = "";
	String telnoGroup = "";
	Date dateExpire = null;

	/**
	 * Keyed by step id, in the order add() was called (the registry adds them by step id).
	 */
	LinkedHashMap<Long, FlowStep> steps = new LinkedHashMap<Long, FlowStep>();

	public FlowDefinition(long groupId, String telno, String telnoGroup) {
		this.groupId = groupId;
		this.telno = telno;
		this.telnoGroup = telnoGroup;
	}

	public long getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * A step with the same id replaces the earlier one.
	 */
	public void add(FlowStep step) {
		steps.put(step.getStepId(), step);
	}

	/**
	 * 없으면 null.
	 */
	public FlowStep getStep(long stepId) {
		return steps.get(stepId);
	}

	/**
	 * 후처리 절차: steps whose prevStepId is this step's id. A null step has none.
	 */
	public ArrayList<FlowStep> nextsOf(FlowStep step) {
		ArrayList<FlowStep> nexts = new ArrayList<FlowStep>();
		if (step == null) return nexts;
		Iterator<FlowStep> itr = steps.values().iterator();
		while (itr.hasNext()) {
			FlowStep s = itr.next();
			if (s.getPrevStepId() == step.getStepId()) nexts.add(s);
		}
		return nexts;
	}

	/**
	 * 전처리 절차. Never null: without one an empty step (stepId 0) is returned.
	 */
	public FlowStep previousOf(FlowStep step) {
		FlowStep prev = steps.get(step.getPrevStepId());
		return prev == null ? new FlowStep() : prev;
	}

	/**
	 * 번호로 찾기: the first inbound ("I") step on the channel whose telno, group and step numbers
	 * equal the given ones (trimmed) and that either has no patterns or matches the message.
	 * Null when there is none.
	 */
	public FlowStep findInbound(Transaction trans, String channel, String telno, String telnoGroup, String telnoStep, String msg) {
		Iterator<FlowStep> itr = steps.values().iterator();
		while (itr.hasNext()) {
			FlowStep s = itr.next();
			if (isInbound(s, channel, telno, telnoGroup, telnoStep)
					&& (s.patterns.isEmpty() || s.matches(telnoStep, msg)))
				return s;
		}
		return null;
	}

	/**
	 * 패턴으로 찾기: as findInbound, but the message must match one of the step's patterns.
	 */
	public FlowStep findInboundByPattern(Transaction trans, String channel, String telno, String telnoGroup, String telnoStep, String msg) {
		Iterator<FlowStep> itr = steps.values().iterator();
		while (itr.hasNext()) {
			FlowStep s = itr.next();
			if (isInbound(s, channel, telno, telnoGroup, telnoStep) && s.matches(telnoStep, msg))
				return s;
		}
		return null;
	}

	private static boolean isInbound(FlowStep s, String channel, String telno, String telnoGroup, String telnoStep) {
		return s.getIoDstCd().equals("I") && s.getIoChannel().equals(channel)
				&& s.getTelno().trim().equals(telno.trim())
				&& s.getTelnoGroup().trim().equals(telnoGroup.trim())
				&& s.getTelnoStep().trim().equals(telnoStep.trim());
	}

	/**
	 * Hash over the group fields and every step's digest; the registry compares it to see a change.
	 */
	public String digest() {
		StringBuffer sb = new StringBuffer();
		sb.append(groupId).append(",").append(groupName).append(",").append(telno).append(",")
				.append(telnoGroup).append(",").append(dateExpire);
		Iterator<FlowStep> itr = steps.values().iterator();
		while (itr.hasNext()) {
			sb.append(",").append(itr.next().digest());
		}
		return "" + sb.toString().hashCode();
	}

	public void report() {
		System.out.println("FLOWDEF " + groupId + " " + groupName + " " + telno + "/" + telnoGroup + " expire " + dateExpire + " steps " + steps.size());
		Iterator<FlowStep> itr = steps.values().iterator();
		while (itr.hasNext()) {
			System.out.println("  " + itr.next());
		}
	}
}
