/*
 * Draws a scrollable tab row for a ViewPager, with one TextView tab per page. Clicking a tab moves
 * the pager, and the pager's callbacks move the strip back. onPageScrolled stores currentPosition
 * and currentOffset and scrolls the row so the moving tab stays in view. onDraw uses those values
 * to slide an indicator bar between the two tabs. onPageSelected recolors the titles so only the
 * current page uses selectedTextColor. Setters that change tab layout or text call updateTabs,
 * while those that only affect drawing just invalidate.
 */
package com.daldania.doctoranswer.widght;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标签栏：每页一个标题，点击切页；当前页标题用选中色，下方画指示条，整栏底部画一条细线
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private static final int UNDERLINE_COLOR = 0x1A000000, TEXT_COLOR = 0xFF666666;

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int currentPosition;
	private float currentOffset;
	private boolean shouldExpand;
	/**
	 * The indicator defaults to the grey text color and the dividers to the faint underline color
	 * until their setters are called.
	 */
	private int dividerColor = UNDERLINE_COLOR, indicatorColor = TEXT_COLOR, selectedTextColor = TEXT_COLOR;
	private int underlineHeight, indicatorHeight, textSize, tabBackground, tabPadding;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport stretches the tab container to the strip's width when the tabs are
		// narrower, so the expand mode has room to share.
		setFillViewport(true);
		// Without this, a view whose background is not set is drawn without calling onDraw, and
		// the underline and indicator would never appear.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		float d = getResources().getDisplayMetrics().density;
		underlineHeight = (int) (2 * d);
		indicatorHeight = (int) (8 * d);
		tabPadding = (int) (24 * d);
		// Held in pixels from 12 sp, so it follows the user's font scale; it is applied later with
		// COMPLEX_UNIT_PX so it is not scaled again.
		textSize = (int) (12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// setOnPageChangeListener replaces any listener set on the pager before, so other code
		// must not rely on having its own.
		pager.setOnPageChangeListener(this);
		tabsContainer.removeAllViews();
		// The pager must already have its adapter; tabs are built once from its count and titles,
		// so adding pages later needs another setViewPager call.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int page = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(page);
				}
			});
			tabsContainer.addView(tab);
		}
		// Taken from the pager so the indicator starts under the page already showing, before any
		// scroll callback arrives.
		currentPosition = pager.getCurrentItem();
		updateTabs();
	}

	private void updateTabs() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// In expand mode every tab gets width 0 and weight 1, so they share the row evenly and
			// the side padding is dropped; otherwise each tab wraps its text with tabPadding on
			// both sides.
			tab.setLayoutParams(shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(shouldExpand ? 0 : tabPadding, 0, shouldExpand ? 0 : tabPadding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// The selected color comes from the pager's current item and not from currentPosition,
			// which can still lag during a scroll.
			tab.setTextColor(pager != null && i == pager.getCurrentItem() ? selectedTextColor : TEXT_COLOR);
			tab.setBackgroundResource(tabBackground);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0) {
			return;
		}
		int h = getHeight();
		// currentPosition must be a valid tab index here; it is only set by setViewPager and
		// onPageScrolled.
		View tab = tabsContainer.getChildAt(currentPosition);
		float left = tab.getLeft(), right = tab.getRight();
		if (currentOffset > 0 && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			// The indicator moves linearly toward the next tab. For example, tab 0 at 0–100 and
			// tab 1 at 100–180 with offset 0.5 give left 0+0.5·100 = 50 and right 100+0.5·80 =
			// 140.
			left += currentOffset * (next.getLeft() - left);
			right += currentOffset * (next.getRight() - right);
		}
		paint.setColor(UNDERLINE_COLOR);
		// The baseline always uses UNDERLINE_COLOR across the full container width, and
		// dividerColor does not affect it.
		canvas.drawRect(0, h - underlineHeight, tabsContainer.getWidth(), h, paint);
		paint.setColor(indicatorColor);
		canvas.drawRect(left, h - indicatorHeight, right, h, paint);
		paint.setColor(dividerColor);
		// One divider sits at the right edge of every tab but the last, spanning the middle half
		// of the height.
		for (int i = 0; i < count - 1; i++) {
			float x = tabsContainer.getChildAt(i).getRight();
			canvas.drawLine(x, h / 4f, x, h * 3 / 4f, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The pager reports position as the left page of the pair being shown, so offset 0.3 at
		// position 2 means 30% of the way to page 3.
		currentPosition = position;
		currentOffset = positionOffset;
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// The target is the moving tab's left edge plus the scrolled fraction of its width,
			// minus tabPadding to leave a margin; HorizontalScrollView keeps the value within its
			// scroll range.
			scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - tabPadding, 0);
		}
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		// Only the text colors change on selection, since the indicator already follows
		// onPageScrolled.
		updateTabs();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabs();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		underlineHeight = px;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		indicatorHeight = px;
		invalidate();
	}

	public void setTextSize(int px) {
		textSize = px;
		updateTabs();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		invalidate();
	}

	public void setSelectedTextColor(int color) {
		selectedTextColor = color;
		updateTabs();
	}

	/** 标签背景资源，0 为无背景 */
	public void setTabBackground(int resId) {
		tabBackground = resId;
		updateTabs();
	}
}
