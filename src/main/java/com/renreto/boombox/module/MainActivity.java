/*
 * Main screen that wires a toolbar, a navigation drawer with a user header, a player bar and one
 * shared content container. onCreate builds the views and creates the PlayActivityHelperUtils that
 * onResume, onStop, onBackPressed, onEvent and setPlayerBarVisible all rely on, so none of them
 * may run before it. The container holds MainFragment or SearchFragment, each created once and
 * reused by showMainFragment and showSearchFragment. Drawer items that need an account check the
 * session token first, and the Settings result comes back through onActivityResult under request
 * code 40.
 */
package com.renreto.boombox.module;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.renreto.boombox.R;
import com.renreto.boombox.base.BaseActivity;
import com.renreto.boombox.entity.User;
import com.renreto.boombox.event.PlayEvent;
import com.renreto.boombox.module.account.CheckAccountActivity;
import com.renreto.boombox.module.menu.ProfileActivity;
import com.renreto.boombox.module.menu.about.AboutActivity;
import com.renreto.boombox.module.menu.follow.FollowedListActivity;
import com.renreto.boombox.module.menu.message.MessageActivity;
import com.renreto.boombox.module.menu.setting.SettingActivity;
import com.renreto.boombox.player.utils.PlayActivityHelperUtils;
import com.renreto.boombox.utils.DialogUtils;
import com.renreto.boombox.utils.DisplayUtils;
import com.renreto.boombox.utils.ImageUrlUtils;
import com.renreto.boombox.utils.LogUtils;
import com.renreto.boombox.utils.UserSession;
import com.facebook.drawee.view.SimpleDraweeView;

