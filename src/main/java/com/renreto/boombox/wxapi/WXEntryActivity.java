/*
 * Receives callbacks from the com.tencent.mm.sdk API: onCreate passes the launching intent to the
 * app-wide API object, which calls back onReq or onResp on this activity. onResp turns the
 * response error code into a toast message and closes the activity.
 */
package com.renreto.boombox.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.renreto.boombox.app.BoomBoxApp;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IWXAPI api = BoomBoxApp.getInstance().getWxAPI();
		// Passes the intent's request or response to onReq or onResp below, with this activity as
		// the handler.
		api.handleIntent(getIntent(),this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onReq(BaseReq baseReq) {
		Log.d("debug","WXEntryActivity -- > onRep() ");
	}

	@Override
	public void onResp(BaseResp baseResp) {
		String results;
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			results = "认证失败!";
			break;
		// Code -3 is matched as a literal and shows the same failure message as the default
		// branch.
		case -3:
			results = "分享失败!";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			results = "取消分享!";
			break;
		case BaseResp.ErrCode.ERR_OK:
			results = "分享成功!";
			break;
		default:
			results = "分享失败!";
			break;
		}
		Toast.makeText(this, results, Toast.LENGTH_LONG).show();
		// Finishes after every response, whatever its code, while onReq only logs and leaves the
		// activity open.
		finish();		
	}

}
