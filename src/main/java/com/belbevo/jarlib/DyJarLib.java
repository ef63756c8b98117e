/*
 * Lets a host game hand control to a separate lobby app: StartGameZoneIfNotRunning checks whether
 * the lobby package is installed and either reports that the game was opened from the lobby,
 * brings a running lobby to the front, or launches it, ending the game process in the last two
 * cases. When the lobby is missing, the installed store apps give an initial code, which is sent
 * with device build fields to a lookup service on a short-lived thread. The code returned, or the
 * local one, goes to a Handler that picks which download or store dialog to show. LastOem is the
 * state shared between that thread, the caller of CheckOEM and the Handler.
 */
package com.belbevo.jarlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class DyJarLib {
	
	/**
	 * Passed by reflection to the callback class's check method to ask whether a lobby instance is
	 * already running.
	 */
	public static String SINGLE_INSTANCE_NAME = "GAME_ZONE_SOCKET_SINGLE";
	/**
	 * mContext, mainAct, desFolder, dyoverlay and myJarpath are only assigned in
	 * StartGameZoneIfNotRunning, so the dialog, download and overlay methods depend on that call
	 * having run first.
	 */
	private Context mContext = null;
	private String desFolder = "";
	public  Activity mainAct = null;
	/**
	 * Result codes of StartGameZoneIfNotRunning: 0 when launched by the lobby, 1 when the lobby is
	 * not installed, 2 when a running lobby was raised, 3 when it was launched.
	 */
	private int LOBBY_NOT_EXIST = 1;
	private int LOBBY_OPEN = 0;
	private int BRING_LOBBY_TO_FRONT = 2;
	private int LOBBY_LAUNCH = 3;
	private String TAG = "DyJarLib";
	private boolean CheckLog = true;
	private String GAME_ZONE_PACKAGE_NAME = "com.belbevo.gamezone2";
	private String dyoverlay = null;
	private String myJarpath = "";
	private String WEBKey = "YOUR_WEB_KEY";
	private String OEMAPI = "http://api.gamelobby.example:8090/api/v001/";
	private Thread oemthread = null;
	private boolean oemthreadsuccess = false;
	/**
	 * OEM code as a three-digit string such as "028"; written by the lookup thread and read by
	 * CheckOEM and the Handler.
	 */
	private String LastOem = "";

	public DyJarLib()
	{
		
	}
	/**
	 * Returns one of the LOBBY_* codes; the branches that raise or launch the lobby finish the
	 * activity and kill this process instead of returning normally.
	 */
	public int StartGameZoneIfNotRunning(Context c, String desFolder1, Activity act, String dyoverlay1, String jarpath) throws Exception
	{
		Log.i("JARLIB || StartGameZoneIfNotRunning", "Ver 1.4_web");
		int iRtn;
		mContext = c;
		mainAct = act;
		desFolder = desFolder1;
		dyoverlay = dyoverlay1;
		myJarpath = jarpath;
		boolean lobbyexist = IsLobbyExist(act, GAME_ZONE_PACKAGE_NAME);
		System.out.println("StartGameZoneIfNotRunning test");
		
		// A new receiver is registered on every call and is never unregistered here, so it stays
		// active for the life of mContext.
		JarLibReceiver jarLibReceiver = new JarLibReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belbevo.jarlibreceiver");
		mContext.registerReceiver(jarLibReceiver, intentFilter);
		
		
		if ( !lobbyexist )
		{
			Log.e(TAG, "Lobby not exist");
			// Run for its side effect of starting the OEM lookup and dialog; both outcomes return
			// LOBBY_NOT_EXIST.
			if (CheckOEMPackageName())
				iRtn = LOBBY_NOT_EXIST;
			else
				iRtn = LOBBY_NOT_EXIST;
		}
		else
		{
			Log.e(TAG, "lobby exist");
			Log.e("startGameZoneIfNotRunning", "startGameZoneIfNotRunning");
			String sParam = GetParameter(act,"FromGameZone");
			// A non-empty "FromGameZone" extra means the lobby started this game, so nothing is
			// launched.
			if(sParam.length()>0){
				iRtn = LOBBY_OPEN;
			}
			else{
				Class<?> callBackClass = Class.forName("com.belbevo.jardyfifo.CallBackMethod");
				Object callBack = callBackClass.newInstance();
				Method checkMethod = callBackClass.getMethod( "GamezoneCheckIsExist", String.class );
				// The callback class must be on the class path at run time; a missing class or
				// method propagates out of this method as an Exception.
				int iSingle = (Integer)checkMethod.invoke(callBack, SINGLE_INSTANCE_NAME);
				Log.i(TAG, "startGameZoneIfNotRunning, iSingle=" + iSingle);
				if (iSingle == 1){
					Log.i(TAG,"startGameZoneIfNotRunning, GameZone is running(So File).");
					bringGameZone2Front(GAME_ZONE_PACKAGE_NAME, act);
					CheckLogPrint("startGameZoneIfNotRunning :: bringGameZone2Front finish");

					// Tells the lobby which game asked for it, by sending this package name as
					// EXTRA_TEXT before this process is killed.
					Intent intent1 = new Intent();
					intent1.setAction("com.belbevo.gamezone2");

					String packagename = act.getPackageName();
					intent1.putExtra(Intent.EXTRA_TEXT, packagename);

					act.sendBroadcast(intent1);

					act.finish();
					CheckLogPrint("startGameZoneIfNotRunning :: act finish");
					android.os.Process.killProcess(android.os.Process.myPid());
					CheckLogPrint("startGameZoneIfNotRunning :: kill process");
					iRtn = BRING_LOBBY_TO_FRONT;
				}
				else{
					iRtn = LaunchGameZone(act, GAME_ZONE_PACKAGE_NAME, act.getPackageName());
				}
			}
		}
		return iRtn;
	}
	/**
	 * Encodes as UTF-8 form data, so "Mi Box" becomes "Mi+Box"; if encoding fails the input is
	 * returned unchanged.
	 */
	public static String encodeURL(String sParam) 
	{
        String sRtn = sParam;
        try {
        	sRtn = URLEncoder.encode(sParam,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sRtn;
    }
	
	/**
	 * Blocks the calling thread for up to 4000 ms while the lookup runs, then posts whatever
	 * LastOem holds at that moment, which is the passed-in code if the server has not answered
	 * yet.
	 */
	public void CheckOEM(String brand,String device,String manufacturer,String model,String product,String user,String lastoem,String oempackage) 
	{
		LastOem = lastoem;
		
		oemthread = new Thread() {
			public void run()
			{
				// Parsed before the try, so "042" becomes 42 and the signature and query carry
				// "42"; a non-numeric value throws here, outside the catch.
				int ioem = Integer.parseInt(lastoem);
				
				// The signature is the MD5 of the raw, unencoded fields joined in query order plus
				// WEBKey, so both sides must concatenate in exactly this order.
				String sSign = DyJarLib.md5(brand + device + manufacturer + model + product + user + ioem + oempackage + WEBKey );
				
				String sBrand = encodeURL(brand);
				String sdevice = encodeURL(device);
				String smanufacturer = encodeURL(manufacturer);
				String smodel =  encodeURL(model);
				String sproduct = encodeURL(product);
				String suser = encodeURL(user);

		    	// Only the six build fields are URL-encoded; lastoem, oempackage and sign are
		    	// appended as they are.
		    	String api = OEMAPI + "utilOEMLoopup?brand="+sBrand+"&device="+sdevice+"&manufacturer="+smanufacturer+"&model="+smodel+"&product="+sproduct+"&user="+suser+"&lastoem="+ioem+"&oempackage="+oempackage+"&sign="+sSign;
				Log.e("CheckOEM api","api = " + api);
				try {
					String verjson = getContent(api);
					Log.e("CheckOEM verjson","verjson = " + verjson);
					JSONObject obj = new JSONObject(verjson);
					
					int status = obj.getInt("status");
					// Status 100 is the only success value; oemcode is zero-padded so 5 becomes
					// "005", matching the codes compared in the Handler.
					if ( status == 100 )
					{
						LastOem = String.format("%03d",obj.getInt("oemcode"));
						Log.i("DyJarLib", "LastOEM BACK "+ LastOem);
						oemthreadsuccess = true;
					}
					else
					{
						oemthreadsuccess = false;
					}
					
				} catch (Exception e ) {
					Log.e("DyJarLib","CheckOEM error = " + e.toString());
					oemthreadsuccess = false;
				}
			}
		};
		oemthread.start();
		try {
			// If the thread is still running after the timeout it keeps going, and its later write
			// to LastOem can arrive after the message below was sent.
			oemthread.join(4000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("oem", LastOem);
        msg.setData(bundle);
        msg.what = 1;
        oemhandle.sendMessage(msg);
	}
	/**
	 * The Handler is created when the object is constructed, so it binds to the looper of the
	 * constructing thread, and the dialogs below run on that thread.
	 */
	private Handler oemhandle = new Handler(){
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                String oemcode = msg.getData().getString("oem");
                Log.i("DyJarLib", "get oemcode is " + oemcode);
                // Only fills LastOem from the message when it is empty, padding it to three
                // digits, e.g. "7" becomes "007"; otherwise the field's own value wins over the
                // message.
                if (LastOem.compareTo("") == 0)
                {
                	Log.i("DyJarLib", "Last Oem is empty fill with " + oemcode);
                	LastOem = String.format("%03d", Integer.parseInt(oemcode));
                }
                Log.i("DyJarLib", "Last Oem is " + LastOem);
                if ( LastOem.compareTo("028") == 0 )
        		{
                	DialogForTCL();
        		}
                else if ( LastOem.compareTo("033") == 0 )
        		{
                	DialogToDownloadLobbyFromKonka();
        		}
                else if ( LastOem.compareTo("029") == 0 )
        		{
                	DialogToDownloadLobbyFromHisense();
        		}
                else
                {
                	// Any code other than the three handled above falls through to the generic
                	// download, whose APK file name embeds the code.
                	DialogToDownloadLobbyFromBelbevoServer(LastOem);
                }
            }
        }
    };
	/**
	 * Returns the 32-character lowercase hex digest of the string's bytes in the platform default
	 * charset, or "" if MD5 is unavailable.
	 */
	public static final String md5(final String s) 
	{
		  try {
		    // Create MD5 Hash
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    digest.update(s.getBytes());
		    byte messageDigest[] = digest.digest();	 
		    // Create Hex String
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++)
		    {
		    	String h = Integer.toHexString(0xFF & messageDigest[i]);
		    	// Pads single-digit bytes, so 0x0A gives "a" and then "0a", keeping each byte at
		    	// two characters.
		    	while (h.length() < 2)
		    		h = "0" + h;
		    	hexString.append(h);
		    }
		    return hexString.toString();
		 
		  } catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		  }
		  return "";
	}
	/**
	 * Connect and read timeouts are 3000 ms each; every line gets a trailing newline, so a body of
	 * "a" and "b" returns "a\nb\n", and an empty string is returned when there is no entity.
	 */
	public static String getContent(String url) throws Exception  
    {  
        StringBuilder sb = new StringBuilder();  
        HttpClient client = new DefaultHttpClient();  
        HttpParams httpParams = client.getParams();  
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);  
        HttpConnectionParams.setSoTimeout(httpParams, 3000);  
          
        HttpGet get = new HttpGet(url);  
        HttpResponse response = client.execute(get);  
        HttpEntity entity = response.getEntity();  
        if(entity != null){  
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);  
            String line = null;  
            while((line = reader.readLine()) != null){  
                sb.append(line + "\n");  
            }  
            reader.close();  
        }  
        return sb.toString();  
    }
	private void CheckLogPrint(String log){
		if (CheckLog == true){
			Log.i(TAG, log);
		}
	}
	/**
	 * Finds the running task whose base activity is in the given package, then restarts that
	 * task's base intent from the recent-task list; any failure is logged and the method just
	 * returns.
	 */
	private void bringGameZone2Front(String sGameZonePackageName, Activity act){
		int iTaskID = 0;
		Log.i(TAG, "bringGameZone2Front");
		// Check GameZone is Running.
		ActivityManager am = (ActivityManager) act.getSystemService(Activity.ACTIVITY_SERVICE);
		CheckLogPrint("bringGameZone2Front :: getActivityManager");
		try{
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
			CheckLogPrint("bringGameZone2Front :: ActivityManager.RunningTaskInfo");
			for(int i = 0; i < taskInfo.size(); i++){
				ActivityManager.RunningTaskInfo curTask = taskInfo.get(i);
				if(sGameZonePackageName.equalsIgnoreCase(curTask.baseActivity.getPackageName())){
					iTaskID = curTask.id;
					break;
				}
			}
			CheckLogPrint("bringGameZone2Front :: GameZonePackageName get finish");
			// Task id 0 is treated as "lobby not running", so nothing is launched.
			if (iTaskID == 0){
				Log.e(TAG,"iTaskID == 0");
				return;
			}
			CheckLogPrint("bringGameZone2Front :: iTaskID got finish");
			
			
			List<ActivityManager.RecentTaskInfo> processes = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
			for (int i=0; i<processes.size(); i++) {
				ActivityManager.RecentTaskInfo recentTask = processes.get(i);
				// Only the recent task whose id matches the running lobby task is restarted; the
				// loop ends after the first match.
				if (iTaskID != recentTask.id)
					continue;
				
				Intent restartTaskIntent = new Intent(recentTask.baseIntent);
				if (restartTaskIntent != null) {
					restartTaskIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					try {
						Log.i(TAG,"bringGameZone2Front , GameZone to front");
						act.getBaseContext().startActivity(restartTaskIntent);
					} catch (Exception e) {
						Log.e(TAG, "bringGameZone2Front, Unable to launch recent task");
						CheckLogPrint("bringGameZone2Front :: " + e.toString());
					}
				}
				break;
			}
			CheckLogPrint("bringGameZone2Front :: bring to front finish");
			
		}catch(Exception e){
			CheckLogPrint("bringGameZone2Front :: 2 " + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * getPackageInfo throws when the package is not installed, which the catch turns into false.
	 */
	private boolean IsLobbyExist(Context context, String sPackage){
		
		boolean bExist = false;
		try {
			Log.e(TAG, "IsGameExist iGameVersionCode start");
			int iGameVersionCode = context.getPackageManager().getPackageInfo(sPackage, 0).versionCode;
			Log.e(TAG, "IsGameExist iGameVersionCode "+iGameVersionCode);
			String sGameVersionName = context.getPackageManager().getPackageInfo(sPackage, 0).versionName;
			Log.i("dygamezone", String.format("Package : %s , Version Code : %d , Version Name : %s",sPackage, iGameVersionCode,sGameVersionName));			
			bExist = true;
		} catch (Exception e) {
			Log.e(TAG, "Utility::IsGameExist error");
		}
		Log.e(TAG, "is lobby exist = " + bExist);
		return bExist;
	}
	/**
	 * A missing extras bundle throws a NullPointerException whose text contains "null", logged as
	 * not opened by the lobby; a missing key or any failure returns "".
	 */
	private String GetParameter(Activity act, String sPara){
		String sRtn = "";
		Log.i(TAG, "sPara = " + sPara);
		try{
			Bundle bundle = act.getIntent().getExtras();
			sRtn = bundle.getString(sPara);
		}
		catch(Exception e){
			if (e.toString().toLowerCase().contains("null")){
				Log.i(TAG, "Not Opened By Lobby");
			}
			else{
				Log.i(TAG, " GetParameter : error");
				Log.i(TAG, " error :: " + e.toString());
			}
		}
		if (sRtn == null)
			sRtn = "";
		return sRtn;		
	}
	/**
	 * Uses the first launcher activity found in the package, falling back to a fixed class name
	 * when none is found, and passes the caller's package as the "GameName" extra.
	 */
	private int LaunchGameZone(Activity act, String sPackageName, String sGameName){
		int iRtn = LOBBY_LAUNCH;
		Log.i(TAG, "sPackageName = " + sPackageName + " , sGameName = " + sGameName);
		PackageManager pkgMgt = act.getPackageManager();

		Intent it=new Intent(Intent.ACTION_MAIN);
		it.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ra=pkgMgt.queryIntentActivities(it, 0);

		ActivityInfo ai;
		String sClassName = "com.belbevo.gamezone2.Logo";
		boolean bFind = false;
		for (int j=0 ; j < ra.size(); j++){
			ResolveInfo rf = ra.get(j);
			ai = rf.activityInfo;
			String sCurPackageName = ai.applicationInfo.packageName;
			if(sPackageName.equals(sCurPackageName)){
				sClassName = ai.name;
				bFind = true;
				break;
			}
		}

		if(!bFind){
			Log.e(TAG,"not find PackageName:" + sPackageName);
		}
		Log.i(TAG,"Try launch GameZone, sPackageName = " + sPackageName + " , Class Name = " + sClassName);
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(sPackageName, sClassName));

		Bundle bundle = new Bundle();
		bundle.putString("GameName", sGameName);
		intent.putExtras(bundle);
		act.getBaseContext().startActivity(intent);

		// The game closes itself once the lobby start is requested, so the lobby replaces it
		// rather than stacking on top.
		act.finish();
		android.os.Process.killProcess(android.os.Process.myPid());

		return iRtn;
	}
	/**
	 * Matches installed ACTION_MAIN activities by exact, lower-cased package name; the loop stops
	 * at the first hit.
	 */
	private boolean IsAppInstalled(String sFilter){
		if (sFilter.length() >0)
			sFilter = sFilter.toLowerCase();
		PackageManager pkgMgt = mainAct.getPackageManager();
		Intent it=new Intent(Intent.ACTION_MAIN);
		List<ResolveInfo> ra=pkgMgt.queryIntentActivities(it, 0);
		ActivityInfo ai;
		
		for (int j=0 ; j < ra.size(); j++){
			ResolveInfo rf = ra.get(j);
			ai = rf.activityInfo;
			String sPackageName = ai.applicationInfo.packageName;
			if ( sFilter.compareTo(sPackageName) == 0 )
				return true;
		}
		return false;
	}
	public class JarLibReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.belbevo.jarlibreceiver")){
				// A QUIT_GAME extra closes the game
				String quitGame = intent.getStringExtra("QUIT_GAME");
				if(quitGame!=null){
					// Any non-null QUIT_GAME value quits; its content is only logged.
					Log.i(TAG,"jarLibReceiver message = "+ quitGame);
					mainAct.finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					
				}
			}
		}		
	}
	
	/**
	 * The dialog cannot be cancelled, so the positive button is its only way out; it starts a
	 * download task for the APK named with this OEM code into desFolder.
	 */
	private void DialogToDownloadLobbyFromBelbevoServer(final String oem){
		Toast.makeText(mContext, oem, Toast.LENGTH_SHORT).show();
        AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mainAct); 
        MyAlertDialog.setMessage("请先下载安装『动游游戏大厅』!");
        MyAlertDialog.setCancelable(false);
        MyAlertDialog.setPositiveButton("下载安装",new DialogInterface.OnClickListener(){ 
                    public void onClick(DialogInterface dialog, int which) { 
						DownloadLobbyByOemAsyncTask clsDownloadTask = new DownloadLobbyByOemAsyncTask(mContext, desFolder, mainAct);
						clsDownloadTask.execute("http://download.gamelobby.example/dygameunity/belbevo/game_zone/dygamezone_"+ oem +"_mgb.apk");
                    }}); 
        
        MyAlertDialog.show();
	}
	private void DialogToDownloadLobbyFromHisense(){
		 Toast.makeText(mContext, "029", Toast.LENGTH_SHORT).show();
	       AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mainAct); 
	        MyAlertDialog.setMessage("将至『应用商店』下载安装 \n"
	        		+ "『动游游戏大厅』!");
	        MyAlertDialog.setCancelable(false);
	        MyAlertDialog.setPositiveButton("确认",new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int which) { 
	                    	// Runs getInstance for its side effects; its return value is unused.
	                    	HisenseJar.getInstance(mContext, mainAct); 
	                    } 
	                });
	        MyAlertDialog.show();
	}
	/**
	 * Unlike the other dialogs, confirming here downloads nothing and only closes the game.
	 */
	private void DialogForTCL(){
	       AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mainAct); 
	        MyAlertDialog.setMessage("请先至『应用商店』/『游戏中心』\n"
	        		+ "下载安装『动游游戏大厅』!");
	        MyAlertDialog.setCancelable(false);
	        MyAlertDialog.setPositiveButton("确认",new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int which) {
	                    	mainAct.finish();
	            			android.os.Process.killProcess(android.os.Process.myPid());
	                    } 
	                });
	        MyAlertDialog.show();
	}
	private void DialogToDownloadLobbyFromKonka(){
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(mainAct); 
		Toast.makeText(mContext, "033", Toast.LENGTH_SHORT).show();
        MyAlertDialog.setMessage("请先下载安装『动游游戏大厅』!");
        MyAlertDialog.setCancelable(false);
        MyAlertDialog.setPositiveButton("下载安装",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                    	Log.i("CheckOEMPackageName()",OEMList.KonkaGameCenter);
                    	DownloadLobbyByKonka clsDownloadTask = new DownloadLobbyByKonka(mContext, desFolder, mainAct);
						clsDownloadTask.execute("http://tv.appstore.example/iwonka/android/app/1402553264375/1402553264375.apk");
                    } 
                });
        MyAlertDialog.show();
	}
	/**
	 * The checks run in a fixed order and each match overwrites the previous one, so the last
	 * installed app in the list decides the code; if two matching apps are installed, the one
	 * checked later sets both code and package.
	 */
	private boolean CheckOEMPackageName() throws Exception{
			boolean haschecked = false;
			// "0" is sent when no listed app is found, and haschecked stays false.
			String oemcode = "0";

			String oempackage = "";
			if(IsAppInstalled(OEMList.HisenseMarket)){
				oempackage = OEMList.HisenseMarket;
				oemcode = "029";
				haschecked = true;
			}
			if(IsAppInstalled(OEMList.Changhong)){
				oemcode = "042";
				oempackage = OEMList.Changhong;
				haschecked = true;
			}
			if(IsAppInstalled(OEMList.KonkaGameCenter)){
				oempackage = OEMList.KonkaGameCenter;
				oemcode = "033";
				haschecked = true;
			}
			if(IsAppInstalled(OEMList.KonkaMarket)){
				oempackage = OEMList.KonkaMarket;
				oemcode = "033";
				haschecked = true;
			}
			if(IsAppInstalled(OEMList.LETV)){
				oempackage = OEMList.LETV;
				oemcode = "048";
				haschecked = true;
			}
			if(IsAppInstalled(OEMList.SkyWorthGameCenter)){
				oempackage = OEMList.SkyWorthGameCenter;
				oemcode = "043";
				haschecked = true;
			}
			if(IsAppInstalled(OEMList.TCLAPPMarket)){
				oemcode = "028";
				oempackage = OEMList.TCLAPPMarket;
				haschecked = true;
			}
			// The lookup always runs, even when nothing matched, and its Handler then shows a
			// dialog.
			CheckOEMFromServer(oemcode,oempackage);
			return haschecked;
	}
	private void CheckOEMFromServer(String lastoem,String oempackage) {
		String brand = android.os.Build.BRAND;
		String device = android.os.Build.DEVICE;
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String product = android.os.Build.PRODUCT;
		String user = android.os.Build.USER;
		CheckOEM(brand, device, manufacturer, model, product, user, lastoem, oempackage);
	}
	/**
	 * Checks substrings of lower-cased "brand_model_manufacturer" in order, so a build of "Foo",
	 * "H7 Pro", "Bar" gives "foo_h7 pro_bar" and reaches the "h7" branch only after the earlier
	 * substrings fail.
	 */
	private boolean CheckOEMName() throws Exception{
		String model = android.os.Build.BRAND.toLowerCase() + "_" +  android.os.Build.MODEL.toLowerCase() + "_" + android.os.Build.MANUFACTURER.toLowerCase();
		boolean iRtn = false;
		
		Log.i("CheckOEMName", model);
		if (model.contains("hisense")){
			HisenseJar.getInstance(mContext,mainAct);
			iRtn = true;
		}
		else if(model.contains("changhong")){
			DownloadLobbyByOemAsyncTask clsDownloadTask = new DownloadLobbyByOemAsyncTask(mContext, desFolder, mainAct);
			clsDownloadTask.execute("http://mail.gamelobby.example:8800/belbevo/game_zone/dygamezone_042_mgb.apk");
			iRtn = true;
		}
		else if(model.contains("hp")){
			DownloadLobbyByKonka clsDownloadTask = new DownloadLobbyByKonka(mContext, desFolder, mainAct);
			clsDownloadTask.execute("http://tv.appstore.example/iwonka/android/app/1402553264375/1402553264375.apk");
			iRtn = true;
		}
		else if(model.contains("h7")){
			DownloadLobbyByOemAsyncTask clsDownloadTask = new DownloadLobbyByOemAsyncTask(mContext, desFolder, mainAct);
			clsDownloadTask.execute("http://mail.gamelobby.example:8800/belbevo/game_zone/dygamezone_042_mgb.apk");
			iRtn = true;
		}
		else
		{
			Log.i("CheckOEMName iRtn", String.valueOf(iRtn));
		}
		
		return iRtn;
	}
	/**
	 * Returns false rather than throwing when the activity cannot be started, for example when the
	 * class does not exist in that package.
	 */
	private boolean OpenOEMJava(String packagename,String classname,Bundle bundle){	
		try{
			Intent intent = new Intent();
			if ( bundle != null )
				intent.putExtras(bundle);
			intent.setClassName(packagename, classname);
			mContext.startActivity(intent);
			return true;
			
		}	
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e("DyJarLib",""+e.toString());
			return false;
		}
	}
	
	/**
	 * Starts the activity named by dyoverlay inside the host package, passing the jar path and a
	 * tab-separated key:value setting string.
	 */
	private void CallDyOverlayToCreateView(Activity act){
		Log.i(TAG, "mainAct.getPackageName() = " + mainAct.getPackageName());
		Intent intent = new Intent();
		Log.i(TAG, dyoverlay);
		intent.setClassName(mainAct.getPackageName(), dyoverlay );
		intent.putExtra("jarPath", myJarpath);
		intent.putExtra("SettingString", "title:alertdialog\tmessage:dddd");
		act.startActivity(intent);
		Log.e(TAG, "startActivity finish");
	}
}
