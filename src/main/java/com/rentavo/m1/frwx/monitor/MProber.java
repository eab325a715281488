package com.rentavo.m1.frwx.monitor;

/**
 * Contract for a numeric reading source, bound once to a monitor name and URI.
 */
public interface MProber
{
	public float getValue();

	public boolean bind(String p_monitor_name, int subChannel, String m1Uri);
}
