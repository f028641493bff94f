/*
 * Reveals a button of width rightWidth on a row by scrolling the row's content left. Rows must be
 * laid out that much wider than the list, with the button at their right edge.
 * onInterceptTouchEvent records the down point and the touched row. It takes a gesture once the
 * move is past touchSlop and more horizontal than vertical. onTouchEvent then scrolls that row,
 * clamped between 0 and rightWidth, and on release snaps it fully open or closed. At most one row
 * is open, in openView. A touch anywhere but its revealed button closes it and is consumed, and so
 * does any change in the adapter's data.
 */
package com.daldania.doctoranswer.widght;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daldania.doctoranswer.R;

/**
 * 左滑露出行右侧宽 getRightViewWidth() 的按钮（行比列表宽这么多，左移即可见）；右滑或点别处收回
 */
public class SwipeListView extends ListView {

	private final int rightWidth, touchSlop;
	private float downX, downY;
	private int downScroll;
	private View touchView, openView;
	private boolean swiping, eating;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This width must match the extra width the adapter gives each row, or the row scrolls too
		// little or too far.
		rightWidth = getResources().getDimensionPixelSize(R.dimen.dp50);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return rightWidth;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// adapter must be non-null, since the observer is registered on it directly.
		super.setAdapter(adapter);
		// 数据变了（如删除后），打开的行被复用前先收回
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				close();
			}
		});
	}

	private void close() {
		if (openView != null) {
			openView.scrollTo(0, 0);
			openView = null;
		}
	}

	private boolean isHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			// pointToPosition returns -1 off any row, and getChildAt gives null for an index out
			// of range, so touchView is null when the press is not on a visible row.
			touchView = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			// Starting from the row's current scroll lets an open row be dragged back closed from
			// its open position.
			downScroll = touchView == null ? 0 : touchView.getScrollX();
			// 有打开的行时，除了点它露出的按钮，按下都只用来收回
			eating = openView != null && (touchView != openView || downX < getWidth() - rightWidth);
			// Returning true on the down event sends this whole gesture to onTouchEvent, where
			// eating swallows it until up or cancel.
			if (eating) {
				close();
				return true;
			}
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && touchView != null && isHorizontal(ev)) {
			swiping = true;
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		// Every event of a gesture that only closed a row is consumed, so nothing under the finger
		// is clicked or scrolled.
		if (eating) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				eating = false;
			}
			return true;
		}
		// Covers gestures that ListView already handles itself, because the move was not taken
		// during interception.
		if (action == MotionEvent.ACTION_MOVE && !swiping && touchView != null && isHorizontal(ev)) {
			// 开始横滑：让 ListView 放弃这次点击
			swiping = true;
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			// Moving the finger left increases the scroll. For example, with rightWidth 100,
			// downScroll 0 and a 70 px left drag, the scroll is 70; an open row (100) dragged 60
			// px right drops to 40.
			int x = downScroll + (int) (downX - ev.getX());
			touchView.scrollTo(Math.max(0, Math.min(rightWidth, x)), 0);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			// The row snaps to the nearer end: above half of rightWidth it opens fully and becomes
			// openView, otherwise it closes, so 70 of 100 opens and 40 of 100 closes.
			if (touchView.getScrollX() > rightWidth / 2) {
				touchView.scrollTo(rightWidth, 0);
				openView = touchView;
			} else {
				touchView.scrollTo(0, 0);
				openView = null;
			}
		}
		return true;
	}
}
