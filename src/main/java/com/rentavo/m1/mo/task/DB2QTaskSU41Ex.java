/*
 * Moves due outbound messages from the TSCBZSU41 table onto an IPC queue, using one transaction
 * that spans both the queue and the database. init builds the polling SQL from properties and
 * prepares a barcode helper. Each doTask call first reserves countFetch write slots on the queue.
 * It then claims up to that many rows under a fresh poll key and reads them back with
 * service-time, opt-out and batch-variable joins. For each row it writes one header-plus-body
 * message at its own slot and registers the body through a stored procedure batch; the claimed
 * rows are then deleted, and the queue and database are committed together or rolled back
 * together.
 */
package com.rentavo.m1.mo.task;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST_BATCH_MMS;
import com.rentavo.m1.frwx.task.AbstractTask;
import com.rentavo.m1.frwx.task.DB2QTaskSU28Barcode;
import com.rentavo.m1.frwx.task.DB2QTaskSU31;
import com.rentavo.m1.ipc.IPCWriter;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class DB2QTaskSU41Ex extends AbstractTask
{
	String procName = "";
	int[] posToks = new int[6];
	
	/**
	 * Caps both the number of rows one poll claims and the number of queue slots reserved before
	 * polling; init reads it from the countFetch property with a default of 1.
	 */
	int countFetch = 1;
	final String sqlSelectPollKey = 
		"select SQ_CBZSU01_POLLKEY.NextVal from dual";
	
	/**
	 * Claims rows with status 1 whose reservation time is later than the same moment one day
	 * earlier and no later than now, switching them to status 2 with the poll key and polling
	 * time. init replaces #TRNCD with the trancode property and appends a rownum cap, so rows
	 * reserved more than a day in the past are not claimed here.
	 */
	final String sqlUpdatePoll_CBZ41 = 
			"update INST1.TSCBZSU41 set 발송상태구분 = 2,폴링키=?,폴링시각 =sysdate " + 
			" where 그룹회사코드='KB0'  " +  
				" and 거래구분 ='#TRNCD' " + 
				"and 발송상태구분=1 " + 
				" and 예약일시 > to_char(sysdate-1,'yyyymmddHH24MISS') " + 
				"and 예약일시 <= to_char(sysdate,'yyyymmddHH24MISS')";

	/**
	 * Matches only the rows this poll claimed, by poll key and status 2.
	 */
	final String sqlDeletePolled = 
			"delete INST1.TSCBZSU41 t41 where 폴링키 = ? and t41.발송상태구분=2  ";
	
	final String sqlCallMoPreAccept = "{ call PRC_CDMMB1_RGST(?,?,? ) } ";
	
	/*
	 * TSCBZSU41을 기준으로 폴링된 건을 조회한다.
	 * #DENIALBIZ는 init()에서 수신거부 적용 업무식별자 목록으로 치환된다.
	 */
	String sqlSelectPolledWithDenial = 
			"select distinct lpad(trim(t41.발송서버접수식별자),20,'0') 발송서버접수식별자S,"
			+ "t41.*,"
			+ "t16.유효서비스시구간 ,"
			+ "tout.카드SMS수신거부여부 ,"	// 거부자 수신거부 적용 판단자료
			+ " t26.배치대상고유번호 , t26.입력소스구분, t26.치환변수값 " + 
			"   from INST1.TSCBZSU41 t41 "
			+ " left join INST1.TSCBZSU16 t16 on t41.그룹회사코드 = t16.그룹회사코드 and t41.업무식별자 = t16.업무식별자 "
			+ " left join INST1.TSCBZSU21 t21 on t41.그룹회사코드 = t21.그룹회사코드 and t41.그룹고유번호  = t21.그룹고유번호 "
			+ " left join INST1.TSCBZSU26 t26 on t21.그룹회사코드 = t26.그룹회사코드 and "
			+ "t21.배치대상고유번호  = t26.배치대상고유번호 "
			+ " left join  CCB000.tsccbem00 tout on t41.고객고유번호 = tout.고객고유번호 "
			+ " and  t41.업무식별자 in ( #DENIALBIZ )"	// 수신거부 적용 설정 업무식별자만 체크.
			+ "where t41.폴링키 = ? and t41.발송상태구분=2  ";
	
	//주의사항 : Batch Mode
	IPCWriter mq = null;
	/**
	 * One message buffer reused for every row; it is blanked with spaces before each row so bytes
	 * from a longer earlier message never trail a shorter one.
	 */
	byte dataQ[] = new byte[20480];
    MSG_FWXHEADER hdr = new MSG_FWXHEADER();
    MSG_FWXREQUEST_BATCH batch = new MSG_FWXREQUEST_BATCH();
    MSG_FWXREQUEST_BATCH_MMS batchMMS = new MSG_FWXREQUEST_BATCH_MMS();

    String TrnCd = "CBZXXXXXXX";
    String sqlUpdatePoll = "";
    // 수신거부 적용 업무식별자
    LinkedHashMap<String, String > mApplyDenialBzCds = new LinkedHashMap<String, String >(1000);
	/**
	 * The same instance is handed to the barcode task in init; doTask rewrites its validSvcTime
	 * and targetMasterID for each row.
	 */
	DB2QTaskSU31.Schedule schedule = new DB2QTaskSU31.Schedule();
	DB2QTaskSU28Barcode taskBarcode = null;
	
	public DB2QTaskSU41Ex(String tag)
	{
		super(tag);
	}

	@Override
	public void init()
	{
		mq = new IPCWriter(getProperty("queue","unknownq"));
		TrnCd = getProperty("trancode","CBZXXXXXXX");
		sqlUpdatePoll = sqlUpdatePoll_CBZ41.replace("#TRNCD", TrnCd);
		
		countFetch = getProperty("countFetch",1);
		// Example: countFetch 50 appends "and rownum <= 50", so one poll claims at most as many
		// rows as doTask reserved queue slots for.
		sqlUpdatePoll += " and rownum <= " + countFetch;
		moduleName = TrnCd+"/JDBC41";
		
		//수신거부 적용 업무식별자 property에서 읽음. " , " 구분자
		String appDenials = getProperty("applyDenialBzCd","");
		String denialBiz = ""; 
		if(!appDenials.equals(""))
		{
			// Example: " A1, ,B2" yields 'A1','B2'; tokens that trim to nothing are dropped, so no
			// empty quotes enter the IN list.
			StringTokenizer tknzr = new StringTokenizer(appDenials, ",");
			while(tknzr.hasMoreTokens())
			{
				String tok = tknzr.nextToken();
				tok = tok.trim();
				if(tok.length() > 0)
				{
					if(denialBiz.length() >0)
					{
						denialBiz += ",";
					}
					denialBiz += "'"+tok+"'";
				}
			}
			sqlSelectPolledWithDenial = sqlSelectPolledWithDenial.replace("#DENIALBIZ", denialBiz);
		}

		else
		{
			// Without the property, the placeholder gets a single literal so the IN clause still
			// has one element.
			sqlSelectPolledWithDenial = sqlSelectPolledWithDenial.replace("#DENIALBIZ", "'XXXXXXXXXX'");
		}
		// The barcode helper is built with this task's config tag and the schedule field.
		taskBarcode = new DB2QTaskSU28Barcode(this.getConfigTag(),schedule);
		taskBarcode.init();

		INFO("수신거부적용( " + appDenials + ") SQL:" + sqlSelectPolledWithDenial);
	}

	@Override
	public void close()
	{
	}

	@Override
	public int doTask()
	{
		// -1 and -16 are treated as a queue timeout and reported as 0, an idle poll rather than a
		// failure; other negatives are returned to the caller.
		int r = mq.open( mq.getTimeout());
		if(r == -1 || r == -16)
		{
			TRACE( " 대상 큐 타임아웃." + mq.getName() +" E=" + r);
			return 0;
		}
		if(r < 0)
		{
			TRACE( " 대상 큐를 열  수 없습니다." + mq.getName() +" E=" + r);
			return r;
		}
		mq.touch();

		// 5: 이전 쓰기 트랜잭션이 남아있는 상태
		if(mq.stat() == 5 )
		{
			mq.writeRollbackAll();
			TRACE( " 대상 큐 잔류 트랜잭션을 롤백합니다." + mq.getName() +" E=" + r);
		}

		if(mq.counterPartIsAlive() == false )
		{
			TRACE( " 대상 큐가 활성화되어 있지 않습니다." + mq.getName() );
			mq.close();
			return 0;
		}
		
		// Reserves room for countFetch messages before any row is claimed; if fewer slots come
		// back, the poll is skipped, because every claimed row must have a slot to be written at
		// its index.
		r = mq.writeWait4N(countFetch,mq.getTimeout());
		if(r == -1 )
		{
			TRACE( " 대상 큐에 트랜잭션을 시작할 수 없습니다." +  mq.getName() +" E=" + r);
			mq.close();
			return 0;
		}
		
		if(r < 0 )
		{
			TRACE( " 대상 큐에 트랜잭션을 시작할 수 없습니다." +  mq.getName() +" E=" + r);
			mq.close();
			return r;
		}
		
		if(r < countFetch && countFetch > 0)
		{
			TRACE( " 대상 큐에 쓰기 버퍼가 부족합니다." +  mq.getName() +" E=" + r);
			mq.close();
			return 0;
		}

		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		if(sqlUpdatePoll.equals(""))
		{
			FATAL("작업설정정보오류."+ this.getConfigTag());
			return -1;
		}
		
		try
		{
			conn = SMSConnectionFactory.getConnectionEx();
			// Autocommit is off so the claim, the registration batch and the delete commit or roll
			// back as one unit, together with the queue.
			conn.setAutoCommit(false);

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlSelectPollKey);
			// If the sequence returns no row, the key stays -1 and the update tags the claimed
			// rows with -1.
			long pollkey = -1;
			if(rs.next()) 
			{
				pollkey = rs.getLong(1);
			}
			rs.close();
			rs = null;
			stmt.close();
			stmt = null;
			
			pstmt = conn.prepareStatement(sqlUpdatePoll);
			pstmt.setLong(1,pollkey);
			int upCnt = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			
			// No row was claimed: conn is nulled after closing so the finally block skips its
			// rollback.
			if(upCnt <=0)
			{
				TRACE("발송할 데이터가 없습니다.");
				mq.close();
				conn.close();
				conn = null;
			
				return 0;
			}

			TRACE("발송할 데이터("+upCnt+") 검출.");
			
			pstmt = conn.prepareStatement(sqlSelectPolledWithDenial);
			pstmt.setLong(1,pollkey);

			rs = pstmt.executeQuery();
			int selCnt = 0;

			cstmt = conn.prepareCall( sqlCallMoPreAccept );
			int rgstCnt = 0;
			boolean wStat = true;
			int rowIdx  = 0;

			while(rs.next())
			{
				Arrays.fill(dataQ, (byte)(' '));
				// A fresh header for each row keeps an error code such as DN from carrying over to
				// the next message.
				hdr = new MSG_FWXHEADER();
				selCnt++;
				String mtype = nvl(rs.getString("메시지구분"));
				String tcode = nvl(rs.getString("거래구분")); 
				// Rows without a service window fall back to the 090000200000 default before the
				// schedule normalizes it; the normalized value becomes the message's valid time.
				schedule.validSvcTime = nvl(rs.getString("유효서비스시구간"),"090000200000");
				schedule.normalize();
				
				// A customer who refused card SMS is still queued and registered, marked DN.
				if("Y".equals(nvl(rs.getString("카드SMS수신거부여부")))) hdr.setErrCd("DN");
				//분리,장문 mms
				if(
						tcode.equals("CBZ9999988")  && 
								(mtype.equals("LM") || mtype.equals("MM"))  
				)
				{
					// Long or multipart MMS rows of transaction CBZ9999988 go out as F_REQ_BTMT
					// with the MSG_FWXREQUEST_BATCH_MMS body layout.
					hdr.setFTrnCd("F_REQ_BTMT");
					hdr.setYmdHmsCrt( TimeTool.ymdhms());
					hdr.setTrnCd(tcode);
					hdr.setSeqLocal( nvl(rs.getString("발송서버접수식별자S")));
					
					batchMMS.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
					batchMMS.setSendSevrRceptIdnfr( nvl(rs.getString("발송서버접수식별자S")));
					batchMMS.setBzIdnfr(nvl(rs.getString("업무식별자")));
					// Two trailing spaces guarantee at least two characters, so substring(0,2)
					// cannot throw; "A" yields "A ", and a longer identifier keeps its first two
					// characters.
					batchMMS.setBzChlCd((nvl(rs.getString("업무식별자") , "  ") + "  ").substring(0,2));
					batchMMS.setMsgDstCd( nvl(rs.getString("메시지구분")));
					batchMMS.setTrnYms(nvl(rs.getString("예약일시")));
					batchMMS.setRcptYms(nvl(rs.getString("접수일시")));
					batchMMS.setValdYms(schedule.validSvcTime);
					batchMMS.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
					batchMMS.setBzSbDstCd(nvl(rs.getString("업무내구분")));
					batchMMS.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
					batchMMS.setPriOrdr(nvl(rs.getString("발송우선순위구분"),"S").substring(0,1));
					batchMMS.setMgtBrncd(nvl(rs.getString("관리부점코드")));
					batchMMS.setSendBrncd(nvl(rs.getString("발송부점코드")));
					batchMMS.setCustDstCd(nvl(rs.getString("고객구분")));
					batchMMS.setCuniqNo(nvl(rs.getString("고객고유번호")));
					batchMMS.setCustIdnfr(nvl(rs.getString("고객식별자")));
					batchMMS.setCustMgtNo(nvl(rs.getString("고객관리번호")));
					batchMMS.setCustnm(nvl(rs.getString("고객명")));
					batchMMS.setCphnNo(nvl(rs.getString("휴대폰번호")));
					batchMMS.setAcNo(nvl(rs.getString("계좌번호")));
					batchMMS.setCardNo(nvl(rs.getString("카드번호")));
					batchMMS.setSndrTelno(nvl(rs.getString("발신처전화번호")));
					batchMMS.setRplyTelno(nvl(rs.getString("회신처전화번호")));
					batchMMS.setSendEmpid(nvl(rs.getString("발송직원번호")));
					batchMMS.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
					batchMMS.setTrnCd(nvl(rs.getString("거래구분")));
					batchMMS.setMsgCtnt(nvl(rs.getString("메시지내용")));
					batchMMS.setInptMsg(nvl(rs.getString("MMS메시지내용")));

					// Only rows whose batch target input source is B get a barcode; all others are
					// sent with no attached file.
					if(nvl(rs.getString("입력소스구분")).equals("B"))
					{
						//입력변수Hashtable만들기
						batchMMS.setMMSFile1("");
						schedule.targetMasterID = rs.getLong("배치대상고유번호");
						String vars = nvl(rs.getString("치환변수값"));
						Hashtable<String, String> ht = new Hashtable<String, String>(10);
						
						// Name-value pairs are gathered from both the batch substitution values
						// and the row's MMS content into one table.
						CVSTool.parseNVPairs(vars,ht);
						CVSTool.parseNVPairs(batchMMS.getInptMsg(),ht);
						
						String spec = nvl(ht.get("$바코드규격"),"CODE128");
						String serial = ht.get("$바코드일련번호");
						if(serial == null)
						{
							serial = ht.get("$변수1");
						}
						if(serial == null)
						{
							serial = "";
						}
						String imageYn = nvl(ht.get("$바코드첨부여부"),"Y");

						// The resolved spec, serial (falling back from $바코드일련번호 to $변수1, then to
						// empty) and attachment flag are appended as pipe-separated pairs, so the
						// receiver sees the values actually used.
						batchMMS.setInptMsg(
								batchMMS.getInptMsg()+
									"|$바코드규격=" + spec + 
									"|$바코드일련번호=" + serial +
									"|$바코드첨부여부=" + imageYn
									);
						
						//MM의 경우 로컬에서 이미지를 만들어 올려놓는다.
						//MMS file path 조립한다.
						if(imageYn.equals("Y") && serial.equals(""))
						{
							// An attachment is wanted but no serial exists, so no image is made
							// and the message is still queued with code BC and no file; this code,
							// like BI and BU, overwrites a DN set earlier.
							hdr.setErrCd("BC");
						}
						else
						{
							// The path is the first eight characters of the timestamp, then C_
							// plus the batch target id, then serial.jpg, relative to the barcode
							// base folder; the same relative path serves creation, upload and the
							// file name sent.
							String relativepath = TimeTool.ymdhms().substring(0,8)+File.separator + 
									"C_"+nvl(rs.getString("배치대상고유번호")) + File.separator + 
									serial + ".jpg";
							//barcodePath가 기본폴더다. 그 하부로.
							if(taskBarcode.createBarcode(spec, serial, relativepath) < 0)
							{
								hdr.setErrCd("BI"); // Barcode Image failure 
							}
							else
							{
								//파일 업로드
								if(taskBarcode.uploadFile(relativepath) <0)
								{
									hdr.setErrCd("BU"); // Barcode Upload  failure 
								}
								else
								{
									//조립하는데  local화일 path를 넣는다.
									batchMMS.setMMSFile1(new File(taskBarcode.barcodePath,relativepath).getPath());
								}
							}
						}
					}
					else
					{
						batchMMS.setMMSFile1("");
					}
					
					// The header's content length counts the body only, while tot covers header
					// plus body as laid out in dataQ, with the body starting at offset
					// hdr.getSize().
					int tot = hdr.getSize()+batchMMS.getSize();
					hdr.setCtntLen(""+batchMMS.getSize());
					hdr.toMessage(dataQ, 0);
					batchMMS.toMessage(dataQ, hdr.getSize());
					
					// Writes into the reserved slot numbered rowIdx; a failure stops the loop, and
					// wStat false later rolls back both the queue and the database.
					int wr = mq.writeMarkAt(1,dataQ, 0, tot,rowIdx); 
					
					if(wr < 0)
					{
						FATAL("큐["+ mq.getName() +"]에 쓰기 실패("+wr+")");
						wStat = false;
						break;
					}

					cstmt.setString(1, "param1");
					cstmt.setString(2, "param1");
					// The body bytes are decoded with the platform default charset for the
					// registration call; every queued row joins one batch that runs after the
					// loop.
					cstmt.setString(3, new String(dataQ,hdr.getSize(),batchMMS.getSize()));
					cstmt.addBatch();	
					rgstCnt++;
				}
				//단문 SMS
				else if(
						tcode.equals("CBZ9999987")  && 
							mtype.equals("SM")
							  
				)
				{
					// Short SMS rows of CBZ9999987 use F_REQ_BTCT with the MSG_FWXREQUEST_BATCH
					// body; here the message text goes into the input message field and no file is
					// attached.
					hdr.setFTrnCd("F_REQ_BTCT");
					hdr.setYmdHmsCrt( TimeTool.ymdhms());
					hdr.setTrnCd(tcode);

					hdr.setSeqLocal( nvl(rs.getString("발송서버접수식별자S")));
					
					batch.setGroupCoCd(nvl(rs.getString("그룹회사코드")));
					batch.setSendSevrRceptIdnfr( nvl(rs.getString("발송서버접수식별자S")));
					batch.setBzIdnfr(nvl(rs.getString("업무식별자")));
					batch.setBzChlCd((nvl(rs.getString("업무식별자") , "  ") + "  ").substring(0,2));
					batch.setMsgDstCd( nvl(rs.getString("메시지구분")));
					batch.setTrnYms(nvl(rs.getString("예약일시")));
					batch.setRcptYms(nvl(rs.getString("접수일시")));
					batch.setValdYms(schedule.validSvcTime);
					batch.setSendPshistIdnfr(nvl(rs.getString("발송이력식별자")));
					batch.setBzSbDstCd(nvl(rs.getString("업무내구분")));
					batch.setGrpIdnfr(nvl(rs.getString("그룹고유번호")));
					batch.setPriOrdr(nvl(rs.getString("발송우선순위구분"),"S").substring(0,1));
					batch.setMgtBrncd(nvl(rs.getString("관리부점코드")));
					batch.setSendBrncd(nvl(rs.getString("발송부점코드")));
					batch.setCustDstCd(nvl(rs.getString("고객구분")));
					batch.setCuniqNo(nvl(rs.getString("고객고유번호")));
					batch.setCustIdnfr(nvl(rs.getString("고객식별자")));
					batch.setCustMgtNo(nvl(rs.getString("고객관리번호")));
					batch.setCustnm(nvl(rs.getString("고객명")));
					batch.setCphnNo(nvl(rs.getString("휴대폰번호")));
					batch.setAcNo(nvl(rs.getString("계좌번호")));
					batch.setCardNo(nvl(rs.getString("카드번호")));
					batch.setSndrTelno(nvl(rs.getString("발신처전화번호")));
					batch.setRplyTelno(nvl(rs.getString("회신처전화번호")));
					batch.setSendEmpid(nvl(rs.getString("발송직원번호")));
					batch.setSpcfSndCtrct(nvl(rs.getString("지정발송계약식별자")));
					batch.setTrnCd(nvl(rs.getString("거래구분")));
					batch.setInptMsg(nvl(rs.getString("메시지내용")));

					int tot = hdr.getSize()+batch.getSize();
					hdr.setCtntLen(""+batch.getSize());
					hdr.toMessage(dataQ, 0);
					batch.toMessage(dataQ, hdr.getSize());
					
					int wr = mq.writeMarkAt(1,dataQ, 0, tot,rowIdx); 
					
					if(wr < 0)
					{
						FATAL("큐["+ mq.getName() +"]에 쓰기 실패("+wr+")");
						wStat = false;
						break;
					}

					cstmt.setString(1, "param1");
					cstmt.setString(2, "param1");
					cstmt.setString(3, new String(dataQ,hdr.getSize(),batch.getSize()));
					cstmt.addBatch();	
					rgstCnt++;
				}
				else
				{
					//그냥로깅하고 마친다.
					ERROR("지원하지 않는 입력데이터 " + tcode + ", "+
							mtype + ":" + 
							nvl(rs.getString("발송서버접수식별자S"))
		 				);
				}
				// Advances for every fetched row, unsupported ones included, so a row's slot index
				// equals its position in the result set.
				rowIdx++;
			} //while of just formed rs
			
			rs.close();
			rs = null;
			// executeBatch is skipped when no row was registered.
			if(rgstCnt > 0)		cstmt.executeBatch();
			cstmt.close();
			cstmt = null;
			pstmt.close();
			pstmt = null;
			
			// Deletes the claimed rows even after a failed queue write; the rollback below then
			// restores them along with their status 1.
			pstmt = conn.prepareStatement(sqlDeletePolled);
			pstmt.setLong(1,pollkey);
			upCnt = pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;

			// The queue commit precedes the database commit; on failure both roll back and -1 is
			// returned, otherwise the deleted row count is returned.
			if(wStat)
			{
				mq.writeCommitAll();
				conn.commit();
			}
			else
			{
				mq.writeRollbackAll();
				conn.rollback();
				upCnt = -1;
			}
			
			mq.close();
			conn.close();
			// Nulling conn tells the finally block that the transaction is finished.
			conn = null;
			
			return upCnt;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			ERROR(sqlSelectPolledWithDenial);
			// A null connection means no database work began, so only the queue transaction is
			// undone here; otherwise the finally block undoes both.
			if(conn == null)
			{
				mq.writeRollbackAll();
				mq.close();
			}
		}
		finally
		{
			if(pstmt != null)
			{
				try
				{
					pstmt.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				pstmt = null;
			}

			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				stmt = null;
			}
			
			if(cstmt != null)
			{
				try
				{
					cstmt.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				cstmt = null;
			}

			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				rs = null;
			}
			
			// An open connection remains here only after an exception, so the queue and the
			// database are both rolled back before closing.
			if(conn != null )
			{
				try
				{
					mq.writeRollbackAll();
					mq.close();
					conn.rollback();
					conn.close();
				}
				catch (SQLException e1)
				{
					e1.printStackTrace();
				}
				conn = null;
			}
		}
		
		// Reached only after a caught SQLException.
		return -1;
	}

	@Override
	public int idle(long t)
	{
		return 0;
	}

}
