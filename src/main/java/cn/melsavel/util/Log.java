/*
 * Prints messages to standard output or error, gated by one global switch.
 */
package cn.melsavel.util;

public class Log {
	public static boolean isPrint = true;
	
	public static void i(Object content){
		if (isPrint){
			System.out.println(content);
		}
	}
	public static void e(Object content){
		if (isPrint){
			System.err.println(content);
		}
	}
}
