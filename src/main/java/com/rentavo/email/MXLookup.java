/*
 * Finds the mail exchangers of domains by querying DNS through the JNDI DNS provider and the JDK
 * resolver. main is a one-off probe that prints the platform's nameservers and the A records of
 * one host. doLookup prints and counts the MX records of one name. batch walks topDomains with one
 * shared directory context, turns each MX record into a priority, host and dotted IP address
 * (through domain2ip), and writes the collected objects to a file through writeJSON. The methods
 * share only the static domain lists, and no call order is required.
 */
package com.rentavo.email;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import sun.net.dns.ResolverConfiguration;

public class MXLookup {
	/**
	 * Sets two JDK name-service system properties, prints each nameserver the platform resolver
	 * configuration lists, then queries and prints the A records of one fixed host through a JNDI
	 * DNS context configured by env.
	 */
	public static void main (String[] args) {
		// Fixed nameserver address for the JDK's built-in "dns,sun" name-service provider selected
		// on the next line; the JNDI context below is configured separately through env.
		System.setProperty("sun.net.spi.nameservice.nameservers", "208.67.222.222");
		System.setProperty("sun.net.spi.nameservice.provider.1", "dns,sun");
	    // ResolverConfiguration is an internal JDK class; nameservers() gives the resolver's
	    // server addresses as strings.
	    List<String> nsServers =ResolverConfiguration.open().nameservers();
	    for (int i=0; i<nsServers.size(); i++ ) {
	      String dnsServer = nsServers.get(i).toString();
	      System.out.println("dnsServer:"+dnsServer);
	    }

	    String hostName = "android.googleapis.com";
	    
	    Hashtable<String,String> env = new Hashtable<String,String>();
		try {
		     env.put("java.naming.factory.initial",
		        "com.sun.jndi.dns.DnsContextFactory");
		     // Two seconds for the first try and a single retry, so an unreachable server fails
		     // the lookup quickly instead of waiting on the provider's defaults.
		     env.put("com.sun.jndi.dns.timeout.initial", "2000");
		     env.put("com.sun.jndi.dns.timeout.retries", "1");
		    
		    DirContext ictx = new InitialDirContext(env);
		    
		    // Requests only A records; a name that does not exist makes getAttributes throw a
		    // NamingException, which the catch below prints.
		    Attributes attrs = ictx.getAttributes(hostName,
		        new String[] { "A" });
		    Attribute attr = attrs.get("A");
		    // A name that exists but has no A record yields no attribute, and main returns without
		    // printing anything.
		    if (attr == null)
		      return ;
		    // All values go on one line, with a newline only after the last. For two addresses a
		    // and b the output is "host:0 th a1 th b", because no separator comes before each
		    // index.
		    for (int i = 0; i < attr.size(); i++) {
		      if (i == 0)
		        System.out.print(hostName + ":");
		      System.out.print(i + " th " + attr.get(i)
		          + (i == attr.size() - 1 ? "\n" : ""));
		    }
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the MX records of hostName and returns their count, or 0 when the name has none;
	 * lookup failures propagate as NamingException. A new context is made per call, and the
	 * finally block closes it on every path after creation, including the early return.
	 */
	static int doLookup(String hostName) throws NamingException {
		Hashtable<String,String> env = new Hashtable<String,String>();
		  env.put("java.naming.factory.initial",
		        "com.sun.jndi.dns.DnsContextFactory");
		  DirContext ictx = new InitialDirContext(env);
		  try {
		  Attributes attrs = ictx.getAttributes(hostName,
		        new String[] { "MX" });
		    Attribute attr = attrs.get("MX");
		    if (attr == null)
		      return (0);
		    for (int i = 0; i < attr.size(); i++) {
		      if (i == 0)
		        System.out.print(hostName + ":");
		      System.out.print(i + " th " + attr.get(i)
		          + (i == attr.size() - 1 ? "\n" : ""));
		    }
		  return attr.size();
		  } finally {
			  ictx.close();
		  }
	}
	
	/**
	 * Writes the entries of jo as a brace-wrapped, comma-separated list of "key":value lines, in
	 * the map's iteration order. For entries a=1 and b=2 the text is "{", then "a":1 and "b":2 on
	 * separate lines, with a comma after the first, then "}" and a final newline. An empty object
	 * gives just "{" and "}" on two lines.
	 */
	static void writeJSON(JSONObject jo, Writer writer) {
		Set es = jo.entrySet();
		Iterator itr = es.iterator();
		try {
			writer.append("{\n");
			
			int i=0;
			while (itr.hasNext()) {
				Map.Entry e = (Map.Entry)itr.next();
				if (i>0)
					writer.append(",\n");
				writer.append("\""+e.getKey().toString()+"\"");
				// Values are written with their own toString; nested JSONObject and JSONArray
				// values therefore come out as JSON text, which batch relies on for its per-domain
				// objects.
				writer.append(":"+e.getValue());
				
				writer.flush();
				i++;
			}
			writer.append("\n}\n");
			writer.flush();
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Resolves domain with InetAddress.getByName and formats the raw address bytes of the first
	 * result as dot-separated decimals. A 4-byte IPv4 address gives four numbers; a 16-byte IPv6
	 * address would give sixteen. An unknown host prints a message and yields an empty string.
	 */
	static String domain2ip(String domain) {
		 try {
			 InetAddress addr = InetAddress.getByName(domain);
             byte[] ipAddr = addr.getAddress();
             String ipAddrStr = "";
             for (int i = 0; i < ipAddr.length; i++) {	
            	 ipAddrStr += (i!=0?".":"");
            	 // Java bytes are signed, so masking with 0xff restores the 0–255 value: the byte
            	 // -64 becomes 192.
            	 ipAddrStr += (ipAddr[i]&0xff);
             }
             return ipAddrStr;
		 } catch (UnknownHostException e) {
             System.out.println("Unknown Host");
          }
		 return "";
	}
	
	/**
	 * Looks up MX records for every entry of topDomains with one shared JNDI context. Each domain
	 * that has MX records becomes an object with its name, a timestamp and an "mxs" array of
	 * priority/domain/ip objects. All of these are collected under the lower-cased domain name and
	 * written as one JSON-style file when the loop ends.
	 */
	static void batch() {
		Hashtable<String,String> env = new Hashtable<String,String>();
		  env.put("java.naming.factory.initial",
		        "com.sun.jndi.dns.DnsContextFactory");
		  
		  // If the context cannot be created, it stays null and every lookup in the loop fails
		  // inside its own try, so each domain is reported as an ERROR line.
		  DirContext ictx = null;
		  try {
			  ictx = new InitialDirContext(env);
		  } catch (NamingException e1) {
			  e1.printStackTrace();
		  }
		  
		  JSONObject mxHosts = new JSONObject();
		  
		  for (String hostName : topDomains) {
			  try {
				  // Lower-casing makes the queried name and the output key consistent regardless
				  // of how the list entry is cased.
				  hostName = hostName.toLowerCase();
				  
				  JSONObject mxHost = new JSONObject();
				  mxHost.put("name", hostName);
				  // Epoch milliseconds taken before the lookup starts for this domain.
				  mxHost.put("timestamp", System.currentTimeMillis());
				  
				  Attributes attrs = ictx.getAttributes(hostName,
					        new String[] { "MX" });
				  Attribute attr = attrs.get("MX");
				  // Domains without MX records are only printed; they get no entry in mxHosts.
				  if (attr == null) {
					  System.out.println(hostName + ": NO EMAIL SERVERS");
				  } else {
					  JSONArray mxs = new JSONArray();
					  // The array is attached before it is filled; it is the same object, so
					  // records added below still show up in mxHost.
					  mxHost.put("mxs", mxs);
					  
					  for (int i = 0; i < attr.size(); i++) {
					      if (i == 0)
					        System.out.print(hostName + ":");
					      System.out.print(i + " th " + attr.get(i)
					          + (i == attr.size() - 1 ? "\n" : ""));
					      
					      // MX record text is "<priority> <host>"
					      JSONObject mx = new JSONObject();
					      // The record text splits on single spaces into priority and host, e.g.
					      // "10 mx1.example.com." gives toks {"10", "mx1.example.com."}. Text
					      // without a space, or with a non-numeric priority, throws and is handled
					      // by the per-domain catch.
					      String[] toks = attr.get(i).toString().split(" ");
					      int prior = Integer.parseInt(toks[0].trim());
					      String domain = toks[1].trim();
					      
					      mx.put("priority", prior);
					      // Strips the DNS root dot, so "mx1.example.com." is stored as
					      // "mx1.example.com"; the IP lookup on the next line still receives the
					      // name with its dot.
					      mx.put("domain", domain.endsWith(".")?domain.substring(0,domain.length()-1):domain);
					      mx.put("ip", domain2ip(domain));
					      
					      mxs.add(mx);
					    }
					  System.out.println(mxHost);
					  // A domain is added only after all of its records parsed, so an exception
					  // midway drops that domain completely rather than storing a partial object.
					  mxHosts.put(hostName, mxHost);
				  }
			  } catch (Exception e) {
				  // Catching per domain keeps one failing lookup or parse from stopping the rest
				  // of the batch.
				  System.out.println(hostName+": ERROR " + e.getMessage());
			  }
		  }
		  
		  // The context is closed only after every domain has been queried, since all lookups
		  // share it.
		  if (ictx != null) {
			  try {
				  ictx.close();
			  } catch (NamingException e) {
				  e.printStackTrace();
			  }
		  }
		  
		  Writer w;
		try {
			// FileWriter truncates the fixed output file, so each run replaces the previous
			// results.
			w = new FileWriter("/Users/user/temp/host.json");
			writeJSON(mxHosts, w);
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Domains batch queries, in order; each one's lower-cased form becomes its key in the output
	 * file.
	 */
	static String[] topDomains = {
		"hanmail.net",
		"naver.com",
		"nate.com",
		"yahoo.co.kr",
		"paran.com",
		"hotmail.com",
		"bank.example",
		"empal.com",
		"lycos.co.kr",
		"korea.com",
		"daum.net",
		"dreamwiz.com",
		"hanmir.com",
		"hanafos.com",
		"kornet.net",
		"chol.com"};
	
	static String[] domains = {
		"hanmail.net",
		"naver.com",
		"nate.com",
		"yahoo.co.kr",
		"paran.com",
		"hotmail.com",
		"bank.example",
		"empal.com",
		"lycos.co.kr",
		"korea.com",
		"daum.net",
		"dreamwiz.com",
		"hanmir.com",
		"hanafos.com",
		"kornet.net",
		"chol.com",
		"pknu.ac.kr",
		"gmail.com",
		"HANMAIL.NET",
		"netian.com",
		"unitel.co.kr",
		"freechal.com",
		"msn.com",
		"NAVER.COM",
		"chollian.net",
		"hananet.net",
		"yahoo.com",
		"hanmail.com",
		"live.co.kr",
		"momaf.go.kr",
		"bcline.com",
		"korea.kr",
		"YAHOO.CO.KR",
		"hamail.net",
		"hanmai.net",
		"sayclub.com",
		"shinbiro.com",
		"chol.net",
		"hitel.net",
		"empas.com",
		"kepco.co.kr",
		"kita.net",
		"mail.com",
		"NATE.COM",
		"nfrdi.re.kr",
		"samsung.com",
		"never.com",
		"hanamil.net",
		"dbpromy.com",
		"naver.net",
		"BANK.EXAMPLE",
		"DAUM.NET",
		"kbs.co.kr",
		"ymail.com",
		"sports.or.kr",
		"seaman.or.kr",
		"orgio.net",
		"magicn.com",
		"icpa.or.kr",
		"dreamwiz.co.kr",
		"busanpa.com",
		"hanmail.met",
		"hotmail.net",
		"gamil.com",
		"Bank.example",
		"KOREA.COM",
		"intizen.com",
		"incheon.go.kr",
		"ims-korea.com",
		"hnamail.net",
		"hayoo.co.kr",
		"hate.com",
		"hanmali.net",
		"hanmail.nat",
		"hanapos.com",
		"gmdw.co.kr",
		"ganggu.net",
		"gabin.co.kr",
		"ez-i.co.kr",
		"ecplaza.net",
		"daum.com",
		"cu.co.kr",
		"coway.co.kr",
		"syu.ac.kr",
		"bank-mail.example",
		"sstory.net",
		"skcc.com",
		"samsungfire.com",
		"postown.net",
		"nver.com",
		"nso.go.kr",
		"netsgo.com",
		"yufood.com",
		"winfirst.co.kr",
		"unoic.com",
		"ulleung.go.kr",
		"naver.om",
		"nave.com",
		"moonmarine.co.kr",
		"mobis.co.kr",
		"meritzfire.com",
		"mail1.pknu.ac.kr",
		"mail.kfcc.co.kr",
		"ktfriend.com",
		"kt.co.kr",
		"krpost.net",
		"kovan.com",
		"korea.co.kr",
		"kftc.or.kr",
		"kebi.com",
		"joongang24.co.kr",
		"jbch.org",
		"ahoo.co.kr",
		"PARAN.COM",
		".hanmall.co.kr",
		".yahoo.co.kr",
		"11.com",
		"3poong.co.kr",
		"GRENFIRE.CO.KR",
		"HOTMAIL.COM",
		"afc21.co.kr",
		"aaa.com",
		"YAHOO.CD.KR",
		"TOURHT.COM",
		"SHIP-ANYWHERE.COM",
		"PKNU.AC.KR",
		"MSN.COM",
		"KUMILMOTOR.CO.KR",
		"KTCKOREA.COM",
		"chil.com",
		"changrime.com",
		"ces.co.kr",
		"cdki.co.kr",
		"cdcomkorea.com",
		"ccs.snu.ac.kr",
		"cargoservice.co.kr",
		"cans21.net",
		"bizvil.net",
		"dbins.net",
		"danm.net",
		"damu.net",
		"daishin.co.kr",
		"cyworld.com",
		"cswic.co.kr",
		"cst.co.kr",
		"crezenn.com",
		"contoso.net",
		"fipa.or.kr",
		"ezindus.com",
		"ewhain.net",
		"etros.co.kr",
		"epc.co.kr",
		"enium.co.kr",
		"enhance.co.kr",
		"enetrex.com",
		"dssbusan.co.kr",
		"khu.ac.kr",
		"khcu.ac.kr",
		"kgs.or.kr",
		"kg21.net",
		"kfem.or.kr",
		"kfcc.co.kr",
		"kdmarket.net",
		"karcher.co.kr",
		"kapaland.co.kr",
		"jusinfoods.kr",
		"jushinsr.com",
		"jumbocar.net",
		"jogaegui.com",
		"jocdcom.kr",
		"jobkorea.co.kr",
		"jnu.ac.kr",
		"jmbc.cokr",
		"personal-site.example",
		"jeongdong.org",
		"jejudosite.com",
		"jeilfire.co.kr",
		"jbau.kr",
		"jannmail.net",
		"iworldhair.com",
		"ithewell.com",
		"it-eng.co.kr",
		"insuworld.co.kr",
		"innoi.co.kr",
		"inkel.co.kr",
		"ilhae.co.kr",
		"iklc.co.kr",
		"ikfac.com",
		"icrdesign.co.kr",
		"iansan.net",
		"hyosung.com",
		"hynix.com",
		"hrcnt.com",
		"hqanmail.net",
		"hp.com",
		"hotmail.como",
		"hotmail.co.kr",
		"hotamil.com",
		"hot.com",
		"horizonlaw.com",
		"hongsam.or.kr",
		"homilhodu.co.kr",
		"hnamai.net",
		"hmm21.com",
		"hmc.co.kr",
		"hitec.co.kr",
		"hiramail.net",
		"hi.co.kr",
		"helpkorea.co.kr",
		"headhuntkorea.com",
		"happyplaza.net",
		"hanmirr.com",
		"hanmir.net",
		"hanmil.net",
		"hanmiel.net",
		"hanmaul.net",
		"hanmal.net",
		"hanmaim.net",
		"hanmailnet",
		"hanmaile.net",
		"hanmail.vnet",
		"hanmail.nep",
		"hanmail.het",
		"hanmail..net",
		"hanmaii.net",
		"hanmaIl.net",
		"hanma.net",
		"hanileh.com",
		"hana.co.kr",
		"bank-net.example",
		"bnk.example",
		"ssign.net",
		"sporps.or.kr",
		"spacea.com",
		"sorisomoon.co.kr",
		"sookmyung.ac.kr",
		"songho.co.kr",
		"snge.co.kr",
		"sng-sing.co.kr",
		"slowdays.com",
		"skenergy.com",
		"simmani.com",
		"silstarfishery.co.kr",
		"shlogis.kr",
		"shinsung.co.kr",
		"seoul.go.kr",
		"seoul.com",
		"sehwatechnology.com",
		"seazone.co.kr",
		"sc.com",
		"samsunglife.com",
		"samjin9898",
		"samil.com",
		"saha.busan.kr",
		"saeronam.org",
		"sadcafe.net",
		"saclub.com",
		"rist.re.kr",
		"renaultsamsungM.com",
		"promotion.co.kr",
		"primedvp.com",
		"pray.or.kr",
		"postel.co.kr",
		"poshome.com",
		"posdata.co.kr",
		"poscoterminal.co.kr",
		"posco.com",
		"police.go.kr",
		"pknuac.kr",
		"phill-it.com",
		"petasden.co.kr",
		"pba.or.kr",
		"paxnet.co.kr",
		"passmail.to",
		"parn.com",
		"paran.om",
		"pamdp.com",
		"palan.com",
		"ostelecom.co.kr",
		"onromoka.co.kr",
		"onnuri.co.kr",
		"ocean21.com",
		"nsver.com",
		"nr.com",
		"nqte.com",
		"npc.or.kr",
		"nonghyup.com",
		"nonghyp.com",
		"nodaji.com",
		"niio.co.kr",
		"nice.co.kr",
		"nhic.or.kr",
		"nfrdi.go.kr",
		"nexon.com",
		"netian.conm",
		"netfrenz.co.kr",
		"neat.com",
		"nc-tek.com",
		"navwr.com",
		"navrt.co.kr",
		"naver.co.kr",
		"naver.co.",
		"yumc.yonsei.ac.kr",
		"yosu.ac.kr",
		"yhaoo.co.kr",
		"yahooo.co.kr",
		"yahoo.co.k",
		"yahoo.co,kr",
		"yaho.co.kr",
		"y2k11.com",
		"woska.kr",
		"widilab.com",
		"wia.co.kr",
		"vivien.co.kr",
		"viromed.co.kr",
		"virmuda.com",
		"viedart.com",
		"vaver.com",
		"uyehedu.com",
		"uniel.net",
		"ums.nonghyup.com",
		"trem.co.kr",
		"totalphone.co.kr",
		"tkmold.co.kr",
		"tgif.co.kr",
		"teramail.com",
		"taehwatex.com",
		"t2time.net",
		"sysinvesco.com",
		"sunhydraulics.co.kr",
		"naver.co",
		"naver.cam",
		"naveer.com",
		"nauib.com",
		"nate.net",
		"naosit.com",
		"namhae.go.kr",
		"naer.com",
		"mxr.co.kr",
		"most.go.kr",
		"monaf.go.kr",
		"monaf.co.kr",
		"momaf.co.kr",
		"moj.go.kr",
		"mofat.go.kr",
		"moaf.kr",
		"mltm.go.kr",
		"mlnh.co.kr",
		"mirae22.co.kr",
		"mifaff.go.kr",
		"medigate.net",
		"medicome.co.kr",
		"mctc.co.kr",
		"maxt.co.kr",
		"matchles.com",
		"marktek.net",
		"manmail.net",
		"man.com",
		"mail.mkh.co.kr",
		"magicarclub.com",
		"lycosco.kr",
		"lsmin.com",
		"lottenc.com",
		"ljfashion.com",
		"lh.or.kr",
		"lge.com",
		"leeko.com",
		"laver.com",
		"kyobo.co.kr",
		"kwnts.co.kr",
		"kst.or.kr",
		"kscfc.com",
		"ksca.or.kr",
		"ks.co.kr",
		"kpchem.co.kr",
		"kovo.co.kr",
		"kotis.net",
		"kostat.com",
		"kosep.co.kr",
		"korealife.com",
		"koreajc.or.kr",
		"koreaaero.com",
		"kordi.re.kr",
		"kor-tech.com",
		"koem.or.kr",
		"kma.go.kr",
		"klri.re.kr",
		"kkty.yuden.co.jp",
		"user-host.example",
		"kjep.co.kr",
		"kipt.co.kr",
		"kipeq.or.kr",
		"kimson.net",
		"kia.co.kr",
		"hamnail.net",
		"gwd.go.kr",
		"gusoft.com",
		"gunho.com",
		"gsnd.net",
		"gpans.com",
		"goodwin.co.kr",
		"gnty.net",
		"hanamail.net",
		"hanail.net",
		"hanafous.com",
		"hana.net",
		"gmpack.co.kr",
		"gmail.co.kr",
		"gchealthcare.com",
		"gajnnara.com",
		"freeway.co.kr",
		"frechal.com",
		"forsea.co.kr",
		"forhuman.co.kr",
		"dsme.co.kr",
		"dsc.ac.kr",
		"dreamwizs.com",
		"dreamplus.net",
		"doosan.com",
		"dooraesystem.co.kr",
		"dooraesyspem.co.kr",
		"dongwon.com",
		"ekr.or.kr",
		"eduhansol.co.kr",
		"e-kosca.org",
		"e-hom.net",
		"dw.co.kr",
		"duam.net",
		"dobong.go.kr",
		"dnte.co.kr",
		"dippindots.co.kr",
		"dgb.co.kr",
		"dctv.co.kr",
		"dbtromy.com",
		"dbridge.co.kr",
		"dbpromy.co.kr",
		"compact.ne.kr",
		"com.ne.kr",
		"co.kr",
		"cng.co.kr",
		"climate.pknu.ac.kr",
		"ckline.co.kr",
		"cjpartner.net",
		"chunwoo.com",
		"bill36524.com",
		"bethebest.co.kr",
		"betec.or.kr",
		"basell.com",
		"banax.co.kr",
		"azaextremes.com",
		"aver.com",
		"ate.com",
		"busan.go.kr",
		"bskorea.or.kr",
		"bravostudio.co.kr",
		"bomul.com",
		"bok.or.kr",
		"bok.or",
		"arts7771.com",
		"arreo.com",
		"arraynetwork.co.kr",
		"anysell.net",
		"anmair.net",
		"anmail.net",
		"altwell.co.kr",
		"akp.co.kr",
		"ICPA.OR.KR",
		"HANMAIL.COM",
		"HANANET.NET",
		"userid-typo.example",
		"ANMAIL.NET",
		"BUEMJIN.COM",
		"CHOL.COM"
	};
}
