package com.renreto.boombox.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.R;

/**
 * @Title: SectionListView.java
 * @Package com.renreto.boombox.custom
 * @Description: 有标题滚动功能的ListView
 */
public class SectionListView extends ListView {

    private LinearLayout llytTagListViewTitle;
    private TextView tvListTitle;
    /** 标题的高度 */
    private int tvListTitleHeight;

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (llytTagListViewTitle != null) {
            measureChild(llytTagListViewTitle, widthMeasureSpec, heightMeasureSpec);
            tvListTitleHeight = tvListTitle.getMeasuredHeight();
        }
    }

    /**
     * Without this the header would have no layout position until moveTitle or updateTitleText
     * runs; it is pinned to the top after each list layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (llytTagListViewTitle != null) {
            llytTagListViewTitle.layout(0, 0, llytTagListViewTitle.getMeasuredWidth(), llytTagListViewTitle.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (llytTagListViewTitle != null) {
            // Drawn last so the floating section title overlays the list rows.
            drawChild(canvas, llytTagListViewTitle, getDrawingTime());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Header is created only when the adapter has more than two items; otherwise the title
        // field stays null and moveTitle, updateTitleText and hideTitle throw. A null adapter
        // just clears the list.
        if (adapter != null && adapter.getCount() > 2) {
            llytTagListViewTitle = (LinearLayout) LayoutInflater.from(
            		getContext()).inflate(R.layout.tag_listview_title, this,
                    false);
            tvListTitle = (TextView) llytTagListViewTitle.findViewById(R.id.tv_list_title);
            // Measured height before any measure pass is normally 0; onMeasure reads it again once
            // the header has been measured.
            tvListTitleHeight = tvListTitle.getMeasuredHeight();
        }
    }

    /**
     * @param sectionTag
     * @param sectionTagNext
     * @Title: moveTitle
     */
    public void moveTitle(String sectionTag, String sectionTagNext) {
        // 获取当前可以见的项
        View childView = getChildAt(0);

        if (childView != null) {
            int titleHeight = llytTagListViewTitle.getMeasuredHeight();
            // 下部界面的顶部，即标题的底部
            int bottom = childView.getBottom();
            int top = 0;
            // Row bottom under the header height means the next section is pushing in; the header
            // moves up by the difference, e.g. bottom 30 and height 50 gives top -20.
            if (bottom < titleHeight) {// 第一个不全见的项
                // 向上移动View的高度的距离
                top = (bottom - titleHeight);
            }
            // 改变标题的布局
            llytTagListViewTitle.layout(0, top, llytTagListViewTitle.getMeasuredWidth(), titleHeight + top);

            // Under 8 px the first row has nearly scrolled off, so the next section's tag takes
            // over.
            if (bottom < 8) {
                tvListTitle.setText(sectionTagNext);
            }
            if (bottom > tvListTitleHeight) {
                tvListTitle.setText(sectionTag);
            }
        }
    }

    /**
     * @param title
     * @return void
     * @Title: updateTitleText
     * @Description: 更新标题文本
     */
    public void updateTitleText(String title) {
        if (title != null) {
            tvListTitle.setText(title);
        }
        // Puts the header back at the top, clearing any shift made by moveTitle.
        llytTagListViewTitle.layout(0, 0, llytTagListViewTitle.getMeasuredWidth(), llytTagListViewTitle.getMeasuredHeight());
    }

    /**
     * @Title: hideTitle
     * @Description: 隐藏显示，占位
     */
    public void hideTitle() {
        // INVISIBLE, not GONE, so the header keeps its place in layout.
        llytTagListViewTitle.setVisibility(View.INVISIBLE);
    }
}
