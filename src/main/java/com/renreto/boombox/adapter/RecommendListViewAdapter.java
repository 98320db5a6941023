/*
 * Feeds a list view with recommendation rows, each built from the first music entry of a
 * MessageRecommendColumn. getView inflates item_recommend only for a fresh row and keeps its four
 * views in a ViewHolder stored as the row's tag. It then fills in the name, the publisher, a cover
 * loaded through ImageLoader and a trimmed tag string from MessageMusicUtil. The column list may
 * start as null, which gives an empty list, and setMessageRecommendPage supplies it later.
 */
package com.renreto.boombox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageMusic;
import com.renreto.boombox.proto.BBAPIMessageProtoc.MessageRecommendColumn;
import com.renreto.boombox.util.DisplayImageOptionsUtil;
import com.renreto.boombox.util.MessageMusicUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecommendListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<MessageRecommendColumn> mMrcList;
	
	public RecommendListViewAdapter(Context ctx,List<MessageRecommendColumn> mrc) {
		mContext = ctx;
		mMrcList = mrc;
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list asks getView for no rows until a list is
		// set.
		return mMrcList == null ? 0 : mMrcList.size();
	}

	@Override
	public Object getItem(int position) {
		if(mMrcList == null){
			return null;
		}
		
		MessageRecommendColumn mrc = mMrcList.get(position);
		// Only music item 0 of each column is exposed, the same item that getView displays.
		return mrc.getMusicItem(0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder = null;
		
		System.out.println("RecommendListViewAdapter getView()  position:"+position);
		
		
		// Views are inflated and looked up only for a fresh row; a recycled row reuses the holder
		// saved in its tag, so the lookups run once per row view.
		if(convertView == null){
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend, null);
			mViewHolder.coverImg = (ImageView) convertView.findViewById(R.id.recommend_item_cover_imgView);
			mViewHolder.musicName = (TextView) convertView.findViewById(R.id.recommend_item_musicName_textView);
			mViewHolder.publisher = (TextView) convertView.findViewById(R.id.recommend_item_publisher_textView);
			mViewHolder.tagGroup = (TextView) convertView.findViewById(R.id.recommend_item_tagGroup_textView);
			convertView.setTag(mViewHolder);
			
		} else {
			mViewHolder = (ViewHolder)convertView.getTag();
		}
		
		// 设置数据
		MessageRecommendColumn mrc = mMrcList.get(position);
		MessageMusic mm = mrc.getMusicItem(0);
		mViewHolder.musicName.setText(mm.getName());
		mViewHolder.publisher.setText(mm.getPublisher());
		// The cover field is appended to a fixed base URL to form the image address handed to
		// ImageLoader.
		String coverUri= "http://www.covers.example/cover/"+mm.getCover();
		ImageLoader.getInstance().displayImage(coverUri, mViewHolder.coverImg,DisplayImageOptionsUtil.getItemCoverOptions());
		
		String tagGroupStr = MessageMusicUtil.getMusicTag(mm);
		mViewHolder.tagGroup.setText(tagGroupStr.trim());

		
		return convertView;
	}

	class ViewHolder {
		ImageView coverImg;
		TextView musicName;
		TextView publisher;
		TextView tagGroup;
	}
	
	public void setMessageRecommendPage(List<MessageRecommendColumn> mrc) {
		// Takes the given list only if none is held yet; once a list is set, later calls change
		// nothing and trigger no refresh.
		if(mMrcList == null) {
			mMrcList = mrc;
			this.notifyDataSetChanged();
		}
	}

}
