// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the share API the app calls. The implementation
// is in WeiboShareSDK.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();

    boolean checkEnvironment(boolean showDownloadDialog) throws WeiboShareException;

    boolean sendRequest(SendMultiMessageToWeiboRequest request);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
