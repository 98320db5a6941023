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

public class ResultListView extends ListView {
	
    private LinearLayout llytResultListViewTitle;
    private TextView tvListTitle;
    
    // 标题的高度
    private int tvListTitleHeight;
    

    public ResultListView(Context context) {
        super(context);
    }

    public ResultListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The title header is not added as a child, so it must be measured by hand after the list
     * measures itself.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (llytResultListViewTitle != null) {
            measureChild(llytResultListViewTitle, widthMeasureSpec,
                    heightMeasureSpec);
            tvListTitleHeight = tvListTitle.getMeasuredHeight();
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (llytResultListViewTitle != null) {
            // Drawn after the list's children so the header sits on top of the first rows.
            drawChild(canvas, llytResultListViewTitle, getDrawingTime());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The header exists only when the adapter has more than two items; otherwise it stays null
        // and moveTitle, updateTitleText and hideTitle will throw. A null adapter just clears the
        // list.
        if (adapter != null && adapter.getCount() > 2) {
            llytResultListViewTitle = (LinearLayout) LayoutInflater.from(
                    getContext()).inflate(R.layout.tag_listview_title, this,
                    false);
            tvListTitle = (TextView) llytResultListViewTitle
                    .findViewById(R.id.tv_list_title);
            // Read straight after inflation, before any measure pass, so this height is normally
            // 0 until onMeasure reads it again.
            tvListTitleHeight = tvListTitle.getMeasuredHeight();
        }
    }

    public void moveTitle(String sectionTag, String sectionTagNext) {
        View childView = getChildAt(0);// 获取当前可以见的项

        if (childView != null) {
            int titleHeight = llytResultListViewTitle.getMeasuredHeight();
            //下部界面的顶部，即标题的底部
            int bottom = childView.getBottom();
            int top = 0;
            // When the first visible row's bottom rises above the header height, the header is
            // shifted up by the gap; e.g. bottom 30, height 50 gives top -20, pushing the title
            // out as the next section arrives.
            if (bottom < titleHeight) {// 第一个不全见的项
                // 向上移动View的高度的距离
                top = (bottom - titleHeight);
            }
            // 改变标题的布局
            llytResultListViewTitle.layout(0, top, llytResultListViewTitle.getMeasuredWidth(), titleHeight + top);
            
            // Below 8 px the row has almost left, so the next section's tag is shown.
            if (bottom < 8) {
                tvListTitle.setText(sectionTagNext);
            }
            // Once the row's bottom passes the title's height, the current tag comes back.
            if (bottom > tvListTitleHeight) {
                tvListTitle.setText(sectionTag);
            }
        }
    }
    
    public void updateTitleText(String title) {
    	if (title != null) {
    		tvListTitle.setText(title);
    	}
    	// Resets the header to the top, undoing any upward shift from moveTitle.
    	llytResultListViewTitle.layout(0, 0, llytResultListViewTitle.getMeasuredWidth(), llytResultListViewTitle.getMeasuredHeight());
    }
    
    public void hideTitle() {
    	// INVISIBLE keeps the header measured and laid out, only not drawn.
    	llytResultListViewTitle.setVisibility(View.INVISIBLE);
    }
}
