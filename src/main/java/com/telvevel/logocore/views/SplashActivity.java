/*
 * Shows a full-screen, untitled launch screen. Once resumed, it hands off to MainActivity, or to
 * MPMainActivity in standalone multiplayer mode, and then finishes. The handoff is posted in
 * onResume and removed in onPause, so leaving before it runs cancels it, and the next resume posts
 * a fresh one.
 */
package com.telvevel.logocore.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.views.multiplayer.MPMainActivity;

public class SplashActivity extends FragmentActivity {

	private Handler handler;
	private Runnable launchTask;

	public SplashActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info("TestLaunchMode", "SplashActivity onCreate "+this);
		Logger.info("TestLaunchMode", "SplashActivity task id: " + getTaskId());
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide title bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Fullscreen
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("TestLaunchMode", "SplashActivity onDestroy "+this);
		Logger.info("TestLaunchMode", "SplashActivity A task id: " + getTaskId());

	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(launchTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("TestLaunchMode", "SplashActivity onResume "+this);
		Logger.info("TestLaunchMode", "SplashActivity A task id: " + getTaskId());
		// The no-argument Handler binds to the calling thread's looper, here the main one, so
		// LaunchTask runs on the UI thread after onResume returns.
		handler = new Handler();
		launchTask = new LaunchTask();
		handler.post(launchTask);
	}

	private class LaunchTask implements Runnable {

		@Override
		public void run() {
			Class<?> activityClass = MainActivity.class;
			if (Config.multiplayer_standalone_mode) {
				activityClass = MPMainActivity.class;
			}
			final Intent intent = new Intent(SplashActivity.this, activityClass);
			// Wraps this screen's own intent, which MainActivity unwraps in onCreate.
			intent.putExtra(Intent.EXTRA_INTENT, getIntent());
			// CLEAR_TOP with SINGLE_TOP reuses a target instance already in the task and clears
			// what lies above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}

	}

}
