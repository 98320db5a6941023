/*
 * Walks the app's first two screens in order. The first is WelcomeActivity, built from the
 * package's launch intent. The second is HomePageActivity, built from the intent that the welcome
 * page starts when its cancel button is tapped. Each page is awaited with idleUntil before show()
 * draws its window and dumps its visible text tree.
 */
package com.renreto.boombox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the launcher activity as Android's launcher would, with the API
 * stand-in, the located city, SD card and audio set by AppTestBase; writes a PNG of each screen it
 * shows to target/screens/ and prints the texts on screen. Not part of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The start.city property, when given, overrides the location.city that the base class
		// set, so a run can start in another city.
		String city = System.getProperty("start.city");
		if (city != null) {
			System.setProperty("location.city", city);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup() creates, starts and resumes the page; the page counts as shown only once its
		// first music button is clickable and visible.
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		View first = welcome.findViewById(R.id.ibtn_music1);
		idleUntil(() -> first.isClickable() && first.getVisibility() == View.VISIBLE);
		show("welcome", welcome);

		welcome.findViewById(R.id.ibtn_cancel).performClick();
		// The intent that the cancel button fired is replayed to build the home page.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Activity home = Robolectric.buildActivity(HomePageActivity.class, next).setup().get();
		// More than one child in the discovery list is taken to mean that content has arrived.
		idleUntil(() -> ((ViewGroup) home.findViewById(R.id.home_discovery_content_listview)).getChildCount() > 1);
		show("home", home);
	}

	private static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap needs a width and height above zero, so this relies on the decor view
		// having been laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// mkdirs creates target/screens on first use; its result is not checked.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so texts inside hidden
		// or gone containers are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are skipped; the rest print in depth-first order, indented by three
		// spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
