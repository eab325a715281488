/*
 * Loads one transaction record from inst1.tscbzsu64, joined with the group-level settings in
 * inst1.tscbzsu61, and carries it as a fixed-length 130-byte message. Each static lookup runs one
 * of the SQL constants on a connection from SMSConnectionFactory. It copies the first row into a
 * fresh instance, attaches the group's Campaign from FlowDefinitionRegistry, and closes its
 * resources. A missing row and an SQLException both yield an instance whose groupId is 0.
 * toMessage and fromMessage write and read the same twelve fields at matching offsets, so they
 * must change together with getSize.
 */
package com.rentavo.m1.mo.task.flow;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FIXEDTEXT;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The inherited setField and the getSize, toMessage and fromMessage overrides tie this class into
 * the MSG_FIXEDTEXT framing.
 */
public class Transaction extends MSG_FIXEDTEXT {
	String orgRcptIdfr = "";	//원거래접수식별자
	/**
	 * Filled from column 최근절차; getStepIdPrev/setStepIdPrev and
	 * getStepIdLastInbound/setStepIdLastInbound all read and write this one field.
	 */
	long stepIdLastInbound = 0L;				//수신단계번호
	long groupId = 0L;
	String custUniqNo = "";		//고객고유번호
	String phnNo = "";			//수신전화번호
	String telnoReply = "";		//대표전화번호
	String telnoGroup = "";		//그룹특번
	String ymsExpire = "";		//업무만료일시
	String ymsBegin = "";		//업무시작일시
	String variables = "";	// 치환변수값
	
	/**
	 * Lookups overwrite this default with nvl(...,'N') from the join, so it stays 'N' when the
	 * group settings hold no value.
	 */
	String reviseYn = "N";		//중복응답허용여부
	long reviseMax = 0L;		//중복응답허용횟수
	/**
	 * Stays null unless a lookup finds a row; then it holds whatever the registry returns for
	 * groupId.
	 */
	Campaign campaign = null;
	long errorMax = 0L;			//허용오류건수
	long errorCnt = 0L;			//오류건수
	long sendCount = 0L;		//발송건수
	/**
	 * Neither error identifier is loaded by the lookups; only errNew travels in the message, at
	 * offset 128.
	 */
	String errLast = "01";		//직전메시지오류내역식별자
	String errNew = "01";		//현재메시지오류내역식별자
	long responseCnt = 0L;		//응답건수
	String ymsCertExpire = "";	//본인인증만료일시
	String certYn = "N";		//본인인증여부
	
	/**
	 * The default 'NO' matches the nvl fallback used in every query below.
	 */
	String certDst = "NO";		// ARS본인인증구분
	String trnCd = "";		// 거래구분
	String campaignId = "";		// 캠페인식별자
	
	public String getCampaignId() {
		return campaignId;
	}
	public String getTrnCd() {
		return trnCd;
	}
	public void setTrnCd(String trnCd) {
		this.trnCd = trnCd;
	}
	public String getCertDst() {
		return certDst;
	}
	public void setCertDst(String certDst) {
		this.certDst = certDst;
	}
	/**
	 * Builds the same text as sqlSelectTransaction, and the lookups in this class use the
	 * constant, so the two strings must be edited in step.
	 */
	public static String getSqlSelectTransaction() {
		return "select t64.*,nvl(t61.중복응답허용여부,'N') 중복응답허용여부,"
				+ "nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, nvl(t61.허용오류건수,0) 허용오류건수,"
				+ "nvl(t61.ARS본인인증구분,'NO') ARS본인인증구분,t61.캠페인식별자 "
				+ "   from inst1.tscbzsu64 t64 "
				+ " left join inst1.tscbzsu61 t61 on "
				+ "t64.그룹회사코드 = t61.그룹회사코드 and "
				+ " t64.그룹고유번호 = t61.그룹고유번호 "
				+ " where to_date(t61.MO만료일시,'yyyymmddHH24MISS') >= sysdate-180 "
				+ " and t64.대표전화번호 = trim(?) and t64.그룹특번 = trim(?) "
				+ " and t64.휴대폰번호 = trim(?) order by t64.시작일시 "
				+ " desc " + " ";
	}
	
