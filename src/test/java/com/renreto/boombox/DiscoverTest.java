/*
 * Drives the home page's discover feed against the API server: tracks load for the located or
 * picked city, with a banner above them, a page cached per city on the card, NEW marks kept in a
 * table, and taps that start the player, place, search and city pages. The row helpers read the
 * list back as text, and storeOlderBeijingPage lays down the file and date a former run would
 * leave before a test builds the activity. Each test waits with idleUntil until the app's threads
 * have delivered what it then asserts.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.adapter.DiscoverListViewAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.custom.XListView;
import com.renreto.boombox.fragment.DiscoverFragment;
import com.renreto.boombox.helper.DiscoverPageNewMusicHelper;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageDiscoveryFeedPage;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageDiscoveryFeedPageGet;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageLocation;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.Pagination;
import com.renreto.boombox.util.CityUtils;
import com.renreto.boombox.util.ReadFileToDiscoveryPageData;
import com.renreto.boombox.util.WriteDiscoveryPageDataToFileThread;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class DiscoverTest extends AppTestBase {

	/** The list's row at a position: 0 is the pull header, then the banner (when shown) and the tracks. */
	static View row(ListView list, int position) {
		// Asks the adapter for a new view instead of the list's child, so a row can be read before
		// the list is laid out; positions include the pull header the HeaderViewListAdapter wraps
		// in.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A track row as "name", with a * when it shows the NEW mark. */
	static String track(ListView list, int position) {
		// The NEW icon is read from visibility only, so a hidden mark and a gone mark both give
		// the bare name.
		View row = row(list, position);
		return text(row, R.id.discover_item_name_textView)
				+ (row.findViewById(R.id.discover_item_newIcon).getVisibility() == View.VISIBLE ? "*" : "");
	}

	static String played(Intent intent) throws Exception {
		// The intent must name the player and carry the track twice, as proto bytes and as a
		// Musicinfo; both must agree on the id, which is returned for the caller to compare.
		assertEquals(PlayMusicActivty.class.getName(), intent.getComponent().getClassName());
		String id = MessageMusic.parseFrom(intent.getByteArrayExtra("messageMusicData")).getId();
		assertEquals(id, ((Musicinfo) intent.getSerializableExtra("musicinfo")).getMuiscId());
		return id;
	}

	static Intent next(HomePageActivity home) {
		// Robolectric removes the intent it returns, so each call yields the next started activity
		// and null once none is left.
		return shadowOf(home).getNextStartedActivity();
	}

	/** A former run stored 北京 with its four older tracks; returns the server's whole 北京 page. */
	static MessageDiscoveryFeedPage storeOlderBeijingPage() {
		BoomBoxApp app = BoomBoxApp.getInstance();
		app.setCity("北京");
		// The same request the app makes for 北京, with an item date of "0", so the whole page comes
		// back for slicing.
		MessageDiscoveryFeedPage all = new BBApi().getDiscoveryFeedPageByCity(MessageDiscoveryFeedPageGet.newBuilder()
				.setCityName("北京").setPagination(Pagination.newBuilder().setItemDate("0")).build());
		// subList(2, 6) keeps the third to sixth tracks and leaves out the two newest, so a
		// refresh finds exactly two tracks missing from the cache.
		MessageDiscoveryFeedPage older = MessageDiscoveryFeedPage.newBuilder().addAllMusic(all.getMusicList().subList(2, 6)).build();
		// run() instead of start() writes the file on this thread, so it exists before the
		// activity is built.
		new WriteDiscoveryPageDataToFileThread(older, "北京.dat").run();
		// Pairs the cached file with the date of its newest track, older.getMusic(0), under the
		// city name.
		app.getSharedPreferences("com.renreto.boombox.discovery.dateCreation", 0).edit()
				.putString("北京", String.valueOf(older.getMusic(0).getDateCreation())).commit();
		return all;
	}

	@Test
	public void feedShowsBannerAndTracksWhoseTapsAndButtonsOpenTheirPages() throws Exception {
		// Waiting for the city first means the page is built after the location broadcast, so it
		// loads 北京 once.
		idleUntil(() -> "北京".equals(BoomBoxApp.currentCity));
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ListView list = home.findViewById(R.id.home_discovery_content_listview);
		// Pull header, banner, 北京's six tracks, footer.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9);
		assertEquals("北京", text(home.findViewById(R.id.home_discovery_actionBarCenter_layout), R.id.home_discovery_loactionCity_textView));
		// Position 2 is the first track: 0 is the pull header and 1 the banner.
		View first = row(list, 2);
		assertEquals(Arrays.asList("鸽子", "小美", "798艺术区"), Arrays.asList(text(first, R.id.discover_item_name_textView),
				text(first, R.id.discover_item_authname_textView), text(first, R.id.discover_item_location_text)));
		// Position 7 is the sixth and oldest track.
		assertEquals("清晨", track(list, 7));

		// The banner holds the three newest tracks, with a dot each.
		ViewGroup banner = (ViewGroup) row(list, 1);
		// The pager is the banner's first child; its page count and the dots under it must both be
		// three.
		ViewPager pager = (ViewPager) banner.getChildAt(0);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) banner.findViewById(R.id.item_progressPoint_layout)).getChildCount());
		// Only pages the pager has built are its children, so 雪 is looked for among them; if none
		// matches nothing is clicked and played below fails on a null intent.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (text(pager.getChildAt(i), R.id.discover_viewpager_item_TextView).equals("雪")) {
				pager.getChildAt(i).performClick();
			}
		}
		assertEquals("m11", played(next(home)));

		// Position 4 is the third track, m8.
		list.performItemClick(row(list, 4), 4, 4);
		assertEquals("m8", played(next(home)));

		// The first row's location text opens the place page, with the place's proto in the data
		// extra.
		first.findViewById(R.id.discover_item_location_text).performClick();
		Intent place = next(home);
		assertEquals(SubjectActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("p3", MessageLocation.parseFrom(place.getByteArrayExtra("data")).getId());

		home.findViewById(R.id.home_discovery_search_button).performClick();
		assertEquals(SearchActivity.class.getName(), next(home).getComponent().getClassName());
		home.findViewById(R.id.home_discovery_goToPlay_button).performClick();
		Intent player = next(home);
		assertEquals(PlayMusicActivty.class.getName(), player.getComponent().getClassName());
		// The play button starts the player with no extras at all, so no track is handed over.
		assertNull(player.getExtras());
		home.findViewById(R.id.home_discovery_actionBarCenter_layout).performClick();
		IntentForResult city = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CityActivity.class.getName(), city.intent.getComponent().getClassName());
		// Only the low 16 bits hold the code itself; a request made from a fragment reaches the
		// activity with the fragment's index in the bits above.
		assertEquals(100, city.requestCode & 0xffff);

		// A pull on the list calls its listener, the fragment: it asks the server again, nothing newer.
		assertNull(ShadowToast.getTextOfLatestToast());
		((XListView.IXListViewListener) home.getDiscoverFragment()).onRefresh();
		idleUntil(() -> "没有可更新的数据!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cachedPageComesFirstThenNewerTracksGoInFrontMarkedNewAndATapClearsItsOwnMark() throws Exception {
		// The location is still to come.
		MessageDiscoveryFeedPage all = storeOlderBeijingPage();

		// Only create() runs, so the list shows the cache before start and resume let the location
		// broadcast in.
		ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).create();
		HomePageActivity home = controller.get();
		ListView list = home.findViewById(R.id.home_discovery_content_listview);
		// Six rows: pull header, the four cached tracks and the footer; no banner yet, so the
		// first track sits at 1.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("冰糖葫芦", track(list, 1));
		// Given a longer list, the adapter shows its rows too; the new ones are marked.
		((DiscoverListViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).setMusicList(all.getMusicList());
		assertEquals(Arrays.asList("鸽子*", "雪*", "清晨"), Arrays.asList(track(list, 1), track(list, 2), track(list, 6)));

		// The located city's broadcast refreshes: the two newer tracks go in front, marked NEW.
		controller.start().resume().visible();
		// Nine rows: header, banner, six tracks and footer.
		idleUntil(() -> list.getAdapter().getCount() == 9);
		assertEquals(Arrays.asList("鸽子*", "雪*", "冰糖葫芦", "红墙", "胡同", "清晨"), Arrays.asList(track(list, 2),
				track(list, 3), track(list, 4), track(list, 5), track(list, 6), track(list, 7)));
		// dateCreation is static, so it holds what the refresh stored: the newest server track's
		// date.
		assertEquals(String.valueOf(all.getMusic(0).getDateCreation()), DiscoverFragment.dateCreation);
		// The file is rewritten off the main thread, so the test waits until it holds all six.
		idleUntil(() -> new ReadFileToDiscoveryPageData("北京.dat").read().getMusicCount() == 6);

		// Below the banner, a tap clears the mark of the tapped track only, on screen and in the table.
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals("m14", played(next(home)));
		assertEquals("鸽子", track(list, 2));
		assertEquals("雪*", track(list, 3));
		// Opens the app's NEW-mark database by file name; getReadableDatabase is called so the
		// helper's database is open before queryData.
		DiscoverPageNewMusicHelper table = new DiscoverPageNewMusicHelper(home, "DiscoverMusicData.db", null, 1);
		table.getReadableDatabase();
		// queryData answers per given track, here the two newest: false for the tapped 鸽子, true
		// for 雪 still unread.
		assertEquals(Arrays.asList(false, true), table.queryData(all.getMusicList().subList(0, 2)));
		table.close();
		// Position 7, the last track, is m1, the oldest.
		list.performItemClick(row(list, 7), 7, 7);
		assertEquals("m1", played(next(home)));
	}

	@Test
	public void aPageArrivingForTheCityJustLeftStaysOutOfTheNewOne() {
		idleUntil(() -> "北京".equals(BoomBoxApp.currentCity));
		storeOlderBeijingPage();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ListView list = home.findViewById(R.id.home_discovery_content_listview);
		// 北京's two newer tracks are on their way when 上海 is picked.
		((DiscoverFragment) home.getDiscoverFragment()).refreshView();
		home.findViewById(R.id.home_discovery_actionBarCenter_layout).performClick();
		IntentForResult city = shadowOf(home).getNextStartedActivityForResult();
		// The result is handed to the home page as CityActivity would return it, with 上海 in the
		// city extra.
		shadowOf(home).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("city", "上海"));
		// Pull header, banner, 上海's five tracks, footer.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
		assertEquals(Arrays.asList("弄堂", "黄浦江", "霓虹", "梧桐", "晚风"), Arrays.asList(track(list, 2),
				track(list, 3), track(list, 4), track(list, 5), track(list, 6)));
		// Waits for 上海's file, then checks it holds 上海's five tracks and none of 北京's late ones.
		idleUntil(() -> new ReadFileToDiscoveryPageData("上海.dat").isExist());
		assertEquals(5, new ReadFileToDiscoveryPageData("上海.dat").read().getMusicCount());
	}

	@Test
	public void newTracksInTheCityCountsShowTheUpdateTipOnAllCities() {
		idleUntil(() -> "北京".equals(BoomBoxApp.currentCity));
		// With the first-open flag off, CityUtils.NEW_MUISC at 1 and the city set to 全部 before the
		// page is built, the wait passes only once the tip icon turns visible.
		BoomBoxApp.isFristOpenAPP = false;
		CityUtils.NEW_MUISC = 1;
		BoomBoxApp.getInstance().setCity("全部");
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		View tip = home.findViewById(R.id.home_discovery_updateTipIcon_imgView);
		idleUntil(() -> tip.getVisibility() == View.VISIBLE);
	}

	@Test
	public void aCachedTrackWhosePlaceHasNoImagesShowsWithoutItsCover() {
		BoomBoxApp.getInstance().setCity("北京");
		MessageMusic music = PlayerTest.track("清晨");
		// The first location of the cached 清晨 loses all its images; the page, built by create()
		// alone, must still list the track at 1.
		music = music.toBuilder().setLocation(0, music.getLocation(0).toBuilder().clearImages()).build();
		new WriteDiscoveryPageDataToFileThread(MessageDiscoveryFeedPage.newBuilder().addMusic(music).build(), "北京.dat").run();
		ListView list = Robolectric.buildActivity(HomePageActivity.class).create().get().findViewById(R.id.home_discovery_content_listview);
		assertEquals("清晨", track(list, 1));
	}

	@Test
	public void offlineWithoutACachedPageItSaysSo() {
		// No active network and no file cached for the city, so create() alone must show the
		// offline toast.
		shadowOf((ConnectivityManager) BoomBoxApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(HomePageActivity.class).create();
		assertTrue(ShadowToast.showedToast("没有网络连接!"));
	}
}
