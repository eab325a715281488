/*
 * Package-private single-method callback that is handed an XCenterEx.MonitorTarget.
 */
package com.rentavo.m1.mo.process;

interface MonitorEventListener {
	void handleEvent(XCenterEx.MonitorTarget t);
}
