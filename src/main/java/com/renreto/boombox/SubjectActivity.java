/*
 * Shows one location's page: its name, a cover image and the list of music tied to it, where
 * tapping a track opens the player with that track. onCreate reads the location from the protobuf
 * bytes in the launching intent's "data" extra, then starts the cover download and a background
 * fetch of the location's music. Both report back through the static handler: each sets its own
 * flag, hasCover or hasMusics, and posts an empty message. The handler fills in the view only once
 * both flags are true, so whichever arrives last reveals the content and hides the progress bar. A
 * tapped row's index also indexes the fetched container, because the rows are built from its items
 * in order.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.adapter.MusicListViewAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.custom.ExpandedListView;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageLocation;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusicContainer;
import com.renreto.boombox.util.MessageMusicUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubjectActivity extends Activity {

	private String TAG = "SubjectActivity";
	private SubjectActivity activity = this;

	/**
	 * Static so the fetch thread and the image loader callback post to the handler of the most
	 * recently created instance, which onCreate assigns before starting either of them.
	 */
	public static Handler handler;
	/**
	 * Set when the cover loads, fails, or there is no image to load; together with hasMusics it
	 * gates the handler.
	 */
	private boolean hasCover = false;
	/**
	 * Set by the fetch thread even when the request returns null, so a failed fetch still
	 * satisfies the handler's condition.
	 */
	private boolean hasMusics = false;

	private MessageLocation location;

	/**
	 * Stays null when the load fails or there is no image, in which case the handler sets a null
	 * bitmap.
	 */
	private Bitmap cover;
	private ImageView ivSubjectCover;
	private DisplayImageOptions options;

	private ProgressBar pbSubject;
	private ScrollView svSubject;
	private TextView tvSubjectTitle;
	/**
	 * One map per fetched track, in container order, with the keys title, cover, artist and tags;
	 * filled on the fetch thread and handed to the adapter only after hasMusics is set.
	 */
	private List<Map<String, Object>> musics;
	private ExpandedListView elvSubjectMusic;
	private MusicListViewAdapter musicListViewAdapter;
	private ImageButton ibtnSubjectBack;
	private ImageButton ibtnToPlayer;

	/**
	 * Kept after the fetch so item clicks can read the full track message by row position.
	 */
	private MessageMusicContainer mmc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_subject);

		// Get MessageLocation Intent
		Intent intent = getIntent();
		try {
			// A parse failure is only printed and onCreate carries on.
			location = MessageLocation.parseFrom(intent
					.getByteArrayExtra("data"));
			Log.i(TAG, location.toString());
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}

		// Init Back Button
		ibtnSubjectBack = (ImageButton) findViewById(R.id.ibtn_subject_back);
		ibtnSubjectBack.setOnClickListener(new ClickBackListener(this));

		ibtnToPlayer = (ImageButton) findViewById(R.id.ibtn_toplay);
		ibtnToPlayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Opens the player without any track extra, unlike a row tap.
				it.setClass(activity, PlayMusicActivty.class);
				startActivity(it);
			}
		});

		pbSubject = (ProgressBar) findViewById(R.id.pb_subject);
		svSubject = (ScrollView) findViewById(R.id.sv_subject);

		// Init Music List And Set Listener
		musics = new ArrayList<Map<String, Object>>();
		elvSubjectMusic = (ExpandedListView) findViewById(R.id.elv_subject_music);
		elvSubjectMusic
				.setOnItemClickListener(new ELVSubjectMusicOnItemClickListener());

		// Init the Options for UniversalImageLoader
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).displayer(new SimpleBitmapDisplayer())
				.build();

		// Shows cover and music list once both have arrived
		@SuppressWarnings("HandlerLeak")
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The message's content is ignored. For example, if the cover arrives first, its
				// message finds hasMusics false and does nothing, and the later music message
				// draws both.
				if (hasMusics && hasCover) {
					ivSubjectCover.setImageBitmap(cover);

					// Update the MusicListView
					musicListViewAdapter = new MusicListViewAdapter(activity,
							musics, options);
					elvSubjectMusic.setAdapter(musicListViewAdapter);
					// Focus is dropped around scrollTo(0, 0) so the page opens at its top, at the
					// cover, rather than at the newly filled list.
					elvSubjectMusic.setFocusable(false);
					svSubject.scrollTo(0, 0);
					elvSubjectMusic.setFocusable(true);

					// The content is revealed only here, so until both parts have arrived only the
					// progress bar shows.
					svSubject.setVisibility(View.VISIBLE);
					pbSubject.setVisibility(View.GONE);
				}
			}
		};

		// Assigned before the cover load and the fetch start, so that their messages, even from a
		// cached cover, reach this instance.
		SubjectActivity.handler = handler;

		// Init Cover
		ivSubjectCover = (ImageView) findViewById(R.id.iv_subject_cover);

		// Only the first image is used as the cover; with no images nothing is loaded and the
		// cover counts as arrived.
		String locationCoverFile = null;
		if ( location.getImagesCount() > 0 ){
			locationCoverFile = location.getImages(0);
		}
		
		// The image name is appended to the cover base URL; loading is asynchronous and answers
		// through SubjectCoverImageLoadingListener.
		if ( locationCoverFile != null) {
			String locationCoverUrl = "http://www.media-host.example/cover/"
					+ locationCoverFile;
			ImageLoader.getInstance().loadImage(locationCoverUrl, options,
					new SubjectCoverImageLoadingListener());
		} else {
			hasCover = true;
		}

		// Init title
		tvSubjectTitle = (TextView) findViewById(R.id.tv_subject_title);
		tvSubjectTitle.setText(location.getName());

		// Get Subject Music
		if (NetWork.hasNetWorkConnection(this)) {
			// Without a connection no fetch starts, so hasMusics stays false and the progress bar
			// remains.
			Thread t = new Thread(new GetLocationMusicsRunnable());
			t.start();
		} else {
			Toast.makeText(this, "没有网络，请连网后重试！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name and session tracking in MobclickAgent are paired with the matching calls
		// in onPause.
		MobclickAgent.onPageStart("地点页");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("地点页");
		MobclickAgent.onPause(this);
	}

	/**
	 * Requests the location's music with a message that carries only the location id, turns each
	 * returned item into a row map, then marks the music as arrived and notifies the handler.
	 */
	private class GetLocationMusicsRunnable implements Runnable {
		@Override
		public void run() {
			MessageLocation ml = MessageLocation.newBuilder()
					.setId(location.getId()).build();
			Log.d("MessageLocationID", location.getId());

			mmc = (new BBApi()).getMusicByLocation(ml);

			if (mmc != null) {
				Log.i(TAG, mmc.toString());
				int musicItemsCount = mmc.getItemsCount();
				MessageMusic curMusic;
				Map<String, Object> newMusic;
				String tags;

				// Encapsulate the Music Info into musics
				for (int cnt = 0; cnt < musicItemsCount; cnt++) {
					curMusic = mmc.getItems(cnt);
					newMusic = new HashMap<String, Object>();

					newMusic.put("title", curMusic.getName());
					newMusic.put("cover", curMusic.getCover());
					newMusic.put("artist", curMusic.getPublisher());
					// The tags value is a single string that MessageMusicUtil builds from the
					// track message.
					tags = MessageMusicUtil.getMusicTag(curMusic);
					newMusic.put("tags", tags);
					musics.add(newMusic);
				}
			}
			// Set outside the null check so that an empty or failed response still counts as
			// arrived and shows an empty list.
			hasMusics = true;
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * onLoadingComplete and onLoadingFailed each mark the cover as arrived and post to the
	 * handler; the start and cancel callbacks do nothing.
	 */
	private class SubjectCoverImageLoadingListener implements
			ImageLoadingListener {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			cover = loadedImage;
			hasCover = true;
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// A failed load leaves cover null but still lets the page show.
			hasCover = true;
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {

		}

	}

	private class ELVSubjectMusicOnItemClickListener implements
			OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position equals the index in mmc because musics was built from mmc's items in the
			// same order. The track is passed both as protobuf bytes and as a Musicinfo.
			MessageMusic music = mmc.getItems(position);
			Intent intentActivity = new Intent(getApplicationContext(),
					PlayMusicActivty.class);
			intentActivity.putExtra("messageMusicData", music.toByteArray());
			intentActivity.putExtra("musicinfo", new Musicinfo(music));
			activity.startActivity(intentActivity);

		}
	}

}
