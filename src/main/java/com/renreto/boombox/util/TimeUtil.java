package com.renreto.boombox.util;

/**
 * 时间格式化工具
 *
 */
public class TimeUtil {

	/**
	 * 将毫秒数格式化为"分:秒"，如 83000 得到 "01:23"
	 * @param time 毫秒
	 * @return mm:ss
	 */
	public static String formatSecondTime(int time) {
		// Integer division drops the milliseconds, e.g. 83999 gives "01:23". Minutes do not wrap,
		// so 3600000 gives "60:00".
		int second = time / 1000;
		return String.format("%02d:%02d", second / 60, second % 60);
	}
}
