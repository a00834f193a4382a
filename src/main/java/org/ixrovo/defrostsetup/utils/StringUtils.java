/*
 * Formats a byte count with whole-number rounding: 1536 gives "2 KB", exactly 1024 gives "1024 B",
 * and exactly 1048576 gives "1024 KB".
 */
package org.ixrovo.defrostsetup.utils;

public class StringUtils {

	public static String formatByteSize(int byteSize) {
		return byteSize > 1024 * 1024 ? String.format("%.0f MB", byteSize / (1024 * 1024f)) : byteSize > 1024 ? String.format("%.0f KB", byteSize / 1024f) : String.format("%d B", byteSize);

	}
}
