/*
 * Client calls for the music service. Each method serializes its protobuf request, passes the
 * bytes to the inherited oAuthPost under one of the action names above, and reads the reply as a
 * ResponseString envelope. The envelope's content type must equal the fully qualified name of the
 * expected message, and only then are its contentString bytes parsed into the typed result. No
 * network, a non-200 status, a parse failure or a different content type all yield null, because
 * network and parse exceptions are printed rather than thrown. The methods share no state beyond
 * the context that NetWork sets at construction.
 */
package com.renreto.boombox.api;

import android.util.Log;

import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;

/**
 * API调用
 */
public class BBApi extends NetWork{
	//标签搜索歌曲url
	static final String MUSIC_BY_TAG = "music_get_by_tags";
	//关键字搜索歌曲url
	static final String SEARCH_BY_KEYWORD = "mq_api_search_by_keyword";
	//标签搜索url
	static final String SEARCH_BY_TAG = "mq_api_search_by_tag";
	//搜索页提示
	static final String SEARCH_PAGE_PROMPT = "mq_api_search_prompt_get_with_count";
	//地区名字搜索歌曲url
	static final String MUSIC_BY_LOCATION = "mq_api_location_music_list_get";
	//按城市获取歌曲
	static final String MUSIC_BY_CITY = "mq_api_music_get_by_city";
	//广播
	static final String MUSIC_FEED_GET = "mq_api_city_music_feed_get";
	//广播内容数量
	static final String MUSIC_FEED_COUNT_GET = "mq_api_city_music_feed_count_get";
	//所有城市广播内容
	static final String MUSIC_FEED_GET_ALL = "mq_api_city_music_feed_get_all";
	//获取推荐歌曲列表
	static final String MUSIC_RECOMMEND = "api_recommend_get";
	//获取歌曲封面路径
	public static final String COVER_URI = "http://www.sample-host.example/cover/";
	//获取歌曲路径
	public static final String MUSIC_URI = "http://www.sample-host.example/music/";
	//分享网页地址
	public static final String SHARE_URI = "http://www.sample-host.example/music/share/";
	
