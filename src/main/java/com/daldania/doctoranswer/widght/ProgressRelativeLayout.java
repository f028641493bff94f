/*
 * A RelativeLayout that shows a centred progress spinner with an optional message below it. The
 * spinner and the message view are created lazily on the first showProgress call and then reused.
 * hideProgress does nothing until that first call.
 */
package com.daldania.doctoranswer.widght;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldania.doctoranswer.R;

public class ProgressRelativeLayout extends RelativeLayout {

	public static final String TAG = "ProgressRelativeLayout";

	private Context mContext;

	private ProgressBar progressBar;

	private TextView tipView;

	public ProgressRelativeLayout(Context context) {
		this(context, null);
	}

	public ProgressRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		// defStyle is dropped, and the call goes to the two-argument constructor.
		this(context, attrs);
	}

	public ProgressRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	/**
	 * 显示进度提示
	 */
	public void showProgress(){
		// The first call builds both children. They are always created together, so this check
		// also covers tipView.
		if (progressBar==null) {
			addView();
		}
		tipView.setVisibility(GONE);
		progressBar.setVisibility(VISIBLE);
	}
	/**
	 * 显示进度提示
	 */
	public void showProgress(String strMessage) {
		showProgress();
		// A null or empty message hides the tip, so only the spinner shows.
		if(!TextUtils.isEmpty(strMessage)){
			tipView.setText(strMessage);
			tipView.setVisibility(VISIBLE);
		} else {
			tipView.setVisibility(GONE);
		}
	}


	/**
	 * 隐藏进度提示
	 */
	public void hideProgress() {
		// Before the first show neither view exists, so hiding does nothing.
		if (progressBar!=null) {
			progressBar.setVisibility(GONE);
			tipView.setVisibility(GONE);
			tipView.setText("");
		}
	}

	/**
	 * 添加进度条、提示文本到布局中
	 * */
	private void addView(){
		progressBar = new ProgressBar(mContext);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// Pushes the centred spinner down by the dp50 dimension, converted to pixels.
		layoutParams.topMargin = mContext.getResources()
				.getDimensionPixelOffset(R.dimen.dp50);
		// The bar gets this id, and the tip's BELOW rule uses the same id to place the text under
		// the spinner.
		int barId = 123456;
		progressBar.setId(barId);
		addView(progressBar,layoutParams);

		tipView = new TextView(mContext);
		tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		LayoutParams tipParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		tipParams.addRule(RelativeLayout.BELOW, barId);
		tipParams.topMargin = mContext.getResources()
				.getDimensionPixelOffset(R.dimen.dp5);
		tipView.setGravity(Gravity.CENTER);
		addView(tipView, tipParams);
	}

}
