// Stand-in for xUtils 2's BitmapUtils: shows an image from a URL with Universal Image Loader
// (which DoctorAnswerApplication initialises), with the configured loading and failure images.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BitmapUtils {

	private int loadingImage;
	private int loadFailedImage;

	public BitmapUtils(Context context) {
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	/** An empty URL shows the failure image. */
	public void display(ImageView imageView, String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(loadingImage)
				.showImageOnFail(loadFailedImage)
				.showImageForEmptyUri(loadFailedImage)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
