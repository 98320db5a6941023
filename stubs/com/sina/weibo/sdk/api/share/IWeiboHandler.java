// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the callback that receives Weibo's response.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
