/*
 * Builds and parses a fixed-width 120-byte record made of twelve string fields, each at its own
 * offset and length. toMessage writes every field through the inherited setField with a pad byte
 * and a flag, and fromMessage reads the same slots back into strings. getSize gives the total
 * length, and the static getCntrctSnd pulls one slot straight out of a buffer. The offsets and
 * lengths in toMessage, fromMessage, getSize and getCntrctSnd must stay in step, or records will
 * be written and read with shifted fields.
 */
package com.rentavo.m1.frwx.message;

public class MSG_FWXRESULT extends MSG_FIXEDTEXT
{
	/**
	 * Every field starts as an empty string, so a new object can be serialized before any setter
	 * runs.
	 */
	private String SeqLocal = "";  
	private String ECalIdnfiID = "";
	private String YmdHmsAck = "";
	private String YmdHmsRslt = "";
	private String YmdHmsDlvry = "";
	private String CoSndr = "";
	private String CoSndrSub = "";
	private String CoTelco = "";
	private String smsRsultTelco = "";
	private String smsRsultDstcd = "";
	private String CntrctSnd = "";
	private String smsRsultApp = "";
	
	
	public String getCntrctSnd()
	{
		return CntrctSnd;
	}


	public void setCntrctSnd(String cntrctSnd)
	{
		CntrctSnd = cntrctSnd;
	}


	public String getCoSndr()
	{
		return CoSndr;
	}


	public void setCoSndr(String coSndr)
	{
		CoSndr = coSndr;
	}


	public String getCoSndrSub()
	{
		return CoSndrSub;
	}


	public void setCoSndrSub(String coSndrSub)
	{
		CoSndrSub = coSndrSub;
	}


	public String getCoTelco()
	{
		return CoTelco;
	}


	public void setCoTelco(String coTelco)
	{
		CoTelco = coTelco;
	}


	public String getECalIdnfiID()
	{
		return ECalIdnfiID;
	}


	public void setECalIdnfiID(String calIdnfiID)
	{
		ECalIdnfiID = calIdnfiID;
	}


	public String getSeqLocal()
	{
		return SeqLocal;
	}


	public void setSeqLocal(String seqLocal)
	{
		SeqLocal = seqLocal;
	}


	public String getSmsRsultApp()
	{
		return smsRsultApp;
	}


	public void setSmsRsultApp(String smsRsultApp)
	{
		this.smsRsultApp = smsRsultApp;
	}


	public String getSmsRsultDstcd()
	{
		return smsRsultDstcd;
	}


	public void setSmsRsultDstcd(String smsRsultDstcd)
	{
		this.smsRsultDstcd = smsRsultDstcd;
	}


	public String getSmsRsultTelco()
	{
		return smsRsultTelco;
	}


	public void setSmsRsultTelco(String smsRsultTelco)
	{
		this.smsRsultTelco = smsRsultTelco;
	}


	public String getYmdHmsAck()
	{
		return YmdHmsAck;
	}


	public void setYmdHmsAck(String ymdHmsAck)
	{
		YmdHmsAck = ymdHmsAck;
	}


	public String getYmdHmsDlvry()
	{
		return YmdHmsDlvry;
	}


	public void setYmdHmsDlvry(String ymdHmsDlvry)
	{
		YmdHmsDlvry = ymdHmsDlvry;
	}


	public String getYmdHmsRslt()
	{
		return YmdHmsRslt;
	}


	public void setYmdHmsRslt(String ymdHmsRslt)
	{
		YmdHmsRslt = ymdHmsRslt;
	}


	@Override
	public boolean toMessage(byte []data, int idxStart)
	{
		setField(data,idxStart+  0,20, (byte) '0',  true,  SeqLocal.getBytes());
		setField(data,idxStart+ 20,20, (byte) '0',  true,  ECalIdnfiID.getBytes());
		setField(data,idxStart+ 40,14, (byte) ' ', false,   YmdHmsAck.getBytes());
		setField(data,idxStart+ 54,14, (byte) ' ', false,  YmdHmsRslt.getBytes());
		setField(data,idxStart+ 68,14, (byte) ' ', false, YmdHmsDlvry.getBytes());
		setField(data,idxStart+ 82, 4, (byte) ' ', false, CoSndr.getBytes());
		setField(data,idxStart+ 86, 2, (byte) ' ', false, CoSndrSub.getBytes());
		setField(data,idxStart+ 88, 3, (byte) ' ', false, CoTelco.getBytes());
		setField(data,idxStart+ 91, 5, (byte) ' ', false, smsRsultTelco.getBytes());
		setField(data,idxStart+ 96, 2, (byte)'0',   true, smsRsultDstcd.getBytes());
		setField(data,idxStart+ 98,10, (byte) ' ', false, CntrctSnd.getBytes());
		setField(data,idxStart+108,12, (byte) ' ', false, smsRsultApp.getBytes());
		return true;
	}


	/**
	 * Allocates exactly getSize() bytes (120) and fills them from offset 0.
	 */
	public byte [] toMessage()
	{
		byte[] data = new byte[getSize()];
		toMessage(data, 0);
		return data;
	}


	@Override
	public void fromMessage(byte []data, int idxStart)
	{
		SeqLocal = new String(data, idxStart+ 0, 20);
		ECalIdnfiID = new String(data, idxStart+ 20, 20);
		YmdHmsAck = new String(data, idxStart+ 40, 14);
		YmdHmsRslt = new String(data, idxStart+ 54, 14);
		YmdHmsDlvry = new String(data, idxStart+68, 14);
		CoSndr = new String(data, idxStart+82, 4);
		CoSndrSub = new String(data, idxStart+86, 2);
		CoTelco = new String(data, idxStart+88, 3);
		smsRsultTelco = new String(data, idxStart+91, 5);
		smsRsultDstcd = new String(data, idxStart+96, 2);
		CntrctSnd = new String(data, idxStart+98, 10);
		smsRsultApp = new String(data, idxStart+108, 12);
	}

	@Override
	public int getSize()
	{
		// The slot lengths add up to 120, which matches the last slot: smsRsultApp starts at 108
		// and is 12 long.
		return (20 + 20 + 14 + 14 + 14 + 4 + 2 + 3 + 5 + 2 + 10 + 12);
	}


	/**
	 * Reads the 10-byte CntrctSnd slot at offset 98 without building a whole message object; the
	 * offset must match toMessage.
	 */
	public static String getCntrctSnd(byte []data, int idxStart)
	{
		return new String(data, idxStart+98, 10);
	}

}
