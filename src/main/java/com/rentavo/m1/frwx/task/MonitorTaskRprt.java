/*
 * Releases rows stuck in internal state '3' back to state '2' and clears their polling key. This
 * happens when their polling time is older than limitMinutes and their distribution date is within
 * the last limitDays days. Each doTask runs one update on the table chosen by bizChlCd, commits it
 * and returns the row count, or 0 on a database error.
 */
package com.rentavo.m1.frwx.task;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class MonitorTaskRprt extends AbstractTask {


    String procName = "";
    String bizChlCd = "BK";
    String msgDstCd = "SM";

    /**
     * sysdate-? goes back whole days, and ?/1440 turns minutes into a fraction of a day, since
     * date arithmetic counts in days; rownum < ? caps each pass, so countFetch 100 updates at most
     * 99 rows.
     */
    final String sqlTimeoutReportBK
    = "update inst1.tscbzsu01 set 폴링키 = null, 내부상태구분 = '2'  where 그룹회사코드 = 'KB0' and ( 거래구분 = 'CBZ0001000' or  거래구분 = 'CBZ0001100' ) and  내부상태구분 = '3' and 발송상태구분=4  and 분배일 >= to_char(sysdate-?,'yyyymmdd') and 폴링시각 < sysdate - ?/1440 and rownum < ?";
    final String sqlTimeoutReportDP
    = "update inst1.tscbzsu02 set 폴링키 = null, 내부상태구분 = '2'  where 그룹회사코드 = 'KB0' and 거래구분 = 'CBZ0201000' and  내부상태구분 = '3' and 발송상태구분=4  and 분배일 >= to_char(sysdate-?,'yyyymmdd') and 폴링시각 < sysdate - ?/1440 and rownum < ? ";
    final String sqlTimeoutReportCD2
    = "update inst1.tscbzsu03 set 폴링키 = null, 내부상태구분 = '2'  where 그룹회사코드 = 'KB0' and 거래구분 = 'CBZ0505000' and  내부상태구분 = '3' and 발송상태구분=4  and 분배일 >= to_char(sysdate-?,'yyyymmdd') and 폴링시각 < sysdate - ?/1440  and rownum < ?";
    
    int limitMinutes = 2;
    int limitDays = 2;
    
    int countFetch = 100;

    public MonitorTaskRprt(String tag) { super(tag);  }
    
    @Override
    public String nvl(String v) { return  (v == null? "":v);  }
    
    @Override
    public void init() {
        bizChlCd = getProperty("bizChlCd", "BK");

        limitDays = getProperty("limitDays", 2);
        limitMinutes = getProperty("limitMinutes", 2);
        countFetch = getProperty("countFetch", 100);
        
        // Built from bizChlCd, so it is set only after that property is read.
        moduleName = bizChlCd + "/통지타임아웃터";
    }

    @Override
    public void close() {
        
    }
    
    @Override
    public int doTask() {
        Connection conn = null;
        CallableStatement cstmt = null;

        try { 
            conn = getConnection();

            int ret = 0;
            // Any code other than DP or CD uses the BK statement.
            if (bizChlCd.equals("BK")) {
                cstmt = conn.prepareCall(this.sqlTimeoutReportBK);
            } else if (bizChlCd.equals("DP")) {
                cstmt = conn.prepareCall(this.sqlTimeoutReportDP);
            } else if (bizChlCd.equals("CD")) {
                cstmt = conn.prepareCall(this.sqlTimeoutReportCD2);
            } else {
                cstmt = conn.prepareCall(this.sqlTimeoutReportBK);
            }
            
            cstmt.setInt(1, limitDays); 
            cstmt.setInt(2, limitMinutes); 
            cstmt.setInt(3, countFetch); 

            ret = cstmt.executeUpdate();
            
            // Closing and nulling both resources after the commit keeps the finally block from
            // rolling back a committed update; after an exception they are still set, so finally
            // rolls back and closes.
            cstmt.close(); cstmt = null;
            
            conn.commit();
            
            conn.close(); conn = null;
            
            if (ret > 0) {
              INFO(ret + "건 처리");
            } else {
                DEBUG(" 모니터 대상작업 없음. :  " + ret + "건");
            }
            return ret;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cstmt != null)
                try {
                    cstmt.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                } cstmt = null;
                
            if (conn != null) 
                try {
                    conn.rollback();
                    conn.close();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
                conn = null;
        }
    // Reached only after an SQLException, so errors report 0 rows processed.
    return 0;
    }

    @Override
    public int idle(long stamp) { return 0; }

}
