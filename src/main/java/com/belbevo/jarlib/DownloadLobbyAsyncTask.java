/*
 * Downloads an APK from a URL read from a system property and hands it to the package installer.
 * Start takes the file name from the URL's last path segment, runs chmod on the destination
 * folder, then executes the task with the URL and destination path. doInBackground writes the body
 * to that path and records targetPath only on success. onPostExecute dismisses the progress dialog
 * and launches the install intent. Start must run on the UI thread, because AsyncTask.execute and
 * the dialog shown in onPreExecute need it.
 */
package com.belbevo.jarlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadLobbyAsyncTask extends AsyncTask<String, Integer, Boolean> {
	private ProgressDialog dialog = null;
	private Context mContext = null;
	private String targetPath = "";

	/**
	 * Splitting on File.separator keeps only the last segment, so a URL ending in "a/b/c.apk"
	 * gives "c.apk" and the saved file keeps the server's name.
	 */
	public void Start(Context c, String desFolder, String oemCode) throws Exception {
		mContext = c;
		String lobbyUrl = getLobbyUrl();
		String[] strs = lobbyUrl.split(File.separator);
		String FileName = strs[strs.length - 1];
		String DesPath = desFolder + File.separator + FileName;
		
	    // waitFor blocks until chmod exits, so the folder mode is set before the download starts;
	    // the exit code is not checked.
	    Process process = Runtime.getRuntime().exec("chmod 755 " + desFolder);
        process.waitFor();
		
		execute(new String[]{lobbyUrl, DesPath});
	}

	private String getLobbyUrl() {
		// A value set for the system property replaces the built-in default URL.
		return System.getProperty("dyjarlib.lobbyUrl", "http://10.15.20.178:8888/files/dylobby.apk");
	}
	
	@Override
	protected void onPreExecute() {
        dialog = new ProgressDialog(mContext);
        dialog.setTitle("DyJarLib");
		dialog.setMessage("Downloading Lobby...");
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		
		dialog.show();
        
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Without a destination path the task returns false, and onPostExecute then installs
		// nothing.
		if (params.length < 2) {
			return false;
		}
		
		String sourceUrl = params[0];
		String desPath = params[1];
		if (!downloadFile(sourceUrl, desPath)) {
			return false;
		}
		
		// targetPath is set only after a successful write, so a failed download never reaches
		// installAPK.
		targetPath = desPath;
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values.length >= 1) {
			int progress = values[0];
			dialog.setProgress(progress);
			super.onProgressUpdate(values);
		}
	}
   
	@Override
	protected void onPostExecute(Boolean result) {
		dialog.dismiss();
		
		if (result && targetPath != "") {
		
			// install apk
			installAPK(targetPath);
		}
		
		super.onPostExecute(result);
	}
	
	private Boolean downloadFile(String urlString, String desPath) {
		try {
			HttpGet get = new HttpGet(urlString);
			HttpResponse response = new DefaultHttpClient().execute(get);
			// Any status of 400 or above counts as failure; a body with any lower status is
			// written to disk as the APK.
			if (response.getStatusLine().getStatusCode() >= 400) {
				return false;
			}
			
			// The whole body is buffered in memory before it is written, so the dialog gets no
			// intermediate updates and jumps straight to 100 once the file is closed.
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			File file = new File(desPath);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			
			// 100%
			publishProgress(100);
			
			// chmod
		    Process process = Runtime.getRuntime().exec("chmod 644 " + desPath);
	        process.waitFor();
			
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void installAPK(String path) {
		Log.d("DyJarLib", "install APK : " + path);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
   	 	intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
   	 	// NEW_TASK is needed because mContext may not be an Activity.
   	 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   	 	mContext.startActivity(intent);
	}
}
