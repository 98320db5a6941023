/*
 * Application subclass that runs the app's one-time setup in onCreate and then offers static toast
 * helpers. onCreate first stores the instance, then inits the user session, runs initApp
 * (third-party setup, image loading, database, event bus, avatar folder), and finally creates the
 * shared Toast. Every toast helper reuses that single Toast, so all of them need onCreate to have
 * run first. musicCacheDir stays empty until initImageLoader fills it in.
 */
package com.renreto.boombox.base;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.b.a.d;
import com.renreto.boombox.dao.DaoMaster;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.UserSession;
import com.bugtags.library.Bugtags;
import com.facebook.b.b.k;

import de.greenrobot.event.c;

import java.io.File;

public class BaseApp extends Application {

    /**
     * A single Toast is shared by all helpers; each call changes its text and duration and shows
     * it again, so a new message replaces the current one instead of queueing behind it.
     */
    private static Toast toast;

    /**
     * Empty until initImageLoader runs during onCreate; code that reads it earlier gets "".
     */
    public static String musicCacheDir = "";
    public static String avatarCacheDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/BoomBoxAvatarV2";
    public static BaseApp instance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any init call, so getAppContext returns this object during the rest of
        // onCreate and returns null before this point.
        instance = this;
        UserSession.init();
        initApp();
        // The static toast helpers call methods on this field without a null check, so they must
        // not run before onCreate reaches this line.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        //Bugtags
        Bugtags.start("YOUR_BUGTAGS_APP_KEY", this, 0);
    }

    public static Context getAppContext() {
        return instance;
    }


    /**
     * 初始化app
     */
    private void initApp() {
        initThirdParty();
        initImageLoader();
        initDatabase();
        initEventBus();

        //Init cache dir
        File avatar = new File(avatarCacheDir);
        // mkdir creates only the last folder of avatarCacheDir, which is directly under the
        // external storage root, and its boolean result is ignored.
        if (!avatar.exists()) avatar.mkdir();
    }


    /**
     * 初始化第三方库
     */
    private void initThirdParty() {
        d.a();

    }

    /**
     * 初始化FrescoImageLoader
     */
    private void initImageLoader() {
        k config = k.j()
                .a("BoomBoxMusicV2") // Sub folder name
                .a(Environment.getExternalStorageDirectory()
                        .getAbsoluteFile())
                .a(200L * 1024 * 1024) // 200MB
                .a();

        com.facebook.drawee.a.a.a_2.a(this,
                com.facebook.imagepipeline.e.d.a(this)
                        .a(config)
                        .a(new ImageLoadListener(this))
                        .a());
        // The same external-storage path plus the folder name given to the builder above, so
        // musicCacheDir names that folder.
        musicCacheDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/BoomBoxMusicV2";
    }


    /**
     * 初始化数据库
     */
    private void initDatabase() {
        DaoMaster.init();

    }

    /**
     * 初始化EventBus
     */
    private void initEventBus() {
        c.b().a(false).a();
    }


    /**
     * 显示一个自定义的Toast
     */
    public static void showTranslatedToast(String text) {
        // Null or empty text shows nothing; otherwise the text goes through DisplayUtils.translate
        // before it is shown as a short toast.
        if (!TextUtils.isEmpty(text)) {
            showShortToast(DisplayUtils.translate(text));
        }
    }

    /**
     * 显示一个短的Toast
     */
    public static void showShortToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Show a long toast with resource string
     */
    public static void showLongResToast(int resId) {
        // Unlike the String helpers, the resource variants have no emptiness check and show
        // whatever DisplayUtils.getString returns.
        String text = DisplayUtils.getString(resId);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setText(text);
        toast.show();
    }

    /**
     * Show a short toast with resource string
     */
    public static void showShortResToast(int resId) {
        String text = DisplayUtils.getString(resId);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    /**
     * 显示一个长的Toast
     */
    public static void showLongToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setText(text);
            toast.show();
        }
    }


}
