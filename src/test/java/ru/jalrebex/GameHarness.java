package ru.jalrebex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.RankServer;

/** Runs MainActivity on a 480x800 screen against the rank server stand-in, frame by frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public abstract class GameHarness {
	protected RankServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	protected View view;
	/**
	 * Same size as the configured 480x800 screen, so tap coordinates and pixel checks line up with
	 * what the game draws.
	 */
	protected final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so no fixed port is needed.
		server = new RankServer(0);
		System.setProperty("panda.server", "http://127.0.0.1:" + server.getPort() + "/panda-main.php");
		// Robolectric's MediaPlayer.create returns null for media it knows nothing of.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Writes the save file PandaData (when given) and starts the game. */
	protected void start(String pandaData) throws IOException {
		if (pandaData != null) {
			// Mode 0 is private mode. The file is written before the activity is built, so it is
			// in place when the game starts.
			try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("PandaData", 0)) {
				out.write(pandaData.getBytes(StandardCharsets.UTF_8));
			}
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The game view is child 0 because MainActivity inserts it at index 0 of the banner's
		// parent.
		view = ((ViewGroup) activity.findViewById(R.id.linearLayout).getParent()).getChildAt(0);
	}

	/** Starts the game and touches the splash away. */
	protected void toMainMenu(String pandaData) throws IOException {
		start(pandaData);
		frames(100);
		tap(240, 400);
		frames(800);
	}

	/** Picks level icon n of child (item 0) or normal mode (item 1) and waits for play. */
	protected void startLevel(int mode, int n) {
		tapItem(mode);
		frames(1400);
		tapIcon(n);
		until(() -> (Integer) get(game(), "MainStatus") == 2, 2000);
	}

	protected String saved() {
		try {
			return new String(Files.readAllBytes(activity.getFileStreamPath("PandaData").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected String[] mainMenu() {
		return activity.getResources().getStringArray(R.array.game_menu);
	}

	/** Runs frames until the menu shows these lines. */
	protected boolean shows(String... lines) {
		return until(() -> Arrays.equals(lines, menuLines()), 2500);
	}

	protected void frame() {
		view.draw(new Canvas(screen));
		// Idling the main looper runs messages posted to main-looper handlers, such as the
		// banner's, within the same frame.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs frames for ms of real time: the game's clocks read the real clock. */
	protected void frames(long ms) {
		// With a condition that never holds, until simply runs frames for the whole span.
		until(() -> false, ms);
	}

	/** Runs frames until done holds or ms of real time pass; returns whether it holds. */
	protected boolean until(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		// At least one frame runs even when ms is zero or negative.
		do {
			frame();
			if (done.getAsBoolean()) return true;
			try {
				// This gives at most about 60 frames a second of real time, so timings in the
				// tests match the game's clocks.
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	protected void touch(int action, int x, int y) {
		// Events go through dispatchTouchEvent so they reach GameView.onTouchEvent. A frame after
		// each lets the game react before the next event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		frame();
	}

	protected void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	protected void drag(int[] from, int x, int y) {
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Centre and index of a cell holding a fruit that panda wishes for (or not), once the board is settled. */
	protected int[] fruit(int panda, boolean wished) {
		// cell is an array so the lambda can hand the found index out. For example, index 4 is
		// column 1, row 1, with centre (240, 250).
		int[] cell = new int[1];
		if (!until(() -> {
			int[] field = (int[]) get(game(), "GameField"), shift = (int[]) get(game(), "GameFieldShift");
			cPanda p = pandas()[panda];
			// A negative cell or a nonzero shift means the board is still moving, so the check
			// waits for the next frame.
			for (int i = 0; i < field.length; i++) if (field[i] < 0 || shift[i] != 0) return false;
			for (cell[0] = 0; cell[0] < field.length; cell[0]++) {
				boolean wish = false;
				for (int w = 0; w < p.WishesCount; w++) wish |= field[cell[0]] == p.wishes[w];
				// Values of 100 and up are skipped; PlayTest shows 100 marking a fruit held by the
				// finger.
				if (field[cell[0]] < 100 && wish == wished) return true;
			}
			return false;
		}, 5000)) throw new AssertionError("no such fruit on the board");
		// 480x800: the board is 420 wide from x 30, below a 40 px header, cells of 140.
		return new int[] {30 + 140 * (cell[0] % 3) + 70, 40 + 140 * (cell[0] / 3) + 70, cell[0]};
	}

	protected Object game() {
		return get(activity, "game");
	}

	protected cPanda[] pandas() {
		return (cPanda[]) get(game(), "Panda");
	}

	protected Object menu() {
		return get(game(), "Menu");
	}

	/** The lines the current menu shows. */
	protected String[] menuLines() {
		// With no menu or no items the result is empty, so shows() keeps waiting.
		Object[] items = menu() == null ? null : (Object[]) get(menu(), "MenuItems");
		if (items == null) return new String[0];
		String[] lines = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			StringBuilder line = new StringBuilder();
			for (Object letter : (Object[]) get(items[i], "Letters")) line.append(get(letter, "c"));
			lines[i] = line.toString();
		}
		return lines;
	}

	protected void tapItem(int index) {
		Rect r = (Rect) get(((Object[]) get(menu(), "MenuItems"))[index], "DrawRect");
		tap(r.centerX(), r.centerY());
	}

	/** Taps a menu button ("iconPlay", "iconRePlay", "iconMenu") or level icon n. */
	protected void tapIcon(Object icon) {
		// A String names a button field of the menu; an Integer indexes CustomIcons.
		Object i = icon instanceof String ? get(menu(), (String) icon) : ((Object[]) get(menu(), "CustomIcons"))[(Integer) icon];
		tap((Integer) get(i, "sX"), (Integer) get(i, "sY"));
	}

	protected static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	protected static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object o, String name) {
		// getDeclaredField sees only the fields of one class, so the loop walks up the
		// superclasses. The first match wins, so a subclass field hides a superclass field with
		// the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// Needed to read and write private fields.
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
