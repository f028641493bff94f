/*
 * Wraps the single private preferences file that all settings in the app share. setParam and
 * getParam pick the typed put or get from the runtime class of the value or default. The String
 * helpers skip that dispatch. Every write uses commit, which saves synchronously, so a read right
 * after a write sees the new value.
 */
package com.daldania.doctoranswer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 所有配置保存在同一个 SharedPreferences 文件中
 */
public class SharedPreferencesUtils {
	private static final String FILE_NAME = "daldania_doctor";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 按值的类型保存（String、Integer、Boolean、Float、Long）
	 */
	public static void setParam(Context context, String key, Object object) {
		SharedPreferences.Editor editor = getSp(context).edit();
		// Only String, Integer, Boolean, Float and Long are stored; any other type, including
		// null, writes nothing, yet the editor is still committed.
		if (object instanceof String) {
			editor.putString(key, (String) object);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		}
		// commit writes to disk on the calling thread before returning, so a call from the UI
		// thread blocks it briefly.
		editor.commit();
	}

	/**
	 * 按默认值的类型读取
	 */
	public static Object getParam(Context context, String key, Object defaultObject) {
		SharedPreferences sp = getSp(context);
		// The default's type must match how the key was written; reading an int key with a String
		// default makes SharedPreferences throw ClassCastException.
		if (defaultObject instanceof String) {
			return sp.getString(key, (String) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Float) {
			return sp.getFloat(key, (Float) defaultObject);
		} else if (defaultObject instanceof Long) {
			return sp.getLong(key, (Long) defaultObject);
		}
		// A null default, or one of another type, returns null without reading the key.
		return null;
	}

	public static void saveStringParam(Context context, String key, String value) {
		// A null value is passed straight to putString, which removes the key in
		// SharedPreferences.
		getSp(context).edit().putString(key, value).commit();
	}

	public static String getStringParam(Context context, String key, String defaultValue) {
		return getSp(context).getString(key, defaultValue);
	}
}
