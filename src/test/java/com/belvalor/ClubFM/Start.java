/*
 * Launches whatever activity the manifest names as launcher, makes it visible and renders its
 * window into a PNG file. The result can then be checked by eye without a device. It is a single
 * test with no assertions; it fails only if launching, drawing or writing the file throws.
 */
package com.belvalor.ClubFM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would (mvn -B test -Dtest=Start): the manifest's launcher activity,
 * visible, with its screen written to target/ClubFM.png. Robolectric is the host, and its
 * ShadowMediaPlayer the device's player, on which every stream prepares and plays for an hour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Each stream reports one hour and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is read from the launch intent rather than named here, so the test follows the
		// manifest.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// visible() shows the window, so the decor view is laid out and has a size for the bitmap.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/ClubFM.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
