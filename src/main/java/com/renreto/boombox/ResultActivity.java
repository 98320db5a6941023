/*
 * Shows the results of a keyword or tag search as a single list of places followed by music.
 * onCreate reads the keyword for the header. When a network is available, it starts one worker
 * thread: a tag search when the "msg" extra is 0, and a keyword search otherwise. The worker
 * stores the server container in msrmalc, fills locations and musics through setTags, and posts
 * message 0. The handler then binds the adapter on the main thread. Clicks and the scroll listener
 * both rely on locationsSize to split a list position into a place index or a music index.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.adapter.ResultListViewAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.custom.ResultListView;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageLocation;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageSearch;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageTag;
import com.renreto.boombox.util.MessageMusicUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>处理音乐列表页的界面与逻辑</p>
 */

public class ResultActivity extends Activity {
    /**
     * 本类的TAG
     */
    private final String TAG = ResultActivity.class.getSimpleName();

    /** 当前界面Activity */
    private ResultActivity activity = this;

    /** 音乐列表页的回退按钮 */
    private ImageButton ibtnResultBack;
    /** 音乐列表页的播放按钮 */
    private ImageButton ibtnResultPlay;

    /** 音乐列表页的结果显示ListView */
    private ResultListView rlvResult;
    /** 音乐列表页的结果显示ListView的适配器 */
    private ResultListViewAdapter resultListViewAdapter;
    /** 音乐列表页的关键字显示文本框 */
    private TextView tvResultKeyword;
    /** 音乐列表页的进度条 */
    private ProgressBar pbResult;

    /** 关键字 */
    private String keywrod;
    /** 地点列表 */
    private List<Map<String, Object>> locations;
    /** 音乐列表 */
    private List<Map<String, Object>> musics;
    /** 服务器返回的地点与音乐搜索结果 */
    private MessageSearchResultMusicAndLocationContainer msrmalc;
    /** 地点列表长度 */
    private int locationsSize;
    /** 音乐列表总数 */
    private int musicsSize;

