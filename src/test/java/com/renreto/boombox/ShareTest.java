/*
 * Drives the player's share popup under Robolectric and checks what reaches the WeChat and Weibo
 * SDK classes, whose static lastRequest fields hold the latest request sent. Each test opens
 * PlayMusicActivty on a track built by track(). Where the cover matters, it waits for that cover
 * with loadedCover(). It then taps a popup row with share(): row 0 sends to a WeChat session, row
 * 1 to the WeChat timeline and row 2 to Weibo. A cover name the server has no image for exercises
 * the path without a loaded cover, and WXEntryActivity is driven on its own with result codes.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestBase {

	static MessageMusic track(String id, String name, String cover) {
		return MessageMusic.newBuilder().setId(id).setName(name).setPublisher("小林").setCover(cover)
				.setFile(id + ".wav").setUrlShare(id).build();
	}

	/** Opens the player on a track as a list tap does. */
	static PlayMusicActivty openPlayer(MessageMusic mm) {
		// The player gets the track twice: as protobuf bytes and as a Musicinfo built from the
		// same message.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), PlayMusicActivty.class)
				.putExtra("messageMusicData", mm.toByteArray()).putExtra("musicinfo", new Musicinfo(mm));
		return Robolectric.buildActivity(PlayMusicActivty.class, it).setup().get();
	}

	/** 清晨 by 小林; a cover name the server lacks stands for a cover that has not loaded. */
	static PlayMusicActivty openPlayer(String cover) {
		return openPlayer(track("m1", "清晨", cover));
	}

	/** The cover once shown (the server's covers are 120×120). */
	static Bitmap loadedCover(PlayMusicActivty activity) {
		ImageView cover = activity.findViewById(R.id.play_cover_imgView);
		// Waits until the shown bitmap is 120 wide, since the server's covers are 120×120, so any
		// other drawable counts as not yet loaded; the view must already hold a BitmapDrawable for
		// the cast.
		idleUntil(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 120);
		return ((BitmapDrawable) cover.getDrawable()).getBitmap();
	}

	/** Taps the share button, then the popup's row. */
	static PopupWindow share(PlayMusicActivty activity, int row) {
		activity.findViewById(R.id.play_share_imgBtn).performClick();
		// Takes the newest popup the app created, which is the one the share button just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.play_share_listview);
		// Clicks by position with a null view; the row index also serves as the item id.
		list.performItemClick(null, row, row);
		return popup;
	}

	static Bitmap thumb(SendMessageToWX.Req req) {
		return BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
	}

	@Before
	public void forgetRequests() {
		// Both SDK classes keep the last request in a static field, so it is cleared before each
		// test to stop one test reading another's request.
		WXAPIFactory.lastRequest = null;
		WeiboShareSDK.lastRequest = null;
	}

	@Test
	public void weChatFriendGetsMusicWithCoverThumbAndPopupCloses() {
		PlayMusicActivty activity = openPlayer("cover_m1.png");
		Bitmap cover = loadedCover(activity);
		PopupWindow popup = share(activity, 0);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		WXMusicObject music = req.message.mediaObject;
		assertEquals("http://www.tunes.example/music/share/m1", music.musicUrl);
		assertEquals("http://www.tunes.example/music/m1.wav", music.musicDataUrl);
		assertEquals("清晨", req.message.title);
		assertEquals("小林", req.message.description);
		Bitmap thumb = thumb(req);
		// The 120×120 cover arrives as a 100×100 thumbnail.
		assertEquals(100, thumb.getWidth());
		assertEquals(100, thumb.getHeight());
		// Server covers are one solid colour, so comparing the cover at (60,60) with the thumbnail
		// at (50,50) checks that the thumb is the cover scaled down; a summed RGB difference under
		// 12 allows for drift from scaling and encoding.
		int a = cover.getPixel(60, 60), b = thumb.getPixel(50, 50);
		assertTrue(Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 12);
		assertEquals(R.style.shareAnimation, popup.getAnimationStyle());
		// cancel closes; a tap above the popup closes it too
		popup.getContentView().findViewById(R.id.play_share_cencelBtn).performClick();
		assertFalse(popup.isShowing());
		// Reopening shows the same PopupWindow instance, so the reference taken earlier is still
		// the one to check.
		activity.findViewById(R.id.play_share_imgBtn).performClick();
		assertTrue(popup.isShowing());
		View window = popup.getContentView().getRootView();
		// A press and release at y = -10 fall above the content view, outside the popup.
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, -10, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -10, 0));
		assertFalse(popup.isShowing());
	}

	@Test
	public void weChatMomentsGetsTimelineRequest() {
		PlayMusicActivty activity = openPlayer("cover_m1.png");
		loadedCover(activity);
		share(activity, 1);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("http://www.tunes.example/music/share/m1", req.message.mediaObject.musicUrl);
		assertEquals("清晨", req.message.title);
		assertEquals(100, thumb(req).getWidth());
	}

	@Test
	public void weiboGetsTextAndCoverImage() {
		PlayMusicActivty activity = openPlayer("cover_m1.png");
		loadedCover(activity);
		share(activity, 2);
		SendMultiMessageToWeiboRequest req = WeiboShareSDK.lastRequest;
		// The text joins title, publisher and share URL with dashes; trim() ignores any padding
		// around it.
		assertEquals("清晨 — 小林 — http://www.tunes.example/music/share/m1", req.multiMessage.textObject.text.trim());
		assertNotNull(req.multiMessage.imageObject.imageData);
	}

	@Test
	public void twoSharesWithoutCoverSendTheLogoAndKeepIt() {
		// none.png is not among the server's images, so the cover never loads and the logo is used
		// instead.
		PlayMusicActivty activity = openPlayer("none.png");
		for (int row = 0; row < 2; row++) {
			// Cleared each round so the check sees this row's request, not the previous one.
			WXAPIFactory.lastRequest = null;
			share(activity, row);
			assertEquals(100, thumb((SendMessageToWX.Req) WXAPIFactory.lastRequest).getWidth());
		}
		// Building two thumbnails from the logo must leave the logo resource's bitmap usable.
		assertFalse(((BitmapDrawable) activity.getResources().getDrawable(R.drawable.logo)).getBitmap().isRecycled());
		share(activity, 2);
		// Without a loaded cover, Weibo gets no image object at all.
		assertNull(WeiboShareSDK.lastRequest.multiMessage.imageObject);
	}

	@Test
	public void weChatResultIsToastedAndEntryCloses() {
		// Codes and expected toasts pair by index; -3 and -5 share the same failure text.
		int[] codes = { 0, -2, -4, -3, -5 };
		String[] texts = { "分享成功!", "取消分享!", "认证失败!", "分享失败!", "分享失败!" };
		for (int i = 0; i < codes.length; i++) {
			Intent it = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
					.putExtra(WXAPIFactory.EXTRA_ERR_CODE, codes[i]);
			// Only create() is run, so the toast and the finish must both happen there.
			WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, it).create().get();
			assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
			assertTrue(entry.isFinishing());
		}
	}
}
