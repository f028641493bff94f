/*
 * Posts the app's version code, a fixed os type and the logged-out token to the update endpoint
 * and acts on the JSON reply. Construction only stores the context and mode, and nothing is sent
 * until checkForUpdate runs. mode 2 adds a blocking progress dialog, which both callbacks close
 * first through dismissDialog, and toasts for failure, "already newest" and "no info". Any mode
 * saves the reply's type under isNewUpdate. It hands types 1 and 2 to MainActivity.showUpdateDig,
 * so the context must really be a MainActivity.
 */
package com.daldania.doctoranswer.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.activity.MainActivity;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查版本更新。mode 1：启动时静默检查；mode 2：设置页手动检查，显示进度与结果提示。
 * context 须是 MainActivity（有新版本时由它弹出更新框）。
 */
public class CheckUpdate {
	private Context mContext;
	private int mode;
	/**
	 * Created only in mode 2, so it stays null in silent mode and dismissDialog must check for
	 * that.
	 */
	private ProgressDialog checkDialog;

	public CheckUpdate(Context context, int mode) {
		this.mContext = context;
		this.mode = mode;
	}

	public void checkForUpdate() {
		if (mode == 2) {
			checkDialog = new ProgressDialog(mContext);
			checkDialog.setMessage("正在检查，请稍后...");
			checkDialog.setCanceledOnTouchOutside(false);
			checkDialog.show();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("osType", "2");
		// A missing package makes getAppVersionCode return 0, so the server then sees the oldest
		// possible version.
		params.addBodyParameter("versionCode", String.valueOf(ToolsUtils.getAppVersionCode(mContext)));
		params.addBodyParameter("token", CommonUtil.getUserToken());
		HttpUtils http = new HttpUtils();
		http.configResponseTextCharset("UTF-8");
		http.send(HttpRequest.HttpMethod.POST, "https://m.doctor-service.example/DoctorApi/Doctor14/Doctor/versionUpdate", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						// Runs before the mode check so that a dialog shown in mode 2 never stays
						// open after a failed request.
						dismissDialog();
						if (mode != 2) {
							return;
						}
						// A connect timeout arrives wrapped as the HttpException's cause, which is
						// how the timeout toast is told apart from any other network error.
						if (exception.getCause() instanceof ConnectTimeoutException) {
							ToastUtils.show(mContext, R.string.timeout_warm);
						} else {
							ToastUtils.show(mContext, R.string.connect_warm);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {
						dismissDialog();
						try {
							JSONObject jb = new JSONObject(info.result);
							if (jb.getInt("result") == 1000) {
								JSONObject data = jb.getJSONObject("data");
								int type = data.getInt("type");
								// The type is saved before it is acted on, so other screens can
								// read isNewUpdate even when no dialog is shown.
								SharedPreferencesUtils.setParam(mContext, "isNewUpdate", type);
								// Types 1 and 2 both open the update dialog; the url and newCode
								// are read only in this branch, so a reply of another type may
								// leave them out.
								if (type == 1 || type == 2) {
									((MainActivity) mContext).showUpdateDig(type, data.getString("url"),
											data.getInt("newCode"));
								} else if (mode == 2) {
									ToastUtils.show(mContext, R.string.update_is_new);
								}
							} else if (mode == 2) {
								ToastUtils.show(mContext, R.string.update_nothing);
							}
						} catch (JSONException e) {
							// A malformed reply only logs, so in mode 2 the user gets no toast,
							// although the dialog has already been closed.
							e.printStackTrace();
						}
					}
				});
	}

	private void dismissDialog() {
		if (checkDialog != null && checkDialog.isShowing()) {
			checkDialog.dismiss();
		}
	}
}
