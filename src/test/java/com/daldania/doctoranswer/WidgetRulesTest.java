package com.daldania.doctoranswer;

import android.content.Context;
import android.widget.TextView;

import com.daldania.doctoranswer.util.TimeFormatUtil;
import com.daldania.doctoranswer.widght.HeadBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	@Test
	public void intervalDaysAcrossNewYearCountsTheYearsRealLength() {
		assertEquals(3, TimeFormatUtil.getIntervalDays(new GregorianCalendar(2021, 11, 1).getTime(),
				new GregorianCalendar(2021, 11, 30).getTime(), new GregorianCalendar(2022, 0, 2).getTime()));
	}

	@Test
	public void headBarBuiltInCodeHasItsViews() {
		Context context = RuntimeEnvironment.getApplication();
		for (HeadBar bar : new HeadBar[] { new HeadBar(context), new HeadBar(context, null, 0) }) {
			bar.setTitleTvString("消息中心");
			assertEquals("消息中心", ((TextView) bar.findViewById(R.id.headbar_title)).getText().toString());
		}
	}
}
