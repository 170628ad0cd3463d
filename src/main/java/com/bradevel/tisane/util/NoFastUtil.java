package com.bradevel.tisane.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于防止重复点击
 */

public class NoFastUtil {
	private static Map<String, Long> records   = new HashMap<>();
	private static final int         CLICK_DELAY_TIME = 1000;

	/**
	 * Clicks are keyed by the calling source file and line number.
	 *
	 * @return true if the same call site was hit within CLICK_DELAY_TIME ms
	 */
	public static boolean  isFastClick() {
		// The map is wiped past 1000 call sites to bound memory, which also forgets recent clicks.
		if(records.size()>1000)records.clear();
		// Index 1 is the direct caller, so isFastClick must be called straight from the click
		// handler.
		StackTraceElement stack = new Throwable().getStackTrace()[1];

		long time = System.currentTimeMillis();
		String fileName = stack.getFileName()+stack.getLineNumber();
		Long it = records.get(fileName);
		// A first click measures from time 0, so it is never fast. Example: clicks 800 ms apart
		// give true; 1200 ms apart give false.
		long lt=time-(it==null?0:it);
		boolean flag=lt<= CLICK_DELAY_TIME;
		// The time is stored even for a fast click, so steady repeated taps keep being rejected.
		records.put(fileName, time);
		return flag;
	}

}
