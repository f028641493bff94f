/*
 * Shows a full-screen, swipeable pager of images passed in by the launching Intent: a serializable
 * ArrayList of ImageInfo under "images" and a starting index under "id". Each page is a new
 * ImageView filled by the shared ImageLoader, and tapping any page closes the activity.
 */
package com.daldania.doctoranswer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldania.doctoranswer.R;
import com.daldania.doctoranswer.widght.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 大图浏览：左右滑动切换图片，点击图片关闭
 */
public class ImageShowActivity extends Activity {

	private ArrayList<ImageInfo> images;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_show);
		images = (ArrayList<ImageInfo>) getIntent().getSerializableExtra("images");
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new ImagePagerAdapter());
		// Starts at the first image when "id" is absent.
		pager.setCurrentItem(getIntent().getIntExtra("id", 0));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Comparing by identity works because instantiateItem returns the ImageView itself as
			// the page key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageShowActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.getInstance().displayImage(images.get(position).getUrl(), imageView);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The view must be in the container before it is returned; destroyItem removes this
			// same object when the page scrolls out of range.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
