// Stand-in for Umeng push's PushAgent: one agent per application (so per process). It keeps a
// registration id, made once, and the on/off state (on until disable()) in the app's preferences,
// and holds the app's handlers, on which whoever plays the push service calls handleMessage.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {

	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_ENABLED = "enabled";
	private static PushAgent instance;

	private final Context context;
	private final SharedPreferences preferences;
	private UmengMessageHandler messageHandler;
	private UmengNotificationClickHandler notificationClickHandler;

	private PushAgent(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
	}

	public static synchronized PushAgent getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new PushAgent(app);
		}
		return instance;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public UmengMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		notificationClickHandler = handler;
	}

	public UmengNotificationClickHandler getNotificationClickHandler() {
		return notificationClickHandler;
	}

	public synchronized String getRegistrationId() {
		String id = preferences.getString(KEY_REGISTRATION_ID, "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}

	public void enable() {
		preferences.edit().putBoolean(KEY_ENABLED, true).commit();
	}

	public void disable() {
		preferences.edit().putBoolean(KEY_ENABLED, false).commit();
	}

	boolean isEnabled() {
		return preferences.getBoolean(KEY_ENABLED, true);
	}
}
