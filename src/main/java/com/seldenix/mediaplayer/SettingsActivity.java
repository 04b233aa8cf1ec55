package com.seldenix.mediaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

/**
 * Closes itself after a minute without key input.
 */
public class SettingsActivity extends Activity {

	private Handler handler;
	private Runnable timerRunnable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_settings);

		// close settings if no key is pressed for a minute
		handler = new Handler();
		timerRunnable = new Runnable(){
			@Override
			public void run() {
				finish();
			}
		};

		setTimer();
	}

	/**
	 * Every key event restarts the one-minute countdown.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		setTimer();

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Removes the pending callback so finish() cannot run after destruction.
	 */
	@Override
	protected void onDestroy() {
		clearTimer();
		super.onDestroy();
	}

	/**
	 * Clearing first keeps only one pending close at a time.
	 */
	private void setTimer() {
		clearTimer();

		if (handler != null && timerRunnable != null) {
			handler.postDelayed(timerRunnable, 60 * 1000 * 1);
		}
	}

	private void clearTimer() {
		if (handler != null && timerRunnable != null) {
			handler.removeCallbacks(timerRunnable);
		}
	}
}
