/*
 * Starts the backend and launches the app's first activity, then builds the activity it started,
 * using that same intent, makes it visible and lets queued work run. It prints the class name and,
 * walking the view tree depth first, every visible text, with the hint in parentheses when the
 * text is empty. Native graphics mode lets the decor view draw real pixels into the saved PNG.
 */
package com.miraro.newclient2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (scripts/start.sh): launches MainActivity, follows the activity it starts,
 * prints that activity's class and the texts on its screen, and writes a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		backend.Backend.startOnce();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The started class is loaded by name and checked with asSubclass, so a target that is not
		// an Activity fails here; if MainActivity starts nothing, next is null and the line above
		// fails first.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity shown = Robolectric.buildActivity(cls, next).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Activity: " + cls.getName());
		View root = shown.getWindow().getDecorView();
		printTexts(root);
		// A view with no size yet is drawn into a 1 by 1 bitmap, since createBitmap rejects a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named after the activity, so each run overwrites the last picture of the same screen;
		// the target directory must already exist.
		File png = new File("target/screen-" + cls.getSimpleName() + ".png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}

	private static void printTexts(View v) {
		// A hidden or gone view is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			if (text != null && text.length() > 0) System.out.println("  " + text);
			else if (hint != null && hint.length() > 0) System.out.println("  (" + hint + ")");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
		}
	}
}
