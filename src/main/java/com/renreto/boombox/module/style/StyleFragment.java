/*
 * Fragment that fetches the style list from SearchApi behind a loading dialog and shows it as a
 * tag cloud. Once tags holds the data, showTags sets the tags, installs the click listener and
 * switches the state view to its content.
 */
package com.renreto.boombox.module.style;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.api.SearchApi;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.FindRefreshListener;
import com.renreto.boombox.utils.StateViewHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

import me.next.tagview.TagCloudView;

public class StyleFragment extends BaseFragment implements FindRefreshListener {

	@ViewInject(R.id.tagview)
	private TagCloudView tagCloudView;
	List<me.next.tagview.f> tags;
	StateViewHelper stateHelper;

	public static StyleFragment newInstance() {
		return new StyleFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_style, container, false);
		ViewUtils.inject(this, view);
		stateHelper = new StateViewHelper(view);
		// The state helper reports its changes back to this fragment through onStateChanged.
		stateHelper.setEmptyText(R.string.search_result_empty, null);
		stateHelper.setRefreshListener(this);
		loadStyles();
		return view;
	}

	private void loadStyles() {
		DialogUtils.showLoadingDialog(getActivity());
		SearchApi.getStyles(new StylesCallback(this));
	}

	/**
	 * tags must be filled before this runs; the click listener is given this fragment.
	 */
	final void showTags() {
		tagCloudView.setTags(tags);
		tagCloudView.setOnTagClickListener(new TagClickListener(this));
		stateHelper.showContent();
	}

	@Override
	public void onRetry() {
	}

	@Override
	public void onStateChanged(int state) {
		// Only state 3 reloads the styles; every other state is ignored.
		if (state == 3) {
			loadStyles();
		}
	}

}
