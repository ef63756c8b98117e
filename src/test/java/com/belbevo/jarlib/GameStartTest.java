/*
 * Each test sets up the device with ExampleRun.install, and with a lock file or a broadcast where
 * needed, then builds GameActivity so its onCreate runs the jar's start, and checks the return
 * code, started activities, broadcasts, toasts and dialog messages. No server is started, so any
 * lookup or download fails to connect. The codes pinned down are 0 when the lobby opened the game,
 * 1 when the lobby is absent and a dialog is shown, 2 when the lobby already runs and 3 when it is
 * launched.
 */
package com.belbevo.jarlib;

import static com.belbevo.example.ExampleRun.confirm;
import static com.belbevo.example.ExampleRun.install;
import static com.belbevo.example.ExampleRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.belbevo.example.ExampleRun;
import com.belbevo.example.GameActivity;
import com.belbevo.example.OverlayActivity;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The game's start as the example game makes it, with no server reachable. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	private static final String LOBBY = "com.belbevo.gamezone2";
	/**
	 * Robolectric gives each test a fresh application and JUnit a fresh instance, so this sees
	 * only the current test's broadcasts and started activities.
	 */
	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	private GameActivity startGame(Intent intent) {
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	private static String message() {
		// Throws when no alert dialog was shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void openedByTheLobbyTheGameGoesOn() throws Exception {
		install(LOBBY, LOBBY + ".Logo");
		GameActivity game = startGame(new Intent().putExtra("FromGameZone", "lobby"));
		assertEquals(0, game.code);
		assertFalse(game.isFinishing());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void runningLobbyIsBroughtToFrontAndTheGameEnds() throws Exception {
		install(LOBBY, LOBBY + ".Logo");
		// Holding an exclusive lock on this temp-folder file makes the lobby look running; within
		// one JVM a second lock attempt on it fails with OverlappingFileLockException. The lock
		// lasts until the try block ends.
		File single = new File(System.getProperty("java.io.tmpdir"), DyJarLib.SINGLE_INSTANCE_NAME);
		try (FileChannel channel = FileChannel.open(single.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
				FileLock lobbyRuns = channel.lock()) {
			GameActivity game = startGame(new Intent());
			assertEquals(2, game.code);
			// get(0): the message to the lobby must be the first broadcast of this test.
			Intent told = app.getBroadcastIntents().get(0);
			assertEquals(LOBBY, told.getAction());
			assertEquals(game.getPackageName(), told.getStringExtra(Intent.EXTRA_TEXT));
			assertTrue(game.isFinishing());
		}
	}

	@Test
	public void lobbyNotRunningIsLaunchedWithTheGameName() throws Exception {
		// The launcher activity is named LobbyActivity here, not Logo, so the assertion shows that
		// the launched class comes from the package's launcher entry.
		install(LOBBY, LOBBY + ".LobbyActivity");
		GameActivity game = startGame(new Intent());
		assertEquals(3, game.code);
		Intent launched = app.getNextStartedActivity();
		assertEquals(LOBBY + ".LobbyActivity", launched.getComponent().getClassName());
		assertEquals(game.getPackageName(), launched.getStringExtra("GameName"));
		assertTrue(game.isFinishing());
	}

	@Test
	public void withoutLobbyAndLookupTheInstalledMarketPicksTheDialog() throws Exception {
		install(OEMList.LETV, OEMList.LETV + ".Main");
		GameActivity game = startGame(new Intent());
		assertEquals(1, game.code);
		// With no lookup server reachable, both the toast and the message follow from the
		// installed market alone.
		assertEquals("048", ShadowToast.getTextOfLatestToast());
		assertEquals("请先下载安装『动游游戏大厅』!", message());
	}

	@Test
	public void tclConfirmEndsTheGame() throws Exception {
		install(OEMList.TCLAPPMarket, OEMList.TCLAPPMarket + ".Main");
		GameActivity game = startGame(new Intent());
		// For this market, confirming ends the game instead of opening anything.
		assertTrue(message().startsWith("请先至『应用商店』"));
		confirm();
		assertTrue(game.isFinishing());
	}

	@Test
	public void hisenseConfirmOpensTheMarketPage() throws Exception {
		install(OEMList.HisenseMarket, OEMList.HisenseMarket + ".Main");
		startGame(new Intent());
		confirm();
		// The started intent's data must be the market's details link for the lobby package, with
		// automatic download turned off.
		assertEquals("himarket://details?id=com.belbevo.gamezone2&isAutoDownload=false",
				app.getNextStartedActivity().getData().toString());
	}

	@Test
	public void konkaDownloadWithTheServerDownSaysConnectionFailed() throws Exception {
		install(OEMList.KonkaGameCenter, OEMList.KonkaGameCenter + ".Main");
		ExampleRun.giveRoom();
		GameActivity game = startGame(new Intent());
		// Kept to tell the offer apart, by identity, from the error dialog that follows.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		confirm();
		// The error must be a different alert that is showing and whose message starts with the
		// expected text.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && message().startsWith("连接失败")));
		assertNull(app.getNextStartedActivity());
		// Confirming the error dialog is what ends the game.
		confirm();
		assertTrue(game.isFinishing());
	}

	@Test
	public void quitGameBroadcastEndsTheGame() throws Exception {
		install(LOBBY, LOBBY + ".Logo");
		GameActivity game = startGame(new Intent().putExtra("FromGameZone", "lobby"));
		// Without QUIT_GAME the broadcast must leave the game running; only with that extra does
		// it finish. Each idle delivers the broadcast before the check.
		game.sendBroadcast(new Intent("com.belbevo.jarlibreceiver"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(game.isFinishing());
		game.sendBroadcast(new Intent("com.belbevo.jarlibreceiver").putExtra("QUIT_GAME", "lobby"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void overlayCommandClosesTheControlActivity() {
		// Tabs separate the key:value pairs; the test checks only that the activity closes.
		Intent command = new Intent().putExtra("SettingString", "title:alertdialog\tmessage:dddd");
		assertTrue(Robolectric.buildActivity(OverlayActivity.class, command).setup().get().isFinishing());
	}
}
