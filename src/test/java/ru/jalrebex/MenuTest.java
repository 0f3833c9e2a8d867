/*
 * Drives the running game through its menus by taps and back presses, and checks the results in
 * the game's private fields, in the sounds and music it plays, in the dialogs and activities it
 * starts and in the save file. Each test starts from toMainMenu with its own save text, so its
 * state comes only from that text and the local rank server.
 */
package ru.jalrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The main menu, quitting, the level choice, the rating prompt, the ad banner and leaving the app. */
public class MenuTest extends GameHarness {

	@Test
	public void menuPandaLaughsAtMostEvery1500msAndTouchesPushPetalsAway() throws Exception {
		toMainMenu(null);
		ShadowSoundPool sounds = shadowOf((SoundPool) get(game(), "soundPool"));
		// The first tap on the panda laughs. The tap about 500 ms later falls inside the 1500 ms
		// gap and stays silent, and the one about 1600 ms after the first laughs again.
		tap(240, 700);
		assertTrue(sounds.wasResourcePlayed(R.raw.laugh));
		sounds.clearPlayed();
		frames(500);
		tap(240, 700);
		assertFalse(sounds.wasResourcePlayed(R.raw.laugh));
		frames(1100);
		tap(240, 700);
		assertTrue(sounds.wasResourcePlayed(R.raw.laugh));

		assertTrue(until(() -> get(game(), "iPetals") != null, 6000));	// a burst after 5 s
		frames(500);
		Object petal = ((Object[]) get(game(), "iPetals"))[0];
		double x = (Double) get(petal, "x"), y = (Double) get(petal, "y");
		assertTrue(y > -10);									// falling
		// A move 10 px left of the petal's screen point pushes it to the right by a twentieth of
		// the 480 px width, which is 24.
		touch(MotionEvent.ACTION_MOVE, (int) (double) (Double) get(petal, "sx") - 10, (int) (double) (Double) get(petal, "sy"));
		assertEquals(x + 24, (Double) get(petal, "x"), 3);		// pushed a twentieth of the width
	}

	@Test
	public void exitAndBackAskToQuitOrReturn() throws Exception {
		toMainMenu(null);
		String[] quit = {activity.getString(R.string.quitgame), activity.getString(R.string.returngame)};
		// Back from the main menu brings up the two-line quit menu. Its item 1 returns, and item 3
		// of the main menu asks the same question again.
		activity.onBackPressed();
		assertTrue(shows(quit));
		tapItem(1);
		assertTrue(shows(mainMenu()));
		tapItem(3);
		assertTrue(shows(quit));
		// Item 0 quits: the activity finishes and the menu music stops.
		tapItem(0);
		assertTrue(activity.isFinishing());
		assertFalse(((MediaPlayer) get(game(), "MenuTrack")).isPlaying());
	}

	@Test
	public void levelChoiceShowsStarsAndOpensOnlyLevelsUpToTheHighestOpenOne() throws Exception {
		toMainMenu("child 1 1 2 30.0 1.5 20.0 2 1 30 122 10\n");	// level 2 open, best 30: two stars
		tapItem(0);
		assertTrue(shows(activity.getString(R.string.levelchoice)));
		Object[] icons = (Object[]) get(menu(), "CustomIcons");
		assertEquals(12, icons.length);
		// Icon 1 is level 2, which is open; icon 2, level 3, stays closed.
		assertTrue((Boolean) get(icons[1], "Active"));
		assertFalse((Boolean) get(icons[2], "Active"));
		Bitmap two = (Bitmap) get(icons[1], "pic");
		assertEquals(Color.rgb(255, 200, 0), two.getPixel(20, 82));	// star 1 and 2 drawn, star 3 not
		assertEquals(Color.rgb(255, 200, 0), two.getPixel(50, 82));
		assertEquals(Color.rgb(255, 235, 160), two.getPixel(80, 82));
		// The tap on the closed icon is ignored: MenuStatus stays 5 and iconMenu still leads back.
		tapIcon(2);
		frames(300);
		assertEquals(5, get(game(), "MenuStatus"));
		tapIcon("iconMenu");
		assertTrue(shows(mainMenu()));
		startLevel(1, 0);
		assertEquals(1, get(game(), "GameMode"));
		assertEquals(0, get(game(), "CurrLvl"));
	}

	/** Starts normal level 1, pauses and leaves to the main menu; returns the rating dialog shown, if any. */
	private AlertDialog returnToMenu() {
		// Reset so that getLatestAlertDialog below returns null unless this very return showed a
		// dialog.
		ShadowAlertDialog.reset();
		startLevel(1, 0);
		activity.onBackPressed();
		assertTrue(until(() -> get(menu(), "MenuReady").equals(1), 2500));
		tapIcon("iconMenu");
		assertTrue(shows(mainMenu()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// One frame after the click lets the game act on the answer before saved() reads the file.
		frame();
	}

	@Test
	public void ratingPromptComesBackTwoReturnsAfterLaterAndTenAfterNever() throws Exception {
		toMainMenu("child 7 2 3 30.0 1.0 10.0 4 1 0 32 70\n");
		// Later saves a count of 2: the next return asks nothing and the one after asks again.
		// Never saves 10 instead.
		click(returnToMenu(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(saved().endsWith("voted no 2 "));
		assertNull(returnToMenu());
		click(returnToMenu(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(saved().endsWith("voted no 10 "));
	}

	@Test
	public void ratingNowOpensTheStorePageAndStopsAsking() throws Exception {
		// With a count of 1 already saved, the first return asks at once. Rating now saves voted
		// yes, and no later return asks.
		toMainMenu("child 7 2 3 30.0 1.0 10.0 4 1 0 32 70\nvoted no 1 ");
		click(returnToMenu(), AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("details?id=ru.jalrebex"));
		assertTrue(saved().endsWith("voted yes "));
		assertNull(returnToMenu());
	}

	@Test
	public void bannerCyclesInMenusHidesInPlayAndShowsWhenTheRoundEnds() throws Exception {
		toMainMenu("normal 0 1 1 99.0 -50.0 30.0 1 1 0 32 15\n");
		View banner = activity.findViewById(R.id.linearLayout);
		// The banner starts hidden and shows within 11 s. Starting normal level 1 hides it, and
		// the round's end, GameOver 1, shows it again.
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(until(() -> banner.getVisibility() == View.VISIBLE, 11000));	// after 10 s hidden
		tapItem(1);
		frames(1400);
		tapIcon(0);
		assertTrue(until(() -> banner.getVisibility() == View.GONE, 3000));
		assertTrue(until(() -> banner.getVisibility() == View.VISIBLE, 3000));
		assertEquals(1, get(game(), "GameOver"));
	}

	@Test
	public void onStopPausesTheMusic() throws Exception {
		toMainMenu(null);
		MediaPlayer music = (MediaPlayer) get(game(), "MenuTrack");
		assertTrue(music.isPlaying());
		// The activity must pass through pause before stop, as the lifecycle orders them.
		controller.pause().stop();
		assertFalse(music.isPlaying());
	}

	@Test
	public void aMenuMadeFromItsItemsTakesItsButtons() {
		// Built apart from any game, only to check that LoadIcons gives iconPlay the BmpPlay
		// picture.
		cDynamicMenu menu = new cDynamicMenu(new String[] {"Play"});
		menu.LoadIcons(RuntimeEnvironment.getApplication().getResources());
		assertEquals(get(menu, "BmpPlay"), get(get(menu, "iconPlay"), "pic"));
	}
}
