/*
 * Calls the jar's StartGameZoneIfNotRunning once in onCreate and keeps its result in code, which
 * ExampleRun prints and the tests check.
 */
package com.belbevo.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.belbevo.jarlib.DyJarLib;

/** The game's launch Activity, the host's part: it hands over to the lobby at its start. Not in the jar. */
public class GameActivity extends Activity {
	/**
	 * Stays -1 when the call throws, since the exception is only logged.
	 */
	public int code = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			code = new DyJarLib().StartGameZoneIfNotRunning(this, getFilesDir().getPath(), this,
					OverlayActivity.class.getName(), getFilesDir().getPath() + "/dyjarlib.jar");
		} catch (Exception e) {
			Log.e("GameActivity", "StartGameZoneIfNotRunning failed", e);
		}
		Log.i("GameActivity", "StartGameZoneIfNotRunning returned " + code);
	}
}
