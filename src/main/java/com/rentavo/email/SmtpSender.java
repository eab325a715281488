/*
 * Sends one MIME mail per call to a given SMTP server address, with a body part and file
 * attachments, and returns 0 or a numeric failure code. One open transport and its session are
 * kept as shared state and reused on later calls to the same address until they age out or hit a
 * send count; otherwise the old transport is closed and a new one connected. responseCode turns
 * failures into SMTP reply codes, or negative values when no code can be found. main shows the
 * flow: SmtpHostCache picks a host, sendMail delivers, a failure retries on the next host, and
 * close releases the connection.
 */
package com.rentavo.email;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.CharBuffer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class SmtpSender {
	/**
	 * The kept session and transport are set together after a connect and cleared together by
	 * close.
	 */
	Session sessConnected = null;
	Transport tportSmtp = null;
	
	String connectedHostAddress = "";
	/**
	 * Time of the last connect; the reuse age in sendMail is measured from this, not from the last
	 * send.
	 */
	long connected = 0;
	/**
	 * Mails sent over the current transport; reset to 0 on each new connection.
	 */
	int sentCnt = 0;
	ContentTypeMap ctypeMap = new ContentTypeMap();
	public Logger log = Logger.getRootLogger();

	public SmtpSender() {
		ctypeMap.init();
	}
	// Extracts the SMTP reply code from an exception message; negative when none can be found.
	int responseCode(Exception ex) {
		String msg = ex.getMessage() == null ? "" : ex.getMessage();
		msg = msg.replaceAll("[\\r\\n]", " ");
		// After the word "response" every digit is joined, e.g. "Invalid response 550 5.1.1" gives
		// 55011. When there are no digits or too many, parseInt fails and -8004 is returned.
		int p = msg.indexOf("response");
		if (p >= 0) {
			String res = msg.substring(p);
			String rcd = res.replaceAll("\\D", "");
			try {
				int r =  Integer.parseInt(rcd);
				return r;  
			} catch (Exception e) {
				e.printStackTrace();
				return -8004;
			}
		}
		// Otherwise a message starting with three digits and whitespace, such as "421 Service not
		// available", returns those digits.
		if (msg.matches("^\\d{3,3}\\s.*")) {
			String res = msg.substring(0, 3);
			return Integer.parseInt(res);
		}
		System.out.println("ERROR CODE NO-MATCH:" + msg);
		// Falls back to the nested exception, recursing down the chain until some message yields a
		// code.
		if (ex instanceof MessagingException) {
			MessagingException mex = (MessagingException) ex;
			Exception e = mex.getNextException();
			if (e!=null) {
				return responseCode(e);
			}
		}
		return -8005 ;
	}
	// Reuses the open transport for the same host for up to 10 mails within 10 seconds.
	public synchronized int sendMail(InetAddress smtpHost,InternetAddress from,InternetAddress to,String contentType,String subject,String contents,LinkedHashMap<String, String> files) {
		long tStart = System.currentTimeMillis();
		Session sess = null;
		Transport tp = null ;
		// Reuse needs an open transport connected less than 10 seconds ago, to the same address
		// string, with fewer than 10 mails sent; the 11th mail to one host within 10 seconds
		// therefore reconnects.
		if (tportSmtp!=null&&connected>System.currentTimeMillis()-10*1000 && connectedHostAddress.equals(smtpHost.getHostAddress()) 
				&& sentCnt<10) {
			tp = this.tportSmtp;
			sess = this.sessConnected;
			System.out.println("transport reuse for " + connectedHostAddress );
		} else {
			// The previous transport is closed before a new one is opened; an error while closing
			// is printed and ignored.
			if (tportSmtp!=null) {
				try {
					tportSmtp.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				tportSmtp = null;
			}
			Properties props = new Properties();
			props.put("mail.smtp.host", smtpHost.getHostAddress());
			// Timeouts are in milliseconds: 10 seconds to connect and 60 seconds for each socket
			// read.
			props.put("mail.smtp.connectiontimeout",10000);
			props.put("mail.smtp.timeout",60000);


			sess = Session.getInstance(props,null);
			try {
				tp = sess.getTransport("smtp");
			} catch (NoSuchProviderException e1) {
				e1.printStackTrace();
				return -8005;
			}
			try {
				tp.connect();
			} catch (MessagingException e) {
				e.printStackTrace();
				// A failed connect returns before the kept state is updated, so tportSmtp stays
				// null after the close above.
				return responseCode(e);
			}
			// The shared state is set only after a successful connect.
			this.sessConnected = sess;
			this.connected = System.currentTimeMillis();
			this.tportSmtp = tp;
			this.sentCnt = 0;
			this.connectedHostAddress = smtpHost.getHostAddress();
		}
		try {
		      Message msg = new MimeMessage(sess);
		      msg.setFrom(from);
		      InternetAddress[] address = {to};
		      msg.setRecipients(Message.RecipientType.TO, address);
		      msg.setSubject(subject);
		      Multipart mp = new MimeMultipart();
		      
		      MimeBodyPart mbp1 = new MimeBodyPart();
		      mbp1.setContent(contents, contentType);
		      mp.addBodyPart(mbp1);
			  // files maps each attachment name to its file path and must not be null; pass an
			  // empty map when there are no attachments.
			  Iterator<Map.Entry<String, String>> itr = files.entrySet().iterator();
			  int i=0;
			  while(itr.hasNext()) {
			      Map.Entry<String, String> ef = itr.next();			      
			      MimeBodyPart mbp2 = new MimeBodyPart();
				  String fpath = ef.getValue();
				  String mtype = ctypeMap.ext2ctype(fpath);
				  String ctype = "";
				  if (mtype.startsWith("text")) {
					  ctype = mtype + "; charset=euc-kr"; 
				  }
				  System.out.println(ctype + " " + fpath); 

			      mbp2.setHeader("Content-Type", "application/octet-stream; charset=ksc5601");
				  FileDataSource fds = new FileDataSource(fpath);
				  mbp2.setDataHandler(new DataHandler(fds));
			      mbp2.setFileName(ef.getKey());
			      mp.addBodyPart(mbp2);
			      
			      i++;
		      }
		      msg.setContent(mp);
		      msg.setSentDate(new Date());
			  Transport transport = tp;
		      // saveChanges fills in the MIME headers before sendMessage writes the message over
		      // the kept transport.
		      msg.saveChanges();
		      transport.sendMessage(msg, msg.getAllRecipients());
			  
			  // Only successful sends count toward the reuse limit of 10.
			  sentCnt++;
		      System.out.println(smtpHost + "[" + to + "] ok for " + (System.currentTimeMillis()-tStart) + "ms reuse="+sentCnt);
		      return 0;
		    } catch ( MessagingException mex) {
		      mex.printStackTrace();
		      System.out.println(smtpHost + "," + to + "," + mex.getMessage() );
		      log.error(smtpHost + "," + to,mex);
		      // On a send failure the transport is kept, so the next call may reuse it while it is
		      // within the limits.
		      return responseCode(mex);
		    }
	}
	public static void main(String[] args) throws UnsupportedEncodingException {
		SmtpSender smtp = new SmtpSender();
		SmtpHostCache cache = new SmtpHostCache();
		String[] tos = {"receiver@mailcoop.example","receiver@Mailcoop.example"};
		String from = "sender@mailcoop.example";
		cache.parareDns();
        String filename = "/Users/user/temp/CRDF002002.html";
        String filename1 = "/Users/user/TSUMSSU01.xls";
		LinkedHashMap<String,String> fls = new LinkedHashMap<String, String>();
		fls.put(filename, filename);
	        
		for (int i=0;i<tos.length;i++) {
			String to = tos[i];
			int idx = to.lastIndexOf("@");
			String domain = to.substring(idx+1).trim();
			SmtpHostCache.SmtpHost shost = cache.getHost(domain, -1);
			if (shost==null) {
				System.out.println(domain + " not found ");
				continue ;
			}
			
			int r = smtp.sendMail(shost.ipAddress, new InternetAddress(from, "홍길동","euc-kr"), new InternetAddress(to, "회사 이메일 수신담당","euc-kr"), "text/html;charset=ksc5601", "제목입니다9999.("+i+"th).", smtp.readAll(filename), fls );
			if (r!=0) {
				// Passing the failed host's priority selects the first host with a higher priority
				// value, or the last host again if there is none.
				shost = cache.getHost(domain, shost.priority);
				if (shost==null) {
					System.out.println(domain + " not found ");
					continue ;
				}
				r = smtp.sendMail(shost.ipAddress, new InternetAddress(from, "홍길동","euc-kr"), new InternetAddress(to, "홍길순 과장","euc-kr"), "text/html;charset=EUC-KR", "안녕하세요, 파일 첨부합니다("+i+"th).","첨부내용 참조", fls );
			}
			System.err.flush();
			System.out.println("r=" + r);
			System.out.flush();
		}
		smtp.close();
	}
	/**
	 * Session and transport are cleared even if closing throws, so the next sendMail connects
	 * afresh.
	 */
	public void close() {
		if (this.tportSmtp!=null) {
			try {
				tportSmtp.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			} finally {
				sessConnected = null;
				tportSmtp = null;
			}
				
		}
	}
	@Override
	public void finalize() {
		if (this.tportSmtp!=null) {
			try {
				tportSmtp.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reads the whole file as text in the platform default charset. A missing or unreadable file
	 * is only printed, and the text read so far, possibly empty, is returned.
	 */
	public String readAll(String aFile) {
	    StringBuilder sb = new StringBuilder();
	    try {
			FileReader frdr = new FileReader(aFile);
			try {
				CharBuffer cb = CharBuffer.allocate(512);
				// flip readies the filled buffer for reading and clear resets it for the next
				// read; the loop ends when read returns -1 at end of file.
				while(frdr.read(cb)>0) {
					cb.flip();
					sb.append(cb.toString());
					cb.clear();
				}
			} finally {
				frdr.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    String v = sb.toString();
	    
	    return v;
	}
}
