/*
 * Holds one queued voice download for MyAudioManager: the remote url, the local filePath to save
 * it to, and the row's views (content layout, icon, progress bar, duration text) that are updated
 * once the file is ready.
 */
package com.daldania.doctoranswer.util;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * MyAudioManager 排队下载的一条语音请求
 */
public class AudioRef {
	public LinearLayout layoutContent;
	public ImageView imageView;
	public String url;
	public String filePath;
	public ProgressBar proBar;
	public TextView audioLong;

	public AudioRef(LinearLayout layoutContent, ImageView imageView, String url, String filePath,
			ProgressBar proBar, TextView audioLong) {
		this.layoutContent = layoutContent;
		this.imageView = imageView;
		this.url = url;
		this.filePath = filePath;
		this.proBar = proBar;
		this.audioLong = audioLong;
	}
}