import de.greenrobot.event.EventBus;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

	private PlayActivityHelperUtils playerHelper = null;
	private MainFragment mainFragment;
	private SearchFragment searchFragment;
	private TextView userNameView = null;
	private SimpleDraweeView avatarView = null;
	private DrawerLayout drawerLayout = null;

	public static void start(Activity sourceActivity) {
		sourceActivity.startActivity(new Intent(sourceActivity, MainActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default EventBus is handed this activity here and again in onDestroy; onEvent
		// receives PlayEvent instances and forwards their payload to the player helper.
		EventBus.getDefault().a(this);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawerLayout.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		// Divides before multiplying, so remainders are dropped: a width of 1080 gives 1080/4=270,
		// times 3 is 810, and 1082 also gives 810.
		int width = DisplayUtils.getScreenSize(this).x / 4 * 3;
		navigationView.getLayoutParams().width = width;
		navigationView.setNavigationItemSelectedListener(this);

		// Inflated with the navigation view as parent but not attached, then added as a header
		// explicitly.
		View headerView = getLayoutInflater().inflate(R.layout.layout_user_info, navigationView, false);
		navigationView.addHeaderView(headerView);

		userNameView = (TextView) headerView.findViewById(R.id.tv_user_name);
		avatarView = (SimpleDraweeView) headerView.findViewById(R.id.imageview_me_head_img);

		headerView.setOnClickListener(this);

		View playerBar = findViewById(R.id.bar_player);
		// Must exist before onResume and any PlayEvent, since both call into it.
		playerHelper = new PlayActivityHelperUtils(this, playerBar);

		showMainFragment();
		DisplayUtils.init();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().b(this);
	}

	public void onEvent(PlayEvent event) {
		playerHelper.handlePlayEvent(event.payload);
	}

	/**
	 * Does nothing for a null activity or any other Activity type.
	 */
	public static void setPlayerBarVisible(Activity activity, boolean visible) {
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			if (visible) {
				mainActivity.playerHelper.showPlayerBar();
			} else {
				mainActivity.playerHelper.hidePlayerBar();
			}
		}
	}

	/**
	 * Called from onResume, so the header is rebuilt from UserSession each time the activity comes
	 * back to the front.
	 */
	private void refreshUser() {
		User user = UserSession.getCurrentUser();
		if (user != null) {
			LogUtils.log(getClass().getName(), "logged in");
			userNameView.setText(user.getNickname(true));
			avatarView.setImageURI(ImageUrlUtils.getImageUri(user.getAvatar(), "!avatar"));
		} else {
			// Logged-out state: a fixed prompt replaces the name and the avatar view is reset.
			userNameView.setText("请登录");
			avatarView.setImageURI(Uri.parse(""));
		}
	}

	public void showMainFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().a();
		// Created once and kept, so later calls reuse the same instance and its state.
		if (mainFragment == null) {
			mainFragment = MainFragment.newInstance();
		}
		// An already added fragment must not be added into R.id.container a second time, so the
		// two cases take different transaction calls.
		if (mainFragment.isAdded()) {
			transaction.c(mainFragment);
		} else {
			transaction.a(R.id.container, mainFragment);
		}
		// hide search
		if (searchFragment != null) {
			if (searchFragment.isAdded()) {
				transaction.a(searchFragment);
			}
		}
		transaction.b();
	}

	public void showSearchFragment(SearchView searchView) {
		FragmentTransaction transaction = getSupportFragmentManager().a();
		// create the fragment on demand
		if (searchFragment == null) {
			// The SearchView is used only on first creation; later calls keep the fragment built
			// with the first view passed in.
			searchFragment = SearchFragment.newInstance(searchView);
		}
		if (searchFragment.isAdded()) {
			transaction.c(searchFragment);
		} else {
			transaction.a(R.id.container, searchFragment);
		}
		transaction.a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.b();
	}

	public void lockDrawer() {
		// LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures until unlockDrawer runs.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void unlockDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUser();
		playerHelper.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		playerHelper.onStop();
	}

	@Override
	public void onBackPressed() {
		// when the player panel is expanded, collapse it first
		if (playerHelper.getSlidingLayout().isExpanded()) {
			playerHelper.getSlidingLayout().collapse(true);
		} else {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawer.f(GravityCompat.START)) {
				drawer.e(GravityCompat.START);
			} else {
				// Moves the whole task to the back instead of finishing, so the activity and its
				// player state are kept.
				moveTaskToBack(true);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 40 is the one used to start SettingActivity below; only a result code of 47
		// leads to the drawer call.
		if (requestCode == 40 && resultCode == 47) {
			drawerLayout.d(GravityCompat.START);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		if (id == R.id.nav_message) {
			// Messages and follows require a non-empty token; without one a dialog is shown and
			// the method returns before the drawer call at the end.
			if (TextUtils.isEmpty(UserSession.getToken())) {
				DialogUtils.showDefaultDialog(this);
				return true;
			}
			startActivity(new Intent(this, MessageActivity.class));
		} else if (id == R.id.nav_follow) {
			if (TextUtils.isEmpty(UserSession.getToken())) {
				DialogUtils.showDefaultDialog(this);
				return true;
			}
			FollowedListActivity.start(this);
		} else if (id == R.id.nav_setting) {
			startActivityForResult(new Intent(this, SettingActivity.class), 40);
		} else if (id == R.id.nav_about) {
			startActivity(new Intent(this, AboutActivity.class));
		}

		// Reached for every other item id too, including ones not matched above.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.e(GravityCompat.START);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// first find item, then get Searchview
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.a(searchItem);
		// set callback when searchview expand
		MenuItemCompat.a(searchItem, new SearchExpandListener(this, searchView));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		// click on the navigation header
		switch (v.getId()) {
			// Matched against the clicked view's id; the header view is the only view given this
			// listener here.
			case 2131558850:
				// Logged-in users go to ProfileActivity, others to CheckAccountActivity.
				if (UserSession.getCurrentUser() != null) {
					startActivity(new Intent(this, ProfileActivity.class));
				} else {
					startActivity(new Intent(this, CheckAccountActivity.class));
				}
				break;
			default:
				break;
		}
	}

}
