/*
 * Generates a barcode image for each INST1.TSCBZSU28 row of one batch target and uploads each
 * image to a remote file server over a plain socket. init must run first: it reads the properties
 * and loads the barcode license. doTask then walks the selected rows, parses each row's 치환변수값 into
 * name/value pairs, and hands the $변수1 value to createBarcode and then uploadFile. Along the way
 * it stamps a polling time on the matching TSCBZSU26 row. At the end it sets that row's 처리상태구분 to
 * 'J'.
 */
package com.rentavo.m1.frwx.task;

import com.aspose.barcode.BarCodeBuilder;
import com.aspose.barcode.Caption;
import com.aspose.barcode.License;
import com.rentavo.m1.util.CVSTool;
import com.rentavo.m1.util.TimeTool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class DB2QTaskSU28Barcode extends AbstractTask {
	String procName = "";
	int posToks [] = new int [6];
	int countFetch = 1;
	
	/**
	 * One builder is shared by every createBarcode call, and each call overwrites its symbology,
	 * text and caption before saving.
	 */
	BarCodeBuilder bb = new BarCodeBuilder();	
	
	String barcodeSpec = "CODE128";
	String barcodeCaption = "KB카드 쿠폰";
	public String barcodePath = ".";

	String remoteHost = "127.0.0.1";
	int remotePort = 8080;
	String rootTarget = "/unknown";
	
	/**
	 * Bind 1 is schedule.targetMasterID, and all columns are returned because doTask reads 치환변수값,
	 * 배치대상고유번호 and 대상자고유번호 by name.
	 */
	final String sqlSelectPolledNoDenial = 
			"select  /*+index(TSCBZSU28 XSCBZSU28A01)*/ t28.* " + 
					" from INST1.TSCBZSU28 t28" +
					" where  t28.배치대상고유번호 = ?  " 	// bind 1 for look-up index 
					;
	
    final String sqlUpdateFinish = 
    		"update INST1.TSCBZSU26 set 처리상태구분 = 'J' " +
    				" where 그룹회사코드='KB0' " + 
    				"   and 배치대상고유번호 = ? " // 1:targetMasterID
    				;
	 
	/**
	 * Stamps the current time into 치환변수값, only while 처리상태구분 is 'H'. A null value becomes
	 * '$폴링시각=<now>', 'A=1' becomes 'A=1|$폴링시각=<now>', and an existing '$폴링시각=...' entry is
	 * replaced up to the next '|'.
	 */
	final String sqlUpdateGroupStat = "update INST1.TSCBZSU26 set"+
			"  치환변수값  = decode( "+
			"REGEXP_SUBSTR(치환변수값" + ",'\\$폴링시각=[^|]*'), " +
			" null, decode(치환변수값,null,'',치환변수값 || '|') || '$폴링시각=' || to_char(sysdate,'yyyymmddHH24MISS') " +
			" , REGEXP_REPLACE(치환변수값" + ",'\\$폴링시각=[^|]*', " +
			"'$폴링시각=' || to_char(sysdate,'yyyymmddHH24MISS') ) )" +
			"  where 그룹회사코드='KB0' and 처리상태구분='H' " +				
			" and 배치대상고유번호 = ? "
			;

	/**
	 * Supplies groupName and targetMasterID, so it must be non-null before init.
	 */
	DB2QTaskSU31.Schedule schedule = null;
	
	public DB2QTaskSU28Barcode(String tag, DB2QTaskSU31.Schedule schdl) {
		super(tag);
		this.schedule = schdl;
	}

	@Override
	public void init() {
		moduleName = schedule.groupName + "(" + schedule.targetMasterID + ")";

		String barcodeLicenseFile = getProperty("barcodeLicenseFile","license.lic");
		barcodeSpec = getProperty("barcodeSpec", barcodeSpec);
		barcodeCaption = getProperty("barcodeCaption", barcodeCaption);

		barcodePath = getProperty("barcodePath", barcodePath);

		remoteHost = getProperty("remoteHost", remoteHost);
		// Uses the int-default overload of getProperty.
		remotePort = getProperty("remotePort", remotePort);
		rootTarget = getProperty("rootTarget", rootTarget);

		License license = new com.aspose.barcode.License();
		license.setLicense(barcodeLicenseFile);
	}

	@Override
	public void close() {
		
	}
	
	
	
	/**
	 * 메인 작업 수행 프로시져
	 * sqlSelectPolledNoDenial 쿼리를 수행하여 결과셋을 돌면서 바코드를 생성하고 업로드한다. 
	 * 작업중에 SQL 예외시 0 을 반환한다.
	 * 
	 * @return  정상 종료 시 -300, SQL 예외 발생 시에는 0
	 * 
	 */
	@Override
	public int  doTask() {
		Connection conn = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmtStat = null;
		ResultSet rs = null;
		int retVal = 0;
		
		INFO("바코드 처리 시작 배치대상=" + schedule.targetMasterID);

		
		try {
			conn = getConnection();
			// Updates only become durable at the explicit commit calls, and the finally block
			// rolls back anything done after the last commit.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sqlSelectPolledNoDenial);
			pstmt.setLong(1, schedule.targetMasterID );
			rs = pstmt.executeQuery();
			long rowIdx = 0;
			long barCnt = 0;
			long uploadCnt = 0;
			
			// 치환변수값 -> 변수1  일련번호문자
			Hashtable<String,String> dic = new Hashtable<String,String>();			
			
			rowIdx = 0;
			while ( rs.next() ) {
				// The map is cleared for each row so keys from a previous row never leak into this
				// one.
				dic.clear();
				String vars = rs.getString("치환변수값");
				CVSTool.parseNVPairs(vars, dic);
				String serial =  dic.get("$변수1" );
				// Rows without $변수1 are skipped but still counted in rowIdx.
				if(serial != null) {
					// The date folder is the first eight characters of TimeTool.ymdhms(). For
					// target 77 and serial 123 this gives <date>/C_77/123.jpg, and the same
					// relative path is reused under rootTarget on the remote side.
					String relativepath = TimeTool.ymdhms().substring(0,8)+File.separator+"C_"+schedule.targetMasterID+File.separator + serial + ".jpg";
					String fpath = new File(barcodePath, relativepath).getPath();
					createBarcode(barcodeSpec, barcodeCaption, serial, fpath); barCnt++;						
					if( uploadFile(relativepath, barcodePath, remoteHost, remotePort, rootTarget) >= 0) {
						uploadCnt ++;
						// Checked only after a successful upload, so a stamp and commit happen
						// when row index 0, 500, 1000 and so on uploads.
						if(rowIdx % 500 == 0){
							// 치환변수값에 '폴링시각=' 값을 넣어서 업데이트
							INFO("바코드 " + (rowIdx+1) +"건 처리 배치대상고유번호( " + schedule.targetMasterID + ")");
							pstmtStat = conn.prepareStatement(sqlUpdateGroupStat);
							pstmtStat.setLong(1, schedule.targetMasterID);
							// Zero updated rows means the row is no longer in state 'H'.
							if(pstmtStat.executeUpdate() <= 0){
								ERROR(" 대상 식별자의 상태가 변경되었습니다.(두개이상의 작업 기동. 점검 요) ");
							}
							pstmtStat.close();
							pstmtStat = null;
					
							conn.commit();
						}
					}else {
						ERROR("바코드 업로드 오류 배치대상/대상자=" + rs.getLong("배치대상고유번호")+"/"  + rs.getLong("대상자고유번호") ) ;
					}
				}
				rowIdx++;
			}
			INFO("바코드 " + barCnt + "/" + rowIdx + "건 처리 배치대상고유번호( " + schedule.targetMasterID + ")");


			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			
			// 치환변수값에 '폴링시각=' 값을 넣어서 업데이트
			pstmtStat = conn.prepareStatement(sqlUpdateGroupStat);
			pstmtStat.setLong(1, schedule.targetMasterID); //-- bind 1 : 배치대상 고유번호
			if(pstmtStat.executeUpdate() <= 0){
				ERROR(" 대상 식별자의 상태가 변경되었습니다.0.(두개이상의 작업 기동. 점검 요) ");
			}
			pstmtStat.close();
			pstmtStat = null;
			
			conn.commit();

			// 처리 종료 상태로 업데이트 
			pstmt = conn.prepareStatement(sqlUpdateFinish);				
			pstmt.setLong(1, schedule.targetMasterID); //-- bind 1 : 배치대상 고유번호				
			if(pstmt.executeUpdate() <= 0){
				ERROR(" 대상 식별자의 상태가 변경되었습니다.1.(두개이상의 작업 기동. 점검 요) ");
			}
			pstmt.close(); pstmt = null;
			

			// 처리 결과 커밋
			conn.commit();					

			conn.close();
			conn = null;
			// -300 is set only after both commits and the connection close have succeeded.
			retVal = -300;
		} catch (SQLException e) {
			// Only SQLException is caught here, and it yields 0.
			e.printStackTrace();
			retVal = 0;
		}
		finally
		{
			if(pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}  
				pstmt = null; 
			}
			
			if(pstmtStat != null) {
				try {
					pstmtStat.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}  
				pstmtStat = null; 
			}
			if(stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}  
				stmt = null; 
			}
			if(rs != null) {
				try {
					rs.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}  
				rs = null; 
			}					
			
			// conn is still non-null only when the try block did not finish, so the rollback drops
			// updates made after the last commit.
			if(conn != null) {
				try {
					conn.rollback(); 
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}  
				conn = null; 
			}					
		}
		return retVal;
	}

	@Override
	public int idle(long t) {
		return 0;
	}


	/**
	 * 바코드 생성
	 * @param barcodeSpec - launch config 에서 읽은 코드타입 
	 * @param barcodeCaption - launch config 에서 읽음
	 * @param serial - Code 128 or EAN (data)
	 * @param imagepath - 저장할 경로명
	 * @return 0
	 * 
	 */
	public int createBarcode(String barcodeSpec, String barcodeCaption, String serial, String imagepath) {
		// 심볼로지 코드값: EAN13 이면 16, 그 외에는 4
		bb.setSymbology(barcodeSpec.equals("EAN13")?16L:4L);
		bb.setCodeText(serial);
		bb.setCaptionAbove(new Caption(barcodeCaption));
		
		// Parent folders are created because the date and C_<id> folders may not exist yet.
		File f = new File(imagepath); 
		if(!f.getParentFile().exists())
			f.getParentFile().mkdirs();
		bb.save(imagepath);
		
		return 0;
	}
	
	public int createBarcode(String barcodeSpec, String serial, String relativepath) {
		File f = new File(barcodePath, relativepath);
				
		// Resolves the path under barcodePath and uses the configured caption.
		return createBarcode(barcodeSpec, barcodeCaption, serial, f.getPath());
	}
	
	public int uploadFile(String relativepath) {
		// Uses the configured local root, host, port and remote root.
		return uploadFile(relativepath,barcodePath,remoteHost,remotePort,rootTarget);		
	}

	/**
	 * Returns 0 on success, -1 for a missing file or SocketException, and -2 for other
	 * IOExceptions or an unreadable reply map; doTask counts any value >= 0 as uploaded.
	 */
	public int uploadFile(String relativepath, String rootLocal, String host, int port, String rootTarget) {
		int fileCommand = 9;
		int rBytes = 0;
		
		
		Socket sock = new Socket();

		
		try {
			// The early return still passes through finally, so the unconnected socket is closed.
			File f = new File(rootLocal, relativepath);
			if(!f.exists()) {
				ERROR("파일이 존재하지 않습니다."+f.getPath() );
				return -1;
			}
			long fsz = f.length();
			long totSend = 0;
			byte[] rbuf = new byte[1024]; 
			
			//부가 정보 송수신
			sock.setSoTimeout(60000);
			sock.connect(new InetSocketAddress(host, port));

			// Each header is ten ASCII digits, right-aligned and zero-padded, so a 345-byte
			// command is sent as "0000000345".
			byte[] headBytes = new byte[10];
			
			Arrays.fill(headBytes, (byte) 0x30);
			
			DataInputStream m_in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
	        DataOutputStream m_out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));			
			// 부가 정보 송신
			// + 명령
			HashMap<String, Object> command = new HashMap<String, Object>();
			command.put("OBJ_FILE", "");
			command.put("MOD_FILE", false);
			// The keys and this value are sent as they stand. The receiving server interprets
			// them.
			command.put("CMD_FILE", 9 );
			command.put("SRC_FILE", f.getPath());
			command.put("TAR_FILE", new File(rootTarget, relativepath).getPath());

			// 명령 맵을 Java 직렬화한 바이트
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The command map is Java-serialized, so the receiver must deserialize it as a
			// HashMap.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(command);
			oos.close();
			byte[] objbytes = bos.toByteArray();
			
			// + 헤더 전송
			byte[] lenbytes = ("" + objbytes.length).getBytes();
			System.arraycopy(lenbytes, 0, headBytes, headBytes.length - lenbytes.length, lenbytes.length);
			m_out.write(headBytes);
			// + 명령 전송
			m_out.write(objbytes);
			
			// 파일 크기 헤더 전송
			rBytes = 0;	
			// The header is refilled before reuse. Otherwise a file size of 12 copied over
			// "0000000345" would give "0000000312".
			Arrays.fill(headBytes, (byte) 0x30);
			lenbytes = ("" + fsz).getBytes();
			System.arraycopy(lenbytes, 0, headBytes, headBytes.length - lenbytes.length, lenbytes.length);
			m_out.write(headBytes);

			totSend = 0;

			FileInputStream fin = new FileInputStream(f);
			// The loop stops once fsz bytes are sent or the file ends early.
			while(totSend < fsz){
				if((rBytes = fin.read(rbuf)) <= 0) break;
				m_out.write(rbuf,0,rBytes); totSend += rBytes;
			}
			fin.close();
			TRACE("send file "+totSend + " bytes:" + relativepath);			
			// The stream is buffered, so it must be flushed before the reply is read or the server
			// may never receive the data.
			m_out.flush();

			// 응답 헤더 및 응답 명령 수신
			m_in.readFully(headBytes);
			// The reply uses the same framing: a ten-digit length header followed by a serialized
			// map.
			byte[] bytes_command = new byte[Integer.parseInt(new String(headBytes))];
			m_in.readFully(bytes_command);
            HashMap<String, Object> ret_command = (HashMap<String, Object>) new ObjectInputStream(new ByteArrayInputStream(bytes_command)).readObject();
            
            for (Iterator<Map.Entry<String, Object>> itr = ret_command.entrySet().iterator(); itr.hasNext();)
            {
                    Map.Entry<String, Object> entry = itr.next();
                    // Reply entries are only printed, so their content does not affect the return
                    // value.
                    System.out.println( entry.getKey() + "=" + entry.getValue());
            }
		    
			m_out.close();
			
		    return 0;
		} catch (SocketException e) {
			return -1;
		} catch (IOException | ClassNotFoundException e) {
			return -2;
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}

		
	}
}
