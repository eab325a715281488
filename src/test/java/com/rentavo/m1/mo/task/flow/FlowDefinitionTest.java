package com.rentavo.m1.mo.task.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FlowDefinitionTest {

	static FlowStep step(FlowDefinition def, long id, long prev, String io, String telnoStep, String content) {
		FlowStep s = new FlowStep();
		s.setStepId(id);
		s.setPrevStepId(prev);
		s.setIoDstCd(io);
		s.setIoChannel("SMS");
		s.setTelno("15880000");
		s.setTelnoGroup("0012");
		s.setTelnoStep(telnoStep);
		s.setInputContent(content);
		def.add(s);
		return s;
	}

	/** KT1588FlowTaskTest takes a step with next and previous steps; no step has no nexts, a first step an empty previous */
	@Test
	public void noStepAndFirstStep() {
		FlowDefinition def = new FlowDefinition(7, "15880000", "0012");
		FlowStep s1 = step(def, 1, 0, "O", "", "");
		assertEquals(0, def.nextsOf(null).size());
		assertEquals(0, def.previousOf(s1).getStepId());
	}

	/** number match: step numbers select the step; a step without patterns (content "SMS") takes any text */
	@Test
	public void inboundByNumber() {
		FlowDefinition def = new FlowDefinition(7, "15880000", "0012");
		step(def, 2, 1, "I", "", "Y");
		FlowStep sms = step(def, 3, 1, "I", "", "");
		FlowStep one = step(def, 4, 1, "I", "1", "*");
		Transaction t = new Transaction();
		assertEquals(sms, def.findInbound(t, "SMS", "15880000", "0012", "", FlowDefinition.charAsSMS));
		assertEquals(one, def.findInbound(t, "SMS", "15880000 ", "0012", "1", "아무말"));
		assertNull(def.findInbound(t, "SMS", "15880000", "0099", "", FlowDefinition.charAsSMS));
	}

	/** pattern match: whole trimmed message against the step's patterns; outbound steps never match */
	@Test
	public void inboundByPattern() {
		FlowDefinition def = new FlowDefinition(7, "15880000", "0012");
		step(def, 1, 0, "O", "", "*");
		FlowStep yes = step(def, 2, 1, "I", "", "Y*,예");
		FlowStep no = step(def, 3, 1, "I", "", "N*,아니오");
		step(def, 4, 1, "I", "", "");
		Transaction t = new Transaction();
		assertEquals(yes, def.findInboundByPattern(t, "SMS", "15880000", "0012", "", " YES "));
		assertEquals(no, def.findInboundByPattern(t, "SMS", "15880000", "0012", "", "아니오"));
		assertNull(def.findInboundByPattern(t, "SMS", "15880000", "0012", "", "몰라"));
	}
}
