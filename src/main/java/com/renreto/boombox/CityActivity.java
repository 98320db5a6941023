/*
 * Shows a list of cities with their music counts and the device's current located city, and hands
 * the tapped city's title back through the activity result. Each time initData runs (on create and
 * on every city broadcast), it loads the stored cities and posts them to the UI handler. When
 * online, it also starts a worker that asks the server for counts since the last request time,
 * merges them into its own copy and posts that copy through the same handler. Connectivity
 * broadcasts ask the application for a new location; city broadcasts update the shown location and
 * reload the list. Both receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.renreto.boombox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreto.boombox.adapter.CityListViewAdapter;
import com.renreto.boombox.api.BBApi;
import com.renreto.boombox.api.NetWork;
import com.renreto.boombox.app.BoomBoxApp;
import com.renreto.boombox.custom.ExpandedListView;
import com.renreto.boombox.listener.ClickBackListener;
import com.renreto.boombox.proto.BBAPIMessageProtoc;
import com.renreto.boombox.util.CityUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityActivity extends Activity {

    private String TAG = "CityActivity";

    private CityActivity activity = this;
    private ImageButton ibtnCityBack;

    private ProgressBar pbCity;
    private ScrollView svCity;

    /**
     * Field initializers run in order, so activity already holds this when CityUtils and the
     * adapter receive it.
     */
    private CityUtils cityUtils = new CityUtils(activity);
    /**
     * The adapter shows this exact list; only the handler's case 0 replaces its contents, and it
     * does so on the UI thread.
     */
    private List<Map<String, Object>> cities = new ArrayList<Map<String, Object>>();
    /**
     * Total count read from the local store; the worker reads it to choose between a first full
     * load and an incremental one, and as the baseline for spotting new items.
     */
    private int allCityNumber;
    /**
     * Filled by setCityInfos together with the list; each worker copies it before merging server
     * counts.
     */
    private Map<String, Integer> citiesIndex = new HashMap<String, Integer>();

    private TextView tvCurrentCityName;
    private TextView tvCurrentCityCount;

    private ExpandedListView elvCity;
    /**
     * The adapter wraps cities itself, so changing that list and calling notifyDataSetChanged is
     * enough to refresh the view.
     */
    private CityListViewAdapter cityListViewAdapter = new CityListViewAdapter(activity, cities, null);

    private boolean hasData = false;

    /**
     * Stays null until onStart reads the application's city or a city broadcast sets it.
     */
    private String currentLocatedCity = null;

    private NetWorkChangeReceiver mNetWChangeReceiver = null;

    private CityChangeReceiver mCityChangeReceiver = null;

    /**
     * A Handler built without a Looper binds to the creating thread's Looper, here the main
     * thread, so handleMessage may touch views.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // What 0 carries the new list: it goes into the adapter's list here, on the UI
                // thread, right before the adapter is told; then the list shows and the spinner hides.
                case 0:
                    cities.clear();
                    // Unchecked cast: every sender of what 0 must pass a List of city maps, as
                    // initData and the worker both do.
                    cities.addAll((List<Map<String, Object>>) msg.obj);
                    cityListViewAdapter.notifyDataSetChanged();
                    svCity.setVisibility(View.VISIBLE);
                    pbCity.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, hence before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city);

        ibtnCityBack = (ImageButton) findViewById(R.id.ibtn_city_back);
        ibtnCityBack.setOnClickListener(new ClickBackListener(this));

        pbCity = (ProgressBar) findViewById(R.id.pb_city);
        svCity = (ScrollView) findViewById(R.id.sv_city);
        tvCurrentCityName = (TextView) findViewById(R.id.tv_current_city_name);

        // Placeholder until onStart or a city broadcast writes the real location.
        tvCurrentCityName.setText("正在定位…");

        tvCurrentCityCount = (TextView) findViewById(R.id.tv_current_city_count);
        tvCurrentCityCount.setVisibility(View.INVISIBLE);

        elvCity = (ExpandedListView) findViewById(R.id.elv_city);
        elvCity.setOnItemClickListener(new ELVCityOnItemClickListener());
        elvCity.setAdapter(cityListViewAdapter);

        registerNetWorkChangeReceiver();
        registerCityChangeReceiver();
        initData();
    }

    /**
     * 读取本地城市列表，有网络时请求城市音乐数量
     */
    public void initData() {

        // Fills a new list and citiesIndex from the local store and returns the total count; 0
        // means nothing was stored yet.
        List<Map<String, Object>> loaded = new ArrayList<Map<String, Object>>();
        allCityNumber = cityUtils.setCityInfos(loaded, citiesIndex);// 读取城市列表

        // With nothing stored, nothing is posted here and the spinner stays until the worker
        // reports.
        if (allCityNumber > 0) {
            hasData = true;
            handler.obtainMessage(0, loaded).sendToTarget();
        }

        if (NetWork.hasNetWorkConnection(this)) {
            // The request blocks, so it runs on a worker thread, on its own copy of the list;
            // results come back through handler.
            new Thread(new GetCityMusicCountRunnable(loaded)).start();// 请求城市数据
        } else {
            // Offline, only stored cities (if any) are shown; with none stored the spinner keeps
            // showing.
            Toast.makeText(this, "没有网络，请连网后重试！", Toast.LENGTH_SHORT).show();
        }

    }

    public void registerNetWorkChangeReceiver() {
        IntentFilter netWorkChangeIF = new IntentFilter(
                android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        mNetWChangeReceiver = new NetWorkChangeReceiver();

        registerReceiver(mNetWChangeReceiver, netWorkChangeIF);// 注册网络状态
    }

    /**
     * 卸载网络连接广播接收者
     */
    public void unRegisterNetWorkChangeReceiver() {

        if (null != mNetWChangeReceiver) {
            unregisterReceiver(mNetWChangeReceiver);
        }
    }

    public void unRegisterCityChangeReceiver() {

        if (null != mCityChangeReceiver) {
            unregisterReceiver(mCityChangeReceiver);
        }
    }

    /**
     * 注册城市定位改变广播接收者
     */
    public void registerCityChangeReceiver() {
        IntentFilter cityChangeIF = new IntentFilter();
        // Receivers registered this way run onReceive on the main thread, so CityChangeReceiver
        // can update views and call initData directly.
        cityChangeIF.addAction("us.bestapp.boombox.city");
        mCityChangeReceiver = new CityChangeReceiver();

        registerReceiver(mCityChangeReceiver, cityChangeIF);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The application's city is read only while no location is known, so a value already set
        // by a broadcast is kept on later starts.
        if (currentLocatedCity == null) {
            BoomBoxApp application = (BoomBoxApp) getApplication();
            currentLocatedCity = application.currentCity;
            tvCurrentCityName.setText("当前位置：" + currentLocatedCity);
        }

        svCity.smoothScrollBy(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面统计
        MobclickAgent.onPageStart("城市选择页");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 页面统计
        MobclickAgent.onPageEnd("城市选择页");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Both receivers are released here, matching their registration in onCreate.
        unRegisterCityChangeReceiver();
        unRegisterNetWorkChangeReceiver();

        super.onDestroy();
    }

    class NetWorkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobNetInfo = connectMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            NetworkInfo wifiNetInfo = connectMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Wi-Fi is checked first, so when both networks are available only the Wi-Fi toast
            // shows.
            if (wifiNetInfo != null && wifiNetInfo.isAvailable()) {// 如果wifi连接有效
                Toast.makeText(activity, "已连接WIFI网络.", Toast.LENGTH_SHORT).show();
            } else if (mobNetInfo != null && mobNetInfo.isAvailable()) {// 如果手机网络有效
                Toast.makeText(activity, "已连接手机网络.", Toast.LENGTH_SHORT).show();
            }

            // Location is requested only when NetWork reports a connection, whatever the toasts
            // above showed.
            if (NetWork.hasNetWorkConnection(activity)) {
                // 当网络连接成功时，激活定位
                BoomBoxApp.getInstance().requestLocation();
            }
        }

    }

    private class ELVCityOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The click position is used directly as an index into cities, the adapter's own list.
            Map<String, Object> curCity = cities.get(position);

            String cityId = (String) curCity.get("id");

            cityUtils.clearCityInfo(cityId);

            // Drops the new-data mark (1) that the worker sets on the first entry.
            curCity.put("new", 0);

            String cityTitle = (String) curCity.get("title");
            Log.i(TAG, cityTitle);
            Intent intent = new Intent();
            intent.putExtra("city", cityTitle);

            setUMengData(cityTitle);

            // The chosen title travels back under the extra "city" with result code
            // RESULT_CANCELED.
            activity.setResult(RESULT_CANCELED, intent);
            activity.finish();
        }
    }

    private class CityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "CityActivityReceiver");
            currentLocatedCity = intent.getStringExtra("curcity");
            tvCurrentCityName.setText("当前位置：" + currentLocatedCity);
            // Each city broadcast reloads the list and, when online, starts another count request.
            initData();
        }

    }

    private class GetCityMusicCountRunnable implements Runnable {

        // The worker's own copies; they hide the activity's fields, so run() never touches the
        // list that the adapter shows.
        private List<Map<String, Object>> cities;
        private Map<String, Integer> citiesIndex;

        /**
         * Copies are made on the UI thread before the worker starts. Only the containers are
         * copied; the city maps inside are the same objects the displayed list holds.
         */
        GetCityMusicCountRunnable(List<Map<String, Object>> loaded) {
            cities = new ArrayList<Map<String, Object>>(loaded);
            citiesIndex = new HashMap<String, Integer>(CityActivity.this.citiesIndex);
        }

        @Override
        public void run() {

            // The stored time is sent only when cities already exist locally.
            String lastuUtcTime = cityUtils.restoreLastRequestTime();

            BBAPIMessageProtoc.Pagination pag = null;
            if (allCityNumber > 0) {
                pag = BBAPIMessageProtoc.Pagination.newBuilder().setItemDate(lastuUtcTime).build();
            } else {
                // With nothing stored, the item date "0" asks for the full list.
                pag = BBAPIMessageProtoc.Pagination.newBuilder().setItemDate("0").build();// 首次，加载城市列表；
            }

            BBAPIMessageProtoc.MessageDiscoveryFeedCountGet get = BBAPIMessageProtoc.MessageDiscoveryFeedCountGet.newBuilder().setPagination(pag).build();

            BBApi bbApi = new BBApi();

            // A null result skips merging, and the copy is posted unchanged.
            BBAPIMessageProtoc.MessageCityMusicCountContainer mcmcc = bbApi.getMessageCityMusicCountContainer(get);

            if (mcmcc != null) {

                // Saved only once the counts came, so a failed request leaves the next one asking
                // from the same time.
                cityUtils.saveLastRequestTime();

                // Merges the server counts into the copy and returns the new total, with the old
                // total passed in for comparison.
                int newAllCityNumber = cityUtils.updateCityInfos(cities, citiesIndex, mcmcc, allCityNumber);

                // Example: a stored total of 120 and a merged total of 125 give entry 0 number 125
                // and new 1; an equal or lower total leaves entry 0 as it was.
                if (newAllCityNumber > allCityNumber) {
                    Map<String, Object> allCity = cities.get(0);
                    allCity.put("number", newAllCityNumber);
                    allCity.put("new", 1);// 有新数据标记
                }
            }

            // Posted even when the request returned nothing, so the spinner is hidden once the
            // worker finishes normally.
            handler.obtainMessage(0, cities).sendToTarget();
        }

        /**
         * Subtracts the zone and daylight offsets from the epoch millis. At UTC+8 without daylight
         * saving, the result is 28,800,000 less than the current epoch millis.
         */
        public String getCurrentUtcTime() {
            Calendar cal = Calendar.getInstance();
            int zoneOffset = cal.get(Calendar.ZONE_OFFSET); // 毫秒
            int dstOffset = cal.get(Calendar.DST_OFFSET); // 毫秒
            cal.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset)); // 直接减去时间偏移量,得到标准GMT时间
            return String.valueOf(cal.getTimeInMillis());
        }
    }

	/**
	 * Sends one analytics event for the chosen city, with its name as the only attribute.
	 */
	private void setUMengData(String city){
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("城市名称", city);

		MobclickAgent.onEvent(activity, "选择城市", map);
	}

}
