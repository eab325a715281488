/*
 * Sends monitor alerts as SMS request records written to a file queue. The static block reads the
 * queue name, contract code and service code from class properties and opens the queue. alert
 * passes the monitor's name, address and message with the receiver's address to alertSMS. alertSMS
 * fills a header and a request, packs both into one byte array and writes it to the queue.
 */
package com.rentavo.m1.frwx.monitor.impl;

import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXREQUEST;
import com.rentavo.m1.frwx.monitor.MAlerter;
import com.rentavo.m1.frwx.monitor.MReceiver;
import com.rentavo.m1.frwx.monitor.MqMonitor;
import com.rentavo.m1.frwx.util.SMSSequence;
import com.rentavo.m1.ipc.IPCFileQueue;
import com.rentavo.m1.ipc.LiveStat;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.TimeTool;

import java.io.IOException;

public class MAlerterSMS implements MAlerter
{
	static IPCFileQueue fqAlert = null ;

	static String codeContract = "KTSM000001", codeService = "BKSM000ALT" ;
	static
	{
		ClassProperties prop = new ClassProperties(new MAlerterSMS(), "") ;
		// When a property is missing, the defaults are the queue name shown here and the field
		// values assigned above.
		String fqnm = prop.getProperty("fqAlert", "ALT_BKSM01") ;
		fqAlert = new IPCFileQueue(fqnm) ;
		codeContract = prop.getProperty("codeContract", codeContract) ;
		codeService = prop.getProperty("codeService", codeService) ;
	}
    public MAlerterSMS() { super(); }
	@Override
    public boolean alert(MReceiver receiver, MqMonitor m)
	{
		return alertSMS(codeService, m.getName(), m.getAddress(), 
				receiver.getAddress(), m.getMessage()) ;
	}
	@Override
    public boolean config(String name, int subChannel, String uri)
	{
		return false;
	}

	static public boolean alertSMS(String svcCode, String module,
			String telnoSend, String telnoRcv, String message)
	{
		MSG_FWXHEADER hdr= new MSG_FWXHEADER() ;
		MSG_FWXREQUEST req = new MSG_FWXREQUEST() ;
		// The buffer holds exactly one header and one request, and the request starts at offset
		// hdr.getSize().
		byte[] data = new byte[hdr.getSize()+req.getSize()] ;

		hdr.setFTrnCd("F_REQ") ;
        // The content length is the request size written as decimal text, so it counts only the
        // request part.
        hdr.setCtntLen(""+req.getSize()) ;
        hdr.setErrCd("01") ;
		hdr.setCntrctTrgt(codeContract) ;
		// The sequence number is taken once and copied into the request below, so both parts carry
		// the same value.
		hdr.setSeqLocal(""+SMSSequence.nextSequence()) ;
		hdr.setSndr(module) ;
		hdr.setTrnCd(svcCode) ;
		// This one timestamp is reused for the request's receive and request times. The message
		// body reads the clock again on its own.
		hdr.setYmdHmsCrt(TimeTool.ymdhms()) ;

		req.setAvailableBetween("000000000000") ;
		req.setCodeMsgType("S") ;
		req.setCntrctAssign(codeContract) ;
		req.setSeqLocal(hdr.getSeqLocal()) ;
		req.setTelnoRcv(telnoRcv) ;
		req.setTelnoSnd(telnoSend) ;
		req.setYmdHmsRcv(hdr.getYmdHmsCrt()) ;
		req.setYmdHmsReq(hdr.getYmdHmsCrt()) ;
		try
		{
			// message body: live-stat value, time (from the hour on), module, message
			req.setMsgCtnt(
				LiveStat.getString(0, 11022, 0)
				+","+TimeTool.ymdhms().substring(8)+","
				+module+","
				+message
				) ;
		}
		catch (IOException e)
		{
			// If LiveStat fails, the message content is left unset and the record is still
			// written.
			e.printStackTrace() ;
		}
		hdr.toMessage(data, 0) ;
		req.toMessage(data, hdr.getSize()) ;
		long r = fqAlert.write(0, data, 0, data.length) ;
		return true ;
	}
}
