package com.seldenix.mediaplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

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
		bind(findViewById(R.id.settings));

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
	 * Each toggle and field shows the value that goToSettings passed under its tag.
	 */
	private void bind(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);

			if (view instanceof ViewGroup) {
				bind((ViewGroup) view);
			} else if (view instanceof CompoundButton) {
				((CompoundButton) view).setChecked(getIntent().getBooleanExtra((String) view.getTag(), false));
			} else if (view instanceof EditText) {
				((EditText) view).setText(getIntent().getStringExtra((String) view.getTag()));
			}
		}
	}

	/**
	 * Quit, Reset and Console answer with their tag as COMMAND.
	 */
	public void onCommand(View view) {
		answer(new Intent().putExtra("COMMAND", (String) view.getTag()));
	}

	/**
	 * A toggle or an orientation answers with its tag as CONFIG and its state as VALUE.
	 */
	public void onToggle(View view) {
		answer(new Intent().putExtra("CONFIG", (String) view.getTag()).putExtra("VALUE", ((CompoundButton) view).isChecked()));
	}

	/**
	 * A field's Set button answers with the field's tag as CONFIG and its text as TEXT; the field
	 * stands first beside the button.
	 */
	public void onText(View view) {
		EditText field = (EditText) ((ViewGroup) view.getParent()).getChildAt(0);
		answer(new Intent().putExtra("CONFIG", (String) field.getTag()).putExtra("TEXT", field.getText().toString()));
	}

	private void answer(Intent intent) {
		setResult(RESULT_OK, intent);
		finish();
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
			handler.postDelayed(timerRunnable, 60 * 1000);
		}
	}

	private void clearTimer() {
		if (handler != null && timerRunnable != null) {
			handler.removeCallbacks(timerRunnable);
		}
	}
}
