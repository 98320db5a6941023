/*
 * Drives downloading end to end: the player page's download button queues a track, DownloadService
 * fetches it from the API server into BoomBox/download on the mounted card, and DownloadActivity
 * lists, pauses, resumes, deletes and plays the rows. The services are built with Robolectric
 * controllers, and runUntil plays Android's part, passing each started-service intent to its
 * controller while the main looper runs and keeping it in sent for later checks. Queue, list and
 * views are read through static fields of DownloadService and DownloadActivity, and the network is
 * cut either through connect or by the server dropping its link.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.DownloadUtils;
import com.renreto.boombox.util.MeasureUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class DownloadTest extends AppTestBase {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replaced by each startDownloadService call; runUntil delivers to whichever controller it
	 * holds last.
	 */
	ServiceController<DownloadService> downloads;
	/**
	 * Stays null unless a test builds the player service; runUntil then records intents for it
	 * without running them.
	 */
	ServiceController<playServices> player;
	/** Every service command the app sent, in order. */
	final List<Intent> sent = new ArrayList<Intent>();

	/** Starts DownloadService as the app's start does; it reads its list from the table. */
	void startDownloadService() {
		// Only create() runs; start commands come later, through runUntil or an explicit
		// withIntent.
		downloads = Robolectric.buildService(DownloadService.class).create();
	}

	/** Hands the services the commands the app starts them with, as Android would, until done holds. */
	void runUntil(BooleanSupplier done) {
		idleUntil(() -> {
			Intent it;
			// Polls until no started service is left, so commands started while a command is
			// handled are delivered in the same pass, in order.
			while ((it = shadowOf(app).getNextStartedService()) != null) {
				sent.add(it);
				String name = it.getComponent().getClassName();
				if (name.equals(DownloadService.class.getName())) {
					downloads.withIntent(it).startCommand(0, 0);
				} else if (player != null && name.equals(playServices.class.getName())) {
					player.withIntent(it).startCommand(0, 0);
				}
			}
			// done is checked only after the pending commands are delivered.
			return done.getAsBoolean();
		});
	}

	void queueFromPlayer(String id, String name) {
		// Builds the player page for the track, with a cover named after its id, and taps its
		// download button.
		ShareTest.openPlayer(ShareTest.track(id, name, "cover_" + id + ".png")).findViewById(R.id.play_download_imgBtn).performClick();
	}

	static boolean finished(int row) {
		// The size check lets a test wait on a row that is not listed yet.
		return DownloadService.downloadMusics.size() > row && DownloadService.downloadMusics.get(row).isFinish();
	}

	static View row(int position) {
		// getChildAt returns a laid-out child, so a position is an on-screen row and matches the
		// list position only while the list is unscrolled.
		return DownloadActivity.lvDownload.getChildAt(position);
	}

	static String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	/** Taps an unfinished row; answers the popup's 暂停 / 继续下载 button. */
	static Button tapUnfinishedRow(int position) {
		DownloadActivity.lvDownload.performItemClick(row(position), position, position);
		assertEquals(View.VISIBLE, DownloadActivity.bgShadow.getVisibility());
		return DownloadActivity.controlPopupWindow.getContentView().findViewById(R.id.btn_control);
	}

	static byte[] served(String file) throws Exception {
		// Reads the file from the same server URL the app uses, to get the bytes a finished
		// download must match.
		try (InputStream in = new URL(DownloadUtils.MUSIC_URL + file).openStream()) {
			return in.readAllBytes();
		}
	}

	static File downloaded(String file) {
		return new File(Environment.getExternalStorageDirectory(), "BoomBox/download/" + file);
	}

	@Test
	public void playerQueuesTrackAndItIsDownloadedToTheCard() throws Exception {
		startDownloadService();
		queueFromPlayer("m1", "清晨");
		runUntil(() -> finished(0));
		assertEquals("成功添加缓存", ShadowToast.getTextOfLatestToast());
		// At least one broadcast of the download-change action must ask for the tip icon.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.renreto.boombox.downLoadChange".equals(i.getAction())
				&& i.getBooleanExtra("showDownloadTipIcon", false)));
		// The table's stored path for m1 must be the file on the card.
		assertEquals(downloaded("m1.wav").getPath(), new DownloadUtils(app).getMusicPath("m1"));
		assertArrayEquals(served("m1.wav"), Files.readAllBytes(downloaded("m1.wav").toPath()));
		// Queuing the same finished track again adds nothing and toasts that it is already stored.
		queueFromPlayer("m1", "清晨");
		runUntil(() -> true);
		assertEquals("已有缓存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void waitingTrackPausesAndContinues() throws Exception {
		startDownloadService();
		// Offline from the start, so all three queued tracks stay waiting and none begins.
		connect(-1);
		queueFromPlayer("m1", "清晨");
		queueFromPlayer("m2", "胡同");
		queueFromPlayer("m3", "晚风");
		runUntil(() -> DownloadService.waittingDownloadQueue.size() == 3);
		Robolectric.buildActivity(DownloadActivity.class).setup();
		// Row 1 is m2, shown as waiting.
		assertEquals("等待中", text(1, R.id.tv_download_music_size));
		Button control = tapUnfinishedRow(1);
		assertEquals("暂停", control.getText().toString());
		control.performClick();
		// Pausing closes the popup, so the shadow behind it is hidden again.
		assertEquals(View.INVISIBLE, DownloadActivity.bgShadow.getVisibility());
		// the network comes back: the queue goes on, one track after the other, without the paused one
		connect(ConnectivityManager.TYPE_MOBILE);
		// Rows 0 and 2 finish one after the other while row 1 stays paused at 0.0%; a finished row
		// shows its size instead of 等待中.
		runUntil(() -> finished(0) && finished(2));
		assertFalse(finished(1));
		assertEquals("0.1M", text(2, R.id.tv_download_music_size));
		assertEquals("0.0%", text(1, R.id.tv_download_progress));
		control = tapUnfinishedRow(1);
		// A paused row's popup offers to continue instead of pausing.
		assertEquals("继续下载", control.getText().toString());
		control.performClick();
		runUntil(() -> finished(1));
		assertArrayEquals(served("m2.wav"), Files.readAllBytes(downloaded("m2.wav").toPath()));
	}

	@Test
	public void swipedRowIsDeletedFromListQueueAndTable() {
		startDownloadService();
		connect(-1);
		queueFromPlayer("m1", "清晨");
		queueFromPlayer("m2", "胡同");
		runUntil(() -> DownloadService.waittingDownloadQueue.size() == 2);
		Robolectric.buildActivity(DownloadActivity.class).setup();
		View first = row(0);
		// The swipe runs along the row's vertical middle from x 250 to 120, with 20 ms of looper
		// time after each event.
		float y = first.getTop() + first.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		int[] xs = { 250, 200, 120, 120 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < xs.length; i++) {
			DownloadActivity.lvDownload.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], xs[i], y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The row's main layout must end 72 dp to the left, uncovering the delete button.
		assertEquals(-MeasureUtil.dip2px(app, 72), first.findViewById(R.id.dllyt_item_main).getLeft());
		first.findViewById(R.id.download_music_del_btn).performClick();
		runUntil(() -> DownloadService.downloadMusics.size() == 1);
		assertEquals("胡同", text(0, R.id.tv_download_music_title));
		assertEquals(0, row(0).findViewById(R.id.dllyt_item_main).getLeft());
		assertEquals(1, DownloadService.waittingDownloadQueue.size());
		// m1 is gone from the table, where getCurLength gives -1, while m2 stays with 0 bytes
		// fetched.
		assertEquals(-1, new DownloadUtils(app).getCurLength("m1"));
		assertEquals(0, new DownloadUtils(app).getCurLength("m2"));
	}

	@Test
	public void deletingTheDownloadingTrackStartsTheNextOne() throws Exception {
		startDownloadService();
		connect(-1);
		queueFromPlayer("m1", "清晨");
		queueFromPlayer("m2", "胡同");
		runUntil(() -> DownloadService.waittingDownloadQueue.size() == 2);
		connect(ConnectivityManager.TYPE_MOBILE);
		runUntil(() -> DownloadService.downloadingMusic != null);
		// m1 is deleted while it downloads, as its row's delete button does.
		downloads.withIntent(new Intent(app, DownloadService.class).putExtra("msg", 6).putExtra("index", 0)
				.putExtra("mm", ShareTest.track("m1", "清晨", "cover_m1.png").toByteArray())).startCommand(0, 0);
		// After the delete, m2 is the only row, at index 0, and it must download whole.
		runUntil(() -> finished(0));
		assertEquals("m2", DownloadService.downloadMusics.get(0).getId());
		assertArrayEquals(served("m2.wav"), Files.readAllBytes(downloaded("m2.wav").toPath()));
	}

	@Test
	public void aRecreatedServiceStartsTheQueueHeadLeftDownloading() throws Exception {
		startDownloadService();
		connect(-1);
		queueFromPlayer("m1", "清晨");
		connect(ConnectivityManager.TYPE_MOBILE);
		runUntil(() -> DownloadService.downloadingMusic != null);
		// The system recreates the service; the queue is the process's, the thread was the old one's.
		startDownloadService();
		downloads.withIntent(new Intent(app, DownloadService.class).putExtra("msg", 1)).startCommand(0, 0);
		byte[] wav = served("m1.wav");
		// Waits on the length the table stores until it equals the whole file's length.
		runUntil(() -> new DownloadUtils(app).getCurLength("m1") == wav.length);
		assertArrayEquals(wav, Files.readAllBytes(downloaded("m1.wav").toPath()));
	}

	@Test
	public void downloadedRowPlaysFromItsFileAndPausesOnSecondTap() {
		startDownloadService();
		// With a player controller, runUntil also runs the play commands.
		player = Robolectric.buildService(playServices.class).create();
		queueFromPlayer("m1", "清晨");
		runUntil(() -> finished(0));
		Robolectric.buildActivity(DownloadActivity.class).setup();
		assertEquals("1.", text(0, R.id.tv_download_music_index));
		assertEquals("清晨", text(0, R.id.tv_download_music_title));
		assertEquals("0.1M", text(0, R.id.tv_download_music_size));
		View icon = row(0).findViewById(R.id.iv_playing_icon);
		DownloadActivity.lvDownload.performItemClick(row(0), 0, 0);
		runUntil(() -> playServices.mediaPlayer.isPlaying());
		// A command with status 3 must have gone out among the service intents.
		assertTrue(sent.stream().anyMatch(i -> i.getIntExtra("status", -1) == 3));
		// The player's source must be the downloaded file's path, not a server URL.
		assertEquals(DataSource.toDataSource(downloaded("m1.wav").getPath()), shadowOf(playServices.mediaPlayer).getDataSource());
		assertEquals(View.VISIBLE, icon.getVisibility());
		// A second tap on the playing row pauses it and hides the playing icon.
		DownloadActivity.lvDownload.performItemClick(row(0), 0, 0);
		runUntil(() -> !playServices.mediaPlayer.isPlaying());
		assertEquals(View.INVISIBLE, icon.getVisibility());
	}

	@Test
	public void stoppedDownloadGoesOnFromItsSavedLengthWhenNetworkReturns() throws Exception {
		resumeHalfOfM2();
	}

	@Test
	public void stoppedDownloadIsWholeWhenTheServerIgnoresRangeAndSendsAllOfIt() throws Exception {
		// endProcess sets ignoreRange back to false after the test.
		server.ignoreRange = true;
		resumeHalfOfM2();
	}

	@Test
	public void aDownloadCutOffWhileStillOnlineIsAskedForOnceASecondAndLetsItsFileGo() throws Exception {
		startDownloadService();
		// The server drops the link after 40 << 10 = 40960 bytes, while connectivity is still
		// reported as connected.
		server.loseNetworkAfter(40 << 10);
		queueFromPlayer("m1", "清晨");
		runUntil(() -> new DownloadUtils(app).getCurLength("m1") == 40 << 10);
		// Fewer than ten requests for the track in two seconds, so retries are spaced out instead
		// of looping.
		assertTrue(PlayerTest.musicRequestsInTwoSeconds() < 10);
		server.reconnect();
		runUntil(() -> finished(0));
		assertArrayEquals(served("m1.wav"), Files.readAllBytes(downloaded("m1.wav").toPath()));
		// Once finished, no handle on the downloaded file may stay open.
		assertEquals(0, PlayerTest.openHandles(downloaded("m1.wav").getPath()));
	}

	@Test
	public void aTrackTheServerDoesNotHaveEndsItsDownloadThread() {
		startDownloadService();
		// m99 is not served, so its download cannot succeed.
		queueFromPlayer("m99", "不在");
		runUntil(() -> {
			// downloadThread is private; it is read by reflection until it exists and has stopped.
			Thread thread = ReflectionHelpers.getField(downloads.get(), "downloadThread");
			return thread != null && !thread.isAlive();
		});
	}

	/** Resumes m2 from halfway, once the network is back, to the whole file. */
	void resumeHalfOfM2() throws Exception {
		// What a download stopped halfway leaves: its row in download.db and the first half on the card.
		byte[] wav = served("m2.wav");
		// Integer division, so an odd length saves its shorter half.
		int saved = wav.length / 2;
		// The parent folders are made first, since the card starts empty.
		downloaded("m2.wav").getParentFile().mkdirs();
		Files.write(downloaded("m2.wav").toPath(), Arrays.copyOf(wav, saved));
		DownloadUtils table = new DownloadUtils(app);
		// The table row records the track, its total length and path, and the saved length, as a
		// download stopped halfway leaves them.
		table.insertNewFile(ShareTest.track("m2", "胡同", "cover_m2.png"));
		table.updateFileInfo("m2", wav.length, downloaded("m2.wav").getPath());
		table.updateCurLength("m2", saved);
		startDownloadService();
		Robolectric.buildActivity(DownloadActivity.class).setup();
		// 50.0% is the saved length over the total recorded in the table.
		assertEquals("50.0%", text(0, R.id.tv_download_progress));
		connect(-1);
		// Offline, tapping the paused row's button puts it back in the waiting queue instead of
		// fetching.
		tapUnfinishedRow(0).performClick();
		runUntil(() -> DownloadService.waittingDownloadQueue.size() == 1);
		connect(ConnectivityManager.TYPE_MOBILE);
		runUntil(() -> finished(0));
		// The first msg 3 command must carry curLength equal to the saved half, so fetching starts
		// there; the file must end up whole in both tests, even when the server ignores Range and
		// sends everything.
		Intent started = sent.stream().filter(i -> i.getIntExtra("msg", -1) == 3).findFirst().get();
		assertEquals(saved, started.getIntExtra("curLength", -1));
		assertArrayEquals(wav, Files.readAllBytes(downloaded("m2.wav").toPath()));
	}
}
