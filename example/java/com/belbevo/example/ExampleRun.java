/*
 * Runs one scripted start of the example game under Robolectric and prints what came of it as
 * lines starting with "==": the return code, the latest message dialog, any toast, started
 * activities, broadcasts and whether the game is finishing. run sets up the device first, then
 * builds the activity, because setup() runs onCreate, where the game makes its start decision.
 * After that it either drives a lobby download or presses the dialog's button, lets the main
 * looper settle and reports again. install, confirm, giveRoom and waitFor are static so the jarlib
 * tests reuse them.
 */
package com.belbevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belbevo.jarlib.DownloadLobbyAsyncTask;
import com.belbevo.stubs.StandInServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the example game under Robolectric, the Android host here, with the stand-in servers of
 * stubs/ on 127.0.0.1, and prints what came of it. The device is set by system properties:
 * lobby=installed|opened (opened: the lobby started the game), market=PACKAGE (an OEM market is
 * installed), brand=NAME (Build.BRAND), confirm=true (press the dialog's button and wait),
 * download=OEM (the game then calls DownloadLobbyAsyncTask.Start), files=FOLDER (default stubs/www).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		StandInServer server = StandInServer.start(new File(System.getProperty("files", "stubs/www")));
		try {
			// "none" is the default; "installed" and "opened" both install the lobby package, and
			// only "opened" also marks the intent.
			String lobby = System.getProperty("lobby", "none");
			if (!lobby.equals("none"))
				install("com.belbevo.gamezone2", "com.belbevo.gamezone2.Logo");
			// The market gets a launcher activity named PACKAGE.Main, e.g. market=a.b installs a.b
			// with a.b.Main.
			if (System.getProperty("market") != null)
				install(System.getProperty("market"), System.getProperty("market") + ".Main");
			if (System.getProperty("brand") != null)
				ShadowBuild.setBrand(System.getProperty("brand"));
			// Registered before the activity is built, so any space check made during its start
			// already sees the room.
			giveRoom();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// GameStartTest ties this extra to return code 0 with no lobby launch.
			if (lobby.equals("opened"))
				intent.putExtra("FromGameZone", "lobby");
			GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
			System.out.println("== return code: " + game.code);
			// Kept so the confirm branch can tell a later dialog from this one by identity.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			report(game);
			if (System.getProperty("download") != null) {
				new DownloadLobbyAsyncTask().Start(game, game.getFilesDir().getPath(), System.getProperty("download"));
				// Stops once an activity such as the installer is started or the latest dialog has
				// closed; the ten-second limit applies and its result is ignored.
				waitFor(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null || !ShadowDialog.getLatestDialog().isShowing());
				report(game);
			} else if (dialog != null && Boolean.getBoolean("confirm")) {
				System.out.println("== confirm");
				confirm();
				// Java binds && before ||, so this holds when the game finishes, when something is
				// launched, or when a different alert has become the latest while the latest
				// dialog is not a progress dialog, e.g. an error after a failed download.
				waitFor(() -> game.isFinishing() || shadowOf(game.getApplication()).peekNextStartedActivity() != null
						|| ShadowAlertDialog.getLatestAlertDialog() != dialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
				report(game);
			}
		} finally {
			// Stopped in finally so the ports are freed even after an exception.
			server.stop();
		}
	}

	/**
	 * getNextStartedActivity removes each intent it returns, so a second report lists only
	 * activities started since the first.
	 */
	private static void report(GameActivity game) {
		Application app = game.getApplication();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is skipped to print only message
		// dialogs.
		if (dialog != null && !(dialog instanceof ProgressDialog))
			System.out.println("== dialog: " + shadowOf(dialog).getMessage());
		if (ShadowToast.getLatestToast() != null)
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
			System.out.println("== started: " + started.toUri(0));
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			System.out.println("== broadcast: " + broadcast.toUri(0));
		System.out.println("== game finishing: " + game.isFinishing());
	}

	/** Installs an app with a launcher activity on the Robolectric device. */
	public static void install(String packageName, String activity) throws Exception {
		// Installs the package, then adds a launcher intent filter on its activity, so that launch
		// lookups for the package resolve to that class.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		pm.installPackage(info);
		ComponentName component = new ComponentName(packageName, activity);
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(component, filter);
	}

	/** Presses the positive button of the latest dialog and runs what it posted. */
	public static void confirm() {
		// Precondition: an alert dialog has been shown, or this throws NullPointerException; the
		// idle runs whatever the click posted to the main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the app's internal storage a free gigabyte, as a real device has (Robolectric's has none). */
	public static void giveRoom() {
		// Total, free and available blocks are all 1 << 18 = 262144; at ShadowStatFs's 4096-byte
		// block that makes 1073741824 bytes.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 18, 1 << 18, 1 << 18);
	}

	/** Runs the main looper until done holds, for 10 s at most. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds with a 50 ms sleep give the ten seconds; returns false when done never held.
		for (int i = 0; i < 200; i++) {
			// The looper is idled before each check so that results posted by background threads
			// since the last round are run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
