/*
 * Lazily creates a single instance. Building it opens a market details URI, then starts a thread
 * that checks every 500 ms and, when the app's process is no longer foreground, finishes the
 * activity and kills the process. getInstance overwrites the static mainAct on every call, so the
 * watcher always acts on the latest activity passed in. Later calls return the existing instance
 * and do not open the market again.
 */
package com.belbevo.jarlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class HisenseJar {
	private static HisenseJar _instance = null;
	private Context c = null;
	private static Activity mainAct = null;
	
	public static HisenseJar getInstance(Context c,Activity mainact) {
		mainAct = mainact;
		// The fast path skips the lock, and the null check is repeated inside it so that two
		// racing callers build only one instance.
		if (_instance != null) {
			return _instance;
		}
		synchronized (HisenseJar.class) {
			if (_instance == null)
				_instance = new HisenseJar(c);
		}
		return _instance;
	}

	private HisenseJar(Context ct) {
		
		c = ct;
		ToHisenseMarket();
		// Unlike the watcher in DownloadLobbyByOemAsyncTask, this one kills the process when the
		// app leaves the foreground, for example once the market app opens over it.
		new Thread() {
			public void run() {
				try {
					while (true) {
						sleep(500);
						if (!isAppOnForeground()) {
							mainAct.finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void ToHisenseMarket() {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse("himarket://details?id=com.belbevo.gamezone2&isAutoDownload=false"));
			c.startActivity(it);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean flag = false;
		ActivityManager activityManager = (ActivityManager) mainAct.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = mainAct.getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 
			{
				flag = true;
				break;
			}
		}
		return flag;

	}
}
