/*
 * Extends ListView with a pull-down header that starts a refresh and a pull-up or tapped footer
 * that starts loading more, both reported through IXListViewListener. onTouchEvent turns vertical
 * finger movement into a header height or a footer bottom padding, scaled down by OFFSET_RADIO. On
 * release it decides whether to start refreshing or loading, then springs header and footer back
 * with one Scroller that mScrollBackRunnable applies frame by frame. The caller must call
 * stopRefresh or stopLoadMore when its work ends, because mPullRefreshing and mPullLoading
 * otherwise stay set and block a new request of the same kind.
 */
package com.renreto.boombox.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.renreto.boombox.R;

/**
 * 下拉刷新、上拉加载更多的列表
 *
 */
public class XListView extends ListView {

	/**
	 * -1 means no touch is being tracked; it is reset on release, and the next event seeds it.
	 */
	private float mLastY = -1;
	private Scroller mScroller;// 松手后头部、底部回弹
	/**
	 * Set just before each startScroll; the runnable reads it every frame to know whether to move
	 * the header or the footer.
	 */
	private int mScrollBack;
	private final static int SCROLLBACK_HEADER = 0;
	private final static int SCROLLBACK_FOOTER = 1;
	private final static int SCROLL_DURATION = 400;
	/**
	 * Compared with the footer's bottom padding in px, so a pull past 50 px counts as far enough.
	 */
	private final static int PULL_LOAD_MORE_DELTA = 50;// 上拉超过此距离松手加载更多
	/**
	 * A 90 px finger move stretches the header or footer by 50 px.
	 */
	private final static float OFFSET_RADIO = 1.8f;// 手指移动距离与头部拉伸距离之比

	private IXListViewListener mListViewListener;

	// 头部
	private XListViewHeader mHeaderView;
	/**
	 * Measured once in initWithContext, since the header itself starts with no visible height.
	 */
	private int mHeaderViewHeight;// 头部内容高度，下拉超过它松手即刷新
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private View mFooterProgressBar;
	private TextView mFooterHintView;
	/**
	 * When false, the footer stays hidden and neither pulling nor tapping loads more.
	 */
	private boolean mEnablePullLoad;
	/**
	 * Set by startLoadMore and cleared by stopLoadMore or by enabling pull-load again.
	 */
	private boolean mPullLoading;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	/**
	 * Called by every constructor; the Scroller must exist before any touch, and the footer starts
	 * hidden until setPullLoadEnable(true).
	 */
	private void initWithContext(Context context) {
		mScroller = new Scroller(context);

		// The header is position 0 and the footer the last position; neither is selectable, so
		// item clicks only ever report real rows.
		mHeaderView = new XListViewHeader(context);
		// The header is laid out 0 px high until pulled, so its content is measured here: a fixed
		// layout height is taken as is, otherwise the content's own height.
		View headerContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		int contentHeight = headerContent.getLayoutParams().height;
		headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				contentHeight > 0 ? MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderViewHeight = headerContent.getMeasuredHeight();
		addHeaderView(mHeaderView, null, false);

		mFooterView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		addFooterView(mFooterView, null, false);
		setPullLoadEnable(false);
	}

