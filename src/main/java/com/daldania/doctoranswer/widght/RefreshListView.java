/*
 * Adds a pull-to-refresh header as row 0 and a tap-to-load-more footer as the last row of the
 * ListView. The header has a fixed height and is hidden by a negative top padding. A downward drag
 * at the top of the list reveals it at half the finger distance, and releasing past its full
 * height calls startRefresh. startRefresh keeps the header open and calls onRefresh until the
 * caller calls stopRefresh. The footer's mode decides whether a tap calls onLoadMore, and the
 * caller sets it back with stopLoadMore, loadAll or loadNonMyquestion. stopRefresh also resets the
 * footer, so loadAll must come after it.
 */
package com.daldania.doctoranswer.widght;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表：第0行是刷新头（下拉超过其高度松开即刷新），最后一行是点击加载更多的脚
 */
public class RefreshListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Only FOOT_MORE lets a footer tap load more; FOOT_LOADING stops a second tap while a load is
	 * running, and FOOT_END marks that there is no more data.
	 */
	private static final int FOOT_MORE = 0, FOOT_LOADING = 1, FOOT_END = 2;

	/** 0 空闲；调用方在刷新请求发出时置1，stopRefresh 复位 */
	public int state = 0;
	private IXListViewListener listener;
	private LinearLayout header;
	private TextView hintTv, timeTv, footerTv;
	private int headerHeight, visibleHeight, footMode;
	private boolean refreshing, loadEnable, pulling;
	/**
	 * Kept so that a refresh started by pulling shows the last time the caller set, since
	 * startRefresh always rewrites the time.
	 */
	private String time = "";
	/**
	 * -1 means no touch is being tracked; onTouchEvent sets it on the first event of a gesture and
	 * clears it on up or cancel.
	 */
	private float lastY = -1;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().density;
		headerHeight = (int) (60 * d);
		int pad = (int) (10 * d);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		hintTv = new TextView(context);
		hintTv.setText("下拉刷新");
		hintTv.setGravity(Gravity.CENTER);
		timeTv = new TextView(context);
		timeTv.setGravity(Gravity.CENTER);
		timeTv.setTextSize(12);
		timeTv.setTextColor(Color.GRAY);
		content.addView(hintTv);
		content.addView(timeTv);
		header = new LinearLayout(context);
		header.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		// The header starts collapsed, with its top padding equal to minus its height.
		setVisibleHeight(0);
		// The header is added as not selectable, so it can't be clicked as an item, but it still
		// counts as position 0 for getFirstVisiblePosition.
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerTv = new TextView(context);
		footerTv.setGravity(Gravity.CENTER);
		footerTv.setPadding(0, pad, 0, pad);
		footerTv.setVisibility(GONE);
		footerTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap starts loading only when load more is on, the footer shows "查看更多", no
				// refresh is running and a listener is set; the footer switches to loading first
				// so that a fast second tap is ignored.
				if (loadEnable && footMode == FOOT_MORE && !refreshing && listener != null) {
					setFooter(FOOT_LOADING, "正在加载...");
					listener.onLoadMore();
				}
			}
		});
		footer.addView(footerTv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
		setFooter(FOOT_MORE, "查看更多");
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/** 显示或隐藏加载更多；打开时回到“查看更多” */
	public void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		// Turning it off hides the footer text but leaves the footer row in the list.
		footerTv.setVisibility(enable ? VISIBLE : GONE);
		if (enable) {
			setFooter(FOOT_MORE, "查看更多");
		}
	}

	public void setRefreshTime(String time) {
		this.time = time == null ? "" : time;
		timeTv.setText(this.time.length() == 0 ? "" : "上次更新：" + this.time);
	}

	/** 显示刷新中并回调 onRefresh；已在刷新（或 state 不为0）时只更新时间 */
	public void startRefresh(String time) {
		setRefreshTime(time);
		// The time is updated before this check, so a call that is blocked still refreshes the
		// time label.
		if (refreshing || state != 0) {
			return;
		}
		refreshing = true;
		hintTv.setText("正在刷新...");
		setVisibleHeight(headerHeight);
		// Scrolls to the top so the open header can be seen even when the refresh is started from
		// code.
		setSelection(0);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	public void stopRefresh() {
		refreshing = false;
		// Clearing state here lets the next refresh start, because startRefresh refuses to run
		// while state is not 0.
		state = 0;
		hintTv.setText("下拉刷新");
		setVisibleHeight(0);
		// The footer goes back to "查看更多", so a loadAll or loadNonMyquestion call made before this
		// is undone.
		stopLoadMore();
	}

	public void stopLoadMore() {
		setFooter(FOOT_MORE, "查看更多");
	}

	public void loadAll() {
		setFooter(FOOT_END, "已全部加载");
	}

	public void loadNonMyquestion() {
		setFooter(FOOT_END, "暂无数据");
	}

	private void setFooter(int mode, String text) {
		footMode = mode;
		footerTv.setText(text);
	}

	/** 固定高的头部内容用负的上内边距收起，visible 为露出的高度 */
	private void setVisibleHeight(int visible) {
		visibleHeight = Math.max(0, visible);
		// For example, with headerHeight 120 px, visible 0 sets padding -120 (hidden), 60 sets -60
		// (half shown) and 150 sets +30. Above the header height the padding becomes positive,
		// which leaves extra space above the content.
		header.setPadding(0, visibleHeight - headerHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// The very first event may arrive with no down event before it, for example when a child
		// consumed the down, so lastY is set from it to avoid a jump.
		if (lastY == -1 || action == MotionEvent.ACTION_DOWN) {
			lastY = ev.getRawY();
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The drag is taken over only at the list top, and only when the header is already
			// partly open or the finger moves down, so an upward drag of a closed header still
			// scrolls the list.
			if (!refreshing && getFirstVisiblePosition() == 0 && (visibleHeight > 0 || dy > 0)) {
				pulling = true;
				// Halving the finger movement makes the pull feel resistant; for example, a 100 px
				// downward drag opens the header by 50 px, and an upward drag shrinks it, never
				// below 0.
				setVisibleHeight(visibleHeight + (int) (dy / 2));
				hintTv.setText(visibleHeight > headerHeight ? "松开刷新数据" : "下拉刷新");
				setSelection(0);
				return true;
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastY = -1;
			if (pulling) {
				// 下拉手势不当作点击：交给 ListView 的是取消
				pulling = false;
				// Only a real release past the full header height refreshes, and a cancel just
				// collapses the header.
				if (visibleHeight > headerHeight && action == MotionEvent.ACTION_UP) {
					startRefresh(time);
				}
				// This also collapses the header when startRefresh was blocked by state or an
				// existing refresh, so the header never stays half open.
				if (!refreshing) {
					setVisibleHeight(0);
				}
				// A cancel is sent to ListView in place of the up event, so the row under the
				// finger is not clicked at the end of a pull.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}
}
