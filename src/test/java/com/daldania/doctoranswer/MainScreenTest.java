/*
 * Tests of MainActivity after a seed login. They cover tab switching and the double back press,
 * the clinic page and its rows, update checks, push settings and push messages, feedback, contact
 * and log out, offline handling and the crash handler. Server state is read through
 * service.snapshot(), and settle compares service.requests() with an exact count to prove no stray
 * request went out. The activity lifecycle and the main looper are driven by hand through resume
 * and idle.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.activity.FeedbackActivity;
import com.daldania.doctoranswer.activity.LoginActivity;
import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.activity.MessageCenterActivity;
import com.daldania.doctoranswer.activity.MyIntegralMain;
import com.daldania.doctoranswer.activity.MyMouldActivity;
import com.daldania.doctoranswer.activity.MyQuestionMain;
import com.daldania.doctoranswer.activity.NewQuestionActivity;
import com.daldania.doctoranswer.activity.QuestionDetailActivity;
import com.daldania.doctoranswer.fragment.MenZhenFragment;
import com.daldania.doctoranswer.fragment.SettingFragment;
import com.daldania.doctoranswer.util.CheckUpdate;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

	/** 登录后等启动时的 4 个请求（登录、门诊刷新、检查更新、模板）都已答复。 */
	private MainActivity start() {
		MainActivity main = login();
		// Four requests in all; login already waited for three, and settle insists that no fifth
		// one follows.
		settle(4);
		return main;
	}

	/**
	 * Waits until at least the given number of requests have arrived, keeps the looper running 300
	 * ms longer, then requires the exact count. For example, settle(4) fails if a fifth request
	 * arrives within that window.
	 */
	private void settle(int requests) {
		waitUntil(() -> service.requests() >= requests);
		long end = System.currentTimeMillis() + 300;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertEquals(requests, service.requests());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tab(Activity main, int id) {
		click(main, id);
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** 种子医生 1 在服务端的数据（列表按时间排序，他排在医生 2 之后）。 */
	private JsonObject doctor() {
		// Index 1 relies on the order of the snapshot's doctor list; MessagesTest looks the doctor
		// up by userId instead.
		return service.snapshot().getAsJsonArray("doctors").get(1).getAsJsonObject();
	}

	private static void resume(Activity a) {
		// Pause, then resume, then idle, so work started in onResume, such as the clinic refresh,
		// runs before the test checks the screen.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		idle();
	}

	/**
	 * Fills extra from key, value pairs: push(null, "type", "1") gives extra {type=1}. An odd
	 * number of strings fails with an index error on the last key.
	 */
	private static UMessage push(String custom, String... extra) {
		UMessage m = new UMessage();
		m.custom = custom;
		m.extra = new HashMap<>();
		for (int i = 0; i < extra.length; i += 2) {
			m.extra.put(extra[i], extra[i + 1]);
		}
		return m;
	}

	@Test
	public void tabsSwitchAndBackTwiceWithinTwoSecondsLeaves() {
		MainActivity main = start();
		assertEquals("我的门诊", text(main, R.id.title_tv));
		tab(main, R.id.tab_settings);
		assertEquals("设置", text(main, R.id.title_tv));
		assertTrue(main.findViewById(R.id.exit_layout).isShown());
		tab(main, R.id.tab_main);
		assertEquals("我的门诊", text(main, R.id.title_tv));
		assertTrue(main.findViewById(R.id.news_center_layout).isShown());
		assertFalse(main.findViewById(R.id.exit_layout).isShown());

		// The first press only shows the exit toast. After 2.1 s the window has passed, so the
		// second press again just shows a toast. A third press 1.5 s later falls inside two
		// seconds, finishes the activity and starts the home screen.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals(main.getString(R.string.exit), latestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.dispatchKeyEvent(back);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void clinicPageShowsDoctorRefreshesOnResumeAndRowsOpenScreens() {
		MainActivity main = start();
		int score = 0;
		// The expected score is the sum of credit over posts whose JSON contains doctorId "1"; the
		// text match needs the id written as a string.
		for (JsonElement p : service.snapshot().getAsJsonArray("posts")) {
			score += p.toString().contains("\"doctorId\":\"1\"") ? p.getAsJsonObject().get("credit").getAsInt() : 0;
		}
		assertEquals("王明", text(main, R.id.doctor_name_tv));
		assertEquals("负责科室：内科、儿科", text(main, R.id.department_tv));
		assertEquals(score + "分", text(main, R.id.day_integral_tv));
		ImageView picture = main.findViewById(R.id.doctor_iv);
		// The picture arrives asynchronously, so the test waits until the image view holds a
		// bitmap of the width the test expects.
		waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 48);
		assertEquals(View.VISIBLE, shown(main, R.id.new_msg));

		int[] rows = { R.id.new_question_layout, R.id.my_reply_layout, R.id.my_jf_layout, R.id.my_mould_layout };
		Class<?>[] screens = { NewQuestionActivity.class, MyQuestionMain.class, MyIntegralMain.class, MyMouldActivity.class };
		// Each row must start its screen right on click. getNextStartedActivity also removes the
		// intent, so each check sees only the start from its own row.
		for (int i = 0; i < rows.length; i++) {
			click(main, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		click(main, R.id.news_center_layout);
		// Opening the message center must clear haveNewMessage for doctor 1 on the server.
		next(main, MessageCenterActivity.class);
		waitUntil(() -> doctor().get("haveNewMessage").getAsInt() == 0);
		// 本地徽标过期：回到门诊时按服务端刷新
		main.findViewById(R.id.new_msg).setVisibility(View.VISIBLE);
		resume(main);
		waitUntil(() -> shown(main, R.id.new_msg) == View.GONE);
	}

	@Test
	public void updateDialogAtStartAndFromSettingsOpensDownload() {
		MainActivity main = start();
		// The update dialog raised during start must already be showing. Its positive button sends
		// a VIEW intent with the url from the service's app record.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(service.snapshot().getAsJsonObject("app").get("url").getAsString(), download.getDataString());

		tab(main, R.id.tab_settings);
		assertEquals(View.VISIBLE, shown(main, R.id.setting_new_update));
		click(main, R.id.update_layout);
		// A check from settings first shows a progress dialog. Once a newer dialog replaces it,
		// the progress dialog must be closed and the update alert shown.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitUntil(() -> ShadowDialog.getLatestDialog() != progress);
		assertFalse(progress.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void pushSwitchesStoreSettingsAndStopPush() {
		MainActivity main = start();
		tab(main, R.id.tab_settings);
		// The three static setting flags start out true.
		assertTrue(SettingFragment.isOpenNotify && SettingFragment.isOpenSound && SettingFragment.isOpenVibrate);
		assertEquals(View.VISIBLE, shown(main, R.id.notify_layout));
		// Turning notifications off hides the nested notify options and must reach both isPush on
		// the server and the saved user.
		click(main, R.id.notify_switch);
		assertEquals(View.GONE, shown(main, R.id.notify_layout));
		waitUntil(() -> doctor().get("isPush").getAsInt() == 0
				&& CommonUtil.getUser(main).getUmengDeviceInfo().getIsPush() == 0);

		Application app = main.getApplication();
		// With push off, a type 1 message raises no notification and no new question badge.
		PushAgent.getInstance(app).getMessageHandler().handleMessage(app, push(null, "type", "1"));
		idle();
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
		assertEquals(View.GONE, shown(main, R.id.new_ask));

		// Resuming sends exactly two more requests, six in all, and the server data must not
		// switch push back on.
		resume(main);
		settle(6);
		assertEquals(0, CommonUtil.getUser(main).getUmengDeviceInfo().getIsPush());
		assertEquals(View.GONE, shown(main, R.id.notify_layout));
	}

	@Test
	public void feedbackChecksLengthAndIsStored() {
		MainActivity main = start();
		tab(main, R.id.tab_settings);
		click(main, R.id.feedback_layout);
		FeedbackActivity feedback = next(main, FeedbackActivity.class);
		// 3 characters is under the 10-character minimum and 201 is over the 200 maximum. Both are
		// refused locally, which settle(4) confirms by seeing no new request.
		type(feedback, R.id.feedback_et, "太短了");
		click(feedback, R.id.feedback_btn);
		assertEquals("不足10个字符，请补充", latestToast());
		type(feedback, R.id.feedback_et, new String(new char[201]).replace('\0', '长'));
		click(feedback, R.id.feedback_btn);
		assertEquals("多于200个字符，请删减", latestToast());
		settle(4);

		String text = "回答页面希望能显示患者的年龄。";
		type(feedback, R.id.feedback_et, text);
		click(feedback, R.id.feedback_btn);
		waitUntil(feedback::isFinishing);
		assertEquals("感谢您的宝贵意见，相关工作人员会尽快处理！", latestToast());
		JsonObject stored = service.snapshot().getAsJsonArray("feedback").get(0).getAsJsonObject();
		// Joining the two fields checks in one assertion that the stored row holds the text and
		// userId 1.
		assertEquals(text + "1", stored.get("content").getAsString() + stored.get("userId").getAsString());

		// 提交后立刻离开：回复到达时照常收尾
		FeedbackActivity left = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		type(left, R.id.feedback_et, text);
		click(left, R.id.feedback_btn);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(left);
		waitUntil(left::isFinishing);
		// The second submission is stored even though its screen was destroyed before the reply
		// came.
		assertEquals(2, service.snapshot().getAsJsonArray("feedback").size());
	}

	@Test
	public void contactDialsAndLogOutClearsUserAndTemplates() {
		MainActivity main = start();
		// Templates were loaded at start and the device tokens are registered. Logging out must
		// remove the tokens on the server, the saved user and the templates, and reset
		// MOULD_VERSION to 0.
		assertFalse(new DatabaseManager(main).queryMould().isEmpty());
		assertTrue(doctor().has("deviceTokens"));
		tab(main, R.id.tab_settings);
		click(main, R.id.contact_us_layout);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02000000000", dial.getDataString());

		click(main, R.id.exit_layout);
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertFalse(doctor().has("deviceTokens"));
		assertNull(CommonUtil.getUserId(main));
		assertTrue(new DatabaseManager(main).queryMould().isEmpty());
		// The default "x" makes sure the 0 read here was stored, not returned as a default.
		assertEquals("0", SharedPreferencesUtils.getStringParam(main, "MOULD_VERSION", "x"));
	}

	@Test
	public void pushMessagesSetScoreShowBadgeAndOpenQuestion() {
		MainActivity main = start();
		Application app = main.getApplication();
		PushAgent agent = PushAgent.getInstance(app);
		// A type 4 message sets the clinic score from content and shows no badge. A type 1 message
		// shows the new question badge and exactly one notification.
		agent.getMessageHandler().handleMessage(app, push("score", "type", "4", "content", "88"));
		idle();
		assertEquals("88分", text(main, R.id.day_integral_tv));
		assertEquals(View.GONE, shown(main, R.id.new_ask));
		agent.getMessageHandler().handleMessage(app, push(null, "type", "1", "content", "101"));
		idle();
		assertEquals(View.VISIBLE, shown(main, R.id.new_ask));
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

		// Clicking a type 1 notification opens QuestionDetailActivity with content as id, type 1
		// and the answer_id, in a new task with clear top. A type 2 click with description 0 opens
		// it with type 0.
		agent.getNotificationClickHandler().handleMessage(app, push(null, "type", "1", "content", "201", "answer_id", "301"));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(QuestionDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("201 1 301", open.getStringExtra("id") + " " + open.getIntExtra("type", -1) + " " + open.getStringExtra("answer_id"));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
		agent.getNotificationClickHandler().handleMessage(app, push(null, "type", "2", "content", "102", "description", "0"));
		open = shadowOf(app).getNextStartedActivity();
		assertEquals("102 0", open.getStringExtra("id") + " " + open.getIntExtra("type", -1));

		// 门诊页尚未显示（新进程）时的积分、没有附加数据的消息、没有类型的点击：都不做事
		MenZhenFragment.integralText = null;
		UMessage bare = push("score");
		bare.extra = null;
		agent.getMessageHandler().handleMessage(app, bare);
		agent.getMessageHandler().handleMessage(app, push("score", "type", "4", "content", "90"));
		idle();
		agent.getNotificationClickHandler().handleMessage(app, push(null, "content", "103"));
		// None of the three may start an activity; the score message for a page not yet shown must
		// also not throw.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void offlineLoginAndClinicRefreshSendNothing() {
		MainActivity main = start();
		ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
		// Clearing the active network and broadcasting the connectivity change makes the app set
		// networkState false and toast no_net.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertFalse(Constants.networkState);
		assertEquals(main.getString(R.string.no_net), latestToast());
		resume(main);
		// Resuming while offline toasts again, bringing the count to 2, and the login attempt adds
		// a third. settle(4) confirms that none of them sent a request.
		assertEquals(2, ShadowToast.shownToastCount());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_name, PHONE);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login_btn);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.no_net), latestToast());
		settle(4);

		// Going back online must restore the static flag, so later code in the same process sees
		// the network as up.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(Constants.networkState);
	}

	@Test
	public void crashLeavesLogAndReachesPreviousHandler() throws Exception {
		MainActivity main = start();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] previous = new Throwable[1];
		try {
			// 应用启动时装上自己的处理器，原来的处理器留作下一站
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous[0] = e);
			// Rerunning onCreate installs the app's handler over the test lambda, which becomes
			// the previous handler. The crash on a plain thread must write exactly one crash-*.log
			// to the cache dir and still reach the lambda.
			main.getApplication().onCreate();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join();
		} finally {
			// Restored in finally, so the handler installed by the app does not outlive this test.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		assertEquals("boom", previous[0].getMessage());
		File[] logs = main.getCacheDir().listFiles((dir, name) -> name.startsWith("crash-") && name.endsWith(".log"));
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
	}

	/** 弹出过的更新框（不算进度框）。 */
	private static long updateDialogs() {
		// Counts every dialog shown so far except progress dialogs.
		return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count();
	}

	@Test
	public void checkUpdateChoosesByTypeAndMode() {
		MainActivity main = start();
		// With versionCode 2, a mode 1 check is silent and a mode 2 check toasts update_is_new.
		// Neither adds a dialog beyond the one from start, and isNewUpdate becomes 0.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		new CheckUpdate(main, 1).checkForUpdate();
		settle(5);
		assertNull(latestToast());
		new CheckUpdate(main, 2).checkForUpdate();
		settle(6);
		assertEquals(main.getString(R.string.update_is_new), latestToast());
		assertEquals(1, updateDialogs());
		assertEquals(0, SharedPreferencesUtils.getParam(main, "isNewUpdate", -1));

		// With versionCode 0, a mode 1 check shows a forced dialog with no cancel button that
		// cannot be cancelled, and isNewUpdate becomes 2.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 0;
		new CheckUpdate(main, 1).checkForUpdate();
		waitUntil(() -> updateDialogs() == 2);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(forced).isCancelable());
		assertEquals(2, SharedPreferencesUtils.getParam(main, "isNewUpdate", -1));

		// When the server cannot be reached, two checks of different modes together give exactly
		// one connect_warm toast.
		ShadowToast.reset();
		System.setProperty("api.host", "http://127.0.0.1:1");
		new CheckUpdate(main, 1).checkForUpdate();
		new CheckUpdate(main, 2).checkForUpdate();
		waitUntil(() -> latestToast() != null);
		assertEquals(main.getString(R.string.connect_warm), latestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void switchesBroadcastOnlyWhenSettingsDiffer() {
		MainActivity main = start();
		tab(main, R.id.tab_settings);
		// Three clicks give only two "change push service" broadcasts. The server ends with sound
		// off while shake and push stay 1.
		click(main, R.id.vibrate_switch);
		click(main, R.id.vibrate_switch);
		click(main, R.id.voice_switch);
		assertEquals(2, shadowOf(main.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "change push service".equals(i.getAction())).count());
		waitUntil(() -> doctor().get("isSound").getAsInt() == 0);
		assertEquals(1, doctor().get("isShake").getAsInt());
		assertEquals(1, doctor().get("isPush").getAsInt());
	}
}
