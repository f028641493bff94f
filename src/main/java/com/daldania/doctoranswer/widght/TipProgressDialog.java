/*
 * Wraps one ProgressDialog so callers can change its message and show or hide it any number of
 * times without showing it twice or dismissing a closed dialog; a touch outside does not close it.
 */
package com.daldania.doctoranswer.widght;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 转圈提示框
 */
public class TipProgressDialog {

	private final ProgressDialog dialog;

	public TipProgressDialog(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void show(String message) {
		dialog.setMessage(message);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void showSubmitMessage() {
		show("正在提交，请稍后...");
	}

	public void dismiss() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
