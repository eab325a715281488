/*
 * Claims due send schedules for one business channel and message class and starts a sender thread
 * for each. A call to doTask draws a fresh poll key from a sequence, stamps at most countFetch
 * waiting rows with that key and status 'S', and commits. It then reads those rows back with their
 * group, approver, branch and service-window data into Schedule objects. Each Schedule is passed
 * to an MMS or plain sender task on its own thread. init must run first, since it sets the channel
 * and message codes that the claim query filters on.
 */
package com.rentavo.m1.frwx.task;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class sends the messages of schedule.
*/
public class DB2QTaskSU31 extends AbstractTask
{
   /**
    * Carries one polled schedule row to the sender task; normalize must run after the fields are
    * filled so validSvcTime is in its padded form.
    */
   public static class Schedule
   {
      public String groupName = "";
      public long groupID = 0L;
      public String applyDenial = "Y";
      public long targetMasterID = 0L;
      public long count = 0L;
      public long scheduleid = 0L;
      public String sndEmpno= "";
      public String sndBrncno= "";
      public String sndTelno = "";
      public String bizIdfr = "";
      public String validSvcTime = "";
      public String scheduleDstCd = "";
      public String msgDstCd = "";
      public String rcptYmdhms = "";
      public String sendYmdhms = "";
      public String filterLimitYn = "N";
      public String inputSrcDstCd = "F";
      public String inputSrcVars = "";

      // Turns a "from~to" (or "from-to") time range into a 12-digit HHMMSSHHMMSS value.
      public void normalize() {
         groupName = groupName == null ? "" : groupName.trim();
         validSvcTime = validSvcTime == null ? "" : validSvcTime.trim();
         if("".equals(validSvcTime)) {
        	 validSvcTime = "090000200000";
         } else {
             int pos = validSvcTime.indexOf("~");
             if(pos < 0) pos = validSvcTime.indexOf("-");
             // With no separator the value is kept unchanged; otherwise each side is right-padded
             // with zeros, e.g. "0900~18" gives from "090000" and to "180000", so "090000180000".
             if(pos >= 0) {
                String from = validSvcTime.substring(0, pos); 
                String to = "";
                // A trailing separator such as "0900~" leaves to empty, which the loop below pads
                // to "000000".
                if(pos < validSvcTime.length()-1) {
              	   to = validSvcTime.substring(pos + 1);
                }
                while(from.length() < 6) {
              	   from += "0";
                }
                while(to.length() < 6) {
              	   to += "0";
                }
                validSvcTime = from + to;
             }
         }
      }
   }

   String procName = "";
   int[] posToks = new int[6];
   int countFetch = 1;
   /**
    * The sequence value becomes the poll key that ties the claim update to the select that reads
    * the claimed rows back.
    */
   final String sqlSelectPollKey = "select SQ_CBZSU01_POLLKEY.NextVal from dual";
   String bizChlCd = "BK";
   String msgDstCd = "SM";
   
   final String sqlUpdatePoll31 = 
         "update INST1.TSCBZSU31 set 처리상태구분 = 'S',폴링키=?,폴링시각 =sysdate, " +
         " 작업시작일시 = to_char(sysdate,'yyyymmddHH24MISS') " +
         " where 그룹회사코드='KB0' and 처리상태구분='Y' " +
         " and 발송예약일시  >=   to_char(sysdate-1,'yyyymmddHH24MISS') " +
         " and 발송예약일시  < to_char(sysdate,'yyyymmddHH24MISS')"+
         " and 그룹고유번호 in ( select 그룹고유번호 from inst1.tscbzsu21 where 업무채널코드 = ? " + 
         " and 메시지구분 = ? and 처리상태구분='S' )";

   final String sqlWeb2Schedul = "call PRC_KBWEB2_SCHDL(?)";
   
