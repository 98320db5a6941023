/*
 * Closes the screen on click by finishing the stored context, which must be an Activity or the
 * cast fails.
 */
package com.renreto.boombox.listener;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ClickBackListener implements View.OnClickListener {

	private Context mContext;
	public ClickBackListener(Context context ){
		this.mContext  = context;
	}
	@Override
	public void onClick(View v) {
		((Activity) mContext).finish();
	}

}
