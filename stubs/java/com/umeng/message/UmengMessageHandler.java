// Stand-in for Umeng push's UmengMessageHandler: takes a pushed message (see UMessage) while push
// is on; a custom message goes to dealWithCustomMessage, any other is posted as a notification.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	private static int notificationId;

	public void dealWithCustomMessage(Context context, UMessage msg) {
	}

	public Notification getNotification(Context context, UMessage msg) {
		return new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(msg.title)
				.setContentText(msg.text)
				.build();
	}

	public void handleMessage(Context context, UMessage msg) {
		if (!PushAgent.getInstance(context).isEnabled()) {
			return;
		}
		if (msg.custom != null && msg.custom.length() > 0) {
			dealWithCustomMessage(context, msg);
		} else {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(++notificationId, getNotification(context, msg));
		}
	}
}
