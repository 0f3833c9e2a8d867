/*
 * Checks what the save file PandaData keeps across starts, and what the local rank server answers:
 * new ids, ranks on result screens and the all-ranks page. A save line carries a best score and
 * its key 3 * (best + 7) + 11. A line whose key doesn't match is dropped: 500 with 999 fails,
 * where 1532 would match.
 */
package ru.jalrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import org.junit.Test;

/** The save file PandaData and the rank server. */
public class SaveAndRankTest extends GameHarness {

	@Test
	public void progressIsSavedAndReadAtTheNextStartWithoutATamperedRecord() throws Exception {
		// Normal level 2 open with best 120 and its key; level 3 open with a record whose key is wrong.
		start("normal 1 1 2 30.0 3.0 9.0 2 1 120 392 15\nnormal 2 2 1 30.0 2.0 10.0 2 1 500 999 25\nvoted no 3 ");
		// The server's first id is 1. The game rewrites the file with it, keeping the first level
		// line and the voted count but not the tampered line.
		assertTrue(until(() -> saved().contains("netid 1 \n"), 3000));		// saved with the new id
		assertTrue(saved().contains("normal 1 1 2 30.0 3.0 9.0 2 1 120 392 "));
		assertFalse(saved().contains("normal 2 "));
		assertTrue(saved().endsWith("voted no 3 "));

		// Starting again with null keeps the file just written, so the game reads back what it
		// saved: level 2 open with one star for 120, level 3 closed.
		toMainMenu(null);
		tapItem(1);
		assertTrue(shows(activity.getString(R.string.levelchoice)));
		Object[] icons = (Object[]) get(menu(), "CustomIcons");
		assertTrue((Boolean) get(icons[1], "Active"));
		assertFalse((Boolean) get(icons[2], "Active"));
		Bitmap level2 = (Bitmap) get(icons[1], "pic");
		assertEquals(Color.rgb(255, 200, 0), level2.getPixel(20, 82));	// 120: one star
		assertEquals(Color.rgb(255, 235, 160), level2.getPixel(50, 82));
		assertEquals(1L, get(game(), "netID"));
	}

	private String rank(String line, int rank) {
		// Fills the eight-dot gap of the Rank1 or Rank2 text with the rank, right-aligned in 8
		// characters.
		return activity.getString(line.equals("Rank1") ? R.string.Rank1 : R.string.Rank2).replace("........", String.format("%8d", rank));
	}

	@Test
	public void resultsShowTheServersRankAndAllRanksOpensTheRanksPage() throws Exception {
		toMainMenu("netid 5 \nnormal 0 1 1 90.0 0.0 30.0 1 1 0 32 15\n");
		startLevel(1, 0);
		drag(fruit(0, true), 240, 650);
		// Player 5 scores and is first on normal level 1, shown at index 5 of the seven result
		// lines.
		assertTrue(until(() -> menuLines().length == 7 && menuLines()[5].equals(rank("Rank1", 1)), 3000));

		// A second player finishes the same level with no score, then plays survival.
		toMainMenu("netid 6 \nnormal 0 1 1 99.0 -50.0 30.0 1 1 0 32 15\nsurvival 0 2 1 1.0 1.0 10.0 2 1 0 32 0\n");
		startLevel(1, 0);
		// Player 6's zero is below player 5's score, so the server answers 1 + 1 = 2.
		assertTrue(until(() -> menuLines().length == 7 && menuLines()[5].equals(rank("Rank1", 2)), 3000));
		tapIcon("iconMenu");
		assertTrue(shows(mainMenu()));
		frames(700);										// the menu has flown in
		tapItem(2);
		// Player 6 is alone on the survival board, so its Rank2 line at index 4 shows 1. Item 5
		// opens the ranks page with that id.
		assertTrue(until(() -> menuLines().length == 6 && menuLines()[4].equals(rank("Rank2", 1)), 5000));
		tapItem(5);
		Intent ranks = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ranks.getAction());
		assertEquals("http://games.example/panda-ranks.php?id=6&lang=en", ranks.getDataString());
	}

	@Test
	public void aGivenUpQuerysLateAnswerDoesNotReachTheQueryThatReusesItsSlot() throws Exception {
		// Answers "gi" after 300 ms and "ss" after 1000 ms, each with its command.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/", exchange -> {
			// The form body begins with c= and then the two-letter command.
			String command = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).substring(2, 4);
			try {
				Thread.sleep(command.equals("gi") ? 300 : 1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] reply = (command + "\n").getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		slow.start();
		SNet net = new SNet();
		net.ServerAddr = "http://127.0.0.1:" + slow.getAddress().getPort() + "/panda-main.php";
		int id = net.StartServerQuery("gi", "");
		net.ClearQuery(id);									// given up, as NetProcess does after 5 s
		// The freed slot is handed out again to the next query.
		assertEquals(id, net.StartServerQuery("ss", "2/5/0/10/32"));
		long end = System.currentTimeMillis() + 3000;
		while (!net.AnswerEnable(id) && System.currentTimeMillis() < end) Thread.sleep(10);
		// The gi answer, back after 300 ms, must not fill the reused slot; only the ss answer,
		// after 1000 ms, does.
		assertEquals("ss", net.GetAnswer(id));
		slow.stop(0);
	}
}
