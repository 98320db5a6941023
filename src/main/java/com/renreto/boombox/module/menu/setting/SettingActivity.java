/*
 * Shows the app's settings screen as an eight-row list and reacts to taps and switch changes on
 * it. Rows 0 and 1 open SettingItemActivity for a result, and onActivityResult reloads the chosen
 * quality from the preference store into the adapter. Rows 4 and 7 open confirmation dialogs, and
 * the switch rows write booleans through DisplayUtils. onStop turns the push agent on or off to
 * match the stored "message_notify" flag. Row numbers here must stay in step with SettingAdapter's
 * fixed row order.
 */
package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.base.BaseApp;
import com.renreto.boombox.base.BaseRecycleViewHolder;
import com.renreto.boombox.base.OnItemClickListener;
import com.renreto.boombox.service.PushEnableCallback;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DialogBuilder;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.UserSession;
import com.umeng.message.PushAgent;

import java.io.File;

public class SettingActivity extends BaseActivity implements OnItemClickListener, SettingEventListener
{
    /**
     * Built in onCreate and used again in onActivityResult, which changes only one of its three
     * values and keeps the other two.
     */
    SettingAdapter adapter = null;
    private RecyclerView recyclerView;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ActivityUtils.init(this);

        recyclerView = (RecyclerView) findViewById(R.id.rv_setting);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SettingAdapter(this, this);

        // Both labels come from the stored quality index, so the list shows the saved choice as
        // soon as it opens.
        String playQuality = getQualityName(this, true);
        String downloadQuality = getQualityName(this, false);
        File musicCacheDir = new File(BaseApp.musicCacheDir);

        // The cache label adds the music cache and avatar cache folder sizes. It stays empty if
        // the music cache folder does not exist, even when avatar files are present.
        String cacheSizeStr = (musicCacheDir != null && musicCacheDir.exists()) ? DisplayUtils.formatSize(DisplayUtils.getFolderSize(musicCacheDir) + DisplayUtils.getFolderSize(new File(BaseApp.avatarCacheDir))) : "";
        // Values must be set before the adapter is attached, because bindText reads them on the
        // first bind.
        adapter.setValues(playQuality, downloadQuality, cacheSizeStr);
        // 设置事件响应
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        // 未登录隐藏退出按钮
        if (TextUtils.isEmpty(UserSession.getUserId()))
        {
            // Position 7 is the sign-out row. Hiding it makes it invisible but keeps its slot, so
            // the positions of the other rows do not change.
            adapter.addHiddenPosition(7);
        }
    }


    /**
     * 返回音质的文字描述
     *
     * @param play 传入true返回音乐播放音质，false返回音乐下载音质
     */
    public static String getQualityName(Context context, boolean play)
    {
        String qualityName = null;
        // The play and download settings use separate keys, and both default to 0. For example, a
        // stored 2 gives the super-quality label.
        switch (DisplayUtils.getInt(play ? "play_quality" : "download_quality", 0))
        {
        case 0:
            qualityName = DisplayUtils.getString(R.string.standard_quality);
            break;
        case 1:
            qualityName = DisplayUtils.getString(R.string.high_quality);
            break;
        case 2:
            qualityName = DisplayUtils.getString(R.string.super_quality);
            break;
        // Any stored value outside 0 to 2 shows as standard quality.
        default:
            qualityName = DisplayUtils.getString(R.string.standard_quality);
            break;
        }

        return qualityName;
    }

    @Override public void onBackPressed()
    {
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 更新播放音质或下载音质
        switch (requestCode)
        {
        case 1:
            String playQuality = getQualityName(this, true);
            // The adapter's own current values are passed back in, so only the play label changes.
            // notifyDataSetChanged then rebinds every row.
            adapter.setValues(playQuality, adapter.getDownloadQuality(), adapter.getCacheSize());
            adapter.notifyDataSetChanged();
            break;
        case 2:
            String downloadQuality = getQualityName(this, false);
            adapter.setValues(adapter.getPlayQuality(), downloadQuality, adapter.getCacheSize());
            adapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    @Override public void onItemClick(View view, int layoutPosition, BaseRecycleViewHolder holder)
    {
        Intent intent = null;
        // 在这里生成说明窗口
        DialogBuilder dialog = null;

        // layoutPosition is the adapter row index: 0 is play quality, 1 is download quality, 4 is
        // clear cache and 7 is sign out. Other rows do nothing on tap.
        switch (layoutPosition)
        {
        case 0:
            // 播放音质
            intent = new Intent(this, SettingItemActivity.class);
            intent.putExtra("tag", "play_quality");
            startActivityForResult(intent, 1);
            break;
        case 1:
            // 下载音质
            intent = new Intent(this, SettingItemActivity.class);
            intent.putExtra("tag", "download_quality");
            startActivityForResult(intent, 2);
            break;
        case 4:
            dialog = new DialogBuilder();
            dialog.setMessage(DisplayUtils.getString(R.string.deleteAllCache));
            dialog.setPositiveText(DisplayUtils.getString(2131099955));
            dialog.setNegativeText(DisplayUtils.getString(R.string.calcel));
            dialog.setCancelable(true, 0);
            // ClearCacheListener is given this activity twice, as context and as the event
            // listener, which lets it report back.
            dialog.setListener(new ClearCacheListener(this, this));
            dialog.create(this).show();
            break;
        case 7:
            dialog = new DialogBuilder();
            dialog.setMessage(DisplayUtils.getString(R.string.doSignOutWarning));
            dialog.setPositiveText(DisplayUtils.getString(2131099955));
            dialog.setNegativeText(DisplayUtils.getString(R.string.calcel));
            dialog.setCancelable(true, 0);
            dialog.setListener(new LoginPromptListener(this));
            dialog.create(this).show();

            break;
        default:
            break;
        }
    }

    @Override
    public void onSwitchChanged(boolean isChecked, int layoutPosition, BaseRecycleViewHolder holder) {
        // Switch rows 2, 3 and 5 each store their own preference key. Other positions are ignored.
        switch (layoutPosition) {
            case 2:
                DisplayUtils.putBoolean("play_in_gprs", isChecked);
                break;
            case 3:
                DisplayUtils.putBoolean("download_in_gprs", isChecked);
                break;
            case 5:
                DisplayUtils.putBoolean("message_notify", isChecked);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The default of true matches the default that SettingAdapter uses when it binds row 5, so
        // the switch and the push state agree before any value is saved.
        boolean enable = DisplayUtils.getBoolean("message_notify", true);
        PushAgent pushAgent = PushAgent.getInstance(this);
        // The agent is called only when its state differs from the flag, so leaving the screen
        // unchanged makes no push call.
        if (enable && !pushAgent.isEnabled()) {
            pushAgent.enable(new PushEnableCallback());
        } else if (!enable && pushAgent.isEnabled()) {
            pushAgent.disable();
        }
    }
}
