/*
 * Gives each callback instance its own int request code, and subclasses supply the action run with
 * the permission result.
 */
package com.bradevel.tisane.util;

/**
 * @description : 请求权限的回调ACTION
 */
public abstract class RequestPermissionsCallback {
	private static final int base = 95300000;
	private static int index;
	/**
	 * It is synchronized so concurrent constructions never get the same code: the first call
	 * returns base + 1, the next base + 2.
	 */
	private synchronized static int genCode() {
		return base + (++index);
	}

	public RequestPermissionsCallback() {
		this.code = genCode();
	}

	public final int code;
	/**
	 * @description : 回调执行的方法
	 * @param isAllGrand :  isAllGrand 指示是否 注册的所有权限已经获得
	 */
	public abstract void call(boolean isAllGrand);
}
