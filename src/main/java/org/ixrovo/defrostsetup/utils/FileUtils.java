/*
 * Hashes a file with MD5, reading it in chunks, and turns the digest into lowercase hex.
 */
package org.ixrovo.defrostsetup.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtils {

	// lowercase hex MD5 of the file's bytes, or null when it can't be read
	public static String getFileMD5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				// Only the i bytes a read filled are hashed, so a short last chunk adds no stale
				// buffer bytes.
				for (int i = is.read(buf); i != -1; i = is.read(buf)) {
					md.update(buf, 0, i);
				}
			} finally {
				is.close();
			}
			return toHex(md.digest());
		} catch (Throwable e) {
			return null;
		}
	}

	// lowercase hex of a digest, as the update list gives MD5s
	public static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// %02x keeps the leading zero, so 0x0a gives "0a", and a negative byte such as -1
			// gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
