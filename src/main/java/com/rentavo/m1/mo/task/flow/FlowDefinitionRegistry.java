/*
 * Keeps an in-memory cache of flow definitions and their campaigns, rebuilt from the database by a
 * background daemon thread. refresh reads each group row from sqlSelMOGroups, loads that group's
 * steps with sqlSelStepOfGroup into a new FlowDefinition, and then adds it, or swaps it in only
 * when its digest differs from the cached one. The three maps are shared between the refresh
 * thread and callers of find and campaign, so every read and write of them in this class goes
 * through the instance monitor. The single instance comes from getRegistry; start with three SQL
 * strings sets the queries before the thread begins polling.
 */
package com.rentavo.m1.mo.task.flow;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.util.TimeTool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * 장기간 유효한 Mo항목. 캠페인등에서 사용하는 MO항목을 추출한다.
 */
public class FlowDefinitionRegistry extends Thread {

	/**
	 * Campaigns keyed by group id, filled from Campaign.lookup whenever a definition is added or
	 * replaced.
	 */
	LinkedHashMap<Long, Campaign> cmpgns = new LinkedHashMap<Long, Campaign>(3000);

	LinkedHashMap<Long, FlowDefinition> defs = new LinkedHashMap<Long, FlowDefinition>(3000);

	/**
	 * The same definitions keyed by the text telno + "/" + telnoGroup, as built in add;
	 * find(String) looks entries up by this combined key.
	 */
	LinkedHashMap<String, FlowDefinition> defsByTelno = new LinkedHashMap<String, FlowDefinition>(3000);

	static FlowDefinitionRegistry global = null;

	static {
		// Created eagerly when the class loads, so getRegistry never returns null; the thread is
		// not started here.
		global = new FlowDefinitionRegistry();
	}

	private FlowDefinitionRegistry() {
		// A daemon thread, so the polling loop does not keep the JVM alive on its own.
		setDaemon(true);
	}

	public static FlowDefinitionRegistry getRegistry() {
		return global;
	}

	/**
	 * FlowDef를 가져오나, 없을 경우에는 null을 리턴한다.
	 * 
	 * @param telnoGroup
	 * @return
	 */
	public synchronized FlowDefinition find(String telnoGroup) {
		// Only the argument is trimmed, not the stored key, so callers must pass the combined
		// telno/telnoGroup form exactly; a null argument throws NullPointerException.
		return defsByTelno.get(telnoGroup.trim());
	}

	public synchronized FlowDefinition find(long groupId) {
		return defs.get(groupId);
	}
	
	
	public synchronized Campaign campaign(long groupId) {
		return cmpgns.get(groupId);
	}

	
	/**
	 * A later definition with the same group id or the same combined key overwrites the earlier
	 * entry, but the other map is not cleaned, which is why refresh removes the old keys first.
	 */
	public synchronized boolean add(FlowDefinition def) {
		defs.put(def.groupId, def);
		defsByTelno.put(def.telno + "/" +def.telnoGroup, def);
		return true;
	}
	
	
	private String NVL(String s) {
		return (s == null ? "" : s);
	}
	
	

	/**
	 * Selects group rows with a derived expiry: rpad pads a shorter expiry value with zeros to the
	 * 14 characters of yyyymmddHH24MISS, so an 8-digit day gets six zeros. Rows whose expiry lies
	 * more than 180 days in the past are dropped.
	 */
	String sqlSelMOGroups =
			"select t21.*, trim(t21.발신처전화번호) 대표전화번호, trim(t61.그룹특번) 그룹특번 ,rpad(trim(t61.MO만료일시),14,'0') MO만료일시 , t61.연계변수 " +
			"from inst1.tscbzsu21 t21 " +
			", inst1.tscbzsu61 t61 " + 
			"  where t21.그룹회사코드 = t61.그룹회사코드 " +
			"and  t21.그룹고유번호 = t61.그룹고유번호 " + 
			"and  t61.송수신구분='I' and to_date(t61.MO만료일시,'yyyymmddHH24MISS') > sysdate -180 ";
	
	
	/**
	 * Takes one bound parameter, the group id, and orders rows by 절차고유번호, so steps reach the
	 * definition in ascending step id order. The left joins keep steps that have no matching
	 * template or link row and leave those columns null.
	 */
	String sqlSelStepOfGroup =
			" select t62.*, t22.메시지구분 템플릿메시지구분, t69.연결변수 " +
			" from inst1.tscbzsu62 t62 "+
			" left join inst1.tscbzsu22 t22 on t62.그룹회사코드 = t22.그룹회사코드 and t62.템플릿고유번호 = t22.템플릿고유번호 "+
			" left join inst1.tscbzsu69 t69 on t62.그룹회사코드 = t69.그룹회사코드 and t62.거래구분 = t69.거래구분 "+
			" where t62.그룹회사코드='KB0' and  t62.그룹고유번호 = ? order by t62.절차고유번호  ";
	
	/**
	 * Empty means Campaign.lookup(groupId) is used; any other text is passed to the two-argument
	 * lookup.
	 */
	String sqlSelCompaign ="";
	