	/**
	 * 设置是否可以上拉加载更多，不可以时隐藏底部
	 * @param enable
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any pending load so the footer shows its hint instead of a progress
			// bar.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterLoading(false, false);
			// 点击底部也可加载更多
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * 停止刷新，头部收回
	 */
	public void stopRefresh() {
		// Does nothing unless a refresh is running; with the flag cleared, resetHeaderHeight
		// collapses the header to 0.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	/**
	 * 停止加载更多，底部恢复
	 */
	public void stopLoadMore() {
		// Does nothing unless a load is running, so repeated calls are harmless.
		if (mPullLoading) {
			mPullLoading = false;
			setFooterLoading(false, false);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 底部状态：加载中只显示进度条，否则显示提示文字
	 * @param loading
	 * @param ready 已上拉到位，松手即加载
	 */
	private void setFooterLoading(boolean loading, boolean ready) {
		if (loading) {
			mFooterHintView.setVisibility(View.INVISIBLE);
			mFooterProgressBar.setVisibility(View.VISIBLE);
		} else {
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterHintView.setVisibility(View.VISIBLE);
			mFooterHintView.setText(ready ? "松开载入更多" : "查看更多");
		}
	}

	private void updateHeaderHeight(float delta) {
		// getVisiableHeight is the laid-out height, so the new height is computed here rather
		// than read back.
		int height = (int) delta + mHeaderView.getVisiableHeight();
		mHeaderView.setVisiableHeight(height);
		// While refreshing, the header keeps its refreshing state however far it is pulled.
		if (!mPullRefreshing) {
			mHeaderView.setState(height > mHeaderViewHeight ? XListViewHeader.STATE_READY
					: XListViewHeader.STATE_NORMAL);
		}
		setSelection(0);// 保持列表在顶部
	}

	/**
	 * 头部回弹：正在刷新时停在内容高度，否则收起
	 */
	private void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		// Nothing to animate when the header is already collapsed.
		if (height == 0)
			return;
		// A refreshing header at or below its content height is left where it is.
		if (mPullRefreshing && height <= mHeaderViewHeight)
			return;
		int finalHeight = 0;
		// Header at 150 px, content 100 px: refreshing scrolls from 150 to 100 (delta -50); not
		// refreshing scrolls from 150 to 0.
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		}
		mScrollBack = SCROLLBACK_HEADER;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		postOnAnimation(mScrollBackRunnable);
	}

	private void updateFooterHeight(float delta) {
		// The footer stretch is stored as bottom padding and never goes below 0.
		int height = mFooterView.getPaddingBottom() + (int) delta;
		if (height < 0)
			height = 0;
		if (mEnablePullLoad && !mPullLoading) {
			// The hint switches to "release to load" once the padding passes 50 px, but not while
			// a load is running.
			setFooterLoading(false, height > PULL_LOAD_MORE_DELTA);
		}
		mFooterView.setPadding(0, 0, 0, height);
	}

	private void resetFooterHeight() {
		int bottom = mFooterView.getPaddingBottom();
		if (bottom > 0) {
			mScrollBack = SCROLLBACK_FOOTER;
			mScroller.startScroll(0, bottom, 0, -bottom, SCROLL_DURATION);
			postOnAnimation(mScrollBackRunnable);
		}
	}

	private void startLoadMore() {
		// Guards both the tap and the release path, so onLoadMore is not called again before
		// stopLoadMore.
		if (mPullLoading)
			return;
		mPullLoading = true;
		setFooterLoading(true, false);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds the last position if the down event was never seen here.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down the screen.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch takes priority; the footer branch needs the last visible position
			// to be the footer, since getCount includes header and footer.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				// 列表在顶部，下拉拉伸头部
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || deltaY < 0)) {
				// 列表在底部，上拉拉伸底部
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// 松手
			mLastY = -1;
			// A refresh starts only once per pull and only when the header was stretched past its
			// content height.
			if (getFirstVisiblePosition() == 0 && !mPullRefreshing
					&& mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
				// 下拉超过头部高度，开始刷新
				mPullRefreshing = true;
				mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			}
			// A release past 50 px of footer padding starts loading, which startLoadMore skips if
			// a load is already running.
			if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			// Reset runs after the decisions above, so a newly started refresh keeps the header at
			// its content height instead of collapsing.
			resetHeaderHeight();
			resetFooterHeight();
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * 回弹动画：每帧按mScroller的位置设置头部高度或底部留白，直到结束
	 */
	private final Runnable mScrollBackRunnable = new Runnable() {
		@Override
		public void run() {
			// Returns false once the scroll has finished; the runnable then stops reposting
			// itself.
			if (mScroller.computeScrollOffset()) {
				if (mScrollBack == SCROLLBACK_HEADER) {
					mHeaderView.setVisiableHeight(mScroller.getCurrY());
				} else {
					mFooterView.setPadding(0, 0, 0, mScroller.getCurrY());
				}
				postOnAnimation(this);
			}
		}
	};

	/**
	 * 下拉刷新、上拉加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Called once per release that pulls the header past its content height.
		 */
		public void onRefresh();

		/**
		 * Called from startLoadMore, by a far enough pull-up or a tap on the footer.
		 */
		public void onLoadMore();
	}
}
