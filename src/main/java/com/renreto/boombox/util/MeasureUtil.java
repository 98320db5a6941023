/*
 * Reads screen size and density: the instance methods use the metrics of the Activity given at
 * construction, while dip2px is static and works with any Context.
 */
package com.renreto.boombox.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与单位换算工具
 *
 */
public class MeasureUtil {

	private DisplayMetrics dm;

	public MeasureUtil(Activity activity) {
		dm = activity.getResources().getDisplayMetrics();
	}

	/**
	 * 将dp值转换为px值
	 * @param context
	 * @param dpValue
	 * @return 四舍五入后的像素值
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5, so 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 屏幕密度（dpi），如160、240、320
	 */
	public int getDensity() {
		return dm.densityDpi;
	}

	/**
	 * 屏幕宽度（px）
	 */
	public int getWidth() {
		return dm.widthPixels;
	}

	/**
	 * 屏幕高度（px）
	 */
	public int getHeight() {
		return dm.heightPixels;
	}
}
