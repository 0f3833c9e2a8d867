package ru.jalrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;

import java.io.FileOutputStream;

import org.junit.Test;

/** The start, as the README's start command runs it: splash, then the main menu, against the rank server stand-in. */
public class StartTest extends GameHarness {

	/**
	 * Counts the pixels of exactly this colour in rows top to bottom - 1, across the full 480 px
	 * width.
	 */
	private int pixels(int color, int top, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++) for (int x = 0; x < 480; x++) if (screen.getPixel(x, y) == color) n++;
		return n;
	}

	@Test
	public void splashThenTouchShowsMainMenuWithMusic() throws Exception {
		start(null);
		// Without a touch the splash stays up: MainStatus -1 after 3.2 s.
		frames(3200);
		assertEquals(-1, get(game(), "MainStatus"));
		assertEquals(Color.rgb(30, 140, 60), screen.getPixel(240, 320));	// the logo, faded in
		assertTrue(pixels(Color.GRAY, 420, 460) > 50);				// "Touch the screen"

		tap(240, 400);
		assertTrue(shows(mainMenu()));
		frames(800);
		assertTrue(pixels(Color.rgb(0, 255, 64), 0, 480) > 1000);		// the items' letters
		assertTrue(((MediaPlayer) get(game(), "MenuTrack")).isPlaying());
		assertTrue(until(() -> saved().contains("netid 1 \n"), 3000));	// the stand-in's first id, saved
		// Saves the last frame as a PNG to look at. The target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
