/*
 * Shows a list of recommended columns that a background thread loads: from the saved page file
 * when there is no network connection, or else from the API, after which a copy is written back to
 * that file. The worker thread stores the columns in mrcList and sends message code 1 to mHandler,
 * which runs on the thread that built it in onCreateView and passes the list to the adapter.
 * mHandler must therefore exist before refreshView starts the worker. Tapping a row opens the play
 * screen with that music and records an analytics event, while the play button opens it with no
 * extras.
 */
package com.renreto.boombox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.renreto.boombox.PlayMusicActivty;
import com.renreto.boombox.R;
import com.renreto.boombox.adapter.RecommendListViewAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.util.ReadFileToRecommendPageData;
import com.renreto.boombox.util.WriteRecommendPageDataThread;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class RecommendFragment extends Fragment {
	private Context mContext;
	private Handler mHandler;
	private RecommendListViewAdapter rlvAdapter;
	private List<BBAPIMessageProtoc.MessageRecommendColumn> mrcList;
	private ListView listView;
	private ImageButton player;
	private ImageView updateTipIcon;
	
	/**
	 * The same file name is used both for reading the saved page and for writing the fresh copy,
	 * so the offline path shows whatever the last online load saved.
	 */
	public static final String fileName = "recommendPageData.bat";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
	
	/**
	 * 从本地文件恢复上次记录数据
	 * @return MessageRecommendPage
	 */
	public BBAPIMessageProtoc.MessageRecommendPage restoreMessageRecommendPageData(){
		ReadFileToRecommendPageData recommendPageData =new ReadFileToRecommendPageData(fileName);
		return recommendPageData.read();
	}
	
	/**
	 * 刷新布局
	 */
	public void refreshView(){
		// Each call starts a new worker thread, so repeated calls can run loads side by side, and
		// whichever finishes last sets mrcList.
		new Thread(new MessageRecommendPageThread()).start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = LayoutInflater.from(mContext).inflate(
				R.layout.fragment_recommend, null);
		// 通过根布局查找控件

		listView = (ListView) v.findViewById(R.id.recommend_content_listview);
		player = (ImageButton) v
				.findViewById(R.id.recommend_goToPlay_button);
		updateTipIcon = (ImageView) v.findViewById(R.id.recommend_updateTipIcon_imgView);
		player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent it = new Intent();
				it.setClass(mContext, PlayMusicActivty.class);
				startActivity(it);
			}
		});

		// On the first creation mrcList has not been loaded yet, so the adapter starts with no
		// list; the loaded columns reach it later through mHandler.
		rlvAdapter = new RecommendListViewAdapter(mContext, mrcList);

		listView.setAdapter(rlvAdapter);
		listView.setOnItemClickListener(new OnListViewItemClickListener());
		mHandler = new Handler(){
			@Override
			public void 	handleMessage(Message msg){
				super.handleMessage(msg);
				// Code 1 is the only message the worker sends, and it means mrcList now holds the
				// newly loaded columns.
				if (msg.what==1) {
					rlvAdapter.setMessageRecommendPage(mrcList);
				}
			}
		};
		// 加载线程会用到mHandler，须在其创建之后启动
		refreshView();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("推荐页 -----> onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("推荐页 -----> onPause()");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	/**
	 * Sends one click event whose attributes are the music name and ID, so each tapped track shows
	 * up in analytics.
	 */
	private void setUMengData(String musicName,String musicID){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("音乐名称", musicName);
		map.put("音乐ID", musicID);
		MobclickAgent.onEvent(mContext, "推荐页-点击", map);
	}

	class MessageRecommendPageThread implements Runnable {
		
		@Override
		public void run() {
			BBAPIMessageProtoc.MessageRecommendPage mrp;
			// Without a connection the page comes only from the local file; with a connection the
			// file is never read, even if the API call fails.
			if(!NetWork.hasNetWorkConnection(mContext)){
				mrp= restoreMessageRecommendPageData();
			}else {
				BBApi api = new BBApi();
				mrp = api.getMusicRecommend();
				// The file write runs on its own thread, so the list can be sent to the screen
				// without waiting for the disk.
				new Thread(new WriteRecommendPageDataThread(fileName,mrp)).start();
			}
			// A null page, for example when there is no saved file or the fetch failed, sends
			// nothing and leaves the current list on screen.
			if (mrp!=null) {
				mrp.getColumnCount();
				// mrcList is assigned before the message is sent, so the handler always reads the
				// list from this load or a later one.
				mrcList = mrp.getColumnList();
				Message msg = mHandler.obtainMessage();
				msg.what=1;
				mHandler.sendMessage(msg);
			}
		}
	}
	/*ListView监听器*/
	class OnListViewItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The cast assumes that every adapter item is a MessageMusic.
			BBAPIMessageProtoc.MessageMusic music = (BBAPIMessageProtoc.MessageMusic) rlvAdapter.getItem(position);
			Intent activityIT = new Intent();
			activityIT.setClass(mContext, PlayMusicActivty.class);

			// The music is passed twice, as raw protobuf bytes and as a Musicinfo built from it,
			// so the play screen can use either form.
			byte[] data = music.toByteArray();
			activityIT.putExtra("messageMusicData", data);
			activityIT.putExtra("musicinfo", new Musicinfo(music));
			startActivity(activityIT);
			setUMengData(music.getName(), music.getId());
			
		}
	}
}
