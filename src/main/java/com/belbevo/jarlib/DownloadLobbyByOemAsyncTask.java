/*
 * Downloads one APK over HTTP into external storage, or into the app's files directory when no
 * card is mounted, while a horizontal progress dialog is shown, then hands the file to the system
 * package installer. The constructor picks the save directory and builds the dialog.
 * doInBackground registers an InstallBroadcast on mainact and calls DownloadHttpFile, whose byte
 * count or negative code goes to onPostExecute. onPostExecute shows a blocking alert for the two
 * space-shortage codes, or else calls InstallAPK and starts a thread that finishes the activity
 * and kills the process once the app is in the foreground again. The free-space figures live in
 * static fields that CalcMemorySize refreshes before each size check.
 */
package com.belbevo.jarlib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadLobbyByOemAsyncTask extends AsyncTask<String, Integer, Long>
{
	/**
	 * Free bytes on external storage and in the internal files directory, written only by
	 * CalcMemorySize and shared by every instance.
	 */
	public static long SIZE_FREE_SD_CARD = 0 , SIZE_FREE_RAM = 0;
	
	private String m_sAPKSaveDir = "";
	String m_sAPKFileName = "";
	Context m_Context = null;
	int INTENT_INSTALL_APK_CODE = 200;
	/**
	 * Negative codes returned by DownloadHttpFile in place of a byte count. They differ from -1
	 * (exception) and -3 (file missing), and all of these are <= 0, so onPostExecute takes its
	 * failure branch for each.
	 */
	int DISK_NOT_ENOUGH = -100;
	int MEMORY_NOT_ENOUGH = -101;
	boolean m_bFirstUpdateProgress = true;
	/**
	 * Chooses which free-space figure the size check uses, and whether chmod 644 runs after the
	 * download.
	 */
	boolean m_bSave2SDCARD = false;
	//更新時的進度條
	private ProgressDialog pDialog = null ;
	private  Activity mainact = null;
	private Handler handler = null;

    /**
     * With a null context only mainact and handler are set: the save directory stays empty and
     * pDialog stays null, which is why every pDialog use is null-checked. Handler() binds to the
     * calling thread's looper, so the error alert in DownloadHttpFile is posted back to the thread
     * that built this task.
     */
    public DownloadLobbyByOemAsyncTask(Context context, String sFolderPath,Activity act)
    {
       	mainact = act;
       	handler = new Handler();
        if (context == null)
		{
			Log.e("dygamezone", "DownloadGameZoneTask::DownloadGameZoneTask , context == null");
		}
		else
		{
			 System.out.println("DownloadLobbyByOemAsyncTask sFolderPath = "+sFolderPath);
			 m_Context = context;
			 if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
	         {
				 m_sAPKSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "belbevo";
				 m_bSave2SDCARD = true;
	         }
			 else
			 {
				 m_sAPKSaveDir = context.getFilesDir().getAbsolutePath();
				 m_bSave2SDCARD = false;
			 }
			 m_sAPKFileName = "dygamezone.apk";
			 // An empty folder name makes CheckDir create the save directory itself if it is
			 // missing.
			 CheckDir(m_sAPKSaveDir, "");
			 
			 pDialog= new ProgressDialog(context);  
		     pDialog.setMessage("下载中…\n请稍候!");  
		     pDialog.setIndeterminate(false);  
		     pDialog.setMax(100);  
		     pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		     // Because the dialog cannot be cancelled, it stays up until onPostExecute dismisses
		     // it.
		     pDialog.setCancelable(false);
		}
    }
   
    @Override
    protected Long doInBackground(String... sUrls)
    {
    	// The receiver finishes mainact and kills the process on any package added or changed
    	// broadcast, so a finished install ends this app. It is registered before the download
    	// starts and is not unregistered here.
    	InstallBroadcast myReceiver  = new InstallBroadcast(mainact);  
        IntentFilter filter  = new IntentFilter();  
        filter.addAction(Intent.ACTION_PACKAGE_ADDED); // 新安裝程式廣播
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED); // 程式變更廣播
        filter.addCategory(Intent.CATEGORY_DEFAULT);  
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package"); 
        mainact.registerReceiver(myReceiver, filter);  
    	m_bFirstUpdateProgress = true;
    	// Only the first URL is used; any others are ignored.
    	long lFileLength = DownloadHttpFile(sUrls[0]);
    	if (lFileLength <= 0)
		{
			Log.e("dygamezone", "DownloadGameZoneTask::doInBackground , lFileLength <= 0");
		}
    	else
    	{    		
    		// A positive count with no file on disk becomes -3, so onPostExecute does not try to
    		// install it.
    		File fAPK = new File(m_sAPKSaveDir, m_sAPKFileName);
    		if (fAPK.exists() == false)
    		{
    			Log.e("dygamezone", "DownloadGameZoneTask::doInBackground , m_sAPKSaveDir/"+m_sAPKFileName+" not exist!");
    			lFileLength = -3;
    		}
    	}
    	return lFileLength;
    }

    @Override
    protected void onPreExecute()
    {  
        if( pDialog != null) 
        pDialog.show();  
    } 
    
    @Override
    protected void onProgressUpdate(Integer... args)
    {
    	// args[0] is a percentage from 0 to 100, matching the dialog's setMax(100).
    	int iValue = args[0];
    	Log.e("updateing" ,  "now");
    	if( pDialog != null) 
        pDialog.setProgress(iValue);
    }

    @Override
    protected void onPostExecute(Long result)
    {
    	Log.i("dygamezone", "DownloadGameZoneTask::onPostExecute ,downloaded " + result + " bytes");  
    	String downloadSDNotEnough = "内存卡空间不足，无法储存资料!" ;
		String Updatetitle = "提示" ;
		String btnsure = "确定" ;
		String downloadMDCardNotEnough = "内存空间不足，无法储存资料!" ;
    	
    	if( pDialog != null) 
    	pDialog.dismiss();
    	// result <= 0 covers 0 (bad URL, HTTP >= 400, cancel, null stream), -1, -3 and the two
    	// space codes. Only the space codes show a dialog here; for -1 the alert comes from
    	// DownloadHttpFile.
    	if (result <= 0)
    	{
    		if (result == DISK_NOT_ENOUGH)
    		{
    			Dialog dialog = new AlertDialog.Builder(m_Context)
        		.setTitle(Updatetitle)
        		.setMessage(downloadSDNotEnough)
        		.setPositiveButton(btnsure, new android.content.DialogInterface.OnClickListener(){
              			public void onClick(DialogInterface dialog, int which) {
                      // m_Context is cast to Activity, so on this path the constructor's context
                      // must be an Activity.
                      Activity activity=(Activity) m_Context;
                      activity.finish();
               		}}).create();
             dialog.setCancelable(false);
    			dialog.show() ;
    		}
    		else if (result == MEMORY_NOT_ENOUGH)
    		{
    			Dialog dialog = new AlertDialog.Builder(m_Context)
        		.setTitle(Updatetitle)
        		.setMessage(downloadMDCardNotEnough)
        		.setPositiveButton(btnsure, new android.content.DialogInterface.OnClickListener(){
              			public void onClick(DialogInterface dialog, int which) {
                      Activity activity=(Activity) m_Context;
                      activity.finish();
               		}}).create();
             dialog.setCancelable(false);
    			dialog.show() ;
    		}
    		Log.e("dygamezone", "DownloadGameZoneTask::onPostExecute , result <= 0");
    	}
    	else
    	{
    		// Starting the installer moves its activity to the foreground, which the watcher
    		// thread below relies on.
    		InstallAPK(m_Context, m_sAPKSaveDir + "/" + m_sAPKFileName);
    		// Checks every 500 ms. Once this app's process is foreground again, for example after
    		// the installer closes, it finishes mainact and kills the process. Nothing ends the
    		// loop except that kill or an interrupt.
    		new Thread(){
                public void run(){
                    try {
                        while(true) { 
                            sleep(500);
                            if(isAppOnForeground())
                            {
                            	mainact.finish();
                    			android.os.Process.killProcess(android.os.Process.myPid());  
                            }
                        }

                    } catch (InterruptedException e) { 
                        e.printStackTrace();
                    }
                }
            }.start();
    	}
    }
    
    /**
     * Returns the bytes written. It returns 0 for a null, empty or non-http URL, an HTTP status >=
     * 400, a cancel or a null stream. Any exception gives -1, and too little space gives
     * DISK_NOT_ENOUGH or MEMORY_NOT_ENOUGH.
     */
    private long DownloadHttpFile(String sURL)
	{
    	long lFileLength = 0;
    	if (sURL == null)
		{
			Log.e("dygamezone", "DownloadGameZoneTask::DownloadHttpFile , sURL == null");
		}
		else
		{
			if (sURL.length() <= 0)
			{
				Log.e("dygamezone", "DownloadGameZoneTask::DownloadHttpFile , sURL.length() <= 0");
			}
			else
			{
				if (sURL.toLowerCase().startsWith("http://") == false && sURL.toLowerCase().startsWith("https://") == false)
				{
					Log.e("dygamezone", "DownloadGameZoneTask::DownloadHttpFile , sURL.toLowerCase().startsWith(http:// or https://) == false , sURL = " + sURL);
				}
				else
				{
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(sURL);
					Log.i("dygamezone", "DownloadGameZoneTask::DownloadHttpFile, sUrl =" + sURL);
					try
					{
						lFileLength = 0;
						File file = new File(m_sAPKSaveDir, m_sAPKFileName);
						
						//如有殘留apk時先刪除再重新下載
						if (file.exists()) 
						{  
							Log.i("DownloadHttpFile", file.getAbsolutePath() + " file Exists");   	
							if( file.delete() )
							{   
							    Log.i("DownloadHttpFile", file.getAbsolutePath() + " file delete");   
							}   
						}
						HttpResponse response = httpClient.execute(httpGet);	
						// A status of 400 or more returns 0 before the body is read or anything is
						// written.
						if (response.getStatusLine().getStatusCode() > 0)
				        {
							Log.i("DyJarLib", "status "+response.getStatusLine().getStatusCode());
				        	if(response.getStatusLine().getStatusCode() >= 400)
				        	{
				        		return 0;
				        	}
				        }
						File Folder = new File(m_sAPKSaveDir);						
						if(Folder.exists())
						{
							String[] list = Folder.list();
							for(int cn = 0; cn < list.length; cn++){ 
							    Log.e("let's check list", ""+list[cn]);
							  } 
						}
						
						if (file.exists()) 
						{  
							Log.i("DownloadHttpFile", file.getAbsolutePath() + " file Exists");   	
							if( file.delete() )
							{   
							    Log.i("DownloadHttpFile", file.getAbsolutePath() + " file delete");   
							}   
						}
						
						HttpEntity entity = response.getEntity();
						// getContentLength gives -1 when the length is unknown, and -1 passes both
						// space checks below.
						long lContentLength = entity.getContentLength();
						Log.i("dygamezone", "DownloadGameZoneTask::FileSize = " + lContentLength);
						int iPercent = 0;
						
						// The free-space figures are refreshed just before the comparison. With a
						// mounted card, 50,000,000 bytes of content against 40,000,000 free
						// returns DISK_NOT_ENOUGH. An exact match also fails, since the test is
						// >=.
						CalcMemorySize(m_Context);
									        
				        if (m_bSave2SDCARD)
				        {
				        	if (lContentLength >= SIZE_FREE_SD_CARD)
				        	{
				        		return DISK_NOT_ENOUGH;
				        	}
				        }
				        else
				        {
				        	if (lContentLength >= SIZE_FREE_RAM)
				        	{
				        		return MEMORY_NOT_ENOUGH;
				        	}
				        }
				        
				        if (lFileLength > 0)
				        {
				        	lContentLength += lFileLength;
				        	iPercent = (int)((lFileLength * 100) / lContentLength);
	                        publishProgress(iPercent);
				        }
						
						InputStream is = entity.getContent();
						if (is != null)
						{
							// The old file was deleted above, so "rw" mode writes a fresh file
							// from offset 0.
							RandomAccessFile fileOutputStream = new RandomAccessFile(file, "rw");	                                         
							byte[] buf = new byte[1024];
						    int ch = 0;																				
						    while (true)
						    {
						    	ch = is.read(buf);
						    	if (ch == -1) 
						    	{
						    		break;
						    	}
						    	// A cancel is noticed only between 1024-byte reads. It returns 0
						    	// and leaves the partial file on disk.
						    	if(isCancelled())
						    	{
							    	if(fileOutputStream!=null)
							    	{
							    		fileOutputStream.close();
							    	}
						    		return 0;
						    	}
						    	else
						    	{
							  	    fileOutputStream.write(buf, 0, ch);
								    lFileLength += ch;
								    // After 512,000 of 1,024,000 bytes: 512,000 * 100 / 1,024,000
								    // = 50.
								    iPercent = (int)((lFileLength * 100) / lContentLength);
	                                if( pDialog != null)
	                                   pDialog.setProgress(iPercent);
						    	}
						    }
						   	Log.i("DownloadHttpFile", "total bytes: " + lFileLength);
						   	if (fileOutputStream != null)
						   	{
						   		fileOutputStream.close();
						   	}
						   	//存在內部空間時修改檔案權限，讓安裝程式能讀取該檔案
						   	if(!m_bSave2SDCARD)
						   	{
						   		// waitFor blocks until chmod exits, and its exit code is not
						   		// checked.
						   		Process p = Runtime.getRuntime().exec(new String[] { "chmod", "644", file.getAbsolutePath() });
						   		p.waitFor();
						   	}
						}
						else
						{
							Log.e("dygamezone", "DownloadGameZoneTask::DownloadHttpFile , is == null");
							lFileLength = 0;
						}
					}
					catch (Exception e)
					{						
						lFileLength = -1;
						e.printStackTrace();
						Log.e("dygamezone", "DownloadGameZoneTask::DownloadHttpFile , error : " + e.toString());
						
						// The alert is built on a new thread but shown through handler.post on the
						// task's creating thread. Its button finishes mainact and kills the
						// process.
						new Thread(){
				    		public void run()
				    		{
				    			    AlertDialog.Builder MyAlertDialog=new AlertDialog.Builder(mainact);
				    			    MyAlertDialog.setMessage("连接失败!\n您的网络已断开连接，请重新连接!");
				    			    MyAlertDialog.setCancelable(false);
				    			    MyAlertDialog.setPositiveButton("确认",new DialogInterface.OnClickListener()
				    			    {
												public void onClick(DialogInterface dialog, int which) {
													mainact.finish();
									    			android.os.Process.killProcess(android.os.Process.myPid());  
												}           
				    			            }
				    			        );
				    			    handler.post(new Runnable(){
				    			        @Override
				    			        public void run() {     
				    			        	MyAlertDialog.show();
				    			        }
				    			    });
				    		}
				    	}.start();
					}
				}	
			}
		}
		return lFileLength;
	}
    
    /**
     * Returns -1 with a toast when the file is missing, -2 if checking for it throws, and 0 after
     * starting the installer; onPostExecute ignores this value. FLAG_ACTIVITY_NEW_TASK lets the
     * installer start even when context is not an Activity.
     */
    int InstallAPK(Context context, String sFilePath)
	{
		try
		{
			File file = new File(sFilePath);
            if (file.exists() == false)
            {
            	Toast.makeText(context.getApplicationContext(), "下載檔案不存在".replace("%1", sFilePath), 
	            		Toast.LENGTH_LONG).show();
            	return -1;
            }
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
			return -2;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(sFilePath)),"application/vnd.android.package-archive");
		context.startActivity(intent);
        return 0;
    }
	
	/**
	 * Casting to long before multiplying avoids int overflow: 10,000 available blocks of 4096
	 * bytes give SIZE_FREE_RAM = 40,960,000.
	 */
	public static void CalcMemorySize(Context context)
    {
    	SIZE_FREE_SD_CARD = GetSDCardSize();
    	StatFs statfs = new StatFs(context.getFilesDir().getPath());
        SIZE_FREE_RAM = (long)statfs.getAvailableBlocks() * statfs.getBlockSize();
    }
    
    /**
     * Returns 0 when no card is mounted. The block size is held in a long, so the product is
     * computed in long arithmetic.
     */
    private static long GetSDCardSize()
  	{
  		long nSDFreeSize = 0;   
  		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
         {
  			//取得sdcard文件路径   
  			File pathFile = Environment.getExternalStorageDirectory();   
  			StatFs statfs = new StatFs(pathFile.getPath());   
  			//获取block的SIZE   
  			long nBlocSize = statfs.getBlockSize();  
  			//获取BLOCK数量   
  			long nAvailaBlock = statfs.getAvailableBlocks();  
  			//可使用的Byte 数量   
  			nSDFreeSize = nAvailaBlock * nBlocSize;   
  			
  			Log.i("dygamezone", "ViewUserAccount::SDCardSizeTest,nSDFreeSize = "+nSDFreeSize);
         }
		return nSDFreeSize;   
  	}
    
    //建立目錄並調整權限
    public void CheckDir(String sBaseDir, String sFolderName)
	{
    	String path = "";
		// An empty folder name means the base directory itself is checked.
		if (sFolderName.compareTo("") == 0) 
		{
			path = sBaseDir;
		} 
		else
		{
			path = sBaseDir + "/" + sFolderName;
		}
		File f = new File(path);
		// An existing directory is left as it is, permissions included. chmod 755 runs only after
		// a successful mkdirs, and only on the deepest directory.
		if (!f.isDirectory()) 
		{
			boolean bCreated = f.mkdirs();
			if (!bCreated)
			{
				Log.e("dygamezone", "DownloadCommon::CheckDir , f.mkdirs() failed.");
			}
			else
			{
				//修改目錄權限
				try 
				{
					Process p = Runtime.getRuntime().exec(new String[] { "chmod", "755", f.getAbsolutePath() });
					p.waitFor();
				}
				catch (Exception e)
				{
					Log.e("dygamezone", "DownloadCommon::CheckDir , error : " + e.toString());
				}
			}
		}

	}
    //判斷App是否在前景
	private boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean flag = false;
		// True only if a process named exactly as this package has IMPORTANCE_FOREGROUND. A null
		// process list counts as not foreground.
		ActivityManager activityManager = (ActivityManager) mainact.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = mainact.getApplicationContext().getPackageName();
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
