// Stand-in for the Weibo SDK (com.sina.weibo.sdk): a post made of text and an optional image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}
