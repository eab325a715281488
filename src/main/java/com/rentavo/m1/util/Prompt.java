/*
 * Prints a prompt, then reads one trimmed line from standard input through a single shared
 * Scanner.
 */
package com.rentavo.m1.util;

import java.io.PrintWriter;
import java.util.Scanner;

public class Prompt
{
	static Scanner scanner = new Scanner(System.in);
	static PrintWriter printWriter = new PrintWriter(System.out);

	public static String input(String guide)
	{
		System.out.print(guide);
		System.out.flush();
		String cmd = scanner.nextLine().trim();
		
		return cmd.trim();
	}
}
