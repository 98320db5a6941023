/*
 * Fragment holding the main tabbed pager. It inflates its layout, injects the annotated TabLayout
 * and ViewPager, and adds four titled tabs. It backs the pager with MainPageTagAdapter through the
 * child fragment manager, then links tabs and pager with TabLayoutUtils.
 */
package com.renreto.boombox.module;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.utils.TabLayoutUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MainFragment extends BaseFragment {

	@ViewInject(R.id.tabs)
	TabLayout tabLayout;
	@ViewInject(R.id.viewpager)
	private ViewPager viewPager;

	public static MainFragment newInstance() {
		return new MainFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_main, container, false);
		// Must run before setupTabs, since the annotated fields stay null until injected.
		ViewUtils.inject(this, content);
		setupTabs();
		return content;
	}

	private void setupTabs() {
		// Tab order must match the page order in MainPageTagAdapter.
		tabLayout.addTab(tabLayout.newTab().setText(R.string.title_page_recommend));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.title_page_style));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.title_page_find));
		tabLayout.addTab(tabLayout.newTab().setText(R.string.title_page_collect));

		// With four pages, a limit of 3 keeps all of them alive whichever one is shown.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new MainPageTagAdapter(getChildFragmentManager()));

		TabLayoutUtils.setupWithViewPager(viewPager,tabLayout,new OnItemClickListener(this));

	}

}
