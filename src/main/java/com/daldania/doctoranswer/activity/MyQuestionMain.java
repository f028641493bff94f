/*
 * Shows two question-list fragments in a ViewPager under a tab strip, titled for this month's and
 * last month's answers. onCreate reads the display metrics before building the views because
 * setTabsValue needs them to convert dp and sp sizes into pixels. The pager gets its adapter
 * before the tab strip is bound to it. The adapter keeps each fragment in a field, so repeated
 * getItem calls return the same instance. onResume and onPause report the screen to MobclickAgent.
 */
package com.daldania.doctoranswer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.umeng.analytics.MobclickAgent;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.fragment.MyLeftQuestionFragment;
import com.daldania.doctoranswer.fragment.MyRightQuestionFragment;
import com.daldania.doctoranswer.widght.HeadBar;
import com.daldania.doctoranswer.widght.PagerSlidingTabStrip;

public class MyQuestionMain extends FragmentActivity {
	private HeadBar mHeadBar;
	private ViewPager mPager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Read in onCreate before InitView runs; it converts the 1 dp underline, the 4 dp indicator
	 * and the 16 sp text size into pixels.
	 */
	private DisplayMetrics dm;
	private MyLeftQuestionFragment leftFragment;
	private MyRightQuestionFragment rightFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_question_main);
		dm = getResources().getDisplayMetrics();
		InitView();
	}

	/**
	 * 初始化界面
	 */
	private void InitView() {
		mHeadBar = (HeadBar) findViewById(R.id.my_question_headbar);
		mHeadBar.setTitleTvString(R.string.myquestion_title);
		mPager = (ViewPager) findViewById(R.id.my_pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.my_question_tabs);
		InitViewPager();
	}

	/**
	 * 设置界面
	 */
	private void InitViewPager() {
		mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// Bound after the pager has its adapter, so the strip can take the two titles from it.
		tabs.setViewPager(mPager);
		setTabsValue();
	}

	/**
	 * 对PagerSlidingTabStrip的各项属性进行赋值。
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(getResources().getColor(R.color.blue));
		// These padding values are raw pixels, unlike the converted sizes set above.
		tabs.setPadding(0, 10, 0, 10);
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The length of this array sets the page count to 2, and getPageTitle indexes it directly.
		 */
		private final String[] titles = { "本月回答", "上月回答" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		/**
		 * Case 1 falls through into default, so every position other than 0 returns rightFragment,
		 * which is created on its first request.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (leftFragment == null) {
					leftFragment = new MyLeftQuestionFragment();
				}
				fragment = leftFragment;
				break;
			case 1:
				if (rightFragment == null) {
					rightFragment = new MyRightQuestionFragment();
				}
			default:
				fragment = rightFragment;
				break;
			}
			return fragment;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics library can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
