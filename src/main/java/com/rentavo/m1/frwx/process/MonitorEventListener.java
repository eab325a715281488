package com.rentavo.m1.frwx.process;

/*
 * 모니터링 대상(MonitorTarget)에 대한 이벤트를 받아서 처리하기 위한 Listener
 */
interface MonitorEventListener
{
	/**
	 * Receives the XCenter.MonitorTarget the event concerns and returns nothing.
	 */
	public void handleEvent(XCenter.MonitorTarget monitor) ;
}
