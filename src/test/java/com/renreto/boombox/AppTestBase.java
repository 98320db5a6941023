package com.renreto.boombox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import com.renreto.boombox.server.playServices;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/**
 * The host side of every test: the API stand-in on loopback as the JVM's HTTP proxy, the located
 * city, a mounted SD card and the media player's audio info, as a phone and the world would give.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Length that the media player reports for every track. */
	public static final int TRACK_MS = 20000;

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class, so endProcess puts back what a test changed
		// on it.
		server = new ApiServer().useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpDevices() {
		// Given with its 市 suffix; the tests then wait for BoomBoxApp.currentCity to read 北京.
		System.setProperty("location.city", "北京市");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports TRACK_MS as its length and no preparation delay, so tracks
		// prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
	}

	/** Static state outlives a test in one JVM; a new run of the app starts without it. */
	@After
	public void endProcess() {
		playServices.mediaPlayer = null;
		playServices.curmuinfo = null;
		playServices.curPlayingMusicData = null;
		playServices.isStart = false;
		playServices.isFinish = false;
		DownloadService.waittingDownloadQueue.clear();
		DownloadService.downloadingMusic = null;
		DownloadService.isDownloadActivityOpen = false;
		DownloadService.isHasDownloadActivityOpen = false;
		// The stand-in server is the class's: its link holds again and it honours Range.
		server.reconnect();
		server.ignoreRange = false;
	}

	/** Only that network type (none for -1) is connected now, and the system says so. */
	static void connect(int connected) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager net = shadowOf(app.getSystemService(ConnectivityManager.class));
		// Cleared first, so that with -1 no network is left active.
		net.setActiveNetworkInfo(null);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			NetworkInfo.State state = type == connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
			// valueOf on the name works because CONNECTED and DISCONNECTED exist in both State and
			// DetailedState.
			NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.valueOf(state.name()), type, 0, true, state);
			net.setNetworkInfo(type, info);
			if (type == connected) {
				net.setActiveNetworkInfo(info);
			}
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With done already true, only the final idle runs, so the broadcast's receivers have run
		// before this returns.
		idleUntil(() -> true);
	}

	/** Runs the main looper, in steps of 50 ms of its clock, while the app's threads work, until done. */
	public static void idleUntil(BooleanSupplier done) {
		// The timeout is in wall-clock time, because the looper's clock moves only when idled.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Advancing the looper clock lets delayed posts fall due; the short real sleep gives
			// background threads time to work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Runs what was posted on the step that made done true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