	public Campaign getCampaign() {
		return campaign;
	}
	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}
	public String getCustUniqNo() {
		return custUniqNo;
	}
	public void setCustUniqNo(String custUniqNo) {
		this.custUniqNo = custUniqNo;
	}
	public long getGroupId() {
		return groupId;
	}
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	public String getOrgRcptIdfr() {
		return orgRcptIdfr;
	}
	public void setOrgRcptIdfr(String orgRcptIdfr) {
		this.orgRcptIdfr = orgRcptIdfr;
	}
	public String getPhnNo() {
		return phnNo;
	}
	public void setPhnNo(String phnNo) {
		this.phnNo = phnNo;
	}
	public long getStepIdPrev() {
		return stepIdLastInbound;
	}
	public void setStepIdPrev(long stepIdPrev) {
		this.stepIdLastInbound = stepIdPrev;
	}
	public String getTelnoGroup() {
		return telnoGroup;
	}
	public void setTelnoGroup(String telnoGroup) {
		this.telnoGroup = telnoGroup;
	}
	public String getTelnoReply() {
		return telnoReply;
	}
	public void setTelnoReply(String telnoReply) {
		this.telnoReply = telnoReply;
	}
	public String getVariables() {
		return variables;
	}
	public void setVariables(String variables) {
		this.variables = variables;
	}
	public String getYmsBegin() {
		return ymsBegin;
	}
	public void setYmsBegin(String ymsBegin) {
		this.ymsBegin = ymsBegin;
	}
	public String getYmsExpire() {
		return ymsExpire;
	}
	public void setYmsExpire(String ymsExpire) {
		this.ymsExpire = ymsExpire;
	}
	/**
	 * Maps SQL NULL strings to "" so string fields loaded by the lookups are never null; numeric
	 * columns need no such step because ResultSet.getLong returns 0 for NULL.
	 */
	private static String NVL(String s) {
		return s == null ? "" : s;
	}
	/**
	 * Takes three parameters in order: reply number, group special number and handset number, each
	 * trimmed in SQL. Only groups whose MO expiry text, parsed as yyyymmddHH24MISS, is no earlier
	 * than 180 days before the database's current time qualify, and the newest start time sorts
	 * first.
	 */
	public static final String sqlSelectTransaction =
	"select t64.*,nvl(t61.중복응답허용여부,'N') 중복응답허용여부,"
	+ "nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, nvl(t61.허용오류건수,0) 허용오류건수,"
	+ "nvl(t61.ARS본인인증구분,'NO') ARS본인인증구분,t61.캠페인식별자 "
	+ "   from inst1.tscbzsu64 t64 "
	+ " left join inst1.tscbzsu61 t61 on "
	+ "t64.그룹회사코드 = t61.그룹회사코드 and "
	+ " t64.그룹고유번호 = t61.그룹고유번호 "
	+ " where to_date(t61.MO만료일시,'yyyymmddHH24MISS') >= sysdate-180 "
	+ " and t64.대표전화번호 = trim(?) and t64.그룹특번 = trim(?) "
	+ " and t64.휴대폰번호 = trim(?) order by t64.시작일시 "
	+ " desc " + " ";
	
	/**
	 * Matches on the group's ARS number in tscbzsu61 instead of the reply and group numbers; its
	 * two parameters are the ARS number, then the handset number. It keeps the same 180-day expiry
	 * filter and newest-first order.
	 */
	public static final String sqlSelectTransactionByARS =
			"select t64.*,nvl(t61.중복응답허용여부,'N') 중복응답허용여부,"
			+ "nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, nvl(t61.허용오류건수,0) 허용오류건수,"
			+ "nvl(t61.ARS본인인증구분,'NO') ARS본인인증구분,t61.캠페인식별자"
			+ "   from inst1.tscbzsu64 t64 "
			+ " left join inst1.tscbzsu61 t61 on "
			+ "t64.그룹회사코드 = t61.그룹회사코드 and "
			+ " t64.그룹고유번호 = t61.그룹고유번호 "
			+ " where to_date(t61.MO만료일시,'yyyymmddHH24MISS') >= sysdate-180 "
			+ " and t61.ARS전화번호 = trim(?) and t64.휴대폰번호 = trim(?) order by t64.시작일시 "
			+ " desc " + " ";
	
	/**
	 * Unlike the other phone-number queries, this one applies no expiry filter, so transactions of
	 * long-expired groups can still be returned.
	 */
	public static final String sqlSelectActiveTransactions = // 대표전화번호와 휴대폰번호로 거래 검색
	"select t64.*,nvl(t61.중복응답허용여부,'N') 중복응답허용여부,"
	+ "nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, nvl(t61.허용오류건수,0) 허용오류건수,"
	+ "nvl(t61.ARS본인인증구분,'NO') ARS본인인증구분,t61.캠페인식별자"
	+ "   from inst1.tscbzsu64 t64 "
	+ " left join inst1.tscbzsu61 t61 on "
	+ "t64.그룹회사코드 = t61.그룹회사코드 and "
	+ " t64.그룹고유번호 = t61.그룹고유번호 "
	+ " where t64.대표전화번호 = trim(?)  "
	+ " and t64.휴대폰번호 = trim(?) order by t64.시작일시 "
	+ " desc " + " ";
	
	/**
	 * Searches by original receipt identifier only, limited to group company code 'KB0'; it has no
	 * order clause, so when several rows match, the database decides which one comes first.
	 */
	public static final String sqlSelectTransactionByKey = 
		"select t64.*,nvl(t61.중복응답허용여부,'N') 중복응답허용여부,"
		+ "nvl(t61.중복응답허용횟수,0) 중복응답허용횟수, nvl(t61.허용오류건수,0) 허용오류건수,"
		+ "nvl(t61.ARS본인인증구분,'NO') ARS본인인증구분,t61.캠페인식별자"
		+ "   from inst1.tscbzsu64 t64 "
		+ " left join inst1.tscbzsu61 t61 on "
		+ "t64.그룹회사코드 = t61.그룹회사코드 and "
		+ " t64.그룹고유번호 = t61.그룹고유번호 "
		+ " where t64.그룹회사코드 ='KB0' and 원거래접수식별자 = trim(?)  ";
	
	/**
	 * Binds the three numbers in query order and copies only the first row, which the descending
	 * start-time sort makes the latest transaction. With no row, the instance keeps its defaults:
	 * empty strings, zero counts and a null campaign. phnNo, ymsExpire and ymsBegin are never
	 * copied from the row, so they stay empty even though phnNo was a search key.
	 */
	public static Transaction lookup(String telnoReply, String telnoGroup, String phnNo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		
		try 
		{
			conn = SMSConnectionFactory.getConnectionEx();
			
			stmt = conn.prepareStatement(sqlSelectTransaction);
			stmt.setString(1, telnoReply);
			stmt.setString(2, telnoGroup);
			stmt.setString(3, phnNo);
			rs = stmt.executeQuery();
			
			// A single if rather than a loop, so any further matching rows are ignored.
			if(rs.next())
			{
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차");
				trans.groupId = rs.getLong("그룹고유번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("치환변수값"));
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송건수");
				trans.telnoGroup = NVL(rs.getString("그룹특번"));
				trans.telnoReply = NVL(rs.getString("대표전화번호"));
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증구분"));
				trans.trnCd = NVL(rs.getString("거래구분"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				// Resolved only after groupId is set, because groupId is the registry key.
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
			}
			// Each resource is closed and nulled on the normal path, so the finally block, which
			// closes only what is still non-null, does not close it a second time.
			rs.close();
			rs = null;

			stmt.close();
			stmt = null;
			
			conn.close();
			conn = null;
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			// groupId 0 reports a failure the same way as a missing row, while fields copied
			// before the exception keep their values.
			trans.setGroupId(0);
		} 
		finally 
		{
			// Each close sits in its own try, so one failing close still lets the others run;
			// their errors are only printed.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				conn = null;
			}
		}

		return trans;
	}
	
	/**
	 * Follows the same flow as the three-number lookup but uses sqlSelectTransactionByARS, binding
	 * the ARS number first and the handset number second.
	 */
	public static Transaction lookupByARS(String telnoARS, String phnNo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();
		
		try 
		{
			conn = SMSConnectionFactory.getConnectionEx();
			
			stmt = conn.prepareStatement(sqlSelectTransactionByARS);
			stmt.setString(1, telnoARS);
			stmt.setString(2, phnNo);
			rs = stmt.executeQuery();
			
			if(rs.next())
			{
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차");
				trans.groupId = rs.getLong("그룹고유번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("치환변수값"));
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송건수");
				trans.telnoGroup = NVL(rs.getString("그룹특번"));
				trans.telnoReply = NVL(rs.getString("대표전화번호"));
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증구분"));
				trans.trnCd = NVL(rs.getString("거래구분"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
			}
			rs.close();
			rs = null;

			stmt.close();
			stmt = null;
			
			conn.close();
			conn = null;
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			trans.setGroupId(0);
		} 
		finally 
		{
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				conn = null;
			}
		}

		return trans;
	}
	
	/**
	 * This two-argument overload uses sqlSelectActiveTransactions, so it returns the newest
	 * transaction for this reply number and handset whatever its group's expiry.
	 */
	public static Transaction lookup(String telnoReply, String phnNo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();

		try {
			conn = SMSConnectionFactory.getConnectionEx();
			
			stmt = conn.prepareStatement(sqlSelectActiveTransactions);
			stmt.setString(1, telnoReply);
			stmt.setString(2, phnNo);
			rs = stmt.executeQuery();

			if (rs.next()) {
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차");
				trans.groupId = rs.getLong("그룹고유번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("치환변수값"));
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송건수");
				trans.telnoGroup = NVL(rs.getString("그룹특번"));
				trans.telnoReply = NVL(rs.getString("대표전화번호"));
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증구분"));
				trans.trnCd = NVL(rs.getString("거래구분"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
			}
			rs.close();
			rs = null;

			stmt.close();
			stmt = null;

			conn.close();
			conn = null;
		} catch (SQLException e) {
			e.printStackTrace();
			// Assigns the field directly, with the same effect as setGroupId(0) in the other
			// lookups.
			trans.groupId = 0;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				conn = null;
			}
		}

		return trans;
	}
	
	/**
	 * Looks up by original receipt identifier; the returned orgRcptIdfr is copied from the row,
	 * not from the argument, so it is empty when nothing matched.
	 */
	public static Transaction lookup(String orgRcptIdfr) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Transaction trans = new Transaction();

		try {
			conn = SMSConnectionFactory.getConnectionEx();
			
			stmt = conn.prepareStatement(sqlSelectTransactionByKey);
			stmt.setString(1, orgRcptIdfr);
			rs = stmt.executeQuery();

			if (rs.next()) {
				trans.orgRcptIdfr = NVL(rs.getString("원거래접수식별자"));
				trans.stepIdLastInbound = rs.getLong("최근절차");
				trans.groupId = rs.getLong("그룹고유번호");
				trans.custUniqNo = NVL(rs.getString("고객고유번호"));
				trans.variables = NVL(rs.getString("치환변수값"));
				trans.reviseYn = NVL(rs.getString("중복응답허용여부"));
				trans.reviseMax = rs.getLong("중복응답허용횟수");
				trans.errorMax = rs.getLong("허용오류건수");
				trans.errorCnt = rs.getLong("오류건수");
				trans.responseCnt = rs.getLong("응답건수");
				trans.sendCount = rs.getLong("발송건수");
				trans.telnoGroup = NVL(rs.getString("그룹특번"));
				trans.telnoReply = NVL(rs.getString("대표전화번호"));
				
				trans.certYn = NVL(rs.getString("본인인증여부"));
				trans.ymsCertExpire = NVL(rs.getString("본인인증만료일시"));
				trans.certDst = NVL(rs.getString("ARS본인인증구분"));
				trans.trnCd = NVL(rs.getString("거래구분"));
				trans.campaignId = NVL(rs.getString("캠페인식별자"));
				trans.campaign = FlowDefinitionRegistry.getRegistry().campaign(trans.groupId);
			}
			rs.close();
			rs = null;

			stmt.close();
			stmt = null;

			conn.close();
			conn = null;
		} catch (SQLException e) {
			e.printStackTrace();
			trans.setGroupId(0L);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				stmt = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				rs = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				conn = null;
			}
		}

		return trans;
	}

	// fixed-length message size in bytes
	@Override
	public int getSize() {
		// Equals the end of the last field in toMessage: offset 128 plus width 2 gives 130.
		return 130;
	}

	/**
	 * Writes twelve fields at fixed offsets from idxStart, each call passing offset, width, the
	 * byte 0x30 (ASCII '0') and the value's bytes in the platform default charset. Numbers are
	 * first turned into decimal text, so groupId 1234 becomes the 4 bytes "1234" for the 10-byte
	 * slot at offset 30. Korean or other multibyte text counts in bytes, not characters, against
	 * each width. Writes cover idxStart through idxStart+129, and the method always returns true.
	 */
	@Override
	public boolean toMessage(byte[] data, int idxStart) {
		setField(data, idxStart+0, 20, (byte)0x30, true, this.orgRcptIdfr.getBytes());
		setField(data, idxStart+20, 10, (byte)0x30, true, (""+this.stepIdLastInbound).getBytes());
		setField(data, idxStart+30, 10, (byte)0x30, true, (""+this.groupId).getBytes());
		setField(data, idxStart+40, 20, (byte)0x30, true, this.custUniqNo.getBytes());
		setField(data, idxStart+60, 16, (byte)0x30, true, this.phnNo.getBytes());
		setField(data, idxStart+76, 16, (byte)0x30, true, this.telnoReply.getBytes());
		setField(data, idxStart+92, 5, (byte)0x30, true, this.telnoGroup.getBytes());
		setField(data, idxStart+97, 14, (byte)0x30, true, this.ymsExpire.getBytes());
		setField(data, idxStart+111, 14, (byte)0x30, true, this.ymsBegin.getBytes());
		setField(data, idxStart+125, 1, (byte)0x30, true, this.reviseYn.getBytes());
		setField(data, idxStart+126, 2, (byte)0x30, true, (""+this.reviseMax).getBytes());
		// The message carries errNew, not errorCnt or errLast.
		setField(data, idxStart+128, 2, (byte)0x30, true, this.errNew.getBytes());
		
		return true;
	}

	/**
	 * Reads back the same offsets and widths as toMessage, decoding with the platform default
	 * charset and keeping any filler bytes inside the strings. The three numeric slots go through
	 * Long.parseLong, so they must hold only digits with an optional sign: "0000001234" parses to
	 * 1234, while spaces or other filler throw NumberFormatException. Fields outside the layout,
	 * such as the counts and certYn, are left untouched.
	 */
	@Override
	public void fromMessage(byte[] data, int idxStart) {
		this.orgRcptIdfr = new String(data, idxStart+ 0, 20);
		this.stepIdLastInbound = Long.parseLong(new String(data, idxStart+20, 10));
		this.groupId = Long.parseLong(new String(data, idxStart+30, 10));
		this.custUniqNo = new String(data, idxStart+40, 20);
		this.phnNo = new String(data, idxStart+60, 16);
		this.telnoReply =new String(data, idxStart+76, 16);
		this.telnoGroup = new String(data, idxStart+92, 5);
		this.ymsExpire = new String(data, idxStart+97, 14);
		this.ymsBegin = new String(data, idxStart+111, 14);
		this.reviseYn = new String(data, idxStart+125, 1);
		// The slot is two bytes wide, so a reviseMax above 99 does not fit this layout.
		this.reviseMax = Long.parseLong(new String(data, idxStart+126, 2));		
		this.errNew = new String(data, idxStart+128, 2);
	}
	public String getErrLast() {
		return errLast;
	}
	public void setErrLast(String errLast) {
		this.errLast = errLast;
	}
	public String getErrNew() {
		return errNew;
	}
	public void setErrNew(String errNew) {
		this.errNew = errNew;
	}
	public long getErrorCnt() {
		return errorCnt;
	}
	public void setErrorCnt(long errorCnt) {
		this.errorCnt = errorCnt;
	}
	public long getErrorMax() {
		return errorMax;
	}
	public void setErrorMax(long errorMax) {
		this.errorMax = errorMax;
	}
	public long getReviseMax() {
		return reviseMax;
	}
	public void setReviseMax(long reviseMax) {
		this.reviseMax = reviseMax;
	}
	public String getReviseYn() {
		return reviseYn;
	}
	public void setReviseYn(String reviseYn) {
		this.reviseYn = reviseYn;
	}
	/**
	 * Shares its field with getStepIdPrev.
	 */
	public long getStepIdLastInbound() {
		return stepIdLastInbound;
	}
	public void setStepIdLastInbound(long stepIdLastInbound) {
		this.stepIdLastInbound = stepIdLastInbound;
	}
	public long getResponseCnt() {
		return responseCnt;
	}
	public void setResponseCnt(long respoCnt) {
		this.responseCnt = respoCnt;
	}
	/**
	 * Has no setter; sendCount is assigned only by the lookups.
	 */
	public long getSendCount() {
		return sendCount;
	}
	public String getCertYn() {
		return certYn;
	}
	public void setCertYn(String certYn) {
		this.certYn = certYn;
	}
	public String getYmsCertExpire() {
		return ymsCertExpire;
	}
	public void setYmsCertExpire(String ymsCertExpire) {
		this.ymsCertExpire = ymsCertExpire;
	}
}
