/*
 * Shows photos full-screen in a swipeable pager. start packs the URL array and the starting index
 * into the intent. onCreate reads them back, hands them to DraweePagerAdapter and opens the pager
 * at that index. Each later page selection asks the adapter to load the image at the new position.
 */
package com.renreto.boombox.module.recom.collaborator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.views.MultiTouchViewPager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class PhotoDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	@ViewInject(R.id.pager_portraits)
	private MultiTouchViewPager pager;

	private int startIndex = 0;
	private DraweePagerAdapter pagerAdapter;
	private String[] photoUrls;

    /**
     * The extra keys "photos" and "index" must match the ones read in initPager.
     */
    public static void start(Activity activity, String[] photos, int currentIndex) {
        Intent intent = new Intent(activity, PhotoDetailsActivity.class);
        intent.putExtra("photos", photos);
        intent.putExtra("index", currentIndex);
        activity.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portraits_check);
        ViewUtils.inject(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initPager();
	}

	private void initPager() {
        if (getIntent() != null) {
            photoUrls = getIntent().getStringArrayExtra("photos");
            startIndex = getIntent().getIntExtra("index", 0);
        }
        pagerAdapter= new DraweePagerAdapter(this, photoUrls);
        // The adapter learns the start position directly, because onPageSelected cannot report it.
        pagerAdapter.setCurrentPosition(startIndex);
        pager.disallowIntercept(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(startIndex);
        // The listener is added after setCurrentItem, so the initial page does not trigger
        // onPageSelected; loads come only from later swipes.
        pager.addOnPageChangeListener(this);
    }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
        pagerAdapter.loadImage(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

}
