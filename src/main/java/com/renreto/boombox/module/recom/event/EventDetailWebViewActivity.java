/*
 * Shows a web page inside a WebView under a titled bar, taking the title and the address from the
 * launching intent. launch() stores them under the "name" and "url" extras, and onCreate reads
 * them back. onCreate then either configures and loads the WebView or hides it when the state
 * helper reports an error. Resume, pause and destroy are passed on to the WebView, and the back
 * key walks its history before leaving the activity.
 */
package com.renreto.boombox.module.recom.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.player.control.PlaybackController;
import com.renreto.boombox.player.service.PlayService;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.StateViewHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class EventDetailWebViewActivity extends BaseActivity {
    private StateViewHelper statusHelper = null;

    @ViewInject(R.id.webview)
    private WebView webView;
    private WebSettings webSettings;

    /**
     * The extra keys set here must stay equal to those read in onCreate, or the title and page
     * arrive there as null.
     */
    public static void launch(Activity context, String name, String url) {
        Intent intent = new Intent(context, EventDetailWebViewActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        View root = inflater.inflate(R.layout.activity_leaderboard_detail, null);
        setContentView(root);
        // Must follow setContentView: injection looks up the annotated webView field in the
        // content set just above, and webView stays null without it.
        ViewUtils.inject(this);
        String name = getIntent().getStringExtra("name");
        String url = getIntent().getStringExtra("url");
        ActivityUtils.setTitle(this, name, true);
        statusHelper = new StateViewHelper(root);
        // The WebView is set up and loaded only when the helper built on this root reports no
        // error; otherwise no page is requested.
        if (!statusHelper.isError()) {
            webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // 设置缩放
            webSettings.setSupportZoom(true);
            // 设置内置的缩放控件。若为false，则该WebView不可缩放
            webSettings.setBuiltInZoomControls(true);
            // 隐藏原生的缩放控件
            webSettings.setDisplayZoomControls(false);

            // 与js交互
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new EventWebViewClient(this));
            webView.loadUrl(url);
        } else {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pauses playback only when a controller exists and reports that it is playing; with no
     * controller it does nothing.
     */
    final void pauseIfPlaying() {
        PlaybackController controller = PlayService.buffering();
        if (controller != null && controller.getControls().isPlaying()) {
            PlayService.buffering().getControls().pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the page history first, and closes the activity only once the WebView
        // has no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
