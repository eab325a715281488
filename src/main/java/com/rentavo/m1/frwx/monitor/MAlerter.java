package com.rentavo.m1.frwx.monitor;

/**
 * Contract for sending an alert about a monitor to a receiver, after configuration.
 */
public interface MAlerter
{
	public boolean alert(MReceiver rcv, MqMonitor m);
	public boolean config(String owner, int subChannel, String config_location_Or_Data);
}
