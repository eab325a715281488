/*
 * Reads a whole HTML file into memory, passes its bytes with fixed watermark and 2D barcode
 * settings to a remote conversion call on the given host and port, and saves the converted text
 * when the call reports success. The reply string carries a five-character result code followed by
 * the converted content. gen2DBarcode returns that code, or -20000 for a local file error. main is
 * a command-line wrapper that prints the code.
 */
package com.rentavo.markany;

import com.markany.fps.maprestreambase64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class EPageSafe {
	/**
	 * The result file is written only when the parsed code is 0. For any other code no file is
	 * written and the code is returned as is.
	 */
	public static int gen2DBarcode( Logger logger, String host, int port , String strHtmlFilePath ,
            String strResultFilePath ) {

	    // -20000 is returned when the input file cannot be read or the result cannot be written.
	    int  iRetCode = -20000;
	    OutputStream out					= null;
	    maprestreambase64 test				= new maprestreambase64();
	    String strMaPrestreamReturn = new String();
	    
	    int   iCellBlockCount			= 16;
	    int   iCellBlockRow				= 1;
	    String   strCellBlockIndex		= "0";
		String strMailDataFileName = "Mail_Data";
	    
		String   strHtmlIp				= host;
	    int      iHtmlPort				= port;
	    String   strFunctionGubun		= new String("MA");
	    String   strScope				= new String("4");
	    String   strWidthHeight			= new String("1");
	    // Gives "16^1^0^Mail_Data".
	    String   strFolder				= iCellBlockCount+ "^" + iCellBlockRow + "^" + strCellBlockIndex + "^" + strMailDataFileName;

		String strErrorFilePath 		= new String("");

	    //--------------------------------------------------------------------------//
	    //워터마크/2D바코드 세팅 start
	    //--------------------------------------------------------------------------//
	    String   strPrintCount			= new String("5");
	    String   strWmImagePath			= new String("MarkAnyWaterMark.bmp");
	    String   strWmPosStartX			= new String("160");
	    String   strWmPosStartY			= new String("250");
	    String   strWmPosEndX			= new String("0");
	    String   strWmPosEndY			= new String("260");
	    String   strWmKey				= new String("0");
	    String   str2dPosLajerX			= new String("100");
	    String   str2dPosLajerY			= new String("270");
	    String   str2dPosInkX			= new String("0");
	    String   str2dPosInkY			= new String("0");
	    //--------------------------------------------------------------------------//
	    //워터마크/2D바코드 세팅 end
	    //--------------------------------------------------------------------------//

	    File fileHtml = new File( strHtmlFilePath );
	    
	    // The whole file is read into one array sized by its length. A length above
	    // Integer.MAX_VALUE throws NumberFormatException here.
	    String   strHtmlFileLength		= String.valueOf(fileHtml.length());
	    int      iHtmlFileSize			= Integer.parseInt(strHtmlFileLength);
	    byte[]   byteReadFileData 		= new byte[iHtmlFileSize];

	    int iRead = 0;
	    int iSumRead = 0;
	    try
	    {
	      BufferedInputStream fin = new BufferedInputStream(new FileInputStream(fileHtml));
	      iRead = fin.read(byteReadFileData, iSumRead, iHtmlFileSize );
	      fin.close();
	    }
	    catch (Exception e)
	    {
	    	logger.error("2D 바코드 변환오류(0)", e);
	      return iRetCode;
	    }

	    // The timing covers only the conversion call, not the file read or the later write.
	    long beforetime = System.currentTimeMillis();
	    //8. 파일 변환하기
	    strMaPrestreamReturn  = new String(test.strMaPrestreamWmByte(strHtmlIp,iHtmlPort,strFunctionGubun,strScope,strWidthHeight,strPrintCount,strFolder,byteReadFileData,iHtmlFileSize,strErrorFilePath,strWmImagePath,strWmPosStartX,strWmPosStartY,strWmPosEndX,strWmPosEndY,strWmKey,str2dPosLajerX,str2dPosLajerY, str2dPosInkX,str2dPosInkY));
	    // Elapsed time in seconds with two decimals. For example, 1234 ms gives "1.23".
	    String seconds = new DecimalFormat("0.00").format( (System.currentTimeMillis()-beforetime)*0.001d );
	    logger.info("2D바코드 변환: "+seconds+"초 input: "+strHtmlFilePath);
	    //9. 결과 문자열 파싱하기 (앞 5자리 결과코드, 나머지 변환 결과)
	    String strRetCode                = new String(strMaPrestreamReturn.substring(0,5));
	    iRetCode = Integer.parseInt(strRetCode);
	    if(iRetCode==0){
	      String   strAMetaData  		= new String(strMaPrestreamReturn.substring(5));
	      File FileResult;
	      byte[]   byteMailHtml;

	      FileResult = new File(strResultFilePath);
	      // getBytes() uses the platform default charset.
	      byteMailHtml = strAMetaData.getBytes();

	      try
	      {
	        // FileOutputStream creates the file or truncates an existing one at this path.
	        BufferedOutputStream outs = new BufferedOutputStream(new FileOutputStream(FileResult));
	        outs.write(byteMailHtml, 0, byteMailHtml.length );
	        outs.close();
	      }
	      catch (Exception e)
	      {
	        logger.error("2D 바코드 변환 오류", e);
	        return -20000;
	      }
	    }else{
	        // Only the input path is logged. The code itself reaches the caller through the
	        // return.
	        logger.error("FAIL 2D바코드 "+strHtmlFilePath);
	    }

		return iRetCode;
	}

	public static void main( String args[] ) {
		
		// Needs host, port, input path and output path.
		if( args.length < 4 ) {
			System.out.println( "USAGE EPageSafe <host> <port> <input html> <output html>" );
			return;
		}
		
		// A non-numeric port makes parseInt throw before any conversion is attempted. Log messages
		// go to the root logger.
		int r = gen2DBarcode(Logger.getRootLogger(), args[0], Integer.parseInt( args[1] ) ,
				args[2] , args[3] );
		
		System.out.println( " RETCODE = "+r); 
		
	}
}
