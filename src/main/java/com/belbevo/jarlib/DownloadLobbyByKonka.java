/*
 * Downloads an APK to external storage when it is mounted, or else to the app's files directory,
 * then launches the installer and ends the app once it comes back to the foreground. The
 * constructor picks the folder, makes sure it exists and builds a progress dialog. doInBackground
 * registers a package receiver on the activity and streams the body through DownloadHttpFile,
 * whose long result is either a byte count or a code (0, -1, -3, DISK_NOT_ENOUGH or
 * MEMORY_NOT_ENOUGH). onPostExecute turns the two space codes into dialogs that finish the
 * activity, and turns positive counts into InstallAPK plus a polling thread. CalcMemorySize fills
 * the shared static free-space fields that DownloadHttpFile checks against.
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

public class DownloadLobbyByKonka extends AsyncTask< String, Integer, Long >{
	
	/**
	 * Set by the constructor; it stays empty when the context is null, and in that case pDialog is
	 * never built either.
	 */
	private String m_sAPKSaveDir = "";
	String m_sAPKFileName = "";
	Context m_Context = null;
	
	/**
	 * Static, so every instance shares the last measurement taken by CalcMemorySize; both are 0
	 * until it first runs.
	 */
	public static long SIZE_FREE_SD_CARD = 0;
	public static long SIZE_FREE_RAM = 0;
	int INTENT_INSTALL_APK_CODE = 200; 
    /**
     * Negative sentinels that travel from DownloadHttpFile through doInBackground; being below
     * zero, they land in onPostExecute's result <= 0 branch, which compares against them.
     */
    int DISK_NOT_ENOUGH = -100;
    int MEMORY_NOT_ENOUGH = -101;
    boolean m_bFirstUpdateProgress = true;
    /**
     * Records which volume was chosen, so DownloadHttpFile checks free space on that same volume
     * and runs chmod only on files in the private directory.
     */
    boolean m_bSave2SDCARD = false;
    
	private ProgressDialog pDialog = null;
	
	private Activity mainact = null; 
	private Handler handler = null;
	        
	/**
	 * sFolderPath is only logged; the save folder depends on storage state alone. The Handler
	 * binds to the calling thread's looper, so construct this on the UI thread for the posted
	 * error dialog to show.
	 */
	public DownloadLobbyByKonka(Context context , String sFolderPath , Activity act ){
		mainact = act;
		handler = new Handler();
		if( context == null ){
			Log.e( "dygamezone" , "DownloadGameZoneTask::DownloadGameZoneTask , context == null" );
		}else{
			System.out.println( "DownloadLobbyByOemAsyncTask sFolderPath = " + sFolderPath );
		
			m_Context = context;
			if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ){
				m_sAPKSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "belbevo";
				m_bSave2SDCARD = true;
			}
			else{
				m_sAPKSaveDir = (context.getFilesDir()).getAbsolutePath();
				m_bSave2SDCARD = false;
			}
			// The name is fixed, so each download replaces the previous copy.
			m_sAPKFileName = "dygamezone.apk"; 
			// An empty folder name makes CheckDir use the base directory itself.
			CheckDir( m_sAPKSaveDir , "" );
		
			pDialog = new ProgressDialog( context );
			pDialog.setMessage( "下载中…\n请稍候!" );
			pDialog.setIndeterminate( false );
			pDialog.setMax( 100 );
			pDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			// Not cancelable, so the user cannot dismiss the dialog while the download runs.
			pDialog.setCancelable( false );
		}
	}
	@Override
	protected Long doInBackground( String... sUrls ) {
		// Registered on mainact, so a null activity fails here before any download starts.
		InstallBroadcast myReceiver = new InstallBroadcast(mainact);
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("package");
		mainact.registerReceiver(myReceiver, filter);
        m_bFirstUpdateProgress = true;
        // Only the first URL is used, so at least one must be passed to execute.
        long lFileLength = DownloadHttpFile( sUrls[0] );
        
        if( lFileLength <= 0 ){
        	Log.e( "dygamezone" , "DownloadGameZoneTask::doInBackground , lFileLength <= 0" );
        }
        else{
        	File fDownloadFile = new File( m_sAPKSaveDir , m_sAPKFileName );
        	if( fDownloadFile.exists() == false ){
        		Log.e( "dygamezone" , "DownloadGameZoneTask::doInBackground , m_sAPKSaveDir/" + m_sAPKFileName + " not exist!" );
        		// A positive byte count with no file on disk becomes -3, which onPostExecute
        		// treats as failure without showing a dialog.
        		lFileLength = -3;
        	}
        }
     	return lFileLength;
	}

	@Override
	protected void onPreExecute() {
        if( pDialog != null ){
        	pDialog.show();
        }
	}
	
	@Override
	protected void onProgressUpdate(Integer... args) {
		int iValue = args[0];
		Log.e("updateing", "now");
		if( pDialog != null ){
			pDialog.setProgress( iValue );
		}
	}
	
	@Override
	 protected void onPostExecute(Long result) {
		Log.i( "dygamezone" , "DownloadGameZoneTask::onPostExecute ,downloaded " + result + " bytes" );
		String downloadSDNotEnough = "内存卡空间不足，无法储存资料!";
		String Updatetitle = "提示";
		String btnsure = "确定";
		String downloadMDCardNotEnough = "内存空间不足，无法储存资料!";
		if( pDialog != null ){
			pDialog.dismiss();
		}
		
		// Only the two space codes show a dialog here; 0 and -3 are only logged, and -1 has
		// already raised its own dialog from DownloadHttpFile.
		if( result <= 0 ){
			if( result == DISK_NOT_ENOUGH ){
				Dialog alertDialog = new AlertDialog.Builder( m_Context )
				.setTitle( Updatetitle )
				.setMessage( downloadSDNotEnough )
				.setPositiveButton(
						btnsure ,
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								// Casts m_Context to Activity, so the context given to the
								// constructor must be an Activity for this button to work.
								Activity activity=(Activity) m_Context;
								activity.finish();
							}
						} ).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
		    }else if( result == MEMORY_NOT_ENOUGH ){
		    	Dialog alertDialog = new AlertDialog.Builder( m_Context )
		    	.setTitle( Updatetitle )
		    	.setMessage( downloadMDCardNotEnough )
		    	.setPositiveButton(
		    			btnsure ,
		    			new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								Activity activity=(Activity) m_Context;
								activity.finish();
							}
						}
		    			).create();
				alertDialog.setCancelable(false);
		    	alertDialog.show();
		    }
			Log.e( "dygamezone" , "DownloadGameZoneTask::onPostExecute , result <= 0" );
		}
		else{
			InstallAPK( m_Context , m_sAPKSaveDir + "/"+ m_sAPKFileName );
			// close this app once the installer has finished and it comes back to the foreground
			new Thread(){
				@Override
				public void run() {
					try{							
						while( true ){
							Thread.sleep(500);		
								if( isAppOnForeground() ){
										mainact.finish();
										android.os.Process.killProcess(android.os.Process.myPid());
								}
						}
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				};
			}.start();
		}
	}
	  
	/**
	 * Returns the bytes written on success. It returns 0 for a null, empty or non-http URL, a
	 * status of 400 or above, a null stream or cancellation, -1 on any exception, or a space
	 * sentinel when the advertised size does not fit.
	 */
	private long DownloadHttpFile( String sURL ){
    	long lFileSize = 0;
		if( sURL == null ){
			Log.e( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , sURL == null" );
		}else{
			if( sURL.length() <= 0 ){
				Log.e( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , sURL.length() <= 0" );
			}else if( sURL.toLowerCase().startsWith( "http://" ) == false ){
				Log.e( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , sURL.toLowerCase().startsWith(http://) == false , sURL = " + sURL );
			}else{
				
				HttpClient    client = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet( sURL );
				Log.i( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile, sUrl =" + sURL );
                try{
        			Log.i( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , m_sAPKSaveDir =" + m_sAPKSaveDir );
        			Log.i( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , m_sAPKFileName =" + m_sAPKFileName );
                	
        			File getFile = new File( m_sAPKSaveDir , m_sAPKFileName );
        			lFileSize = getFile.length();
        			if( getFile.exists() ){
        	           	Log.i("DownloadHttpFile", getFile.getAbsolutePath()+  "" +" file Exists");
        	           	if(getFile.delete()){
        	           		Log.i("DownloadHttpFile", getFile.getAbsolutePath()+  "" +" file delete");
        	           	}
        	        }
        			HttpResponse response = client.execute(getRequest);
        	        if( response.getStatusLine().getStatusCode() > 0 ){
        	        	Log.i( "DyJarLib" , "status " + response.getStatusLine().getStatusCode() );
        	        	
        	        	if( response.getStatusLine().getStatusCode() >= 400 ){
        	        		return 0;
        	        	}
        	        }
        	        
        	        File Folder = new File(m_sAPKSaveDir);
        	        if(Folder.exists()){
        	        	String[] list = Folder.list();
        	        	for(int cn=0;cn< list.length;cn++){
        	        		Log.e("let's check list",""+ list[cn]);
        	        	}
        	        }  
        	        
        	        if( getFile.exists() ){
        	           	Log.i("DownloadHttpFile", getFile.getAbsolutePath()+  "" +" file Exists");
        	           	if(getFile.delete()){
        	           		Log.i("DownloadHttpFile", getFile.getAbsolutePath()+  "" +" file delete");
        	           	}
        	        }
        	        HttpEntity content = response.getEntity();
                    // The advertised length is compared with free space on the chosen volume,
                    // inclusively: a length of 50,000,000 with 50,000,000 bytes free already
                    // returns DISK_NOT_ENOUGH, or MEMORY_NOT_ENOUGH for the files directory.
                    lFileSize = content.getContentLength();
        			Log.i( "dygamezone" , "DownloadGameZoneTask::FileSize = " + lFileSize );
        				
                	// Refreshes the shared static sizes just before the comparison, so the values
                	// measured are current.
                	CalcMemorySize( m_Context );
                	if( m_bSave2SDCARD ){
                		if( lFileSize >= SIZE_FREE_SD_CARD )
                			return DISK_NOT_ENOUGH;
                	}
                	else
                	{
                		if( lFileSize >= SIZE_FREE_RAM )
                			return MEMORY_NOT_ENOUGH;
                	}

                    long nSize = 0;
	           		if( nSize > 0 ){
	           			lFileSize += nSize;
	           			publishProgress( (int)( 100 * nSize / lFileSize ));
	           		}
                	
                	InputStream is = content.getContent();
                	if( is != null ){
                		// The old copy was deleted above, so "rw" opens a new empty file and
                		// writing starts at offset 0.
                		RandomAccessFile fileOutputStream = new RandomAccessFile( getFile, "rw");
                		
                		byte[] buf = new byte[1024];
    	                int ch = 0;
    	                long nTotalReadBytes = 0;
    	                while( ( ch = is.read( buf ) ) != -1 ) {
    	                	// On cancellation the file is closed and 0 is returned, leaving the
    	                	// partial file on disk.
    	                	if( isCancelled() ){
    	                		if( fileOutputStream != null ){
    	                			fileOutputStream.close();
    	                		}
    	                		return 0;
    	                	}
                			fileOutputStream.write( buf, 0, ch );
                			nTotalReadBytes += ch;
                			// The percent comes from bytes read so far over the advertised length,
                			// so 512,000 of 2,048,000 gives 25; the arithmetic is done in long
                			// before the cast.
                			int pushnum = (int)( 100 * nTotalReadBytes / lFileSize );
                			if( pDialog != null ){
                				pDialog.setProgress( pushnum );
                			}
    	                }
        	            
    	                Log.i( "DownloadHttpFile" , "total bytes: " + nTotalReadBytes );
    	                
    	                if( fileOutputStream != null ){
    	                	fileOutputStream.close();
    	                }
    	                
    	                // Only the private-directory copy gets mode 644, so the installer can read
    	                // it; the external copy keeps its default mode.
    	                if( !m_bSave2SDCARD ){
    	                	Process process = Runtime.getRuntime().exec( "chmod 644 " + getFile.getAbsolutePath() );
    	                	process.waitFor();
    	                }
    	                return nTotalReadBytes;
    	    		}
                    else{
                    	Log.e( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , is == null" );
                    	lFileSize = 0;
                    }
                }catch( Exception e1 ){
                	// -1 marks any exception and also raises a dialog whose button finishes
                	// mainact and kills the process.
                	lFileSize = -1;
                	e1.printStackTrace();
                	Log.e( "dygamezone" , "DownloadGameZoneTask::DownloadHttpFile , error : " + e1.toString() );
                	new Thread(){
            			@Override
            			public void run() {
            				final  AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder( mainact );
            				MyAlertDialog.setMessage("连接失败!\n您的网络已断开连接，请重新连接!");
            			    MyAlertDialog.setCancelable(false);
            			    MyAlertDialog.setPositiveButton( "确认", new android.content.DialogInterface.OnClickListener(){
            				public void onClick(DialogInterface dialog, int which) {
            					mainact.finish();
            					android.os.Process.killProcess(android.os.Process.myPid());
            				}
            			    });
            			    // The builder is prepared on the new thread, but show is posted
            			    // through handler, so it runs on the constructor's looper.
            			    handler.post(new Runnable(){
            					public void run() {
            						MyAlertDialog.show();
            					}
            			    });
            			}
            		}.start();
                }
			}
		}
		return lFileSize;
    }
    
	/**
	 * Returns 0 after starting the installer, -1 when the file is missing and -2 when the
	 * existence check throws; onPostExecute ignores the value.
	 */
	int InstallAPK( Context context , String sFilePath ){
		
		try{
			File fAPKFile = new File( sFilePath );
			if( fAPKFile.exists() == false ){
				Toast.makeText( context.getApplicationContext() , "下載檔案不存在".replace("%1",sFilePath), Toast.LENGTH_LONG ).show();
				return -1;
			}
		}
		catch( Exception e ){
			Toast.makeText( context , e.toString(), Toast.LENGTH_LONG).show();
			return -2;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets this start the installer from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(sFilePath)),"application/vnd.android.package-archive");
		
		context.startActivity( intent );
		
		return 0;
	}
	
	 /**
	  * Sets both static fields: free bytes on external storage (0 when it is not mounted) and free
	  * bytes on the volume holding the files directory. The cast makes available blocks times
	  * block size multiply in long, so large volumes do not overflow int.
	  */
	 public static void CalcMemorySize( Context context )
	 {
		 SIZE_FREE_SD_CARD = GetSDCardSize();
		 
		 StatFs statfs = new StatFs( context.getFilesDir().getPath() );
		 SIZE_FREE_RAM = (long)statfs.getAvailableBlocks() * statfs.getBlockSize();
	 }
	 
	 private static long GetSDCardSize(){
		 long lSize = 0;
		 if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
		 {
             File pathFile = Environment.getExternalStorageDirectory();
             StatFs statfs = new StatFs(pathFile.getPath());

             long nBlocSize = statfs.getBlockSize(); //獲取SD卡資料區大小

             long nAvailaBlock = statfs.getAvailableBlocks(); //獲取SD卡資料區數量

             // Both factors are long, so a volume of several gigabytes gives the correct byte
             // count.
             long nSDFreeSize = nAvailaBlock * nBlocSize; //計算SD卡剩餘空間（Byte）
             Log.i( "dygamezone" , "ViewUserAccount::SDCardSizeTest,nSDFreeSize = " + nSDFreeSize );
             
             return nSDFreeSize;
		 }
		 // When external storage is not mounted the result is 0, so a download aimed at it fails
		 // the space check.
		 return lSize;
	 }
	 
	/**
	 * Creates the directory and its parents when missing, then applies mode 755 so other processes
	 * can traverse it; an existing directory is left unchanged, and failures are only logged.
	 */
	public void CheckDir( String sBaseDir , String sFolderName ){
		String path = "";
		if( sFolderName.compareTo( "" ) == 0 ){
			path = sBaseDir;
		}
		else{
			path = sBaseDir + "/" + sFolderName;
		}
		
		File f = new File( path );
        if( f.isDirectory() == false ){
        	boolean bCreated = f.mkdirs();
        	if( bCreated == false ){
        		Log.e( "dygamezone" , "DownloadCommon::CheckDir , f.mkdirs() failed." );
        	} else { 
        		try{        			
                    Process process = Runtime.getRuntime().exec( "chmod 755 " + f.getAbsolutePath() );
                    process.waitFor();
        		} catch ( Exception e ){
        			Log.e( "dygamezone" , "DownloadCommon::CheckDir , error : " + e.toString() );
        		}
        	}
        }
    }
	
	/**
	 * True only when a running process named after this package has IMPORTANCE_FOREGROUND; a null
	 * process list counts as not foreground.
	 */
	private boolean isAppOnForeground() {
	      ActivityManager activityManager = (ActivityManager)mainact.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	      String packageName = mainact.getApplicationContext().getPackageName();
	      
	      List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	      if (appProcesses == null){
	         return false;
	      }
	      
	      for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
	         if(appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
	            return true;
	         }
	      }
	      
	      return false;
	   }		 

}
