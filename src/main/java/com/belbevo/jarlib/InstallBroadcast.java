/*
 * Any broadcast this receiver gets finishes the given activity and kills the current process. The
 * filter given at registration decides which broadcasts arrive.
 */
package com.belbevo.jarlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallBroadcast extends BroadcastReceiver{

    private Activity mainact;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("接收 安裝 廣播");
		mainact.finish();
		android.os.Process.killProcess(android.os.Process.myPid());  
	}
	
  public 	InstallBroadcast(Activity mainact )
	{
		this.mainact = mainact ; 
		
	}

}
