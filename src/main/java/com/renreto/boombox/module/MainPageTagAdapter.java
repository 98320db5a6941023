/*
 * Pager adapter over a fixed array of four page fragments, all created up front in the constructor
 * and returned by index.
 */
package com.renreto.boombox.module;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.module.collect.CollectFragment;
import com.renreto.boombox.module.find.FindFragment;
import com.renreto.boombox.module.recom.RecommendFragment;
import com.renreto.boombox.module.style.StyleFragment;

public class MainPageTagAdapter extends FragmentPagerAdapter {

	private BaseFragment[] fragments;

	public MainPageTagAdapter(FragmentManager fm) {
		super(fm);
		fragments = new BaseFragment[4];
		initFragments();
	}

	private void initFragments() {
		// Index order here is the tab order set up in MainFragment.
		fragments[0] = RecommendFragment.newInstance();
		fragments[1] = StyleFragment.newInstance();
		fragments[2] = FindFragment.newInstance();
		fragments[3] = CollectFragment.newInstance();
	}

	@Override
	public Fragment getItem(int position) {
		// Position must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

}
