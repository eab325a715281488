/*
 * Repeatedly takes one mail request from a queue reader session, parses the JSON body that follows
 * a fixed header, and downloads the referenced files into a dated local directory. It then sends
 * the mail over SMTP to a host that the host cache picks for the recipient's domain, deletes the
 * local copies, commits the read, and writes a result record to a second writer session. config
 * must run before start, because it sets the URLs, session name and timeout and creates the logger
 * used at the end of fetchAndSend. run calls fetchAndSend until pleaseStop clears the volatile
 * flag.
 */
package com.rentavo.m1.mail;

import com.rentavo.email.SmtpHostCache;
import com.rentavo.email.SmtpSender;
import com.rentavo.m1.frwx.message.MSG_FWXHEADER;
import com.rentavo.m1.frwx.message.MSG_FWXRESULT;
import com.rentavo.m1.remote.QClientReader;
import com.rentavo.m1.remote.QClientWriter;
import com.rentavo.m1.util.ClassProperties;
import com.rentavo.m1.util.Log4jConf;
import com.rentavo.m1.util.TimeTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 큐에서 메일 요청을 읽어 파일을 받아와 smtp로 전송하고
 * 결과코드를 보고하는 것을 반복한다.
 *
 */
public class MailSendThread
		extends Thread {

	/**
	 * Reader session: opened lazily in fetchAndSend, and also used to fetch files and commit each
	 * read.
	 */
	QClientReader rdr = new QClientReader();
	QClientWriter wrr = new QClientWriter();
	/**
	 * 폴링할 Queue URL. ( reader session )
	 */
	String qSourceUrl = "m1://127.0.0.1:30001/m/KTEM000000_1/reader";
	/**
	 * 결과를 보고할 Destination URL ( Writer session )
	 */
	String qDbxUrl = "m1://127.0.0.1:30001/f/DBX_BKEM01/writer";

	String rootRemote = "";
	/**
	 * Base directory for downloaded copies; toLocal places them under a subdirectory named by the
	 * first eight characters of the timestamp.
	 */
	String rootLocal = ".";

	/**
	 * 세션 이름
	 */
	String sessionName = "EMAIL1";
	/**
	 * Passed to open for both sessions; config replaces it with the property value, defaulting to
	 * 5000.
	 */
	int timeout = 20000;

	/**
	 * 계속시행 여부
	 */
	volatile boolean bProceed = true;
	/**
	 * 프로퍼티 파일 핸들링
	 */
	ClassProperties props = null;
	/**
	 * Holds one queue message (header, then JSON body); it is refilled with spaces before every
	 * read.
	 */
	byte[] buf = new byte[2048 * 100];
	/**
	 * Holds the reused header followed by the result record sent back through the writer.
	 */
	byte[] bufRslt = new byte[1024];

	SmtpSender smtp = new SmtpSender();
	SmtpHostCache cache = new SmtpHostCache();

	Logger log = null;
	String configTag = "";

	public MailSendThread() {
		// Non-daemon, so the JVM stays alive while the polling loop runs.
		setDaemon(false);
	}

	public int config( String configTag, Dictionary hash ) {
		this.configTag = configTag;

		props = new ClassProperties(this, configTag);

		// Missing URL or session properties become empty strings; a non-numeric timeout makes
		// parseInt throw NumberFormatException.
		qSourceUrl = props.getProperty("qsource.url", "");
		qDbxUrl = props.getProperty("qdbx.url", "");

		this.sessionName = props.getProperty("sessionName", "");

		this.rootRemote = props.getProperty("rootRemote", this.rootRemote);
		this.rootLocal = props.getProperty("rootLocal", this.rootLocal);

		this.timeout = Integer.parseInt(props.getProperty("timeout", "5000"));

		// Done once here, before any getHost lookup in fetchAndSend.
		cache.parareDns();

		Log4jConf.config(configTag);
		log = Logger.getLogger(configTag);
		// The sender logs to the same logger as this thread.
		smtp.log = log;

		return 0;
	}

	public int fetchAndSend() {
		int r = 0;
		int resultCode = 0;

		// A failed open closes both sessions and sleeps 10 seconds, so run does not spin on a dead
		// server.
		if( rdr.isConnected() == false ) {
			r = rdr.open(sessionName, qSourceUrl, timeout);

			if( r < 0 ) {
				rdr.close();
				wrr.close();
				try {
					Thread.sleep(10000);
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
				return r;
			}
		}

		if( wrr.isConnected() == false ) {
			r = wrr.open(sessionName, qDbxUrl, timeout);

			if( r < 0 ) {
				rdr.close();
				wrr.close();
				try {
					Thread.sleep(10000);
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}
				return r;
			}

		}

		// 리더로 데이터 1건을 읽어온다.
		Arrays.fill(buf, (byte) ' ');
		r = rdr.read(buf);

		// Only values below -1 count as an invalid handle; 0 or -1 means no message and returns at
		// once, with no sleep.
		if( r < -1 ) {
			// Queue Open handle invalid
			rdr.close();
			try {
				Thread.sleep(10000);
			} catch( InterruptedException e ) {
				e.printStackTrace();
			}
			return r;
		}

		if( r <= 0 )
			return r;

		System.out.println(new String(buf, 0, r));

		MSG_FWXHEADER hdr = new MSG_FWXHEADER();
		hdr.fromMessage(buf, 0);

		// Reported in the result record if parsing fails before the real identifier is read.
		String msgid = "00000000000000000000";
		String to = "";
		String ymdhms = TimeTool.ymdhms();
		LinkedHashMap<String, String> mapFiles = new LinkedHashMap<String, String>();

		try {
			// The body starts right after the header and its length comes from the header's text
			// field; e.g. with a header size of 100 and length "350", bytes 100 to 449 are
			// decoded.
			String eml = new String(buf, hdr.getSize(), Integer.parseInt(hdr.getCtntLen()));

			// json-simple's get returns null for a missing key, so toString throws and the request
			// ends with code -88.
			JSONObject jv = (JSONObject) JSONValue.parse(eml);

			if( !jv.get("메시지구분").toString().equals("E") ) {
			}

			msgid = jv.get("발송서버접수식별자").toString();
			to = jv.get("수신주소").toString();
			String toNm = jv.get("수신주소명").toString();;

			String from = jv.get("발신주소").toString();
			String fromNm = jv.get("발신주소명").toString();

			String encoding = jv.get("인코딩").toString();
			String cntType = jv.get("내용유형").toString();

			String subject = jv.get("제목").toString();

			ArrayList<String> remoteFiles = new ArrayList<String>();
			ArrayList<String> contentFiles = new ArrayList<String>();
			// Array entries give name/path objects or bare paths keyed by file name; a single
			// non-array value is keyed by the subject. A repeated name replaces the earlier path
			// but keeps its position.
			Object cntFiles = jv.get("내용파일들");
			if( cntFiles instanceof JSONArray ) {
				JSONArray array = (JSONArray) cntFiles;
				for( int e = 0; e < array.size(); e++ ) {
					Object ev = array.get(e);
					if( ev instanceof JSONObject ) {
						JSONObject jo = (JSONObject) ev;
						mapFiles.put(jo.get("name").toString(), jo.get("path").toString());
					} else {
						File f = new File(ev.toString());
						mapFiles.put(f.getName(), ev.toString());
					}
				}
			} else {
				mapFiles.put(subject, cntFiles.toString());
			}

			r = downloadFiles(ymdhms, msgid, rdr, mapFiles);

			if( r < 0 ) {
				// A failed download removes whatever was already fetched and reports -99.
				resultCode = -99;
				deleteFiles(ymdhms, msgid, rdr, mapFiles);
			}

			if( r >= 0 ) {

				// 첫 번째 파일은 본문, 나머지는 첨부파일
				Map.Entry<String, String> f = mapFiles.entrySet().iterator().next();
				String cntFile = toLocal(ymdhms, msgid, mapFiles.get(f.getKey()));
				LinkedHashMap<String, String> attaches = toLocal(ymdhms, msgid, mapFiles);
				attaches.remove(f.getKey());
				// The domain is the text after the last '@'; with no '@', lastIndexOf gives -1 and
				// the whole address is used.
				int idx = to.lastIndexOf("@");
				String domain = to.substring(idx + 1).trim();

				// A priority of -1 asks for the first host; the retry below passes the first
				// host's priority to get another one.
				SmtpHostCache.SmtpHost mhost = cache.getHost(domain, -1);

				if( mhost != null ) {
					r = smtp.sendMail(mhost.ipAddress, new InternetAddress(
							from, fromNm, encoding), new InternetAddress(
							to, toNm, encoding), cntType, subject, smtp.readAll(cntFile), attaches);
					resultCode = r;

				}
				else {
					// MX 호스트를 찾지 못하면 실패로 보고한다.
					resultCode = -3;
				}
				// When no host was found, r still holds the download result 0, so the retry is
				// skipped and -3 stands.
				if( r != 0 ) {
					mhost = cache.getHost(domain, mhost.priority);
					if( mhost != null ) {
						r = smtp.sendMail(mhost.ipAddress,
								new InternetAddress(from, fromNm, encoding),
								new InternetAddress(to, toNm, encoding),
								cntType, subject, smtp.readAll(cntFile),
								attaches);
						resultCode = r;
					}

				}
				// Local copies are removed whatever the send outcome.
				r = deleteFiles(ymdhms, msgid, rdr, mapFiles);
				System.err.flush();
				System.out.println("r=" + resultCode);
				System.out.flush();
			}
		} catch( Exception e ) {
			System.out.println("error : " + e.getMessage());
			e.printStackTrace();
			System.out.println("=" + e.getMessage());
			resultCode = -88;
			deleteFiles(ymdhms, msgid, rdr, mapFiles);
		}

		MSG_FWXRESULT rslt = new MSG_FWXRESULT();
		hdr.setFTrnCd("F_RSLT");
		rslt.setCntrctSnd(configTag);
		rslt.setSeqLocal(msgid);
		// E.g. code 0 gives "01" and "0"; code -3 gives "02" and "-3".
		rslt.setSmsRsultDstcd(resultCode==0? "01" : "02");
		rslt.setSmsRsultTelco(""+resultCode);
		
		// The request header is reused with transaction code F_RSLT, and the result record is
		// written right after it.
		hdr.toMessage(bufRslt,0);
		rslt.toMessage(bufRslt, hdr.getSize());
		
		// The read is committed with "0" on success and "2" otherwise, before the result is
		// written under the same sequence key.
		r = rdr.readCommit(hdr.getSeqLocal(), resultCode==0?"0":"2");
		r = wrr.writeOnce(hdr.getSeqLocal(), bufRslt, 0, hdr.getSize()+rslt.getSize());

		log.info("EML," + msgid + "," + resultCode + "," + to);

		return r;
	}

	/**
	 * Return values of File.delete are ignored, so this returns 0 even if a file stays.
	 */
	private int deleteFiles( String ymdhms, String msgid, QClientReader rdr2,
							  LinkedHashMap<String, String> mapFiles ) {
		Iterator<Map.Entry<String, String>> itr = mapFiles.entrySet().iterator();
		while( itr.hasNext() ) {
			Map.Entry<String, String> e = itr.next();
			File f = new File(toLocal(ymdhms, msgid, e.getValue()));
			f.delete();
		}
		return 0;
	}

	/**
	 * Stops at the first negative getFileTo result and returns it.
	 */
	private int downloadFiles( String ymdhms, String msgid, QClientReader rdr2,
							   LinkedHashMap<String, String> mapFiles ) {
		Iterator<Map.Entry<String, String>> itr = mapFiles.entrySet().iterator();
		while( itr.hasNext() ) {
			Map.Entry<String, String> e = itr.next();
			int r = rdr2.getFileTo(e.getValue(), toLocal(ymdhms, msgid, e.getValue()));
			if( r < 0 )
				return r;
		}
		return 0;
	}

	/**
	 * E.g. timestamp T, id M and remote "/a/b/body.html" give rootLocal/<first 8 chars of
	 * T>/T.M.body.html; the day directory is created if it is absent.
	 */
	private String toLocal( String ymdhms, String msgid, String remotePath ) {
		File remote = new File(remotePath);
		File root = new File(this.rootLocal);
		File dayroot = new File(root, ymdhms.substring(0, 8));

		if( !dayroot.exists() ) {
			dayroot.mkdirs();
		}

		File file = new File(dayroot, ymdhms + "." + msgid + "." + remote.getName());

		return file.getAbsolutePath();
	}

	/**
	 * Same keys in the same order, with each value mapped to its local path.
	 */
	private LinkedHashMap<String, String> toLocal( String ymdhms, String msgid,
												   LinkedHashMap<String, String> files ) {
		LinkedHashMap<String, String> localFiles = new LinkedHashMap<String, String>();

		Iterator<Map.Entry<String, String>> itr = files.entrySet().iterator();

		while( itr.hasNext() ) {
			Map.Entry<String, String> e = itr.next();

			localFiles.put(e.getKey(), toLocal(ymdhms, msgid, e.getValue()));
		}
		return localFiles;
	}

	/**
	 * Only clears the flag; the loop ends after the current fetchAndSend returns, with no
	 * interrupt.
	 */
	public boolean pleaseStop() {
		this.bProceed = false;
		return true;
	}

	@Override
	public void run() {
		while( bProceed ) {
			try {
				int r = fetchAndSend();
				// Closing any open session on a negative result makes the next pass reopen it.
				if( r < 0 ) {
					if( rdr != null && rdr.isConnected() == true )
						rdr.close();
					if( wrr != null && wrr.isConnected() == true )
						wrr.close();
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}

		System.out.println("EMail sender stopped. ");
	}

	/**
	 * Starts the thread with default field values and no config call, then asks it to stop after
	 * 20 seconds.
	 */
	public static void main( String[] args ) {
		MailSendThread t = new MailSendThread();
		t.start();
		try {
			Thread.sleep(20000);
		} catch( InterruptedException e ) {
			e.printStackTrace();
		}
		t.pleaseStop();
	}
}
