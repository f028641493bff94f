/*
 * Converts dip to pixels with the display density, rounded to the nearest pixel.
 */
package com.daldania.doctoranswer.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DisplayUtil {

	// dip 转 px
	public static int dipTopx(int dip, Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds half up; for example 10 dip at density 1.5 gives
		// 15.5, which becomes 15, and at density 2.75 it gives 28.
		return (int) (dip * density + 0.5f);
	}
}
