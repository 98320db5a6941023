/*
 * A LinearLayout that only carries a show-delete-button flag for other code to set and read;
 * nothing in this class uses the flag for layout or drawing.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 可设置是否显示删除按钮的LinearLayout
 *
 */
public class DrawableLinearLayout extends LinearLayout {

	/**
	 * Starts false for each instance until setShowDeleteButton is called.
	 */
	private boolean isShowDeleteButton = false;
	public DrawableLinearLayout(Context context) {
		super(context);
	}
	
	public DrawableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * @Title: setShowDeleteButton
	 * @Description: 设置是否显示删除按钮
	 * @param isShowDeleteButton
	 * @return void
	 */
	public void setShowDeleteButton(boolean isShowDeleteButton) {
		this.isShowDeleteButton = isShowDeleteButton;
	}
	
	/**
	 * @Title: isShowDeleteButton
	 * @Description: 是否显示删除按钮
	 * @return boolean
	 */
	public boolean isShowDeleteButton() {
		return this.isShowDeleteButton;
	}
}