	/**
	 * 根据标签搜索歌曲
	 * @param tagNames
	 * @return
	 */
	public BBAPIMessageProtoc.MessageMusicContainer getMusicByTags(BBAPIMessageProtoc.MessageTagNames tagNames){
		// The request argument must not be null here, because toByteArray is called on it without
		// a check and NullPointerException is not among the caught exceptions.
		InputStream in = null;
		BBAPIMessageProtoc.MessageMusicContainer result = null;
		try{
			in = oAuthPost(MUSIC_BY_TAG,tagNames.toByteArray());
			// oAuthPost returns null when offline, when no response arrives, or when the status is
			// not 200, and in each case result stays null.
			if (in != null){
				// The envelope is decoded first, and the real payload is nested inside it as the
				// contentString bytes.
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				// Example: an envelope whose contentType is
				// "proto.BBAPIMessage_pb2.MessageMusicContainer" passes and its payload is
				// decoded. One carrying "proto.BBAPIMessage_pb2.MessageRecommendPage" fails the
				// equals, so null is returned.
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageMusicContainer")){
					try {
						// A malformed payload is caught here, apart from a malformed envelope,
						// which is caught below. Either way result stays null.
						result=BBAPIMessageProtoc.MessageMusicContainer.parseFrom(rs.getContentString().toByteArray());
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
	
				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}	
	
	/**
	 * 一个地区的信息返回所有用户分享的歌曲
	 * @param city
	 * @return
	 */
	public BBAPIMessageProtoc.MessageCityMusicContainer getMusicByCity(BBAPIMessageProtoc.MessageCity city){
		InputStream in = null;
		BBAPIMessageProtoc.MessageCityMusicContainer result = null;
		try{
			in = oAuthPost(MUSIC_BY_CITY,city.toByteArray());
			if (in != null){
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				// Prints the whole envelope to standard output on every successful read.
				System.out.println("rs>>>"+rs);
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageCityMusicContainer")){
					// Unlike getMusicByTags, a payload parse failure here falls through to the
					// outer InvalidProtocolBufferException catch. The result is null in both
					// cases.
					result=BBAPIMessageProtoc.MessageCityMusicContainer.parseFrom(rs.getContentString().toByteArray());

				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * 根据用户坐标，在制定时间以内，发布在当前城市的歌曲
	 * @param pageGet
	 * @return
	 */
	public BBAPIMessageProtoc.MessageDiscoveryFeedPage
	getDiscoveryFeedPageByCity(BBAPIMessageProtoc.MessageDiscoveryFeedPageGet pageGet){
		InputStream in = null;
		BBAPIMessageProtoc.MessageDiscoveryFeedPage result = null;
		try{
			// Only this method accepts a null request: it returns null without posting. Its extra
			// catches for NullPointerException and Exception also turn any runtime failure into a
			// null result.
			if (pageGet != null){
			  in = oAuthPost(MUSIC_FEED_GET,pageGet.toByteArray());
			  if(in != null){
				  BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
					if(rs.getContentType() != null 
							&& rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageDiscoveryFeedPage")){
						result = BBAPIMessageProtoc.MessageDiscoveryFeedPage.parseFrom(rs.getContentString().toByteArray());
					}
			  }
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException ex){
			//空指针
			ex.printStackTrace();
		}catch(Exception _e){
			_e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 在当前时间范围内是否有内容更新
	 * @param countGet
	 * @return
	 */
	public BBAPIMessageProtoc.MessageCityMusicCountContainer 
	getMessageCityMusicCountContainer(BBAPIMessageProtoc.MessageDiscoveryFeedCountGet countGet){
		InputStream in = null;
		BBAPIMessageProtoc.MessageCityMusicCountContainer result = null;
		try{
			in = oAuthPost(MUSIC_FEED_COUNT_GET,countGet.toByteArray());
			if(in != null){
				 BBAPIMessageProtoc.ResponseString rs = BBAPIMessageProtoc.ResponseString.parseFrom(in);
				// The expected type here is MessageCityMusicCountContainer. The request is the
				// count query, not a page query.
				if(rs.getContentType() != null && 
						rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageCityMusicCountContainer")){
                      result = BBAPIMessageProtoc.MessageCityMusicCountContainer.parseFrom(rs.getContentString().toByteArray());
				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
    /**
     * 所有城市广播
     * @param pageGet
     * @return
     */
	public BBAPIMessageProtoc.MessageDiscoveryFeedPage
	 getDiscoveryFeedPageAllCities(BBAPIMessageProtoc.MessageDiscoveryFeedPageGet pageGet){
		InputStream in = null;
		BBAPIMessageProtoc.MessageDiscoveryFeedPage result = null;
		// Sends the same request type as getDiscoveryFeedPageByCity, but to the all-cities action.
		// pageGet must be non-null here, since there is no null guard and no catch for runtime
		// exceptions.
		try{
			
			in = oAuthPost(MUSIC_FEED_GET_ALL,pageGet.toByteArray());
			if(in != null){
				 BBAPIMessageProtoc.ResponseString rs = BBAPIMessageProtoc.ResponseString.parseFrom(in);
				if(rs.getContentType() != null 
						&& rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageDiscoveryFeedPage")){
				  result = BBAPIMessageProtoc.MessageDiscoveryFeedPage.parseFrom(rs.getContentString().toByteArray());
				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 歌曲推荐
	 * @return
	 */
	public BBAPIMessageProtoc.MessageRecommendPage getMusicRecommend(){
		InputStream in = null;
		BBAPIMessageProtoc.MessageRecommendPage result = null;
		// The one-argument oAuthPost sends no body, so this request carries no message_string
		// field.
		try{
			in = oAuthPost(MUSIC_RECOMMEND);
			if (in != null){
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageRecommendPage")){
					try {
						result=BBAPIMessageProtoc.MessageRecommendPage.parseFrom(rs.getContentString().toByteArray());
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
	
				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据标签搜索
	 * @param tag
	 * @return
	 */
	public BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer searchMusicByTag(BBAPIMessageProtoc.MessageTag tag){
		InputStream in = null;
		BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer result = null;
		try{
			// Unlike its siblings, this method logs each stage under the tag "BBApi": the start,
			// the envelope's content type, the decoded result, or an empty reply.
			Log.i("BBApi","启动searchMusicByTag");
			in = oAuthPost(SEARCH_BY_TAG,tag.toByteArray());
			if (in != null){
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				Log.i("BBApi",rs.getContentType());
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageSearchResultMusicAndLocationContainer")){
					try {
						result=BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer.parseFrom(rs.getContentString().toByteArray());
						Log.i("BBApi",result.toString());
						// Returns straight from the try once decoding succeeds. Every other path
						// reaches the trailing return null, so result is never read after this
						// point.
						return result;
						
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
	
				}
			}else{
				// Reached when oAuthPost gives null, meaning offline, no response, or a status
				// other than 200.
				Log.i("BBApi","searchMusicByTag获取为空");
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据关键字搜索
	 * @param search
	 * @return
	 */
	public BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer searchMusicByKeyword(BBAPIMessageProtoc.MessageSearch search){
		InputStream in = null;
		BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer result = null;
		try{
			in = oAuthPost(SEARCH_BY_KEYWORD,search.toByteArray());
			if (in != null){
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				// Expects the same reply type as searchMusicByTag, but without logging. A decoded
				// value is returned through result at the end.
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageSearchResultMusicAndLocationContainer")){
					try {
						result=BBAPIMessageProtoc.MessageSearchResultMusicAndLocationContainer.parseFrom(rs.getContentString().toByteArray());
					} catch (InvalidProtocolBufferException e) {
						e.printStackTrace();
					}
	
				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获得某个地区的歌曲
	 * @param location
	 * @return
	 */
	public BBAPIMessageProtoc.MessageMusicContainer getMusicByLocation(BBAPIMessageProtoc.MessageLocation location){
		InputStream in = null;
		BBAPIMessageProtoc.MessageMusicContainer result = null;
		
		// Checks the same content type as getMusicByTags, so both return a MessageMusicContainer
		// decoded the same way. location must be non-null.
		try{
			in = oAuthPost(MUSIC_BY_LOCATION,location.toByteArray());
			
			if (in != null){
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageMusicContainer")){
					result=BBAPIMessageProtoc.MessageMusicContainer.parseFrom(rs.getContentString().toByteArray());
					
				}
			}
		}catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * 获得热门标签和各标签下面的热门歌曲总数
	 * @param countGet
	 * @return
	 */
	public BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer 
	getSearchPagePrompt(BBAPIMessageProtoc.MessageTagSortAndItemPromptCountGet countGet){
		InputStream in = null;
		BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer result = null;
		
		try {
			in = oAuthPost(SEARCH_PAGE_PROMPT,countGet.toByteArray());
			if(in != null){
				BBAPIMessageProtoc.ResponseString rs=BBAPIMessageProtoc.ResponseString.parseFrom(in);
				// Any content type other than MessageTagSortAndItemPromptCountContainer leaves
				// result null.
				if(rs.getContentType()!=null&&rs.getContentType().equals("proto.BBAPIMessage_pb2.MessageTagSortAndItemPromptCountContainer")){
					result = BBAPIMessageProtoc.MessageTagSortAndItemPromptCountContainer.parseFrom(rs.getContentString().toByteArray());
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}	
}
