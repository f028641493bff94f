/*
 * A two-state toggle view that draws itself: a rounded track coloured by state, with a white knob
 * at the right end when on and at the left end when off. Clicks go through performClick, which
 * flips the state, redraws and then tells the listener. setSwitch changes the state without
 * calling the listener, so restoring a saved setting fires nothing.
 */
package com.daldania.doctoranswer.widght;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daldania.doctoranswer.R;

/**
 * 开关：打开时蓝色轨道、圆钮在右；关闭时灰色轨道、圆钮在左。点击切换并回调监听
 */
public class SwitchButton extends View {

	public interface OnSwitchListener {
		/**
		 * rightState is the state after the flip; performClick ignores the returned boolean.
		 */
		boolean onSwitch(SwitchButton v, boolean rightState);
	}

	private boolean on;
	private OnSwitchListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setOnSwitchListener(OnSwitchListener l) {
		listener = l;
	}

	/** 只改状态，不回调 */
	public void setSwitch(boolean on) {
		this.on = on;
		invalidate();
	}

	@Override
	public boolean performClick() {
		on = !on;
		invalidate();
		if (listener != null) {
			listener.onSwitch(this, on);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 50 by 28 dp, which is 100 by 56 pixels at density 2; resolveSize gives way to
		// an exact or smaller size from the parent.
		float d = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec),
				resolveSize((int) (28 * d), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// r is half the height, so the track ends are full semicircles and the knob centre sits r
		// in from either end. The knob is 2 dp smaller than r, which leaves a rim of track colour
		// around it.
		float w = getWidth(), h = getHeight(), r = h / 2;
		rect.set(0, 0, w, h);
		paint.setColor(on ? getResources().getColor(R.color.blue) : Color.parseColor("#CCCCCC"));
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(on ? w - r : r, r, r - 2 * getResources().getDisplayMetrics().density, paint);
	}
}
