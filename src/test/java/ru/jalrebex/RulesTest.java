/*
 * Checks single rules apart from whole rounds: cPanda.Eat on a bare panda, PandaGame.AddScore's
 * combo and key check, and WishGenerator on a settled board.
 */
package ru.jalrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;

/** The rules play rests on: what a panda eats, how scores add up, and wishes that can be met. */
public class RulesTest extends GameHarness {

	@Test
	public void pandaEatsWishedFruitDoubleForTheBigWishRefusesOthersAndIgnoresTheRest() {
		cPanda panda = new cPanda();
		panda.Init(50, 0, 2, 19, 10);
		panda.setRect(0, 0, 200, 200, Bitmap.createBitmap(233, 117, Bitmap.Config.ARGB_8888));
		panda.wishes[0] = 3;
		panda.wishes[1] = 4;
		// The panda covers (0, 0) to (200, 200). Eat returns 0 off the panda and -1, with the no
		// face, for an unwished fruit. It returns 1 for a wished one, which adds 10 and sets its
		// wish slot to -1.
		assertEquals(0, panda.Eat(200, 100, 3));		// on the edge: not on the panda
		assertEquals(-1, panda.Eat(100, 100, 5));
		assertEquals(6, panda.MouthStatus);
		assertEquals(1, panda.Eat(100, 100, 3));
		assertEquals(60, panda.Satisfaction, 0);
		assertEquals(-1, panda.wishes[0]);
		set(panda, "bigWish", 1);
		// With bigWish 1, eating wishes[1] adds 20, twice the first fruit's 10.
		assertEquals(1, panda.Eat(100, 100, 4));
		assertEquals(80, panda.Satisfaction, 0);

		panda.wishes[0] = 7;
		panda.Satisfaction = -1;
		panda.Process();								// starving
		// A starving panda eats nothing, not even its wish: Eat returns 0.
		assertEquals(0, panda.Eat(100, 100, 7));
	}

	@Test
	public void scoresComboWithinTwoSecondsAndRestartWhenTheKeyNoLongerMatches() throws Exception {
		start(null);
		PandaGame game = (PandaGame) game();
		game.AddScore(10, 10);
		game.AddScore(10, 10);
		// Two scores within 2 s add +3, then +6 (x2), 9 in all. A third one 2500 ms later starts
		// over at +3.
		assertEquals(9, get(game, "Score"));
		set(game, "prevScoreTime", System.currentTimeMillis() - 2500);
		game.AddScore(10, 10);
		assertEquals(12, get(game, "Score"));
		set(game, "Score", 500);						// changed behind AddScore's back
		game.AddScore(10, 10);
		// Score 500 doesn't match the key, so the sum starts again: 6 is the +6 alone.
		assertEquals(6, get(game, "Score"));
		String[] texts = new String[4];
		for (int i = 0; i < 4; i++) texts[i] = (String) get(((Object[]) get(game, "FlyScore"))[i], "Text");
		assertEquals(Arrays.asList("+3", "+6 (x2)", "+3", "+6 (x2)"), Arrays.asList(texts));
	}

	@Test
	public void aWishNoFruitOnTheBoardMeetsIsReplacedByOneThatDoes() throws Exception {
		toMainMenu(null);
		startLevel(1, 0);
		fruit(0, true);									// the board is settled
		int[] field = (int[]) get(game(), "GameField");
		int absent = 0;
		while (contains(field, absent)) absent++;
		pandas()[0].wishes[0] = absent;
		((PandaGame) game()).WishGenerator();
		assertTrue(contains(field, pandas()[0].wishes[0]));
	}

	private static boolean contains(int[] field, int fruit) {
		return Arrays.stream(field).anyMatch(f -> f == fruit);
	}
}
