/*
 * Runs the lobby-download paths against StandInServer, which serves files written under one
 * temporary folder for the whole class. Most tests install one market, build GameActivity (code 1
 * and a download dialog), press its button with confirm and then wait on the main looper until the
 * progress dialog closes or the installer starts. A served path that is a folder answers 403 and a
 * path that is absent answers 404; the tests use these to make the download fail. The server is
 * started once in BeforeClass and stopped in AfterClass.
 */
package com.belbevo.jarlib;

import static com.belbevo.example.ExampleRun.confirm;
import static com.belbevo.example.ExampleRun.giveRoom;
import static com.belbevo.example.ExampleRun.install;
import static com.belbevo.example.ExampleRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.belbevo.example.GameActivity;
import com.belbevo.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The game without the lobby, against the stand-in lookup and download servers of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LobbyDownloadTest {
	/**
	 * Server paths for the lobby APK; both get the same bytes, and the game-centre test turns the
	 * second one into a folder to make it fail.
	 */
	private static final String OEM_APK = "/dygameunity/belbevo/game_zone/dygamezone_042_mgb.apk";
	private static final String KONKA_APK = "/iwonka/android/app/1402553264375/1402553264375.apk";
	/**
	 * Any bytes do; the tests only compare them with the saved file.
	 */
	private static final byte[] APK = "lobby apk bytes".getBytes();

	@ClassRule
	public static final TemporaryFolder served = new TemporaryFolder();
	private static StandInServer server;
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	@BeforeClass
	public static void startServer() throws Exception {
		// The server reads files on each request, so files written or removed after the start
		// still take effect.
		server = StandInServer.start(served.getRoot());
		for (String path : new String[] { OEM_APK, KONKA_APK }) {
			File file = new File(served.getRoot(), path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), APK);
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts the game with that market installed and presses the dialog's download button. */
	private GameActivity startAndConfirm(String market) throws Exception {
		install(market, market + ".Main");
		GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent()).setup().get();
		// Precondition for confirm: the game showed its download dialog.
		assertEquals(1, game.code);
		confirm();
		return game;
	}

	/** Waits until the last progress dialog shown is dismissed. */
	private static boolean downloadEnded() throws InterruptedException {
		// Takes the last ProgressDialog shown so far; get() throws when none was shown, so call
		// this only after a download began. It is false after ten seconds without dismissal.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof ProgressDialog)
				.reduce((earlier, later) -> later).get();
		return waitFor(() -> !progress.isShowing());
	}

	@Test
	public void lookupServersOemCodeWinsOverTheMarket() throws Exception {
		// The brand is one that the lookup server maps, while a different market is installed; the
		// expected message is the one the confirm-ends-the-game test gets from its own market, so
		// the looked-up code decides.
		ShadowBuild.setBrand("TCL");
		install(OEMList.KonkaMarket, OEMList.KonkaMarket + ".Main");
		Robolectric.buildActivity(GameActivity.class, new Intent()).setup();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("请先至『应用商店』"));
	}

	@Test
	public void otherOemDownloadsItsLobbyAndAnInstallEndsTheGame() throws Exception {
		giveRoom();
		// the game is behind the installer, so only the install broadcast can end it
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// An empty process list is how the game is kept from counting as in front.
		shadowOf(am).setProcesses(Collections.emptyList());
		GameActivity game = startAndConfirm(OEMList.Changhong);
		assertTrue(waitFor(() -> app.peekNextStartedActivity() != null));
		Intent installer = app.getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The APK is saved as dygamezone.apk in the files folder and handed over by file Uri with
		// the package-archive type.
		File apk = new File(game.getFilesDir(), "dygamezone.apk");
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertFalse(game.isFinishing());
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.belbevo.gamezone2")));
		// Delivers PACKAGE_ADDED for the lobby package, which must end the game.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void konkaDownloadsTheStoreApkAndEndsInTheForeground() throws Exception {
		giveRoom();
		File apk = new File(served.getRoot(), KONKA_APK);
		apk.delete();
		// First run: the download ends and no installer starts; the real file is then written back
		// for a second run.
		apk.mkdir(); // the store answers 403
		startAndConfirm(OEMList.KonkaGameCenter);
		assertTrue(downloadEnded());
		assertNull(app.getNextStartedActivity());
		apk.delete();
		Files.write(apk.toPath(), APK);
		GameActivity game = startAndConfirm(OEMList.KonkaGameCenter);
		// Here the game finishes by itself, with no install broadcast.
		assertTrue(waitFor(() -> app.peekNextStartedActivity() != null));
		assertArrayEquals(APK, Files.readAllBytes(new File(app.getNextStartedActivity().getData().getPath()).toPath()));
		assertTrue(waitFor(game::isFinishing));
	}

	@Test
	public void missingOrForbiddenApkOpensNoInstaller() throws Exception {
		giveRoom();
		// Two refusals, first a path that is never written, then the 043 path made a folder;
		// neither run may start an installer.
		startAndConfirm(OEMList.LETV);
		assertTrue(downloadEnded());
		new File(served.getRoot(), "/dygameunity/belbevo/game_zone/dygamezone_043_mgb.apk").mkdirs(); // 403
		startAndConfirm(OEMList.SkyWorthGameCenter);
		assertTrue(downloadEnded());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void tooLittleRoomSaysSoAndKeepsNoFile() throws Exception {
		// free memory is not free storage
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Free memory is set while giveRoom is not called, so storage still reports no room and
		// the game must refuse.
		memory.availMem = 1L << 30;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		GameActivity game = startAndConfirm(OEMList.Changhong);
		assertTrue(downloadEnded());
		assertEquals("内存空间不足，无法储存资料!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No partial APK may be left behind.
		assertFalse(new File(game.getFilesDir(), "dygamezone.apk").exists());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void lobbyTaskDownloadsIntoTheFolderAndOpensTheInstaller() throws Exception {
		// No market is installed; the activity is built only to be passed to Start.
		GameActivity game = Robolectric.buildActivity(GameActivity.class, new Intent()).setup().get();
		File folder = new File(game.getFilesDir(), "lobby");
		folder.mkdirs();
		// Three runs against files/dylobby.apk: absent (404), a folder (403), then the file. Only
		// the last opens an installer, pointed at the copy saved in the given folder.
		new DownloadLobbyAsyncTask().Start(game, folder.getPath(), "042");
		assertTrue(downloadEnded());
		File apk = new File(served.getRoot(), "files/dylobby.apk");
		apk.mkdirs(); // the server answers 403
		new DownloadLobbyAsyncTask().Start(game, folder.getPath(), "042");
		assertTrue(downloadEnded());
		// Neither failed run started anything.
		assertNull(app.getNextStartedActivity());

		apk.delete();
		Files.write(apk.toPath(), APK);
		new DownloadLobbyAsyncTask().Start(game, folder.getPath(), "042");
		assertTrue(downloadEnded());
		assertEquals(Uri.fromFile(new File(folder, "dylobby.apk")), app.getNextStartedActivity().getData());
		assertArrayEquals(APK, Files.readAllBytes(new File(folder, "dylobby.apk").toPath()));
	}
}
