/*
 * Plays whole rounds on the running game: dragging fruit to the panda, letting satisfaction drain,
 * finishing and losing levels in child, normal and survival modes, and pausing. The tests read
 * GameOver as 0 in play, 1 for a level done and -1 for a lost round. They check each end by that
 * value, by the lines the result menu shows, by the score and by the save file.
 */
package ru.jalrebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

/** Play, level done, game over, survival and pause. */
public class PlayTest extends GameHarness {

	private int[] field() {
		return (int[]) get(game(), "GameField");
	}

	private int timeBonus(String line) {
		// Turns the time bonus line, the timebonus string followed by ": 12", into 12.
		return Integer.parseInt(line.replace(activity.getString(R.string.timebonus) + ": ", ""));
	}

	private boolean gameOver(int state) {
		// Polls for up to 3 s, because an end or a restart takes some frames to reach GameOver.
		return until(() -> get(game(), "GameOver").equals(state), 3000);
	}

	@Test
	public void aWishedFruitIsEatenAnUnwishedOneRefusedAndAFruitDroppedElsewhereGoesBack() throws Exception {
		toMainMenu("normal 0 1 1 50.0 0.0 20.0 1 1 0 32 15\n");
		startLevel(1, 0);
		cPanda panda = pandas()[0];
		set(panda, "bigWish", -1);
		set(panda, "bigWishTime", 1000000L);	// no pulsing big wish here: RulesTest has it
		ShadowSoundPool sounds = shadowOf((SoundPool) get(game(), "soundPool"));

		// Dragging a wished fruit onto the panda at (240, 650) eats it. That gives +3 score, a
		// "+3" flying text, satisfaction 70 and the coin sound.
		drag(fruit(0, true), 240, 650);
		assertEquals(3, get(game(), "Score"));
		assertEquals("+3", get(((Object[]) get(game(), "FlyScore"))[0], "Text"));
		assertEquals(70, panda.Satisfaction, 0.001);
		assertTrue(sounds.wasResourcePlayed(R.raw.coin));

		int[] other = fruit(0, false);
		int kind = field()[other[2]];
		// An unwished fruit is refused with the no sound. It goes back to its own cell and leaves
		// the score at 3.
		drag(other, 240, 650);
		assertEquals(6, panda.MouthStatus);					// the "no" face
		assertTrue(sounds.wasResourcePlayed(R.raw.no));
		assertEquals(kind, field()[other[2]]);
		assertEquals(3, get(game(), "Score"));

		other = fruit(0, false);
		kind = field()[other[2]];
		touch(MotionEvent.ACTION_DOWN, other[0], other[1]);
		assertEquals(100, field()[other[2]]);				// held by the finger
		// Dropped on the board at (240, 300), away from the panda, the fruit returns to its cell.
		touch(MotionEvent.ACTION_MOVE, 240, 300);
		touch(MotionEvent.ACTION_UP, 240, 300);
		assertEquals(kind, field()[other[2]]);
	}

	@Test
	public void satisfactionDrainsAndAChildPandaStarvesWithoutEndingTheRoundAndRevivesWhenFed() throws Exception {
		toMainMenu("child 0 1 1 5.0 20.0 30.0 1 1 0 32 10\n");
		startLevel(0, 0);
		cPanda panda = pandas()[0];
		double start = panda.Satisfaction;
		frames(100);
		assertTrue(panda.Satisfaction < start);
		// In child mode the panda reaches 0 but GameOver stays 0. One wished fruit then lifts it
		// above 20 and sets its Status back to 1.
		assertTrue(until(() -> panda.Satisfaction == 0, 1000));
		frames(500);
		assertEquals(0, get(game(), "GameOver"));
		drag(fruit(0, true), 240, 650);
		assertTrue(panda.Satisfaction > 20);
		assertEquals(1, get(panda, "Status"));
	}

