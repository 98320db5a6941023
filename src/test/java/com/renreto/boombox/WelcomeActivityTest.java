/*
 * Tests the welcome page: its feed for the located city, its five cover buttons and the intents it
 * sends to playServices. nextPlayIntent() reads started services in order, so each test calls it
 * once per expected command. playingWelcomePage() waits until the first button is clickable and
 * visible before any check. Further cases cover a page stopped before the city arrives, covers
 * that fail to load and a city without tracks.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.server.playServices;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class WelcomeActivityTest extends AppTestBase {

	/** The next intent that started playServices. */
	static Intent nextPlayIntent() {
		// Each call removes intents from Robolectric's queue of started services; intents for
		// other services are dropped, and null means none is left.
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(playServices.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	static WelcomeActivity playingWelcomePage() {
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View first = activity.findViewById(R.id.ibtn_music1);
		idleUntil(() -> first.isClickable() && first.getVisibility() == View.VISIBLE);
		return activity;
	}

	@Test
	public void locatedCityFeedShowsCoversAndPlaysFirstTrack() {
		WelcomeActivity activity = playingWelcomePage();
		// 北京's newest track is 鸽子, shared at 798艺术区.
		assertEquals("北京", ((TextView) activity.findViewById(R.id.tv_welcome_location)).getText().toString());
		assertEquals("798艺术区", ((TextView) activity.findViewById(R.id.tv_welcome_playing_location)).getText().toString());
		for (int id : new int[] { R.id.ibtn_music1, R.id.ibtn_music2, R.id.ibtn_music3, R.id.ibtn_music4, R.id.ibtn_music5 }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		Intent play = nextPlayIntent();
		// The first start sends msg 0 with status 1 and the newest track, m14.
		assertEquals(0, play.getIntExtra("msg", -1));
		assertEquals(1, play.getIntExtra("status", -1));
		assertEquals("m14", ((Musicinfo) play.getSerializableExtra("mm")).getMuiscId());
		assertTrue(play.hasExtra("messageMusicData"));
	}

	@Test
	public void tapsPauseResumeAndSwitchTracks() {
		WelcomeActivity activity = playingWelcomePage();
		// Drains the start command so that later reads see only what the taps send.
		nextPlayIntent();
		View first = activity.findViewById(R.id.ibtn_music1);
		first.performClick();
		// The first tap on the playing button sends msg 1; the second tap sends status 2 with the
		// same track.
		assertEquals(1, nextPlayIntent().getIntExtra("msg", -1));
		first.performClick();
		Intent resume = nextPlayIntent();
		assertEquals(2, resume.getIntExtra("status", -1));
		assertEquals("m14", ((Musicinfo) resume.getSerializableExtra("mm")).getMuiscId());
		// The playing figure shows again in place of the paused one.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_duck).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_suit).getVisibility());

		View third = activity.findViewById(R.id.ibtn_music3);
		third.performClick();
		// The button becomes clickable again once the switch has finished.
		idleUntil(() -> third.isClickable());
		// The third newest 北京 track, 冰糖葫芦 at 三里屯, switches in and streams.
		assertEquals("三里屯", ((TextView) activity.findViewById(R.id.tv_welcome_playing_location)).getText().toString());
		Intent next = nextPlayIntent();
		// The 北京 feed, newest first, runs m14, m11, m8, so the third button gets m8, sent with
		// status 4.
		assertEquals(4, next.getIntExtra("status", -1));
		assertEquals("m8", ((Musicinfo) next.getSerializableExtra("mm")).getMuiscId());
	}

	@Test
	public void leftBeforeTheCityArrivesItHasLoadedOnReturn() {
		// No city is set when the page starts, so the feed cannot load yet.
		System.clearProperty("location.city");
		ActivityController<WelcomeActivity> page = Robolectric.buildActivity(WelcomeActivity.class).setup().pause().stop();
		// The phone is located only now, while the page is stopped.
		System.setProperty("location.city", "北京市");
		// The location result lands while the page is stopped, and the test waits for the buttons
		// before bringing the page back.
		BoomBoxApp.getInstance().requestLocation();
		View first = page.get().findViewById(R.id.ibtn_music1);
		idleUntil(() -> first.isClickable() && first.getVisibility() == View.VISIBLE);
		// After the restart, the page must still show what it loaded while stopped.
		page.restart().start().resume();
		assertEquals("798艺术区", ((TextView) page.get().findViewById(R.id.tv_welcome_playing_location)).getText().toString());
	}

	@Test
	public void buttonsAppearWhenCoversFailToLoad() {
		// Both caches are emptied so that each cover has to be fetched from the server.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// The feed comes through; then the link drops before any cover does.
		idleUntil(() -> ReflectionHelpers.getField(activity, "disPage") != null);
		// The private disPage field turning non-null is taken to mean the feed has arrived; with
		// zero bytes left, the server then drops every request, so every cover fails.
		server.loseNetworkAfter(0);
		try {
			View first = activity.findViewById(R.id.ibtn_music1);
			idleUntil(() -> first.isClickable() && first.getVisibility() == View.VISIBLE);
		} finally {
			// reconnect() sits in finally so that the dropped link does not leak into later tests.
			server.reconnect();
		}
	}

	@Test
	public void aCityWithNoTracksDoesNotCrashThePage() throws Exception {
		// 深圳市 is not in the server's city table, so the feed comes back empty.
		System.setProperty("location.city", "深圳市");
		Throwable[] crash = { null };
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A default handler catches exceptions from any thread that has no handler of its own,
		// including the page's loader thread.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			// The loader thread field is polled until set, and the thread is then joined so that
			// it has surely finished before the checks.
			idleUntil(() -> ReflectionHelpers.getField(activity, "getNearbyMusicTheard") != null);
			((Thread) ReflectionHelpers.getField(activity, "getNearbyMusicTheard")).join();
			idleUntil(() -> true);
			assertNull(crash[0]);
			// With no tracks, the first button stays hidden.
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.ibtn_music1).getVisibility());
		} finally {
			// The previous handler is restored so that other tests still see their own crashes.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
