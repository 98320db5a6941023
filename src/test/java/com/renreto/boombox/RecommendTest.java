/*
 * Checks the recommend tab of the home page. openRecommend builds the home activity, taps the
 * recommend tab and idles until the list adapter holds three rows. row renders one row through the
 * adapter and joins name, publisher and tags with spaces. The test reads the rows, taps one and
 * then the go-to-play button, and finally goes offline to check that the page saved by the last
 * fetch is shown.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.renreto.boombox.fragment.RecommendFragment;
import com.renreto.boombox.util.ReadFileToRecommendPageData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class RecommendTest extends AppTestBase {

	/** Name, publisher and tags of a row. */
	static String row(ListView list, int position) {
		// getView with no convert view inflates a fresh row, so the reading does not depend on
		// which rows are on screen.
		View row = list.getAdapter().getView(position, null, list);
		return DiscoverTest.text(row, R.id.recommend_item_musicName_textView) + " "
				+ DiscoverTest.text(row, R.id.recommend_item_publisher_textView) + " "
				+ DiscoverTest.text(row, R.id.recommend_item_tagGroup_textView);
	}

	static ListView openRecommend() {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_recommend_textImgButton).performClick();
		ListView list = home.findViewById(R.id.recommend_content_listview);
		// The rows arrive after setup, so the list is read only once all three are there.
		idleUntil(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	@Test
	public void columnsShowTheirFirstTrackWhichPlaysAndComeFromTheCacheOffline() throws Exception {
		ListView list = openRecommend();
		// One row a column (心情, 风格, 场景): its newest track.
		assertEquals(Arrays.asList("木棉 阿明 旅行 快乐", "鸽子 小美 电子 快乐", "木棉 阿明 旅行 快乐"),
				Arrays.asList(row(list, 0), row(list, 1), row(list, 2)));
		HomePageActivity home = (HomePageActivity) list.getContext();
		// Tapping row 1 starts playback of its track, whose id the next started intent reports as
		// m14.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("m14", DiscoverTest.played(DiscoverTest.next(home)));
		home.findViewById(R.id.recommend_goToPlay_button).performClick();
		Intent player = DiscoverTest.next(home);
		assertEquals(PlayMusicActivty.class.getName(), player.getComponent().getClassName());
		// No extras, so the player opens on the track already playing.
		assertNull(player.getExtras());

		// Offline, the page saved by the last fetch is shown.
		idleUntil(() -> new ReadFileToRecommendPageData(RecommendFragment.fileName).read() != null);
		// A null active network makes the app see no connection when the page opens again.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("鸽子 小美 电子 快乐", row(openRecommend(), 1));
	}
}
