/*
 * Lets the user choose one of three quality levels, for either playback or downloads depending on
 * the "tag" extra. The stored index for that key decides which option starts checked, and the
 * options are listed through SettingSelectAdatper. Taps are handled by SelectionListener.
 */
package com.renreto.boombox.module.menu.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.utils.ActivityUtils;
import com.renreto.boombox.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingItemActivity extends BaseActivity {
    SettingSelectAdatper adapter = null;
    List<SettingOption> options;
    String tag;
    private RecyclerView recyclerView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_item);
        ActivityUtils.init(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv_setting_item);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The option order must match the stored index: 0 is standard, 1 is high and 2 is super,
        // as in SettingActivity.getQualityName.
        options = new ArrayList<SettingOption>(3);
        // 音质选项初始化
        options.add(new SettingOption(this, false, R.string.standard_quality, null));
        options.add(new SettingOption(this, false, R.string.high_quality, null));
        options.add(new SettingOption(this, false, R.string.super_quality, null));

        // The tag is the preference key that SettingActivity put in the intent.
        tag = getIntent().getStringExtra("tag");
        boolean[] flags = null;
        if ("play_quality".equals(tag)) {
            flags = getPlayQualityFlags(this, options.size());
        } else if ("download_quality".equals(tag)) {
            flags = getDownloadQualityFlags(this, options.size());
        }

        // flags has one entry per option, so index i marks whether options.get(i) is checked.
        for (int i = 0; i < flags.length; i++) {
                options.get(i).setChecked(this, flags[i]);
        }
        adapter = new SettingSelectAdatper(this, options, new SelectionListener(this));
        recyclerView.setAdapter(adapter);

    }

    public static boolean[] getPlayQualityFlags(Context context, int count) {
        boolean[] options = new boolean[count];
        int playQuality = DisplayUtils.getInt("play_quality", 0);

        // Only the index equal to the stored value is true. For example, a stored 1 with count 3
        // gives [false, true, false]. A stored value of 3 or more leaves every entry false.
        for (int i = 0; i < options.length; i++) {
            if (playQuality == i) {
                options[i] = true;
            } else {
                options[i] = false;
            }
        }
        return options;
    }

    public static boolean[] getDownloadQualityFlags(Context context, int count) {
        boolean[] options = new boolean[count];
        int downloadQuality = DisplayUtils.getInt("download_quality", 0);

        for (int i = 0; i < options.length; i++) {
            if (downloadQuality == i) {
                options[i] = true;
            } else {
                options[i] = false;
            }
        }
        return options;
    }


    @Override public void onBackPressed() {
        super.onBackPressed();
        // The parent reloads its labels whatever the result code is, so this only marks the return
        // as normal.
        setResult(RESULT_OK);

    }
}
