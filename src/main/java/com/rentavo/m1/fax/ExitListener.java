/*
 * Ends the whole JVM with status 0 as soon as the watched window starts closing.
 */
package com.rentavo.m1.fax;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitListener extends WindowAdapter {
	  public void windowClosing(WindowEvent e) {
	    System.exit(0);
	  }
}
