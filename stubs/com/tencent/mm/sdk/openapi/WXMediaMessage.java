// Stand-in for the WeChat SDK (old com.tencent.mm.sdk.openapi): the message a share request carries.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    /** The only media the app sends is music. */
    public WXMusicObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;
}
