/*
 * Login tests against DoctorService. A seed doctor login reaches the main screen and is restored
 * after the application restarts. Wrong credentials and a malformed number stay on the login
 * screen, and ErrorUtil.validateResult is checked on each result code. service.requests() counts
 * what reached the server, which shows that a malformed number is refused before any request is
 * sent.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.activity.LoginActivity;
import com.daldania.doctoranswer.activity.MainActivity;
import com.daldania.doctoranswer.domain.Mould;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

	@Test
	public void seedDoctorLogsInAndTheNextStartKeepsTheUser() {
		MainActivity main = login();
		waitUntil(() -> "王明".equals(((TextView) main.findViewById(R.id.doctor_name_tv)).getText().toString()));
		assertEquals("负责科室：内科、儿科", ((TextView) main.findViewById(R.id.department_tv)).getText().toString());
		assertTrue(((TextView) main.findViewById(R.id.day_integral_tv)).getText().toString().endsWith("分"));
		assertEquals("1", CommonUtil.getUserId(main));

		// Clearing the static user and rerunning the application's onCreate acts like a new
		// process, so the user can only come back from what login saved.
		Constants.user = null;
		((DoctorAnswerApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals("王明", Constants.user.getDoctorData().getRealName());
	}

	@Test
	public void wrongPasswordUnknownPhoneAndBadFormatStayOnLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_name, PHONE);
		type(login, R.id.password, "654321");
		click(login, R.id.login_btn);
		// The server's rejection is expected as the pwd_error toast; the wait is needed because
		// the reply arrives on another thread.
		waitUntil(() -> ShadowToast.showedToast(login.getString(R.string.pwd_error)));

		type(login, R.id.login_name, "13700000000");
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login_btn);
		waitUntil(() -> ShadowToast.showedToast(login.getString(R.string.user_unexit)));
		// Both rejected logins reached the server, so the count is 2.
		assertEquals(2, service.requests());

		type(login, R.id.login_name, "1380013");
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login_btn);
		// A seven-digit number is refused locally, so the toast is already there without waiting
		// and the request count stays at 2.
		assertEquals("请输入正确的手机号码", latestToast());
		assertEquals(2, service.requests());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());

		// 登录中离开界面：回复到达时照常登录
		type(login, R.id.login_name, PHONE);
		type(login, R.id.password, PASSWORD);
		click(login, R.id.login_btn);
		// callActivityOnDestroy runs onDestroy while the request is still pending; user id 1 being
		// saved afterwards shows the reply was still handled.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(login);
		waitUntil(login::isFinishing);
		assertEquals("1", CommonUtil.getUserId(login));
	}

	@Test
	public void errorCodes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 1000 is success. 3999 fails without a toast, a non-JSON body also fails, and 2018 fails
		// with the user_unexit toast.
		assertTrue(ErrorUtil.validateResult(activity, "{\"result\":1000}"));
		assertFalse(ErrorUtil.validateResult(activity, "{\"result\":3999}"));
		assertNull(latestToast());
		assertFalse(ErrorUtil.validateResult(activity, "<html>502</html>"));
		assertFalse(ErrorUtil.validateResult(activity, "{\"result\":2018}"));
		assertEquals(activity.getString(R.string.user_unexit), latestToast());

		// Seeds a saved user, a stored template and a template version, so that code 2022 can be
		// shown to wipe all three and send the app to LoginActivity.
		Mould.MouldContent mould = new Mould.MouldContent();
		mould.templateId = "7";
		mould.userId = "1";
		CommonUtil.saveUser(activity, new com.daldania.doctoranswer.domain.User("1", null, null));
		DatabaseManager db = new DatabaseManager(activity);
		db.addList(Collections.singletonList(mould));
		SharedPreferencesUtils.saveStringParam(activity, "MOULD_VERSION", "3");
		assertFalse(ErrorUtil.validateResult(activity, "{\"result\":2022}"));
		assertNull(CommonUtil.getUserId(activity));
		assertTrue(db.queryMould().isEmpty());
		// The version is reset to 0 and not removed; otherwise the empty default would be
		// returned.
		assertEquals("0", SharedPreferencesUtils.getStringParam(activity, "MOULD_VERSION", ""));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

}
