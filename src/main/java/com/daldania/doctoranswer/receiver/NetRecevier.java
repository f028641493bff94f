/*
 * Keeps the global flag Constants.networkState in step with connectivity broadcasts;
 * RegisterActivity checks that flag before sending its request.
 */
package com.daldania.doctoranswer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.util.Constants;
import com.daldania.doctoranswer.util.ToastUtils;

/**
 * 网络变化监听，更新 Constants.networkState
 */
public class NetRecevier extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored, and the flag stays unchanged.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Having no active network counts as offline, and the toast appears only when going
			// offline.
			Constants.networkState = info != null && info.isConnected();
			if (!Constants.networkState) {
				ToastUtils.show(context, R.string.no_net);
			}
		}
	}
}
