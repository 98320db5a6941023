/*
 * Shows the player screen for one track and relays the user's commands to the playback service.
 * The track arrives as a MessageMusic protobuf from the launching intent, from a saved file, or
 * from the cached discovery feed of the current city, and parserMsgMusic and setTagData then fill
 * the title, publisher, cover, location and tag views. Play, pause and switch requests go to
 * playServices as startService intents carrying "msg" and "status" extras, and progress comes back
 * as UPDATE_ACTION* broadcasts that UpdatePlaySeekBarReceiver turns into seek bar and time label
 * updates. While the track plays, each UPDATE_ACTION re-arms the handler, which broadcasts another
 * UPDATE_ACTION a second later, so the refresh loop runs only while the player is playing. State
 * is shared with the service through static playServices fields (mediaPlayer, curmuinfo, isFinish,
 * curCachePosition, duration), and onCreate must run initView before initData because initData
 * writes into the views that initView looks up.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.bean.DownloadMusic;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageDiscoveryFeedPage;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTag;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.DisplayImageOptionsUtil;
import com.renreto.boombox.util.DownloadUtils;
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

public class PlayMusicActivty extends Activity
{
	
	/**
	 * Asks the receiver to refresh the current position. The "current" extra (0) is not read for
	 * this action, because the receiver takes the position from playServices.mediaPlayer.
	 */
	public static final String UPDATE_ACTION = "com.boombox.action.UPDATE_ACTION";
	/**
	 * Carries the track length in "duration". The receiver uses it as the seek bar maximum and the
	 * total time label, and resets both progress bars to 0.
	 */
	public static final String UPDATE_ACTION_ALLSEEK = "com.boombox.action.UPDATE_ACTION_ALLSEEK";
	/**
	 * Carries the buffered position in "cachePos", which becomes the seek bar's secondary
	 * progress.
	 */
	public static final String UPDATE_ACTION_SECSEEK = "com.boombox.action.UPDATE_ACTION_SECSEEK";
	/**
	 * Also sets the secondary progress, but it reads the value from the "current" extra instead of
	 * "cachePos".
	 */
	public static final String UPDATE_ACTION_FULLSEEK = "com.boombox.action.UPDATE_ACTION_FULLSEEK";
	/**
	 * End of playback: the receiver resets the position label and the bar to 0, and it shows the
	 * play icon only when this screen's track is the one that finished.
	 */
	public static final String UPDATE_ACTION_COMPLETION = "com.boombox.action.UPDATE_ACTION_COMPLETION";
	public static String TAG = "PlayMusicActivty";
	
	/**
	 * Static, so it outlives this activity instance. Every share method, the location listener and
	 * the play and download intents read it. initData or getPlayMusic sets it.
	 */
	public static MessageMusic messageMusic;
	private LinearLayout tagLayout;

	private TextView locationName;
	private ImageView  locationCover;
	
	private ImageButton playAndPauseBtn;
	private ImageButton downloadBtn;
	private ImageButton shareBtn;
	private ImageButton downList;

	
	private SeekBar playSeekBar;
	private TextView titleTime;
	private TextView lostTime;
	private TextView playHint; 

	private TextView musicName;
	private TextView authName;
	
 	private ImageView coverView;
 	private ImageView downloadTipView;
	
	/**
	 * View model of the shown track, either built from messageMusic or taken serialized from the
	 * intent. Its id is compared with playServices.curmuinfo to tell whether this screen shows the
	 * track the service is playing.
	 */
	private Musicinfo muinfo;
	private UpdatePlaySeekBarReceiver updateBarreceiver;
	public  Context context;
	/**
	 * Message 0 broadcasts UPDATE_ACTION. The receiver answers with sendEmptyMessageDelayed(0,
	 * 1000) only while the player is playing, so pausing ends the loop until ReSetPlay or the
	 * service sends UPDATE_ACTION again.
	 */
	public  Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
				{
					Intent seekintent = new Intent(PlayMusicActivty.UPDATE_ACTION);
					seekintent.putExtra("current", 0);
					PlayMusicActivty.this.sendBroadcast(seekintent);
					break;
				}
			}
		}
	};
	
	private PopupWindow sharePopWin;
	private DownloadUtils downloadUtils;
	/**
	 * Built in parserMsgMusic by prefixing server paths from muinfo: cover, location cover, share
	 * page and music file.
	 */
	private String musicUri,coverUri,shareUri,locationCoverUri;
	/**
	 * coverBmp stays null until the cover image finishes loading. Until then the WeChat shares use
	 * the logo as thumbnail, and the Weibo share sends text only.
	 */
	private Bitmap  coverBmp,locationCoverBmp;
	/**
	 * Holds the last result of downloadUtils.getMusicPath. A non-null value counts as a local copy
	 * of the track and picks the "status" code or the isFinish flag.
	 */
	private String musicPath = "";
	
	private IWeiboShareAPI  mWeiboShareAPI = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 // Set before initView runs, because initView passes context to ClickBackListener and
		 // DownloadUtils.
		 context = this;
		 
		// Android requires window features to be requested before setContentView; requesting one
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_play);
		// initView also registers the broadcast receiver, so progress broadcasts can arrive as
		// soon as initData has set muinfo.
		initView();
		initData();
		initWeibo();
		
	}

	private void initWeibo()
	{
		// Creates one share API instance per activity. shareToWeiBo registers it with the client
		// each time a share starts.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this,"YOUR_WEIBO_APP_KEY");
	}

	private void createPopWindow()
	{
		// The layout is inflated without a parent because PopupWindow supplies the window it is
		// shown in.
		LinearLayout popWindowLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.share_popwindows_layout, null);
		ListView shareListView = (ListView) popWindowLayout.findViewById(R.id.play_share_listview);
		Button cencel = (Button)  popWindowLayout.findViewById(R.id.play_share_cencelBtn);
		cencel.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				sharePopWin.dismiss();				
			}
		});
		// List positions 0, 1 and 2 map to friends, timeline and Weibo in onItemClick below.
		// Reordering this array requires changing that mapping too.
		String[] shareContent = {"微信 - 好友","微信 - 朋友圈","新浪微博"};
		ArrayAdapter<String>shareAdapter  = new ArrayAdapter<String>(this,R.layout.item_share,shareContent);
		shareListView.setAdapter(shareAdapter);
		
 		// Focusable, so the popup takes key events and touches outside it while shown.
 		sharePopWin = new PopupWindow(popWindowLayout,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT); 
		sharePopWin.setFocusable(true);		
		sharePopWin.setAnimationStyle(R.style.shareAnimation);
		
		
		// 点击弹窗上方的空白区域时关闭弹窗
		popWindowLayout.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Compares the touch's y within the layout with the layout's top offset in its
				// parent. A release above that offset dismisses the popup, and returning true
				// consumes every touch on the layout.
				int height = popWindowLayout.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < height)
					{
						sharePopWin.dismiss();
					}
				}
				
				return true;
			}
		});
		shareListView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id)
			{
				if (position==0)
				{
					shareToFriends();
					
				}else if (position ==1)
				{
					shareTofriendsCircle();
				}else if (position==2)
				{
					
					shareToWeiBo();
				}
				
			}
		});
	}
	
    private void shareToWeiBo()
    {
		// Order of checks: client installed, then app registration, then API support, and only
		// then is the message built and sent.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			Log.d("debug", "没有安装微博客户端");
			Toast.makeText(context, "没有安装微博客户端.", Toast.LENGTH_SHORT).show();
		} else {
			if (mWeiboShareAPI != null) {
				// The registration result is only printed; sharing continues either way.
				boolean registered = mWeiboShareAPI.registerApp();
				System.out.println("mWeiboShareAPI.registerApp() ==" + registered);
			}
			boolean isSupportWeibo = mWeiboShareAPI.isWeiboAppSupportAPI();
			if (!isSupportWeibo) {
				Toast.makeText(context, "微博版本不支持.", Toast.LENGTH_SHORT).show();
			} else {// 分享文字和图片
				
				sendMsgToWeiBo(getWeiboShareData(), coverBmp);
			}
		}	
	}
	/**
	 * Builds a multi-message with the text and, when the cover has loaded, an image taken from the
	 * coverBmp field. It then sends the message with the current time in milliseconds as its
	 * transaction id.
	 */
	public void sendMsgToWeiBo(String message,Bitmap cover) 
	{
		 try
		 {
			 
		        // A false result stops with a toast before anything is built. A
		        // WeiboShareException thrown anywhere in this block lands in the catch below and
		        // is only logged.
		        boolean result = mWeiboShareAPI.checkEnvironment(false);  
		       if(!result){
		    	   Toast.makeText(context, "新浪微博客户端出现问题!", Toast.LENGTH_SHORT).show();
		          return;   
		   }  
		       // 初始化发送到微博的消息对象
		       
		       WeiboMultiMessage multmess = new WeiboMultiMessage();
		        //文本对象

		       TextObject textobj = new TextObject();
		       textobj.text = message;
		       multmess.textObject = textobj;
		       
		       //图片对象
		       if (coverBmp!=null) 
		       {
		    	   ImageObject imgobj = new ImageObject(); 
			       imgobj.setImageObject(coverBmp);
				   imgobj.setImageObject(coverBmp);
			       multmess.imageObject = imgobj;
		       }
	   
		       // 初始化发送到微博的请求

		        SendMultiMessageToWeiboRequest multRequest = new SendMultiMessageToWeiboRequest();
		       multRequest.multiMessage = multmess;
		         multRequest.transaction = String.valueOf(System.currentTimeMillis());

	   
		       // 发送请求消息到微博，唤起微博分享界面

	     
		        boolean sent = mWeiboShareAPI.sendRequest(multRequest);
				// The analytics event is recorded once sendRequest returns, whatever its result.
				if (messageMusic!=null)
				{
					setUMengShareToWeiBoData("新浪微博", messageMusic.getName(), messageMusic.getId());
				}
			     Log.d("debug", "发送情况:" +sent);
		 }
		 catch (WeiboShareException e)
		 {
			 Log.e("error", "WeiboShareException -->"+e.getMessage());
			e.printStackTrace();
		}
    }

    /**
     * Sends the track to a WeChat chat as a music object: the share page URL, the direct file URL,
     * the name as title, the publisher as description and a 100x100 PNG thumbnail.
     */
    private void shareToFriends()
	{
		IWXAPI api = BoomBoxApp.getInstance().getWxAPI();
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "没有安装微信客户端!", Toast.LENGTH_SHORT).show();
		}else {
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = "http://www.tunes.example/music/share/" + messageMusic.getUrlShare();
			music.musicDataUrl = "http://www.tunes.example/music/" + messageMusic.getFile();
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = messageMusic.getName();
			msg.description = messageMusic.getPublisher();
			Bitmap thumb;
			// A cover is used once it has loaded; before that, the thumbnail comes from the logo
			// drawable.
			if (coverBmp!=null)
			{
				thumb = Bitmap.createScaledBitmap(coverBmp,100,100, true);
				
			}else
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.logo);
				BitmapDrawable db = (BitmapDrawable)drawable;
				// A scaled copy: bmpToByteArray recycles the thumbnail, and the logo's own bitmap
				// is shared by every drawing of it.
				thumb = Bitmap.createScaledBitmap(db.getBitmap(), 100, 100, true);
			}
			
			// With needRecycle true, the thumbnail is recycled right after its PNG bytes are taken
			// and must not be used again.
			msg.thumbData = bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// For example, a current time of 1234 ms gives the transaction "music1234".
			req.transaction = buildTransaction("music");
			req.message = msg;
			// WXSceneSession targets a single chat; shareTofriendsCircle uses WXSceneTimeline for
			// the same message.
			req.scene =  SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			
			if (messageMusic!=null)
			{
				setUMengShareToWeiXinData("微信", "好友", messageMusic.getName(), messageMusic.getId());
			}
			
		}
	}
	
	/**
	 * Same message as shareToFriends, but sent to the timeline scene after a client version check.
	 */
	private void shareTofriendsCircle()
	{
		IWXAPI api = BoomBoxApp.getInstance().getWxAPI();
		if (!api.isWXAppInstalled()) {
			Toast.makeText(context, "没有安装微信客户端!", Toast.LENGTH_SHORT).show();
		}else {
			int wxSdkVersion = api.getWXAppSupportAPI();
			// 支持分享到朋友圈的最低微信版本
			if (wxSdkVersion < 0x21020001) {
				Toast.makeText(this,"你的微信版本不支持分享到朋友圈", Toast.LENGTH_LONG).show();
				
			}
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = "http://www.tunes.example/music/share/" + messageMusic.getUrlShare();
			music.musicDataUrl = "http://www.tunes.example/music/" + messageMusic.getFile();
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = messageMusic.getName();
			msg.description = messageMusic.getPublisher();
			
			Bitmap thumb;
			if (coverBmp!=null)
			{
				thumb = Bitmap.createScaledBitmap(coverBmp,100,100, true);
				
			}else
			{
				Drawable drawable = context.getResources().getDrawable(R.drawable.logo);
				BitmapDrawable db = (BitmapDrawable)drawable;
				thumb = Bitmap.createScaledBitmap(db.getBitmap(), 100, 100, true);
			}
			msg.thumbData = bmpToByteArray(thumb, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			req.scene =  SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
			
			if (messageMusic!=null)
			{
				setUMengShareToWeiXinData("微信", "朋友圈", messageMusic.getName(), messageMusic.getId());
			}
			
		}
	}

	/**
	 * Joins name, publisher and share URL with " — " and a trailing space. For example, "Song",
	 * "Band" and share path "abc" give "Song — Band — " + base + "abc ".
	 */
	private String getWeiboShareData()
	{
		String musicName = messageMusic.getName();
		String publisher = messageMusic.getPublisher();
		String shareUiri = "http://www.tunes.example/music/share/" + messageMusic.getUrlShare();
		StringBuilder sb = new StringBuilder();
		sb.append(musicName).append(" — ").append(publisher).append(" — ").append(shareUiri).append(" ");
		Log.d("debug", "message :" +sb.toString());
		return sb.toString();
	}

	/**
	 * Compresses to PNG into memory and copies out the bytes. The quality value 100 has no effect
	 * for the lossless PNG format.
	 */
	private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(CompressFormat.PNG, 100, output);
		// Recycling after compress is possible because the pixels are already encoded in the
		// stream.
		if (needRecycle) {
			bmp.recycle();
		}
		
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	private String buildTransaction(final String type) {
		// A null type gives just the time in milliseconds; otherwise the type is prefixed.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Looks up the views, attaches the listeners, registers the progress receiver, and builds the
	 * share popup and DownloadUtils. Every field that initData, onResume and the receiver use is
	 * set here.
	 */
	public void initView()
	{
		
		downloadTipView = (ImageView) findViewById(R.id.play_downingTip_imgView);
		ImageButton backBtn = (ImageButton) findViewById(R.id.play_back_imgBtn);
		backBtn.setOnClickListener(new ClickBackListener(context));
		playAndPauseBtn = (ImageButton) this.findViewById(R.id.play_playAndPause_imgBtn);
        
		downloadBtn = (ImageButton) this.findViewById(R.id.play_download_imgBtn);
		
		downList = (ImageButton) findViewById(R.id.play_downList_imgBtn);
		
		shareBtn = (ImageButton) this.findViewById(R.id.play_share_imgBtn);
		playSeekBar = (SeekBar) findViewById(R.id.play_playSeekBar_seekBar);
		playSeekBar.setOnSeekBarChangeListener(new SeekProgressListener());
		titleTime = (TextView) findViewById(R.id.play_totalTime_textView);
		lostTime = (TextView) findViewById(R.id.play_lostTime_textView);
		playHint = (TextView) findViewById(R.id.play_playStateText_textView);
		musicName = (TextView) findViewById(R.id.play_musicName_textView);
		authName = (TextView) findViewById(R.id.play_musicauthName_textView);
		tagLayout = (LinearLayout) findViewById(R.id.play_tagGroup_tagLayout);
		locationName = (TextView) findViewById(R.id.play_locationName_text);
		locationCover = (ImageView) findViewById(R.id.play_locationCover_icon);
		// Both the location name and its icon open the same SubjectActivity flow.
		locationName.setOnClickListener(new onClickLocationInfoListener());
		locationCover.setOnClickListener(new onClickLocationInfoListener());
		coverView = (ImageView) findViewById(R.id.play_cover_imgView);
		
		// The receiver stays registered from here until onDestroy, so broadcasts also update the
		// views while the activity is stopped.
		Registeredupdateplayseek();
		
		ViewOnClickListener onClick = new ViewOnClickListener();
		
		playAndPauseBtn.setOnClickListener(onClick);
		downloadBtn.setOnClickListener(onClick);
		downList.setOnClickListener(onClick);
		shareBtn.setOnClickListener(onClick);
		createPopWindow();
		downloadUtils = new DownloadUtils(context);
		
		
	}

	/**
	 * No "messageMusicData" extra means the screen was opened directly. The saved track file is
	 * then used when it exists, and otherwise the first track of the current city's cached feed.
	 * With the extra, the bytes are parsed and muinfo comes from the "musicinfo" extra.
	 */
	public void initData()
	{
		
		Intent it = getIntent();
		byte[] messageMusicData = it.getByteArrayExtra("messageMusicData");
		if (messageMusicData == null)
		{
			Log.i(TAG, "直接点击打开播放页");
			if (MessageMusicUtil.isExistFile())
			{
				messageMusic = MessageMusicUtil.readMsgMuisc();
				muinfo = new Musicinfo(messageMusic);
				parserMsgMusic();
				setTagData();
			}else
			{
				getPlayMusic();
			}
		} else
		{

			try
			{
				// If parsing fails, the exception is only printed, and messageMusic keeps the
				// value the static field already held.
				messageMusic = MessageMusic.parseFrom(messageMusicData);
			} catch (InvalidProtocolBufferException e1)
			{
				e1.printStackTrace();
			}

			if (it != null)
			{
				// muinfo is taken from a separate serializable extra, not derived from
				// messageMusic, so the caller must put both for the same track.
				muinfo = (Musicinfo) it.getSerializableExtra("musicinfo");
				parserMsgMusic();
				setTagData();
			}
		}
		
	}
	
	/**
	 * Requires a non-null muinfo and the views from initView. It also publishes the track id in
	 * BoomBoxApp.playID as soon as the track is shown, before any playback.
	 */
	private void parserMsgMusic()
	{
		String musicNameTemp = muinfo.getMuisicName();
		String musucAuthName = muinfo.getpublisher();;
		String musicCoverUrlTemp = muinfo.getMuiscCover();
		coverUri = "http://www.tunes.example/cover/" + musicCoverUrlTemp;
		showCover(coverUri);
		String locationNameTemp = muinfo.MusiclocationName;
		// The location row is shown only for a non-null, non-empty name; otherwise both location
		// views are hidden.
		if (locationNameTemp!=null&&!locationNameTemp.equals(""))
		{
			locationName.setText(locationNameTemp);
			String locationCoverUriTemp = muinfo.Musilocationcover;
			locationCoverUri = "http://www.tunes.example/cover/" + locationCoverUriTemp;
			showLocationCover(locationCoverUri);
		}else
		{
			locationName.setVisibility(View.GONE);
			locationCover.setVisibility(View.GONE);
		}
		muinfo.getMuiscTag();
		musicName.setText(musicNameTemp);
		authName.setText(musucAuthName);
		shareUri = "http://www.tunes.example/music/share/" + muinfo.MusicShareurl;
		musicUri = "http://www.tunes.example/music/" + muinfo.Musicfile;
		BoomBoxApp.playID = muinfo.getMuiscId();

	}
	
	/**
	 * Adds one inflated tag view per entry of muinfo.MusicTaglist, each with a listener that keeps
	 * its own tag text. An empty list adds nothing, and the views are appended, never cleared.
	 */
	private void setTagData()
	{
		List<String>  list = muinfo.MusicTaglist;
		for (int i=0;i<list.size();i++)
		{
			TextView tag = (TextView) LayoutInflater.from(context).inflate(R.layout.item_music_tag, null);
			tag.setText(list.get(i));
			tag.setOnClickListener(new OnClickTagListener(list.get(i)));
			tagLayout.addView(tag);
		}
		
	}


	/**
	 * Marks the player screen as open for the service and refreshes the download tip. It
	 * resynchronises the controls only when both the service and this screen have a track.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		playServices.isPlayActivityOpen = true;
		
		showDownLoadTipIcon();
		
		MobclickAgent.onPageStart("音乐播放页");
		MobclickAgent.onResume(this);
		if (playServices.curmuinfo!=null&&muinfo!=null)
		{
			ReSetPlay();	
		}	
	}


	

	@Override
	protected void onStop()
	{
		System.out.println("onStop");
		Log.i(TAG, "onStop");
		super.onStop();
		// Cleared in onStop, so the flag is true only between onResume and onStop.
		playServices.isPlayActivityOpen = false;
	}
	
	@Override
	protected void onDestroy()
	{
		
		// Pairs with the registration in initView.
		UnRegisteredupdateplayseek();
		super.onDestroy();
		
	}

	/**
	 * Resynchronises the controls with the service after the screen comes back. A different track
	 * gets the play icon. For the same track, the icon follows the player state, and when it is
	 * playing, the bar, both time labels and the refresh loop are restored.
	 */
	private void ReSetPlay()
	{
		if (playServices.curmuinfo != null)
		{
			Unitlog.log(TAG, "onResume：当前播放页音乐数据非空");
			if (muinfo.getMuiscId().equals(playServices.curmuinfo.Musicid))
			{
				if (playServices.mediaPlayer.isPlaying())
				{
					Unitlog.log(TAG, "当前正在播放");
					showPauseIcon();
				} else
				{
					Unitlog.log(TAG, "当前暂停播放");
					showPlayIcon();

				}

				if (playServices.mediaPlayer != null)
				{
					if (playServices.mediaPlayer.isPlaying())
					{
							// isFinish is true when a local file exists for the playing track. The
							// seek listener then allows any position, and the receiver fills the
							// secondary progress to the maximum.
							musicPath = downloadUtils.getMusicPath(playServices.curmuinfo.getMuiscId());
							if (musicPath!=null)
							{
								playServices.isFinish = true;
							}else
							{
								playServices.isFinish = false;
							}
						
							Unitlog.log(TAG, "播放器已经初始化，开始更新进度条");
							
							playSeekBar.setMax(playServices.duration);
							playSeekBar.setProgress(playServices.mediaPlayer.getCurrentPosition());
							playSeekBar.setSecondaryProgress(playServices.curCachePosition);
							String titleTimeStr = TimeUtil.formatSecondTime(playServices.duration);
							titleTime.setText(titleTimeStr);
							String currentPositionStr = TimeUtil.formatSecondTime(playServices.mediaPlayer.getCurrentPosition());
							lostTime.setText(currentPositionStr);

							
							// Restarts the one-second refresh loop through the receiver.
							Intent seekintent = new Intent(PlayMusicActivty.UPDATE_ACTION);
							seekintent.putExtra("current", 0);
							PlayMusicActivty.this.sendBroadcast(seekintent);
							
						
					} else
					{
						// Same track but not playing: only the total time label changes, to the
						// initialising text.
						titleTime.setText("初始化中");
					}
				}
			} else
			{
				showPlayIcon();
			}
		} else
		{
			showPlayIcon();
		}
	}

	/** 
	  * 有未完成的下载时显示下载提示图标
	  */
	private void showDownLoadTipIcon()
	{	
		// Counts the non-null, unfinished entries of DownloadService.downloadMusics. For example,
		// three entries with one finished and one null give 1, which shows the tip; a null list
		// gives 0 and hides it.
		int unfinishDownloadMusicNumber = 0;
		if (DownloadService.downloadMusics!=null)
		{
			int size = DownloadService.downloadMusics.size();
			for (int j=0;j<size;j++)
			{
				DownloadMusic downloadMusic = DownloadService.downloadMusics.get(j);
				if (downloadMusic !=null)
				{
					if (!downloadMusic.isFinish())
					{					
						unfinishDownloadMusicNumber++;
					}
				}
			}
		}
		
		if (unfinishDownloadMusicNumber>0)
		{
			isShowDownloadTipIcon(true);
		}else
		{
			isShowDownloadTipIcon(false);
		}
	}
	
	private void isShowDownloadTipIcon(boolean isShow)
	{
		if (isShow)
		{
			downloadTipView.setVisibility(View.VISIBLE);
			
		}else
		{
			downloadTipView.setVisibility(View.GONE);
		}
	}

	private void showCover(String uri)
	{
		
		// On success, the loaded bitmap is kept in coverBmp for the shares. A failed or cancelled
		// load leaves coverBmp unchanged.
		ImageLoader.getInstance().displayImage(uri, coverView, DisplayImageOptionsUtil.getItemCoverOptions(),new ImageLoadingListener()
		{
			
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				
			}
			
			@Override
			public void onLoadingComplete(String url, View view, Bitmap loadedImage)
			{
				
				coverBmp = loadedImage;
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				
			}
		});
	}
	
	private void showLocationCover(String uri)
	{
		
		// Same pattern as showCover for the location icon, storing the result in locationCoverBmp.
		ImageLoader.getInstance().displayImage(uri, locationCover, DisplayImageOptionsUtil.getLocationCoverOptions(),new ImageLoadingListener()
		{
			
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				
			}
			
			@Override
			public void onLoadingComplete(String url, View view, Bitmap loadedImage)
			{
				
				locationCoverBmp = loadedImage;
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				
			}
		});
	}
	
	private void showPlayIcon()
	{
		// The play icon means the track is paused or not started; showPauseIcon is used while it
		// plays.
		playAndPauseBtn.setBackgroundResource(R.drawable.button_play_selector);
	}

	private void showPauseIcon()
	{
		playAndPauseBtn.setBackgroundResource(R.drawable.button_pause_selector);
	}
	
	/**
	 * Blocks the calling thread for one second, and then, through finally, always tries the cached
	 * feed of BoomBoxApp.currentCity. When no feed is found, muinfo stays null and the views stay
	 * unfilled.
	 */
	private void getPlayMusic()
	{
		try
		{
			Thread.sleep(1000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}finally
		{
			MessageDiscoveryFeedPage  mdfp = restoreMessageDiscoveryFeedPage(BoomBoxApp.currentCity);
			if (mdfp!=null)
			{
				// Only the first track of the feed is shown.
				messageMusic = mdfp.getMusic(0);
				muinfo = new Musicinfo(messageMusic);
			}
			if (muinfo!=null)
			{
				parserMsgMusic();
				setTagData();
			}			

		}
	}
	
	/**
	 * Opens ResultActivity for one tag. The intent carries "msg" 0, the tag text as "keyword" and
	 * a MessageTag protobuf with only its name set.
	 */
	class OnClickTagListener implements OnClickListener
	{
		String  mTagStr;
		public OnClickTagListener(String tag)
		{
			mTagStr = tag;
		}
		
		@Override
		public void onClick(View v)
		{
			System.out.println("onClickTagListener --->onClick");
			Intent it = new Intent();
			MessageTag tag = MessageTag.newBuilder().setName(mTagStr).build();
			it.putExtra("msg", 0);
			it.putExtra("keyword", mTagStr);
			it.putExtra("tag", tag.toByteArray());
			
			it.setClass(context,ResultActivity.class);
			startActivity(it);
		}
		
	}
	
	/**
	 * Opens SubjectActivity with the first location's protobuf bytes as "data". A missing track or
	 * an empty location list gives a toast instead.
	 */
	class onClickLocationInfoListener implements OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			Intent it = new Intent();
			if (null==messageMusic)
			{
				Toast.makeText(context, "没有音乐数据!", Toast.LENGTH_SHORT).show();
			}else if (messageMusic.getLocationCount()<1)
			{
					Toast.makeText(context,"地点数据错误!", Toast.LENGTH_LONG).show();
			}else
			{
				// Both branches put the same first location in "data"; the else branch runs one
				// more check before it.
				if (messageMusic.getLocation(0).getCity().getName().equals(BoomBoxApp.currentCity)||BoomBoxApp.currentCity.equals("全部"))
				{
					it.putExtra("data", messageMusic.getLocation(0).toByteArray());

				}else
				{
					if (messageMusic.getLocation(0)==null)
					{
						Toast.makeText(context,"地点数据错误!", Toast.LENGTH_LONG).show();
						return; 
					}
					it.putExtra("data", messageMusic.getLocation(0).toByteArray());
				}
				it.setClass(context, SubjectActivity.class);
				startActivity(it);
			}
		}

	}
	
	/**
	 * Only drags by the user act; the progress set by the receiver is ignored here.
	 */
	class SeekProgressListener implements OnSeekBarChangeListener
	{

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
		{
			
			// For example, with curCachePosition 30000, a drag to 29998 is accepted and one to
			// 29999 is rejected, unless isFinish allows the whole track.
			if (fromUser)
			{
				// 只允许拖动到已缓存的范围内
				if (playServices.isFinish||progress<playServices.curCachePosition-1)
				{
					
					// The seek is applied only when this screen shows the track the service is
					// playing.
					if (muinfo != null&& playServices.curmuinfo != null)
					{
						if (muinfo.getMuiscId().equals(playServices.curmuinfo.getMuiscId()))
						{
							System.out.println("设置播放的进度");
							if (playServices.mediaPlayer!=null)
							{
								playServices.mediaPlayer.seekTo(progress);
							}
						}
					}
						
					// After the seek, the player's current state is applied again: start when
					// playing, pause otherwise.
					if(playServices.mediaPlayer.isPlaying())
					{
							playServices.mediaPlayer.start();
					}else
					{
						playServices.mediaPlayer.pause();
					}
						
				
					String  currentPositionStr = TimeUtil.formatSecondTime(progress);
					lostTime.setText(currentPositionStr);
				}else 
					Log.i(TAG, "拖动进度条超出了缓存") ;	

			}
			
			
		}
	
	}
	
	/**
	 * Receives the five UPDATE_ACTION* broadcasts registered in Registeredupdateplayseek and
	 * updates the bar and the time labels. The actions are checked one after another, not as
	 * exclusive branches.
	 */
	public class UpdatePlaySeekBarReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			
			
			if (action.equals(UPDATE_ACTION))
			{
				
				// Position updates apply only when this screen shows the playing track.
				// lastPlayPos is stored in the service state on each tick.
				if (muinfo!=null&&muinfo.getMuiscId().equals(playServices.curmuinfo.getMuiscId()))
				{
					if (playServices.mediaPlayer.isPlaying())
					{
						int curPlayPos = playServices.mediaPlayer.getCurrentPosition();
						playServices.lastPlayPos = curPlayPos;
						String currentPositionStr = TimeUtil.formatSecondTime(curPlayPos);
						lostTime.setText(currentPositionStr);
						if (playServices.isFinish)
						{
							playSeekBar.setMax(playServices.mediaPlayer.getDuration());
							TimeUtil.formatSecondTime(playServices.mediaPlayer.getDuration());
							playSeekBar.setSecondaryProgress(playSeekBar.getMax());
							playSeekBar.setProgress(curPlayPos);
						}else
						{	
							playSeekBar.setProgress(curPlayPos);
						}
						// 每秒刷新一次进度
						handler.sendEmptyMessageDelayed(0, 1000);
					}				
				}	
			}
			if (action.equals(UPDATE_ACTION_ALLSEEK))
			{
				
				// A missing extra gives -1, which becomes the seek bar maximum.
				int duration = intent.getIntExtra("duration", -1);
				playSeekBar.setMax(duration);
				String  titleTimeStr = TimeUtil.formatSecondTime(duration);
				playSeekBar.setProgress(0);			
				playSeekBar.setSecondaryProgress(0);
				titleTime.setText(titleTimeStr);
			}
			
			if (action.equals(UPDATE_ACTION_SECSEEK))
			{
				int cachePos = intent.getIntExtra("cachePos", -1);
				
				playSeekBar.setSecondaryProgress(cachePos);	
				
			}
			if (action.equals(UPDATE_ACTION_FULLSEEK))
			{
				
				int cachePos = intent.getIntExtra("current", -1);
				playSeekBar.setSecondaryProgress(cachePos);	
		
				
			}
			if (action.equals(UPDATE_ACTION_COMPLETION))
			{
				// The position is reset even for another track; only the icon depends on the ids
				// matching.
				if (muinfo.getMuiscId().equals(playServices.curmuinfo.getMuiscId()))
				{
					showPlayIcon();
				}
				lostTime.setText(TimeUtil.formatSecondTime(0));
				
				playSeekBar.setProgress(0);	
				
			}
			

		}

	}

	
	/**
	 * Registers one receiver for all five actions. It must run before any broadcast that the
	 * screen should show.
	 */
	private void Registeredupdateplayseek()
	{
		IntentFilter infilter = new IntentFilter();
		
		IntentFilter it = new IntentFilter();
		it.addAction(UPDATE_ACTION);
		it.addAction(UPDATE_ACTION_ALLSEEK);
		it.addAction(UPDATE_ACTION_SECSEEK);
		it.addAction(UPDATE_ACTION_FULLSEEK);
		it.addAction(UPDATE_ACTION_COMPLETION);
		updateBarreceiver = new UpdatePlaySeekBarReceiver();
		this.registerReceiver(updateBarreceiver, it);
	}
	
	private void UnRegisteredupdateplayseek()
	{
		   // The null check protects against initView having failed before the receiver was
		   // created.
		   if (updateBarreceiver != null)
	        {
	            unregisterReceiver(updateBarreceiver);
	        }
	}

	/**
	 * Reads the feed saved as "<city>.dat", for example "全部.dat" for the city "全部". It returns
	 * whatever ReadFileToDiscoveryPageData.read gives, possibly null.
	 */
	private MessageDiscoveryFeedPage restoreMessageDiscoveryFeedPage(String city )
	{
		String fileName = city + ".dat";
		MessageDiscoveryFeedPage mdfp;
		ReadFileToDiscoveryPageData discoveryPageData = new ReadFileToDiscoveryPageData(fileName);
		mdfp = discoveryPageData.read();
		return mdfp;
	}
	
	class  ViewOnClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			// Dispatches the play, download, download-list and share buttons.
			int id = v.getId();
			switch (id)
			{
			case R.id.play_playAndPause_imgBtn:
			{
				// No player yet: the first play request gets status 0 when a local path exists and
				// 1 otherwise, along with the Musicinfo and the protobuf bytes.
				if (playServices.mediaPlayer==null)
				{
					musicPath = downloadUtils.getMusicPath(muinfo.getMuiscId());
					Unitlog.log(TAG, "首次播放");
					// The icon is switched before the service has acted on the request.
					showPauseIcon();
					Intent intentPlay = new Intent(context,playServices.class);
					intentPlay.putExtra("msg", 0);
					intentPlay.putExtra("mm", muinfo);
					intentPlay.putExtra("messageMusicData", messageMusic.toByteArray());
			
					if (musicPath!=null)
					{
						intentPlay.putExtra("status", 0);
					}else
					{
						intentPlay.putExtra("status", 1);
					}
					startService(intentPlay);
					setUMengPlayMusicData(muinfo.Musicname, muinfo.getMuiscId());
					System.out.println("设置友盟- 播放音乐");
				}else
				{
					if (playServices.mediaPlayer.isPlaying())
					{
						// Playing the same track: only a "msg" 1 pause request is sent.
						if (playServices.curmuinfo.Musicid.equals(muinfo.Musicid))
						{
							showPlayIcon();
							Log.i(TAG, "暂停按钮被点击");
							Intent intentPause = new Intent(context,playServices.class);
							intentPause.putExtra("msg", 1);
							startService(intentPause);
						}else
						{	
							musicPath = downloadUtils.getMusicPath(muinfo.getMuiscId());
							showPauseIcon();
							Log.i(TAG, "切换新的歌曲");
							Intent intentPlay = new Intent(context,playServices.class);
							intentPlay.putExtra("msg",0);
							intentPlay.putExtra("mm", muinfo);
							intentPlay.putExtra("messageMusicData", messageMusic.toByteArray());

							// Playing another track: the switch uses status 3 with a local file
							// and 4 without.
							if (musicPath!=null)
							{
								intentPlay.putExtra("status", 3);
							}else
							{
								intentPlay.putExtra("status", 4);
							}
							startService(intentPlay);
						}
					}else
					{
						if (playServices.curmuinfo!=null)
						{
							if (playServices.curmuinfo.Musicid.equals(muinfo.Musicid))
							{
								showPauseIcon();
								Log.i(TAG, "播放按钮被点击,从暂停恢复播放");
								Intent intentPlay = new Intent(context,playServices.class);
								intentPlay.putExtra("msg",0);
								intentPlay.putExtra("mm", muinfo);
								// Paused on the same track: the resume request uses status 2 and
								// carries no protobuf bytes.
								intentPlay.putExtra("status", 2);
								startService(intentPlay);
							}else 
							{										
								musicPath = downloadUtils.getMusicPath(muinfo.getMuiscId());
								showPauseIcon();
								Intent intentPlay = new Intent(context,playServices.class);
								intentPlay.putExtra("msg",0);
								intentPlay.putExtra("mm", muinfo);
								intentPlay.putExtra("messageMusicData", messageMusic.toByteArray());

								if (musicPath!=null)
								{
									intentPlay.putExtra("status", 0);
								}else
								{
									intentPlay.putExtra("status", 1);
								}
								startService(intentPlay);
								setUMengPlayMusicData(muinfo.Musicname, muinfo.getMuiscId());
								System.out.println("设置友盟- 播放音乐");
							}
						}else
						{	
							// Player exists but has no current track: same request as a first
							// play, status 0 or 1.
							musicPath = downloadUtils.getMusicPath(muinfo.getMuiscId());
							showPauseIcon();
							Intent intentPlay = new Intent(context,playServices.class);
							intentPlay.putExtra("msg",0);
							intentPlay.putExtra("mm", muinfo);
							intentPlay.putExtra("messageMusicData", messageMusic.toByteArray());

							if (musicPath!=null)
							{
								intentPlay.putExtra("status", 0);
							}else
							{
								intentPlay.putExtra("status", 1);
							}
							startService(intentPlay);
							setUMengPlayMusicData(muinfo.Musicname, muinfo.getMuiscId());
							System.out.println("设置友盟- 播放音乐");
						}
					}
				}
			}
				break;
			case R.id.play_download_imgBtn:
			{
				Intent intentDownloadService = new Intent(context, DownloadService.class);
				// Here "mm" holds the protobuf bytes, while the play intents put the Musicinfo
				// object under "mm".
				intentDownloadService.putExtra("mm", messageMusic.toByteArray());
				intentDownloadService.putExtra("msg",0);
				
				startService(intentDownloadService);
				setUMengDownLoadMusicData(muinfo.Musicname, muinfo.getMuiscId());
			}
				break;
			case R.id.play_downList_imgBtn:
				
				Intent intentDownloadActivity = new Intent(context, DownloadActivity.class);
	
				startActivity(intentDownloadActivity);
				break;

			case R.id.play_share_imgBtn:				
				
				// Anchored to the seek bar only to reach its window; the popup appears at the
				// bottom of the screen.
				sharePopWin.showAtLocation(playSeekBar, Gravity.BOTTOM, 0, 0);
				

				break;
				
			default:
				break;
			}
		}
		
	}
	
	
	/** 
	  * 分享到微信好友和朋友圈的友盟统计事件
	  */
	private void setUMengShareToWeiXinData(String platformName,String type,String musicName,String musicID)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("平台名称", platformName);
		map.put("类型", type);
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);
		// WeChat and Weibo shares report the same "分享" event, told apart by the platform value;
		// only the WeChat event has the "类型" key.
		MobclickAgent.onEvent(context, "分享", map);
	}
	
	private void setUMengShareToWeiBoData(String platformName, String musicName, String musicID)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("平台名称", platformName);
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);
		// Same event id as the WeChat share, without a type entry.
		MobclickAgent.onEvent(context, "分享", map);
		
	}
	
	/** 
	  * 添加下载音乐的友盟统计事件
	  */
	
	private void setUMengDownLoadMusicData(String musicName,String musicID)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);
		// Recorded when the download request is started, not when the download finishes.
		MobclickAgent.onEvent(context, "下载", map);
	}

	/** 
	  * 添加播放音乐的友盟统计事件
	  */
	
	private void setUMengPlayMusicData(String musicName,String musicID)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);
		// Recorded for first plays and new-track plays from a paused state; switching tracks while
		// playing and resuming do not record it.
		MobclickAgent.onEvent(context, "播放", map);
		
	}

}
