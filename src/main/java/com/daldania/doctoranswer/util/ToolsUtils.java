/*
 * Maps department and title names to their numeric ids, where unknown names give 0. Saves and
 * reads per-key refresh times, formats the current time, reads the package's version code and
 * name, and opens urls in an external viewer. Time values go through SharedPreferencesUtils'
 * String helpers, so a key that was never saved reads as "".
 */
package com.daldania.doctoranswer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 科室/职称编号、刷新时间、版本信息等工具
 */
public class ToolsUtils {

	/**
	 * 科室名称转编号，未知科室返回 0
	 */
	public static int getSectionID(String name) {
		// A switch on a String calls hashCode on it, so a null name throws NullPointerException
		// instead of returning 0.
		switch (name) {
		case "内科":
			return 1;
		case "外科":
			return 2;
		case "妇产科":
			return 3;
		case "儿科":
			return 4;
		case "男科":
			return 5;
		case "皮肤病科":
		// Two department spellings share id 6, and two more share id 9 below, so either form of
		// the name maps to the same id.
		case "皮肤性病":
			return 6;
		case "五官科":
			return 7;
		case "肿瘤科":
			return 8;
		case "精神心理":
		case "精神病科":
			return 9;
		case "传染病":
			return 10;
		case "中医科":
			return 11;
		case "不孕不育":
			return 12;
		case "整形美容":
			return 13;
		default:
			return 0;
		}
	}

	/**
	 * 职称转编号，未知职称返回 0
	 */
	public static int getDoctorTitleID(String title) {
		// Like getSectionID, title must not be null, and an unmatched title returns 0.
		switch (title) {
		case "医师":
			return 1;
		case "住院医师":
			return 2;
		case "主治医师":
			return 3;
		case "副主任医师":
			return 4;
		case "主任医师":
			return 5;
		default:
			return 0;
		}
	}

	// 保存刷新时间
	public static void savaTime(Context context, String key, String time) {
		SharedPreferencesUtils.saveStringParam(context, key, time);
	}

	// 上次刷新时间，没有时为 ""
	public static String getLastFreshTime(Context context, String key) {
		return SharedPreferencesUtils.getStringParam(context, key, "");
	}

	public static String getCurrentTime() {
		// Formats in the device's default time zone and locale, for example "2024-03-05 14:07";
		// this is the form getLastFreshTime returns once saved.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package gives 0, which sorts below any real version code.
			return 0;
		}
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 用浏览器打开下载地址
	 */
	public static void openBrowserAndDowload(Context context, String url) {
		// Any app that handles ACTION_VIEW for the url may open it. With a non-Activity context
		// and no FLAG_ACTIVITY_NEW_TASK flag, startActivity throws.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
}
