/*
 * Shows two fragments declared in the layout, discover and recommend, and switches between them by
 * hiding one and showing the other when either tab button is tapped. Each switch and each resume
 * or pause reports page start and end events to the analytics SDK, based on which fragment is
 * hidden. onCreate registers a connectivity receiver and a city-change receiver, and onDestroy
 * unregisters both. The isActivityIsStop flag is set in onStop and cleared in onResume, and it
 * silences the connectivity receiver in between. Pressing back twice within two seconds stops two
 * services, saves a preference and ends the process.
 */
package com.renreto.boombox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.custom.TextImagButton;
import com.renreto.boombox.fragment.DiscoverFragment;
import com.renreto.boombox.fragment.RecommendFragment;
import com.renreto.boombox.server.playServices;
import com.renreto.boombox.util.CityUtils;
import com.umeng.analytics.MobclickAgent;

public class HomePageActivity extends FragmentActivity {
	private boolean hasHide = false;
	private boolean isFristShowUpdataIcon = true;
	private TextImagButton discoverBtn;
	private TextImagButton recommendBtn;
	private DiscoverFragment discoverFragment;
	private RecommendFragment recommendFragment;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. Because it starts at
	 * 0, the first back press always counts as a first press.
	 */
	private long exitTime = 0;
	private Context mContext;
	private NetWorkChangeReceiver mNetWChangeReceiver = null;
	private CityChangeReceiver mCityChangeReceiver = null;
	private boolean isActivityIsStop = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_page);
		this.mContext = this;

		// Views and fragments must be looked up before the receivers are registered, because both
		// receivers dereference the fragment fields.
		this.initView();
		this.registerNetWorkChangeReceiver();
		this.registerCityChangeReceiver();
	}

	private void initView() {
		Intent it = getIntent();

		discoverBtn = (TextImagButton) findViewById(R.id.home_discover_textImgButton);
		discoverBtn.setText("发现");
		discoverBtn.setImg(R.drawable.button_discover_selector);
		discoverBtn.setOnClickListener(new switchFragmentListener());

		recommendBtn = (TextImagButton) findViewById(R.id.home_recommend_textImgButton);
		recommendBtn.setText("推荐");
		recommendBtn.setImg(R.drawable.button_recommend_selector);
		recommendBtn.setOnClickListener(new switchFragmentListener());

		FragmentManager fm = this.getSupportFragmentManager();
		discoverFragment = (DiscoverFragment) fm
				.findFragmentById(R.id.home_discover_fragment);
		recommendFragment = (RecommendFragment) fm
				.findFragmentById(R.id.home_recommend_fragment);

		// Starts with discover visible and recommend hidden, so exactly one fragment is hidden
		// from the outset, as the page start and end helpers expect.
		showDiscoverFragment();

	}

	public Fragment getDiscoverFragment() {
		return discoverFragment;
	}

	/**
	 * Ends the analytics page of whichever fragment is currently hidden, checking discover first.
	 * After a tab switch, the hidden one is the page just left.
	 */
	private void onFragmentPageEnd() {
		if (discoverFragment.isHidden())
			MobclickAgent.onPageEnd("发现页");
		else if (recommendFragment.isHidden())
			MobclickAgent.onPageEnd("推荐页");
	}

	private void onFragmentPageStart() {
		if (!discoverFragment.isHidden())
			MobclickAgent.onPageStart("发现页");
		else if (!recommendFragment.isHidden())
			MobclickAgent.onPageStart("推荐页");
	}

	/**
	 * One class serves both buttons: any view id other than the discover button is treated as the
	 * recommend button.
	 */
	class switchFragmentListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.home_discover_textImgButton) {
				discoverBtn.setBackgroundColor(getResources().getColor(
						R.color.theme_color_press));
				recommendBtn.setBackgroundColor(getResources().getColor(
						R.color.theme_color));
				showDiscoverFragment();
			} else {
				discoverBtn.setBackgroundColor(getResources().getColor(
						R.color.theme_color));
				recommendBtn.setBackgroundColor(getResources().getColor(
						R.color.theme_color_press));
				showRecommendFragment();
			}
			// End must be logged before start so the analytics page sessions do not overlap. Both
			// read the hidden flags, so the switch is carried out first.
			getSupportFragmentManager().executePendingTransactions();
			HomePageActivity.this.onFragmentPageEnd();
			HomePageActivity.this.onFragmentPageStart();
		}
	}

	/**
	 * commit() only schedules the change, so the hidden flags are not updated until the
	 * transaction runs.
	 */
	private void showDiscoverFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction tf = fm.beginTransaction();
		tf.hide(recommendFragment);
		tf.show(discoverFragment);
		tf.commit();
	}

	private void showRecommendFragment() {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction tf = fm.beginTransaction();
		tf.hide(discoverFragment);
		tf.show(recommendFragment);
		tf.commit();
	}

	class NetWorkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getNetworkInfo returns null for a network type the device lacks, hence the null
			// checks below. Wi-Fi is reported in preference to mobile.
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// While stopped, the activity shows no toasts and does no refresh for connectivity
			// changes.
			if (isActivityIsStop)
				return;
			if (wifiNetInfo != null && wifiNetInfo.isAvailable()) {

				Toast.makeText(mContext, "已连接WIFI网络.", Toast.LENGTH_SHORT).show();
			} else if (mobNetInfo != null && mobNetInfo.isAvailable()) {
				Toast.makeText(mContext, "已连接手机网络.", Toast.LENGTH_SHORT).show();

			}

			// This runs independently of the toasts above. Any usable connection triggers a new
			// location request and a reload of the recommend list.
			if (NetWork.hasNetWorkConnection(mContext)) {
				BoomBoxApp.getInstance().requestLocation();
				recommendFragment.refreshView();
			}

		}
	}

	public void registerNetWorkChangeReceiver() {
		IntentFilter netWorkChangeIF = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

		mNetWChangeReceiver = new NetWorkChangeReceiver();
		this.registerReceiver(mNetWChangeReceiver, netWorkChangeIF);

	}

	class CityChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra is null if the sender omitted it. The value is then stored both in the
			// fragment and in the app-wide current city.
			String city = intent.getStringExtra("curcity");// 当前城市
			discoverFragment.setCity(city);
			BoomBoxApp.currentCity = city;
			discoverFragment.refreshView();
		}

	}

	/**
	 * The null checks let these be called even if registration never happened.
	 */
	public void unRegisterNetWorkChangeReceiver() {
		if (mNetWChangeReceiver != null)
			unregisterReceiver(mNetWChangeReceiver);
	}

	public void unRegisterCityChangeReceiver() {
		if (mCityChangeReceiver != null)
			unregisterReceiver(mCityChangeReceiver);
	}

	public void registerCityChangeReceiver() {
		IntentFilter cityChangeIF = new IntentFilter();
		// Only broadcasts with this exact custom action reach CityChangeReceiver.
		cityChangeIF.addAction("us.bestapp.boombox.city");

		mCityChangeReceiver = new CityChangeReceiver();
		this.registerReceiver(mCityChangeReceiver, cityChangeIF);
	}

	@Override
	protected void onDestroy() {

		System.out.println("HomePageActivity  onDestroy()");
		unRegisterNetWorkChangeReceiver();
		unRegisterCityChangeReceiver();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		System.out.println("HomePageActivity  onStart()");
		CityUtils mCityUtils = new CityUtils(mContext);

		// Any count of 1 or more shows the update tip on the discover tab. For example, 0 hides it
		// and 2 shows it.
		if (mCityUtils.getCityShowNewIcon() >= 1) {
			discoverFragment.showUpdateTipIcon(true);
		} else
			discoverFragment.showUpdateTipIcon(false);
		super.onStart();
	}

	@Override
	protected void onRestart() {
		System.out.println("HomePageActivity  onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("HomePageActivity  onResume()");
		super.onResume();
		// The flag is cleared here, not in onStart, so network broadcasts stay ignored until the
		// activity is fully resumed.
		isActivityIsStop = false;
		this.onFragmentPageStart();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.onFragmentPageEnd();
		MobclickAgent.onPause(this);
		System.out.println("HomePageActivity--> onPause()");
	}

	@Override
	protected void onStop() {
		System.out.println("HomePageActivity--> onStop()");

		isActivityIsStop = true;
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		// resultCode is not checked, so any returned intent is acted on. Unlike the city
		// broadcast, this path leaves BoomBoxApp.currentCity unchanged and only refreshes when the
		// city differs.
		if (it != null) {
			String city = it.getStringExtra("city");

			if (!BoomBoxApp.currentCity.equals(city)) {
				discoverFragment.setCity(city);
				discoverFragment.refreshView();
				super.onActivityResult(requestCode, resultCode, it);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 两次按返回键退出程序
		boolean flag = true;
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {

			// Worked example: exitTime 0, press at 10000 ms shows the toast and stores 10000. A
			// press at 11500 gives a gap of 1500, which is not above 2000, so the app exits. A
			// press at 12500 instead gives 2500 and shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_LONG).show();
				exitTime = System.currentTimeMillis();

			} else {
				// Analytics end and pause events are sent first, since the process is killed below
				// and onPause may never run.
				this.onFragmentPageEnd();
				MobclickAgent.onPause(this);
				MobclickAgent.onKillProcess(mContext);
				Intent stopServiceIt = new Intent();
				stopServiceIt.setClass(mContext, playServices.class);
				stopService(stopServiceIt);

				Intent stopDownloadServiceIt = new Intent();
				stopDownloadServiceIt.setClass(mContext, DownloadService.class);
				stopService(stopDownloadServiceIt);
				// Stores isFirst as false in the "first" preferences. commit() writes
				// synchronously, so the value is saved before the exit.
				SharedPreferences sp = this.getSharedPreferences("first", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("isFirst", false);
				edit.commit();
				// Waits one second on the UI thread before exiting. The exit sits in finally, so
				// it happens even if the sleep is interrupted.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {

					System.exit(0);
					System.out.println("HomePagerActivity onKeyDown");
				}

			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		// Returns true for every back key-down, so this method itself consumes the event and the
		// default back handling never runs.
		return flag;
	}

}
