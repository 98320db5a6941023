/*
 * Sends OAuth-signed POST requests to BOOM_BOX_URL plus an action name. It checks connectivity
 * first and hands back the response stream or body only on HTTP 200, otherwise null. The context
 * taken from the application at construction drives the connectivity check. Static helpers report
 * connectivity, show a toast when offline, and detect a connected Wi-Fi network.
 */
package com.renreto.boombox.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.oauth.BoomBoxApi;

import java.io.InputStream;
import java.net.URLEncoder;

import org.scribe.builder.ServiceBuilder;
import org.scribe.exceptions.OAuthConnectionException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * 联网类
 */
public class NetWork {

	public static String BOOM_BOX_URL = "http://api.sample-host.example/api/";
	
	protected Context context;

	public NetWork() {
		// hasNetWorkConnection calls getSystemService on this context, so it must be set before
		// any post.
		context = BoomBoxApp.getInstance();
	}

	/**
	 * oAuth post方式上传，返回服务器响应的数据流，失败时返回null
	 * 
	 * @param action
	 * @param bodyMessage 请求消息的字节
	 */
	protected InputStream oAuthPost(String action, byte[] bodyMessage) {
		InputStream in = null;
		if (hasNetWorkConnection(context)) {
			Response response = oAuthResponse(action, bodyMessage);
			if (response != null && response.getCode() == 200) {
				in = response.getStream();
			} 
		}
		// The caller reads the returned stream. A stream is returned only when the status is
		// exactly 200.
		return in;
	}

	protected InputStream oAuthPost(String action) {
		return oAuthPost(action, null);
	}

	protected String oAuthPostReturnString(String action, byte[] bodyMessage) {
		String msg = null;
		if (hasNetWorkConnection(context)) {
			Response response = oAuthResponse(action, bodyMessage);
			if (response == null) {
				// A failed send gives null here, as it does when offline.
				return null;
			}
			if (response.getCode() != 200) {
				// A non-200 body is printed, and null is returned.
				System.out.println("error=" + response.getBody());
			} else {
				msg = response.getBody();
			}
		}
		return msg;
	}

	private Response oAuthResponse(String action, byte[] bodyMessage) {
		Response response = null;
		try {
			String url = BOOM_BOX_URL + action;
			// A new service is built for each request.
			OAuthService service = new ServiceBuilder()
					.provider(BoomBoxApi.class).apiKey("YOUR_API_KEY")
					.apiSecret("YOUR_API_SECRET").build();
			OAuthRequest request = new OAuthRequest(Verb.POST, url);
			request.setCharset("utf-8");
			if (bodyMessage != null) {
				// The signature covers the field as text, as before; the body carries the message's
				// own bytes, percent-encoded by scribe's rules, so bytes that are not UTF-8 arrive intact.
				request.addBodyParameter("message_string", new String(bodyMessage, "utf-8"));
				// Decoding as ISO-8859-1 maps each byte to one char, so encoding round-trips every
				// byte. For example, 0x20 becomes "+" and then "%20", "*" becomes "%2A", and "%7E"
				// turns back into "~".
				String field = URLEncoder.encode(new String(bodyMessage, "ISO-8859-1"), "ISO-8859-1");
				request.addPayload("message_string=" + field.replace("*", "%2A").replace("+", "%20").replace("%7E", "~"));
			}

			Token accessToken = new Token("", "");
			service.signRequest(accessToken, request);
			response = request.send();

		} catch (OAuthConnectionException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception _e){
			_e.printStackTrace();
		}
		return response;
	}

	/**
	 * 判断网络是否连接
	 * @param context
	 * @return
	 */
	public static boolean hasNetWorkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when there is no default network, which counts as
		// disconnected.
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null && netinfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 提示网络未连接,请检查
	 * @param context
	 */
	public static void showNetworkConnectionPrompt(Context context){
		if(!hasNetWorkConnection(context)){
			Toast.makeText(context, "网络未连接,请检查!", Toast.LENGTH_LONG).show();
		}
	}
	
	public static boolean isWiFiActive(Context mContext) {
	    boolean wifiConnected = false;
	    ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null)
	    {
	        NetworkInfo[] infos = connectivity.getAllNetworkInfo();
	  
	        if (infos != null)
	        {
	            for (NetworkInfo ni : infos)
	            {
	                // Stops at the first network whose type name is "WIFI" and that is connected.
	                // A null service or array leaves the result false.
	                if (ni.getTypeName().equals("WIFI") && ni.isConnected())
	                {
	                   wifiConnected = true;
	                   break;
	                }
	            }
	        }
	    }    
	    return wifiConnected;
	}
}
