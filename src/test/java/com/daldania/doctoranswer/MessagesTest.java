/*
 * Tests of the message center, NewsAdapter and the answer and credit screens, driven through the
 * real activities against DoctorService. The unread mark depends on daldania_doctor_newsTime: only
 * messages strictly newer than the saved time are marked, and building an adapter saves its max
 * time there, so a second visit marks nothing. Helpers at the end pick the data rows out of a
 * ListView apart from the refresh header and load-more footer, reach ViewPager fragments, and post
 * answers through the app's HTTP client to grow the data.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.activity.MessageCenterActivity;
import com.daldania.doctoranswer.activity.MyIntegralActivity;
import com.daldania.doctoranswer.activity.MyIntegralMain;
import com.daldania.doctoranswer.activity.MyQuestionMain;
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.adapter.NewsAdapter;
import com.daldania.doctoranswer.domain.NewsBean;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.widght.RefreshListView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {
	/**
	 * Text colour of the selected tab; the test only compares against it.
	 */
	private static final int SELECTED = Color.parseColor("#0099F1");
	/** 种子：本月首次回答 3 次（各 5 分）、回复追问 1 次（2 分） */
	private static final String MONTH = "3个 15分 1个 2分 4个 17分 3个 1个 17分";

	@Test
	public void messageCenterMarksNewMessagesDeletesAndClearsBadge() {
		MainActivity main = login();
		assertEquals(View.VISIBLE, main.findViewById(R.id.new_msg).getVisibility());
		JsonArray messages = service.snapshot().getAsJsonArray("messages");
		// Message times are in seconds. Saving one less than the newest time leaves only that
		// message newer than the saved time.
		JsonObject newest = messages.get(messages.size() - 1).getAsJsonObject();
		// 上次进来之后只到了最新的一条
		SharedPreferencesUtils.setParam(main, "daldania_doctor_newsTime", newest.get("time").getAsLong() - 1);
		ListView list = openMessages(main);
		assertEquals(View.GONE, main.findViewById(R.id.new_msg).getVisibility());
		assertEquals(0, doctor().get("haveNewMessage").getAsInt());
		// 14 rows, one per message; after one delete the server holds 13.
		assertEquals(14, list.getAdapter().getCount());
		List<View> rows = rows(list);
		assertEquals("【系统消息】", text(rows.get(0), R.id.news_type));
		// Seconds are multiplied by 1000 for Date and shown as yyyy.MM.dd in the default time
		// zone.
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date(newest.get("time").getAsLong() * 1000)),
				text(rows.get(0), R.id.news_time));
		assertEquals(newest.get("content").getAsString(), text(rows.get(0), R.id.news_content));
		assertEquals(View.VISIBLE, unread(rows.get(0)));
		assertEquals(View.GONE, unread(rows.get(1)));
		// 往下滚：滚出去的行拿来显示旧消息，不带未读标记
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(40);
			for (View row : rows(list)) {
				assertEquals(row == list.getChildAt(0) && list.getFirstVisiblePosition() == 0 ? View.VISIBLE : View.GONE, unread(row));
			}
		}
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		list.setSelection(0);
		rows = rows(list);
		// Deletes the second row; the server must then hold 13 messages and no longer contain that
		// row's text.
		rows.get(1).findViewById(R.id.delete_text).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 13);
		assertEquals("清除成功！", latestToast());
		assertEquals(13, service.snapshot().getAsJsonArray("messages").size());
		assertFalse(service.snapshot().toString().contains("您上月的积分已结算"));

		// 再次进入：没有未读标记
		for (View row : rows(openMessages(main))) {
			assertEquals(View.GONE, unread(row));
		}
	}

	@Test
	public void newsAdapterMarksMessagesAfterSavedTimeAndFoldsLongText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferencesUtils.setParam(activity, "daldania_doctor_newsTime", 150L);
		// Messages at 300, 150 and 100 against a saved time of 150. Only the one at 300 is newer,
		// so only the first row is marked; the one at 150 equals the saved time and stays
		// unmarked.
		NewsBean news = new Gson().fromJson("{messageList:[{messageId:'3',type:0,content:'一\\n二\\n三',addTime:300},"
				+ "{messageId:'2',type:1,content:'一\\n二',addTime:150},{messageId:'1',type:0,content:'a',addTime:100}],maxTime:300}",
				NewsBean.class);
		ListView list = new ListView(activity);
		activity.setContentView(list);
		list.setAdapter(new NewsAdapter(activity, news.getMessageList(), news.getMaxTime()));
		// Creating the adapter saves its maxTime, 300, as the new saved time.
		assertEquals(300L, SharedPreferencesUtils.getParam(activity, "daldania_doctor_newsTime", 0L));
		List<View> rows = rows(list);
		assertEquals(View.VISIBLE, unread(rows.get(0)));
		assertEquals(View.GONE, unread(rows.get(1)));
		assertEquals(View.GONE, unread(rows.get(2)));
		// The type 1 message gets an empty label between the brackets.
		assertEquals("【】", text(rows.get(1), R.id.news_type));
		// 超过两行：只显示两行并出现“展开”，点一下全部显示，再点收起；两行的没有“展开”
		TextView content = rows.get(0).findViewById(R.id.news_content);
		CheckBox expand = rows.get(0).findViewById(R.id.show_btn);
		assertEquals(View.VISIBLE, expand.getVisibility());
		assertEquals(2, content.getMaxLines());
		expand.performClick();
		assertEquals(Integer.MAX_VALUE, content.getMaxLines());
		expand.performClick();
		assertEquals(2, content.getMaxLines());
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.show_btn).getVisibility());
		// 展开过的行被复用：回到收起
		expand.performClick();
		// getView with the expanded row as convertView rebinds it, and the row must come back
		// unchecked and folded to two lines.
		list.getAdapter().getView(0, rows.get(0), list);
		idle();
		assertFalse(expand.isChecked());
		assertEquals(2, content.getMaxLines());

		// The saved time is already 300 from the first adapter, so nothing is newer and no row is
		// marked.
		list.setAdapter(new NewsAdapter(activity, news.getMessageList(), 300));
		assertEquals(View.GONE, unread(rows(list).get(0)));
	}

	@Test
	public void messageCenterShowsRetryOnFailureAndEmptyNotice() {
		login();
		String host = System.getProperty("api.host");
		// With no server answering at this address, the first load fails, which shows the reload
		// button and hides the list.
		System.setProperty("api.host", "http://127.0.0.1:1");
		MessageCenterActivity center = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
		View reload = center.findViewById(R.id.refresh);
		waitUntil(() -> reload.getVisibility() == View.VISIBLE && reload.isShown());
		assertEquals("重新加载", ((TextView) reload).getText().toString());
		assertEquals(View.GONE, center.findViewById(R.id.news_list).getVisibility());

		// After the host is restored, reload must fetch the list. Deleting the first row again and
		// again, waiting each time for the count to drop by one, empties the server.
		System.setProperty("api.host", host);
		reload.performClick();
		ListView list = center.findViewById(R.id.news_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
		while (list.getAdapter().getCount() > 0) {
			int left = list.getAdapter().getCount();
			rows(list).get(0).findViewById(R.id.delete_text).performClick();
			waitUntil(() -> list.getAdapter().getCount() == left - 1);
		}

		// A fresh message center with no messages shows the empty notice and no reload button.
		MessageCenterActivity empty = Robolectric.buildActivity(MessageCenterActivity.class).setup().get();
		TextView warn = empty.findViewById(R.id.warn);
		waitUntil(() -> warn.isShown());
		assertEquals("您没有收到任何消息", warn.getText().toString());
		assertEquals(View.GONE, empty.findViewById(R.id.refresh).getVisibility());
	}

	@Test
	public void myAnswersTabsListMonthsAndRowOpensReadOnlyQuestion() {
		MainActivity main = login();
		click(main, R.id.my_reply_layout);
		MyQuestionMain answers = next(main, MyQuestionMain.class);
		ViewPager pager = answers.findViewById(R.id.my_pager);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) answers.findViewById(R.id.my_question_tabs)).getChildAt(0);
		assertEquals("本月回答", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("上月回答", ((TextView) tabs.getChildAt(1)).getText().toString());
		ListView left = answerList(pager, 0);
		// The count includes the refresh header and load-more footer, so 5 means 3 answers, with
		// the newest, 202, first.
		waitUntil(() -> left.getAdapter().getCount() == 5);
		// 本月：医生首次回答的问题 202、201、203，新的在前
		assertTrue(text(rows(left).get(0), R.id.my_question_title).startsWith("儿科   孩子拉肚子两天"));
		assertEquals(SELECTED, color(tabs, 0));

		// Tapping the second tab moves the pager and recolours both tabs; last month's list also
		// holds 3 answers, for a count of 5.
		tabs.getChildAt(1).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(SELECTED, color(tabs, 1));
		assertFalse(SELECTED == color(tabs, 0));
		ListView right = answerList(pager, 1);
		waitUntil(() -> right.getAdapter().getCount() == 5);
		assertTrue(text(rows(right).get(0), R.id.my_question_title).startsWith("内科   空腹血糖6.5"));

		pager.setCurrentItem(0); // 滑回本月
		idle();
		assertEquals(SELECTED, color(tabs, 0));
		// Position 1 counts the header at 0, so the first answer, 202, opens with type 2.
		left.performItemClick(rows(left).get(1), 1, 0);
		Intent detail = shadowOf(answers).getNextStartedActivity();
		assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("type", 0));
		assertEquals("202", detail.getStringExtra("id"));
	}

	@Test
	public void myAnswersLoadMoreStopsAtTotalPage() {
		login();
		for (int q = 101; q <= 108; q++) {
			// Each call posts one answer and requires result code 1000 before returning.
			answer(q); // 本月共 11 个回答，每页 10 个
		}
		MyQuestionMain answers = Robolectric.buildActivity(MyQuestionMain.class).setup().get();
		ListView left = answerList(answers.findViewById(R.id.my_pager), 0);
		// 11 answers at 10 per page: the first page gives 10 rows plus header and footer, 12, and
		// loading more adds the 11th for 13.
		waitUntil(() -> left.getAdapter().getCount() == 12);
		TextView footer = footer(left);
		assertEquals("查看更多", footer.getText().toString());
		footer.performClick();
		waitUntil(() -> left.getAdapter().getCount() == 13);
		assertEquals("已全部加载", footer.getText().toString());
		assertEquals(View.GONE, footer.getVisibility());
		// Once every page is loaded, calling onLoadMore directly must send no request and leave
		// the count at 13.
		int sent = service.requests();
		((RefreshListView.IXListViewListener) fragment(answers.findViewById(R.id.my_pager), 0)).onLoadMore();
		idle();
		assertEquals(sent, service.requests());
		assertEquals(13, left.getAdapter().getCount());
	}

	@Test
	public void myCreditsListOneRowPerMonth() {
		MainActivity main = login();
		click(main, R.id.my_jf_layout);
		MyIntegralMain credits = next(main, MyIntegralMain.class);
		ListView list = credits.findViewById(R.id.xListView_my_integral);
		// The count of 7 includes the header and footer.
		waitUntil(() -> list.getAdapter().getCount() == 7);
		List<View> rows = rows(list);
		// 本月：首次回答 3 次 ×5 分 + 回复追问 1 次 ×2 分；上月 3 次首次回答
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(new Date()), text(rows.get(0), R.id.integral_item_time));
		// This month is 3×5 + 1×2 = 17; last month is 3×5 = 15.
		assertEquals("17分", text(rows.get(0), R.id.integral_item_val));
		assertEquals("15分", text(rows.get(1), R.id.integral_item_val));
		assertEquals("已全部加载", footer(list).getText().toString());
	}

	@Test
	public void creditScreensShowRetryLayoutWhenLoadFails() {
		login();
		// With the server unreachable from the start, all four screens (both answer pages and both
		// credit screens) must show only the failure text.
		System.setProperty("api.host", "http://127.0.0.1:1");
		MyQuestionMain answers = Robolectric.buildActivity(MyQuestionMain.class).setup().get();
		List<View> screens = new ArrayList<>();
		for (int page = 0; page < 2; page++) {
			answerList(answers.findViewById(R.id.my_pager), page);
			screens.add(fragment(answers.findViewById(R.id.my_pager), page).getView());
		}
		for (Class<? extends Activity> type : new Class[] { MyIntegralMain.class, MyIntegralActivity.class }) {
			screens.add(Robolectric.buildActivity(type).setup().get().getWindow().getDecorView());
		}
		// 四处都只显示“加载失败”，没有不起作用的“重新加载”
		for (View screen : screens) {
			waitUntil(() -> screen.findViewById(R.id.progress_refresh).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, screen.findViewById(R.id.progress_loading).getVisibility());
			assertEquals("加载失败", text(screen, R.id.warn));
			assertNull(screen.findViewById(R.id.refresh));
		}
		// 下拉刷新也失败时，刷新头收起，之后还能再下拉
		for (int i = 0; i < 3; i++) {
			// Indexes 0 and 1 are the answer pages and 2 is the credit list. The hint is taken
			// from the header at adapter position 0 and must go from refreshing back to the pull
			// hint after the failed refresh.
			RefreshListView lv = screens.get(i).findViewById(i < 2 ? R.id.xListView_myquestion_left : R.id.xListView_my_integral);
			TextView hint = (TextView) ((ViewGroup) ((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0)).getChildAt(0);
			lv.startRefresh("");
			assertEquals("正在刷新...", hint.getText().toString());
			waitUntil(() -> hint.getText().toString().equals("下拉刷新"));
		}
	}

	@Test
	public void creditSummarySwitchesMonthAndTotal() {
		MainActivity main = login();
		click(main, R.id.my_jf_layout);
		MyIntegralMain credits = next(main, MyIntegralMain.class);
		TextView button = credits.findViewById(R.id.my_integral_headbar).findViewById(R.id.headbar_right_btn);
		assertEquals("积分统计", button.getText().toString());
		button.performClick();
		MyIntegralActivity summary = next(credits, MyIntegralActivity.class);
		waitUntil(() -> summary.findViewById(R.id.progress_linely).getVisibility() == View.GONE);
		assertEquals(MONTH, summary(summary));
		click(summary, R.id.btn_total_inte);
		assertTrue(summary.findViewById(R.id.btn_total_inte).isSelected());
		// Totals: 9 first answers ×5 = 45, 2 follow-ups ×2 = 4, 11 answers for 49.
		assertEquals("9个 45分 2个 4分 11个 49分 9个 2个 49分", summary(summary));
		click(summary, R.id.btn_month_inte);
		assertEquals(MONTH, summary(summary));
	}

	/** 首次回答数/积分、追问回答数/积分、合计数/积分，及顶部的首次、追问、总积分 */
	private static String summary(Activity a) {
		// Joins the nine texts with single spaces in the fixed order of the id array, so the
		// result can be compared with MONTH.
		StringBuilder all = new StringBuilder();
		for (int id : new int[] { R.id.first_count, R.id.first_integral, R.id.reask_count, R.id.reask_integral,
				R.id.total_count, R.id.total_integral, R.id.integ_first_count, R.id.integ_reask_count, R.id.integ_total }) {
			all.append(text(a, id)).append(' ');
		}
		return all.toString().trim();
	}

	/** 登录的种子医生（userId 1）在服务端的数据 */
	private JsonObject doctor() {
		// Looks the doctor up by userId so the result does not depend on the snapshot's order.
		for (JsonElement d : service.snapshot().getAsJsonArray("doctors")) {
			if ("1".equals(d.getAsJsonObject().get("userId").getAsString())) {
				return d.getAsJsonObject();
			}
		}
		throw new AssertionError("no doctor 1");
	}

	private static int color(ViewGroup tabs, int i) {
		return ((TextView) tabs.getChildAt(i)).getCurrentTextColor();
	}

	private static ListView openMessages(MainActivity main) {
		click(main, R.id.news_center_layout);
		ListView list = next(main, MessageCenterActivity.class).findViewById(R.id.news_list);
		waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return list;
	}

	private static int unread(View row) {
		return row.findViewById(R.id.unread_warm).getVisibility();
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Fragment fragment(ViewPager pager, int page) {
		return ((MyQuestionMain.MyPagerAdapter) pager.getAdapter()).getItem(page);
	}

	private static ListView answerList(ViewPager pager, int page) {
		// Waits until the page's fragment has a view, since the pager creates it during layout.
		waitUntil(() -> fragment(pager, page).getView() != null);
		return fragment(pager, page).getView().findViewById(R.id.xListView_myquestion_left);
	}

	private static TextView footer(ListView list) {
		HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
		// HeaderViewListAdapter returns the footer's own view for a footer position, so its first
		// child is the live label text.
		View footer = all.getView(all.getCount() - 1, null, list);
		return (TextView) ((LinearLayout) footer).getChildAt(0);
	}

	/** 列表中已显示的数据行（不含刷新头和加载更多的脚） */
	private static List<View> rows(ListView list) {
		// Idles first so pending layout is done. A child's position is the first visible position
		// plus its index, and positions in the header or footer ranges are dropped.
		idle();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			int position = list.getFirstVisiblePosition() + i;
			if (position >= list.getHeaderViewsCount() && position < list.getCount() - list.getFooterViewsCount()) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** 种子医生经应用的 HTTP 客户端回答一个问题 */
	private static void answer(int questionId) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", "1");
		// Sends userId 1 with that user's token, read through CommonUtil.
		params.addBodyParameter("token", CommonUtil.getUserToken("1"));
		params.addBodyParameter("questionId", "" + questionId);
		params.addBodyParameter("content", "回答");
		final String[] result = new String[1];
		// The callback stores the reply on success or the failure message otherwise; only a reply
		// containing 1000 passes, and the assertion shows the text when it fails.
		new HttpUtils().send(HttpRequest.HttpMethod.POST, "http://api.example/DoctorApi/Doctor14/Answer/submitAnswer", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> info) {
						result[0] = info.result;
					}

					@Override
					public void onFailure(HttpException e, String message) {
						result[0] = message;
					}
				});
		waitUntil(() -> result[0] != null);
		assertTrue(result[0], result[0].contains("1000"));
	}
}
