// Stand-in for the conferencing client's log: messages to standard output, errors with their exception to standard error.
package com.zenvotro.util.misc;

public class LogManager {
	public static void log(String tag, String msg) {
		System.out.println("[" + tag + "] " + msg);
	}

	public static void err(String tag, String msg, Exception ex) {
		System.err.println("[" + tag + "] " + msg);
		if (ex != null)
			ex.printStackTrace();
	}
}
