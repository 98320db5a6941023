/*
 * Hosts two child list fragments, one for collected playlists and one for playlists the user
 * created, in the same R.id.container and switched by two checkbox tabs. onCreateView injects the
 * views and runs initTabs, which wires the tab listeners, creates each child at most once, places
 * any child not yet added through one FragmentTransaction, and then shows the collected tab.
 * showCollectedTab and showMyCreatedTab each run a transaction over both children and set the
 * visibility hint true on the chosen child and false on the other. These methods and
 * setUserVisibleHint act on the children only once both child fields are non-null.
 */
package com.renreto.boombox.module.collect;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseFragment;
import com.renreto.boombox.module.collect.collected.CollectedFragment;
import com.renreto.boombox.module.collect.mycreated.MyCreatedListFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 收藏模块
 */
public class CollectFragment extends BaseFragment {

    @ViewInject(R.id.my_created_tab)
    private AppCompatCheckBox myCreatedTab; // 已创建
    @ViewInject(R.id.collected_tab)
    private AppCompatCheckBox collectedTab; // 已收藏

    /**
     * The children are kept in fields so that a later initTabs, which runs on every onCreateView,
     * reuses the same instances instead of creating new ones.
     */
    private BaseFragment myCreatedFragment;
    private BaseFragment collectedFragment;

    public static CollectFragment newInstance() {
        return new CollectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs_collect, container, false);
        // Injection must come before initTabs, because the tab fields are filled from the inflated
        // view here and initTabs dereferences them right away.
        ViewUtils.inject(this, view);
        initTabs();
        return view;
    }

    private void initTabs() {
        collectedTab.setOnClickListener(new CollectedTabClickListener(this));
        myCreatedTab.setOnClickListener(new MyCreatedTabClickListener(this));
        FragmentTransaction transaction = getChildFragmentManager().a();
        // The null and isAdded checks keep this step repeatable: if the view is recreated while
        // the children are still attached, nothing is placed in the container a second time.
        if (collectedFragment == null) {
            collectedFragment = CollectedFragment.newInstance();
        }
        if (!collectedFragment.isAdded()) {
            transaction.a(R.id.container, collectedFragment);
        }
        if (myCreatedFragment == null) {
            myCreatedFragment = MyCreatedListFragment.newInstance();
        }
        if (!myCreatedFragment.isAdded()) {
            transaction.a(R.id.container, myCreatedFragment);
        }
        transaction.b();
        // Every time the view is created, it starts on the collected tab.
        showCollectedTab();
    }

    /**
     * show collected tab
     */
    final void showCollectedTab() {
        collectedTab.setChecked(false);
        myCreatedTab.setChecked(true);
        FragmentTransaction transaction = getChildFragmentManager().a();
        // After initTabs both fields are set, so this guard matters only for calls made before the
        // first onCreateView.
        if (collectedFragment != null && myCreatedFragment != null) {
            transaction.c(collectedFragment);
            collectedFragment.setUserVisibleHint(true);
            transaction.b(myCreatedFragment);
            myCreatedFragment.setUserVisibleHint(false);
            transaction.b();
        }
    }

    /**
     * show my created tab
     */
    final void showMyCreatedTab() {
        collectedTab.setChecked(true);
        myCreatedTab.setChecked(false);
        FragmentTransaction transaction = getChildFragmentManager().a();
        if (collectedFragment != null && myCreatedFragment != null) {
            // This mirrors showCollectedTab with the roles swapped: myCreatedFragment gets the
            // true hint and collectedFragment gets false.
            transaction.c(myCreatedFragment);
            myCreatedFragment.setUserVisibleHint(true);
            transaction.b(collectedFragment);
            collectedFragment.setUserVisibleHint(false);
            transaction.b();
        }
    }

    /**
     * The hint is passed only to the child that is currently visible, so the hidden tab never gets
     * true, and neither does the shown one while this fragment is hidden. Until both children
     * exist, only the super call runs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (myCreatedFragment != null && collectedFragment != null) {
            // If myCreatedFragment is not visible, collectedFragment is taken as the shown child.
            if (myCreatedFragment.isVisible()) {
                myCreatedFragment.setUserVisibleHint(isVisibleToUser);
                collectedFragment.setUserVisibleHint(false);
            } else {
                myCreatedFragment.setUserVisibleHint(false);
                collectedFragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }
}
