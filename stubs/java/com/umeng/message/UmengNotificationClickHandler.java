// Stand-in for Umeng push's UmengNotificationClickHandler: a tap on a pushed notification goes to
// dealWithCustomAction.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
	}

	public void handleMessage(Context context, UMessage msg) {
		dealWithCustomAction(context, msg);
	}
}
