/*
 * Tests ResultActivity, which lists places and then tracks for a tag or a keyword. results builds
 * the activity from an intent and idles until the list has an adapter. rows reads each row through
 * SearchActivityTest's helper: it prefixes the section title when shown and takes the place title
 * or the track title depending on which layout is visible. The tag test taps a place row, a track
 * row and the play button and checks the intents they start. The keyword test checks matching on
 * place names.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageLocation;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageSearch;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

public class ResultActivityTest extends AppTestBase {

	static ResultActivity results(Intent intent) {
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.rlv_result);
		// The adapter is set after setup, so the list is read only once one exists.
		idleUntil(() -> list.getAdapter() != null);
		return activity;
	}

	/** Each row as its section title (if shown) and the place's or track's name. */
	static List<String> rows(ResultActivity activity) {
		return SearchActivityTest.rows(activity.findViewById(R.id.rlv_result), row -> SearchActivityTest.header(row) + SearchActivityTest.text(row,
				row.findViewById(R.id.llyt_locations).getVisibility() == View.VISIBLE ? R.id.tv_location_title : R.id.tv_music_title));
	}

	@Test
	public void tagResultsPlacesThenMusicAndTapsOpenPlaceAndPlayer() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("msg", 0)
				.putExtra("keyword", "旅行").putExtra("tag", MessageTag.newBuilder().setName("旅行").build().toByteArray());
		ResultActivity activity = results(intent);
		assertEquals("旅行", ((TextView) activity.findViewById(R.id.tv_result_keyword)).getText().toString());
		// Positions count across both sections. Here 0 to 3 are places and 4 to 7 tracks, so
		// position 1 is 外滩 and 5 is 黄浦江.
		assertEquals(Arrays.asList("地点:珠江新城", "外滩", "沙面", "田子坊", "音乐:木棉", "黄浦江", "老街", "梧桐"), rows(activity));

		ListView list = activity.findViewById(R.id.rlv_result);
		list.performItemClick(null, 1, 1);
		Intent place = shadowOf(activity).getNextStartedActivity();
		assertEquals(SubjectActivity.class.getName(), place.getComponent().getClassName());
		// The place row starts SubjectActivity with the location as protobuf bytes under data.
		assertEquals("p4", MessageLocation.parseFrom(place.getByteArrayExtra("data")).getId());
		list.performItemClick(null, 5, 5);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayMusicActivty.class.getName(), play.getComponent().getClassName());
		// The track row passes the track twice, as protobuf bytes and as a Musicinfo, which must
		// agree on m12.
		assertEquals("m12", MessageMusic.parseFrom(play.getByteArrayExtra("messageMusicData")).getId());
		assertEquals("m12", ((Musicinfo) play.getSerializableExtra("musicinfo")).getMuiscId());
		activity.findViewById(R.id.ibtn_result_play).performClick();
		play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayMusicActivty.class.getName(), play.getComponent().getClassName());
		// The play button starts the player with no extras, so it opens on the current track.
		assertNull(play.getExtras());
	}

	@Test
	public void aLongKeywordReachesTheServerWhole() {
		// 45 characters take 135 bytes: the length before them takes two bytes, the first not valid UTF-8.
		MessageSearch search = MessageSearch.newBuilder().setKeyword("三里屯".repeat(15)).build();
		// A keyword that arrives whole matches nothing, so the answer parses and holds zero items.
		assertEquals(0, new BBApi().searchMusicByKeyword(search).getMusicItemsCount());
	}

	@Test
	public void keywordResultsMatchPlaceNames() {
		ResultActivity activity = results(new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putExtra("keyword", "三里屯"));
		assertEquals(Arrays.asList("地点:三里屯", "音乐:冰糖葫芦", "清晨"), rows(activity));
		ListView list = activity.findViewById(R.id.rlv_result);
		// A null adapter is accepted and leaves the list without one.
		list.setAdapter(null);
		assertNull(list.getAdapter());
	}
}
