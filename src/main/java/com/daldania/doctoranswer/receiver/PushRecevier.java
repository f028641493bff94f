/*
 * On the "change push service" broadcast, posts the notify, sound and vibrate switches from
 * SettingFragment to the push-setting endpoint. Only after the server accepts them are they
 * written into the current user's push info, the user saved, and push delivery enabled or
 * disabled. A failed request is only logged, so the stored settings and the push state keep their
 * old values.
 */
package com.daldania.doctoranswer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.message.PushAgent;
import com.daldania.doctoranswer.domain.PushInfo;
import com.daldania.doctoranswer.fragment.SettingFragment;
import com.daldania.doctoranswer.util.CommonUtil;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ErrorUtil;
import com.daldania.doctoranswer.util.FormatUtil;
import com.daldania.doctoranswer.util.MyLog;

/**
 * 推送设置改变（"change push service"）时提交到服务器，成功后保存并开关推送
 */
public class PushRecevier extends BroadcastReceiver {
	private static final String TAG = "PushRecevier";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!"change push service".equals(intent.getAction())) {
			return;
		}
		// The static switches are copied into finals now, so the callback applies the values that
		// were sent even if the user changes them again in the meantime.
		final boolean isPush = SettingFragment.isOpenNotify;
		final boolean isSound = SettingFragment.isOpenSound;
		final boolean isShake = SettingFragment.isOpenVibrate;
		String userId = CommonUtil.getUserId(context);
		RequestParams params = new RequestParams();
		params.addBodyParameter("userId", userId);
		// The token is looked up for the same userId sent above.
		params.addBodyParameter("token", CommonUtil.getUserToken(userId));
		params.addBodyParameter("isPush", FormatUtil.booleanToString(isPush));
		params.addBodyParameter("isSound", FormatUtil.booleanToString(isSound));
		params.addBodyParameter("isShake", FormatUtil.booleanToString(isShake));
		new HttpUtils().send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/Doctor/pushSetting", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						MyLog.rE(TAG, exception, msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						if (ErrorUtil.validateResult(context, info.result)) {
							// The setters act on the object taken from Constants.user, which is
							// then saved as a whole, so the new switches persist.
							PushInfo pushInfo = Constants.user.getUmengDeviceInfo();
							pushInfo.setIsPush(FormatUtil.booleanToInt(isPush));
							pushInfo.setIsSound(FormatUtil.booleanToInt(isSound));
							pushInfo.setIsShake(FormatUtil.booleanToInt(isShake));
							CommonUtil.saveUser(context, Constants.user);
							PushAgent mPushAgent = PushAgent.getInstance(context);
							// Push delivery follows the notify switch only; the sound and vibrate
							// values are only stored.
							if (isPush) {
								mPushAgent.enable();
							} else {
								mPushAgent.disable();
							}
						}
					}
				});
	}
}
