/*
 * Finds FreeMarker templates for a named process under <home>/config/vela and loads them through
 * one Configuration shared by the whole JVM. config() must run before the template lookups,
 * because they read the static cfgGlobal and template directory. Once cfgGlobal is set, later
 * config calls return true without changing anything. Lookups check the file on disk first and
 * return null when it is missing or fails to load.
 */
package com.rentavo.m1.open.vela;

import com.rentavo.m1vela.ftl.VelaObjectWrapper;
import com.rentavo.m1vela.ftl.VelaTemplates;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;

public class VelaOpenTemplates {
	String processName = "UNTITLED";
	
	static File m1vela = new File(".");
	static Configuration cfgGlobal = null;
	
	public VelaOpenTemplates(String processName) {
		// strip a trailing instance suffix such as "#3"
		processName = processName.replaceAll("#\\d+$", "");
		// Example: "orders#3" becomes "orders", so numbered instances share one template folder.
		this.processName = processName;
	}
	
	static synchronized boolean initTemplateConfig(){
		if(!(cfgGlobal == null)) return true;
		String m1home = System.getenv("M1_HOME");
		// The M1_HOME environment variable wins, and the system property of the same name is the
		// fallback. If both are empty, the directory resolves to the relative path config/vela.
		if(m1home == null || m1home.equals("")) m1home = System.getProperty("M1_HOME", "").toString();
		
		File fm1home = new File(m1home);
		File m1cfg = new File(fm1home, "config");
		m1vela = new File(m1cfg, "vela");
		try {
			cfgGlobal = new Configuration();
			cfgGlobal.setDirectoryForTemplateLoading(m1vela);
			
			// Unless the system property m1.vela.template.cache is exactly "false", loaded
			// templates are never rechecked for changes.
			if(!(System.getProperty("m1.vela.template.cache") != null && System.getProperty("m1.vela.template.cache").equals("false"))){
				cfgGlobal.setTemplateUpdateDelayMilliseconds(Long.MAX_VALUE);
			}
			
			cfgGlobal.setObjectWrapper(new VelaObjectWrapper());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	static synchronized boolean initTemplateConfig(String home){
		if(!(cfgGlobal == null)) return true;
		// A null, empty or literal "M1_HOME" argument falls back to the lookup used by the
		// no-argument version.
		String m1home = (home == null) || home.equals("M1_HOME") || home.equals("") ? System.getenv("M1_HOME") : home;
		if(m1home == null || m1home.equals("")) m1home = System.getProperty("M1_HOME", "").toString();
		
		File fm1home = new File(m1home);
		File m1cfg = new File(fm1home, "config");
		m1vela = new File(m1cfg, "vela");
		try {
			cfgGlobal = new Configuration();
			cfgGlobal.setDirectoryForTemplateLoading(m1vela);
			
			if(!(System.getProperty("m1.vela.template.cache") != null && System.getProperty("m1.vela.template.cache").equals("false"))){
				cfgGlobal.setTemplateUpdateDelayMilliseconds(Long.MAX_VALUE);
			}
			
			cfgGlobal.setObjectWrapper(new VelaObjectWrapper());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Builds a new VelaTemplates on every call.
	 */
	public static synchronized VelaTemplates getGlobal(String processName, int updateDelay){
		VelaTemplates vts = new VelaTemplates(processName);
		return vts;
	}
	
	public boolean config(){
		return initTemplateConfig();
	}
	
	public boolean config(String home){
		return initTemplateConfig(home);
	}
	
	public Template getEventTemplate(String eventName){
		// Example: process "orders" and event "created" give "orders/created.orders.ftl", relative
		// to m1vela.
		String ftl = processName+File.separator+eventName+"."+processName+".ftl";
		File fftl = new File(m1vela, ftl);
		if(!fftl.exists()) return null;
		
		try {
			return cfgGlobal.getTemplate(ftl);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Template getTemplate(String tpath){
		String ftl = processName+File.separator+tpath;
		File fftl = new File(m1vela, ftl);
		if(!fftl.exists()) return null;
		
		try {
			return cfgGlobal.getTemplate(ftl);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public String getAbsolutePath(String eventName){
		// Names already ending in ".ftl" are used as given under the process folder. The file's
		// existence is not checked.
		String ftl = eventName.endsWith(".ftl") ? processName+File.separator+eventName : processName+File.separator+eventName+"."+processName+".ftl";
		File fftl = new File(m1vela, ftl);
		return fftl.getAbsolutePath();
	}
}
