/*
 * Launches the app's launcher activity under Robolectric the way the platform would. It then
 * reports what came up: the class, each visible non-empty text in its window, any activity it
 * started in turn, and a PNG of the drawn window. The class is resolved through the package
 * manager, so it follows the manifest's MAIN/LAUNCHER entry.
 */
package com.alnoto.walle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import standin.HostStandIns;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. Launches the manifest's MAIN/LAUNCHER activity as Android would,
 * brings it to resumed, prints the texts its window shows and writes a PNG of the window to target/start.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		HostStandIns.register();
		// Setting the package limits matches to this app's own entries; if there are none, get(0)
		// below throws.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		String name = found.get(0).activityInfo.name;
		main.setClassName(found.get(0).activityInfo.packageName, name);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
		// Runs tasks posted during startup so their changes reach the texts and the picture.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		System.out.println("Started " + name);
		printTexts(window);
		// peek leaves the intent queued; it shows a screen the launcher activity opened by itself.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			System.out.println("It started " + next.getComponent().getClassName());
		}
		// createBitmap rejects a zero size, so a window that was never laid out still gets a 1×1
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Returning here skips the whole subtree of an invisible or gone view, not just the view
		// itself.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button labels print too, since buttons are TextViews, in depth-first child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
