/*
 * A shared base for main-screen fragments that holds public UI, audio, timer and subscription
 * fields for subclasses or hosts to fill in. Phone-call events and day resets are forwarded to a
 * host listener that is set through setBaseMainScreenListener. phoneRinging, phoneEnded and
 * resetDayTime do nothing while no listener is set. setMusicVolumeListener calls the listener
 * without checking, so the listener must be set first.
 */
package com.prirovia.mindsetengine.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirovia.mindsetengine.classes.Cloud;
import com.prirovia.mindsetengine.classes.MSAudioQueue;
import com.prirovia.mindsetengine.subscription.SubscriptionGate;
import com.prirovia.mindsetengine.subscription.SubscriptionGate_Yearly;

import java.util.ArrayList;

public class BaseMainScreenFragment extends BaseFragment
{
	BaseMainScreenListener baseMainScreenListener;
	/**
	 * Held as a normal strong reference, unlike the weak listener in SegmentControl.
	 */
	public void setBaseMainScreenListener(BaseMainScreenListener baseMainScreenListener) {
		this.baseMainScreenListener = baseMainScreenListener;
	}

	public interface BaseMainScreenListener {
		void stopAudio();
		void resumeAudio();
		void setMusicVolumeListener(SettingsFragment musicVolumeListener);
		void resetDayTime();
	}

	public int frameWidth, frameHeight;
	public Typeface ptWebItalic, ptWebItalicBold, nunitoSans;

	public Button backButton;
	public ImageView backImage;
	public ProgressDialog progress;
	public MediaPlayer mediaPlayer;

	/**
	 * Asks the host to stop audio while a call rings. phoneEnded below asks it to resume.
	 */
	public void phoneRinging()
	{
		if (baseMainScreenListener != null) {
			baseMainScreenListener.stopAudio();
		}
	}

	public void phoneEnded()
	{
		if (baseMainScreenListener != null) {
			baseMainScreenListener.resumeAudio();
		}
	}

	public SlidingConstraintLayout layout;
	public RelativeLayout cloudContainer;

	public ArrayList<TextView> actionLabelArray = new ArrayList<TextView>();
	public ArrayList<TextView> titleLabelArray = new ArrayList<TextView>();
	public ArrayList<Cloud> clouds = new ArrayList<Cloud>();

	public boolean viewIsEnabled;
	public TextView categoryTV, newMessagesLabel;
	public ImageView bottomDividerView, topDividerView ;

	public Button pausePlayButton;
	public Button fwdButton;
	public ImageView pausePlayImage, fwdImage;
	public boolean pausePlayBlock;

	public MSAudioQueue audioQueue;

	public Handler tintHandler;
	public Runnable tintRunnable;
	public long tintCycleStartTime;
	public boolean tintCycleDirection;

	public boolean genericInstagramImage, isAppLaunch, subscriptionQueriesComplete, inhibitDateAudio, launchGatedSubscriptionScreen;

	public boolean buttonBlocker;
	public Handler buttonBlockerHandler;
	public Runnable buttonBlockerRunnable;

	public TextView dateText;

	//Subscription stuff
	public SubscriptionGate subscriptionGate;
	public SubscriptionGate_Yearly subscriptionGate_yearly;

	/**
	 * Empty here, so calling it on this base class changes nothing.
	 */
	public void resetUIForNewMessages() {
	}

	/**
	 * Passes the settings fragment on to the host unchanged. It throws if no listener has been
	 * set.
	 */
	public void setMusicVolumeListener(SettingsFragment fragment)
	{
		baseMainScreenListener.setMusicVolumeListener(fragment);
	}
	public void resetDayTime()
	{
		if (baseMainScreenListener != null) {
			baseMainScreenListener.resetDayTime();
		}
	}
}
