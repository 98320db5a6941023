package com.renreto.boombox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.renreto.boombox.R;
import com.renreto.boombox.adapter.DownloadListViewAdapter;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.custom.DrawableLinearLayout;

/**
 * 下载列表：左滑某项显示其删除按钮，右滑收起
 *
 */
public class SwipListView extends ListView {

	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mDownPosition = INVALID_POSITION;// 按下时手指所在的项
	private boolean mSwiped;// 本次触摸已作为横滑处理

	public SwipListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch passes here first, even one that lands on a clickable part of a row, so the
		// down point is taken here and a sideways move is taken over from the row.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			// A down outside any row gives INVALID_POSITION, which turns swiping off for the whole
			// touch.
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			mSwiped = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			// Returning true sends the rest of the gesture to onTouchEvent and a cancel to the
			// touched row.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// Once swiped, later moves and the up are swallowed, so one touch opens or closes at
			// most one row.
			if (mSwiped)
				return true;
			if (isSwipe(ev)) {
				mSwiped = true;
				// Direction is measured from the down point, not from the last move.
				swipe(ev.getX() < mDownX);
				// The list drops its own press, click and scroll for this touch.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 从按下点横向移动超过touch slop且大于纵向移动，即为横滑
	 */
	private boolean isSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		// E.g. with a slop of 16 px, 20 px across and 10 px down is a swipe; 20 px across and 25
		// px down is not.
		return mDownPosition != INVALID_POSITION && dx > mTouchSlop
				&& dx > Math.abs(ev.getY() - mDownY);
	}

	/**
	 * 左滑显示按下项的删除按钮（先收起已打开的项），右滑收起它
	 * @param left
	 */
	private void swipe(boolean left) {
		// The cast requires the list's adapter to be a DownloadListViewAdapter.
		DownloadListViewAdapter adapter = (DownloadListViewAdapter) getAdapter();
		DownloadMusic downloadMusic = (DownloadMusic) adapter.getItem(mDownPosition);
		// A right swipe only closes, and only when the pressed row is the one that is open.
		if (!left) {
			if (downloadMusic.isShowDeleteButton())
				hidetExtra();
			return;
		}
		// A left swipe on a row that is already open does nothing.
		if (downloadMusic.isShowDeleteButton())
			return;
		// Any other open row is closed first, so at most one delete button shows.
		hidetExtra();
		// Position minus the first visible position gives the child index of the pressed row.
		DrawableLinearLayout dllytItemMain = (DrawableLinearLayout) getChildAt(
				mDownPosition - getFirstVisiblePosition()).findViewById(R.id.dllyt_item_main);
		adapter.showDeleteButton(dllytItemMain);
		downloadMusic.setShowDeleteButton(true);
	}

	/**
	 * 收起已显示删除按钮的项
	 */
	public void hidetExtra() {
		DownloadListViewAdapter adapter = (DownloadListViewAdapter) getAdapter();
		// Flags are cleared for every item, including those off screen.
		for (int i = 0; i < adapter.getCount(); i++) {
			((DownloadMusic) adapter.getItem(i)).setShowDeleteButton(false);
		}
		// Rows on screen are moved back now; the others are reset when the adapter binds them.
		for (int i = 0; i < getChildCount(); i++) {
			DrawableLinearLayout dllytItemMain = (DrawableLinearLayout) getChildAt(i)
					.findViewById(R.id.dllyt_item_main);
			if (dllytItemMain.isShowDeleteButton()) {
				adapter.hideDeleteButton(dllytItemMain);
			}
		}
	}
}
