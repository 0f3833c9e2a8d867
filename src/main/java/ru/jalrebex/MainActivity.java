package ru.jalrebex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The activity only wires the game to the screen: frames come from GameView.onDraw, touches from
 * onTouchEvent and the banner from the handler below.
 */
public class MainActivity extends Activity {

	private PandaGame game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final View banner = findViewById(R.id.linearLayout);
		game = new PandaGame(getResources(), this);
		// The game asks for the banner with message "1" and hides it with "0".
		game.SetADVHandler(new Handler(Looper.getMainLooper()) {
			// The handler is bound to the main looper, so banner visibility always changes on the
			// UI thread, whatever thread posts the message.
			@Override
			public void handleMessage(Message msg) {
				banner.setVisibility("1".equals(msg.obj) ? View.VISIBLE : View.GONE);
			}
		});
		((ViewGroup) banner.getParent()).addView(new GameView(this), 0);
	}

	@Override
	public void onBackPressed() {
		// The default, which finishes the activity, is never called: Back goes only to the game.
		game.BackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		game.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		game.onDestroy();
	}

	/** Runs one game frame per draw and hands touches to the game. */
	class GameView extends View {
		public GameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (isFinishing()) return;	// the game has quit: no more frames
			game.Process();
			game.Draw(canvas);
			// Invalidating from onDraw schedules the next draw, so frames run back to back while
			// the view is attached.
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			game.sendTouchEvent(event);
			// Returning true claims the whole gesture, so the MOVE and UP events also reach the
			// game.
			return true;
		}
	}
}
