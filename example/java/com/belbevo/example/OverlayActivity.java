/*
 * Hands the SettingString extra of its intent, with its files folder, to ParseDyOverlayString;
 * GameStartTest expects the activity to be finishing afterwards, and any exception is only logged.
 */
package com.belbevo.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.belbevo.jarlib.DyOverlayInside;

/** The game's overlay activity: hands its command to DyOverlayInside, which closes it. Not in the jar. */
public class OverlayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			new DyOverlayInside().ParseDyOverlayString(this, getFilesDir().getPath(), this,
					getIntent().getStringExtra("SettingString"), this);
		} catch (Exception e) {
			Log.e("OverlayActivity", "ParseDyOverlayString failed", e);
		}
	}
}
