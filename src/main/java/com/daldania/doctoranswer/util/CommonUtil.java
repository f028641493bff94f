/*
 * Stores and reads the logged-in doctor as Gson JSON under one key, and the push device token
 * under another, in the shared preferences file. Reads never return a null User: an empty or
 * missing entry yields a fresh User, and getUserId turns an empty id into null. Request tokens are
 * the lowercase hex MD5 of the user id joined with Constants.TOKEN_KEY, and the no-argument form
 * gives the token for no user.
 */
package com.daldania.doctoranswer.util;

import android.content.Context;

import com.google.gson.Gson;
import com.umeng.message.PushAgent;
import com.daldania.doctoranswer.domain.User;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户信息、token、设备号等公共方法
 */
public class CommonUtil {
	// 保存登录医生信息的 key（ErrorUtil、SettingFragment 退出时清空）
	private static final String USER_KEY = "daldania_doctor_info";
	private static final String DEVICE_TOKEN_KEY = "daldania_device_token";

	public static void saveUser(Context context, User user) {
		// The whole User is serialized again on every save, so a partial User overwrites every
		// field stored before.
		SharedPreferencesUtils.saveStringParam(context, USER_KEY, new Gson().toJson(user));
	}

	/**
	 * 未登录时返回空的 User
	 */
	public static User getUser(Context context) {
		String json = SharedPreferencesUtils.getStringParam(context, USER_KEY, "");
		if (StringUtil.isEmpty(json)) {
			return new User();
		}
		// The stored JSON is parsed straight into User, so a field renamed in User reads back as
		// its default.
		return new Gson().fromJson(json, User.class);
	}

	/**
	 * 未登录时返回 null
	 */
	public static String getUserId(Context context) {
		String userId = getUser(context).getUserId();
		// Both null and "" from the stored user come back as null, so callers can test login with
		// a single null check.
		return StringUtil.isEmpty(userId) ? null : userId;
	}

	/**
	 * token = MD5(userId + 密钥)，userId 为 null 时按 "" 计算
	 */
	public static String getUserToken(String userId) {
		// A null id and "" give the same text, so both produce the same token.
		String text = (userId == null ? "" : userId) + Constants.TOKEN_KEY;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps a negative byte such as -1 from widening to a long
				// sign-extended value, so it prints as "ff"; 16 digest bytes give a 32-character
				// string.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// 未登录时的 token
	public static String getUserToken() {
		// Passing "" gives the same result as passing null, so this is the token sent when no one
		// is logged in.
		return getUserToken("");
	}

	public static void saveDeviceToken(Context context) {
		// Copies the push SDK's current registration id into preferences, so it should be called
		// after PushAgent has registered, or an empty value may be stored.
		SharedPreferencesUtils.saveStringParam(context, DEVICE_TOKEN_KEY,
				PushAgent.getInstance(context).getRegistrationId());
	}

	public static String getDeviceToken(Context context) {
		return SharedPreferencesUtils.getStringParam(context, DEVICE_TOKEN_KEY, "");
	}

	public static String getAppVersionName(Context context) {
		return ToolsUtils.getAppVersion(context);
	}

	// 应用缓存目录
	public static String getCacheDir(Context context) {
		return context.getCacheDir().getPath();
	}

	/**
	 * 秒数转为 "yyyy年MM月"
	 */
	public static String getMonthByTime(String secs) {
		// secs is in seconds and is multiplied by 1000 to milliseconds; a non-numeric string
		// throws NumberFormatException. For example "0" formats as 1970年01月 in a UTC zone, though
		// the month shown depends on the device time zone.
		return new SimpleDateFormat("yyyy年MM月").format(new Date(Long.parseLong(secs) * 1000));
	}
}
