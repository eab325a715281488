/*
 * Sends one email described by a request map. sendMail parses "name,address" sender and receiver
 * strings, takes the body from a string or a file, and gathers attachments into an ordered
 * name-to-path map. It then finds an SMTP host for the receiver's domain through SmtpHostCache and
 * sends through SmtpSender, retrying once with another host when the first send returns nonzero.
 * The values -1 to -4 report missing files or hosts; otherwise the sender's result is returned,
 * and 0 is logged as success.
 */
package com.rentavo.email;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class SendMail {
	static Pattern ipPattern = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");

	/**
	 * Prompts on the console, showing any default as "(=default)". An input of "q" exits the
	 * process with status 2, empty input returns the default, and an I/O error exits with status
	 * 1.
	 */
	public static String inputField(String field, BufferedReader rdr, String defaultValue) {
		System.out.print(field+(defaultValue.equals("")?"":"(="+defaultValue+")")+":");
		String v = "q";
		try {
			v = rdr.readLine();
			if (v.equals("q")) {
				System.exit(2);
			} else if (v.equals("")) {
				v = defaultValue;
				System.out.println(field+" default="+v);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		return v;
	}

	public static String parseName(String addr) {
		int idx = addr.indexOf(",");
		if (idx>0)
			return addr.substring(0,idx).trim();	
		else
			return "이름없음";
	}

	public static String parseAddr(String addr) {
		int idx = addr.indexOf(",");
		if (idx>0)
			return addr.substring(idx+1).trim();
		else
			return addr;		
	}
	
	public static String nvl(Object o) {
		return nvl(o,"");
	}
	
	/**
	 * Maps null to defaultValue and anything else to its toString.
	 */
	public static String nvl(Object o, String defaultValue) {
		if (o==null)
			return defaultValue;
		else
			return o.toString();
	}
	
	// req keys:
	//   "sender", "receiver" : "name,email@..."
	//   "content-file" : path of file
	//   "content" : string content
	//   "content-type" : e.g. "text/plain; charset=ksc5601"
	//   "title" : title
	//   "attached-files" : file path, or map of file name to path
	//   "address-charset" : charset of the address names
	public static int sendMail(Map req) throws Exception {
		// Each request is handled with fresh sender and cache objects. Errors found before sending
		// return early, and smtp.close is called only on the path that reaches the end.
		SmtpSender smtp = new SmtpSender();
		SmtpHostCache cache = new SmtpHostCache();
		Logger log = Logger.getRootLogger();

		int r;
	    String rcvs = nvl(req.get("receiver"));
	    String rcvNm = parseName(rcvs);
	    rcvs = parseAddr(rcvs);
	    
	    String snd = nvl(req.get("sender"));
	    String sndNm= parseName(snd);
	    snd = parseAddr(snd);
	    
	    // Default charset for the display names and default MIME type, used when the request
	    // leaves them out.
	    String addrCharset = nvl(req.get("address-charset"),"euc-kr");

	    String title = nvl(req.get("title"));
	    
	    String content = nvl(req.get("content"));
	    String contentType = nvl(req.get("content-type"),"text/html;charset=ksc5601");
	    String contentfile = nvl(req.get("content-file"));
	    
	    // A non-empty content-file replaces any "content" string; a path that does not exist
	    // aborts with -1.
	    if (!contentfile.equals("")) {
	    	String cfile = contentfile.trim();
	    	if (!new File(cfile).exists()) {
	    		log.error("file "+cfile+ " does not exist!");
	    		return -1;
	    	}
	    	content=smtp.readAll(cfile);
	    }
	    
	   Object mapAttached = req.get("attached-files");
	   
	   LinkedHashMap<String,String> fls = new LinkedHashMap<String,String>();
	   
	   if (mapAttached != null) {
		   // With a map, each key is the attachment name and each value its path, both copied by
		   // toString. A single path is checked for existence and named by its base file name.
		   if (mapAttached instanceof java.util.Map) {
			   Map amap = (Map)mapAttached;
			   Iterator<Map.Entry<Object,Object>> itr = amap.entrySet().iterator();
			   while (itr.hasNext()) {
				   Map.Entry e =itr.next();
				   fls.put(e.getKey().toString(), e.getValue().toString());
			   }
			   
		   }else {
			   String attached = mapAttached.toString();
			   if (!new File(attached).exists()) {
				   log.error("file "+attached+ " does not exist!");
				   return -2;
			   }
			   fls.put(new File(attached).getName(), attached);
		   }
	   }
	   
	    // cache.parareDns runs before the cache is asked for any host.
	    cache.parareDns();

		String to = rcvs;
		int idx = to.lastIndexOf("@");
		String domain = to.substring(idx+1).trim();

		SmtpHostCache.SmtpHost shost = cache.getHost(domain, -1);
		
		if (shost==null) {
			log.error(domain+" not found ");
			return -3;
		}
		Logger.getRootLogger().info("try to "+shost.ipAddress);
		r = smtp.sendMail(shost.ipAddress, 
				new InternetAddress(snd,sndNm,addrCharset), 
				new InternetAddress(rcvs, rcvNm, addrCharset),
				contentType,
				title,
				content, fls);
		// On a nonzero result the cache is asked again, passing the priority of the host that
		// failed. The retry sends with empty display names.
		if (r != 0) {
			shost = cache.getHost(domain, shost.priority);
			if (shost==null) {
				System.out.println(domain+" not found ");
				return -4;
			}
			log.info("...retry to "+shost.ipAddress);
			r = smtp.sendMail(shost.ipAddress, 
				new InternetAddress(snd,"",addrCharset), 
				new InternetAddress(to,"",addrCharset), contentType, title, content, fls);
		}
		
		if (r == 0)
			log.info("email to "+to+" succeed code="+r);
		else
			log.info("email to "+to+" failed code="+r);
	    
		smtp.close();
		return r;
	}

	public static void main(String[] args) throws UnsupportedEncodingException  {
		// Builds a sample request from JSON text. The extra "aaa" key is ignored, because sendMail
		// reads only the keys it knows.
		JSONObject v = (JSONObject)JSONValue.parse(" { \"receiver\":\"홍길동,receiver@bank.example\", "+
				"\"sender\" : \"김철수,sender@bank-corp.example\", "+
				"\"title\" : \"은행메일 테스트 2. 내용은 무시하세요.\","+
		"\"content-type\" : \"text/plain; charset=ksc5601\","+
		"\"content-file\": \"/Users/user/workspace/m1mail/src/change.txt\","+
			"\"attached-files\" : \"/Users/user/workspace/m1mail/src/change.txt\", "+
		"\"aaa\":\"bbb\" }"
		);
		try {
			sendMail(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
