package com.torvator.offlinegambling.util;

/**
 * 对象比较
 */
public class Objects {
	/** 两者都为 null 或 a.equals(b) 时为 true */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
