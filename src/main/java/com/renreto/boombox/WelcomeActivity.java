/*
 * Shows a welcome screen that waits for a city name by broadcast, then fetches a discovery feed
 * page for that city on a worker thread. It shows up to five of the page's songs as round cover
 * buttons and plays the first one through playServices. Data passes from CityChangeReceiver to
 * GetNearbyMusicsRunnable, which stores the page in disPage and posts handler message 0. That
 * handler loads the covers; once every cover is counted it posts message 1, which fades the
 * buttons in, and the end of the last button's fade starts playback. Clicks pause or resume the
 * song in the big slot (slot 0), or swap a small button into that slot with two translate
 * animations, and whichever animation finishes second starts the new song. A button's index, its
 * listener id and its song's index in disPage are the same number, while positionCode tracks which
 * slot the button currently sits in.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.custom.WelcomeImageButton;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.DownloadUtils;
import com.renreto.boombox.util.MeasureUtil;
import com.renreto.boombox.util.WriteDiscoveryPageDataToFileThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description：欢迎页面
 */
public class WelcomeActivity extends Activity {

	private String TAG = "WelcomeActivity";

	/**
	 * Used as the Context inside the inner listener and receiver classes.
	 */
	private Activity activity = this;
	
	/**接收城市名称变化广播*/
	private CityChangeReceiver mCityChangeReceiver = null;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private NetWorkChangeReceiver mNetWChangeReceiver = null;
	
	/**
	 * Static, so it is shared by every instance of this page. It is set true in onCreate and by
	 * NetWorkChangeReceiver, and nothing shown here sets it back to false.
	 */
	public static boolean isNetWorkConnection = false;
	
	/**
	 * Filled from the "curcity" extra of the city broadcast and read by the fetch thread as the
	 * request's city name. It stays null until that broadcast arrives.
	 */
	private String currentLocatedCity = null;

	
	
	/**获取附近音乐的线程*/
	private Thread getNearbyMusicTheard = null;
	
	////////////////中转站///////////////////
	/**页面，用来获取相关音乐信息*/
	private BBAPIMessageProtoc.MessageDiscoveryFeedPage disPage;
	
	/**要显示的View的个数*/
	private int viewNumber;
	
	////////////////5个ImageButton部分///////////////////
	/**大boom和左下小boom*/
	private WelcomeImageButton ibtnMusic1;
	/**上方的小boom*/
	private WelcomeImageButton ibtnMusic2;
	/**右上的小boom*/
	private WelcomeImageButton ibtnMusic3;
	/**中间的小boom*/
	private WelcomeImageButton ibtnMusic4;
	/**右下的小boom*/
	private WelcomeImageButton ibtnMusic5;
	
	/**
	 * Indexed by button id 0–4, in the same order as the songs in disPage, so
	 * imageButtons.get(currentPlaying) is the button of the playing song.
	 */
	private List<WelcomeImageButton> imageButtons = new ArrayList<WelcomeImageButton>();
	
	/**
	 * Fade-in animations, indexed like imageButtons. Each animation's listener knows its index, so
	 * the one belonging to the last visible button can start playback.
	 */
	private List<Animation> animations = new ArrayList<Animation>();
	
	/**取消按钮*/
	private ImageButton ibtnCancel;
	
	/**点击imagebutton后对两个动画进行计数*/
	private int switchAnimationFlag;
	
	/**当前点击的button*/
	private WelcomeImageButton curClickButton = null;
	
	/**当前播放位置的button*/
	private WelcomeImageButton curPlayingButton = null;
	
	/**播放音乐的position.若没有播放就为-1*/
	private int currentPlaying = -1;
	
	/**音乐切换时先保存前一个音乐的位置*/
	private int lastPlaying = -1;
	
	//////////////5个ImaveView部分///////////
	/**小鸭子图片*/
	private ImageView ivDuck;
	
	/**小西装图片*/
	private ImageView ivSuit;
	
	////////////切换View时两个View之间的位置差/////////
	/**横向距离，单位像素*/
	private int distanceX1;
	/**
	 * distanceXk and distanceYk (k = 1..4) are the fixed pixel offsets between slot k and slot 0.
	 * A swap only ever exchanges slot 0 with one other slot, so these offsets stay valid after any
	 * number of swaps.
	 */
	private int distanceX2;
	private int distanceX3;
	private int distanceX4;
	
	/**竖直距离，单位像素*/
	private int distanceY1;
	private int distanceY2;
	private int distanceY3;
	private int distanceY4;
	

