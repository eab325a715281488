/*
 * Finds the mail exchangers for a domain through a JNDI DNS context and keeps them in a map keyed
 * by the lower-cased domain. Each MX record becomes a host with its priority and its resolved
 * address. getHost checks the cache first; on a miss or a stale entry it queries DNS through
 * updateDomain and then looks again. parareDns must run before any lookup, because updateDomain
 * reads ictx and would otherwise fail inside its catch and cache nothing.
 */
package com.rentavo.email;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class SmtpHostCache {
	public static class SmtpHost {
		public int priority = 0;
		/**
		 * Time the address was resolved, in epoch milliseconds; expiry uses the domain's own stamp
		 * instead.
		 */
		long updated = 0;
		String domain = "";
		public InetAddress ipAddress = null;
		@Override
		public String toString() {
			return  domain+"\t"+priority + " >>\t" + (ipAddress==null?"":ipAddress.getHostAddress()) + " at " + new Date(updated) ;
		}
	}
	/**
	 * Sorted host list for one domain; its updated stamp alone decides expiry in findHostCache.
	 */
	public static class DomainHosts {
		long updated = 0;
		ArrayList<SmtpHost> domainHosts = null;
		String domain = "";
		// keeps the hosts ordered by ascending MX priority
		int add(SmtpHost host) {
			if (domainHosts==null) {
				domainHosts = new ArrayList<SmtpHost>();
			}
			int posInsert = 0 ;
			SmtpHost sh = null;
			for (posInsert=0;posInsert<domainHosts.size();posInsert++) {
				sh = domainHosts.get(posInsert);
				// Because the test is <=, a new host goes before existing hosts of equal priority:
				// adding 10 to [5, 10, 20] stops at index 1, giving [5, new 10, 10, 20].
				if (host.priority <= sh.priority) {
					break;
				}
			}
			domainHosts.add(posInsert, host);
			return domainHosts.size();
		}
		@Override
		public String toString() {
			String s = "\n domain: "+ domain + " has " + (domainHosts==null?0:domainHosts.size()) + " host(s)";
			for (int i=0;domainHosts!=null && i<domainHosts.size();i++) {
				SmtpHost sh = domainHosts.get(i);
				s += ( "\n" + sh );
			}
			return s;
		}

	}
	/**
	 * Entries are replaced by put in updateDomain and are never removed here.
	 */
	private LinkedHashMap<String,DomainHosts> domains = new LinkedHashMap<String,DomainHosts>(2000);
	DirContext ictx = null;
	/**
	 * Returns null when DNS yields no usable host, because the second lookup then misses too.
	 */
	public synchronized SmtpHost getHost(String domain,int priority) {
		SmtpHost sh = null;
		
		sh = findHostCache(domain,priority);
		if (sh==null) {
			updateDomain(domain);
			sh = findHostCache(domain,priority);
		}
		return sh;
	}
	// Cached entries are valid for one minute. With priority -1 the best host is returned,
	// otherwise the first host with a priority above the given one (or the last host).
	public synchronized SmtpHost findHostCache(String domain,int priority) {
		if (domain==null) {
			return null;
		}
		// Lower-casing matches the keys that updateDomain stores.
		String dmn = domain.trim().toLowerCase();
			
		DomainHosts dhs = domains.get(dmn);
		long now = System.currentTimeMillis();
		// Because the test uses <=, an entry exactly 60 seconds old already counts as expired.
		if (dhs==null || dhs.domainHosts==null || dhs.domainHosts.size()<=0 || dhs.updated<=now-60*1000L) {
			return null;
		}
		if (dhs.domainHosts.size()==1 || priority==-1) {
			return dhs.domainHosts.get(0);
		}
		Iterator<SmtpHost> itr = dhs.domainHosts.iterator();
		while(itr.hasNext()) {
			SmtpHost sh = itr.next();
			// With priorities 5, 10, 20, asking for 10 returns the 20 host; asking for 20 finds
			// none above and falls through to the last host.
			if (sh.priority > priority) {
				return sh;
			}
		}
		return dhs.domainHosts.get(dhs.domainHosts.size()-1);
	}

	/**
	 * Returns how many hosts were stored, or 0 when there is no MX attribute, there are no records
	 * or the lookup fails.
	 */
	public synchronized int updateDomain(String domain) {
		int cntHosts = 0;
		try {
			domain = domain.toLowerCase();
			Attributes attrs = ictx.getAttributes(domain, new String[]{"MX"});
			Attribute attr = attrs.get("MX");
			if (attr==null) {
				System.out.println(domain + " has  NO EMAIL SERVERS(1)");
				return 0;
			}
			DomainHosts dhs = new DomainHosts();
			if (attr.size()>0) {
	        	for (int i=0;i< attr.size();i++) {
	        		// an MX record reads "<priority> <host>."
	        		String[] toks = attr.get(i).toString().split(" ");
	        		// A malformed record throws here, which jumps to the outer catch and drops
	        		// every host already parsed for this domain.
	        		int prior = Integer.parseInt(toks[0].trim());
					String subDomain = toks[1].trim();
					// Strips the trailing root dot so the name can be resolved as an ordinary host
					// name.
					if (subDomain.endsWith(".")) {
						subDomain = subDomain.substring(0,subDomain.length()-1);
					}
					SmtpHost dh = new SmtpHost();
					dh.domain = subDomain;
					dh.priority = prior;
					try {
						dh.ipAddress = InetAddress.getByName(subDomain);
						dh.updated = System.currentTimeMillis();
					} catch (UnknownHostException e) {
						e.printStackTrace();
						continue;
					}
					dhs.add(dh);
					cntHosts = dhs.domainHosts.size();
	        	}
			} else {
				System.out.println(domain + " has NO EMAIL SERVERS(2)");
				return 0;
			}
			// The cache is replaced only when at least one host resolved, so a refresh that yields
			// nothing leaves the earlier entry in place.
			if (dhs.domainHosts!=null && dhs.domainHosts.size()>0) {
				dhs.updated = System.currentTimeMillis();;
				dhs.domain = domain;
				System.out.println(dhs);
				domains.put(domain,dhs);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(domain + ": ERROR " + e.getMessage());
		}
		return cntHosts;
	}
	/**
	 * Creates the DNS context once, and later calls return at once. A naming failure is only
	 * printed and leaves ictx null.
	 */
	public int parareDns() {
		if (ictx!=null) {
			return 0;
		}
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial", 
				"com.sun.jndi.dns.DnsContextFactory");
		try {
			ictx = new InitialDirContext(env);
		} catch (NamingException e1) {
			e1.printStackTrace();
		}
		return 0;
	}
	public static void main(String[] args) throws InterruptedException {
		SmtpHostCache shc = new SmtpHostCache();
		shc.parareDns();
		
		SmtpHost sh = shc.getHost("mailcoop.example",-1);
		System.out.println("first " + sh);
		
		sh = shc.getHost("gmail.com",-1);
		System.out.println("first " + sh);
		sh = shc.getHost("gmail.com",20);
		System.out.println("second " + sh);
		Thread.sleep(2*1000);
		sh = shc.getHost("gmail.com",30);
		System.out.println("second " + sh);
		
	}

}
