/*
 * Sets up process-wide state when the Android application starts. onCreate records the singleton,
 * reads the first-launch flag, listens for call-state changes, loads the cached city and starts
 * Baidu location, then starts the playback and download services, configures the image loader and
 * registers with WeChat. Public static fields hold playback, network and city state that other
 * classes read and write directly. The location listener saves each city it gets to shared
 * preferences and broadcasts it. The phone listener pauses or resumes playback by sending start
 * commands to playServices.
 */
package com.renreto.boombox.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.renreto.boombox.DownloadService;
import com.renreto.boombox.PlayService;
import com.renreto.boombox.bean.Musicinfo;
import com.renreto.boombox.server.playServices;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

public class BoomBoxApp extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the application object has been
     * created.
     */
    private static BoomBoxApp instance;

    public static final String WEI_XIN_API_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI wxAPI;

    public static final int REQUEST_LOCATION_CITY = 100;


    private LocationClient locationClient;

    private BDLocationListener myLocationListener = new myLocationListener();


    /**
     * Starts as the placeholder, is replaced by the cached value in getCity and by each located
     * city in setCity; Musicinfo compares track cities against it.
     */
    public static String currentCity = "无法定位";


    // 用来记住当前播放是否在播放，还是暂停//
    public static boolean isPlay = false;

    // 当前播放的ID号//
    public static String playID = "";

    // 当前播放的音乐index//
    public static int curPlayingMusicPosition = -1;


    // 记住当前网络链接状态//
    public static boolean isNetWorkConnection = false;

    public static boolean isFristOpenAPP = false;

    // 是否是点击播放按钮的//
    public static boolean isPressPlayBtn = false;

    // 基础信息数据是否加载好//
    public static boolean isLoadReady = false;


    /**
     * Application 启动的时侯调用
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other steps so any code they run can already reach the application
        // through getInstance.
        instance = this;
        System.out.println("deivice info ==== >>>> " + BoomBoxApp.getDeviceInfo(this));
        initUMengDataRecords();
        // 开启首次开启检测 //
        getFristOpenAPP();
        // 开启电话监听 //
        initTelephonyManager();
        // 热模式下，从本地取缓存的城市名称 //
        getCity();
        // 开始定位服务 //
        startLocationClient();

        // 开始播放显示服务 //
        startPlayService();

        // 开启图片缓存机制 //
        ininImageLoader();

        // 加载微信 //
        regToWeiXin();

        // 启动下载服务 //
        startDownloadService();

        // 启动播放服务 //
        startMyPlayService();

    }

    // 电话监听 //
    private TelephonyManager phoneManager;

    public void initTelephonyManager() {
        phoneManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only call-state changes are delivered to the listener, which is created once here.
        phoneManager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Ringing or an active call sends msg 1 while playback runs. A return to idle sends msg 0 with
     * the current track when playback is stopped and a track is known.
     */
    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_IDLE) {     //手机空闲//
                System.out.println("手机空闲");
                // With no track data there is nothing to resume, so idle does nothing; it also
                // does nothing while music is already playing.
                if (!playServices.isStart && playServices.curPlayingMusicData != null) {
                    System.out.println("音乐没有播放,发送播放消息");
                    //音乐没有播放//
                    Intent intentPlay =
                            new Intent(BoomBoxApp.this, playServices.class);
                    // msg 0 with status 2 asks the play service to resume the paused track. The
                    // track travels both as a Musicinfo and as raw protobuf bytes.
                    intentPlay.putExtra("msg", 0);
                    intentPlay.putExtra("mm", new Musicinfo(playServices.curPlayingMusicData));
                    intentPlay.putExtra("messageMusicData", playServices.curPlayingMusicData.toByteArray());
                    intentPlay.putExtra("status", 2);
                    startService(intentPlay);
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING) { //手机响铃//
                System.out.println("手机铃响:  " + incomingNumber);
                if (playServices.isStart) {
                    System.out.println("音乐正在播放,发送暂停消息");
                    Intent intentPause =
                            new Intent(BoomBoxApp.this, playServices.class);
                    intentPause.putExtra("msg", 1);
                    startService(intentPause);
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {   //通话中//
                System.out.println("通话中" + incomingNumber);
                System.out.println("手机铃响:  " + incomingNumber);
                if (playServices.isStart) {
                    System.out.println("音乐正在播放,发送暂停消息");
                    Intent intentPause =
                            new Intent(BoomBoxApp.this, playServices.class);
                    intentPause.putExtra("msg", 1);
                    startService(intentPause);
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    // =============== 设备相关信息 ==========//

    /**************************************************************
     * 获取设备标识信息（mac 与 device_id）的 JSON 字符串
     ***************************************************************/
    public static String getDeviceInfo(Context ctx) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            // device_id falls back from the telephony ID to the Wi-Fi MAC and then to ANDROID_ID,
            // each used only when the one before is null or empty.
            String device_id = tm.getDeviceId();

            WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            json.put("mac", mac);

            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);


            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    // 友盟统计配置//
    public void initUMengDataRecords() {
        // 在线参数配置 //
        MobclickAgent.updateOnlineConfig(this);
        // 禁用默认统计时长方案 //
        MobclickAgent.openActivityDurationTrack(false);
    }

    // 获取第一次不是第一次启动 //
    public void getFristOpenAPP() {
        SharedPreferences sp = this.getSharedPreferences("first", MODE_PRIVATE);
        // "isFirst" defaults to true, so the flag stays true on every launch until
        // setNotFristOpenAPP has committed false.
        isFristOpenAPP = sp.getBoolean("isFirst", true);
    }

    public void setNotFristOpenAPP() {
        SharedPreferences sp = this.getSharedPreferences("first", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("isFirst", false);
        // commit writes synchronously, so the flag is stored by the time this method returns.
        edit.commit();
    }

    /**
     * The registration result is only logged; getWxAPI returns this instance even when
     * registration failed, and null before onCreate reaches this step.
     */
    private void regToWeiXin() {
        // 创建微信 API 实例
        wxAPI = WXAPIFactory.createWXAPI(this, WEI_XIN_API_ID, true);
        // 将该app注册到微信
        boolean success = wxAPI.registerApp(WEI_XIN_API_ID);
        System.out.println("regToWeiXin()--->" + success);
    }

    public IWXAPI getWxAPI() {
        return wxAPI;
    }

    /**
     * startMyPlayService sends the same intent; starting a running service again only delivers
     * another start command to it.
     */
    public void startPlayService() {
        Intent serviceIT = new Intent();
        serviceIT.setClass(this, PlayService.class);
        startService(serviceIT);
    }

    public static BoomBoxApp getInstance() {
        return instance;
    }

    public void ininImageLoader() {
        // Must run before any ImageLoader display call. LIFO processing loads the most recently
        // requested images first, and disk cache files are named by an MD5 hash of the image key.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    // 实现定位监听类 //
    private class myLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            if (location != null) {
                // An empty or missing city asks the same LocationClient for another location.
                String city = location.getCity();
                if (city == null || city.equals("")) {
                    requestLocation();
                } else {
                    // setCurrentCityName strips the suffix into currentCity and setCity then saves
                    // that trimmed value, e.g. "北京市" is saved and broadcast as "北京".
                    setCurrentCityName(city);
                    setCity(currentCity);
                    Log.i("当前定位城市", currentCity);
                    // 广播当前定位到的城市
                    Intent intent = new Intent();
                    intent.setAction("us.bestapp.boombox.city");
                    intent.putExtra("curcity", currentCity);
                    sendBroadcast(intent);
                    // Stopping here ends repeated scans after the first good result.
                    locationClient.stop();
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    // 百度地图精度设置 //
    public LocationClientOption getLocationClientOption() {
        LocationClientOption option = new LocationClientOption();
        // 打开gps //
        option.setOpenGps(true);
        // 设置坐标类型 //
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        // 设置扫描间隔 //
        option.setScanSpan(100);
        // 禁用缓存 //
        option.disableCache(true);
        option.setPriority(2);   //设置网络优先
        return option;
    }

    public void startLocationClient() {
        locationClient = new LocationClient(getApplicationContext());
        //声明LocationClient类
        locationClient.setLocOption(getLocationClientOption());
        // 设置百度地图AK //
        locationClient.setAK("YOUR_BAIDU_LOCATION_AK");
        // The listener is registered before start and requestLocation, so the result of this first
        // request reaches myLocationListener.
        locationClient.registerLocationListener(myLocationListener);    //注册监听函数
        locationClient.start();
        locationClient.requestLocation();
    }

    // 申请一次定位 //
    public void requestLocation() {
        // Does nothing before startLocationClient has created the client.
        if (locationClient != null) {
            locationClient.start();
            locationClient.requestLocation();
        }
    }

    public String getCurrentLocatedCity() {
        // Reads preferences rather than the live field, so it returns the last saved city and also
        // resets currentCity to that value.
        return getCity();
    }

    // 将城市名称后面的“市”字干掉 //
    private void setCurrentCityName(String cityName) {
        // Callers must pass a non-empty name, since an empty one makes substring start at -1; the
        // listener filters out empty cities first.
        int currentLoactedCityLength = cityName.length();
        if (cityName.substring(currentLoactedCityLength - 1, currentLoactedCityLength).equals("市")) {
            currentCity = cityName.substring(0, currentLoactedCityLength - 1);
        } else {
            currentCity = cityName;
        }
    }

    public void setCity(String city) {
        SharedPreferences sp = getSharedPreferences("com.renreto.boombox.city", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("city", city);
        edit.commit();
        currentCity = city;
    }

    public String getCity() {
        SharedPreferences sp = getSharedPreferences("com.renreto.boombox.city", MODE_PRIVATE);
        // Falls back to the same placeholder currentCity starts with when no city has been saved.
        String city = sp.getString("city", "无法定位");
        currentCity = city;
        return currentCity;
    }

    private void startDownloadService() {
        Log.i("BoomBoxApp", "开启下载服务");
        Intent serviceIT = new Intent();
        serviceIT.setClass(this, DownloadService.class);
        startService(serviceIT);
    }

    public void startMyPlayService() {
        Intent serviceIT = new Intent();
        serviceIT.setClass(this, PlayService.class);
        startService(serviceIT);
    }


    // 获取存储路径 //
    public String getStoragePath() {
        String storage = "";
        // Uses the external storage root only when media is mounted; otherwise it uses the app's
        // private files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            storage = file.getPath();
        } else {
            storage = getFilesDir().getPath();
        }
        return storage;
    }

}