	/**地点文本*/
	private TextView tvWelcomeLocation;
	/**音乐信息地点文本*/
	private TextView tvWelcomePlayingLocation;
	
	/**
	 * Location name of the song that was clicked last or fetched first. Handler message 2 writes
	 * it to the playing-location text.
	 */
	private String curPlayingLocationName;
	
	/**第一个music的地点*/
	private BBAPIMessageProtoc.MessageLocation firtMmLocation;
	
	//////////////////动画部分///////////////////////
	
	/**Drawable动画,小动物*/
	private AnimationDrawable duckAnimationDrawable;
	
	/**Drawable动画，小西装*/
	private AnimationDrawable suitAnimationDrawable;
	
	/**播放时的动画*/
	private Animation playingAnimation;

	
	//ImageLoader
	private DisplayImageOptions options;

	/**同步的List数量，用来标识是否获取齐所有图片*/
	private int totalLoadingImageCount;
	
	
	
	/**
	 * Builds the page, registers both receivers and wires the five buttons. No data is fetched
	 * here; the fetch waits for the city broadcast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		//判断是否网络连接
		if(NetWork.hasNetWorkConnection(this)){
			// Setting the flag before registering the receiver means a connectivity broadcast
			// delivered right after registration shows no toast when a network was already up.
			isNetWorkConnection = true;
		}
		
		//初始化数据之前先注册广播
		registerNetWorkChangeReceiver();
		// The city broadcast is the only trigger for the fetch, so this receiver has to be in
		// place before any location result can arrive.
		registerCityChangeReceiver();
		
		//设置第一次登陆SharedPreferences
		SharedPreferences preferences = getSharedPreferences("first", MODE_PRIVATE);
		// Every onCreate stores isFirst = false in the "first" preferences; commit writes
		// synchronously.
		SharedPreferences.Editor editor = preferences.edit();
		//存入数据
		editor.putBoolean("isFirst", false);
		//提交修改
		editor.commit();
		
		//取消按钮
		ibtnCancel = (ImageButton) findViewById(R.id.ibtn_cancel);
		
		// Finishing after starting HomePageActivity removes this page from the back stack.
		ibtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(activity, HomePageActivity.class);
				WelcomeActivity.this.startActivity(intent);
				activity.finish();
				
			}
		});
		
		//文本部分
        tvWelcomeLocation = (TextView) findViewById(R.id.tv_welcome_location);
        tvWelcomeLocation.setText("正在定位");
        
        //距离设置
        distanceX1 = MeasureUtil.dip2px(activity, 100);
		// Values are dp converted to pixels for this screen's density, so the swap offsets scale
		// with the device.
		distanceY1 = MeasureUtil.dip2px(activity, 60);
		distanceX2 = MeasureUtil.dip2px(activity, 80);
		distanceY2 = MeasureUtil.dip2px(activity, 80);
		distanceX3 = MeasureUtil.dip2px(activity, 80);
		distanceY3 = MeasureUtil.dip2px(activity, 70);
		distanceX4 = MeasureUtil.dip2px(activity, 90);
		distanceY4 = MeasureUtil.dip2px(activity, 80);
		
		tvWelcomePlayingLocation = (TextView) findViewById(R.id.tv_welcome_playing_location);
		
		// RGB_565 uses half the memory of ARGB_8888. A corner radius of 500 px makes any cover up
		// to 1000 px square fully round.
		options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(500))
			.build();

		// The listener id 0 and the list index 0 both stand for the first song in disPage; the
		// same pairing holds for each button below.
		ibtnMusic1 = (WelcomeImageButton) findViewById(R.id.ibtn_music1);
		ibtnMusic1.setOnClickListener(new ImageButtonOnClickListener(0));
		imageButtons.add(ibtnMusic1);
		
		ibtnMusic2 = (WelcomeImageButton) findViewById(R.id.ibtn_music2);
		ibtnMusic2.setOnClickListener(new ImageButtonOnClickListener(1));
		imageButtons.add(ibtnMusic2);
		
		ibtnMusic3 = (WelcomeImageButton) findViewById(R.id.ibtn_music3);
		ibtnMusic3.setOnClickListener(new ImageButtonOnClickListener(2));
		imageButtons.add(ibtnMusic3);
		
		ibtnMusic4 = (WelcomeImageButton) findViewById(R.id.ibtn_music4);
		ibtnMusic4.setOnClickListener(new ImageButtonOnClickListener(3));
		imageButtons.add(ibtnMusic4);
		
		ibtnMusic5 = (WelcomeImageButton) findViewById(R.id.ibtn_music5);
		ibtnMusic5.setOnClickListener(new ImageButtonOnClickListener(4));
		imageButtons.add(ibtnMusic5);
		
		// Each button k starts in slot k, so button 0 begins in the big slot.
		ibtnMusic1.setPositionCode(0);
		ibtnMusic2.setPositionCode(1);
		ibtnMusic3.setPositionCode(2);
		ibtnMusic4.setPositionCode(3);
		ibtnMusic5.setPositionCode(4);
		
		ivSuit = (ImageView) findViewById(R.id.iv_suit);
		// These are animation-list drawables, which initAnimations later casts to
		// AnimationDrawable, so this must run before initAnimations.
		ivSuit.setImageResource(R.anim.welcome_suit);
		
		ivDuck = (ImageView) findViewById(R.id.iv_duck);
		ivDuck.setImageResource(R.anim.welcome_duck);
		
		initSize();
		initAnimations();

	}
		
	/**
	 * Resizes the suit and duck images to 60% of half the screen height, scaled up by density,
	 * keeping each image's aspect ratio from its layout params.
	 */
	public void initSize(){
		
		
		//获取两张图片的布局参数
		ViewGroup.LayoutParams ivSuitParams = ivSuit.getLayoutParams();  
		ViewGroup.LayoutParams ivDuckParams = ivDuck.getLayoutParams(); 
				
		int ivSuitHeight = ivSuitParams.height;
		int ivSuitWidth  = ivSuitParams.width;
		int ivDuckHeight = ivDuckParams.height;
		int ivDuckWidth  = ivDuckParams.width;
				
		MeasureUtil measure = new MeasureUtil(activity);

		//得到屏幕的密度
		double density = measure.getDensity();
		
		double height = measure.getHeight(); 
		double width  = measure.getWidth();
		double wid;
		// multiple is the density divided by 160. Each full 0.5 of it adds 5% to scale: a multiple
		// of 2.0 runs the loop at 2.0, 1.5, 1.0 and 0.5, giving scale 1.2; a multiple of 0.4 never
		// enters the loop, leaving 1.0.
		double multiple = density / 160;
		float scale = 1;
		//密度每高出0.5倍，图片放大5%
		for(wid = multiple;wid >= 0.5; wid -= 0.5){
			scale = scale + 0.05F;
		}
				
		//小西装图片更改尺寸
		double ivSuitProportion = (double)ivSuitWidth/ivSuitHeight; 
		// Example: a screen height of 1280 with scale 1.2 gives 640 × 0.6 × 1.2 = 460.8, truncated
		// to 460 px.
		ivSuitHeight   = (int) ((height/2)*0.6*scale);
		ivSuitWidth    = (int) (ivSuitHeight*ivSuitProportion);   
		ivSuitParams.height = ivSuitHeight;
		ivSuitParams.width  = ivSuitWidth;
		ivSuit.setLayoutParams(ivSuitParams);
				
		//小鸭子图片更改尺寸
		double ivDuckProportion = (double)ivDuckWidth/ivDuckHeight;
		ivDuckHeight         = (int) ((height/2)*0.6*scale);
		ivDuckWidth          = (int) (ivDuckHeight*ivDuckProportion); 
		ivDuckParams.height  = ivDuckHeight;
		ivDuckParams.width   = ivDuckWidth;
		ivDuck.setLayoutParams(ivDuckParams);
	}
		