    /**
     * Runs on the main thread whatever the message code, after a worker has filled the two lists,
     * including when the server returned nothing and both lists are empty.
     */
    public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            pbResult.setVisibility(View.GONE);
            // The sizes are cached here because row clicks and the scroll listener use
            // locationsSize to tell places from music.
            locationsSize = locations.size();
            musicsSize = musics.size();
            resultListViewAdapter = new ResultListViewAdapter(activity, locations, musics);
            rlvResult.setAdapter(resultListViewAdapter);
            // The section-title scroll listener is attached only when there are more than two
            // rows; for example, one place and one music item give 2 and get no listener.
            if(locationsSize + musicsSize > 2){
                rlvResult.setOnScrollListener(new RLVOnScrollListener());
            }
        }
    };

    /**
     * <p>当活动第一次被创建的时候回调该方法</p>
     * @param savedInstanceState 该页对应的实例
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_result);

        /*
         * 获得ListView
         */
        rlvResult = (ResultListView) findViewById(R.id.rlv_result);
        /*
         * 为结果列表的每项设置单击事件
         */
        rlvResult.setOnItemClickListener(new AdapterView. OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are places first, then music, the order setTags fills the lists in; with 3
                // places, position 2 opens place 2 and position 3 opens music 0.
                if (position < locationsSize){
                    MessageLocation location = msrmalc.getLocationItems(position);
                    Intent intent = new Intent(getApplicationContext(), SubjectActivity.class);
                    Log.i(TAG, location.toString());
                    // The place travels as serialized protobuf bytes under "data", so the receiver
                    // has to parse it back.
                    intent.putExtra("data",location.toByteArray());
                    startActivity(intent);
                }else{
                    int musicIndex = position - locationsSize;
                    MessageMusic messageMusic = msrmalc.getMusicItems(musicIndex);
                    Log.i(TAG, messageMusic.toString());
                    Intent intentActivty = new Intent(activity,PlayMusicActivty.class);
                    // The music item is sent twice: as raw protobuf bytes and as a Musicinfo built
                    // from the same message.
                    intentActivty.putExtra("messageMusicData", messageMusic.toByteArray());
                    intentActivty.putExtra("musicinfo", new Musicinfo(messageMusic));
                    activity.startActivity(intentActivty);
                }
            }
        });

        /*
         * 设置回退按钮
         */
        ibtnResultBack = (ImageButton) findViewById(R.id.ibtn_result_back);
        ibtnResultBack.setOnClickListener(new ClickBackListener(this));

        /*
         * 设置播放按钮
         */
        ibtnResultPlay = (ImageButton) findViewById(R.id.ibtn_result_play);
        ibtnResultPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the player with no extras, unlike a music row click.
                Intent intent = new Intent(activity, PlayMusicActivty.class);
                startActivity(intent);
            }
        });

        tvResultKeyword = (TextView) findViewById(R.id.tv_result_keyword);
        Intent intent = getIntent();
        // The keyword extra is read and shown even when the tag search path is taken.
        keywrod = intent.getStringExtra("keyword");
        Log.i(TAG, keywrod);
        tvResultKeyword.setText(keywrod);

        pbResult = (ProgressBar) findViewById(R.id.pb_result);

        locations = new ArrayList<Map<String, Object>>();
        musics = new ArrayList<Map<String, Object>>();       

        if (NetWork.hasNetWorkConnection(this)) { // 当前有可用网络连接
            // A missing "msg" extra defaults to -1, so only an explicit 0 selects the tag search.
            if(intent.getIntExtra("msg",-1) == 0){
                MessageTag tag = null;
                try {
                    // If the bytes fail to parse, tag stays null and is still handed to the
                    // worker.
                    tag = MessageTag.parseFrom(intent.getByteArrayExtra("tag"));
                    Log.i(TAG,tag.getName());
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
                new Thread(new GetTagResultRunnable(tag)).start();
            }else{
                new Thread(new GetKeyWordResultRunnable()).start();
            }

        }else{
            // No worker starts here, so the handler never runs and the progress bar stays visible.
            Toast.makeText(this, "没有网络，请连网后重试！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking is paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("音乐列表页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("音乐列表页");
        MobclickAgent.onPause(this);
    }

    /**
     * <p>按关键字搜索音乐与地点</p>
     */
    private class GetKeyWordResultRunnable implements Runnable {
        @Override
        public void run() {
            MessageSearch ms = MessageSearch.newBuilder().setKeyword(keywrod).build();
            // Blocks on the network call, which is why this runs off the main thread.
            msrmalc = new BBApi().searchMusicByKeyword(ms);
            if ( msrmalc != null ) { // 服务器有返回列表
                Log.i(TAG, "GetKeyWordResultRunnable");
                setTags();
            }
            // Sent even when the server returned nothing, so the progress bar is hidden and an
            // empty list is shown.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * <p>按标签搜索音乐与地点</p>
     */
	private class GetTagResultRunnable implements Runnable {

        private MessageTag tag;

        /**
         * t may be null when the tag bytes could not be parsed in onCreate.
         */
        public GetTagResultRunnable(MessageTag t){
            tag = t;
        }

		@Override
		public void run() {
			// The result replaces msrmalc, which row clicks later index into.
			msrmalc = new BBApi().searchMusicByTag(tag);
			if (msrmalc != null) { // 服务器有返回列表
				Log.i(TAG, "GetTagResultRunnable");
				setTags();
			}
			handler.sendEmptyMessage(0);
		}
	}

    /**
     * <p>将搜索结果整理为地点与音乐列表数据</p>
     */
	private void setTags() {
		// 获取搜索结果中地点信息数组数量
		int locationItemsCount = msrmalc.getLocationItemsCount();
		// setTags appends to locations and musics without clearing them first. Place rows hold
		// only a title.
		Log.i(TAG, "locationItemsCount = " + locationItemsCount);
		for (int i = 0; i < locationItemsCount; i++) {
			// 获取当前地点信息
			MessageLocation curLocation = msrmalc.getLocationItems(i);
			// 定义一个用于存放当前地点的Map
			Map<String, Object> newTagSort = new HashMap<String, Object>();
			newTagSort.put("title", curLocation.getName());
			// 在地点列表中添加当前地点信息
			locations.add(newTagSort);
		}
		// 获取搜索结果中的音乐信息数组数量
		int musicItemsCount = msrmalc.getMusicItemsCount();
		Log.i(TAG, "musicItemsCount = " + musicItemsCount);
		for (int i = 0; i < musicItemsCount; i++) {
			// 获取当前音乐信息
			MessageMusic curMusic = msrmalc.getMusicItems(i);
			// 定义一个用于存放当前音乐的Map
			Map<String, Object> newTag = new HashMap<String, Object>();
			// Each music row maps cover, name, publisher (as "artist") and a tag string built by
			// MessageMusicUtil into the keys the adapter reads.
			newTag.put("cover", curMusic.getCover());
			newTag.put("title", curMusic.getName());
			newTag.put("artist", curMusic.getPublisher());
            String tags = MessageMusicUtil.getMusicTag(curMusic);
            newTag.put("tags", tags);
			// 将当前音乐添加到音乐列表中
			musics.add(newTag);
			Log.i(TAG, i + "");
		}
		Log.i(TAG, "setTags完成");
	}

    /**
     * 音乐列表滚动监听器
     */
	private class RLVOnScrollListener implements AbsListView.OnScrollListener {
		/**
		 * These hold the section names for the first visible row and for the row after it.
		 */
		private String firstVisibleSection;
		private String nextVisibleSection;

		/**
		 * Only scroll positions matter here, so state changes are ignored.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// 判断第一个将要显示的section
			if (firstVisibleItem < locationsSize) {
				// With locationsSize 3 and firstVisibleItem 2, the first row is "地点" and the next
				// row, index 3, is "音乐", so the titles differ and moveTitle slides the header. At
				// firstVisibleItem 0, both rows are "地点" and only the title text is set.
				firstVisibleSection = "地点";
			} else {
				firstVisibleSection = "音乐";
			}
			// 判断当前显示的第一个Item的下一个Item属于哪个section
			if (firstVisibleItem + 1 < locationsSize) {
				// Row firstVisibleItem + 1 is checked against the same boundary, so the two names
				// differ only on the last place row.
				nextVisibleSection = "地点";
			} else {
				nextVisibleSection = "音乐";
			}
			// 当下一个Item是新的section的时候，使titleLayout随着标题部分移动
			// 当下一个Item和当前Item是同一个section时，只更新标题文字
			if (!firstVisibleSection.equals(nextVisibleSection)) {
				((ResultListView) view).moveTitle(
						firstVisibleSection, nextVisibleSection);
			} else {
				((ResultListView) view).updateTitleText(firstVisibleSection);
			}
		}
	}
}