   /**
    * Reads back only rows claimed under this poll key within the last hour (1/24 day). The left
    * joins add the group header, its batch target, the first approver (approval sequence 1) with
    * that employee's branch, and the business identifier's service window.
    */
   final String sqlSelectPolled = 
	     "select t31.*, t21.*, t12.직원번호, t12.부점코드 , t16.업무식별자 , "+
		 "t16.유효서비스시구간, t26.입력소스구분, t26.치환변수값 치환변수값26 ,  "+
		 "t25.승인직원번호  from INST1.TSCBZSU31 t31   "+
		 "left join INST1.TSCBZSU21 t21 on t31.그룹회사코드 = t21.그룹회사코드 and  "+
		 "t31.그룹고유번호 = t21.그룹고유번호  "+
		 "left join INST1.TSCBZSU26 t26 on t26.그룹회사코드 = t21.그룹회사코드 and  "+
		 "t26.배치대상고유번호 = t21.배치대상고유번호  "+
		 "left join INST1.TSCBZSU25 t25 on t31.그룹회사코드 = t25.그룹회사코드 and  "+
		 "t31.그룹고유번호 = t25.그룹고유번호 and t25.승인순번 =1  "+
		 "left join INST1.TSCBZSU12 t12 on t31.그룹회사코드 = t12.그룹회사코드 and  "+
		 "t25.승인직원번호 = t12.직원번호  "+
		 "left join INST1.TSCBZSU16 t16 on t31.그룹회사코드 = t16.그룹회사코드 and  "+
		 "t21.업무식별자  = t16.업무식별자  "+
		 "where t31.폴링키 = ? and t31.처리상태구분='S' and t31.폴링시각 > (sysdate - 1/24) ";
   /**
    * Maps null to the empty string so that trim can be called safely afterwards.
    */
   public String nvl(String v) {
   	if(v == null) return "";
   	return v;
   }
   public DB2QTaskSU31(String tag)
   {
      super(tag);
   }
   
   public void init()
   {
      // Caps the claim at one row per call; the cap is appended to the update as a rownum limit.
      countFetch = 1;
      bizChlCd = getProperty("bizChlCd", "BK");
      msgDstCd = getProperty("msgDstCd", "SM");
      // Combines the two codes so the module name tells channel and message class apart; doTask
      // passes it on to each sender task through setConfig.
      moduleName = bizChlCd + "/" + msgDstCd + "스케줄31";
   }

   public void close()
   {
      
   }

   public int idle(long millis)
   {
      return 0;
   }
   
