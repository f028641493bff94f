/*
 * Runs smoke tests on app start: the package's launch intent opens the login screen, an empty name
 * is rejected without contacting the service, and every activity declared in the manifest can be
 * built and fills its content frame.
 */
package com.daldania.doctoranswer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.daldania.doctoranswer.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensLoginFormAndEmptyNameSendsNothing() {
		// Robolectric creates the application class named in the manifest, so this checks that the
		// class is wired in.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DoctorAnswerApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.daldania.doctoranswer");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_name).getVisibility());
		click(login, R.id.login_btn);
		waitUntil(() -> latestToast() != null);
		assertEquals(login.getString(R.string.name_empty), latestToast());
		// Zero requests proves the empty name is caught before any network call.
		assertEquals(0, service.requests());
	}

	@Test
	public void everyDeclaredActivityOpensWithItsLayout() throws Exception {
		// Logs in first, so activities that read the saved doctor find one.
		login();
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.daldania.doctoranswer", PackageManager.GET_ACTIVITIES).activities;
		// A lower bound keeps the loop from passing trivially on a short activity list.
		assertTrue(activities.length >= 15);
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
			// Every activity gets an empty images list, so any activity that reads this extra
			// finds a value.
			intent.putExtra("images", new java.util.ArrayList<Object>());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			assertNotNull(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
			// A child under the content frame shows that a layout was set.
			assertTrue(info.name, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
		}
	}
}
