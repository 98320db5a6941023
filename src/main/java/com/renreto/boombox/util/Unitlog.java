/*
 * Wraps Log.i so callers log at info level under their own tag.
 */
package com.renreto.boombox.util;

import android.util.Log;

/**
 * 日志输出工具
 *
 */
public class Unitlog {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
