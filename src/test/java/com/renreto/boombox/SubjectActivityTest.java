/*
 * Opens SubjectActivity on a place passed as protobuf bytes in the "data" extra. It checks the
 * page once its scroll view turns visible: the title, the cover and the place's music list from
 * the server. The first test also follows a row tap and the play button into the activities they
 * start. The second shows that the list still arrives when the place has no images.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageLocation;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SubjectActivityTest extends AppTestBase {

	@Test
	public void placeCoverNameAndMusicShownTogetherAndRowPlays() throws Exception {
		MessageLocation place = MessageLocation.newBuilder().setId("p1").setName("三里屯").addImages("place_p1.png").build();
		SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class).putExtra("data", place.toByteArray())).setup().get();
		// The scroll view becoming visible marks the load as done, and the progress bar must be
		// gone by then.
		View page = activity.findViewById(R.id.sv_subject);
		idleUntil(() -> page.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.pb_subject).getVisibility());
		assertEquals("三里屯", ((TextView) activity.findViewById(R.id.tv_subject_title)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.iv_subject_cover)).getDrawable());
		// Inside the ScrollView the list is as tall as all its rows.
		ListView list = activity.findViewById(R.id.elv_subject_music);
		// Place p1 has tracks m1 and m8, and the server lists them newest first, so row 0 is m8
		// (冰糖葫芦) and row 1 is m1 (清晨).
		assertEquals(2, list.getChildCount());
		assertEquals("冰糖葫芦", ((TextView) list.getChildAt(0).findViewById(R.id.tv_music_title)).getText().toString());
		assertEquals("清晨", ((TextView) list.getChildAt(1).findViewById(R.id.tv_music_title)).getText().toString());

		// Tapping row 1 must start the player on m1, passed as protobuf bytes under
		// messageMusicData.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayMusicActivty.class.getName(), play.getComponent().getClassName());
		assertEquals("m1", MessageMusic.parseFrom(play.getByteArrayExtra("messageMusicData")).getId());
		activity.findViewById(R.id.ibtn_toplay).performClick();
		// The play button starts an activity that carries no extras.
		assertNull(shadowOf(activity).getNextStartedActivity().getExtras());
	}

	@Test
	public void aPlaceWithNoImagesStillShowsItsMusic() {
		MessageLocation place = MessageLocation.newBuilder().setId("p1").setName("三里屯").build();
		SubjectActivity activity = Robolectric.buildActivity(SubjectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubjectActivity.class).putExtra("data", place.toByteArray())).setup().get();
		ListView list = activity.findViewById(R.id.elv_subject_music);
		idleUntil(() -> activity.findViewById(R.id.sv_subject).getVisibility() == View.VISIBLE);
		assertEquals(2, list.getChildCount());
	}
}
