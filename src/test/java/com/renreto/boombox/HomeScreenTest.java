/*
 * Drives the home activity under ExitRecordingRunner, so a System.exit call records its status
 * instead of ending the JVM. Two tab taps check that exactly one of the discover and recommend
 * fragments shows and that the tab colours follow. Then two back presses check the exit path. The
 * first press only shows a toast, with no exit status recorded and no service stopped. The second
 * press stops the two services in order, clears the isFirst preference and records exit status 0
 * in the system property.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.renreto.boombox.server.playServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** HomePageActivity's System.exit is recorded by the runner instead of ending the test JVM. */
@RunWith(ExitRecordingRunner.class)
@Config(instrumentedPackages = "com.renreto.boombox.HomePageActivity")
public class HomeScreenTest extends AppTestBase {

	/** Taps a tab: its fragment shows, the other hides, and the tab takes the chosen colour. */
	static void choose(View tab, View other, Fragment shown, Fragment hidden) {
		tab.performClick();
		// Idles the main looper so that work posted by the click, such as a committed fragment
		// transaction, has run before the assertions read the hidden state.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown.isHidden());
		assertTrue(hidden.isHidden());
		// Colours are compared as resolved ints. The cast requires each tab background to be a
		// ColorDrawable; any other drawable fails the test with a ClassCastException.
		assertEquals(tab.getResources().getColor(R.color.theme_color_press), ((ColorDrawable) tab.getBackground()).getColor());
		assertEquals(tab.getResources().getColor(R.color.theme_color), ((ColorDrawable) other.getBackground()).getColor());
	}

	@Test
	public void tabsSwitchFragmentsAndBackTwiceStopsServicesAndExits() {
		// System properties live for the whole JVM, so a status left by an earlier test would make
		// the later assertNull fail.
		System.clearProperty(ExitRecordingRunner.EXIT_STATUS);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		Fragment discover = home.getSupportFragmentManager().findFragmentById(R.id.home_discover_fragment);
		Fragment recommend = home.getSupportFragmentManager().findFragmentById(R.id.home_recommend_fragment);
		View discoverTab = home.findViewById(R.id.home_discover_textImgButton);
		View recommendTab = home.findViewById(R.id.home_recommend_textImgButton);
		// Initial state has discover showing and recommend hidden. The two choose calls switch to
		// recommend and then back again.
		assertFalse(discover.isHidden());
		assertTrue(recommend.isHidden());
		choose(recommendTab, discoverTab, recommend, discover);
		choose(discoverTab, recommendTab, discover, recommend);

		// Instrumented, HomePageActivity reads the looper's clock as the time. The user looks at the
		// page for a while, then presses back twice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// On the first back press only the toast is expected, with nothing recorded and nothing
		// stopped.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertNull(System.getProperty(ExitRecordingRunner.EXIT_STATUS));
		assertNull(shadowOf(home.getApplication()).getNextStoppedService());

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Stopped services come off the shadow's queue in the order they were stopped:
		// playServices first, then DownloadService. Swapping these two assertions breaks the test.
		assertEquals(playServices.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(DownloadService.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(home.getSharedPreferences("first", 0).getBoolean("isFirst", true));
		// The interceptor stores the status through String.valueOf, so exit code 0 reads back as
		// "0".
		assertEquals("0", System.getProperty(ExitRecordingRunner.EXIT_STATUS));
	}
}
