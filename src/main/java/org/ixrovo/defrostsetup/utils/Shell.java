/*
 * Runs a single command line in sh, or in su when requested, and returns everything the shell
 * printed on stdout. The command is followed by exit so the shell terminates and the read loop
 * ends. Any failure returns null rather than throwing.
 */
package org.ixrovo.defrostsetup.utils;

import java.io.DataOutputStream;

public class Shell {

	public static String execute(String command, boolean su) {
		String result = null;
		try {
			Process process;
			if (su) {
				process = Runtime.getRuntime().exec("su");
			} else {
				process = Runtime.getRuntime().exec("sh");
			}

			DataOutputStream stdin = new DataOutputStream(process.getOutputStream());
			TimeoutInputStream stdout = new TimeoutInputStream(process.getInputStream(), 1024, 800L, 0L);
			
			stdin.writeBytes(command + "\n");
			stdin.flush();

			stdin.writeBytes("exit\n");
			stdin.flush();

			StringBuilder sb = new StringBuilder();

			int ch;
			// The loop stops when the stream returns a negative value.
			while ((ch = stdout.read()) >= 0) {
				sb.append((char) ch);
			}

			result = sb.toString();

			stdout.close();
			stdin.close();
		} catch (Throwable e) {
		}

		return result;
	}
}
