package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.helper.CityOpenHelper;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageCity;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageCityMusicCount;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageCityMusicCountContainer;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.util.CityUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CityActivityTest extends AppTestBase {

	/** The rows as "title count", the count being NEW for the mark. */
	static List<String> rows(CityActivity activity) {
		ListView list = activity.findViewById(R.id.elv_city);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView count = row.findViewById(R.id.tv_city_count);
			// A background on the count view stands for the NEW mark, so it is shown instead of
			// the text.
			rows.add(DiscoverTest.text(row, R.id.tv_city_title) + " " + (count.getBackground() != null ? "NEW" : count.getText()));
		}
		return rows;
	}

	static CityActivity open(IntentForResult request) {
		// setup() runs create, start and resume; a visible sv_city is taken to mean the list has
		// loaded.
		CityActivity city = Robolectric.buildActivity(CityActivity.class, request.intent).setup().get();
		idleUntil(() -> city.findViewById(R.id.sv_city).getVisibility() == View.VISIBLE);
		return city;
	}

	@Test
	public void citiesShowCountsOrNewMarksAndThePickedOneFeedsDiscover() {
		idleUntil(() -> "北京".equals(BoomBoxApp.currentCity));
		BoomBoxApp.isFristOpenAPP = false;
		CityUtils.NEW_MUISC = 1;
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ListView feed = home.findViewById(R.id.home_discovery_content_listview);
		// Discover shows 北京, and its count request fills the city table: every city is new.
		idleUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 9
				&& new CityUtils(home).getCityMessageMusicCount() == 16);
		home.findViewById(R.id.home_discovery_actionBarCenter_layout).performClick();
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		CityActivity city = open(request);
		assertEquals("当前位置：北京", ((TextView) city.findViewById(R.id.tv_current_city_name)).getText().toString());
		assertEquals(List.of("全部 NEW", "广州 NEW", "上海 NEW", "北京 NEW"), rows(city));

		ListView list = city.findViewById(R.id.elv_city);
		// Row 2 is 上海, after 全部 and 广州.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertEquals("上海", shadowOf(city).getResultIntent().getStringExtra("city"));
		// Hands the picked city back to home, as Android would once CityActivity finishes.
		shadowOf(home).receiveResult(request.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		// Eight rows: pull header, banner, 上海's five tracks and footer.
		idleUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 8);
		assertEquals("上海", BoomBoxApp.currentCity);
		// Position 2 is the first track, after header and banner; no * means no NEW mark.
		assertEquals("弄堂", DiscoverTest.track(feed, 2));

		// Last asked when 弄堂 came out: since then 广州 got one track, added to its stored count.
		MessageMusic newest = (MessageMusic) feed.getItemAtPosition(2);
		home.getSharedPreferences("CityDate", 0).edit().putString("date", String.valueOf(newest.getDateCreation())).commit();
		home.findViewById(R.id.home_discovery_actionBarCenter_layout).performClick();
		CityActivity again = open(shadowOf(home).getNextStartedActivityForResult());
		// 16 as before, plus 广州's one track: 17.
		idleUntil(() -> new CityUtils(home).getCityMessageMusicCount() == 17);
		assertEquals(List.of("全部 NEW", "广州 NEW", "上海 5", "北京 NEW"), rows(again));
	}

	/** The server's new-track counts: city id and count, pair after pair. */
	static MessageCityMusicCountContainer counts(Object... idAndCount) {
		MessageCityMusicCountContainer.Builder counts = MessageCityMusicCountContainer.newBuilder();
		// Reads the arguments in pairs, so an odd count throws at i + 1; the id also serves as the
		// name.
		for (int i = 0; i < idAndCount.length; i += 2) {
			counts.addItems(MessageCityMusicCount.newBuilder().setNumber((Integer) idAndCount[i + 1])
					.setCity(MessageCity.newBuilder().setId((String) idAndCount[i]).setName((String) idAndCount[i])));
		}
		return counts.build();
	}

	@Test
	public void aNewCityListedBeforeAStoredOneIsStoredAndCounted() {
		CityUtils cities = new CityUtils(BoomBoxApp.getInstance());
		// Returns the sum of the counts in this response.
		assertEquals(3, cities.upadataCityInfos(counts("c1", 3)));
		// c3 is new and comes before the stored c1; both are counted, 4 + 2.
		assertEquals(4 + 2, cities.upadataCityInfos(counts("c3", 4, "c1", 2)));
		// c1's 2 was added to its stored 3, and c3 was stored with its 4.
		assertEquals(3 + 2 + 4, cities.getCityMessageMusicCount());
	}

	@Test
	public void offlineItAsksForANetworkAndLoadsWhenOneComesBack() {
		// Offline before the activity exists, so its create already finds no network.
		connect(-1);
		CityActivity city = Robolectric.buildActivity(CityActivity.class).setup().get();
		assertEquals("没有网络，请连网后重试！", ShadowToast.getTextOfLatestToast());
		// The progress bar stays up while there is nothing to load from.
		assertEquals(View.VISIBLE, city.findViewById(R.id.pb_city).getVisibility());
		// Back on wifi the phone is located again, now in 上海, and the list loads.
		System.setProperty("location.city", "上海市");
		connect(ConnectivityManager.TYPE_WIFI);
		idleUntil(() -> city.findViewById(R.id.sv_city).getVisibility() == View.VISIBLE);
		assertEquals("当前位置：上海", ((TextView) city.findViewById(R.id.tv_current_city_name)).getText().toString());
		assertEquals(4, rows(city).size());
	}

	@Test
	public void theListMayBeLaidOutWhileTheCountsLoad() {
		// Located first, so that no page gets the city broadcast and asks a second time.
		idleUntil(() -> "北京".equals(BoomBoxApp.currentCity));
		for (int i = 0; i < 6; i++) {
			// The city table is emptied each round, so every activity asks for the counts again;
			// six rounds give the timing more than one chance.
			new CityOpenHelper(BoomBoxApp.getInstance()).getWritableDatabase().delete("city", null, null);
			CityActivity city = Robolectric.buildActivity(CityActivity.class).setup().get();
			ListView list = city.findViewById(R.id.elv_city);
			idleUntil(() -> {
				// Asking for a layout on every step lets layout passes fall between the stages of
				// the loading.
				list.requestLayout();
				return city.findViewById(R.id.sv_city).getVisibility() == View.VISIBLE;
			});
			assertEquals(4, list.getAdapter().getCount());
		}
	}

	@Test
	public void countsMissedByAFailedRequestComeWithTheNext() {
		// Located first, so that no page gets the city broadcast and asks a second time.
		idleUntil(() -> "北京".equals(BoomBoxApp.currentCity));
		CityUtils cities = new CityUtils(BoomBoxApp.getInstance());
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				// Last asked when 弄堂, the newest track but one, came out; then a request fails.
				BoomBoxApp.getInstance().getSharedPreferences("CityDate", 0).edit().putString("date", String.valueOf(1420070400000L + 14 * 3600000L)).commit();
				server.loseNetworkAfter(0);
			}
			// Shown from the table, if it has rows, and once more when the request has ended.
			int[] shown = { 0 };
			SearchActivityTest.openCountingShows(CityActivity.class, R.id.elv_city, shown);
			// In the first round the table is still empty, so the list is shown only when the
			// request ends.
			int times = i == 0 ? 1 : 2;
			idleUntil(() -> shown[0] >= times);
			// Reconnected each round, so the round after the failed one succeeds.
			server.reconnect();
		}
		// 16 plus 广州's one track, delivered by the last request although the one before it failed.
		assertEquals(17, cities.getCityMessageMusicCount());
	}
}
