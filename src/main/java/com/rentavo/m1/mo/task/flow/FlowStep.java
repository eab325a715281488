/*
 * Holds one step of a flow as loaded from a step row, and decides whether an incoming step number
 * and message text select that step. setInputContent turns the stored content into compiled
 * regular expressions, one per comma or line, and matches tests a message against them. toString
 * lists the fields, and digest hashes that text to give a change check for the step.
 */
package com.rentavo.m1.mo.task.flow;

import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

public class FlowStep extends MSG_FIXEDTEXT {
	long stepId = 0;
	String stepName = "";
	
	long prevStepId = 0;
	long groupId =0;
	String telno = ""; 
	String telnoGroup = ""; 
	String telnoStep ="";
	String ioChannel = "" ;
	String ioDstCd = "O"	  ;
	long outputTemplateId = 0 ;
	String flowDstCd = "";
	/**
	 * Raw text exactly as given; its compiled form lives in patterns.
	 */
	private String inputContent = "";
	String tmplMsgDst ;
	String connectString = "";
	
	/**
	 * Rebuilt by every setInputContent call and read by matches; an empty list makes matches
	 * return false.
	 */
	ArrayList<Pattern> patterns = new ArrayList<Pattern>();
	


	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getInputContent() {
		return inputContent;
	}

	/**
	 * The argument itself is not trimmed. The message is trimmed and must match a pattern in full,
	 * not just contain it, and the first pattern that matches ends the search; a null inputMsg
	 * throws once a pattern is tried.
	 */
	public boolean matches(String telnoStep /* Macro Step */, String inputMsg /*Input Msg*/) {
		
		// The step number must be this step's own (trimmed). A null argument gives false.
		if (! this.telnoStep.trim().equals(telnoStep)) return false;
		
		Iterator<Pattern> itr = this.patterns.iterator();
		while (itr.hasNext()) {
			
			Pattern p = itr.next();
			if (p.matcher(inputMsg.trim()).matches() ) {
				return true;
			}
		}
		return false;
	}
	
	public void setInputContent(String inputContent)  {
		
		// Null clears the patterns but keeps the previous inputContent.
		if (inputContent==null) { patterns.clear(); return;};
		
		
		patterns.clear();
		this.inputContent = inputContent;
		// The conversion rules run in this order. An escaped ] followed by * gets its * escaped
		// too, so the * survives as a quantifier. An escaped * comes out as a bare regex *, and
		// every other * becomes .*. Escaped brackets become regex class brackets, bare brackets
		// become literal ones, and other characters pass through as regex. Traced: *참여\[^안\]*
		// becomes .*참여[^안]*.
		inputContent = inputContent.replaceAll("\\\\\\]\\*", "\\\\]\\\\*");
		// These marker strings hold a sequence out of reach of the replacements that run in
		// between, and are turned back afterwards.
		String lbracketKey = "8B55075F26C00AE8E04400306E274E36";
		String rbracketKey = "8B55075F26C10AE8E04400306E274E36";
		
		inputContent = inputContent.replaceAll("\\\\\\*", lbracketKey);		
		inputContent = inputContent.replaceAll("\\*", ".*");
		
		inputContent = inputContent.replaceAll(lbracketKey, "*");		
		
		inputContent = inputContent.replaceAll("\\\\\\[", lbracketKey);
		inputContent = inputContent.replaceAll("\\\\\\]", rbracketKey);
		inputContent = inputContent.replaceAll("\\[", "\\\\[");
		inputContent = inputContent.replaceAll("\\]", "\\\\]");
		inputContent = inputContent.replaceAll(lbracketKey, "[");
		inputContent = inputContent.replaceAll(rbracketKey, "]");
		// Line breaks become separators, so a pattern cannot itself contain a comma.
		inputContent = inputContent.replaceAll("[\r\n]+", ",");

		 String pats[] = inputContent.split(",");
		 for (int p = 0 ; p < pats.length ; p++ ) {
			 if (pats[p].trim().equals("")) continue;
			 // Each piece is trimmed and compiled. An invalid piece throws PatternSyntaxException
			 // after the earlier pieces were already added and inputContent was already stored.
			 patterns.add(Pattern.compile(pats[p].trim()));
		 }
	}

	public String getIoChannel() {
		return ioChannel;
	}

	public void setIoChannel(String ioChannel) {
		this.ioChannel = ioChannel;
	}

	public String getIoDstCd() {
		return ioDstCd;
	}

	public void setIoDstCd(String ioDstCd) {
		this.ioDstCd = ioDstCd;
	}

	public long getOutputTemplateId() {
		return outputTemplateId;
	}

	public void setOutputTemplateId(long outputTemplateId) {
		this.outputTemplateId = outputTemplateId;
	}

	public long getPrevStepId() {
		return prevStepId;
	}

	public void setPrevStepId(long prevStepId) {
		this.prevStepId = prevStepId;
	}

	public long getStepId() {
		return stepId;
	}

	public void setStepId(long stepId) {
		this.stepId = stepId;
	}

	public String getTelno() {
		return telno;
	}

	public void setTelno(String telno) {
		this.telno = telno;
	}

	public String getTelnoGroup() {
		return telnoGroup;
	}

	public void setTelnoGroup(String telnoGroup) {
		this.telnoGroup = telnoGroup;
	}

	public String getTelnoStep() {
		return telnoStep;
	}

	public void setTelnoStep(String telnoStep) {
		this.telnoStep = telnoStep;
	}

	public String toString() {
		return  "stepId " + stepId + "," +
				"stepName " + stepName + "," +
				"prevStepId " + prevStepId + "," +
				"groupId " + groupId + "," +
			    "telno " + telno + "," +
			    "telnoGroup " + telnoGroup + "," +
			    "telnoStep " + telnoStep + "," +
			    "ioChannel " + ioChannel + "," +
			    "ioDstCd " + ioDstCd + "," +
			    "outputTemplateId " + outputTemplateId +"," +
			    "flowDstCd " + flowDstCd + "," +
			    "inputContent " + inputContent + "," +
			    "connectString " + connectString;
	}

	/**
	 * Gives the hash of the toString text as a decimal string; two different texts can still share
	 * a hash.
	 */
	public String digest() {
		return "" + toString().hashCode();
	}

	public String getFlowDstCd() {
		return flowDstCd;
	}

	public void setFlowDstCd(String flowDstCd) {
		this.flowDstCd = flowDstCd;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	@Override
	public int getSize() {
		return 0;
	}

	@Override
	public void fromMessage(byte[] data, int idxStart) {
		
	}

	@Override
	public
	boolean toMessage(byte[] data, int idxStart) {
		return false;
	}

	public String getTmplMsgDst() {
		return tmplMsgDst;
	}

	public void setTmplMsgDst(String tmplMsgDst) {
		this.tmplMsgDst = tmplMsgDst;
	}

	public String getConnectString() {
		return connectString;
	}

	public void setConnectString(String connectString) {
		this.connectString = connectString;
	}
	
	
}
