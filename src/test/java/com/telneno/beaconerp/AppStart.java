/*
 * Starts RegisterActivity against the test server set up by AppTestBase and prints the visible
 * texts of its view tree. When Robolectric runs native graphics, it also renders the screen to a
 * PNG file.
 */
package com.telneno.beaconerp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start command (see README): the launcher activity against the stand-in server, its texts
 * printed and, where native graphics run, the screen saved as target/screen.png.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		RegisterActivity a = start(RegisterActivity.class, null);
		// An always-true condition runs the main looper once, letting posted work finish before
		// the tree is read.
		waitFor(() -> true);
		View root = a.getWindow().getDecorView();
		System.out.println("== " + a.getClass().getSimpleName() + " on " + RegisterActivity.strERPIP);
		print(root);
		// Only native graphics mode draws real pixels, so the image is skipped otherwise.
		if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			// Measuring and laying out at exactly 480 by 800 makes the tree fill the bitmap of the
			// same size.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen saved as target/screen.png");
		}
	}

	private static void print(View v) {
		// A view that is not visible is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty text is followed by its hint in parentheses, if one is set.
			System.out.println("[" + v.getClass().getSimpleName() + "] " + t.getText()
					+ (t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : ""));
		} else if (v.getContentDescription() != null) {
			System.out.println("[" + v.getClass().getSimpleName() + "] " + v.getContentDescription());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
