/*
 * Exercises the player activity together with playServices. Most tests open PlayMusicActivty on a
 * searched track, tap play, then repeatedly hand the intents queued for playServices to a
 * Robolectric service controller. They idle until the media player, the cache files or the cache
 * thread reach the expected state. The service field keeps that controller between deliver calls,
 * so every intent reaches the same service instance. After each test, that instance's cache thread
 * is told to stop. Covered: screen labels and taps, caching while streaming, pause and resume,
 * calls, network loss and return, byte-range resumption and tracks played from disk.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.listener.CacheListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageSearch;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTag;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.CacheUtils;
import com.renreto.boombox.util.ChaheThreadclass;
import com.renreto.boombox.util.DownloadUtils;
import com.renreto.boombox.util.MessageMusicUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

/** The player screen, playServices with its cache thread, calls and network changes. */
public class PlayerTest extends AppTestBase {

	Application app;
	/**
	 * Stays null until deliver builds the service or a test creates it. A test that destroys the
	 * service sets this back to null so the next deliver builds a fresh one.
	 */
	ServiceController<playServices> service;

	@Before
	public void openApp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopCaching() {
		// Both checks are needed. Tests that never start playback leave service null, and a track
		// played from disk leaves cacheThread null. Stopping the thread keeps it from running on
		// into the next test.
		if (service != null && service.get().cacheThread != null) {
			service.get().cacheThread.setStop(true);
		}
	}

	/** The stand-in's track of that name, as the app's search finds it. */
	static MessageMusic track(String name) {
		// Takes the first item of the search result. A name the search does not find leaves the
		// list empty, and getMusicItems(0) then throws.
		return new BBApi().searchMusicByKeyword(MessageSearch.newBuilder().setKeyword(name).build()).getMusicItems(0);
	}

	PlayMusicActivty open(MessageMusic mm) {
		Intent intent = new Intent(app, PlayMusicActivty.class);
		// Passing null puts no extras, which is how tests reach the activity's fallback to the
		// last saved track.
		if (mm != null) {
			intent.putExtra("messageMusicData", mm.toByteArray());
			// The track goes in twice: as protobuf bytes and as a Musicinfo built from the same
			// message.
			intent.putExtra("musicinfo", new Musicinfo(mm));
		}
		return Robolectric.buildActivity(PlayMusicActivty.class, intent).setup().get();
	}

	/** Hands what was started for playServices to it, as Android would; true, to chain in conditions. */
	boolean deliver() {
		Intent intent;
		// Drains every intent queued for playServices. The first intent builds and creates the
		// service. Later ones go through withIntent on the same controller, so one instance sees
		// them all in order.
		while ((intent = WelcomeActivityTest.nextPlayIntent()) != null) {
			service = (service == null ? Robolectric.buildService(playServices.class, intent).create() : service.withIntent(intent)).startCommand(0, 0);
		}
		// Always true, so it can lead an && chain in idleUntil and deliver on each poll before the
		// other conditions are read.
		return true;
	}

	static boolean playing(String path) {
		// Both the static player must be running and its data source must equal the path, so
		// playing the downloaded file where the cache file is expected counts as not playing.
		return playServices.mediaPlayer.isPlaying() && shadowOf(playServices.mediaPlayer).getDataSource().equals(DataSource.toDataSource(path));
	}

	static String cachePath(String file) {
		// Built from the track id. For example, "m3.wav" gives <external
		// storage>/BoomBox/Cache/m3.wav.
		return Environment.getExternalStorageDirectory().getPath() + "/BoomBox/Cache/" + file;
	}

	/** Music requests in the next two seconds; an attempt a second is a request or two (HTTP asks again once on a dropped link). */
	static int musicRequestsInTwoSeconds() {
		// Snapshot of the server's running count. The difference after two seconds of wall-clock
		// idling is the number of new requests, about 2 to 4 at one attempt a second.
		int asked = server.musicRequests;
		long end = System.currentTimeMillis() + 2000;
		idleUntil(() -> System.currentTimeMillis() > end);
		return server.musicRequests - asked;
	}

