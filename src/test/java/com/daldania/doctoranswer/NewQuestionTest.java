/*
 * Runs NewQuestionActivity end to end under Robolectric against the seeded service from
 * AppTestBase, covering first-question paging, pull-to-refresh, the department filter, junk
 * removal, ignoring, answering, and the follow-up tab. Most tests first call answerFollowUps,
 * which empties the follow-up tab so the activity settles on the first-question tab. Both tabs
 * inflate the same fragment layout, so the helpers tell the two pages apart by whether the
 * department bar is visible. Rows are read through the HeaderViewListAdapter, skipping the refresh
 * header. Server effects are checked through service.snapshot() and service.requests(), and the
 * api.host system property is swapped to make the app's requests fail.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.activity.NewQuestionActivity;
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.adapter.NewQuestionAdapter;
import com.daldania.doctoranswer.domain.NewQuestion.Data.QuestionContent;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.widght.RefreshListView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewQuestionTest extends AppTestBase {
	/** 种子医生（内科、儿科）未回答的问题，新的在前 */
	private static final List<String> GOOD = Arrays.asList("101", "102", "104", "105", "107", "109", "110", "112",
			"113", "115", "116");

	/** 以种子医生身份用 multipart 直接向服务发请求，返回应答 */
	private JsonObject post(String action, String... kv) throws Exception {
		// The body is built by hand with the fixed boundary "B". kv holds alternating name/value
		// pairs, appended after the seed doctor's userId "1" and its token. An odd count would
		// make f.get(i + 1) throw.
		HttpURLConnection c = (HttpURLConnection) new URL(service.url() + "/DoctorApi/Doctor14/" + action).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		// The token comes from the app's own CommonUtil.getUserToken, so the service accepts the
		// request as user 1.
		List<String> f = new ArrayList<>(Arrays.asList("userId", "1", "token", CommonUtil.getUserToken("1")));
		f.addAll(Arrays.asList(kv));
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.size(); i += 2) {
			b.append("--B\r\nContent-Disposition: form-data; name=\"").append(f.get(i)).append("\"\r\n\r\n").append(f.get(i + 1)).append("\r\n");
		}
		// The closing "--B--" delimiter ends the multipart body; writing the output stream sends
		// the request as a POST.
		c.getOutputStream().write(b.append("--B--\r\n").toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// response as one string. A non-2xx reply makes getInputStream throw, which fails the
			// test.
			return JsonParser.parseString(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
		}
	}

	/** 回复种子医生的两条追问，新患问答便停在首次提问 */
	private void answerFollowUps() throws Exception {
		// Each pair is a follow-up's questionId and the answerId it replies to; each call must
		// return result 1000.
		for (String[] q : new String[][] { { "201", "301" }, { "204", "307" } }) {
			assertEquals(1000, post("Answer/submitAnswer", "questionId", q[0], "answerId", q[1], "answerMode", "0", "content", "已经看过，按时复查即可。").get("result").getAsInt());
		}
	}

	/** 登录后从门诊页的 新患问答 打开 */
	private NewQuestionActivity open() {
		// next waits for the activity that the click started and builds it.
		MainActivity main = login();
		click(main, R.id.new_question_layout);
		return next(main, NewQuestionActivity.class);
	}

	/** 两页都用 new_question_fragment；追问页藏起科室栏 */
	private static View page(Activity a, boolean newTab) {
		// Both pages carry the same ids, so the lookup scans the container's children. newTab=true
		// picks the page whose department bar is visible. If neither matches, for example before
		// the pages are attached, it throws.
		ViewGroup container = a.findViewById(R.id.container);
		for (int i = 0; i < container.getChildCount(); i++) {
			View page = container.getChildAt(i);
			if ((page.findViewById(R.id.depart_layout).getVisibility() == View.VISIBLE) == newTab) {
				return page;
			}
		}
		throw new AssertionError("no page");
	}

	private static RefreshListView list(Activity a, boolean newTab) {
		return page(a, newTab).findViewById(R.id.refresh_listview);
	}

	private static int rows(RefreshListView lv) {
		// Counting the wrapped adapter leaves out the refresh header and the footer.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	/** 第 i 行（不算刷新头） */
	private static View row(RefreshListView lv, int i) {
		// Adapter position 0 is the refresh header, so data row i sits at i + 1. Each call
		// inflates a fresh view because convertView is null.
		return lv.getAdapter().getView(i + 1, null, lv);
	}

	private static List<String> ids(RefreshListView lv) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < rows(lv); i++) {
			// Each row view carries its QuestionContent under the R.string.key_tag tag.
			ids.add(((QuestionContent) row(lv, i).getTag(R.string.key_tag)).getId());
		}
		return ids;
	}

	private static TextView footerView(RefreshListView lv) {
		// The footer is the adapter's last position; its first TextView holds the footer label.
		return text(lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv), null);
	}

	private static String footer(RefreshListView lv) {
		return footerView(lv).getText().toString();
	}

	/** root 下文字为 s 的 TextView；s 为 null 时取第一个 */
	private static TextView text(View root, String s) {
		// Depth-first, pre-order: the root is tested before its children, and the first match
		// wins. Returns null when nothing matches.
		if (root instanceof TextView && (s == null || s.equals(((TextView) root).getText().toString()))) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView t = text(((ViewGroup) root).getChildAt(i), s);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static String newTab(Activity a) {
		return label(a, R.id.new_que_text);
	}

	private static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void pickDepartment(Activity a, int position) {
		// Tapping the bar opens the grid, which must be visible before the click. The item view is
		// passed as null, so the app's listener can rely only on the position.
		page(a, true).findViewById(R.id.depart_layout).performClick();
		GridView gv = page(a, true).findViewById(R.id.depart_gv);
		assertTrue(gv.isShown());
		gv.performItemClick(null, position, position);
	}

	private void loadNewTab(NewQuestionActivity a) {
		// Ten rows is one full page, and the tab label reports 11 remaining.
		waitUntil(() -> rows(list(a, true)) == 10 && newTab(a).equals("首次提问(余11题)"));
		assertTrue(list(a, true).isShown());
	}

	private JsonObject seedItem(String kind, String key, String id) {
		// Linear search over a fresh snapshot of the service's data; throws with the id when it is
		// absent.
		for (JsonElement e : service.snapshot().getAsJsonArray(kind)) {
			if (e.getAsJsonObject().get(key).getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void newQuestionsLoadPageRefreshAndSwitchDepartment() throws Exception {
		// Only once the follow-ups are answered does the activity open on the first-question tab.
		answerFollowUps();
		NewQuestionActivity a = open();
		loadNewTab(a);
		RefreshListView lv = list(a, true);
		assertEquals("擅长科室", ((TextView) page(a, true).findViewById(R.id.selector_tv)).getText().toString());
		assertEquals(GOOD.subList(0, 10), ids(lv));
		assertEquals("查看更多", footer(lv));
		// Clicking the "load more" footer fetches page two. That brings the list to all 11 rows
		// and the footer to "all loaded".
		footerView(lv).performClick();
		waitUntil(() -> rows(lv) == 11);
		assertEquals(GOOD, ids(lv));
		assertEquals("已全部加载", footer(lv));
		// 下拉：先滚回顶部，再拉出刷新头后松开，重载第一页
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (int y = 50; y <= 1500; y += 50) {
			lv.onTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 10, 1500, 0));
		waitUntil(() -> rows(lv) == 10 && lv.state == 0);
		assertEquals("查看更多", footer(lv));
		GridView gv = page(a, true).findViewById(R.id.depart_gv);
		// 16 cells; cell 0 is "全部科室", and cell 15 is used below as the blank filler cell.
		assertEquals(16, gv.getAdapter().getCount());
		assertTrue(text(gv.getAdapter().getView(0, null, gv), "全部科室") != null);
		// Grid position 4 filters to a department holding only question 103, and the selector
		// label takes that department's name.
		pickDepartment(a, 4);
		waitUntil(() -> newTab(a).equals("首次提问(余1题)"));
		assertEquals(Collections.singletonList("103"), ids(lv));
		assertEquals("妇产科", ((TextView) page(a, true).findViewById(R.id.selector_tv)).getText().toString());
		assertEquals("已全部加载", footer(lv));
		// Position 9 is a department with no questions: zero rows and the "暂无数据" footer.
		pickDepartment(a, 9);
		waitUntil(() -> rows(lv) == 0);
		assertEquals("暂无数据", footer(lv));
		// Idling 100ms lets the list relayout, so any stale child view from the previous filter
		// would still show up in the check below.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		for (int i = 0; i < lv.getChildCount(); i++) { // 清空后不留旧问题行
			assertNull(lv.getChildAt(i).findViewById(R.id.ignoreQuestionButton));
		}
		// 补位的空白格：点了不选，科室栏仍开着
		String picked = ((TextView) page(a, true).findViewById(R.id.selector_tv)).getText().toString();
		page(a, true).findViewById(R.id.depart_layout).performClick();
		// Scroll until cell 15 is on screen. Tap its centre with real touch events so that
		// GridView's own hit-testing resolves the position.
		gv.setSelection(15);
		waitUntil(() -> gv.getLastVisiblePosition() == 15);
		View blank = gv.getChildAt(15 - gv.getFirstVisiblePosition());
		float x = blank.getLeft() + blank.getWidth() / 2f, y = blank.getTop() + blank.getHeight() / 2f;
		gv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		gv.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertTrue(gv.isShown());
		assertEquals(picked, ((TextView) page(a, true).findViewById(R.id.selector_tv)).getText().toString());
		// 没有科室名的问题只显示内容
		QuestionContent q = new Gson().fromJson("{id:'9',content:'头痛',addTime:'0'}", QuestionContent.class);
		View row = new NewQuestionAdapter(Collections.singletonList(q), a, true).getView(0, null, lv);
		assertEquals("   头痛", ((TextView) row.findViewById(R.id.question_title)).getText().toString());
	}

	@Test
	public void longPressRemovesJunkQuestionAndAnsweredOneReloads() throws Exception {
		answerFollowUps();
		NewQuestionActivity a = open();
		loadNewTab(a);
		RefreshListView lv = list(a, true);
		// Position 1 is the first data row after the refresh header, matching row(lv, 0).
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 1, 1);
		AlertDialog pop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认移除该垃圾问题吗？", shadowOf(pop).getMessage().toString());
		// Confirming sends the removal. The tab count drops to 10 and "101" leaves the list,
		// leaving the nine rows GOOD[1..9].
		pop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> newTab(a).equals("首次提问(余10题)"));
		assertEquals(GOOD.subList(1, 10), ids(lv));
		assertTrue(seedItem("questions", "id", "101").get("removed").getAsBoolean());
		// 外科的 210 已有别的医生回答：服务答 2026，列表重新加载而不移除
		pickDepartment(a, 3);
		waitUntil(() -> newTab(a).equals("首次提问(余1题)"));
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 1, 1);
		// Expects exactly two more requests, the removal attempt plus the reload. The list must
		// settle back to idle with 210 still shown and not marked removed on the server.
		int before = service.requests();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> service.requests() == before + 2 && lv.state == 0);
		assertEquals(Collections.singletonList("210"), ids(lv));
		assertFalse(seedItem("questions", "id", "210").get("removed").getAsBoolean());
	}

	@Test
	public void ignoreButtonHidesQuestionAndFailedRequestKeepsRow() throws Exception {
		answerFollowUps();
		NewQuestionActivity a = open();
		loadNewTab(a);
		RefreshListView lv = list(a, true);
		// Keeps the real host so it can be restored below.
		String host = System.getProperty("api.host");
		// Binding port 0 takes a free ephemeral port. Closing the socket leaves nothing listening
		// there, so the next request fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("api.host", "http://127.0.0.1:" + closed.getLocalPort());
		}
		ignoreFirstRow(lv);
		// A failed ignore shows the load_error toast and leaves both the rows and the tab count as
		// they were.
		waitUntil(() -> a.getString(R.string.load_error).equals(latestToast()));
		assertEquals(GOOD.subList(0, 10), ids(lv));
		assertEquals("首次提问(余11题)", newTab(a));
		// With the host restored, the same ignore succeeds: the row goes, the count drops, and the
		// server stores "101" in doctor 1's ignored list.
		System.setProperty("api.host", host);
		ignoreFirstRow(lv);
		waitUntil(() -> newTab(a).equals("首次提问(余10题)"));
		assertEquals(GOOD.subList(1, 10), ids(lv));
		assertEquals(a.getString(R.string.request_ignore_success), latestToast());
		assertEquals("101", seedItem("doctors", "userId", "1").getAsJsonArray("ignored").get(0).getAsString());
	}

	private static void ignoreFirstRow(RefreshListView lv) {
		// The ignore button opens a custom dialog. Its decor view background must be a
		// ColorDrawable, or the cast below throws.
		row(lv, 0).findViewById(R.id.ignoreQuestionButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View content = dialog.getWindow().getDecorView();
		assertTrue(dialog.isShowing());
		// 提示文字与对话框底色对比分明
		int background = ((ColorDrawable) content.getBackground()).getColor();
		// Luminance runs from 0 to 1, so a difference above 0.5 demands strong contrast: white
		// text (1.0) on black (0.0) passes, while mid-grey on white does not.
		assertTrue(Math.abs(Color.luminance(text(content, "确定不回答此题吗?").getCurrentTextColor())
				- Color.luminance(background)) > 0.5f);
		text(content, "确定").performClick();
	}

	@Test
	public void followUpsAreListedShownFirstAndOpenInFollowUpMode() throws Exception {
		// Without answerFollowUps, two follow-ups are pending, so the follow-up tab is shown and
		// the first-question list stays hidden.
		NewQuestionActivity a = open();
		RefreshListView lv = list(a, false);
		waitUntil(() -> rows(lv) == 2 && lv.isShown() && label(a, R.id.reply_que_text).equals("追加提问(余2追问)"));
		assertFalse(list(a, true).isShown());
		View first = row(lv, 0);
		assertEquals(seedItem("posts", "id", "302").get("content").getAsString(),
				((TextView) first.findViewById(R.id.replenish_content)).getText().toString());
		// The seed time is in seconds, hence ×1000. It is formatted in the default time zone, the
		// same as the row.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(new Date(seedItem("posts", "id", "302").get("time").getAsLong() * 1000));
		assertEquals(time, ((TextView) first.findViewById(R.id.replenish_time)).getText().toString());
		// While follow-ups are pending, tapping the first-question tab only shows a toast and
		// stays on the follow-up list.
		click(a, R.id.new_que_linely);
		assertEquals("您还有追问没有回复", latestToast());
		assertTrue(lv.isShown());
		// Position 2 is the second row. The detail screen opens in follow-up mode (type 1) with
		// both the question id and the answer id.
		lv.performItemClick(row(lv, 1), 2, 0);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(QuestionDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("type", -1));
		assertEquals("204", started.getStringExtra("id"));
		assertEquals("307", started.getStringExtra("answer_id"));
		// 服务回的不是 JSON：列表停下，显示暂无数据
		HttpServer junk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		junk.createContext("/", e -> {
			e.sendResponseHeaders(200, 4);
			e.getResponseBody().write("busy".getBytes());
			e.close();
		});
		junk.start();
		System.setProperty("api.host", "http://127.0.0.1:" + junk.getAddress().getPort());
		// Forces a reload against that server; the list must return to idle showing the empty
		// footer.
		lv.startRefresh("");
		waitUntil(() -> footer(lv).equals("暂无数据") && lv.state == 0);
		junk.stop(0);
	}

	@Test
	public void answeredNewQuestionLeavesListOnReturn() throws Exception {
		answerFollowUps();
		NewQuestionActivity a = open();
		loadNewTab(a);
		RefreshListView lv = list(a, true);
		// Opens question 101 in new-question mode (type 0). peek leaves the intent queued so that
		// next() can build the detail screen from it.
		lv.performItemClick(row(lv, 0), 1, 0);
		Intent started = shadowOf(a).peekNextStartedActivity();
		assertEquals(0, started.getIntExtra("type", -1));
		assertEquals("101", started.getStringExtra("id"));
		QuestionDetailActivity detail = next(a, QuestionDetailActivity.class);
		waitUntil(() -> detail.findViewById(R.id.detail_layout).isShown());
		type(detail, R.id.inchat, "建议先查心电图，必要时做动态心电监测。");
		click(detail, R.id.send);
		waitUntil(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Delivering the detail's result drops 101 locally: nine rows remain and the tab reports
		// 10.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertFalse(ids(lv).contains("101"));
		assertEquals(9, rows(lv));
		assertEquals("首次提问(余10题)", newTab(a));
	}

	@Test
	public void pagingEndsWhenLastPageIsInAndMoreSendsNothing() throws Exception {
		answerFollowUps();
		// With 101 removed before opening, exactly ten questions remain, so page one is also the
		// last page.
		post("Question/remove", "questionId", "101");
		NewQuestionActivity a = open();
		RefreshListView lv = list(a, true);
		waitUntil(() -> rows(lv) == 10 && newTab(a).equals("首次提问(余10题)"));
		assertEquals("已全部加载", footer(lv));
		int before = service.requests();
		((RefreshListView.IXListViewListener) a.getSupportFragmentManager().findFragmentById(R.id.container)).onLoadMore();
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(before, service.requests());
		assertEquals(10, rows(lv));
		assertEquals("已全部加载", footer(lv));
	}
}
