/*
 * Shared setup for the app tests: each test gets its own DoctorService on a free port, api.host
 * pointing at it and the network flag switched on. Helpers then drive activities by view id.
 * Replies come back on other threads, so tests poll with waitUntil, which keeps running the main
 * looper so that posted callbacks are delivered. login chains these helpers to reach MainActivity
 * as the seed doctor.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.daldania.doctoranswer.activity.LoginActivity;
import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.stub.DoctorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** 每个测试一份新的服务替身；应用经 api.host 访问它，与启动命令相同。 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String PHONE = "13800138000";
	public static final String PASSWORD = "123456";
	protected DoctorService service;

	@Before
	public void startService() {
		service = DoctorService.start(0);
		System.setProperty("api.host", service.url());
		// The flag is static and some tests switch it off, so it is set for every test rather than
		// carried over from an earlier one.
		Constants.networkState = true;
	}

	@After
	public void stopService() {
		service.stop();
	}

	/** 运行主线程消息，直到条件成立（最多约 10 秒）。 */
	public static void waitUntil(BooleanSupplier condition) {
		// 500 rounds with a 20 ms sleep give the roughly 10 seconds. The condition is checked
		// right after idling, so a callback just posted counts. A condition that is never met
		// fails the test here instead of hanging it.
		for (int i = 0; i < 500; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** 等待 from 启动下一个界面，断言其类型，并把它创建到可见状态。 */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		// Building from the captured intent hands its extras to the new activity, as a real start
		// would.
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/** 从启动页开始，以种子医生登录，返回主界面。 */
	public MainActivity login() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_name, PHONE);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login_btn);
		MainActivity main = next(login, MainActivity.class);
		// 登录、医生信息与版本检查三个请求都已到达后，再让它们的回复落到主线程
		waitUntil(() -> service.requests() >= 3);
		// Each waitUntil(() -> true) idles the main looper once and returns at once. Fifteen
		// rounds with 20 ms pauses give about 300 ms for the replies to finish on the main thread
		// before the test reads the screen.
		for (int i = 0; i < 15; i++) {
			waitUntil(() -> true);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return main;
	}
}
