/*
 * Turns a server reply's numeric "result" code into a pass/fail answer and shows the user a toast
 * for each known failure code. Only 1000 counts as success. The frozen-account code also wipes the
 * saved login state and sends the user back to the login screen. Every failure path, including
 * unreadable input, yields false, so callers should check the boolean before using the rest of the
 * reply.
 */
package com.daldania.doctoranswer.util;

import android.content.Context;
import android.content.Intent;

import com.daldania.database.DatabaseManager;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.activity.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtil {
	/**
	 * 错误码验证
	 * @param msg 字符串
	 * @return wheher boolean
	 */
	public static boolean validateResult(Context context,String msg) {
		boolean isValid = false;
		// Null or empty input returns false before any parsing and shows no toast.
		if (!StringUtil.isNotEmpty(msg))	return isValid ;
		try {
			JSONObject json = new JSONObject(msg);
			// A reply without "result" returns false silently. A non-integer "result" throws
			// JSONException, which is caught below with the same outcome.
			if (json.has("result")) {
				int errCode = json.getInt("result");
				switch (errCode) {
				// For example, {"result":1000} returns true, while {"result":2019} shows the
				// pwd_error toast and returns false.
				case 1000://成功
					isValid = true;
					break;
				case 1001://未知错误
					ToastUtils.show(context, R.string.unknown_error);
					break;
				case 1002://服务器错误
					ToastUtils.show(context, R.string.server_error);
					break;
				case 1003://接口错误
					ToastUtils.show(context, R.string.interface_error);
					break;
				case 1004://参数缺失
					ToastUtils.show(context, R.string.miss_parameter);
					break;
				case 1005://参数过多
					ToastUtils.show(context, R.string.much_parameter);
					break;
				case 1006://签名错误
					ToastUtils.show(context, R.string.token_error);
					break;
				case 1007://超时时间
					ToastUtils.show(context, R.string.token_out_time);
					break;
				case 2000://名字为空
					ToastUtils.show(context, R.string.empty_name);
					break;
				case 2001://名字验证失败
					ToastUtils.show(context, R.string.name_error);
					break;
				case 2002://密码验证失败
					ToastUtils.show(context, R.string.password_error);
					break;
				case 2003://ip验证失败
					ToastUtils.show(context, R.string.ip_error);
					break;
				case 2004://验证码为空
					ToastUtils.show(context, R.string.empty_code);
					break;
				case 2005://邮箱验证失败
					ToastUtils.show(context, R.string.email_error);
					break;
				case 2006://图片验证码错误
					ToastUtils.show(context, R.string.pic_code_error);
					break;
				case 2007://注册过该邮箱
					ToastUtils.show(context, R.string.email_used);
					break;
				case 2008://注册过该手机号
					ToastUtils.show(context, R.string.phone_used);
					break;
				case 2009://验证码不相符
					ToastUtils.show(context, R.string.code_error);
					break;
				case 2010://生成用户失败
					ToastUtils.show(context, R.string.creat_user_error);
					break;
				case 2011://被收藏过
					ToastUtils.show(context, R.string.collected);
					break;
				case 2012://没有被收藏过
					ToastUtils.show(context, R.string.uncollected);
					break;
				case 2013://系统错误
					ToastUtils.show(context, R.string.system_error);
					break;
				// 2014 reuses the same message as 2002, just as 2020 reuses the token_error text
				// of 1006.
				case 2014:
					ToastUtils.show(context, R.string.password_error);
					break;
				case 2015://系统繁忙
					ToastUtils.show(context, R.string.confirm_busy);
					break;
				case 2016://短信发送失败
					ToastUtils.show(context, R.string.messger_fail);
					break;
				case 2017://系统忙
					ToastUtils.show(context,R.string.system_busy);
					break;
				case 2018://用户不存在
					ToastUtils.show(context,R.string.user_unexit);
					break;
				case 2019://密码错误
					ToastUtils.show(context,R.string.pwd_error);
					break;
				case 2020://签名错误
					ToastUtils.show(context,R.string.token_error);
					break;
				case 2021://设备系统错误
					ToastUtils.show(context,R.string.device_sys_error);
					break;
				// Frozen account: after the toast, the saved doctor info is blanked, MOULD_VERSION
				// is reset to "0" and the database table is cleared, so the login screen starts
				// from an empty state.
				case 2022:
					ToastUtils.show(context, "你的账号被冻结");
					DatabaseManager dbm = new DatabaseManager(context);
					// 清除保存的登录信息
					SharedPreferencesUtils.setParam(context,"daldania_doctor_info","");
					SharedPreferencesUtils.saveStringParam(context,"MOULD_VERSION", "0");
					dbm.clearTable();
					Intent loginIntent = new Intent(context, LoginActivity.class);
					// NEW_TASK lets this start from a context that is not an Activity. CLEAR_TOP
					// drops any activities above an existing LoginActivity in the task.
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(loginIntent);
					break;
				case 2023://邮箱已注册过
					ToastUtils.show(context, R.string.email_has_registered);
					break;
				case 2024:
					ToastUtils.show(context, "找不到内容");
					break;
				case 2025:
					ToastUtils.show(context, "该问题已移除");
					break;
				case 2026:
					ToastUtils.show(context, "该问题不是垃圾问题");
					break;
				// Codes not listed, such as 3000, show nothing and leave the result false.
				default:
					break;
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged, and the method still returns false.
			e.printStackTrace();
		}
		return isValid;
	}
}
