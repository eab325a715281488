/*
 * Copies messages forever from the queue at args[0] to the one at args[1], using a
 * non-transactional writer under a fixed session id. With fewer than two arguments it does
 * nothing. Each message the writer accepts is committed on the reader, using its first 20 bytes as
 * the id.
 */
package com.rentavo.m1.remote;

import java.util.Arrays;

public class QSync {
	static String sessionid="test";
	public static void main(String[] args) throws InterruptedException {
		
		long tot=0;
		System.out.println("args="+args.length);
		if(args.length>1){
			
			byte[]buf=new byte[1024*100];
			session:
			while(true){			
					QClientReader q=new QClientReader();
					QClientWriter qw=new QClientWriter(false);
					try{
						int r=q.open(sessionid, args[0],20000);
						if(r!=0){
							Thread.sleep(5000);
							continue;
						}
						r=qw.open(sessionid, args[1],20000);
						if(r!=0){
							Thread.sleep(5000);
							continue;
						}
					while(true){
						// Filling with spaces first means a message shorter than 20 bytes still
						// gives a padded id.
						Arrays.fill(buf, (byte)' ');
						r=q.read(buf);
						if(r>0){
							r=qw.writeOnce(new String(buf,0,20), buf, 0, r);
							if(r>=0){
								q.readCommit(new String(buf,0,20),"01");
								tot++;
							}else{
								q.close();
								qw.close();
								continue session;
							}
						}else if(r== 0|| r==-1 ){
							qw.touch();
							System.out.println("tot read="+tot);
						}else{
							System.out.println(" error " + r + " ");
							break;
						}	
					}	
					}catch(Exception ex){
						ex.printStackTrace();
					}finally{
						if(q!=null){
							try {
								q.close();
								q=null;
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						if(qw!=null){
							try {
								qw.close();
								qw=null;
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

					}
					Thread.sleep(5000);
			}
		}
		
	}
}