	/**
	 * Reacts to connectivity changes. It shows a toast only while the page has not yet seen a
	 * network, and asks for a new location once a network is present.
	 */
	class NetWorkChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			
			ConnectivityManager connectMgr =(ConnectivityManager)WelcomeActivity.this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
			// Wi-Fi is checked first, so when both networks are available only the Wi-Fi toast
			// appears.
			if(!isNetWorkConnection){
						
				if (wifiNetInfo != null && wifiNetInfo.isAvailable()) {
					Toast.makeText(activity, "已连接WIFI网络.",
							Toast.LENGTH_SHORT).show();
				}else{
					if (mobNetInfo != null && mobNetInfo.isAvailable()) {
						Toast.makeText(activity, "已连接手机网络.",
								Toast.LENGTH_SHORT).show();
					} 
				} 
			}
			// BoomBoxApp is asked for a new location on every broadcast that finds a connection,
			// not just the first.
			if(NetWork.hasNetWorkConnection(activity)){
				//重新启动定位服务
				BoomBoxApp.getInstance().requestLocation();
				isNetWorkConnection = true;
			}
			
		}
			
	}
	
	/**
	 * 注册城市信息改变广播接收器
	 */
	public void registerCityChangeReceiver(){
		
		IntentFilter cityChangeIF = new IntentFilter();
		// Only this action string is listened for, so the sender must use exactly the same one.
		cityChangeIF.addAction("us.bestapp.boombox.city");
		mCityChangeReceiver = new CityChangeReceiver();
		
		registerReceiver(mCityChangeReceiver, cityChangeIF);
	}
	
	/**
	 * 注册网络信息改变广播接收器
	 */
	public void registerNetWorkChangeReceiver(){
		
		IntentFilter netWorkChangeIF = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetWChangeReceiver = new NetWorkChangeReceiver();
		
		registerReceiver(mNetWChangeReceiver, netWorkChangeIF);
	}
	
	/**
	 * 取消注册网络信息变化接收器
	 */
	public void unRegisterNetWorkChangeReceiver(){
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. Catching it lets onDestroy finish.
		try {
			if (mNetWChangeReceiver != null)
				unregisterReceiver(mNetWChangeReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 取消注册城市信息变化接收器
	 */
	public void unRegisterCityChangeReceiver(){
		try {
			if (mCityChangeReceiver != null)
				unregisterReceiver(mCityChangeReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		//判断是否网络连接
		if(!NetWork.hasNetWorkConnection(this)){
			NetWork.showNetworkConnectionPrompt(this);
			tvWelcomeLocation.setText("无法定位");
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with onPageEnd and onPause in onPause, so the analytics page time covers only the
		// resumed period.
		MobclickAgent.onPageStart("欢迎页");
		MobclickAgent.onResume(this);

	}
	
	/**
	 * Starts a fetch thread without the null check that CityChangeReceiver applies before starting
	 * one.
	 */
	private void initData(){
		
		getNearbyMusicTheard = new Thread(new GetNearbyMusicsRunnable());
		getNearbyMusicTheard.start();
		
	}
	
	/**
	 * Runs on a worker thread and does a blocking feed request. It hands results to the UI thread
	 * only through handler message 0.
	 */
	private class GetNearbyMusicsRunnable implements Runnable{

		@Override
		public void run() {
			
			Log.i(TAG, currentLocatedCity);
			
			BBAPIMessageProtoc.Pagination pag = BBAPIMessageProtoc.Pagination.newBuilder()
					.setItemDate("0").build();
			BBAPIMessageProtoc.MessageDiscoveryFeedPageGet get = BBAPIMessageProtoc.MessageDiscoveryFeedPageGet
					.newBuilder().setCityName(currentLocatedCity).setPagination(pag).build();
			disPage = new BBApi().getDiscoveryFeedPageByCity(get);
			
			// A null page or one with no songs leaves the screen unchanged: no message is posted
			// and nothing is saved.
			if(disPage != null && disPage.getMusicCount() > 0){
				//首先判断disPage的大小
				if(disPage.getMusicCount() >= 5){
					viewNumber = 5;
				}else{
					viewNumber = disPage.getMusicCount();
				}
				
				BBAPIMessageProtoc.MessageMusic firtMm = disPage.getMusic(0);
				// The first song must have at least one location; otherwise get(0) throws on this
				// thread.
				firtMmLocation = firtMm.getLocationList().get(0);
				
				//更新UI
				handler.sendEmptyMessage(0);
				//保存数据
				saveData(disPage);
			}
			
		}
		
	}
	
	
	/**
	 * 监听城市变化广播
	 * 
	 */
	private class CityChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every city broadcast updates the location label, but only the first one that finds a
			// network starts a fetch.
			Log.i(TAG, "CityActivityReceiver");
			currentLocatedCity = intent.getStringExtra("curcity");	
			tvWelcomeLocation.setText(currentLocatedCity);
			
			//初始化数据
			//定位显示在欢迎页，加载数据在有网络的情况下进行
			if(NetWork.hasNetWorkConnection(activity)){
				// The thread field is never reset, so each activity fetches at most once.
				if (getNearbyMusicTheard  == null) {
					getNearbyMusicTheard = new Thread(
							new GetNearbyMusicsRunnable());
					getNearbyMusicTheard.start();
				}
			}

		}
	}
		
	@Override
	protected void onPause() {
		
		super.onPause();
		
		MobclickAgent.onPageEnd("欢迎页");
		MobclickAgent.onPause(this);
	}
		
	@Override
	protected void onStop() {
		
		super.onStop();
	}
		
	@Override
	protected void onDestroy() {
		// The receivers registered in onCreate stay until here, so a city that arrives while the
		// page is stopped is still received.
		unRegisterNetWorkChangeReceiver();
		unRegisterCityChangeReceiver();
		super.onDestroy();
	}
	
	/**
     * 初始化动画
     */
    private void initAnimations(){
    	
    	//目标的四个按钮和中间浮现的按钮使用渐变动画
    	Animation animation = AnimationUtils.loadAnimation(activity, R.anim.welcome_alpha_first); 
    	animation.setAnimationListener(new ImageButtonAnimationListener(0));
        animations.add(animation);
        
        animation = AnimationUtils.loadAnimation(activity, R.anim.welcome_alpha_second); 
        animation.setAnimationListener(new ImageButtonAnimationListener(1));
        animations.add(animation);
        
        animation = AnimationUtils.loadAnimation(activity, R.anim.welcome_alpha_third); 
        animation.setAnimationListener(new ImageButtonAnimationListener(2));
        animations.add(animation);
        
        animation = AnimationUtils.loadAnimation(activity, R.anim.welcome_alpha_fourth); 
        animation.setAnimationListener(new ImageButtonAnimationListener(3));
        animations.add(animation);
        
        animation = AnimationUtils.loadAnimation(activity, R.anim.welcome_alpha_fifth); 
        animation.setAnimationListener(new ImageButtonAnimationListener(4));
        animations.add(animation);
        
        playingAnimation = AnimationUtils.loadAnimation(activity, R.anim.welcome_playing);
        
        //从当前的图片上获取动画
        suitAnimationDrawable = (AnimationDrawable) ivSuit.getDrawable();
        duckAnimationDrawable = (AnimationDrawable) ivDuck.getDrawable();
        
    }
    
	/**
	 * 保存更新日期
	 * @param dateCreation
	 */
	private void saveDateCreation(String dateCreation) {

		// The key is BoomBoxApp.currentCity, not the city name the request was sent with, and the
		// value is the first song's creation date as a string.
		SharedPreferences sp = getSharedPreferences("com.renreto.boombox.discovery.dateCreation",		    	
		    		MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		//存入所有数据
		editor.putString(BoomBoxApp.currentCity, dateCreation);
		//提交修改
		editor.commit();
		
	}
	
	/**
	 * 保存
	 * @param mdfp
	 */
	private void saveData(BBAPIMessageProtoc.MessageDiscoveryFeedPage mdfp) {

		// The page is written to "<BoomBoxApp.currentCity>.dat" on its own thread, so this call
		// does not wait for the file.
		new Thread(new WriteDiscoveryPageDataToFileThread(mdfp, BoomBoxApp.currentCity + ".dat")).start();
		
		//保存更新日期
		String dateCreation;
		// The date is stored only when there are at least two songs; a page with exactly one song
		// saves the file but no date.
		if(mdfp.getMusicCount() > 1){
			dateCreation = "" + mdfp.getMusic(0).getDateCreation();
			saveDateCreation(dateCreation);
		}

		
	}
	
	/**
	 * 开始切换动画
	 * @param distanceX
	 * @param distanceY
	 * @param buttonId
	 * @param positionCode
	 */
	public void startSwitchAnimation(final int distanceX, final int distanceY, 
			final int buttonId, int positionCode){
		
		// Swaps curClickButton into slot 0 and curPlayingButton into the clicked button's slot.
		// The caller must set both buttons first, and distanceX/Y must be slot positionCode's
		// offset, signed for that slot.
		Log.i(TAG, "点击的按钮Id = " + buttonId);
		//按下的按钮移动动画
		TranslateAnimation clickButtonAnimation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, -distanceX,
				TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, distanceY);
		// The clicked button moves by (-distanceX, +distanceY) and the playing button by the
		// opposite, so they trade places. Example for slot 2: the caller passes (distanceX2,
		// -distanceY2), so the clicked button goes 80 dp left and 80 dp up, and the other goes 80
		// dp right and 80 dp down.
		clickButtonAnimation.setInterpolator(new OvershootInterpolator());
		clickButtonAnimation.setDuration(1000);
		// fillAfter keeps the button drawn at the end point until onAnimationEnd moves its real
		// bounds there.
		clickButtonAnimation.setFillAfter(true);
		clickButtonAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				Log.i(TAG, "点击按钮完成动画");
				
				//更改坐标，使按钮停在动画结束的位置
				int left = curClickButton.getLeft() - distanceX;
				int top = curClickButton.getTop() + distanceY;
				
				int width = curClickButton.getWidth();
				int height = curClickButton.getHeight();
				
				curClickButton.clearAnimation();
				curClickButton.layout(left, top, left + width, top + height);
				
				// The two end listeners each add one, and whichever finishes second runs the
				// identical finish block, so the finish work happens exactly once per swap.
				switchAnimationFlag++;
				if(switchAnimationFlag == 2){
					Log.i(TAG, "点击按钮先完成交换动画");
					//此时两个都做完，那么将确定current和last
					
					setAllWelcomeIamgeButtonClickable();
					// curClickButton now sits in slot 0, so the playing pulse moves to it.
					curClickButton.startAnimation(playingAnimation);
					suitAnimationDrawable.stop();
					ivSuit.setVisibility(View.INVISIBLE);
					ivDuck.setVisibility(View.VISIBLE);
					duckAnimationDrawable.start();
										
					//启动playServices
					startPlayServices(currentPlaying, 3);
				}
				
				
				
			}
			
		});
		
		//在播放位置的移动动画
		TranslateAnimation playingButtonAnimation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, distanceX,
				TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, -distanceY);
		playingButtonAnimation.setInterpolator(new OvershootInterpolator());
		playingButtonAnimation.setDuration(1000);
		playingButtonAnimation.setFillAfter(true);
		playingButtonAnimation.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation){}

			@Override
			public void onAnimationEnd(Animation animation) {
				
				Log.i(TAG, "在播放位置的按钮完成动画");
				
				// The mirror of the clicked button's move, applied with the opposite signs.
				int left = curPlayingButton.getLeft() + distanceX;
				int top = curPlayingButton.getTop() - distanceY;
				
				int width = curPlayingButton.getWidth();
				int height = curPlayingButton.getHeight();
				
				curPlayingButton.clearAnimation();
				curPlayingButton.layout(left, top, left + width, top + height);
		
				switchAnimationFlag++;
				if(switchAnimationFlag == 2){
					Log.i(TAG, "在播放位置的按钮先完成交换动画");
					
					//此时两个都做完，那么将确定current和last
					//将按钮特效转换
					
					setAllWelcomeIamgeButtonClickable();
					curClickButton.startAnimation(playingAnimation);
					suitAnimationDrawable.stop();
					ivSuit.setVisibility(View.INVISIBLE);
					ivDuck.setVisibility(View.VISIBLE);
					duckAnimationDrawable.start();
					
					//启动playServices
					startPlayServices(currentPlaying, 3);
				}
				
				
				
			}
			
		});
		
		//动画开始，动画编号确定
		//动画开始时设置按钮为不可点击
		//设置按钮特效即在动画结束时
		switchAnimationFlag = 0;
		
		//设置哪个为当前播放，应该在动画即将开始的时候设置
		curPlayingButton.setPositionCode(positionCode);
		curClickButton.setPositionCode(0);
		
		//获取哪个点被点击了
		currentPlaying = buttonId;
		Log.i(TAG, "开始动画前currentPlaying = " + currentPlaying);
		
		//点击某个ImageButton后，所有的其它ImageButton都将设置成不可点击的，切换动画完成后再全部设置为可点击的
		
		curClickButton.clearAnimation();
		curPlayingButton.clearAnimation();
		
		// With clicks disabled, a second click cannot start an overlapping swap while
		// switchAnimationFlag is still counting.
		setAllWelcomeIamgeButtonUnClickable();
		
		curClickButton.startAnimation(clickButtonAnimation);
		curPlayingButton.startAnimation(playingButtonAnimation);
		
	}
	
	/**
	 * 让 playServices 播放第 index 首音乐：status 0 为开始播放，3 为切换歌曲，2 为从暂停恢复；
	 * 未下载完的音乐改用边缓存边播放的 1 与 4
	 */
	private void startPlayServices(int index, int status) {
		// The song is always sent with msg 0; status decides how playServices plays it.
		BBAPIMessageProtoc.MessageMusic mm = disPage.getMusic(index);
		Intent intentPlay = new Intent(activity, playServices.class);
		intentPlay.putExtra("msg", 0);
		intentPlay.putExtra("mm", new Musicinfo(mm));
		intentPlay.putExtra("messageMusicData", mm.toByteArray());
		// Without a local file, 0 becomes 1 and 3 becomes 4. A resume (2) is never changed.
		if (status != 2 && new DownloadUtils(activity).getMusicPath(mm.getId()) == null) {
			status++;
		}
		intentPlay.putExtra("status", status);
		startService(intentPlay);
	}
	
	/*********************界面内部类-动画监听*************************/
	
	private class ImageButtonAnimationListener implements Animation.AnimationListener{

		private int position;
		
		public ImageButtonAnimationListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			// Only the listener of the last visible button acts. With 3 songs, viewNumber is 3 and
			// the listener with position 2 starts playback.
			if(viewNumber == (position + 1)){
				//此时是最后一个动画加载完成，可以启动动画
				//大boom位置初始化
				ibtnMusic1.startAnimation(playingAnimation);
				ibtnMusic1.setPositionCode(0);
				currentPlaying = 0;
				setAllWelcomeIamgeButtonClickable();
				
				//启动动画
				duckAnimationDrawable.start();
				
				//启动playServices
				startPlayServices(currentPlaying, 0);
			}
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
	}
	
	/*********************界面内部类-ImageButton点击事件*************************/
	
	private class ImageButtonOnClickListener implements View.OnClickListener{

		private int buttonId;
		
		public ImageButtonOnClickListener(int buttonId) {
			this.buttonId = buttonId;
		}
		
		@Override
		public void onClick(View v) {

			// Each song must have at least one location, or getLocation(0) throws.
			BBAPIMessageProtoc.MessageMusic mm = disPage.getMusic(buttonId);
			Log.i(TAG, "地点名称：" + mm.getLocation(0).getName());

			curPlayingLocationName = mm.getLocation(0).getName();
			tvWelcomePlayingLocation.setText(curPlayingLocationName);
			
			WelcomeImageButton clickButton = (WelcomeImageButton) v;
			curClickButton = clickButton;

			Log.i(TAG, "按钮" + buttonId + "被点击！");
			
			// There are three cases: clicking the playing song pauses it; clicking while paused
			// resumes or swaps; clicking while another song plays swaps.
			if(currentPlaying == buttonId){
				//点击的是已经播放的音乐，停止播放
				clickButton.clearAnimation();
				// lastPlaying remembers the paused song, so a later click can find the button that
				// still sits in slot 0.
				lastPlaying = currentPlaying;
				currentPlaying = -1;
				
				//停止动画，换成Suit
				duckAnimationDrawable.stop();
				ivDuck.setVisibility(View.INVISIBLE);
				ivSuit.setVisibility(View.VISIBLE);
				suitAnimationDrawable.start();
				
				//暂停播放
				Intent intentPause = new Intent(activity, playServices.class);
				intentPause.putExtra("msg", 1);
				startService(intentPause);
				
			}else{
				//点击后变换位置
				if(currentPlaying == -1){
					//暂停后再次点击
					int positionCode = clickButton.getPositionCode();
					// Slot 0 while paused can only hold the paused song's button, so this branch
					// resumes that song.
					if(positionCode == 0){
						//恢复上次播放
						clickButton.startAnimation(playingAnimation);
						
						suitAnimationDrawable.stop();
						ivSuit.setVisibility(View.INVISIBLE);
						ivDuck.setVisibility(View.VISIBLE);
						duckAnimationDrawable.start(); 
						
						//继续播放
						startPlayServices(lastPlaying, 2);
						
						//恢复currenPlaying和lastPlaying
						currentPlaying = lastPlaying;
						lastPlaying = -1;
						
					}else{
						//正常切换
						//获取当前播放位置的按钮
						clickButton.clearAnimation();
						
						// While paused, the button in slot 0 is the one at lastPlaying.
						WelcomeImageButton playingButton = imageButtons.get(lastPlaying);
						curPlayingButton = playingButton;
						//切换前将lastPlaying复位
						lastPlaying = -1;
						
						// Slot 0 is handled above, so only slots 1–4 reach this switch. Each slot
						// passes its own offset pair with the signs for its direction.
						switch (positionCode) {
						
						case 1:
							startSwitchAnimation(distanceX1, distanceY1, buttonId, 1);
							break;
	
						case 2:
							startSwitchAnimation(distanceX2, -distanceY2, buttonId, 2);
							break;
	
						case 3:
							startSwitchAnimation(-distanceX3, -distanceY3, buttonId, 3);
							break;
	
						case 4:
							startSwitchAnimation(-distanceX4, distanceY4, buttonId, 4);
							break;

						default:
							break;
						}
					}
				}else{
					//获取点击的按钮的PositionCode
					Log.i(TAG, "已有音乐在播放位置，交换");
					//已有音乐在播放位置，切换
					int positionCode = clickButton.getPositionCode();
					
					//不论点击的是哪个，都要交换
					WelcomeImageButton playingButton = imageButtons.get(currentPlaying);
					curPlayingButton = playingButton;

					Log.i(TAG, "进入设置动画前currentPlaying = " + currentPlaying);
					// Uses the same slot-to-offset mapping as the paused branch.
					switch (positionCode) {
					
					case 1:
						startSwitchAnimation(distanceX1, distanceY1, buttonId, 1);
						break;
	
					case 2:
						startSwitchAnimation(distanceX2, -distanceY2, buttonId, 2);
						break;
	
					case 3:
						startSwitchAnimation(-distanceX3, -distanceY3, buttonId, 3);
						break;
	
					case 4:
						startSwitchAnimation(-distanceX4, distanceY4, buttonId, 4);
						break;

					default:
						break;
					}
				}
				
			}
			
		}
		
	}
	
	/**
	 * Only the first viewNumber buttons are changed; buttons without a song are left alone.
	 */
	private void setAllWelcomeIamgeButtonUnClickable(){
		
		for(int cnt = 0; cnt < viewNumber; cnt++){
			
			WelcomeImageButton cur = imageButtons.get(cnt);
			cur.setClickable(false);
			
		}
		
	}
	
	/**
	 * Like the method above, this covers only the first viewNumber buttons.
	 */
	private void setAllWelcomeIamgeButtonClickable(){
		
		for(int cnt = 0; cnt < viewNumber; cnt++){
			
			WelcomeImageButton cur = imageButtons.get(cnt);
			cur.setClickable(true);
			
		}
		
	}
	
	/*********************界面内部类-加载异步图片监听*************************/
	private class WelcomeImageLoadingListener implements ImageLoadingListener{

		private int position;
		
		public WelcomeImageLoadingListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			// A cover that fails counts as done, so the buttons still appear.
			onLoadingComplete(imageUri, view, null);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			// Cancelled covers are not counted. Message 1 is sent only once every visible button
			// has loaded a cover, failed to, or had no cover to load.
			totalLoadingImageCount++;
			// The count grows by one per cover, so this equality holds exactly once. Example: 5
			// covers with 4 loaded and 1 failed reach 5 and send message 1.
			if(totalLoadingImageCount == viewNumber){
				handler.sendEmptyMessage(1);
			}
			
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
		
	}
	
	/*************************界面内部类-Handler*****************************/
	/**
	 * 负责更新界面的Handler
	 */
	private Handler handler = new  Handler(){

		@Override
		public void handleMessage(Message msg){
			
			switch (msg.what) {
			
			//获取到地点后直接更新上次播放位置，此时还没有图片
			case 0:
				
				//更新歌曲名称以及地点信息
				tvWelcomePlayingLocation.setText(firtMmLocation.getName());
				curPlayingLocationName = firtMmLocation.getName();
				
				//此时还没有初始化任何图片
				//全部加载图片
				for(int cnt = 0; cnt < viewNumber; cnt++){
					
					BBAPIMessageProtoc.MessageMusic curMm = disPage.getMusic(cnt);
					//获取按钮view
					WelcomeImageButton curImageButton = imageButtons.get(cnt);
					//更新图片 
					String curMmCover = curMm.getCover();
					// A missing cover is counted at once, so the total can still reach viewNumber.
					if(curMmCover != null){
						String coverUrl = "http://www.covers.example/cover/" + curMmCover;
						ImageLoader.getInstance().displayImage(coverUrl, curImageButton,
								options, new WelcomeImageLoadingListener(cnt));
					}else{
						//整体完成数量++
						totalLoadingImageCount++;
						//全部加载完成
						if(totalLoadingImageCount == viewNumber){
							handler.sendEmptyMessage(1);
						}
					}
					
					
				}
				
				break;
				
			//全部更新完成，播放动画
			case 1:
				
				tvWelcomePlayingLocation.setVisibility(View.VISIBLE);
				// Clicks stay off until the last fade's listener enables them and starts playback.
				setAllWelcomeIamgeButtonUnClickable();
				for(int cnt = 0; cnt < viewNumber; cnt++){
					
					WelcomeImageButton curImageButton = imageButtons.get(cnt);
					Animation curAnimation = animations.get(cnt);
					
					// Each button gets its own fade resource, so their timing comes from those
					// animation files.
					curImageButton.startAnimation(curAnimation);
					curImageButton.setVisibility(View.VISIBLE);
					
				}
				
				break;
				
			//更新地点信息
			case 2:
				
				// Message 2 shows curPlayingLocationName as the playing location.
				Log.i(TAG, "地点信息更新");
				//更新当前播放的音乐的地点信息
				tvWelcomePlayingLocation.setText(curPlayingLocationName);
				
				break;
				
			default:
				break;
				
			}
			
		}
		
	};
	
}
