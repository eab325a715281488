package com.rentavo.email;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EMLTester {
  /**
   * This is not the entry point. It prints the resolved addresses, then sends one message twice
   * with different subjects.
   */
  public static void main2(String[] args) throws UnknownHostException {
	    InetAddress[] addrs = InetAddress.getAllByName("naver.com");
	    for (InetAddress addr : addrs) {
	        System.out.println(addr);
	    }
	   
	  String host = "mail.company.example";
      String content="최초의 이메일입니다99999."; 
     
    try {
      Properties props = new Properties();
      props.put("mail.smtp.host", host);
      
      // getDefaultInstance hands back one shared session per JVM. Properties only take effect on
      // the first call.
      Session sess = Session.getDefaultInstance(props, null);
      
      Message msg = new MimeMessage(sess);
      msg.setFrom(new InternetAddress("sender@company.example"));//보낸이
      InternetAddress[] address = { new InternetAddress("sender@company.example") };        
      msg.setRecipients(Message.RecipientType.TO,address);//받는이.
      msg.setSubject("제목99999");//제목
      msg.setSentDate(new Date());//보낸날짜
      
      // Sets the body as HTML with the ksc5601 charset label.
      msg.setContent(content, "text/html;charset=ksc5601");
      
      long t = System.currentTimeMillis();
      Transport tp = sess.getTransport("smtp");     
      System.out.println(" start " + (System.currentTimeMillis() - t));
      // Transport.send is static and opens its own connection on each call. The sends below do not
      // use tp, so each timing includes a new connect.
      tp.connect();
      try {
      System.out.println(" conn " + (System.currentTimeMillis() - t));
      // send saves changes before sending, so each send carries the subject set just before it.
      msg.setSubject(" 제목1 first");//제목
      Transport.send(msg);//메일 보내기
      System.out.println(" send1 " + (System.currentTimeMillis() - t));
      msg.setSubject(" 제목1 second");//제목
      Transport.send(msg);//메일 보내기
      System.out.println(" send2 " + (System.currentTimeMillis() - t));
      } finally {
        tp.close();
      }
      System.out.println(" close " + (System.currentTimeMillis() - t));
    } catch (MessagingException ex) {
      System.out.println("mail send error : " + ex.getMessage());
      ex.printStackTrace();
    } catch (Exception e) {
      System.out.println("error : " + e.getMessage());
      e.printStackTrace();
    }
  }
  
 
  public static void main(String[] args) throws UnsupportedEncodingException {
    //임의의 메시지를 지정한다.
    String msgText = "This is a message include file. \n "
                   + "파일 첨부 메시지 6 입니다..";
                   
    String msgSubj = "소문자 s테스트.";//메일 제목을 지정한다.

    String to = "recipient@company.example";
    String host = "mail.company.example";
    String from = "sender@company.example";
    
    String filename = "/Users/user/TSUMSSU00.xls";

    //메일 서버의 정보를 설정한다.
    Properties props = new Properties();
    props.put("mail.smtp.host", host);

    //주어진 설정 정보로 MailSession 객체를 얻는다.
    Session sess = Session.getDefaultInstance(props, null);
    
    try {
      //메시지를 생성한다.
      Message msg = new MimeMessage(sess);
      
      //**한글 이름으로 보낼시.
      msg.setFrom(new InternetAddress(from, "김철수", "euc-kr"));//보내는 사람의 정보를 설정한다.
      
      InternetAddress[] address = { new InternetAddress(to, "홍길동 고객님", "euc-kr") };        
      msg.setRecipients(Message.RecipientType.TO,address);//받는이.
      
      msg.setSubject(msgSubj);//메시지 제목을 설정한다.

      //첨부파일 처리를 위하여 다수의 파트를 담을 수 있는 Multipart 객체를 생성한다.
      Multipart mp = new MimeMultipart();
      
      //메시지 텍스트 부분을 위한 본문 파트를 생성한다.
      MimeBodyPart mbp1 = new MimeBodyPart();
      mbp1.setText(msgText);
      
      //파일 첨부를 위한 본문 파트를 생성한다.
      MimeBodyPart mbp2 = new MimeBodyPart();
      // The file is only read when the message is written out during send, not here.
      FileDataSource fds = new FileDataSource(filename);
      mbp2.setDataHandler(new DataHandler(fds));
      // The attachment is named by the last path segment, "TSUMSSU00.xls".
      mbp2.setFileName(fds.getName());
      
      //메시지 본문에 본문 파트들을 추가한다.
      mp.addBodyPart(mbp1);
      // The text part is added before the attachment, so it comes first in the multipart.
      mp.addBodyPart(mbp2);
      
      //메시지 본문을 메시지에 추가한다.
      msg.setContent(mp);

      //기타 부가적인 메시지 항목을 설정한다.
      msg.setSentDate(new Date());//보낸 날짜 

      //메시지를 전송한다.
      Transport.send(msg);
      
      System.out.println(host + "를 통해 " + filename +"을 발송했습니다. ^_^");

    } catch(MessagingException mex) {
      // Only MessagingException is caught, and other exceptions leave main.
      System.out.println(mex.getMessage());
      System.out.println(host  + "접속에 문제가 생겼네요.\n발송하지 못했습니다.");
    }
  }
}
