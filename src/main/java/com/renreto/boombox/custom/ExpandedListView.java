package com.renreto.boombox.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView中使用的ListView，高度展开以显示全部列表项
 *
 */
public class ExpandedListView extends ListView {

	public ExpandedListView(Context context) {
		super(context);
	}

	public ExpandedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shifting MAX_VALUE right by 2 keeps the size inside the 30 bits MeasureSpec leaves below its
	 * two mode bits.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size makes the list measure every item, so it is as tall as
		// its content and the enclosing ScrollView does the scrolling.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
