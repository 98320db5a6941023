// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the exception the share API's environment check
// declares; the stand-in never throws it.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends Exception {

    private static final long serialVersionUID = 1L;
}
