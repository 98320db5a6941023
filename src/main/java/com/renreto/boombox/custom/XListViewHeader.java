/*
 * The header of a pull-to-refresh list: a container whose height is set from outside, holding an
 * icon and a progress bar whose display follows one of three states. initView inflates the
 * container at height 0 and builds the animations. setState switches between icon and progress bar
 * and animates the icon on entering or leaving READY. setVisiableHeight and getVisiableHeight
 * resize and read the container.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.renreto.boombox.R;

/**
 * 下拉刷新列表的头部
 *
 */
public class XListViewHeader extends LinearLayout {
    private LinearLayout mContainer;
    private ImageView mIcon;// 随下拉动作改变状态的图标
    private ProgressBar mProgressBar;// 刷新的进度条
    private AnimationSet upAnimSet;
    private AnimationSet downAnmiSet;
    private Animation upRotateAnima;
    private Animation downRotateAnima;

    /**
     * Changed only by setState, which reads the old value to pick an animation before storing the
     * new one.
     */
    private int mState = STATE_NORMAL;

    public final static int STATE_NORMAL = 0;// 普通
    public final static int STATE_READY = 1;// 准备刷新
    public final static int STATE_REFRESHING = 2;// 正在刷新
    private final int ROTATE_ANIM_DURATION = 200;

    public XListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    public XListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // 顶部刷新栏布局设置
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // Inflated with no parent and then added at height 0, so the header starts collapsed until
        // setVisiableHeight grows it.
        mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_head, null);
        addView(mContainer, lp);
        // Keeps the container at the bottom of this layout.
        setGravity(Gravity.BOTTOM);// 底对齐

        // These ids are found inside the container just added as a child.
        mIcon = (ImageView) findViewById(R.id.xlistview_head_img);
        mProgressBar = (ProgressBar) findViewById(R.id.xlistview_progress);
        iniAnim();
    }

    /**
     * 初始化刷新动画
     */
    private void iniAnim() {
        upAnimSet = new AnimationSet(true);
        downAnmiSet = new AnimationSet(true);
        AlphaAnimation upAlphaAnim = new AlphaAnimation(0, 1);
        upAlphaAnim.setDuration(ROTATE_ANIM_DURATION * 2);
        upAlphaAnim.setFillAfter(true);
        AlphaAnimation downAlphaAnim = new AlphaAnimation(1, 0);
        downAlphaAnim.setDuration(ROTATE_ANIM_DURATION * 2);
        downAlphaAnim.setFillAfter(true);
        // -180f * 3 / 2 is -270 degrees, turned around the icon's center over 400ms while the icon
        // fades in.
        upRotateAnima = new RotateAnimation(0f, -180f * 3 / 2, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        upRotateAnima.setDuration(ROTATE_ANIM_DURATION * 2);
        upRotateAnima.setFillAfter(true);
        downRotateAnima = new RotateAnimation(-180f * 3 / 2, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        downRotateAnima.setDuration(ROTATE_ANIM_DURATION * 2);
        downRotateAnima.setFillAfter(true);

        upAnimSet.addAnimation(upAlphaAnim);
        upAnimSet.addAnimation(upRotateAnima);
        // Fill-after keeps the icon at its final angle and alpha once an animation ends.
        upAnimSet.setFillAfter(true);
        downAnmiSet.addAnimation(downAlphaAnim);
        downAnmiSet.addAnimation(downRotateAnima);
        downAnmiSet.setFillAfter(true);

    }

    public void setState(int state) {
        // 和当前的状态相同，不进行处理
        if (state == mState) return;

        // 正在刷新，图标消失，加载进度条显示
        if (state == STATE_REFRESHING) {
            // Clearing drops any held rotation or fade before the icon is hidden.
            mIcon.clearAnimation();
            mIcon.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // 其他情况，图标显示，加载进度条隐藏
            mIcon.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        switch (state) {
        case STATE_NORMAL:
            // Leaving READY plays the reverse fade and rotation; leaving REFRESHING just resets
            // the icon.
            if (mState == STATE_READY) {
                mIcon.startAnimation(downAnmiSet);
            }
            if (mState == STATE_REFRESHING) {
                mIcon.clearAnimation();
            }

            break;
        case STATE_READY:
            if (mState != STATE_READY) {
                mIcon.startAnimation(upAnimSet);
            }
            break;
        default:
            break;
        }

        // 更新当前状态
        mState = state;
    }

    /**
     * @param height
     * @return void
     * @Title: setVisiableHeight
     * @Description: 设置列表头部高度
     */
    public void setVisiableHeight(int height) {
        // Negative heights are clamped to 0; for example, -15 becomes 0.
        if (height < 0) {
            height = 0;
        }
        // The cast holds because addView in initView gave the container LinearLayout.LayoutParams.
        LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();
        lp.height = height;
        mContainer.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Returns the laid-out height, which lags a new value from setVisiableHeight until the
        // next layout pass.
        return mContainer.getHeight();
    }
}
