/*
 * Manual run that starts DoctorService on a free port and points the app at it through the
 * api.host property. It then builds LoginActivity, renders its window into a bitmap and writes it
 * to target/screen.png.
 */
package com.daldania.doctoranswer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.daldania.doctoranswer.activity.LoginActivity;
import com.daldania.stub.DoctorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * 应用的启动：Robolectric 作为宿主创建 DoctorAnswerApplication 与启动页 LoginActivity，
 * 服务替身在本机回环地址上运行，屏幕画面存为 target/screen.png。
 * mvn test -Dtest=AppStart（普通测试不运行它）
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick any free port; service.url() then gives the address the app
		// reads from api.host.
		DoctorService service = DoctorService.start(0);
		System.setProperty("api.host", service.url());
		try {
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			View root = activity.getWindow().getDecorView();
			// The decor view is measured and laid out by hand at exactly 480 by 800, the bitmap's
			// size, so the drawing fills the image whatever screen Robolectric emulates.
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to target/screen.png; service at " + service.url());
		} finally {
			// Stopped in finally, so a failed build or file write does not leave the service
			// running.
			service.stop();
		}
	}
}
