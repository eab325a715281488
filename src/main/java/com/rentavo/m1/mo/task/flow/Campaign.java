/*
 * Reads one campaign group's settings from the database into a mutable Campaign object with public
 * fields. lookup gets a connection from SMSConnectionFactory, runs a parameterized query keyed on
 * the group id, copies the first row's columns into the fields, and then calls normalize. If no
 * row matches or an SQLException occurs, the caller still receives a Campaign, with the field
 * defaults or with whatever was copied before the error.
 */
package com.rentavo.m1.mo.task.flow;

import com.rentavo.m1.db.SMSConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Campaign {
	public String groupName = "";
	public long groupID = 0;
	/**
	 * lookup overwrites this with the raw column value and does not apply nvl, so after a lookup
	 * it can be null.
	 */
	public String applyDenial = "Y";
	public long targetMasterID = 0;
	public long count = 0;
	public long scheduleid = 0;
	public String sndEmpno = "";
	public String sndBrncno = "";
	public String sndTelno = "";
	public String bizIdfr = "";
	public String validSvcTime = "";
	public String scheduleDstCd = "";
	public String msgDstCd = "";
	public String rcptYmdhms = "";
	public String sendYmdhms = "";
	public String connectString = "";
	
	// Turns "from~to" or "from-to" into a 12-digit HHmmssHHmmss range, padding each side to 6 digits.
	public void normalize(){
		this.groupName = this.groupName == null ? "":this.groupName.trim();
		this.validSvcTime = this.validSvcTime == null ? "" : this.validSvcTime.trim();
		// An empty window gets the default range and returns before any splitting.
		if("".equals(this.validSvcTime)){
			this.validSvcTime = "090000200000";
			return;
		}

		int pos = this.validSvcTime.indexOf("~");
		// A '-' is used only when no '~' is present; with neither separator the trimmed value is
		// kept unchanged.
		if(pos < 0){
			pos = this.validSvcTime.indexOf("-");	
		}

		if(pos >=0){
			String from = this.validSvcTime.substring(0, pos);
			String to = "";
			// A trailing separator leaves to empty, which the loop below pads to "000000". For
			// example, "09~18" becomes "090000" and "180000", giving "090000180000"; a side longer
			// than 6 digits is not shortened.
			if(pos < this.validSvcTime.length() - 1){
				to = this.validSvcTime.substring(pos+1);
			}
			
			while(from.length() < 6){
				from = from + "0";
			}
			while(to.length() < 6){
				to = to +"0";
			}
			this.validSvcTime = from + to;
		}
	}
	
	private static String nvl(String s){
		return s == null?"":s;
	}
	private static String nvl(String s,String defaultv){
		return s == null?defaultv:s;
	}
	
	/**
	 * Left joins keep the group row even when a joined table has no match, and those columns then
	 * read as null. The company code is fixed in the SQL, and the group id is bound as parameter
	 * 1.
	 */
	final static String sqlSelectPolled = 		
			"select  t21.*, " + 
					" t12.직원번호, t12.부점코드 " + 
					", t16.업무식별자 " + 
					", t16.유효서비스시구간" + 
					",  t25.승인직원번호 " + 
			" from INST1.TSCBZSU21 t21 " + 
			"  left join INST1.TSCBZSU25 t25 on t21.그룹회사코드 = t25.그룹회사코드 and  t21.그룹고유번호 = t25.그룹고유번호 and t25.승인순번 =1" + 
			"  left join INST1.TSCBZSU12 t12 on t21.그룹회사코드 = t12.그룹회사코드 and  t25.승인직원번호 = t12.직원번호" + 
			"  left join INST1.TSCBZSU16 t16 on t21.그룹회사코드 = t16.그룹회사코드 and  t21.업무식별자  = t16.업무식별자 " + 
			" where t21.그룹회사코드 = 'KB0' and t21.그룹고유번호 = ? ";

	public static Campaign lookup(long gid) {
		return lookup(gid, sqlSelectPolled);
	}
	/**
	 * A custom query must take one long parameter and return every column read below.
	 */
	public static Campaign lookup(long gid,String sqlSelCompaign) {
		Campaign cmpgn = new Campaign();
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		try {
			conn = SMSConnectionFactory.getConnectionEx();
			stmt = conn.createStatement();

			pstmt = conn
					.prepareStatement(sqlSelCompaign);
			pstmt.setLong(1, gid);
			rs = pstmt.executeQuery();
			int selCnt = 0;
			// Only the first row is read, even if the query returns more.
			if (rs.next()) {
				selCnt++;
				cmpgn.groupID = rs.getLong("그룹고유번호");
				cmpgn.count = rs.getLong("요청건수");
				cmpgn.targetMasterID = rs.getLong("배치대상고유번호");
				cmpgn.groupName = nvl(rs.getString("그룹명")).trim();
				cmpgn.sndBrncno = nvl(rs.getString("부점코드"));
				cmpgn.sndEmpno = nvl(rs.getString("승인직원번호"));
				cmpgn.sndTelno = nvl(rs.getString("발신처전화번호"));
				cmpgn.scheduleDstCd = nvl(rs.getString("스케줄구분"),"");
				cmpgn.msgDstCd = nvl(rs.getString("메시지구분"));
				cmpgn.rcptYmdhms = nvl(rs.getString("등록일시"));
				cmpgn.sendYmdhms = nvl(rs.getString("예약발송일시"));
				cmpgn.applyDenial = rs.getString("수신거부적용여부");
				cmpgn.bizIdfr = rs.getString("업무식별자");
				// A null column falls back to the default window before normalize pads or splits
				// it.
				cmpgn.validSvcTime = nvl(rs.getString("유효서비스시구간"),"090000200000");
				cmpgn.normalize();
			}
			// Closing and nulling here on success means the finally block skips these resources.
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			conn.close();
			conn = null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// After an exception, the finally block closes whatever is still open, and each close
			// failure is only printed.
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				cstmt = null;
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				pstmt = null;
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				conn = null;
			}
		}
		return cmpgn;
	}
}
