/*
 * Tests template handling across three stores: the mock service, the local DatabaseManager table
 * and the MOULD_VERSION preference. Login syncs the service's two seed templates into the table.
 * The list screen reads the table while the version matches and refetches otherwise. The detail
 * screen adds and edits templates and asks before dropping unsaved text. The helpers read each
 * store separately (adapter rows, a fresh DatabaseManager, and the service snapshot filtered to
 * doctor 1) so a test can compare them, and quiet polls the request counter until it stops, which
 * lets one start's requests be counted.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.activity.MouldDetailActivity;
import com.daldania.doctoranswer.activity.MyMouldActivity;
import com.daldania.doctoranswer.domain.Mould.MouldContent;
import com.daldania.doctoranswer.domain.User;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.daldania.doctoranswer.widght.SwipeListView;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TemplatesTest extends AppTestBase {
	/**
	 * The service's two templates for doctor 1, kept sorted because every comparison sorts first.
	 */
	private static final List<String> SEED = Arrays.asList("复查", "感冒");

	@Test
	public void firstStartStoresTheServiceTemplatesAndALaterStartFetchesNone() {
		synced();
		assertEquals(SEED, serviceTitles());
		// first is the total after login and sync have settled.
		int first = quiet();
		Robolectric.buildActivity(MainActivity.class).setup();
		// 第一次启动多了登录与模板两个请求
		assertEquals(first - 2, quiet() - first);
		assertEquals(SEED, titles(db().queryMould()));
		// The stored version matches the service, which is why the second start skipped the fetch.
		assertEquals("1", version());
		// 模板回复到达前主界面已关闭：模板照样存入
		db().clearTable();
		SharedPreferencesUtils.saveStringParam(app(), "MOULD_VERSION", "0");
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		// Waiting on both version and table size shows the reply was handled after the activity
		// was destroyed.
		waitUntil(() -> "1".equals(version()) && db().queryMould().size() == 2);
	}

	@Test
	public void clinicRowListsTemplatesAndAFailureOffersARetry() {
		MainActivity main = synced();
		MyMouldActivity list = openList(main);
		assertEquals(SEED, sorted(rows(list)));
		// 服务不认得保存的医生：返回错误码
		String user = SharedPreferencesUtils.getStringParam(app(), "daldania_doctor_info", "");
		// Guards the replace below: if the substring were missing, replace would change nothing
		// and the failure would never happen.
		assertTrue(user.contains("\"userId\":\"1\""));
		SharedPreferencesUtils.saveStringParam(app(), "daldania_doctor_info", user.replace("\"userId\":\"1\"", "\"userId\":\"9\""));
		click(main, R.id.my_mould_layout);
		MyMouldActivity failed = next(main, MyMouldActivity.class);
		TextView error = (TextView) failed.findViewById(R.id.error_tv);
		waitUntil(() -> error.getVisibility() == View.VISIBLE && error.getText().toString().equals("获取模板失败，点击重试"));
		// The real user is restored before the retry tap, so the retry succeeds.
		SharedPreferencesUtils.saveStringParam(app(), "daldania_doctor_info", user);
		error.performClick();
		waitUntil(() -> rows(failed).size() == 2 && error.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.mould_lv).getVisibility());
	}

	@Test
	public void addSavesOnServiceAndTableAndBackRefreshesTheList() throws Exception {
		MyMouldActivity list = openList(synced());
		// The right header button opens an empty detail screen in edit mode.
		click(list, R.id.headbar_right_btn);
		MouldDetailActivity detail = next(list, MouldDetailActivity.class);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.edit_layout).getVisibility());
		assertEquals("保存", text(detail, R.id.headbar_right_btn));
		type(detail, R.id.title_edit, "咳嗽");
		type(detail, R.id.content_edit, "止咳糖浆，每日三次。");
		click(detail, R.id.headbar_right_btn);
		// The screen switches to view mode only after the save reply arrives.
		waitUntil(() -> detail.findViewById(R.id.text_layout).getVisibility() == View.VISIBLE);
		assertEquals("咳嗽", text(detail, R.id.title_text));
		assertEquals("编辑", text(detail, R.id.headbar_right_btn));
		assertEquals("止咳糖浆，每日三次。", serviceContent("咳嗽"));
		assertEquals(Arrays.asList("咳嗽", "复查", "感冒"), sorted(titles(db().queryMould())));
		// Adding a template raises the stored version from 1 to 2.
		assertEquals("2", version());
		click(detail, R.id.headbar_left_btn);
		// Back finishes with RESULT_OK, which tells the list to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(list).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		// 后台线程取完模板后，列表只在主线程上随通知一起改变
		ListView lv = (ListView) list.findViewById(R.id.mould_lv);
		// Runs the main looper one task at a time, up to 300 rounds, sleeping when idle so the
		// background fetch can post.
		for (int i = 0; i < 300 && lv.getCount() < 3; i++) {
			if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(android.os.Looper.getMainLooper()).runOneTask();
			}
			// After every task the list and its adapter must agree, so the data never changes
			// without the list being notified in the same task.
			assertEquals(lv.getCount(), lv.getAdapter().getCount());
		}
		assertEquals(Arrays.asList("咳嗽", "复查", "感冒"), sorted(rows(list)));
	}

	@Test
	public void rowOpensViewModeEditSavesAndBackAsksBeforeDroppingText() {
		MyMouldActivity list = openList(synced());
		ListView lv = (ListView) list.findViewById(R.id.mould_lv);
		// Rows are in adapter order, and openList waited for both to be laid out, so the index is
		// also the child index.
		int pos = rows(list).indexOf("感冒");
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		MouldDetailActivity detail = next(list, MouldDetailActivity.class);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.text_layout).getVisibility());
		assertEquals("感冒", text(detail, R.id.title_text));
		click(detail, R.id.headbar_right_btn);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.edit_layout).getVisibility());
		assertEquals("感冒", text(detail, R.id.title_edit));
		type(detail, R.id.content_edit, "退烧后仍咳嗽请复诊。");
		click(detail, R.id.headbar_right_btn);
		waitUntil(() -> detail.findViewById(R.id.text_layout).getVisibility() == View.VISIBLE);
		assertEquals("退烧后仍咳嗽请复诊。", text(detail, R.id.content_text));
		assertEquals("退烧后仍咳嗽请复诊。", serviceContent("感冒"));
		List<MouldContent> table = db().queryMould();
		// Table order is not fixed, so the row is found by title.
		assertEquals("退烧后仍咳嗽请复诊。", table.get(titles(table).indexOf("感冒")).getContent());
		// Enters edit mode again and presses back with unsaved text.
		click(detail, R.id.headbar_right_btn);
		type(detail, R.id.content_edit, "未保存");
		click(detail, R.id.headbar_left_btn);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("是否放弃当前编辑内容?", shadowOf(ask).getMessage().toString());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void leftSwipeShowsDeleteWhoseTapDeletesUntilTheListIsEmpty() {
		MyMouldActivity list = openList(synced());
		SwipeListView lv = (SwipeListView) list.findViewById(R.id.mould_lv);
		// left is how many templates remain after each delete: 1, then 0.
		for (int left = 1; left >= 0; left--) {
			View row = lv.getChildAt(0);
			// Starts 5 px from the right edge at the row's middle; the moves drag 150 px left.
			int y = row.getTop() + row.getHeight() / 2, x = lv.getWidth() - 5;
			touch(lv, MotionEvent.ACTION_DOWN, x, y);
			touch(lv, MotionEvent.ACTION_MOVE, x - 40, y);
			touch(lv, MotionEvent.ACTION_MOVE, x - 150, y);
			touch(lv, MotionEvent.ACTION_UP, x - 150, y);
			// A scroll equal to the right view's width means the delete button is fully revealed.
			assertEquals(lv.getRightViewWidth(), row.getScrollX());
			assertEquals("删除", ((TextView) row.findViewById(R.id.mould_delete)).getText().toString());
			// A tap at the start point now lands on the revealed delete button.
			touch(lv, MotionEvent.ACTION_DOWN, x, y);
			touch(lv, MotionEvent.ACTION_UP, x, y);
			// A final copy, so the lambda can capture the loop count.
			final int n = left;
			waitUntil(() -> rows(list).size() == n);
			assertEquals(n, serviceTitles().size());
			// Service, table and list must all agree after each delete.
			assertEquals(n, db().queryMould().size());
		}
		TextView error = (TextView) list.findViewById(R.id.error_tv);
		// An empty list shows its message in error_tv.
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("你还没有添加模板", error.getText().toString());
	}

	@Test
	public void batchInsertIsAllOrNothingAndQueryKeepsOnlyTheLoggedInDoctor() {
		DatabaseManager db = db();
		// "a" belongs to doctor 1 and "b" to doctor 2; with no one logged in, the query returns
		// nothing.
		db.addList(Arrays.asList(mould("a", "1"), mould("b", "2")));
		assertEquals(0, db.queryMould().size());
		CommonUtil.saveUser(app(), new User("1", null, null));
		assertEquals(Collections.singletonList("a"), titles(db.queryMould()));
		try {
			// The null element throws partway through the batch.
			db.addList(Arrays.asList(mould("c", "1"), null));
			fail();
		} catch (NullPointerException expected) {
		}
		// "c" is absent, so the rows already inserted in the failed batch were rolled back.
		assertEquals(Collections.singletonList("a"), titles(db.queryMould()));
	}

	@Test
	public void listTakesTheTableWhileTheVersionIsCurrentAndTheServiceOtherwise() {
		CommonUtil.saveUser(app(), new User("1", null, null));
		// A current version with one local row means the list must use the table alone.
		SharedPreferencesUtils.saveStringParam(app(), "MOULD_VERSION", "1");
		db().addMould(mould("本地", "1"));
		MyMouldActivity list = Robolectric.buildActivity(MyMouldActivity.class).setup().get();
		waitUntil(() -> rows(list).size() == 1);
		assertEquals(Collections.singletonList("本地"), rows(list));
		// An empty table at the current version shows the empty message instead of refetching.
		db().clearTable();
		MyMouldActivity empty = Robolectric.buildActivity(MyMouldActivity.class).setup().get();
		TextView error = (TextView) empty.findViewById(R.id.error_tv);
		waitUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("你还没有添加模板", error.getText().toString());
		// Version 0 forces a refetch, which stores the seeds and sets the version back to 1.
		SharedPreferencesUtils.saveStringParam(app(), "MOULD_VERSION", "0");
		MyMouldActivity fresh = Robolectric.buildActivity(MyMouldActivity.class).setup().get();
		waitUntil(() -> rows(fresh).size() == 2);
		assertEquals(SEED, sorted(rows(fresh)));
		assertEquals(SEED, sorted(titles(db().queryMould())));
		assertEquals("1", version());
	}

	private MainActivity synced() {
		MainActivity main = login();
		// Login triggers the sync; it is done when version 1 and both seed rows are stored.
		waitUntil(() -> "1".equals(version()) && db().queryMould().size() == 2);
		return main;
	}

	private MyMouldActivity openList(MainActivity main) {
		click(main, R.id.my_mould_layout);
		MyMouldActivity list = next(main, MyMouldActivity.class);
		// Waits for both the adapter count and the laid-out children, because later taps use
		// getChildAt.
		waitUntil(() -> rows(list).size() == 2 && ((ListView) list.findViewById(R.id.mould_lv)).getChildCount() == 2);
		return list;
	}

	/** 等到服务不再收到请求，返回请求总数 */
	private int quiet() {
		int n;
		do {
			n = service.requests();
			// The loop ends only after a whole window of 25 × 20 ms (about 500 ms) passes with no
			// new request.
			for (int i = 0; i < 25; i++) {
				waitUntil(() -> true);
				SystemClock.sleep(20);
			}
		} while (n != service.requests());
		return n;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event is dispatched, recycled, and followed by idling, so scrolls and clicks posted
		// by the list run before the next event.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static DatabaseManager db() {
		// Each call builds a new manager over the same database, so reads see earlier writes.
		return new DatabaseManager(app());
	}

	private static String version() {
		// "0" is returned when nothing is stored, meaning templates were never synced.
		return SharedPreferencesUtils.getStringParam(app(), "MOULD_VERSION", "0");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static MouldContent mould(String title, String userId) {
		MouldContent m = new MouldContent();
		// The id comes from the title, so distinct titles give distinct ids.
		m.templateId = "t-" + title;
		m.userId = userId;
		m.title = title;
		m.content = title;
		m.addTime = "1";
		return m;
	}

	private static List<String> titles(List<MouldContent> list) {
		List<String> out = new ArrayList<>();
		for (MouldContent m : list) {
			out.add(m.getTitle());
		}
		return out;
	}

	private static List<String> rows(MyMouldActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.mould_lv);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(((MouldContent) lv.getAdapter().getItem(i)).getTitle());
		}
		return out;
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list.
		Collections.sort(list);
		return list;
	}

	/** 服务上医生 1 的模板标题 */
	private List<String> serviceTitles() {
		List<String> out = new ArrayList<>();
		for (JsonElement t : service.snapshot().getAsJsonArray("templates")) {
			// Only doctor 1's templates are kept, since the snapshot may hold other doctors'
			// templates.
			if (t.getAsJsonObject().get("userId").getAsString().equals("1")) {
				out.add(t.getAsJsonObject().get("title").getAsString());
			}
		}
		return sorted(out);
	}

	private String serviceContent(String title) {
		// Returns the first template with this title whatever its doctor, or null when none
		// matches.
		for (JsonElement t : service.snapshot().getAsJsonArray("templates")) {
			if (t.getAsJsonObject().get("title").getAsString().equals(title)) {
				return t.getAsJsonObject().get("content").getAsString();
			}
		}
		return null;
	}
}
