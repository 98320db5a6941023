package com.renreto.boombox.module.style;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.module.SearchFragment;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.utils.ActivityUtils;

public class StyleResultActivity extends BaseActivity {

	private PlayActivityHelperUtils playActivityHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stylesearch_result);
		String keyword = getIntent().getStringExtra("keyword");
		ActivityUtils.setupTitle(this, keyword, true);
		// The fragment holds the results for the keyword from the intent, and the transaction is
		// committed at once. After a recreation the restored fragment is kept.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().a();
			transaction.a(R.id.container, SearchFragment.newInstance(
					keyword));
			transaction.b();
		}
		//播放栏
		View root = findViewById(R.id.lyt_tabhost);
		// Created after setContentView because it needs the inflated play bar root; it is attached
		// in onResume and detached in onStop.
		playActivityHelper = new PlayActivityHelperUtils(this, root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		playActivityHelper.attach();
	}

	@Override
	protected void onStop() {
		super.onStop();
		playActivityHelper.detach();
	}
}
