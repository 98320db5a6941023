/*
 * An EditText that shows a 16dp clear icon as its right compound drawable and empties the text
 * when a tap ends on that icon. The constructor picks and sizes the icon and starts with it
 * hidden. setClearIconVisible swaps the icon in or out and keeps the other three drawables.
 * onTouchEvent clears only while the icon is set.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.renreto.boombox.R;

/**
 * @Title: ClearableEditText.java
 * @Package com.renreto.boombox.custom
 * @Description: 有清空按钮的EditText
 */
public class ClearableEditText extends EditText {
    /**
     * 清空按钮图标,大小通过setBounds固定为16dp
     */
    private Drawable clearDrawable;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        // 获取EditText的drawableRight,即输入框右边的控制组件
        super(context, attrs, defStyle);
        // Index 2 is the right drawable, so a right drawable given in the layout takes precedence
        // over the bundled icon.
        clearDrawable = getCompoundDrawables()[2];
        if (null == clearDrawable) {
            clearDrawable = getResources().getDrawable(R.drawable.clear_edittext);
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 16dp to pixels with rounding; for example, density 1.5 gives 24.5, which
        // becomes 24px.
        int dpSize = (int) (16.0f * density + 0.5f);
        // Bounds are set here because setCompoundDrawables draws with the drawable's existing
        // bounds.
        clearDrawable.setBounds(0, 0, dpSize, dpSize);
        // 默认设置隐藏图标
        setClearIconVisible(false);

    }

    // 处理删除事件
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // getCompoundDrawables()[2]代表右侧的Drawable,如果他的座标位于EditText的X坐标大于View的宽度减去Padding的宽度减去Drawable的宽度,即我们的按钮区域。
            boolean isClean = getCompoundDrawables()[2] != null;
            // 当点按位置到EditText的宽度-（bounds[2]的宽度+paddingRight）才处理事件
            isClean = isClean && (event.getX() > getWidth() - getTotalPaddingRight())
                    && (event.getX() < getWidth() - getPaddingRight());
            // For a 32px icon with width 300, paddingRight 10 and no drawable padding, a tap
            // ending strictly between x 258 and 290 clears the text.
            if (isClean) {
                this.setText("");
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * @param visible
     * @Title: setClearIconVisible
     * @Description: 设置删除图片
     */
    public void setClearIconVisible(boolean visible) {

        Drawable right = visible ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }
}