	/** How many handles this process holds open on the file. */
	static long openHandles(String path) throws IOException {
		// toRealPath resolves links so the result compares equal to the descriptor link targets.
		// It throws if the file does not exist.
		Path file = Paths.get(path).toRealPath();
		// Reads the Linux /proc view of this process's open descriptors. try-with-resources closes
		// the directory stream.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (IOException e) {
					// A descriptor that closes between listing and reading, or is not a link, is
					// skipped instead of failing the count.
					return false;
				}
			}).count();
		}
	}

	void play(PlayMusicActivty activity) {
		activity.findViewById(R.id.play_playAndPause_imgBtn).performClick();
	}

	static int icon(PlayMusicActivty activity) {
		// The resource id the play button's background was inflated from is what tells the play
		// icon from the pause icon.
		return shadowOf(activity.findViewById(R.id.play_playAndPause_imgBtn).getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheTrackAndItsTapsOpenTheirPages() throws Exception {
		PlayMusicActivty activity = open(track("晚风"));
		assertEquals("晚风", ((TextView) activity.findViewById(R.id.play_musicName_textView)).getText().toString());
		assertEquals("阿杰", ((TextView) activity.findViewById(R.id.play_musicauthName_textView)).getText().toString());
		assertEquals("外滩", ((TextView) activity.findViewById(R.id.play_locationName_text)).getText().toString());
		LinearLayout tags = activity.findViewById(R.id.play_tagGroup_tagLayout);
		assertEquals(2, tags.getChildCount());
		assertEquals("夜晚", ((TextView) tags.getChildAt(1)).getText().toString());

		// Tapping the second tag starts ResultActivity with msg 0, the tag name as keyword and the
		// tag as protobuf bytes.
		tags.getChildAt(1).performClick();
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(0, result.getIntExtra("msg", -1));
		assertEquals("夜晚", result.getStringExtra("keyword"));
		assertEquals("夜晚", MessageTag.parseFrom(result.getByteArrayExtra("tag")).getName());
		activity.findViewById(R.id.play_locationName_text).performClick();
		assertEquals(SubjectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.play_downList_imgBtn).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.play_back_imgBtn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void streamsIntoTheCacheThenPausesAndResumes() {
		PlayMusicActivty activity = open(track("晚风"));
		play(activity);
		// Waits until the service has the play intent, plays the cached m3.wav, has set isFinish
		// and has saved the last-track file.
		idleUntil(() -> deliver() && playing(cachePath("m3.wav")) && playServices.isFinish && MessageMusicUtil.isExistFile());
		assertEquals(TRACK_MS, ((SeekBar) activity.findViewById(R.id.play_playSeekBar_seekBar)).getMax());
		CacheUtils cache = new CacheUtils(app);
		// Cached length equal to the full length means the whole track was written, which the next
		// line confirms against the file on disk.
		assertEquals(cache.getFileLength("m3"), cache.getCurLength("m3"));
		assertEquals(cache.getFileLength("m3"), new File(cachePath("m3.wav")).length());
		assertEquals("m3", MessageMusicUtil.readMsgMuisc().getId());

		assertEquals(R.drawable.button_pause_selector, icon(activity));
		// Each tap toggles play and pause. deliver hands the resulting intent to the service
		// before the player state is read.
		play(activity);
		deliver();
		assertFalse(playServices.mediaPlayer.isPlaying());
		assertEquals(R.drawable.button_play_selector, icon(activity));
		play(activity);
		deliver();
		assertTrue(playServices.mediaPlayer.isPlaying());
	}

	@Test
	public void thePlayerIsResetIntoAStateThatTakesTheTrack() {
		// As on a phone, a call the player's state does not allow puts it into its error state.
		service = Robolectric.buildService(playServices.class).create();
		shadowOf(playServices.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		play(open(track("晚风")));
		// Waiting for m3.wav to play succeeds only if the player is brought back to a state that
		// accepts the data source.
		idleUntil(() -> deliver() && playing(cachePath("m3.wav")));
	}

	@Test
	public void withNoExtrasPlaysTheLastTrack() {
		// Saving the track as the last one lets the activity opened without extras show it and
		// play its cache file, m11.wav.
		MessageMusicUtil.writeMsgMuisc(track("雪"));
		PlayMusicActivty activity = open(null);
		assertEquals("雪", ((TextView) activity.findViewById(R.id.play_musicName_textView)).getText().toString());
		play(activity);
		idleUntil(() -> deliver() && playing(cachePath("m11.wav")));
	}

	@Test
	public void withNoLastTrackNorCachedPageItOpensEmptyWhileAnotherPlays() {
		// Only the service's current track is set. With no saved last track and no cached page,
		// the name shows empty.
		playServices.curmuinfo = new Musicinfo(track("晚风"));
		PlayMusicActivty activity = open(null);
		assertEquals("", ((TextView) activity.findViewById(R.id.play_musicName_textView)).getText().toString());
	}

	@Test
	public void aPlaceWithoutPhotosStillShowsOnThePlayer() {
		MessageMusic mm = track("雪");
		// Location 0 is saved without images, so the place name must still appear with no photo.
		MessageMusicUtil.writeMsgMuisc(mm.toBuilder().setLocation(0, mm.getLocation(0).toBuilder().clearImages()).build());
		PlayMusicActivty activity = open(null);
		assertEquals("后海", ((TextView) activity.findViewById(R.id.play_locationName_text)).getText().toString());
	}

	/** Records the track as a finished download of 1000 bytes on the card; returns its file. */
	File downloaded(MessageMusic mm) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), mm.getId() + ".wav");
		// 1000 zero bytes. The download table marks the track finished by setting both total and
		// current length to 1000.
		Files.write(file.toPath(), new byte[1000]);
		DownloadUtils downloads = new DownloadUtils(app);
		downloads.insertNewFile(mm);
		downloads.updateFileInfo(mm.getId(), 1000, file.getPath());
		downloads.updateCurLength(mm.getId(), 1000);
		return file;
	}

	@Test
	public void downloadedTrackPlaysFromDiskAndTheBarFollows() throws Exception {
		MessageMusic mm = track("红墙");
		File file = downloaded(mm);
		PlayMusicActivty activity = open(mm);
		play(activity);
		SeekBar bar = activity.findViewById(R.id.play_playSeekBar_seekBar);
		// The bar reaching at least 2000 shows its progress follows playback from the disk file.
		idleUntil(() -> deliver() && playing(file.getPath()) && bar.getProgress() >= 2000);
		// A track on disk is not cached, so no cache thread was made.
		assertNull(service.get().cacheThread);
	}

	@Test
	public void fullyCachedTrackPlaysAgainFromItsCache() {
		PlayMusicActivty activity = open(track("胡同"));
		play(activity);
		// First play caches 胡同 completely and the thread ends.
		idleUntil(() -> deliver() && playServices.isFinish && !service.get().cacheThread.isAlive());
		// Destroying and clearing the controller makes the next deliver build a new service, which
		// must find the finished cache on its own.
		service.destroy();
		service = null;
		play(activity);
		idleUntil(() -> deliver() && playing(cachePath("m2.wav")) && !service.get().cacheThread.isAlive());
	}

	@Test
	public void ringingPausesAndHangingUpResumes() {
		play(open(track("清晨")));
		idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying());
		TelephonyManager phone = app.getSystemService(TelephonyManager.class);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		idleUntil(() -> deliver() && !playServices.mediaPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "10086");
		idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying());
	}

	@Test
	public void playbackPausesNearTheEndOfTheBufferAndResumesWhenEnoughArrived() {
		PlayMusicActivty activity = open(track("梧桐"));
		// Offline before play, so the cache thread ends without downloading and the test can send
		// its own chunk intent.
		connect(-1);
		play(activity);
		idleUntil(() -> deliver() && !service.get().cacheThread.isAlive());
		// The first chunk of a 10 MB track has arrived: the thread hands the file to the service.
		Intent chunk = new Intent(app, playServices.class).putExtra("msg", 2).putExtra("path", cachePath("m6.wav"))
				.putExtra("fileLength", 10 << 20).putExtra("curLength", 5120);
		// msg 2 with path and lengths is the intent this test treats as the thread reporting its
		// first chunk.
		app.startService(chunk);
		idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying());
		// The listener is read from the thread's private field by name, so renaming cacheListener
		// breaks this test.
		CacheListener listener = ReflectionHelpers.getField(service.get().cacheThread, "cacheListener");
		shadowOf(playServices.mediaPlayer).setCurrentPosition(TRACK_MS / 2); // 5 MB played
		listener.onCacheChange((9 << 20) + (512 << 10)); // over 4 MB ahead: the download waits
		// Bytes ahead are cached bytes minus bytes played. Half of the 10 MB track is 5 MB played,
		// so 9.5 MB cached leaves 4.5 MB ahead.
		assertTrue(service.get().cacheThread.isPause());
		listener.onCacheChange((5 << 20) + (256 << 10)); // 256 KB ahead: download on, playback waits
		// 5.25 MB cached minus 5 MB played leaves 0.25 MB ahead, which pauses playback and
		// restarts the download.
		assertFalse(service.get().cacheThread.isPause());
		assertFalse(playServices.mediaPlayer.isPlaying());
		listener.onCacheChange((5 << 20) + (800 << 10)); // under 1 MB ahead: still waits
		assertFalse(playServices.mediaPlayer.isPlaying());
		listener.onCacheChange(7 << 20); // 2 MB ahead: plays on from where it stopped
		// 7 MB cached minus 5 MB played leaves 2 MB ahead, above the 1 MB the player needs to go
		// on.
		assertTrue(playServices.mediaPlayer.isPlaying());
		// Within 100 ms of the stopped position, so resuming continues the track instead of
		// restarting it.
		assertEquals(TRACK_MS / 2, playServices.mediaPlayer.getCurrentPosition(), 100);
	}

	@Test
	public void losingTheNetworkWhileStreamingThenReconnectingStreamsAgain() {
		play(open(track("黄浦江")));
		idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying());
		// Drop, then mobile data returns. The next track must still stream into its cache file,
		// m13.wav.
		connect(-1);
		connect(ConnectivityManager.TYPE_MOBILE);
		PlayMusicActivty activity = open(track("骑楼"));
		play(activity);
		idleUntil(() -> deliver() && playing(cachePath("m13.wav")));
		play(activity);
		deliver();
		// After pausing, a second drop and a return on Wi-Fi. A third track must stream into
		// m16.wav.
		connect(-1);
		connect(ConnectivityManager.TYPE_WIFI);
		play(open(track("木棉")));
		idleUntil(() -> deliver() && playing(cachePath("m16.wav")));
	}

	@Test
	public void cachingEndsWhenAnotherTrackStartsAndWhenTheServiceIsDestroyed() throws Exception {
		MessageMusic next = track("鸽子");
		server.loseNetworkAfter(40 << 10); // the link drops and the cache thread keeps trying
		PlayMusicActivty activity = open(track("老街"));
		play(activity);
		idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying());
		// Kept so the test can check that this thread ends once another track starts.
		ChaheThreadclass first = service.get().cacheThread;
		play(activity); // pause, then play another page's track
		deliver();
		play(open(next));
		idleUntil(() -> deliver() && !first.isAlive());

		MediaPlayer player = playServices.mediaPlayer;
		ChaheThreadclass second = service.get().cacheThread;
		service.destroy();
		// Destroying the service releases the player, which the shadow reports as END. The second
		// thread must then end within five seconds.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		second.join(5000);
		assertFalse(second.isAlive());
	}

	@Test
	public void aDownloadedTrackEndsTheCachingOfTheTrackBefore() throws Exception {
		MessageMusic mm = track("红墙");
		File file = downloaded(mm);
		server.loseNetworkAfter(40 << 10); // the link drops and the cache thread keeps trying
		PlayMusicActivty activity = open(track("老街"));
		play(activity);
		idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying());
		// The streaming thread of the first track, which must end once the downloaded track plays,
		// even though the link keeps failing.
		ChaheThreadclass stream = service.get().cacheThread;
		play(activity);
		deliver();
		play(open(mm));
		idleUntil(() -> deliver() && playing(file.getPath()));
		stream.join(5000);
		assertFalse(stream.isAlive());
	}

	@Test
	public void aStreamCutOffByTheLossGoesOnFromItsSavedLengthWhenTheNetworkReturns() throws Exception {
		CacheUtils cache = new CacheUtils(app);
		// Track name, its id, and the network that comes back.
		String[][] cases = { { "霓虹", "m9", "" + ConnectivityManager.TYPE_WIFI }, { "早茶", "m10", "" + ConnectivityManager.TYPE_MOBILE } };
		for (String[] c : cases) {
			// The network goes while the track streams, 40 KB into it.
			server.loseNetworkAfter(40 << 10);
			play(open(track(c[0])));
			// Waits until exactly 40 KB, the point where the server cuts the link, is recorded as
			// cached.
			idleUntil(() -> deliver() && playServices.mediaPlayer.isPlaying() && cache.getCurLength(c[1]) == 40 << 10);
			connect(-1);
			// Going offline ends the cache thread, and its saved length stays at 40 KB.
			idleUntil(() -> !service.get().cacheThread.isAlive());
			// Total length kept to check the resumed range and the final cached length.
			int length = cache.getFileLength(c[1]);
			assertEquals(40 << 10, cache.getCurLength(c[1]));

			server.reconnect();
			// The server answers again, and the case's network type comes back.
			connect(Integer.parseInt(c[2]));
			idleUntil(() -> deliver() && cache.getCurLength(c[1]) == length && !service.get().cacheThread.isAlive());
			// The resume requests the remaining bytes as an inclusive range. For example, a
			// 100000-byte track gives bytes=40960-99999.
			assertEquals("bytes=" + (40 << 10) + "-" + (length - 1), server.lastMusicRange);
			byte[] track = new URL("http://www.media-host.example/music/" + c[1] + ".wav").openStream().readAllBytes();
			// The cache must equal the server's file byte for byte, so the resumed part was
			// appended at the right offset.
			assertArrayEquals(track, Files.readAllBytes(new File(cachePath(c[1] + ".wav")).toPath()));
		}
	}

	@Test
	public void aStreamCutOffWhileStillOnlineIsAskedForOnceASecondAndGoesOnWhenTheServerAnswers() throws Exception {
		CacheUtils cache = new CacheUtils(app);
		server.loseNetworkAfter(40 << 10);
		play(open(track("弄堂")));
		idleUntil(() -> deliver() && cache.getCurLength("m15") == 40 << 10);
		// Fewer than 10 requests in two seconds shows the thread retries about once a second
		// rather than in a tight loop.
		assertTrue(musicRequestsInTwoSeconds() < 10);
		server.reconnect();
		idleUntil(() -> cache.getCurLength("m15") == cache.getFileLength("m15") && !service.get().cacheThread.isAlive());
		// After caching ends, no descriptor of this process still points at the cache file.
		assertEquals(0, openHandles(cachePath("m15.wav")));
	}

	@Test
	public void aTrackTheServerDoesNotHaveEndsItsCacheThread() {
		// The id and file are changed to m99, which the server does not have. The cache thread
		// must end instead of retrying.
		play(open(track("晚风").toBuilder().setId("m99").setFile("m99.wav").build()));
		idleUntil(() -> deliver() && !service.get().cacheThread.isAlive());
	}

	@Test
	public void aPartlyCachedTrackFromAServerThatIgnoresRangeIsCachedWhole() throws Exception {
		byte[] wav = new URL("http://www.media-host.example/music/m7.wav").openStream().readAllBytes();
		File file = new File(cachePath("m7.wav"));
		file.getParentFile().mkdirs();
		// Half the track is written to the cache file, and the table records exactly that half as
		// cached.
		Files.write(file.toPath(), Arrays.copyOf(wav, wav.length / 2));
		CacheUtils cache = new CacheUtils(app);
		cache.inserNewMusic("m7", wav.length, file.getPath());
		cache.updateCurLength("m7", wav.length / 2);
		// The server sends the whole file even for a range request. The cache must end up as the
		// whole track, not the half followed by the whole.
		server.ignoreRange = true;
		play(open(track("老街")));
		idleUntil(() -> deliver() && !service.get().cacheThread.isAlive());
		assertArrayEquals(wav, Files.readAllBytes(file.toPath()));
	}
}
