import com.markany.fps.maprestreambase64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class samplemail {
	
	public static void main(String[] args) {
		
		OutputStream out = null; 
        maprestreambase64 test = new maprestreambase64();
		
		String strCurDir = new String();

        try  
        {  
           //현재 디렉터리  
           File dir1 = new File (".");  
           strCurDir = dir1.getCanonicalPath();      
        }  
        catch (Exception e)  
        {  
        }
        // 분할 셀 갯수
  		int iCellBlockCount = 16;
    	// 분할 셀 열
    	int iCellBlockRow = 1;
    	// If the canonical path lookup fails, strCurDir stays empty, so these paths become
    	// "/org/..." and "/result/..." from the filesystem root.
    	String strHtmlFilePath = strCurDir+"/org/mail_2.html";
    	     	
    	String strResultFilePath = strCurDir+"/result/mail_meta_data.html";
    	// 인쇄시 생기는 데이타 폴더이름
    	String strMailDataFileName = "Mail_Data";
    	
        // 서버아이피
    	String strHtmlIp = new String("127.0.0.1");
    	// 서버포트
    	int iHtmlPort = 18000;
    	// 기능 구분 모드
    	String strFunctionGubun = new String("MA");
    	// 분할 그룹
    	String strScope = new String("4");
    	// width, height 기반 수정 메타 데이타 생성
    	String strWidthHeight = new String("1");
    	// 문서 및 인쇄 데이타 생성 루트 폴더
    	String strFolder = iCellBlockCount + "^" + iCellBlockRow + "^" + "0" + "^" + strMailDataFileName;
    	// 에러 로그 위치
    	String strErrorFilePath = new String("");
    	// 인쇄 카운트
    	String strPrintCount = new String("5");

    	// 워터 마크 이미지
    	String strWmImagePath = new String("MarkAnyWaterMark.bmp");
    	// 워터마크 시작 X 위치
    	String strWmPosStartX = new String("160");
    	// 워터마크 시작 Y 위치
    	String strWmPosStartY = new String("250");
    	// 워터마크 끝 X 위치
    	String strWmPosEndX = new String("0");
    	// 워터마크 끝 Y 위치
    	String strWmPosEndY = new String("260");
    	// 워터마크 효과 16 진석 문자열. 
    	// 11 자리 ,수평 10진수 ,수직 10진수 ,위치=위/왼쪽:1, 아래/오른쪽:2 ,투명=투명:1, 아닌:2 ,비율 10진수
    	String strWmKey = new String("0");
    	
    	// 2D 바코드 X 위치
    	String str2dPosLajerX = new String("100");
    	// 2D 바코드 Y 위치
    	String str2dPosLajerY = new String("270");
    	// 2D 바코드 X 위치
    	String str2dPosInkX = new String("0");
    	// 2D 바코드 Y 위치
    	String str2dPosInkY = new String("0");
    	
    		File fileHtml = new File(strHtmlFilePath);
    		long lHtmlFileSize = fileHtml.length();
    		String strHtmlFileLength = String.valueOf(lHtmlFileSize);
    		// A missing file reports length 0 and gives an empty buffer. A length above
    		// Integer.MAX_VALUE makes parseInt throw here.
    		int iHtmlFileSize = Integer.parseInt(strHtmlFileLength);
    		
    		byte[] byteReadFileData = new byte[iHtmlFileSize];
    		int iRead = 0;
    		
    		try
    		{
    			// One read call fills the buffer. iRead is only printed, and the full
    			// iHtmlFileSize is passed on either way.
    			BufferedInputStream fin = new BufferedInputStream(new FileInputStream(fileHtml));		
    			//전체 문자열을 읽음
    			iRead = fin.read(byteReadFileData, 0, iHtmlFileSize);
    			System.out.println("iRead = " + iRead);
    			fin.close();
    			
    		}
    		catch(Exception e)
    		{
    			System.out.println("FAIL : " + e);
    			return;
    		}
    		
    		long beforetime = System.currentTimeMillis();
    		// strFolder here is "16^1^0^Mail_Data": cell count, cell row, a fixed 0, and the data
    		// folder name, joined by '^'.
    		String strMaPrestreamReturn = new String(test.strMaPrestreamWmByte(strHtmlIp, iHtmlPort, strFunctionGubun, strScope, strWidthHeight, strPrintCount, strFolder, byteReadFileData, iHtmlFileSize, strErrorFilePath, strWmImagePath, strWmPosStartX, strWmPosStartY, strWmPosEndX, strWmPosEndY, strWmKey, str2dPosLajerX, str2dPosLajerY, str2dPosInkX, str2dPosInkY ));
    		
    		long aftertime = System.currentTimeMillis();
    		DecimalFormat formatter = new DecimalFormat("0.00");
    	   	/*
    		 *  컴퓨터 시스템의 ms를 소수점단위로 바꾸려면 
    		 * 컴퓨터 시스템의 ms에 =0.001을 곱해주면 된다. 
    		 * 컴퓨터 시스템의 1 초는 1000 ms이므로 결과값은 초단위가 된다. 
    		 */
    		double d = (aftertime-beforetime)*0.001;
    		// For example, 1234 ms becomes 1.234 and prints as "1.23".
    		System.out.println("걸린시간: "+formatter.format(d)+"초");
    		
    		
    		
    		// The reply starts with a five-digit return code, and 0 means success. A reply shorter
    		// than five characters, or a non-numeric code, throws here.
    		String strRetCode = new String(strMaPrestreamReturn.substring(0, 5));
    		int iRetCode = Integer.parseInt(strRetCode);
    		
    		if(iRetCode == 0)
    		{
    			// The rest of the reply after the code is the metadata that gets written out.
    			String strAMetaData = new String(strMaPrestreamReturn.substring(5));
    			File FileResult = new File(strResultFilePath);
    			// getBytes uses the platform default charset.
    			byte[] byteMailHtml = strAMetaData.getBytes();
    			
    			BufferedOutputStream outs;
    			try 
    			{
    				// This overwrites any existing result file. A write failure is caught and
    				// reported, and "SUCESS" is not printed.
    				outs = new BufferedOutputStream(new FileOutputStream(FileResult));
    				outs.write(byteMailHtml, 0, byteMailHtml.length);
    				outs.close();
    			} 
    			catch (Exception e) 
    			{
    				System.out.println("FAIL : " + e);
    				return;
    				
    			}
    			System.out.println("SUCESS ");
    		}
    		else
    		{
    			System.out.println("FAIL : " + iRetCode);
    		}
		
	}

}