	@Test
	public void aFullPandaEndsTheLevelWithStarsAndRecordAndOpensTheNextWhoseButtonsWork() throws Exception {
		toMainMenu("child 0 1 2 50.0 0.0 30.0 1 1 0 32 10\nchild 1 1 1 99.0 -50.0 30.0 1 0 0 32 10\n");
		startLevel(0, 0);
		drag(fruit(0, true), 240, 650);
		drag(fruit(0, true), 240, 650);
		assertTrue(gameOver(1));
		assertTrue(until(() -> menuLines().length == 5, 2000));
		String[] lines = menuLines();
		int bonus = timeBonus(lines[1]);
		int total = (Integer) get(game(), "Score") + bonus;
		String stars = total >= 25 ? "#  #  #" : total >= 15 ? "#  #  @" : "#  @  @";	// the level's thresholds 5, 15, 25
		assertArrayEquals(new String[] {activity.getString(R.string.leveldone), lines[1],
				activity.getString(R.string.yourscore) + ": " + total, activity.getString(R.string.newhiscore) + "!", stars}, lines);
		// The record is saved with its key 3 * (score + 7) + 11, so a total of 10 gives 62. The
		// next level's line turns from 1 0 0 to 1 1 0: it is now open.
		assertTrue(saved().contains("child 0 1 2 50.0 0.0 30.0 1 1 " + total + " " + (3 * (total + 7) + 11) + " "));
		assertTrue(saved().contains("child 1 1 1 99.0 -50.0 30.0 1 1 0 "));

		// iconPlay moves on to level index 1, which ends with GameOver 1 and shows a best of 0.
		// iconRePlay then replays that same level.
		tapIcon("iconPlay");
		assertTrue(gameOver(0));
		assertEquals(1, get(game(), "CurrLvl"));
		assertTrue(gameOver(1));
		assertTrue(until(() -> menuLines().length == 5, 2000));
		assertEquals(activity.getString(R.string.hiscore) + ": 0", menuLines()[3]);
		tapIcon("iconRePlay");
		assertTrue(gameOver(0));
		assertEquals(1, get(game(), "CurrLvl"));
		assertTrue(gameOver(1));
		assertTrue(until(() -> menuLines().length == 5, 2000));
		tapIcon("iconMenu");
		assertTrue(shows(mainMenu()));
	}

	@Test
	public void aStarvingPandaEndsANormalRoundWhoseReplayAndMenuWork() throws Exception {
		toMainMenu("normal 0 1 1 2.0 50.0 10.0 1 1 0 32 15\n");
		startLevel(1, 0);
		// This save drains the normal-mode panda until the round is lost, GameOver -1. The score
		// line has a space before the 0 and no colon.
		assertTrue(gameOver(-1));
		assertTrue(shows(activity.getString(R.string.gameover), activity.getString(R.string.yourscore) + " 0"));
		tapIcon("iconRePlay");
		assertTrue(gameOver(0));
		assertTrue(gameOver(-1));
		assertTrue(shows(activity.getString(R.string.gameover), activity.getString(R.string.yourscore) + " 0"));
		tapIcon("iconMenu");
		assertTrue(shows(mainMenu()));
	}

	@Test
	public void survivalSpeedsUpAndItsGameOverShowsAndSavesTheRecord() throws Exception {
		toMainMenu("survival 0 2 1 1.0 1.0 10.0 2 1 0 32 0\nnetid 9 \n");
		// Main item 2 starts survival directly, with two pandas whose drain speeds up within 200
		// ms.
		tapItem(2);
		assertTrue(until(() -> get(game(), "MainStatus").equals(2), 2000));
		assertEquals(2, pandas().length);
		frames(200);
		assertTrue(pandas()[0].SatisfactionSpeed > 1);
		assertTrue(gameOver(-1));
		assertTrue(until(() -> menuLines().length == 6, 2000));
		String[] lines = menuLines();
		int bonus = timeBonus(lines[1]);
		assertTrue(bonus > 0);
		// No fruit was eaten, so the total is the time bonus alone. That total and its key are
		// saved as the new record.
		assertEquals(activity.getString(R.string.totalscore) + ": " + bonus, lines[2]);
		assertEquals(activity.getString(R.string.newhiscore) + "!", lines[3]);
		assertEquals(activity.getString(R.string.AllRanks), lines[5]);
		assertTrue(saved().contains("survival 0 2 1 1.0 1.0 10.0 2 1 " + bonus + " " + (3 * (bonus + 7) + 11) + " "));
		tapIcon("iconRePlay");
		assertTrue(gameOver(0));
		assertTrue(gameOver(-1));
		assertTrue(until(() -> menuLines().length == 6, 2000));
		tapIcon("iconMenu");
		assertTrue(shows(mainMenu()));
	}

	@Test
	public void backPausesAndThePauseMenuResumesRestartsOrLeaves() throws Exception {
		toMainMenu(null);
		startLevel(1, 0);
		frames(500);
		activity.onBackPressed();
		assertTrue(shows(activity.getString(R.string.gamepaused)));
		// GameTime stays fixed while paused and grows after iconPlay resumes. iconRePlay restarts
		// it below the paused value.
		long paused = (Long) get(game(), "GameTime");
		frames(300);
		assertEquals(paused, get(game(), "GameTime"));
		tapIcon("iconPlay");
		assertEquals(0, get(game(), "GamePaused"));
		frames(300);
		assertTrue((Long) get(game(), "GameTime") > paused);

		activity.onBackPressed();
		assertTrue(shows(activity.getString(R.string.gamepaused)));
		tapIcon("iconRePlay");
		assertEquals(0, get(game(), "GamePaused"));
		assertTrue((Long) get(game(), "GameTime") < paused);

		activity.onBackPressed();
		assertTrue(shows(activity.getString(R.string.gamepaused)));
		tapIcon("iconMenu");
		// iconMenu leaves the round, and MainStatus returns to 0.
		assertTrue(shows(mainMenu()));
		assertEquals(0, get(game(), "MainStatus"));
	}
}
