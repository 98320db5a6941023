/*
 * Shows a per-city music feed in a pull-to-refresh list, with a swipeable pager of top tracks as
 * its header. On creation it reads the cached feed page for BoomBoxApp.currentCity from
 * "<city>.dat", along with the newest creation time kept in SharedPreferences. A background thread
 * then asks the server only for items newer than that time. Worker threads post their results to
 * mHandler, which on the main thread merges new items ahead of the cached ones, picks the top
 * tracks, rebinds the adapter and writes the cache back. A second thread fetches per-city music
 * counts that drive the update icon, and setCity swaps in another city's cache.
 */
package com.renreto.boombox.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.CityActivity;
import com.renreto.boombox.PlayMusicActivty;
import com.renreto.boombox.R;
import com.renreto.boombox.SearchActivity;
import com.renreto.boombox.adapter.DiscoverListViewAdapter;
import com.renreto.boombox.adapter.DiscoverViewPagerAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.custom.XListView;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.util.CityUtils;
import com.renreto.boombox.util.DisplayImageOptionsUtil;
import com.renreto.boombox.util.MeasureUtil;
import com.renreto.boombox.util.ReadFileToDiscoveryPageData;
import com.renreto.boombox.util.WriteDiscoveryPageDataToFileThread;
import com.google.protobuf.InvalidProtocolBufferException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscoverFragment extends Fragment implements XListView.IXListViewListener
{
	private Context mContext;
	private CityUtils mCityUtils;
	private List<ImageView> pointList;
	private DiscoverListViewAdapter dlvAdapter;
	private Handler mHandler;//用于接收分线程数据消息代码
    private boolean hasUpgrade = false;
    /**
     * Set by setCity and cleared by changeMessageDiscoveryFeedPage, so that the first page fetched
     * for a city with no cache replaces mdfp instead of being merged into it.
     */
    private boolean hasChangedCity = false;
    private CurrentCityReceiver currentCityReceiver = null;
    /**
     * Creation time of the newest cached item, kept as a string and sent as the pagination item
     * date; "0" asks the server for the feed from the start. It is static and is read by
     * MessageDiscoveryFeedPageThread when it runs, so it must be restored before that thread
     * starts.
     */
    public static String dateCreation = "0";
    
	private LinearLayout locationLayout;
	private TextView cityText;
	private ImageButton toPlayer;
	private ImageButton mSearchBtn;
	
    private XListView listView;
    private List<BBAPIMessageProtoc.MessageMusic> musicTopList;//置顶音乐列表
    private ImageView updateTipIcon;//更新提示图标
    
    public Musicinfo muinfo;
    
    /**
     * Read just before each adapter bind and passed to DiscoverListViewAdapter, then stored as
     * false, so only the first bind for a city sees true.
     */
    private boolean isFristOpenCity = true;//是否首次打开这个城市
    
    private BBAPIMessageProtoc.MessageDiscoveryFeedPage mdfp;
	/**
	 * Written by GetCityMusicCountRunnable on its worker thread and again by the handler when
	 * counts arrive.
	 */
	private int allMusicCount;//所有城市的音乐数目
    
	private int start = 0;
	/**
	 * Static counter bumped on every pull-to-refresh; start takes its new value.
	 */
	private static int refreshCnt = 0;
    
    @Override
    public void onAttach(Activity activity)
    {
    	super.onAttach(activity);
    	this.mContext = activity;
    	mCityUtils = new CityUtils(mContext);

    }
    
    /** 
     * 从SharePreference中恢复DateCreation。如果没有本页面缓存文件，则将最后创建时间设为0 	。
     */
    private void restoreDateCreation()
    {
    	// The stored time is used only when the cache file exists; otherwise it is reset to "0" so
    	// the request fetches the whole feed rather than only items newer than a list that is no
    	// longer on disk.
    	ReadFileToDiscoveryPageData discoveryPageData = new ReadFileToDiscoveryPageData(BoomBoxApp.currentCity+".dat");

		if(!discoveryPageData.isExist())
		{
			dateCreation = "0";
		}
		else
		{
			SharedPreferences sp = mContext.getSharedPreferences("com.renreto.boombox.discovery.dateCreation", Context.MODE_PRIVATE);
		    dateCreation = sp.getString(BoomBoxApp.currentCity, "0");
		}
    }
    
    /**
     * 从磁盘恢复MessageDiscoveryFeedPage对象
     * @param city
     * @return 返回读取到的 MessageDiscoveryFeedPage, 若没有对应城市的缓存文件返回null
     */
    private BBAPIMessageProtoc.MessageDiscoveryFeedPage restoreMessageDiscoveryFeedPage(String city)
    {
    	String fileName = city + ".dat";
		ReadFileToDiscoveryPageData discoveryPageData = new ReadFileToDiscoveryPageData(fileName);
    	return discoveryPageData.read();
    }
    
    /**
     * 将DateCreaton存入SharePreference
     * @param dateCreation
     */
    private void saveDateCreation(String dateCreation)
    {
		SharedPreferences sp = mContext.getSharedPreferences("com.renreto.boombox.discovery.dateCreation", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
	    editor.putString(BoomBoxApp.currentCity, dateCreation);
	    // commit writes synchronously, so a following restoreDateCreation reads the new value.
	    editor.commit();
    }
    
    /**
     * 从SharedPreferences读取当前城市是否为首次打开，默认为true
     */
    private void getFirstOpenCity()
    {
    	SharedPreferences sp = mContext.getSharedPreferences("fristOpenCity", Context.MODE_PRIVATE);
    	isFristOpenCity = sp.getBoolean(BoomBoxApp.currentCity, true);
    }
    
    /**
     * 记录当前城市已经打开过
     */
    private void saveFirstOpenCity()
    {
    	SharedPreferences sp = mContext.getSharedPreferences("fristOpenCity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean(BoomBoxApp.currentCity, false);
	    editor.commit();
    }
    
    /**
     * 刷新视图
     */
    public void refreshView()
    {
		// Without a connection only the prompt is shown, and neither the cache nor the request is
		// touched.
		if(!NetWork.hasNetWorkConnection(mContext)  )
		{	
			NetWork.showNetworkConnectionPrompt(mContext);
			
		}
		else
		{
			//首先从缓存中恢复DateCreation和MessageDiscoveryFeedPage
			restoreDateCreation();
			// The cache is reloaded before the request so that the merge in
			// changeMessageDiscoveryFeedPage prepends new items onto the disk copy, and the thread
			// sends the time that matches it.
			mdfp = restoreMessageDiscoveryFeedPage(BoomBoxApp.currentCity);
			
	    	//从网络中读取数据
	    	Thread mdfpThread = new Thread( new MessageDiscoveryFeedPageThread());
			mdfpThread.setPriority(Thread.MAX_PRIORITY);
			// The result comes back through mHandler as arg1 1 (new page) or 3 (nothing new).
			mdfpThread.start();
		}
    }
    
    /* 将容器序列化为字节数组放入Bundle */
    public Bundle getMessageCityMusicCountContainerBundle(BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc)
    {
    	Bundle b = new Bundle();
    	// The container travels as serialized bytes and is parsed back by
    	// parserMessageCityMusicCountContainer on the main thread.
    	b.putByteArray("MessageCityMusicCountContainer", mcmcc.toByteArray());
        
    	return b;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
 
    /** 创建View */
    @Override
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container, Bundle savedInstanceState)
    {
    	// initView must run first, because setViewData below binds to listView.
    	View v = initView();
    	initHandler();
    	
    	restoreDateCreation();			//从缓存中恢复DateCreation
    	mdfp = restoreMessageDiscoveryFeedPage(BoomBoxApp.currentCity);		//若有缓存文件，则直接读入,是否有网络都能显示 
    	
    	
    	// A cached page is shown whether or not there is a network, and no feed request is made in
    	// that case; new items then come only from pull-to-refresh or the location broadcast.
    	if(mdfp != null)
    	{
    		setViewData();  //填充视图
    	}
		//有网络时重新读取数据刷新界面
    	else 
    	{
        	if (NetWork.hasNetWorkConnection(mContext))
        	{
        		refreshView();
        	}
        	else
        		Toast.makeText(mContext, "没有网络连接!", Toast.LENGTH_SHORT).show();
        }
    	
    	// City counts are requested whenever there is a connection, whichever branch ran above.
    	initCityMusicData();
    
    	return v;
    }
    
    private void initCityMusicData()
    {
    	if (NetWork.hasNetWorkConnection(mContext))
    	{
    		Thread cmcThread = new Thread(new GetCityMusicCountRunnable());
    		cmcThread.start();
    	}
    }
    
    /**
     * 初始化handler to receive MusicList
     * 
     */
    private void initHandler()
    {
    	mHandler = new Handler()
    	{
    		// arg1 codes: 1 carries a new feed page in obj, merged here on the main thread and shown
    		// and saved unless the city changed since it was asked for, 2 carries city music counts in
    		// the Bundle, 3 means the server had nothing new. The update icon is reevaluated after
    		// every message.
    		public void handleMessage(Message msg)
    		{
    			
    			super.handleMessage(msg);
    			if( msg.arg1 == 1 && msg.getData().getString("cityName").equals(BoomBoxApp.currentCity))
    			{
    				// Order matters: addMusicTop reads the merged page, setViewData takes
    				// musicTopList from the result, and saveData writes the page including its top
    				// tracks.
    				changeMessageDiscoveryFeedPage((BBAPIMessageProtoc.MessageDiscoveryFeedPage) msg.obj);
    				addMusicTop();
    				setViewData();
    				saveData();
    			}
    			else if (msg.arg1 == 2)
    			{
    				
    				BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc = parserMessageCityMusicCountContainer(msg);
    				if (mcmcc != null)
    				{
    					int allOldMusicCount = allMusicCount;
    					
    					int allNewMusicCount = mCityUtils.getAllMusicCount(mcmcc, allOldMusicCount);
    					allMusicCount = allNewMusicCount;
    				}
    			}
    				else if (msg.arg1 == 3)
    			{								
    				Toast.makeText(mContext, "没有可更新的数据!", Toast.LENGTH_LONG).show();
    			}
    			
    				
    			if(mCityUtils.getCityShowNewIcon() >= 1)
    				showUpdateTipIcon(true);
    			else
    				showUpdateTipIcon(false);	
    			
    		}
    	};
    }
    
    /**
     * 测试当前城市是否有更新
     */
    public boolean isCityShowNewIcon()
    {
    	int count = mCityUtils.getCityShowNewIcon();
    	if (count >= 1)
    		return true;
    	else
    		return false;
    }
    
    /**
     * 从消息中解析MessageCityMusicCountContainer
     * @param msg
     * @return
     */
    private BBAPIMessageProtoc.MessageCityMusicCountContainer parserMessageCityMusicCountContainer(Message msg)
    {
    	byte[] b = (byte[])msg.getData().get("MessageCityMusicCountContainer");
    	
    	BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc = null;
    	try
    	{
			mcmcc = BBAPIMessageProtoc.MessageCityMusicCountContainer.parseFrom(b);
		} catch (InvalidProtocolBufferException e)
		{
			// On a parse failure null is returned, and the handler then leaves allMusicCount
			// unchanged.
			e.printStackTrace();
		}
    	return mcmcc;
    }

    private void setViewData()
    {
    	//先读取当前城市是否首次打开，然后获取首页视图资源
    	getFirstOpenCity();

    	musicTopList = mdfp.getMusicTopList();

    	// The header is built from musicTopList, so that list must be assigned first; mdfp must be
    	// non-null here, which every caller checks.
    	ViewGroup viewPagerlayout = getViewPagerLayout();
    	
    	dlvAdapter = new DiscoverListViewAdapter(mContext,  
    			mdfp.getMusicList( ),					//返回的一些数据集
    			viewPagerlayout, isFristOpenCity);
    	
    	
    	listView.setAdapter(dlvAdapter);
    	saveFirstOpenCity();

    }
    
    private void clearViewData()
    {
    	dlvAdapter = null;
    	// Setting a null adapter empties the list when the chosen city has no cached page.
    	listView.setAdapter(dlvAdapter);
    }
    
    //将解析到的音乐信息保存起来
    private void saveData()
    {
		// The file is written on its own thread, while the time is stored right away. Item 0 is
		// the newest because merging puts new items first: after a merge giving [e, d, c],
		// dateCreation becomes e's creation time, and the next request asks for items after it.
		new Thread(new WriteDiscoveryPageDataToFileThread(mdfp, BoomBoxApp.currentCity+".dat")).start();
		// With one item or none, the stored time is left as it was.
		if(mdfp.getMusicCount() > 1)
		{
        	dateCreation = mdfp.getMusic(0).getDateCreation()+"";
        	saveDateCreation(dateCreation);
		}
    }

    private View initView()
    {
    	View v = LayoutInflater.from(mContext).inflate(R.layout.fragment_discover, null);

		updateTipIcon = (ImageView)v.findViewById(R.id.home_discovery_updateTipIcon_imgView);
	    	
		listView = (XListView)v.findViewById(R.id.home_discovery_content_listview);
    	listView.setOnItemClickListener(new OnListViewItemClickListener());
    	// Only pull-to-refresh is enabled, so onLoadMore is not expected to fire.
    	listView.setPullLoadEnable(false);
    	listView.setXListViewListener(this);
    	
    	cityText = (TextView)v.findViewById(R.id.home_discovery_loactionCity_textView);
    	toPlayer = (ImageButton)v.findViewById(R.id.home_discovery_goToPlay_button);
    	mSearchBtn = (ImageButton)v.findViewById(R.id.home_discovery_search_button);
    	locationLayout = (LinearLayout)v.findViewById(R.id.home_discovery_actionBarCenter_layout);
    	
    	BtnOnClickListener btnListener = new BtnOnClickListener();
    	
        BoomBoxApp application = (BoomBoxApp)((Activity) mContext).getApplication();
       
        String currentLocatedCity = BoomBoxApp.currentCity;

        if(currentLocatedCity != null)
        cityText.setText(currentLocatedCity);  
    	
    	locationLayout.setOnClickListener(btnListener);	
    	toPlayer.setOnClickListener(btnListener);	
		mSearchBtn.setOnClickListener(btnListener);	
    	
		return v;
    }
    
    public void showUpdateTipIcon(boolean isVisibie)
    {
        // The icon can appear only after the app's first launch, and only while the current city
        // is the fixed value compared here; otherwise it is hidden whatever isVisibie says.
        if (BoomBoxApp.isFristOpenAPP == false && BoomBoxApp.currentCity.equals("全部") )
    	{
    		if (isVisibie)
    		{
    			updateTipIcon.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			updateTipIcon.setVisibility(View.GONE);
    		}
    	}
    	else
    	{
    		updateTipIcon.setVisibility(View.GONE);
    	}
    }
    
    /**
     * 顶部导航栏按钮
     */
	class BtnOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{ 		
			// The button is identified by comparing the clicked view's ID with the three views set
			// up in initView.
			int viewID = v.getId(); 
			
			Intent it = new Intent();
			
			if(viewID == toPlayer.getId())
			{
				it.setClass(mContext, PlayMusicActivty.class);
				startActivity(it);
				
			}
			else if (viewID == mSearchBtn.getId())
			{
				it.setClass(mContext, SearchActivity.class);
				startActivity(it);
				
				MobclickAgent.onEvent(mContext, "进入搜索");
			}
			else if (viewID == locationLayout.getId())
			{
				it.setClass(mContext, CityActivity.class);
				startActivityForResult(it, BoomBoxApp.REQUEST_LOCATION_CITY);
			}
		}
	}
	
    /**
     * 从首页跳转到播放页面的监听器
     */
    class OnClickViewPagerItemListener implements View.OnClickListener
    {
    	private BBAPIMessageProtoc.MessageMusic mMessageMusic;

    	public OnClickViewPagerItemListener(BBAPIMessageProtoc.MessageMusic mm)
    	{
    		this.mMessageMusic = mm;
    	}
    	
    	@Override
    	public void onClick(View v)
    	{
    		//player
    		Intent activityIT = new Intent();
    		
    		activityIT.setClass(mContext, PlayMusicActivty.class);
   
    		// The track is passed to the player twice: as serialized protobuf bytes and as a
    		// Musicinfo built from it.
    		byte[] data = mMessageMusic.toByteArray();
    		activityIT.putExtra("messageMusicData", data);
    		Musicinfo muinfo = new Musicinfo(mMessageMusic);

    		activityIT.putExtra("musicinfo", muinfo);
    		startActivity(activityIT);
    		
    		setUMengData(BoomBoxApp.currentCity, mMessageMusic.getName(), mMessageMusic.getId());
    		
    		// 仅当点击的不是正在播放的音乐时，才通知播放服务
    		if(!BoomBoxApp.playID.equals(mMessageMusic.getId()))
    		{	
    			Intent serviceIT = new Intent();
    		
    			serviceIT.putExtra("messageMusicData", data);

    			// The play broadcast carries only the serialized bytes.
    			serviceIT.setAction("us.bestapp.boombox.play.music");
    			((Activity) mContext).sendBroadcast(serviceIT);
    		
    		}
    		
    	}
    }
    
		/**
		 * 添加listView点击事件
		 */
		class OnListViewItemClickListener implements AdapterView.OnItemClickListener
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, 
					int position, long id)
			{
				Log.d("debug", "onItemClick");
				try
				{	
					// Adapter positions are the list position minus one. A NullPointerException
					// anywhere in this block is logged and the click is otherwise ignored.
					dlvAdapter.setGoneNewIcon((position-1),view);		//隐藏被点击项的新图标

					BBAPIMessageProtoc.MessageMusic music = 
							(BBAPIMessageProtoc.MessageMusic) dlvAdapter.getItem(position-1);	
				
					Intent activityIT = new Intent();
					activityIT.setClass(mContext, PlayMusicActivty.class);
					byte[] data = music.toByteArray();
					Musicinfo muinfo = new Musicinfo(music);
					activityIT.putExtra("musicinfo", muinfo);
					activityIT.putExtra("messageMusicData", data);
					startActivity(activityIT);
				
					setUMengData(BoomBoxApp.currentCity, music.getName(), music.getId());
				}
				catch (NullPointerException e)
				{
					Log.d("debug", "listview单击错误");
					e.printStackTrace();
				}	
		}
	}
		
	/**
	 * ViewPager 页面改变滑动图标改变监听器
	 */
    class ViewPagerListener implements ViewPager.OnPageChangeListener
    {
    	/**
    	 * Starts at 0 because initProgressPoint highlights dot 0 first.
    	 */
    	private int mCurrent = 0;//初始位置;
    	
		@Override
		public void onPageScrollStateChanged(int state)
		{

			System.out.println("onPageScrollStateChanged  arg0   "+":"+state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels)
		{
			// When the reported page index differs from mCurrent, the two dots swap images and
			// mCurrent follows, so exactly one dot stays highlighted.
			if(position!=mCurrent)  
			{  
				pointList.get(position).setBackgroundResource(R.drawable.progress_point_current);  
				pointList.get(mCurrent).setBackgroundResource(R.drawable.progress_point_default);  
				mCurrent = position;  
			} 
		}

		@Override
		public void onPageSelected(int position)
		{
			System.out.println("onPageSelected    arg0   "+":"+position);
		}
    	
    }
	
	class GetCityMusicCountRunnable implements Runnable
	{
		@Override
		public void run()
		{	
			// Runs on a worker thread. The locally known total decides whether to ask for every
			// count or only for changes since the last request time.
			allMusicCount = mCityUtils.getCityMessageMusicCount();
			
			BBAPIMessageProtoc.Pagination pag;
			String lastuUtcTime = mCityUtils.restoreLastRequestTime();
		
			// 已有本地数目时只请求上次请求之后的变化
			if (allMusicCount > 0)
			{
				pag = BBAPIMessageProtoc.Pagination.newBuilder()			
						.setItemDate(lastuUtcTime)
						.build();
			}
			else
			{
				pag = BBAPIMessageProtoc.Pagination.newBuilder()
						.setItemDate("0")
						.build();
			}
			
			BBAPIMessageProtoc.MessageDiscoveryFeedCountGet get = BBAPIMessageProtoc.MessageDiscoveryFeedCountGet.newBuilder()
					.setPagination(pag)
					.build();
		  
			BBApi mbboapi = new BBApi();
			BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc = 
					mbboapi.getMessageCityMusicCountContainer(get);
			
			if(mcmcc==null)
				Log.d("debug", "MessageCityMusicCountContainer = null");
			else
			{
				// Saved only once the counts came, so a failed request leaves the next one asking
				// from the same time.
				mCityUtils.saveLastRequestTime();
				//更新本地上每个城市最新的音乐数目信息
				CityUtils cu = new CityUtils(mContext);
				// A fresh CityUtils stores the latest count of each city; the returned number of
				// new items is only logged.
				int newCount = cu.upadataCityInfos(mcmcc);
				Log.d("debug","newCount : " + newCount);
				
				Message msg = mHandler.obtainMessage();		//从消息池获取Message
				// arg1 2 tells the handler that the Bundle holds a serialized count container.
				msg.arg1 = 2;
				msg.setData(getMessageCityMusicCountContainerBundle(mcmcc));
				mHandler.sendMessage(msg);
			}
		}
	}
	
    /**
     * 开启新线程修改ListView数据
     */
    class MessageDiscoveryFeedPageThread implements Runnable
    {
    	@Override
    	public void run()
    	{
    		Log.d("debug", dateCreation);
    	
    		// The city is captured when the request starts and sent along, so the handler can drop
    		// the reply if the user has switched city in the meantime.
    		String cityName = BoomBoxApp.currentCity;

    		BBAPIMessageProtoc.Pagination pag = 
    				BBAPIMessageProtoc.Pagination.newBuilder()
    				.setItemDate(dateCreation)
    				.build();
    		BBAPIMessageProtoc.MessageDiscoveryFeedPageGet get = 
    				BBAPIMessageProtoc.MessageDiscoveryFeedPageGet.newBuilder()
    				.setCityName(cityName)
    				.setPagination(pag)
    				.build();
    	  
    		BBApi mbboapi = new BBApi();
    		
    		BBAPIMessageProtoc.MessageDiscoveryFeedPage tempMdfp =
    				mbboapi.getDiscoveryFeedPageByCity(get);

    		if (mHandler == null)
    			initHandler();
    		

    		Message msg = mHandler.obtainMessage();
    		// Both a null reply and an empty page become arg1 3, which shows the nothing-to-update
    		// toast.
    		if ( tempMdfp!=null  && tempMdfp.getMusicCount() > 0)
    		{
    			msg.obj = tempMdfp;
    			msg.getData().putString("cityName", cityName);
    			msg.arg1 = 1;
    			mHandler.sendMessage(msg);
    		}
    		else
    		{
    			msg.arg1 = 3;
    			mHandler.sendMessage(msg);
    		}
    	} 	
    }

	private void onLoad()
	{
		listView.stopRefresh();
		listView.stopLoadMore();
	}
    
	//刷新事件监听
	@Override
	public void onRefresh()
	{
		// After a 2000 ms delay the feed request is started, and the spinner is stopped at once
		// instead of waiting for the reply.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				start = ++refreshCnt;
				refreshView();
				onLoad();
			}
		}, 2000);
	}

	//加载更多事件监听
	@Override
	public void onLoadMore()
	{
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// This only redraws the current data; no request is made.
				dlvAdapter.notifyDataSetChanged();
				onLoad();
			}
		}, 2000);	
	
	}

    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
	public void onPause()
	{
		super.onPause();
		
		//取消注册
		if(currentCityReceiver != null)
		{
			// The field is nulled after unregistering, so a later pause does not unregister a
			// second time.
			mContext.unregisterReceiver(currentCityReceiver);
			currentCityReceiver = null;
		}
	}

	@Override
    public void onStop()
    {
		super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        if (dlvAdapter != null)
            dlvAdapter.colseDB();
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    
    /**
     * 改变到CityActivity界面后，回传的城市名称
     * @param city 回传城市名称
     */
    public void setCity(String city)
    {
    	cityText.setText(city);
 
    	hasChangedCity = true;
    	
    	// The app's city must change first, because restoreDateCreation and the cache file name
    	// both read BoomBoxApp.currentCity.
    	BoomBoxApp.getInstance().setCity(city);
    	
		restoreDateCreation();
    	
    	// Only the cache is shown here; no network request is started.
    	mdfp = restoreMessageDiscoveryFeedPage(BoomBoxApp.currentCity);
    	if(mdfp!=null)
    		setViewData();
    	else
    		clearViewData();
    	
    }
 
    /**
     * 更新MessageDiscoveryFeedPage中的数据
     * @param tempMdfp
     */
    private void changeMessageDiscoveryFeedPage(BBAPIMessageProtoc.MessageDiscoveryFeedPage tempMdfp)
    {
    	Log.d("debug", "更新了"+tempMdfp.getMusicCount()+"条数据!!");
    	
		// A first page for a city without a cache replaces mdfp outright. Otherwise the reply is
		// kept, with its own fields, and the old items are appended after it: cached [c, b, a]
		// plus reply [e, d] gives [e, d, c, b, a].
		if(hasChangedCity && dateCreation.equals("0"))
		{
			mdfp = tempMdfp;
			hasChangedCity = false;
			return;
		}
		
    	if(mdfp == null)
    	{
    		mdfp = tempMdfp;
    	}
    	else
    	{
        	BBAPIMessageProtoc.MessageDiscoveryFeedPage.Builder builder = 
        			BBAPIMessageProtoc.MessageDiscoveryFeedPage.newBuilder(tempMdfp);
        	builder.addAllMusic(mdfp.getMusicList());
        	
        	mdfp = builder.build();
    	}
    
    }
    
    //将MusicList中最新的三首音乐放到MusicTop中
    private void addMusicTop()
    {
    	BBAPIMessageProtoc.MessageDiscoveryFeedPage.Builder builder = 
    			BBAPIMessageProtoc.MessageDiscoveryFeedPage.newBuilder(mdfp);
    	
		// Only pages with more than three items get top tracks. With three or fewer, nothing is
		// added and the pager is empty. Top entries already in mdfp are kept by the builder.
		if(mdfp.getMusicCount() > 3)
		{
	    	builder.addMusicTop(mdfp.getMusic(0));
	    	builder.addMusicTop(mdfp.getMusic(1));
	    	builder.addMusicTop(mdfp.getMusic(2));
		}
    	
    	mdfp = builder.build();
    }
    
    //ListView  ViewPager View 
    private ViewGroup getViewPagerLayout()
    {
    	ViewGroup v = (RelativeLayout)LayoutInflater.from(mContext)
    			.inflate(R.layout.item_frist_discover, null);

		ViewPager viewPager = (ViewPager)v.findViewById(R.id.item_frist_viewPager);
		
		//小圆点
		LinearLayout pointLayout = (LinearLayout)v.findViewById(R.id.item_progressPoint_layout);
		initProgressPoint(pointLayout);

		
		List<RelativeLayout> layoutList = new ArrayList<RelativeLayout>();
		
		// Builds one pager page per top track, each with its cover, its name and a click listener
		// bound to that track.
		for (int i=0;i< musicTopList.size();i++)
	    {
			RelativeLayout layout = (RelativeLayout)LayoutInflater.from(mContext)
					.inflate(R.layout.item_view_pager, null);
			
			ImageView imageView =(ImageView)layout.findViewById(R.id.discover_viewpager_item_ImageView);
			initImageView(i, imageView);
			
			TextView textView = (TextView)layout.findViewById(R.id.discover_viewpager_item_TextView);
			initTextView(i, textView);
			
			layout.setOnClickListener(new OnClickViewPagerItemListener(musicTopList.get(i)));//绑定点击事件，跳转
			
			layoutList.add(layout);
	    }
		
		
		
		DiscoverViewPagerAdapter dvpApdater = new DiscoverViewPagerAdapter(mContext, layoutList);
		
		
		viewPager.setAdapter(dvpApdater);				//适配器
		viewPager.setOnPageChangeListener(new ViewPagerListener());
		
		return v;
    }
    
    private ImageView initImageView(int i, ImageView imageView)
    {
    	String coverUri = "http://www.musicapp.example/cover/"+musicTopList.get(i).getCover();
    	
    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    	// The cover loads asynchronously through the image loader, using the shared cover display
    	// options.
    	ImageLoader.getInstance().displayImage(coverUri, imageView,
	    		DisplayImageOptionsUtil.getItemCoverOptions());
    	return imageView;
    }
    
    private TextView initTextView(int i, TextView textView)
    {
    	String musicName = musicTopList.get(i).getName();
    	textView.setText(musicName);
    	return textView;
    }
    
    private void initProgressPoint(ViewGroup vg)
    {
    	pointList = new ArrayList<ImageView>();
		
		LinearLayout.LayoutParams mParams = 
				new LinearLayout.LayoutParams(MeasureUtil.dip2px(mContext, 10), MeasureUtil.dip2px(mContext, 10));
		mParams.setMargins(MeasureUtil.dip2px(mContext, 5), MeasureUtil.dip2px(mContext, 5),
				MeasureUtil.dip2px(mContext, 5),MeasureUtil.dip2px(mContext, 5));
			
		//动态加载小圆点
		for(int i=0;i<musicTopList.size();i++)
		{
			ImageView imgView = new ImageView(mContext);
			
			// Dot 0 starts as current, matching ViewPagerListener's initial mCurrent.
			if ( i == 0)
				imgView.setBackgroundResource(R.drawable.progress_point_current);
			else
				imgView.setBackgroundResource(R.drawable.progress_point_default);
				
			imgView.setLayoutParams(mParams);
				
			vg.addView(imgView);
			vg.setBackgroundColor(0x8F000000);
				
			pointList.add(imgView);
		}
    }
    
    private void setUMengData(String cityName, String musicName, String musicID)
    {
    	HashMap<String, String> map = new HashMap<String,String>();
    	map.put("城市名称", cityName);
    	map.put("音乐名称", musicName);
    	map.put("音乐ID", musicID);
    	
    	// Records a click analytics event carrying the city, track name and track ID.
    	MobclickAgent.onEvent(mContext, "发现页-点击", map);
    }
    
    /**
     * 接收定位城市广播，更改定位标签文字
     */
	private class CurrentCityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			Log.i("发现页", "接收定位广播");
			String currentLocatedCity = intent.getStringExtra("curcity");

			//如果广播接受到的城市与显示的城市不同则刷新页面
			if (!BoomBoxApp.currentCity.equals(currentLocatedCity))
			{
				cityText.setText(currentLocatedCity);
				//应该要刷新界面
				restoreDateCreation();
				refreshView();
			}

		}
	}
}