	/**리프레쉬.
	 * 
	 */
	public void refresh() {

		// Each pass runs over all groups on one connection, and the step statement is prepared
		// once and reused for every group. Groups that the query no longer returns stay in the
		// maps.
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmtStep = null;
		ResultSet rs = null;
		ResultSet rsStep = null;
		
		try {
			
			conn = SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();
			pstmtStep = conn.prepareStatement(sqlSelStepOfGroup);
			rs = stmt.executeQuery(sqlSelMOGroups);

			while (rs.next()) {
				FlowDefinition defNew;
				
				defNew  = new FlowDefinition(
						rs.getLong("그룹고유번호"),
						NVL(rs.getString("대표전화번호")),
						NVL(rs.getString("그룹특번"))
						);
				
				// MO만료일시 arrives in the 14-character padded form and is converted by
				// TimeTool.toTime.
				defNew.dateExpire = new Date(TimeTool.toTime(rs.getString("MO만료일시")));
				defNew.setGroupName(NVL(rs.getString("그룹명")));

				pstmtStep.setLong(1, defNew.getGroupId());
				rsStep = pstmtStep.executeQuery();
				while (rsStep.next()) {
					// Guards each row: a step that fails, for example on a pattern that
					// setInputContent cannot compile, is printed and skipped, and the rest of the
					// group still loads.
					try {
						FlowStep step = new FlowStep();
						step.stepId = rsStep.getLong("절차고유번호");
						step.stepName = rsStep.getString("절차명");
						step.prevStepId = rsStep.getLong("전처리절차고유번호");
						step.groupId = rsStep.getLong("그룹고유번호");
						step.telno = NVL(rsStep.getString("대표전화번호"));
						step.telnoGroup = NVL(rsStep.getString("그룹특번"));
						step.telnoStep = NVL(rsStep.getString("단계특번"));
						step.ioChannel = NVL(rsStep.getString("연계채널구분"));
						step.ioDstCd = NVL(rsStep.getString("송수신구분"));
						step.outputTemplateId = rsStep.getLong("템플릿고유번호");
						step.flowDstCd = NVL(rsStep.getString("분기구분"));
						step.tmplMsgDst = NVL(rsStep.getString("템플릿메시지구분"));
						step.setInputContent(NVL(rsStep.getString("메시지내용")));
						// Joins two columns with "|", each null becoming "", so a row with only
						// 연계인자 "A" gives "A|".
						step.setConnectString(  NVL(rsStep.getString("연계인자")) + "|" + NVL(rsStep.getString("연결변수"))  );
						// Content that is just SMS in any case, such as " sms ", marks the step
						// with flowDstCd SMS and clears its patterns, because setInputContent("")
						// compiles none.
						if (step.getInputContent().trim().toUpperCase().equals("SMS")) {
							step.flowDstCd = "SMS";
							step.setInputContent("");
						}

						defNew.add(step);
					}catch(Exception ex) {
						ex.printStackTrace();
					} 
				} // end of rsStep.while
				
				rsStep.close();
				rsStep = null;
				// Reset here before the next group binds its own id.
				pstmtStep.clearParameters();

				// The existing entry is found by group id only; the combined telno key plays no
				// part in this check.
				FlowDefinition defOld = this.find(defNew.getGroupId());

				// new Campaign 
				if (defOld == null) {
					synchronized (this) {
						add(defNew);
						cmpgns.put( defNew.groupId,
								(   sqlSelCompaign.equals("") ? 
										Campaign.lookup(defNew.groupId) :
										Campaign.lookup(defNew.groupId,sqlSelCompaign)));
						System.out.println("ADD NEW FLOWDEF " + defNew.getGroupName() + "(" + defNew.digest() + ")");
						defNew.report();
					}
					continue;
				}

				// no update;
				if (defNew.digest().equals(defOld.digest()))
					continue;

				// Re - new Campaign
				synchronized (this) {
					// Both old keys are removed first because the new row may carry a different
					// telno or group number; otherwise the old combined key would keep pointing at
					// the stale definition.
					defs.remove(defOld.groupId);
					defsByTelno.remove(defOld.telno + "/" + defOld.telnoGroup);
					add(defNew);
					cmpgns.put( defNew.groupId ,
							(   sqlSelCompaign.equals("") ? 
									Campaign.lookup(defNew.groupId) :
									Campaign.lookup(defNew.groupId,sqlSelCompaign)));
					
					System.out.println("RE- NEW FLOWDEF " + defNew.getGroupName() + "(" + defNew.digest() + ")");
					defNew.report();
				}

			} // end of mogroups.while 그룹 목록에 대한 루프

			// On success everything is closed and nulled here, so the finally block finds nothing
			// left and only acts after an exception.
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			pstmtStep.close();
			pstmtStep = null;
			conn.close();
			conn = null;
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				stmt = null;
			}
			if (pstmtStep != null) {
				try {
					pstmtStep.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				pstmtStep = null;
			}

			if (rsStep != null) {
				try {
					rsStep.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				rsStep = null;
			}

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					// On the failure path the connection is rolled back before it is closed;
					// refresh itself only reads.
					conn.rollback();
					conn.close();
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
				conn = null;
			}
		} // end of finally
	} // end of refresh
	
	

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Runs the same pattern conversion as FlowStep.setInputContent on one sample. It prints
		// the resulting regex, .*참여[^안]*, and whether 참여 matches it, which is true because both .*
		// and [^안]* can match nothing.
		String inputContent = "*참여\\[^안\\]*";
		inputContent = inputContent.replaceAll("\\\\\\]\\*", "\\\\]\\\\*");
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
	
		System.out.println(inputContent);
		System.out.println("참여".matches(inputContent));
	}

	@Override
	public void run() {
		// Each pass calls refresh twice back to back and then sleeps 20 seconds; an interrupt is
		// printed and the loop keeps going.
		for (;;) {
			refresh();
			try {
				refresh();
				Thread.sleep(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the three default queries before the thread begins, so the first refresh already
	 * uses them; the inherited no-argument start keeps the defaults.
	 */
	public synchronized void start(String sqlSelMOGroups,
			String sqlSelStepOfGroup, String sqlSelCompaign) {
		
		this.sqlSelMOGroups = sqlSelMOGroups;
		this.sqlSelStepOfGroup = sqlSelStepOfGroup;
		this.sqlSelCompaign = sqlSelCompaign;

		super.start();
	}

}
