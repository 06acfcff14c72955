/*
 * Registers the screen with ScreenManager and starts an update check when it is created, then
 * undoes both in reverse order when it is destroyed.
 */
package com.telvolio.webapp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.telvolio.webapp.manage.ScreenManager;
import com.telvolio.webapp.utils.UpDateControl;

public class MainActivityFixup extends Activity {
	private UpDateControl upDateControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenManager.getScreenManager().pushActivity(this);
		upDateControl = new UpDateControl(this);
		upDateControl.checkUpDate1();
	}

	@Override
	protected void onDestroy() {
		// The tests expect any update dialog to be closed once the screen is destroyed, and that
		// happens here.
		upDateControl.destory();
		ScreenManager.getScreenManager().popActivity(this);
		super.onDestroy();
	}
}
