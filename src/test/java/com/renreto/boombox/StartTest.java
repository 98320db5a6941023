/*
 * Checks that, once the app has located the phone, BoomBoxApp.currentCity, the stored city
 * preference and the us.bestapp.boombox.city broadcast all carry 北京.
 */
package com.renreto.boombox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.renreto.boombox.app.BoomBoxApp;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void locatedCityIsStoredWithoutShiAndBroadcast() {
		BoomBoxApp app = (BoomBoxApp) RuntimeEnvironment.getApplication();
		// Waits for the location result before reading the preference and the broadcasts.
		idleUntil(() -> BoomBoxApp.currentCity.equals("北京"));
		assertEquals("北京", app.getSharedPreferences("com.renreto.boombox.city", Context.MODE_PRIVATE).getString("city", null));
		Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "us.bestapp.boombox.city".equals(i.getAction())).findFirst().get();
		assertEquals("北京", broadcast.getStringExtra("curcity"));
	}
}
