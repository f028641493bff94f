/*
 * Shows a confirm dialog with cancel and OK buttons, and returns it already visible.
 */
package com.daldania.doctoranswer.widght;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 确认提示框
 */
public class PopDialog {

	/** 显示提示框：确定先关闭再回调 ok，取消只关闭；返回已显示的对话框 */
	public static AlertDialog showConfirmAlert(Activity activity, final View.OnClickListener ok, String message) {
		final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message)
				.setNegativeButton("取消", null).setPositiveButton("确定", null).create();
		dialog.show();
		// getButton returns null before show, so the OK listener can only be replaced after show.
		// Replacing it also drops the dialog's own dismiss-on-click, which is why dismiss is
		// called here before ok. ok must not be null.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ok.onClick(v);
			}
		});
		return dialog;
	}
}
