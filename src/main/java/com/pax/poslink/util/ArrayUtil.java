/*
 * Small helpers for byte arrays and for lists of boxed bytes.
 */
package com.pax.poslink.util;

import java.util.List;

public class ArrayUtil {

	/**
	 * True for an empty array or one holding only zero bytes.
	 */
	public static boolean isArrayClean(byte[] bytes) {
		boolean isClean = true;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != 0) {
				isClean = false;
				break;
			}
		}
		return isClean;
	}

	public static int countOccurrences(Byte[] byteArray, Byte occurenceByte) {
		int ret = 0;
		for (int i = 0; i < byteArray.length; i++) {
			if (byteArray[i] == occurenceByte) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Unboxes each element into the new array; a null element throws NullPointerException.
	 */
	public static byte[] byteListToArray(List<Byte> bytes) {
		byte[] ret = new byte[bytes.size()];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = bytes.get(i);
		}
		return ret;
	}

	public static void addByteArray(List<Byte> bytes, byte[] added) {
		addByteArray(bytes, added, 0, added.length);
	}

	/**
	 * Appends added[start] through added[end - 1]; end is exclusive, so (0, 3) adds three bytes.
	 */
	public static void addByteArray(List<Byte> bytes, byte[] added, int start, int end) {
		for (int i = start; i < end; ++i) {
			bytes.add(added[i]);
		}
	}
}
