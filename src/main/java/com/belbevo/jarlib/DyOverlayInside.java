/*
 * Stores the context, folder and activities in fields, logs the command and finishes Controlact;
 * the command is only logged, not parsed.
 */
package com.belbevo.jarlib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class DyOverlayInside
{
	private Context mContext = null;
	private String m_desFolder = "";
	public Activity mainAct = null;
	public Activity  Controlact = null;

	public void ParseDyOverlayString(Context c, String desFolder, Activity act,String Command,Activity Controlact) throws Exception
	{
		mainAct = act;
		mContext = c;
		m_desFolder = desFolder;
		this.Controlact = Controlact;
		Log.i("ParseDyOverlayString",Command);
		this.Controlact.finish();	
	}
}