   public int doTask()
   {
      Connection conn = null;
      Statement stmt = null;
      PreparedStatement pstmt = null;
      CallableStatement cstmt = null;
      ResultSet rs = null;

      String sqlUpdatePoll = 
            "update INST1.TSCBZSU31 set 처리상태구분 = 'S',폴링키=?,폴링시각 =sysdate, " +
            " 작업시작일시 = to_char(sysdate,'yyyymmddHH24MISS') " +
            " where 그룹회사코드='KB0' and 처리상태구분='Y' " +
            " and 발송예약일시  >=   to_char(sysdate-1,'yyyymmddHH24MISS') " +
            " and 발송예약일시  < to_char(sysdate,'yyyymmddHH24MISS')"+
            " and 그룹고유번호 in ( select 그룹고유번호 from inst1.tscbzsu21 where 업무채널코드 = ? " + 
            " and 메시지구분 = ? and 처리상태구분='S' )";

      
      if(sqlUpdatePoll.equals("")) {
         FATAL("작업설정정보오류." + getConfigTag());
         return -1;
      }
      // With countFetch 1, each doTask call claims at most one schedule row.
      sqlUpdatePoll += " and rownum <= " + countFetch;
      
      try
      {
         conn = getConnection();

         stmt = conn.createStatement();
         rs = stmt.executeQuery(sqlSelectPollKey);
         long pollkey = -1;
         // If the sequence returns no row, pollkey stays -1 and is still used as the key.
         if(rs.next()) pollkey = rs.getLong(1);
         rs.close();
         rs = null;
         stmt.close();
         stmt = null;

         pstmt = conn.prepareStatement(sqlUpdatePoll);
         pstmt.setLong(1, pollkey);
         pstmt.setString(2, bizChlCd);
         pstmt.setString(3, msgDstCd);
         int upCnt = pstmt.executeUpdate();
         pstmt.close();
         pstmt = null;
         
         // When nothing was claimed, conn is set to null here, so the finally block skips its
         // rollback.
         if(upCnt <= 0) {
            TRACE("발송할 스케줄이 없습니다.");
            conn.close();
            conn = null;
            return 0;
         }
         // After the commit the claimed rows hold status 'S', so later calls, which only match
         // status 'Y', do not claim them again.
         conn.commit();
         INFO("발송할 스케줄(" + upCnt + ") 검출.");
         
         pstmt = conn.prepareStatement(sqlSelectPolled);
         pstmt.setLong(1, pollkey);
         rs = pstmt.executeQuery();
         int selCnt = 0;
         while(rs.next())
         {
            selCnt++;
            Schedule schdl = new Schedule();
            
            schdl.groupID = rs.getLong("그룹고유번호");
            schdl.count = rs.getLong("요청건수");
            schdl.targetMasterID = rs.getLong("배치대상고유번호");
            schdl.groupName = nvl(rs.getString("그룹명")).trim();
            schdl.scheduleid = rs.getLong("스케줄고유번호");
            schdl.sndBrncno = rs.getString("부점코드");
            schdl.sndEmpno = rs.getString("승인직원번호");
            schdl.sndTelno = rs.getString("발신처전화번호");
            schdl.scheduleDstCd = nvl(rs.getString("스케줄구분"),"");
            schdl.msgDstCd = nvl(rs.getString("메시지구분"),msgDstCd);
            schdl.rcptYmdhms = nvl(rs.getString("등록일시"),"");
            schdl.sendYmdhms = nvl(rs.getString("예약발송일시"),"");
            schdl.filterLimitYn = nvl(rs.getString("필터제한여부"),"N");
            schdl.inputSrcDstCd = nvl(rs.getString("입력소스구분"),"N");
            schdl.inputSrcVars = nvl(rs.getString("치환변수값26"),"N");
            schdl.applyDenial = rs.getString("수신거부적용여부");
            schdl.bizIdfr = rs.getString("업무식별자");
            schdl.validSvcTime = nvl(rs.getString("유효서비스시구간"),"090000200000");
            // Runs after every field is set, because the database window may arrive as a "from~to"
            // range that senders need as 12 digits.
            schdl.normalize();
            
            AbstractTask task = null;
            
            // Message classes LM and MM go to the MMS sender; any other class goes to the plain
            // sender.
            if (rs.getString("메시지구분").equals("LM") || rs.getString("메시지구분").equals("MM"))
            	task = new DB2QTaskSU28MMS(getConfigTag(), schdl);
            else
            	task = new DB2QTaskSU28(getConfigTag(), schdl);
            
            task.setConfig(getModuleName());
            // Threads are started but never joined, so doTask returns while sending is still in
            // progress.
            Thread t = new Thread(task);
            t.start();
         }
         rs.close();
         rs = null;
         pstmt.close();
         pstmt = null;
         conn.close();
         conn = null;
         
         // Returns the number of rows claimed by the update, not selCnt, the number read back and
         // dispatched.
         return upCnt;
      }
      catch(SQLException e)
      {
         e.printStackTrace();
         FATAL("스케줄 처리 DB오류." + e.getMessage());
      }
      finally
      {
         if(cstmt != null) {
            try{cstmt.close();}catch(SQLException e) {e.printStackTrace();}
            cstmt = null;
         }
         if(pstmt != null) {
            try{pstmt.close();}catch(SQLException e) {e.printStackTrace();}
            pstmt = null;
         }
         if(stmt != null) {
            try{stmt.close();}catch(SQLException e) {e.printStackTrace();}
            stmt = null;
         }
         if(rs != null) {
            try{rs.close();}catch(SQLException e) {e.printStackTrace();}
            rs = null;
         }
         if(conn != null) {
            // Conn is still set only when an exception occurred, so the rollback undoes an update
            // that had not yet been committed.
            try{conn.rollback();conn.close();}catch(SQLException e) {e.printStackTrace();}
            conn = null;
         }
      }
      
      // Reached only after an SQLException was caught, so -1 signals a database failure to the
      // caller.
      return -1;
   }

}
