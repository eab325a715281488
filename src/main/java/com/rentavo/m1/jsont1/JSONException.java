/*
 * Checked exception that path selection may throw; it carries no message.
 */
package com.rentavo.m1.jsont1;

public class JSONException extends Exception{
	
}
