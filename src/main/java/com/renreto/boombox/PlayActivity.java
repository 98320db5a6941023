/*
 * Shows the player screen for one music message and drives the separate playback service through
 * intents. The song comes from intent bytes, from a saved last-played file read on a background
 * task, or from the first song of the current city's saved discovery data; parserMsgMusic and
 * setTagData then fill the views. Progress reaches the screen two ways: a static Handler that
 * reposts a once-a-second tick, and a broadcast receiver for position, duration and cache actions.
 * Both compare song ids, so only the page's own track moves the bar. Static views and the static
 * messageMusic are shared with that handler, rebound in onStart and gated by isOpen. Share,
 * download and play actions are also recorded as analytics events.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.DisplayImageOptionsUtil;
import com.renreto.boombox.util.MessageMusicUtil;
import com.renreto.boombox.util.ReadFileToDiscoveryPageData;
import com.renreto.boombox.util.TimeUtil;
import com.renreto.boombox.util.Unitlog;
import com.google.protobuf.InvalidProtocolBufferException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

public class PlayActivity extends Activity implements IWeiboHandler.Response {

	/**
	 * Static so the static handler and inner listeners can reach it; onCreate sets it to the
	 * latest instance.
	 */
	private static Context mContext;
	/**
	 * True between onStart and onStop; handler cases 0 and 6 touch the views only while it holds,
	 * and clearing it ends the once-a-second progress loop on its next tick.
	 */
	private static boolean isOpen;

	private boolean isShowFragment;

	public static String TAG = PlayActivity.class.getSimpleName();

	/**
	 * The play/pause button and the three progress views are static so the static handler can
	 * update them; onStart rebinds them to the current instance's views.
	 */
	private static ImageButton playAndPauseBtn;
	private ImageButton downloadBtn;
	private static TextView titleTime;
	private static TextView lostTime;
	private ImageButton downList;
	private ImageButton shareBtn;
	private TextView musicName;
	private TextView authName;
	private LinearLayout tagLayout;
	private TextView playHint;

	private static SeekBar playSeekBar;
	private PopupWindow shareWindow;
	private TextView locationName;
	private ImageView locationCover;

	// 消息音乐数据类
	public static BBAPIMessageProtoc.MessageMusic messageMusic;
	private ImageView coverView; // 显示缩放图片

	private String shareUri;
	private String coverUri; // 消息中的图片梱绑地址

	private String locationCoverUri;

	private String musicUri;
	public String path;
	/**
	 * Registered in initView and unregistered in onDestroy.
	 */
	private UpdatePlaySeekBarReceiver updateBarreceiver;
	/**
	 * Per-instance flag: the first matching broadcast copies the service's full state onto the bar
	 * once, then it is cleared.
	 */
	private boolean isfirestopen = true;
	/**
	 * Actions handled by UpdatePlaySeekBarReceiver: ALLSEEK carries a "duration" extra and resets
	 * the bar, UPDATE_ACTION moves the played position, SECSEEK carries a "cachePos" extra for the
	 * buffered part.
	 */
	public static final String UPDATE_ACTION_ALLSEEK = "com.boombox.action.UPDATE_ACTION_ALLSEEK";
	public static final String UPDATE_ACTION = "com.boombox.action.UPDATE_ACTION";
	public static final String UPDATE_ACTION_SECSEEK = "com.boombox.action.UPDATE_ACTION_SECSEEK";
	/**
	 * Set only when the cover image finishes loading; while it is null the WeChat shares use the
	 * logo and the Weibo share sends text only.
	 */
	private Bitmap coverBmp;
	/**
	 * Replaced each time initWeibo runs.
	 */
	private IWeiboShareAPI mWeiboShareAPI = null;// 微博api接口类对象
	private DownLoadTipIconReceiver mDownLoadTipIconReceiver;
	private ImageView downloadTipView;
	private Bitmap locationCoverBmp;

	/**
	 * Set true whenever a progress tick moves the bar, whether from the handler or from the
	 * receiver.
	 */
	public static boolean isUpdateProgress = false; // 是否根据发送的消息更新播放进度条UI
	public static boolean hasFinishDownloadMusic = false; // 是否完成下载操作

	/**
	 * The command arrives as an int under the "msg" key of the message Bundle, not in
	 * Message.what; sendUpdatePlayProgressMessage shows how case 0 is started.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int action = data.getInt("msg");
			switch (action) {

			case 0: // 更新播放器进度条
				if (isOpen) {
					// Stops the loop outright once the service holds another track; messageMusic
					// and curPlayingMusicData must both be non-null to get here.
					if (!messageMusic.getId().equals(PlayService.curPlayingMusicData.getId())) {
						return;
					}

					if (PlayService.isPlay) {
						Log.i(TAG, "更新播放进度条");
						isUpdateProgress = true;
						// getCurrentPosition is in milliseconds and the bar's max is the duration
						// in the same unit, so the value goes in unchanged; e.g. 65000 on a 200000
						// max puts the thumb about a third of the way along.
						int curPlayPos = PlayService.mediaPlayer.getCurrentPosition();
						PlayService.lastPlayPos = curPlayPos;

						String currentPositionStr = TimeUtil.formatSecondTime(curPlayPos);
						lostTime.setText(currentPositionStr);

						playSeekBar.setProgress(curPlayPos);

						// Once the service reports the whole file fetched, the buffered part is
						// drawn full length.
						if (PlayService.isFinish) {
							playSeekBar.setSecondaryProgress(playSeekBar.getMax());
						}

						// 一秒后再次更新
						Message newMessage = handler.obtainMessage();
						// Reuses the same Bundle, so the next message is case 0 again; the chain
						// ends only when isOpen or PlayService.isPlay is false or the ids differ.
						newMessage.setData(data);
						handler.sendMessageDelayed(newMessage, 1000);
					}
				}

				break;
			case 1: // 更新缓冲区域进度条
				int cachePos = data.getInt("cachePos");
				// cachePos goes straight in as secondary progress, in the same unit as the max.
				playSeekBar.setSecondaryProgress(cachePos);
				break;

			case 2: // 更新总长度
				Log.i(TAG, "更新总长度");
				int duration = data.getInt("duration");

				playSeekBar.setMax(duration);
				String titleTimeStr = TimeUtil.formatSecondTime(duration);
				// Played and buffered parts are reset to zero because a new duration comes with a
				// newly prepared track.
				playSeekBar.setProgress(0);
				playSeekBar.setSecondaryProgress(0);

				titleTime.setText(titleTimeStr);

				break;
			case 3: // 切换播放按钮
				// The icon changes only if the paused track is the one this page shows.
				if (messageMusic.getId().equals(PlayService.curPlayingMusicData.getId())) {
					showPlayIcon();
				}
				break;
			case 4: // 播放完毕，切换播放按钮，切换播放进度条、lostTime

				if (messageMusic.getId().equals(PlayService.curPlayingMusicData.getId())) {
					showPlayIcon();

				}
				// Unlike the icon, the time label and the bar are reset whatever track finished.
				lostTime.setText(TimeUtil.formatSecondTime(0));
				playSeekBar.setProgress(0);
				break;
			case 5: // 初始化消息，播放页面UI
				Log.i(TAG, "播放页接收到播放器初始化消息");
				// Only the total-time label shows the pending state; the bar stays as it is until
				// case 2 arrives.
				titleTime.setText("初始化中");
				
				break;
			case 6://中断网络
				Log.i(TAG, "还没初始化完就被中断网络");
				// The views exist only once this page has been opened.
				if (isOpen) {
					lostTime.setText(TimeUtil.formatSecondTime(0));
				}
				break;
			}

		}
	};

	/**
	 * Both icon helpers write to the static button, so they act on whichever instance last ran
	 * initView or onStart.
	 */
	private static void showPlayIcon() {
		playAndPauseBtn.setBackgroundResource(R.drawable.button_play_selector);
	}

	private static void showPauseIcon() {
		playAndPauseBtn.setBackgroundResource(R.drawable.button_pause_selector);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The window feature must be requested before setContentView, and initView must bind the
		// views before initData writes into them.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play);
		initWeibo();
		initView();
		initData();
	}

	/**
	 * Kept separate so reShareToWeibo can rebuild the API object by calling it again.
	 */
	private void initWeibo() {
		// 创建微博对象
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(PlayActivity.this, "YOUR_WEIBO_APP_KEY");
	}

	private void showCover(String uri) {
		// The loader puts the image into coverView itself; the callback only keeps the bitmap in
		// coverBmp for share thumbnails and the Weibo image. Failure or cancellation leaves
		// coverBmp as it was.
		ImageLoader.getInstance().displayImage(uri, coverView, DisplayImageOptionsUtil.getItemCoverOptions(), new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				coverBmp = loadedImage;
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	private void showLocationCover(String uri) {

		// Same pattern as showCover, keeping the location image in locationCoverBmp.
		ImageLoader.getInstance().displayImage(uri, locationCover, DisplayImageOptionsUtil.getLocationCoverOptions(), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				locationCoverBmp = loadedImage;

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	// 获取首页保存的第一首歌曲数据
	private void getFristPlayMusic() {
		// The finally block runs whether or not the sleep is interrupted, so the data is read
		// after the one-second wait in either case.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			BBAPIMessageProtoc.MessageDiscoveryFeedPage mdfp = restoreMessageDiscoveryFeedPage(BoomBoxApp.currentCity);
			// A missing or unreadable file gives null, and messageMusic keeps whatever static
			// value it already had; the views are filled only if a song is then known.
			if (mdfp != null) {
				messageMusic = mdfp.getMusic(0);
			}

			if (messageMusic != null) {
				parserMsgMusic();
				setTagData();
			}
		}
	}

	private void initData() {
		// Sources in order: bytes passed by the caller under "messageMusicData", the saved
		// last-played file, or the first song of the current city's discovery data.
		byte[] messageMusicData = getIntent().getByteArrayExtra("messageMusicData");
		if (messageMusicData == null) {
			Log.i(TAG, "直接点击打开播放页");
			if (MessageMusicUtil.isExistFile()) {
				// The file is read off the main thread; parserMsgMusic and setTagData run later in
				// onPostExecute.
				ReadLastPlayMusicDataTask task = new ReadLastPlayMusicDataTask();
				task.execute();
			} else { // 首次启动应用，直接显示首页热门歌曲
				getFristPlayMusic();
			}
		} else {
			try {
				messageMusic = BBAPIMessageProtoc.MessageMusic.parseFrom(messageMusicData);
				parserMsgMusic();
				setTagData();
			} catch (InvalidProtocolBufferException e) {
				// A malformed payload is only logged; messageMusic keeps its previous static value
				// and the views stay unfilled.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 是否显示下载提示图标
	 * 
	 * @param isShow
	 */
	private void isShowDownloadTipIcon(boolean isShow) {
		if (isShow) {
			downloadTipView.setVisibility(View.VISIBLE);
		} else {
			downloadTipView.setVisibility(View.GONE);
		}
	}

	/**
	 * 还原发现页数据
	 * 
	 * @param city
	 *            要从那个城市的文件还原数据
	 */
	private BBAPIMessageProtoc.MessageDiscoveryFeedPage restoreMessageDiscoveryFeedPage(String city) {
		BBAPIMessageProtoc.MessageDiscoveryFeedPage mdfp = null;
		// The file name is the city name plus ".dat"; e.g. city "Paris" reads "Paris.dat".
		// Whatever the reader returns, null included, is passed on.
		String fileName = city + ".dat";
		ReadFileToDiscoveryPageData discoveryPageData = new ReadFileToDiscoveryPageData(fileName);
		mdfp = discoveryPageData.read();

		return mdfp;
	}

	// 标签数据，设置数据到标签UI
	private void setTagData() {
		// One inflated tag view per tag string, each opening a keyword search for its own text;
		// the views are appended to tagLayout in list order.
		List<String> list = MessageMusicUtil.getMusicTagToList(messageMusic);

		for (int i = 0; i < list.size(); i++) {
			TextView tag = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_music_tag, null);
			tag.setText(list.get(i));
			tag.setOnClickListener(new OnClickTagListener(list.get(i)));
			tagLayout.addView(tag);
		}
	}

	// 解析消息音乐数据
	private void parserMsgMusic() {

		String musicNameTemp = messageMusic.getName();

		String musucAuthName = messageMusic.getPublisher();

		String musicCoverUrlTemp = messageMusic.getCover();
		// Image names in the message are relative; the fixed prefix turns them into full addresses
		// for the loader.
		coverUri = "http://www.songhost.example/cover/" + musicCoverUrlTemp;
		showCover(coverUri);

		String locationNameTemp = MessageMusicUtil.getLocationName(messageMusic);
		// A null or empty location name hides both the name and its image, so neither can be
		// clicked.
		if (locationNameTemp == null || locationNameTemp.equals("")) {
			locationName.setVisibility(View.GONE);
			locationCover.setVisibility(View.GONE);
		} else {
			// 设置地点名称和地点图片
			locationName.setText(locationNameTemp);
			String locationCoverUriTemp = MessageMusicUtil.getLocationCoverUri(messageMusic);
			locationCoverUri = "http://www.songhost.example/cover/" + locationCoverUriTemp;
			showLocationCover(locationCoverUri);
		}
		MessageMusicUtil.getMusicTag(messageMusic);

		// 设置音乐名称和作者名称
		musicName.setText(musicNameTemp);
		authName.setText(musucAuthName);

		// Built with the same prefixes the share methods use inline.
		shareUri = "http://www.songhost.example/music/share/" + messageMusic.getUrlShare();
		musicUri = "http://www.songhost.example/music/" + messageMusic.getFile();

		// Publishes the shown song's id to the rest of the app.
		BoomBoxApp.playID = messageMusic.getId();
	}

	/**
	 * Builds the share popup once per instance; the share button shows it later.
	 */
	private void createPopWindow() {
		// 加载分享弹窗界面,实例popupwindow

		LinearLayout popWindowLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.share_popwindows_layout, null);
		ListView shareListView = (ListView) popWindowLayout.findViewById(R.id.play_share_listview);
		Button cencel = (Button) popWindowLayout.findViewById(R.id.play_share_cencelBtn);
		cencel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWindow.dismiss();
			}
		});

		// 微信 - 好友，微信 - 朋友圈，微博有三个选项
		String[] shareContent = { "微信 - 好友", "微信 - 朋友圈", "新浪微博" };

		// The array order fixes what positions 0 to 2 mean in the item click handler below.
		ArrayAdapter<String> shareAdapter = new ArrayAdapter<String>(this, R.layout.item_share, shareContent);
		shareListView.setAdapter(shareAdapter);
		shareWindow = new PopupWindow(popWindowLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		shareWindow.setFocusable(true);

		shareWindow.setAnimationStyle(R.style.shareAnimation);
		popWindowLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Compares the touch's y with the layout's top and dismisses on a release above
				// it; every touch is consumed.
				int height = popWindowLayout.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						shareWindow.dismiss();
					}
				}
				return true;
			}
		});
		shareListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, // 当某个item被点击时的回调函数
					View view, int position, long id) {

				// Positions follow the order of shareContent; any other position does nothing.
				if (position == 0) { // 好友
					shareToFriends();
				} else if (position == 1) { // 朋友圈
					shareTofriendsCircle();
				} else if (position == 2) { // 新浪微博
					shareToWeiBo();
				}

			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// 从当前应用唤起微博并进行分享后，返回到当前应用时，
		// 在此处接收微博客户端返回的数据
		mWeiboShareAPI.handleWeiboResponse(intent, this);

	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Weibo result codes 0, 1 and 2 map to success, cancel and failure toasts; any other code
		// is ignored.
		switch (baseResp.errCode) {
		case 0: // 成功
			Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
			Log.d("debug", "分享成功");
			break;
		case 1: // 取消
			Toast.makeText(mContext, "取消分享", Toast.LENGTH_SHORT).show();
			Log.d("debug", "取消分享");
			break;
		case 2: // 失败
			// The detailed text goes only to the log; the user sees a short failure toast.
			String error = "分享失败" + "Error Message: " + baseResp.errMsg + "Error Code :" + baseResp.errCode;
			Toast.makeText(this, "分享失败!", Toast.LENGTH_SHORT).show();
			Log.d("debug", error);
			break;
		}
	}

	/**
	 * 重新创建微博对象后再次分享
	 */
	private void reShareToWeibo() {
		// After a 100 ms pause the finally block recreates the API object and retries the share,
		// even if the sleep is interrupted.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			initWeibo();
			shareToWeiBo();
		}
	}

	// 分享微博
	private void shareToWeiBo() {
		// Checks run in order: client installed, app registration, API support; only when these
		// pass is the text built and sent.
		boolean result = mWeiboShareAPI.isWeiboAppInstalled();
		if (!result) {
			Log.d("debug", "没有安装微博客户端");
			Toast.makeText(mContext, "没有安装微博客户端.", Toast.LENGTH_SHORT).show();
		} else {
			if (mWeiboShareAPI != null) {
				boolean registered = mWeiboShareAPI.registerApp();
				System.out.println("mWeiboShareAPI.registerApp() ==" + registered);
			}

			boolean isSuportWeibo = mWeiboShareAPI.isWeiboAppSupportAPI();
			if (!isSuportWeibo) {
				Toast.makeText(mContext, "微博版本不支持.", Toast.LENGTH_SHORT).show();
			} else {
				String message = getWeiboShareData();
				sendMsgToWeiBo(message, coverBmp);
			}
		}
	}

	// 发送消息到微博
	public void sendMsgToWeiBo(String text, Bitmap cover) {

		try {
			// checkEnvironment can throw WeiboShareException, which the catch below logs.
			boolean sup = mWeiboShareAPI.checkEnvironment(false);
			if (!sup) {
				Toast.makeText(mContext, "新浪微博客户端出现问题!", Toast.LENGTH_SHORT).show();
			} else {
				WeiboMultiMessage multmess = new WeiboMultiMessage();
				TextObject textobj = new TextObject();
				textobj.text = text;
				multmess.textObject = textobj;

				// The image attached is the coverBmp field, set once the cover has loaded; without
				// it only the text is sent.
				if (coverBmp != null) {
					ImageObject imgobj = new ImageObject();
					imgobj.setImageObject(coverBmp);
					imgobj.setImageObject(coverBmp);
					multmess.imageObject = imgobj;
				}

				SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();

				multRequest.multiMessage = multmess;
				// The current time in milliseconds serves as the request's transaction id.
				multRequest.transaction = String.valueOf(System.currentTimeMillis());
				boolean sent = mWeiboShareAPI.sendRequest(multRequest);

				// The analytics event is recorded whatever sendRequest returned; that result is
				// only logged.
				if (messageMusic != null) {
					setUMengShareToWeiBoData("新浪微博", messageMusic.getName(), messageMusic.getId());
				}
				Log.d("debug", "发送情况:" + sent);
			}
		} catch (WeiboShareException e) {
			Log.e("error", "WeiboShareException -->" + e.getMessage());
			e.printStackTrace();
		}
	}

	// 分享给微信好友
	private void shareToFriends() {
		// The page address goes in as the music URL and the file address as the data URL, with the
		// song name as title and the publisher as description.
		IWXAPI api = BoomBoxApp.getInstance().getWxAPI();
		if (!api.isWXAppInstalled()) {
			Toast.makeText(mContext, "没有安装微信客户端!", Toast.LENGTH_SHORT).show();
		} else {

			// 点击分享弹窗中的微信好友
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = "http://www.songhost.example/music/share/" + messageMusic.getUrlShare();
			music.musicDataUrl = "http://www.songhost.example/music/" + messageMusic.getFile();
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = messageMusic.getName();
			msg.description = messageMusic.getPublisher();

			Bitmap thumb;
			if (coverBmp != null) {
				// The thumbnail is 100 by 100 pixels, scaled from the cover when loaded, otherwise
				// from the logo.
				thumb = Bitmap.createScaledBitmap(coverBmp, 100, 100, true);
			} else {
				Resources r = mContext.getResources();
				Drawable d = r.getDrawable(R.drawable.logo);
				// The logo must be a bitmap drawable for this cast to work. A scaled copy, so that
				// recycling it leaves the logo's own bitmap alone.
				BitmapDrawable db = (BitmapDrawable) d;
				thumb = Bitmap.createScaledBitmap(db.getBitmap(), 100, 100, true);
			}

			// bmpToByteArray recycles the thumb after encoding, so it must not be used afterwards.
			msg.thumbData = bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			// WXSceneSession sends to a single chat, unlike the timeline scene used by
			// shareTofriendsCircle.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			if (messageMusic != null) {
				setUMengShareToWeiXinData("微信", "好友", messageMusic.getName(), messageMusic.getId());
			}
		}
	}

	// 分享给朋友圈
	private void shareTofriendsCircle() {
		IWXAPI api = BoomBoxApp.getInstance().getWxAPI();

		if (!api.isWXAppInstalled()) {
			Toast.makeText(mContext, "没有安装微信客户端!", Toast.LENGTH_SHORT).show();
		} else {

			// This check only shows a warning; the share below is still built and sent.
			if (api.getWXAppSupportAPI() < 0x21020001) {
				Toast.makeText(this, "你的微信版本不支持分享到朋友圈", Toast.LENGTH_LONG).show();
			}

			WXMusicObject music = new WXMusicObject();
			music.musicUrl = "http://www.songhost.example/music/share/" + messageMusic.getUrlShare();
			music.musicDataUrl = "http://www.songhost.example/music/" + messageMusic.getFile();
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = messageMusic.getName();
			msg.description = messageMusic.getPublisher();

			Bitmap thumb;
			if (coverBmp != null) {
				thumb = Bitmap.createScaledBitmap(coverBmp, 100, 100, true);
			} else {
				Resources r = mContext.getResources();
				Drawable d = r.getDrawable(R.drawable.logo);
				BitmapDrawable db = (BitmapDrawable) d;
				thumb = Bitmap.createScaledBitmap(db.getBitmap(), 100, 100, true);
			}

			msg.thumbData = bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			// Same message as shareToFriends, posted to the timeline scene instead.
			req.scene = SendMessageToWX.Req.WXSceneTimeline;

			api.sendReq(req);

			if (messageMusic != null) {
				setUMengShareToWeiXinData("微信", "朋友圈", messageMusic.getName(), messageMusic.getId());
			}
		}

	}

	// 设置分享到微博的数据
	private String getWeiboShareData() {
		String musicName = messageMusic.getName();
		String publisher = messageMusic.getPublisher();
		String shareUiri = "http://www.songhost.example/music/share/" + messageMusic.getUrlShare();
		StringBuilder sb = new StringBuilder();
		// Produces name, publisher and share link joined by " — " with a trailing space; e.g. name
		// A and publisher B give "A — B — " followed by the link and a space.
		sb.append(musicName).append(" — ").append(publisher).append(" — ").append(shareUiri).append(" ");
		Log.d("debug", "message :" + sb.toString());
		return sb.toString();
	}

	// 微信分享数据放入友盟数据库
	private void setUMengShareToWeiXinData(String platformName, String type, String musicName, String musicID) {

		// Recorded under the "分享" event id with platform, share type, song name and id as
		// attributes.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("平台名称", platformName);
		map.put("类型", type);
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);

		MobclickAgent.onEvent(mContext, "分享", map);

	}

	// 微博分享数据放入友盟数据库
	private void setUMengShareToWeiBoData(String platformName, String musicName, String musicID) {

		// Same event id as the WeChat shares, without the type attribute.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("平台名称", platformName);
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);

		MobclickAgent.onEvent(mContext, "分享", map);

	}

	// 下载数据放入友盟数据库
	private void setUMengDownLoadMusicData(String musicName, String musicID) {

		// Recorded under the "下载" event id with song name and id.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);

		MobclickAgent.onEvent(mContext, "下载", map);
	}

	// 播放数据放入友盟数据库
	private void setUMengPlayMusicData(String musicName, String musicID) {

		// Recorded under the "播放" event id with song name and id.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);

		MobclickAgent.onEvent(mContext, "播放", map);
	}

	// 分享到微信的事务ID，设置唯一性
	private String buildTransaction(String type) {
		// A null type gives just the millisecond time; otherwise the type is prefixed, e.g.
		// "music" at time 12345 gives "music12345".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	// 初始化控件
	private void initView() {
		downloadTipView = (ImageView) findViewById(R.id.play_downingTip_imgView);
		ImageButton backBtn = (ImageButton) findViewById(R.id.play_back_imgBtn);
		// The back button's listener gets the context set in onCreate, which runs before this
		// method.
		backBtn.setOnClickListener(new ClickBackListener(mContext));

		playAndPauseBtn = (ImageButton) findViewById(R.id.play_playAndPause_imgBtn);
		downloadBtn = (ImageButton) findViewById(R.id.play_download_imgBtn);
		downList = (ImageButton) findViewById(R.id.play_downList_imgBtn);
		shareBtn = (ImageButton) findViewById(R.id.play_share_imgBtn);
		playSeekBar = (SeekBar) findViewById(R.id.play_playSeekBar_seekBar);

		playSeekBar.setOnSeekBarChangeListener(new SeekProgressListener()); // 拖动进度回调函数，到达拖动进度时开始

		titleTime = (TextView) findViewById(R.id.play_totalTime_textView);// 播放歌曲总时间
		lostTime = (TextView) findViewById(R.id.play_lostTime_textView); // 已经播放时间
		playHint = (TextView) findViewById(R.id.play_playStateText_textView);

		musicName = (TextView) findViewById(R.id.play_musicName_textView); // 音乐名称
		authName = (TextView) findViewById(R.id.play_musicauthName_textView); // 作者名称
		tagLayout = (LinearLayout) findViewById(R.id.play_tagGroup_tagLayout);

		locationName = (TextView) findViewById(R.id.play_locationName_text);
		locationCover = (ImageView) findViewById(R.id.play_locationCover_icon);

		locationName.setOnClickListener(new onClickLocationInfoListener());
		locationCover.setOnClickListener(new onClickLocationInfoListener());

		coverView = (ImageView) findViewById(R.id.play_cover_imgView); // 音乐封面

		// 注册更新播放界面的UI
		Registeredupdateplayseek();
		// Both receivers are registered here and removed only in onDestroy, so they stay active
		// while the activity is stopped.
		registeredShowDownloadTipIconReceiver();

		ViewOnClickListener onClick = new ViewOnClickListener();
		playAndPauseBtn.setOnClickListener(onClick);
		downloadBtn.setOnClickListener(onClick);
		downList.setOnClickListener(onClick);
		shareBtn.setOnClickListener(onClick);

		// Built last; its listeners use the shareWindow field assigned inside it.
		createPopWindow();
	}

	private void showDownLoadTipIcon() {
		// Counts non-null entries not yet finished; e.g. three downloads with one unfinished give
		// 1, which shows the icon. A null list counts as zero and hides it.
		int unfinishDownloadMusicNumber = 0;
		if(DownloadService.downloadMusics != null){
			int size = DownloadService.downloadMusics.size();
			for(int i = 0;i<size;i++){
				DownloadMusic downloadMusic = DownloadService.downloadMusics.get(i);
				if(downloadMusic != null && !downloadMusic.isFinish()){
					unfinishDownloadMusicNumber++;
				}
			}
		}
		if (unfinishDownloadMusicNumber > 0) {
			isShowDownloadTipIcon(true);
		} else {
			isShowDownloadTipIcon(false);
		}
	}
	
	

	@Override
	protected void onDestroy() {
		System.out.println("PlayActivity   --> onDestroy ");
		// Removes the two receivers registered in initView; each helper skips a receiver that was
		// never created.
		unRegisteredShowDownloadTipIconReceiver();
		UnRegisteredupdateplayseek();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recounted on each resume, so the icon reflects downloads that finished while the page
		// was hidden.
		showDownLoadTipIcon();
		// 统计音乐播放页界面
		MobclickAgent.onPageStart("音乐播放页"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		System.out.println("PlayActivity   --> onResume ");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("音乐播放页");
		MobclickAgent.onPause(this);
		System.out.println("PlayActivity   --> onPause ");
	}

	@Override
	protected void onStart() {
		System.out.println("PlayActivity   --> onStart ");
		Log.i(TAG, "onStart");

		// Rebinds the static views to this instance before the flags below let the handler touch
		// them.
		playAndPauseBtn = (ImageButton) findViewById(R.id.play_playAndPause_imgBtn);
		playSeekBar = (SeekBar) findViewById(R.id.play_playSeekBar_seekBar);
		titleTime = (TextView) findViewById(R.id.play_totalTime_textView); // 播放歌曲总时间
		lostTime = (TextView) findViewById(R.id.play_lostTime_textView); // 已经播放时间
		// Both flags are raised before any progress message is sent below, so the first tick
		// passes the isOpen check.
		PlayService.isPlayActivityOpen = true;
		isOpen = true;

		if (messageMusic != null) {
			Log.i(TAG, "onStart：当前播放页音乐数据非空");

			if (PlayService.curPlayingMusicData != null) {
				Log.i(TAG, "onStart：播放服务音乐数据非空");
				Log.i(TAG, "onStart：messageMusic.getId()＝ " + messageMusic.getId());
				Log.i(TAG, "onStart：PlayService.curPlayingMusicData.getId()＝ " + PlayService.curPlayingMusicData.getId());

				// Only a page showing the service's current track mirrors its play state and
				// progress; any other song gets the play icon.
				if (messageMusic.getId().equals(PlayService.curPlayingMusicData.getId())) {

					Log.i(TAG, "播放页打开，并检测到当前页面数据和当前播放音乐相同");

					if (PlayService.isStart) {
						Log.i(TAG, "onStart：当前正在播放");
						showPauseIcon();
					} else {
						Log.i(TAG, "onStart：当前暂停播放");
						showPlayIcon();
					}
					// 跟进播放器是否初始化来判断
					if (playServices.isPlayerInit) {
						Log.i(TAG, "onStart：播放器已经初始化，开始更新进度条");

						// Copies duration, position and cached amount from the service, then
						// starts the once-a-second handler loop that keeps them moving.
						playSeekBar.setMax(playServices.duration);
						playSeekBar.setProgress(playServices.mediaPlayer.getCurrentPosition());
						playSeekBar.setSecondaryProgress(playServices.curCachePosition);
						String titleTimeStr = TimeUtil.formatSecondTime(playServices.duration);
						titleTime.setText(titleTimeStr);
						String currentPositionStr = TimeUtil.formatSecondTime(playServices.mediaPlayer.getCurrentPosition());
						lostTime.setText(currentPositionStr);

						sendUpdatePlayProgressMessage();
					} else {
						// The player is not ready yet; the total-time label waits for the duration
						// message.
						titleTime.setText("初始化中");
					}

				} else {
					showPlayIcon();
				}
			} else {
				showPlayIcon();
			}

		}

		// Called last, after the UI has been synced.
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.println("onStop");
		Log.i(TAG, "onStop");
		// Clearing isOpen ends the handler's progress loop on its next tick.
		PlayService.isPlayActivityOpen = false;
		isOpen = false;
		super.onStop();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	class OnClickTagListener implements View.OnClickListener {

		String mTagStr;

		public OnClickTagListener(String tag) {
			mTagStr = tag;
		}

		@Override
		public void onClick(View v) {
			System.out.println("onClickTagListener --->onClick");
			Intent intent = new Intent();
			// The tag goes to ResultActivity both as plain keyword text and as a serialized
			// MessageTag, along with "msg" 0.
			BBAPIMessageProtoc.MessageTag tag = BBAPIMessageProtoc.MessageTag.newBuilder().setName(mTagStr).build();
			intent.putExtra("msg", 0);
			intent.putExtra("keyword", mTagStr);
			intent.putExtra("tag", tag.toByteArray());

			intent.setClass(mContext, ResultActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Encodes the bitmap as PNG in memory; with needRecycle the bitmap is freed right after
	 * encoding, so callers pass a copy they no longer need.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		// The bytes are taken before close; closing a ByteArrayOutputStream has no effect on them.
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private void registeredShowDownloadTipIconReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Listens for the download-change broadcast that DownLoadTipIconReceiver turns into icon
		// updates.
		intentFilter.addAction("com.renreto.boombox.downLoadChange");
		mDownLoadTipIconReceiver = new DownLoadTipIconReceiver();
		registerReceiver(mDownLoadTipIconReceiver, intentFilter);
	}

	private void unRegisteredShowDownloadTipIconReceiver() {
		if (mDownLoadTipIconReceiver != null) {
			unregisterReceiver(mDownLoadTipIconReceiver);
		}
	}

	private void Registeredupdateplayseek() { // 注册广播接收器 更新播放界面的UI
		IntentFilter filter1 = new IntentFilter();
		// All three progress actions go to one receiver, which branches on the action.
		filter1.addAction(UPDATE_ACTION);
		filter1.addAction(UPDATE_ACTION_ALLSEEK);
		filter1.addAction(UPDATE_ACTION_SECSEEK);
		updateBarreceiver = new UpdatePlaySeekBarReceiver();
		registerReceiver(updateBarreceiver, filter1);
	}

	private void UnRegisteredupdateplayseek() {
		if (updateBarreceiver != null) {
			unregisterReceiver(updateBarreceiver);
		}
	}

	/**
	 * 拖动进度条回调函数
	 */

	class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {

				// Drags past the buffered part are refused; e.g. with curCachePosition 30000 a
				// drag to 29999 returns, while 29998 goes on. The bar keeps showing the dragged
				// thumb.
				if (progress >= playServices.curCachePosition - 1) {
					Log.i(TAG, "拖动进度条超出了缓存");
					return;
				}

				// Seeks only when this page's song is the one loaded in the service.
				if (messageMusic != null && playServices.curPlayingMusicData != null
						&& messageMusic.getId().equals(playServices.curPlayingMusicData.getId())) {// 当前播放页音乐与我正在播放的是同一首音乐
					System.out.println("设置播放的进度");
					if (playServices.mediaPlayer != null) {
						playServices.mediaPlayer.seekTo(progress);
					}
				}

				// Keeps the state the player had before the seek: playing continues, paused stays
				// paused.
				if (playServices.mediaPlayer.isPlaying()) {
					playServices.mediaPlayer.start();
				} else {
					playServices.mediaPlayer.pause();
				}
				// The label follows the dragged position even when no seek was made.
				String currentPositionStr = TimeUtil.formatSecondTime(progress);
				lostTime.setText(currentPositionStr);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// 开始拖动
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// 停止拖动

		}
	}

	/**
	 * 按钮点击
	 * 
	 */
	class ViewOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The download list opens without song data; every other button needs messageMusic.
			if (id == downList.getId()) { // 下载列表
				Intent intentDownloadActivity = new Intent(mContext, DownloadActivity.class);
				startActivity(intentDownloadActivity);
			} else if (messageMusic == null) {
				Toast.makeText(mContext, "没有音乐数据!", Toast.LENGTH_SHORT).show();
				Log.d("debug", "没有音乐数据!");
			} else if (id == downloadBtn.getId()) { // 下载音乐
				// The service gets the song as serialized bytes under "mm" and command 0 under
				// "msg".
				Intent intentDownloadService = new Intent(mContext, DownloadService.class);
				intentDownloadService.putExtra("mm", messageMusic.toByteArray());
				intentDownloadService.putExtra("msg", 0);
				startService(intentDownloadService);
				setUMengDownLoadMusicData(messageMusic.getName(), messageMusic.getId());

			} else if (id == shareBtn.getId()) {// 分享音乐
				// Shown at the bottom of the window; playSeekBar only supplies the window to
				// attach to.
				shareWindow.showAtLocation(playSeekBar, Gravity.BOTTOM, 0, 0);
				System.out.println("on click share  btn");
			} else if (id == playAndPauseBtn.getId()) {// 播放/暂停

				// Play commands carry "msg" 0 and the song bytes, pause carries "msg" 1 only; the
				// icon switches right away, before the service acts.
				if (playServices.curPlayingMusicData != null) {

					Log.i(TAG, "非首次播放");

					if (messageMusic.getId().equals(playServices.curPlayingMusicData.getId())) { // 正在后台线程播放和播放页面音乐的一样
						Log.i(TAG, "正在播放与播放页是同一首音乐");
						// Same song: toggles on the service's isStart state.
						if (playServices.isStart == false) {

							showPauseIcon();
							Log.i(TAG, "播放按钮被点击");
							Intent intentPlay = new Intent(mContext, playServices.class);
							intentPlay.putExtra("msg", 0);
							intentPlay.putExtra("mm", messageMusic.toByteArray());
							startService(intentPlay);
						} else { // 暂停
							showPlayIcon();

							Log.i(TAG, "暂停按钮被点击");
							Intent intentPause1 = new Intent(mContext, playServices.class);
							intentPause1.putExtra("msg", 1);
							startService(intentPause1); // 暂停
						}
					} else {
						// Another track is loaded: this page's song is sent with a play command
						// and logged as a play event.
						Log.i(TAG, "正在播放与播放页不是同一首音乐");
						Log.i(TAG, "播放按钮被点击");
						showPauseIcon();
						Intent intentPlay = new Intent(mContext, playServices.class);
						intentPlay.putExtra("msg", 0);
						intentPlay.putExtra("mm", messageMusic.toByteArray());
						startService(intentPlay);
						setUMengPlayMusicData(messageMusic.getName(), messageMusic.getId());
						System.out.println("友盟数据记录- 播放音乐");
					}

				} else {
					// No track yet: always a play command, also logged as a play event.
					Log.i(TAG, "首次播放");
					showPauseIcon();
					Intent intentPlay = new Intent(mContext, playServices.class);
					intentPlay.putExtra("msg", 0);
					intentPlay.putExtra("mm", messageMusic.toByteArray());
					startService(intentPlay); // 播放

					setUMengPlayMusicData(messageMusic.getName(), messageMusic.getId());
					System.out.println("设置友盟- 播放音乐");
				}
			}

		}
	}

	class DownLoadTipIconReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("debug", "接收下载提示图标消息");
			// A missing extra reads false. True shows the icon at once; false recounts the
			// download list, so the icon stays while any download is still unfinished.
			boolean isShow = intent.getBooleanExtra("showDownloadTipIcon",false);
			if(isShow){
				Log.d("debug", "显示下载提示图标消息");
				isShowDownloadTipIcon(isShow);
			}else{
				Log.d("debug", "隐藏下载提示图标消息");
				showDownLoadTipIcon();
			}
		}
	}

	/**
	 * 接收播放进度广播，更新播放进度条和时间
	 * 
	 */
	public class UpdatePlaySeekBarReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Progress of another track than this page's is not shown here.
			if (messageMusic == null || playServices.curPlayingMusicData == null
					|| !messageMusic.getId().equals(playServices.curPlayingMusicData.getId())) {
				return;
			}
			// The first matching broadcast for this instance syncs duration, position and cache
			// from the service before the action is handled.
			if (isfirestopen) {

				playSeekBar.setMax(playServices.duration);
				playSeekBar.setProgress(playServices.mediaPlayer.getCurrentPosition());
				playSeekBar.setSecondaryProgress(playServices.curCachePosition);
				String titleTimeStr = TimeUtil.formatSecondTime(playServices.duration);

				titleTime.setText(titleTimeStr);
				String currentPositionStr = TimeUtil.formatSecondTime(playServices.mediaPlayer.getCurrentPosition());
				lostTime.setText(currentPositionStr);

				isfirestopen = false;
			}
			// The three actions are checked one after another; an action string can match at most
			// one of them.
			if (action.equals(UPDATE_ACTION)) {
				isUpdateProgress = true;
				int curPlayPos = playServices.mediaPlayer.getCurrentPosition();
				Unitlog.log(TAG, "curPlayPos = " + curPlayPos);
				playServices.lastPlayPos = curPlayPos;
				String currentPositionStr = TimeUtil.formatSecondTime(curPlayPos);
				lostTime.setText(currentPositionStr);
				playSeekBar.setProgress(curPlayPos);
				if (PlayService.isFinish) {
					playSeekBar.setSecondaryProgress(playSeekBar.getMax());
				}
			}
			if (action.equals(UPDATE_ACTION_ALLSEEK)) {
				// A missing extra gives -1 for duration or cachePos, which goes to the bar
				// unchanged.
				int duration = intent.getIntExtra("duration", -1);
				playSeekBar.setMax(duration);
				String titleTimeStr = TimeUtil.formatSecondTime(duration);
				playSeekBar.setProgress(0);
				playSeekBar.setSecondaryProgress(0);
				titleTime.setText(titleTimeStr);
			}
			if (action.equals(UPDATE_ACTION_SECSEEK)) {
				int cachePos = intent.getIntExtra("cachePos", -1);
				playSeekBar.setSecondaryProgress(cachePos);
			}

		}

	}

	/** 
	 * 点击地点信息，跳转到该地点的总结页
	 */
	class onClickLocationInfoListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			System.out.println("onClickLocationInfoListener --->onClick");
			Intent intent = new Intent();

			// Needs a song with at least one location; a failed check shows a toast and opens
			// nothing.
			if (messageMusic == null) {
				Toast.makeText(mContext, "没有音乐数据!", Toast.LENGTH_SHORT).show();
				return;
			} else if (messageMusic.getLocationCount() < 1) {
				Toast.makeText(mContext, "地点数据错误!", Toast.LENGTH_LONG).show();
				return;
			} else {

				// Either branch passes the first location's serialized bytes to SubjectActivity
				// under "data".
				if (messageMusic.getLocation(0).getCity().getName().equals(BoomBoxApp.currentCity) || BoomBoxApp.currentCity.equals("全部")) {

					intent.putExtra("data", messageMusic.getLocation(0).toByteArray());
				} else {
					if (messageMusic.getLocation(0) == null) {
						Toast.makeText(mContext, "地点数据错误!", Toast.LENGTH_LONG).show();
						return;
					}
					intent.putExtra("data", messageMusic.getLocation(0).toByteArray());// 传递第一个地点数据
				}

				intent.setClass(mContext, SubjectActivity.class);
			}

			startActivity(intent);

		}
	}
	
	
	/** 
	 * 执行读取上一次的音乐推送音乐数据
	 */
	private class ReadLastPlayMusicDataTask extends AsyncTask<Void,Integer,Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads the saved song on a worker thread into the static messageMusic; the result
			// tells onPostExecute whether anything was read.
			boolean loaded = false;
			if (MessageMusicUtil.isExistFile()) {
				messageMusic = MessageMusicUtil.readMsgMuisc();
				loaded = true;
			}
			return loaded;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, filling the views and repeating onStart's sync, since
			// onStart may have run while messageMusic was still empty.
			if(result){  //读取到了数据
				parserMsgMusic();
				setTagData();

				// With no track in the service the icon is left unchanged.
				if (PlayService.curPlayingMusicData != null) {
					Log.i(TAG, "ReadLastPlayMusicDataTask：播放服务音乐数据非空");
					if (messageMusic.getId().equals(PlayService.curPlayingMusicData.getId())) {

						if (PlayService.isStart) {
							showPauseIcon();
						} else {
							showPlayIcon();
						}
						// 跟进播放器是否初始化来判断
						if (PlayService.isPlayerInit) {

							playSeekBar.setMax(PlayService.duration);
							playSeekBar.setProgress(PlayService.mediaPlayer.getCurrentPosition());
							playSeekBar.setSecondaryProgress(PlayService.curCachePosition);
							String titleTimeStr = TimeUtil.formatSecondTime(PlayService.duration);

							titleTime.setText(titleTimeStr);
							String currentPositionStr = TimeUtil.formatSecondTime(PlayService.mediaPlayer.getCurrentPosition());
							lostTime.setText(currentPositionStr);

							sendUpdatePlayProgressMessage();
						} else {
							titleTime.setText("初始化中");
						}

					} else {
						showPlayIcon();
					}
				}
			}else{
				// The file check in initData passed but nothing was read this time, so the page
				// stays empty.
				Toast.makeText(mContext, "没有历史数据！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
	
	/** 
	 * 发送更新播放进度条的消息
	 */
	private void sendUpdatePlayProgressMessage(){
		// Only the "msg" value 0 is set; handler case 0 then reposts itself every second while its
		// conditions hold.
		Bundle data = new Bundle();
		data.putInt("msg", 0);
		Message message = new Message();
		message.setData(data);
		handler.sendMessage(message);
	}

}
