package com.prirovia.msomedgarcayce;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.GlobalsReader;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Launch screen that sets up the engine globals and opens AppActivity after two seconds.
 */
public class SplashActivity extends Activity
{
	String TAG = getClass().toString();
	RelativeLayout container;
	/**
	 * Set by the back button so that the delayed start of AppActivity is skipped.
	 */
	boolean cancelled;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Remember whether the app was opened from an alarm notification
		Intent i = getIntent();
		// Reset on every launch so that an earlier alarm launch does not carry over.
		Globals.continuousFromAlarm = false;
		String message = i.getStringExtra("notification");
		if (message != null) {
			Globals.continuousFromAlarm = true;
		}

		// Populate a filename array with the audio assets so they are available for alarm sounds
		Field[] rawFields = R.raw.class.getFields();

		ArrayList<String> audioFiles = new ArrayList<String>();

		// Stores the names of every R.raw resource. AlarmReceiver picks alarm sounds from these by
		// time of day.
		for (int count = 0; count < rawFields.length; count++) {
			audioFiles.add(rawFields[count].getName());
		}

		UserDefaults.INSTANCE.setNotificationAlarmFiles(audioFiles, this);

		Globals.activityContext = this;
		Globals.applicationContext = getApplicationContext();
		Globals.assetManager = Globals.applicationContext.getAssets();
		Globals.resources = Globals.applicationContext.getResources();

		// Memory class (approximate per-app heap limit in MB) of this device
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		Globals.maxMemory = activityManager.getMemoryClass();

		// Pass the app-specific settings on to the engine
		Constants.reminderBypass = AppConstants.reminderBypass;
		Constants.useExpansion = AppConstants.useExpansion;
		Constants.mainExpansionFileSize = AppConstants.mainExpansionFileSize;
		Constants.patchExpansionFileSize = AppConstants.patchExpansionFileSize;
		Constants.expansionVersion = AppConstants.expansionVersion;

		// With this package, the authority is
		// "com.prirovia.msomedgarcayce.provider.CustomAPEZProvider".
		Globals.APEZProviderAuthority = getPackageName() + ".provider.CustomAPEZProvider";
		Globals.apezProvider = new CustomAPEZProvider();
		Globals.packageName = getPackageName();

		final FrameLayout v = findViewById(android.R.id.content);
		final RelativeLayout splashContainer = v.findViewById(R.id.splashLayout);
		Globals.mainScreenFragment =  new MainScreenFragment();

        /* Wait until the container has been laid out, then let
         * calculateContainerParameters() read its size. The listener
         * removes itself so this only runs once.
         */
		ViewTreeObserver vto = splashContainer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Utilities.calculateContainerParameters(splashContainer);
				ViewTreeObserver obs = splashContainer.getViewTreeObserver();
				obs.removeOnGlobalLayoutListener(this);
			}
		});


		//
		// Set up screen overlay color dimming behavior
		//
		Globals.mCmDark = new ColorMatrix();
		// Each colour channel is reduced by 150 and clamped at 0, so (200, 100, 50) becomes (50,
		// 0, 0). Alpha is unchanged.
		Globals.mCmDark.set(new float[] { 1, 0, 0, 0, -150,
										  0, 1, 0, 0, -150,
										  0, 0, 1, 0, -150,
										  0, 0, 0, 1, 0    }); // lowers each color channel by 150
		Globals.cmfDark = new ColorMatrixColorFilter(Globals.mCmDark);

		Globals.mCmNormal = new ColorMatrix();
		Globals.mCmNormal.set(new float[] { 1, 0, 0, 0, 0,
											0, 1, 0, 0, 0,
											0, 0, 1, 0, 0,
											0, 0, 0, 1, 0 }); // identity, colors unchanged
		Globals.cmfNormal = new ColorMatrixColorFilter(Globals.mCmNormal);

		//
		// Show the splash screen for two seconds, then start the main activity
		//
		Handler h = new Handler();
		// The 2000 ms delay runs on the main thread. readGlobals and the drawable loading below
		// finish before it elapses.
		h.postDelayed(new Runnable()
		{
			public void run()
			{
				// Prevents AppActivity from opening after the user has left the splash screen with
				// back.
				if (cancelled) return;
				startActivity(new Intent(SplashActivity.this, AppActivity.class));

				// Close the splash screen so back does not return to it
				finish();
			}
		}, 2000L);

		GlobalsReader gr = new GlobalsReader();
		gr.readGlobals();

		// Initialize commonly used drawables
		Globals.introBackgroundDrawable = Globals.resources.getDrawable(R.drawable.intro_bg_ipad, Globals.activityContext.getTheme());
		Globals.artworkDrawable = Globals.resources.getDrawable(R.drawable.artwork, Globals.activityContext.getTheme());
		Globals.closeIcon = Globals.resources.getDrawable(R.drawable.icon_close, Globals.activityContext.getTheme());

		// set alarm icon
		Globals.alarmIcon = R.mipmap.ic_launcher;

		// Custom version of setCancelAlarm for this app
		Globals.setCancelAlarm = new SetCancelAlarm();

	}

	@Override
	public void onBackPressed()
	{
		// Tells the pending splash runnable not to start AppActivity.
		cancelled = true;
		finish();
	}
}
