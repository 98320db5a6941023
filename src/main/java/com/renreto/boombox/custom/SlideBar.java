/*
 * Draws a vertical index of letters centered in the view and turns finger movement over it into
 * letter selections. setLetters must be called before the first draw or touch event, because both
 * read the list's size. onDraw computes startDrawLetterY, and dispatchTouchEvent uses it to map a
 * touch's y to a letter index. On each change to a valid index, the listener gets the letter, the
 * optional dialog shows it, and the letter is highlighted on redraw. Lifting the finger clears the
 * highlight and hides the dialog.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * @Title: SlideBar.java
 * @Package com.renreto.boombox.custom
 * @Description: 滑动字母;
 */
public class SlideBar extends View {

    private List<String> sectionLetters;
    private Paint paint = new Paint();
    /**
     * -1 means no letter is highlighted; it is set on a change of index and reset on ACTION_UP.
     */
    private int curSelectedIndex = -1;
    private int letterSize;
    /**
     * Pixel distance between consecutive baselines.
     */
    private int letterHeight;
    private OnTouchLetterChangListener onTouchLetterChangListener;
    private TextView letterDialog;
    /** 起始的Draw的字母的Y坐标  */
    private int startDrawLetterY;

    public SlideBar(Context context) {
        super(context);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int length = sectionLetters.size();
        if (length > 0) {
            int width = getWidth();// 获取对应宽度
            int height = getHeight();// 获取对应高度
            // Centers the run of baselines: a height of 500 with 26 letters and letterHeight 18
            // gives 250 - 450/2 = 25, so the baselines run from 25 to 475.
            startDrawLetterY = height / 2 - letterHeight * (length - 1) / 2;
            // 循环画所有字母
            for (int i = 0; i < length; i++) {
                String tempLetter = sectionLetters.get(i);
                paint.setColor(Color.BLACK);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setAntiAlias(true);// 去锯齿
                paint.setTextSize(letterSize);
                // 被选中的文本进行高亮处理
                if (i == curSelectedIndex) {
                    paint.setColor(Color.parseColor("#6fb2e0"));
                    paint.setFakeBoldText(true);
                }
                // x坐标等于中间-字符串宽度的一半.
                float xPos = width / 2 - paint.measureText(tempLetter) / 2;
                float yPos = startDrawLetterY + i * letterHeight;
                canvas.drawText(tempLetter, xPos, yPos, paint);
                // Reset clears the highlight color and fake bold so they do not carry over to the
                // next letter; every setting is applied again on each pass.
                paint.reset();// 重置画笔
            }
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int length = sectionLetters.size();
        if (length > 0) {
            final float y = event.getY();// 点击y坐标
            // Letter i is drawn above its baseline startDrawLetterY + i * letterHeight, so a touch
            // between baselines i - 1 and i is on letter i; a letterHeight of 0 gives a float
            // division by zero.
            final int index = (int) Math.ceil((y - startDrawLetterY) / letterHeight);

            int lastSelectedIndex = curSelectedIndex;// 上次点击的字母下标
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    curSelectedIndex = -1;
                    if (null != letterDialog) {
                        letterDialog.setVisibility(View.INVISIBLE);
                    }
                    invalidate();
                    break;
                // Every other action, including down, move and cancel, lands here.
                default:
                    // 滑动时,当前的点位与startDrawLetterY差非letterhHight就不会操作
                    if (lastSelectedIndex != index) {
                        // With startDrawLetterY 25 and letterHeight 18, y 50 gives ceil(1.39) = 2.
                        // y 10 gives ceil(-0.83), which casts to 0, so a touch up to one spacing
                        // above the first baseline still selects letter 0.
                        if (index >= 0 && index < length) {
                            if (null != onTouchLetterChangListener) {
                                onTouchLetterChangListener.onTouchLetterChange(sectionLetters.get(index));
                            }
                            if (null != letterDialog) {
                                letterDialog.setText(sectionLetters.get(index));
                                letterDialog.setVisibility(View.VISIBLE);
                            }
                            curSelectedIndex = index;
                            invalidate();
                        } else {
                            if (null != letterDialog) {
                                letterDialog.setVisibility(INVISIBLE);
                            }
                        }
                    }
                    break;
            }
        }

        // Always consumes the event, even with an empty list, so this view keeps receiving the
        // whole gesture.
        return true;
    }

    /**
     * @return void
     * @Title: setOnTouchLetterChangeListener
     * @Description: 为SlideBar设置触摸字母变化监听器
     */
    public void setOnTouchLetterChangeListener(OnTouchLetterChangListener onTouchLetterChangListener) {
        this.onTouchLetterChangListener = onTouchLetterChangListener;
    }

    /**
     * @param letterDialog
     * @return void
     * @Title: setLetterDialog
     * @Description: 设置对话框
     */
    public void setLetterDialog(TextView letterDialog) {
        this.letterDialog = letterDialog;
    }

    /**
     * @param letters
     * @param letterSize
     * @param letterHeight
     * @return void
     * @Title: setLetters
     * @Description: 设置字母
     */
    public void setLetters(List<String> letters, int letterSize, int letterHeight) {

        this.sectionLetters = letters;
        this.letterSize = letterSize;
        this.letterHeight = letterHeight;
    }

    /**
     * Receives the letter each time the touched index changes to a valid one.
     */
    public interface OnTouchLetterChangListener {
        public void onTouchLetterChange(String letter);
    }

}
