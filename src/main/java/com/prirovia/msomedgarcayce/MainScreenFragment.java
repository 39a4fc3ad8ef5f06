/*
 * Runs the main playback screen. After the first layout pass gives the root real sizes, it loads
 * images and fonts, wires the buttons and starts date or alarm playback. Playback goes through the
 * audio queue kept in Globals, which outlives view rebuilds. The fragment registers as the
 * listener of that queue and of the billing manager, and its base-class listener overrides fill,
 * highlight and reset the three message rows. Subscription gates are full-screen overlays added
 * over a fade view, chosen by launch, date, trial and billing rules. The play icon's tint pulse
 * and both sparkle effects are self-reposting 60 ms Handler loops.
 */
package com.prirovia.msomedgarcayce;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.classes.MSAudioQueue;
import com.prirovia.mindsetengine.classes.MSCenterSparkle;
import com.prirovia.mindsetengine.classes.MSSparkleParticle;
import com.prirovia.mindsetengine.fragments.BaseMainScreenFragment;
import com.prirovia.mindsetengine.fragments.SlidingConstraintLayout;
import com.prirovia.mindsetengine.fragments.WebViewFragment;
import com.prirovia.mindsetengine.subscription.SubscriptionGate;
import com.prirovia.mindsetengine.subscription.SubscriptionGate_Yearly;
import com.prirovia.mindsetengine.utilities.PersistentData;
import com.prirovia.mindsetengine.utilities.Utilities;
import com.review_promo.AppReviewPromo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the audio queue, billing, both gate cancel and base screen listener interfaces, so
 * all of those callbacks land on one instance. The view fields it fills but does not declare, such
 * as layout, the labels, buttons, handlers and flags, are inherited.
 */
public class MainScreenFragment extends BaseMainScreenFragment implements MSAudioQueue.AudioQueueListener, BillingManager.IabOperationsListener, SubscriptionGate_Yearly.CancelButtonListener, SubscriptionGate.CancelButtonListener, BaseMainScreenFragment.BaseMainScreenListener {

    /**
     * Dimming overlay from the layout. It is shown while a subscription gate or the subscription
     * screen is attached, and removeSubscriptionGate hides it again.
     */
    View fadeView;

    /**
     * Cached pixel text size per action row, indexed 0 to 2. A value of 0 means the row has not
     * been measured yet; setActionText fills it on first use so later texts keep the same size.
     */
    ArrayList<Float> actionFontSizes = new ArrayList<>();

    /**
     * Normal and pressed images for the back and forward buttons. The touch listeners swap them
     * while a finger is down.
     */
    Bitmap backButtonOff;
    Bitmap backButtonOn;
    Bitmap fwdButtonOff;
    Bitmap fwdButtonOn;

    /**
     * The progress dialog shared by share, the subscription checks and the billing states; null
     * means none is showing. The subscription and billing paths check it before showing another so
     * dialogs do not stack, and dismissProgress closes it and resets it to null.
     */
    ProgressDialog progress;

    /**
     * Background sparkle particles, 20 after initializeSparkles, and the Handler loop that updates
     * them every 60 ms.
     */
    public ArrayList<MSSparkleParticle> sparkles = new ArrayList<>();
    public Handler sparklesHandler;
    public Runnable sparklesRunnable;

    /**
     * Center sparkles, built lazily on the first startStopTempSparkles call, with their own 60 ms
     * update loop.
     */
    public ArrayList<MSCenterSparkle> centerSparkles;
    public Handler centerSparklesHandler;
    public Runnable centerSparklesRunnable;

    /**
     * When true, sliding a finger off a skip button keeps its pressed image; the move handlers
     * reset the image only while this is false.
     */
    boolean buttonDown;
    /**
     * Set by resetDayTime when the day-rollover rules call for a gate. The next play press clears
     * it and shows the gate instead of playing, once.
     */
    boolean showGateOnPlayPressed = false;

    /**
     * Marks the instance as freshly launched, so the first setUIForPlayingDate(false) runs the
     * launch gate check. It also registers itself as the base class listener before any view
     * exists.
     */
    public MainScreenFragment() {
        super();
        TAG = Constants.mainScreenTag;
        MainScreenFragment.this.isAppLaunch = true;
        setBaseMainScreenListener(this);
    }

    /**
     * Inflates the root and defers all setup to a one-shot global layout listener, because view
     * widths and heights are still 0 until the first layout pass. frameWidth, frameHeight and the
     * label text sizes all come from those measured sizes. The view is returned before the
     * listener runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_screen, container, false);
        // The root also serves as the container for the gates and sparkles and as the scope for
        // every findViewById lookup below.
        layout = (SlidingConstraintLayout) view;

        final MainScreenFragment thisFragment = this;

        // Runs once: it removes itself at its end, so later layout passes do not repeat the setup,
        // restart audio or append label entries again.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {

                //create initial font values
                for (int i=0; i< 3; i++) {
                    // Three zero entries, one per action row, mark every cached action font size
                    // as unmeasured.
                    MainScreenFragment.this.actionFontSizes.add(0.0f);
                }

                MainScreenFragment.this.fadeView = layout.findViewById(R.id.fade);

                //instantiate and subscribe audio queue, restart background audio
                boolean queueExistsAlready = true;

                // The queue lives in Globals so it outlives this view. queueExistsAlready stays
                // true when a rebuilt view finds it, and that later skips the forced launch gate.
                if (Globals.audioQueue == null) {
                    Globals.audioQueue = new MSAudioQueue();
                    queueExistsAlready = false;
                }

                // Registering on each build makes the queue's callbacks reach the current
                // instance.
                audioQueue = Globals.audioQueue;
                audioQueue.setAudioQueueListener(thisFragment);
                audioQueue.restartBackgroundAudio();

                //get layout dimensions
                MainScreenFragment.this.frameWidth = layout.getWidth();
                MainScreenFragment.this.frameHeight = layout.getHeight();

                // AppReviewPromo Library -- Render Dialog
                Globals.appReviewPromo.ShowPromoDialog();

                // While viewIsEnabled is false, touches that reach the root are consumed;
                // returning false otherwise lets them pass on normally.
                layout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (viewIsEnabled == false) return true;
                        return false;
                    }
                });

                //load background images
                ((ImageView) layout.findViewById(R.id.bgImage)).setImageBitmap(Utilities.bitmapFromAssets("images/main/main_bg_ipad.png"));
                ((ImageView) layout.findViewById(R.id.bgImage2)).setImageBitmap(Utilities.bitmapFromAssets("images/main/main_scroll_ipad.png"));
                // The play border drawable is looked up by name at run time through the package's
                // resources.
                layout.findViewById(R.id.playBackground).setBackgroundResource(Globals.resources.getIdentifier("icon_play_border", "drawable", Globals.packageName));

                //set play/pause button listener
                MainScreenFragment.this.pausePlayButton = layout.findViewById(R.id.playPauseButton);
                // Handles one play/pause press. It ignores presses while blocked or disabled, may
                // show a gate instead of playing, then toggles the queue and updates the icon and
                // the screen-on flag from the result.
                MainScreenFragment.this.pausePlayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainScreenFragment.this.pausePlayBlock == true || MainScreenFragment.this.viewIsEnabled == false) {
                            return;
                        }

                        //gate sub check
                        if (UserDefaults.INSTANCE.getHasSubscription()) MainScreenFragment.this.showGateOnPlayPressed = false;

                        // A subscriber never gets the pending day gate, since the flag is cleared
                        // just above. Otherwise a pending flag is consumed here and the gate is
                        // forced past its day-rollover check. The shown state is saved so
                        // resetDayTime's non-nag rule does not set the flag again.
                        if (MainScreenFragment.this.showGateOnPlayPressed) {
                            MainScreenFragment.this.showGateOnPlayPressed = false;
                            showSubscriptionGate(true);
                            UserDefaults.INSTANCE.setDayWaitGateShown(true);
                            return;
                        }


                        // In trial mode without an active subscription, a true trial file flag
                        // shows the non-forced gate and ends the press. showSubscriptionGate
                        // itself returns early when that flag is false, so the two checks agree.
                        if (Globals.omTrial && !BillingManager.INSTANCE.getHasSubscription()) {
                            if (PersistentData.INSTANCE.readFileOMTrial()) {
                                showSubscriptionGate(false);
                                return;
                            }
                        }

                        MainScreenFragment.this.pausePlayBlock = true;

                        ObjectAnimator fadeOutFx = ObjectAnimator.ofFloat(MainScreenFragment.this.newMessagesLabel, "alpha", 0.f);
                        fadeOutFx.setDuration(350);
                        fadeOutFx.start();

                        // The result picks the UI. 0 only releases the block. 1 starts the tint
                        // pulse, which shows the play icon and keeps the screen on. Any other
                        // value stops the pulse, shows the tinted pause icon and lets the screen
                        // turn off.
                        int res = audioQueue.pausePlayPressed();

                        if (res == 0) MainScreenFragment.this.pausePlayBlock = false;
                        else if (res == 1) {
                            startTintCycle();
                        }
                        else {
                            stopTintCycle();
                            MainScreenFragment.this.pausePlayImage.setImageResource(R.drawable.icon_pause);
                            MainScreenFragment.this.pausePlayImage.getDrawable().setColorFilter(Globals.pauseTintColor, PorterDuff.Mode.SRC_ATOP);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }

                        MainScreenFragment.this.pausePlayBlock = false;
                    }
                });

                //load advance buttons
                MainScreenFragment.this.backImage = layout.findViewById(R.id.backButtonImage);
                // Both images of each skip button are loaded once here; the touch listeners only
                // swap references.
                MainScreenFragment.this.backButtonOff = Utilities.bitmapFromAssets("images/main/icon_back.png");
                MainScreenFragment.this.backButtonOn = Utilities.bitmapFromAssets("images/main/icon_back_on.png");
                MainScreenFragment.this.backImage.setImageBitmap(MainScreenFragment.this.backButtonOff);

                MainScreenFragment.this.fwdImage = layout.findViewById(R.id.fwdButtonImage);
                MainScreenFragment.this.fwdButtonOff = Utilities.bitmapFromAssets("images/main/icon_fwd.png");
                MainScreenFragment.this.fwdButtonOn = Utilities.bitmapFromAssets("images/main/icon_fwd_on.png");
                MainScreenFragment.this.fwdImage.setImageBitmap(MainScreenFragment.this.fwdButtonOff);

                //set advance button listeners
                MainScreenFragment.this.backButton = layout.findViewById(R.id.backButton);
                MainScreenFragment.this.backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonRouter("back");
                    }
                });

                MainScreenFragment.this.fwdButton = layout.findViewById(R.id.fwdButton);
                MainScreenFragment.this.fwdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonRouter("forward");
                    }
                });

                // Returns false so the press still reaches the click listener; this listener only
                // swaps the pressed and normal images.
                MainScreenFragment.this.fwdButton.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            MainScreenFragment.this.fwdImage.setImageBitmap(MainScreenFragment.this.fwdButtonOn);
                        }
                        else if(event.getAction() == MotionEvent.ACTION_UP) {
                            MainScreenFragment.this.fwdImage.setImageBitmap(MainScreenFragment.this.fwdButtonOff);
                        }

                        if(event.getAction() == MotionEvent.ACTION_MOVE) {
                            Rect viewRect = new Rect(
                                    v.getLeft(),
                                    v.getTop(),
                                    v.getRight(),
                                    v.getBottom());

                            // getX and getY are relative to the button while the rect is in parent
                            // coordinates, so adding getLeft and getTop converts the point. For
                            // example, a touch at x -20 on a button whose left is 100 tests 80,
                            // which is outside the rect, so the normal image returns.
                            if (!MainScreenFragment.this.buttonDown && !viewRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                                MainScreenFragment.this.fwdImage.setImageBitmap(MainScreenFragment.this.fwdButtonOff);
                        }

                        return false;
                    }
                });

                // Mirrors the forward button's touch handling for the back button.
                MainScreenFragment.this.backButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            MainScreenFragment.this.backImage.setImageBitmap(MainScreenFragment.this.backButtonOn);
                        }
                        else if(event.getAction() == MotionEvent.ACTION_UP) {
                            MainScreenFragment.this.backImage.setImageBitmap(MainScreenFragment.this.backButtonOff);
                        }

                        if(event.getAction() == MotionEvent.ACTION_MOVE) {
                            Rect viewRect = new Rect(
                                    v.getLeft(),
                                    v.getTop(),
                                    v.getRight(),
                                    v.getBottom());

                            if (!MainScreenFragment.this.buttonDown && !viewRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
                                MainScreenFragment.this.backImage.setImageBitmap(MainScreenFragment.this.backButtonOff);
                        }

                        return false;
                    }
                });

                //disable advance buttons on launch
                enableAdvanceButtons(false);

                //set "share" button listener
                Button shareButton = layout.findViewById(R.id.shareButton);
                // The share, subscribe, more-apps and settings buttons ignore taps while the
                // yearly gate is attached. subscriptionGate_yearly is set when that gate is added
                // and nulled when it is removed.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainScreenFragment.this.subscriptionGate_yearly == null) buttonRouter("share");
                    }
                });

                //set "subscribe" button listener
                Button subscribeButton = layout.findViewById(R.id.subscribeButton);
                subscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainScreenFragment.this.subscriptionGate_yearly == null) buttonRouter("subscribe");
                    }
                });

                //set "more apps" button listener
                Button moreAppsButton = layout.findViewById(R.id.moreAppsButton);
                moreAppsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainScreenFragment.this.subscriptionGate_yearly == null) buttonRouter("more_apps");
                    }
                });

                //set "settings" button listener
                Button settingsButton = layout.findViewById(R.id.settingsButton);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainScreenFragment.this.subscriptionGate_yearly == null) buttonRouter("settings");
                    }
                });

                // A font that fails to load is only logged; its field keeps its previous value and
                // the labels below are set with it anyway.
                try
                {
                    MainScreenFragment.this.ptWebItalic = Typeface.createFromAsset(Globals.applicationContext.getAssets(), "fonts/PT_Serif-Web-Italic.ttf");
                }
                catch (Exception e){
                    Log.e("PT_Serif-Web-Italic", "Could not create font");
                }

                try
                {
                    MainScreenFragment.this.ptWebItalicBold = Typeface.createFromAsset(Globals.applicationContext.getAssets(), "fonts/PT_Serif-Web-BoldItalic.ttf");
                }
                catch (Exception e){
                    Log.e("PT_Serif-Web-BoldItalic", "Could not create font");
                }

                try
                {
                    MainScreenFragment.this.nunitoSans = Typeface.createFromAsset(Globals.applicationContext.getAssets(), "fonts/NunitoSans-SemiBold.ttf");
                }
                catch (Exception e) {
                    Log.e("Nunito Sans", "Could not create font");
                }


                //set category text & string resource
                MainScreenFragment.this.categoryTV = layout.findViewById(R.id.categoryText);
                MainScreenFragment.this.categoryTV.setTypeface(MainScreenFragment.this.ptWebItalic);
                int height = MainScreenFragment.this.categoryTV.getHeight();
                // Text size comes from the laid-out label height. For example, a 60 px tall
                // category label gets 42 px text; the cast truncates to whole pixels.
                MainScreenFragment.this.categoryTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(height * 0.7));
                MainScreenFragment.this.categoryTV.setText("");

                //prepare new messages label
                MainScreenFragment.this.newMessagesLabel = layout.findViewById(R.id.newMessagesText);
                MainScreenFragment.this.newMessagesLabel.setTypeface(MainScreenFragment.this.ptWebItalic);
                height = MainScreenFragment.this.newMessagesLabel.getHeight();
                // The new-messages label uses 9 percent of its height; for example, a 400 px tall
                // label gets 36 px text.
                MainScreenFragment.this.newMessagesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (height * 0.09));


                // Clearing both label lists first keeps them at exactly three entries, in row
                // order, when setup runs for a rebuilt view. Index i in each list is message row i
                // for text and highlighting.
                MainScreenFragment.this.actionLabelArray.clear();
                TextView actionText = layout.findViewById(R.id.actionText1);
                actionText.setAlpha(0.f);
                actionText.setTypeface(MainScreenFragment.this.nunitoSans);

                actionText = layout.findViewById(R.id.actionText2);
                actionText.setAlpha(0.f);
                actionText.setTypeface(MainScreenFragment.this.nunitoSans);

                actionText = layout.findViewById(R.id.actionText3);

                actionText.setAlpha(0.f);
                actionText.setTypeface(MainScreenFragment.this.nunitoSans);

                MainScreenFragment.this.actionLabelArray.add(layout.findViewById(R.id.actionText1));
                MainScreenFragment.this.actionLabelArray.add(layout.findViewById(R.id.actionText2));
                MainScreenFragment.this.actionLabelArray.add(layout.findViewById(R.id.actionText3));

                MainScreenFragment.this.titleLabelArray.clear();
                TextView titleText = layout.findViewById(R.id.titleText1);
                titleText.setAlpha(0.f);
                titleText.setTypeface(MainScreenFragment.this.ptWebItalic);
                // Titles may wrap onto a second line; setTitleText shrinks the font when they do.
                titleText.setSingleLine(false);
                titleText.setMaxLines(2);

                titleText = layout.findViewById(R.id.titleText2);
                titleText.setAlpha(0.f);
                titleText.setTypeface(MainScreenFragment.this.ptWebItalic);
                titleText.setSingleLine(false);
                titleText.setMaxLines(2);

                titleText = layout.findViewById(R.id.titleText3);
                titleText.setAlpha(0.f);
                titleText.setTypeface(MainScreenFragment.this.ptWebItalic);
                titleText.setSingleLine(false);
                titleText.setMaxLines(2);

                MainScreenFragment.this.titleLabelArray.add(layout.findViewById(R.id.titleText1));
                MainScreenFragment.this.titleLabelArray.add(layout.findViewById(R.id.titleText2));
                MainScreenFragment.this.titleLabelArray.add(layout.findViewById(R.id.titleText3));

                // Applying the billing manager's current state before subscribing to changes lets
                // a state that was already reached show up for this view too.
                BillingManager.IABSTATE state = BillingManager.INSTANCE.getState();
                iabStateChanged(state);
                BillingManager.INSTANCE.setIabOperationsListener(thisFragment);

                //get reference to imageview

                ImageView iv = layout.findViewById(R.id.playPauseImage);
                MainScreenFragment.this.pausePlayImage = iv;
                // The icon starts in the first cycle color, which is also where the tint pulse
                // starts.
                iv.getDrawable().setColorFilter(Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);

                //prepare draw animations of dividing and bottom line
                iv = layout.findViewById(R.id.topDividerView);
                MainScreenFragment.this.topDividerView = iv;
                iv.setImageBitmap(Utilities.bitmapFromAssets("images/main/main_divider_line.png"));
                iv = layout.findViewById(R.id.bottomDividerView);
                MainScreenFragment.this.bottomDividerView = iv;
                iv.setImageBitmap(Utilities.bitmapFromAssets("images/main/main_divider_line.png"));

                // Dividers start hidden and squeezed to 1 percent width. extendLine later reveals
                // each one and animates its scale to full width.
                MainScreenFragment.this.topDividerView.setVisibility(View.INVISIBLE);
                MainScreenFragment.this.bottomDividerView.setVisibility(View.INVISIBLE);
                MainScreenFragment.this.topDividerView.setScaleX(0.01f);
                MainScreenFragment.this.bottomDividerView.setScaleX(0.01f);

                //get and render date string
                MainScreenFragment.this.dateText = layout.findViewById(R.id.dateText);
                MainScreenFragment.this.dateText.setTypeface(MainScreenFragment.this.ptWebItalic);
                MainScreenFragment.this.dateText.setText("");
                float dateTextHeight = MainScreenFragment.this.dateText.getHeight();
                // Date text is 75 percent of the label height; for example, a 64 px label gets 48
                // px text.
                MainScreenFragment.this.dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.75f * dateTextHeight);

                //set date and time Ids

                Calendar c = Calendar.getInstance();
                int year = c.get(c.YEAR);
                int month = c.get(c.MONTH);
                // resetDayTime compares Globals.dateString with its own "day-month-year" string.
                // When the two differ, it clears the queue, resets the message UI and may play the
                // date audio. It is set to today here in that form, so only a later date change
                // does that; this launch plays the date audio below.
                Globals.dateString = String.format("%d-%d-%d", c.get(c.DATE), month + 1, year);
                resetDayTime();

                // Date audio gets the first cycle color with no pulse; the pulse begins once
                // setUIForPlayingDate(false) is called.
                setUIForPlayingDate(true);

                //start date audio
                MainScreenFragment.this.audioQueue.startBackgroundPlayer();

                // When launched from an alarm, the date audio is skipped. The queue is cleared,
                // playback starts through the same call the play button uses, and the screen is
                // enabled at once with the pause icon.
                if (Globals.continuousFromAlarm) {
                    ObjectAnimator fadeOutFx = ObjectAnimator.ofFloat(MainScreenFragment.this.newMessagesLabel, "alpha", 0.f);
                    fadeOutFx.setDuration(350);
                    fadeOutFx.start();

                    MainScreenFragment.this.audioQueue.clearQueue();
                    startTintCycle();
                    MainScreenFragment.this.audioQueue.pausePlayPressed();
                    MainScreenFragment.this.pausePlayImage.setImageResource(R.drawable.icon_pause);
                    MainScreenFragment.this.pausePlayImage.getDrawable().setColorFilter(Globals.pauseTintColor, PorterDuff.Mode.SRC_ATOP);
                    MainScreenFragment.this.pausePlayBlock = false;
                    MainScreenFragment.this.viewIsEnabled = true;
                }
                else {
                    MainScreenFragment.this.audioQueue.playDate();
                }

                //initialize and start sparkling animation
                if (MainScreenFragment.this.sparkles != null) MainScreenFragment.this.sparkles.clear();
                // Clearing first keeps the list at 20 particles if it still holds particles from
                // an earlier build.
                initializeSparkles();
                startSparkles();

                // The promo flags are set between the first ShowPromoDialog call above and the
                // second one, which is posted 2000 ms later on the main looper.
                if (Constants.okForPromoAlertDialog) {
                    AppReviewPromo.showPromo = true;
                }
                else {
                    AppReviewPromo.bailPromo = true;
                }

                final Handler mainHandler = new Handler(Globals.activityContext.getMainLooper());

                Runnable promoRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Globals.appReviewPromo.ShowPromoDialog();
                    }
                };

                mainHandler.postDelayed(promoRunnable, 2000);

                // Only the build that created the queue forces the launch gate; a rebuilt view
                // reuses the existing queue and skips it.
                if (!queueExistsAlready) showSubscriptionGate(true);

                // Before JELLY_BEAN (API 16) the removal method had the older name; either call
                // removes this listener so the setup runs only once.
                ViewTreeObserver obs = layout.getViewTreeObserver();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    obs.removeGlobalOnLayoutListener(this);
                }else{
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });


        return view;

    }

    /**
     * Routes a named button action. A 750 ms blocker drops repeated taps, and nothing runs while
     * the view is disabled. Unknown names only set the blocker.
     */
    public void buttonRouter(String button) {
        if (MainScreenFragment.this.buttonBlocker == true || MainScreenFragment.this.viewIsEnabled == false) return;

        // Each accepted tap creates a Handler on the current thread's looper that clears the
        // blocker after 750 ms. So taps at 0 ms and 500 ms run once, while a tap at 800 ms runs
        // again.
        MainScreenFragment.this.buttonBlocker = true;
        MainScreenFragment.this.buttonBlockerHandler = new Handler();
        MainScreenFragment.this.buttonBlockerRunnable = new Runnable() {
            @Override
            public void run() {
                MainScreenFragment.this.buttonBlocker = false;
            }
        };
        MainScreenFragment.this.buttonBlockerHandler.postDelayed(MainScreenFragment.this.buttonBlockerRunnable, 750);

        if (button.equals("share")) {
            share();
        }

        else if (button.equals("more_apps")) { //more apps
            ((AppActivity)Globals.activityContext).goToWebViewFragment(this, Globals.aboutAuthorHeader, Globals.moreAppsUrl, Constants.VIEW_SOURCE.MAIN_SCREEN, WebViewFragment.WEBVIEW_TYPE.MORE_APPS);
            Globals.whichWebview = Constants.WEBVIEW_OM;

        }

        else if (button.equals("settings")) { //settings
            ((AppActivity)Globals.activityContext).goToSettingsFragment(this);
        }

        else if (button.equals("subscribe")) { //subscribe
            // There are three outcomes. With no monthly SKU details and no network, an alert is
            // shown. With no details but a network, a billing setup starts along with a progress
            // dialog. With details present, the subscription screen opens directly.
            if (BillingManager.INSTANCE.getMonthlySkuDetails() == null && !Utilities.isNetworkAvailable()) {
                Utilities.displaySimpleAlert("Subscribe", "Could not obtain subscription information. Check your internet connection and try again.", getContext());
                return;
            } else if (BillingManager.INSTANCE.getMonthlySkuDetails() == null) {
                if (MainScreenFragment.this.progress == null) {
                    Handler h = new Handler();
                    Runnable subCheck = new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Querying Subscription", "Querying Inventory");
                            BillingManager.INSTANCE.setup();
                            // The null check is repeated inside the posted runnable because
                            // another path may show the dialog before it runs.
                            if (MainScreenFragment.this.progress == null) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for subscription info...");
                        }
                    };
                    h.post(subCheck);
                }
            } else showSubscriptionScreen();
        }
        else if (button.equals("forward")) { //forward
            audioQueue.nextTrack();
        }

        else if (button.equals("back")) {
            audioQueue.previousTrack();
        }
    }

    /**
     * Builds 20 full-frame particles, 10 per burst image, created against the root layout.
     * frameWidth and frameHeight must already be measured, which is why it runs from the layout
     * listener.
     */
    void initializeSparkles() {
        for (int i = 0; i < 10; ++i) {
            MSSparkleParticle s = Utilities.createSparkleParticle(0, 0, frameWidth, frameHeight, "#00000000", layout);
            s.initialize(frameWidth, frameHeight, R.drawable.fx_burst01);
            sparkles.add(s);
        }

        for (int i = 0; i < 10; ++i) {
            MSSparkleParticle s = Utilities.createSparkleParticle(0, 0, frameWidth, frameHeight, "#00000000", layout);
            s.initialize(frameWidth, frameHeight, R.drawable.fx_burst02);
            sparkles.add(s);
        }
    }

    /**
     * The loop runs on the main looper. It updates every particle and reposts itself every 60 ms,
     * about 16 updates per second, until stopSparkles removes it.
     */
    void startSparkles() {
        if (sparklesHandler == null) {
            sparklesHandler = new Handler(Globals.applicationContext.getMainLooper());
        }

        sparklesRunnable = new Runnable() {
            @Override
            public void run() {
                MainScreenFragment.this.updateSparkles();
                sparklesHandler.postDelayed(this, 60);
            }
        };

        sparklesHandler.post(sparklesRunnable);
    }

    /**
     * Removes the pending run of the current loop. The handler must already exist, so this follows
     * startSparkles.
     */
    void stopSparkles() {
        sparklesHandler.removeCallbacks(sparklesRunnable);
    }

    void updateSparkles() {
        for (int i = 0; i < sparkles.size(); ++i) {
            sparkles.get(i).update();
        }
    }

    void updateCenterSparkles() {
        for (int i = 0; i < sparkles.size(); ++i) {
            centerSparkles.get(i).update();
        }
    }

    /**
     * Turns the center sparkle loop on or off. The 20 particles, 10 per burst image, are built on
     * the first call only and kept afterwards, so frameWidth and frameHeight must be measured by
     * then.
     */
    @Override
    public void startStopTempSparkles(boolean on) {
        if (centerSparkles == null) {
            centerSparkles = new ArrayList<MSCenterSparkle>();

            //initialize center sparkles
            for (int i = 0; i < 10; ++i) {
                MSCenterSparkle s = Utilities.createCenterSparkle(0, 0, frameWidth, frameHeight, "#00000000", layout);
                s.initialize(frameWidth, frameHeight, R.drawable.fx_burst04);
                centerSparkles.add(s);
            }

            for (int i = 0; i < 10; ++i) {
                MSCenterSparkle s = Utilities.createCenterSparkle(0, 0, frameWidth, frameHeight, "#00000000", layout);
                s.initialize(frameWidth, frameHeight, R.drawable.fx_burst05);
                centerSparkles.add(s);
            }
        }

        if (centerSparklesHandler == null) {
            centerSparklesHandler = new Handler(Globals.applicationContext.getMainLooper());
        }

        // The loop already running is removed first, so at most one runs; false only stops it.
        centerSparklesHandler.removeCallbacks(centerSparklesRunnable);
        if (!on) return;

        centerSparklesRunnable = new Runnable() {
            @Override
            public void run() {
                MainScreenFragment.this.updateCenterSparkles();
                centerSparklesHandler.postDelayed(this, 60);
            }
        };

        centerSparklesHandler.post(centerSparklesRunnable);
    }

    /**
     * Places two rows of four clouds in cloudContainer, one image each in list order, each with
     * its image's aspect ratio. The second position argument is 0 for the top row and 70 percent
     * of frameHeight for the bottom row, and both rows use 30 percent as height. For example, a
     * 1000 px frame gives 0 and 700, with 300 each.
     */
    void initializeClouds() {
        ArrayList<Integer> cloudTextures = new ArrayList<Integer>();
        ArrayList<Float> cloudAspects = new ArrayList<Float>();
        cloudTextures.add(R.drawable.fx_cloud01);
        cloudAspects.add(Utilities.aspectRatio(R.drawable.fx_cloud01));
        cloudTextures.add(R.drawable.fx_cloud02);
        cloudAspects.add(Utilities.aspectRatio(R.drawable.fx_cloud02));
        cloudTextures.add(R.drawable.fx_cloud03);
        cloudAspects.add(Utilities.aspectRatio(R.drawable.fx_cloud03));
        cloudTextures.add(R.drawable.fx_cloud04);
        cloudAspects.add(Utilities.aspectRatio(R.drawable.fx_cloud04));


        for (int i = 0; i < 4; ++i) {
            Utilities.createCloud(0, 0, frameWidth, (int)((float)frameHeight * 0.3f), "#00000000", cloudContainer)
                    .initialize(frameWidth, (int)((float)frameHeight * 0.3f), cloudTextures.get(i), cloudAspects.get(i));
        }

        for (int i = 0; i < 4; ++i) {
            Utilities.createCloud(0, (int)((float)frameHeight * 0.7f), frameWidth, (int)((float)frameHeight * 0.3f), "#00000000", cloudContainer)
                    .initialize(frameWidth, (int)((float)frameHeight * 0.3f), cloudTextures.get(i), cloudAspects.get(i));
        }
    }

    /**
     * Builds a share image from today's stored messages and opens the system share chooser. A
     * progress dialog is shown first and the work is posted 1000 ms later on the same thread,
     * giving the dialog time to appear before the drawing runs; the dialog is closed at the end.
     */
    void share() {

        MainScreenFragment.this.progress = ProgressDialog.show(Globals.activityContext, null, "Preparing share options...");

        Handler h = new Handler();
        Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);

                paint.setTextAlign(Paint.Align.CENTER);

                // Stored messages are used only when the day has not rolled over and data exists.
                // Otherwise actions stays null and the fixed no-messages image is shared.
                String dailyData = UserDefaults.INSTANCE.getDailyDataS();

                String category = "";
                ArrayList<String> titles = null;
                ArrayList<String> actions = null;

                if (!Utilities.isNewDate() && dailyData.length()>0) {
                    Gson gson = new Gson();
                    // The JSON is a list whose first three entries hold the category, the titles
                    // list and the actions list. Without a target type, Gson reads objects as
                    // LinkedTreeMap and arrays as ArrayList.
                    ArrayList<LinkedTreeMap<String, Object>> dailyEntries = gson.fromJson(dailyData, ArrayList.class);

                    category = (String) dailyEntries.get(0).get("category");
                    titles = (ArrayList<String>) dailyEntries.get(1).get("titles");
                    actions = (ArrayList<String>) dailyEntries.get(2).get("actions");
                }

                FileOutputStream out = null;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inMutable = true;

                    Bitmap bm = null;
                    if (actions != null) {
                        Typeface font = categoryTV.getTypeface();
                        paint.setTypeface(font);
                        // The date line uses the category label's typeface at 65 px; the
                        // center-aligned paint makes x 540 the middle of the text.
                        paint.setTextSize(65);

                        Calendar c = Calendar.getInstance();
                        int year = c.get(c.YEAR);
                        int month = c.get(c.MONTH) + 1; //Jan = 0
                        String dateString = String.format("%d-%d-%d", c.get(c.DAY_OF_MONTH), month, year);

                        String formattedDate = "";
                        try {
                            // Parsing and reformatting turns the numeric date into weekday and
                            // month names with the day of the month. On failure, formattedDate
                            // stays empty and an empty line is drawn.
                            Date today = new SimpleDateFormat("dd-MM-yyyy").parse(dateString);
                            formattedDate = new SimpleDateFormat("EEEE, MMMM d").format(today);
                        } catch (Exception e) {

                        }

                        // The template is copied as a mutable ARGB_8888 bitmap because a Canvas
                        // can only draw on a mutable bitmap.
                        bm = Utilities.bitmapFromAssets("images/share/instagram01.png").copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(bm);

                        // Drawn at (540, 320): with center alignment, x is the middle of the text
                        // and y is its baseline.
                        canvas.drawText(formattedDate, 540, 320, paint);

                        paint.setTextSize(50);
                        paint.setColor(Color.WHITE);

                        // Draws one row per action, each 145 px below the last. Action baselines
                        // fall at 530, 675 and 820 for rows 0 to 2, and single-line title
                        // baselines 64 px lower at 594, 739 and 884. titles must have at least as
                        // many entries as actions.
                        for (int i = 0; i < actions.size(); ++i) {
                            String a = actions.get(i);
                            String t = titles.get(i);
                            paint.setColor(Globals.actionColor);
                            paint.setTypeface(actionLabelArray.get(0).getTypeface());
                            paint.setTextSize(38);

                            canvas.drawText(a, 540, 530 + (i * 145), paint);

                            paint.setTypeface(titleLabelArray.get(0).getTypeface());
                            paint.setColor(Globals.titleColor);
                            paint.setTextSize(50);

                            // Titles narrower than 700 px at 50 px are drawn as one centered line;
                            // wider ones are re-laid out at 40 px inside a 700 px wide centered
                            // block.
                            float titleWidth = paint.measureText(t);

                            if (titleWidth < 700) canvas.drawText(t, 540, 594 + (i * 145), paint);
                            else {
                                //wrap long titles into a centered block
                                TextPaint tPaint = new TextPaint();
                                tPaint.setTextSize(40);
                                tPaint.setTypeface(titleLabelArray.get(0).getTypeface());
                                tPaint.setColor(Globals.titleColor);
                                Rect textBounds = new Rect();
                                textBounds.left = 0;
                                textBounds.right = 700;
                                textBounds.top = 0;
                                textBounds.bottom = 100;

                                // Only the 700 px width of textBounds is used. Translating to x
                                // 190 centers the block on 540 (190 + 350), and its top sits at
                                // 530 + i * 145, for example 675 for the second row.
                                StaticLayout sl = new StaticLayout(t, tPaint, textBounds.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f , true);
                                canvas.save();
                                int yOffset = 530;
                                int xOffset = 190;
                                canvas.translate(xOffset, yOffset + ((i * 145))); // position the text
                                sl.draw(canvas);
                                canvas.restore();
                            }
                        }
                    }
                    else {
                        bm = Utilities.bitmapFromAssets("images/share/instagram_nomessages.png");
                    }

                    // mkdirs creates the images folder in the app's private files directory if it
                    // is missing. The file is truncated and rewritten on each share.
                    File imagesDir = new File(Globals.applicationContext.getFilesDir(), "images");
                    imagesDir.mkdirs();

                    out = new FileOutputStream(imagesDir + "/" + "image" + ".png");

                    // Compress the bitmap and save in jpg format
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The path is rebuilt to point at the file just written. FileProvider turns it
                // into a content URI under the authority formed by the package name plus
                // ".fileprovider", so the receiving app reads it through the granted read
                // permission rather than a file path.
                File imagesDir = new File(Globals.applicationContext.getFilesDir(),"images");
                File imageFile = new File(imagesDir, "image.png");
                Uri contentUri = FileProvider.getUriForFile(Globals.applicationContext, Globals.packageName + ".fileprovider", imageFile);

                if (contentUri != null) {
                    Globals.applicationContext.grantUriPermission(Globals.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Edgar Cayce: Co-Creation");

                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://link.example/app\n\n");
                    startActivity(Intent.createChooser(shareIntent, "Edgar Cayce: Co-Creation"));
                }

                // Closes the preparing dialog whether or not the chooser was started.
                if (MainScreenFragment.this.progress != null) {
                    MainScreenFragment.this.progress.dismiss();
                    MainScreenFragment.this.progress = null;
                }
            }
        };

        h.postDelayed(shareRunnable, 1000);
    }

    /**
     * Left empty: this screen does nothing for this callback.
     */
    @Override
    public void removeGenericInstagramImage() {
    }

    /**
     * Returns the screen to its waiting state. The play icon goes back to the first cycle color,
     * all rows fade out and recolor, the category clears and the new-messages label shows. The
     * dividers are collapsed and hidden so extendLine can animate them again.
     */
    @Override
    public void resetUIForNewMessages() {
        MainScreenFragment.this.pausePlayImage.getDrawable().setColorFilter(Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        MainScreenFragment.this.pausePlayImage.setImageResource(R.drawable.icon_play);

        for (int i = 0; i < actionLabelArray.size(); ++i) {
            TextView aView = actionLabelArray.get(i);
            TextView tView = titleLabelArray.get(i);
            aView.setTextColor(Globals.actionColor);
            tView.setTextColor(Globals.titleColor);
            aView.setAlpha(0.0f);
            tView.setAlpha(0.0f);
        }

        categoryTV.setText("");
        newMessagesLabel.setAlpha(1);

        MainScreenFragment.this.topDividerView.setVisibility(View.INVISIBLE);
        MainScreenFragment.this.bottomDividerView.setVisibility(View.INVISIBLE);
        MainScreenFragment.this.topDividerView.setScaleX(0.01f);
        MainScreenFragment.this.bottomDividerView.setScaleX(0.01f);
    }

    /**
     * Adds the yearly gate unless an early exit applies. The exits are: gates inhibited, a stored
     * subscription, a trial whose file flag is false, or, when force is false in day-rollover
     * mode, the same day with daily data already stored. force skips only that last check.
     */
    public void showSubscriptionGate(boolean force) {

        if (Globals.inhibitGate) return;

        if (UserDefaults.INSTANCE.getHasSubscription()) return;

        if (Globals.omTrial && !PersistentData.INSTANCE.readFileOMTrial()) return;

        // In day-rollover mode a non-forced gate waits until the date changes or no messages are
        // stored. For example, a second call on the same day with stored data shows nothing.
        if (!force && Globals.freeMessagesDayRollover) {
            boolean newDate = Utilities.isNewDate();
            String dailyData = UserDefaults.INSTANCE.getDailyDataS();

            if (newDate == false && dailyData.length()!=0) return;
        }

        // Without monthly SKU details the gate is not added. Offline gives an alert; online starts
        // billing setup and a progress dialog. QUERY_INVENTORY_SUCCESS in iabStateChanged may call
        // this method again with force false.
        if (BillingManager.INSTANCE.getMonthlySkuDetails() == null && !Utilities.isNetworkAvailable()) {
            Utilities.displaySimpleAlert("Subscribe", "Could not obtain subscription information. Check your internet connection and try again.", getContext());
            return;
        } else if (BillingManager.INSTANCE.getMonthlySkuDetails() == null) {
            if (MainScreenFragment.this.progress == null) {
                Handler h = new Handler();
                Runnable subCheck = new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Querying Subscription", "Querying Inventory");
                        BillingManager.INSTANCE.setup();
                        if (MainScreenFragment.this.progress == null) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for subscription info...");
                    }
                };
                h.post(subCheck);
            }
        } else {
            //show gate
            MainScreenFragment.this.subscriptionGate_yearly = new SubscriptionGate_Yearly(Globals.activityContext);
            MainScreenFragment.this.subscriptionGate_yearly.setCancelButtonListener(this);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

            // The gate fills the root and is added as its last child, so it draws above the
            // others; the fade view is made visible with it.
            layout.addView(MainScreenFragment.this.subscriptionGate_yearly, params);
            MainScreenFragment.this.fadeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the subscription screen. It uses the same SKU-detail checks as the gate, but none of
     * the gate's subscription, trial or date checks.
     */
    public void showSubscriptionScreen() {

        if (BillingManager.INSTANCE.getMonthlySkuDetails() == null && !Utilities.isNetworkAvailable()) {
            Utilities.displaySimpleAlert("Subscribe", "Could not obtain subscription information. Check your internet connection and try again.", getContext());
            return;
        } else if (BillingManager.INSTANCE.getMonthlySkuDetails() == null) {
            if (MainScreenFragment.this.progress == null) {
                Handler h = new Handler();
                Runnable subCheck = new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Querying Subscription", "Querying Inventory");
                        BillingManager.INSTANCE.setup();
                        if (MainScreenFragment.this.progress == null) progress = ProgressDialog.show(Globals.activityContext, null, "Checking for subscription info...");
                    }
                };
                h.post(subCheck);
            }
        } else {
            //show subscription screen
            MainScreenFragment.this.subscriptionGate = new SubscriptionGate(Globals.activityContext);
            MainScreenFragment.this.subscriptionGate.setCancelButtonListener(this);
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);

            layout.addView(MainScreenFragment.this.subscriptionGate, params);
            MainScreenFragment.this.fadeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches whichever of the two overlays is attached, nulls both fields and hides the fade
     * view; with neither attached it only hides the fade view. Cancel on either overlay and some
     * billing results end up here.
     */
    public void removeSubscriptionGate() {
        if (MainScreenFragment.this.subscriptionGate_yearly != null) layout.removeView(MainScreenFragment.this.subscriptionGate_yearly);
        MainScreenFragment.this.subscriptionGate_yearly = null;

        if (MainScreenFragment.this.subscriptionGate != null) layout.removeView(MainScreenFragment.this.subscriptionGate);
        MainScreenFragment.this.subscriptionGate = null;

        MainScreenFragment.this.fadeView.setVisibility(View.GONE);
    }

    /**
     * Closes the shared progress dialog if one is showing and resets the field, so the next caller
     * may show a new one.
     */
    void dismissProgress() {
        if (MainScreenFragment.this.progress != null) MainScreenFragment.this.progress.dismiss();
        MainScreenFragment.this.progress = null;
    }

    /**
     * Maps a billing state to dialogs, toasts and gate changes. The work is posted to a Handler on
     * the calling thread's looper, so it runs after the caller returns.
     */
    @Override
    public void iabStateChanged(BillingManager.IABSTATE inputState) {
        final BillingManager.IABSTATE state = inputState;
        Handler h = new Handler();
        Runnable queueSetupDialog = new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    // Both states share the purchases-check dialog, shown only when none is
                    // already up.
                    case QUERYING_INVENTORY:
                    case SETTING_UP:
                        if (progress == null) {
                            Log.e("Querying Inventory", "Querying Inventory");
                            if (MainScreenFragment.this.progress == null) {
                                progress = ProgressDialog.show(Globals.activityContext, null, "Checking for purchases...");
                            }
                        }
                        break;
                    case PURCHASING:
                        if (MainScreenFragment.this.progress == null) {
                            progress = ProgressDialog.show(Globals.activityContext, null, "Making purchase...");
                        }
                        break;
                    // A setup failure closes the dialog. It then removes the gate if the billing
                    // manager still reports a subscription, or shows a connection toast, and marks
                    // the subscription queries complete; QUERY_INVENTORY_FAILED does the same.
                    case SETUP_FAILED:
                        dismissProgress();

                        if (BillingManager.INSTANCE.getHasSubscription()) {
                            removeSubscriptionGate();
                        } else {
                            Utilities.showToast("The subscription check failed. Please make sure you are connected to the internet.");
                        }

                        subscriptionQueriesComplete = true;
                        break;
                    case QUERY_INVENTORY_SUCCESS:
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        dismissProgress();

                        // After a successful query, a user without a subscription gets the
                        // non-forced gate only while launchGatedSubscriptionScreen is set.
                        if (!BillingManager.INSTANCE.getHasSubscription() && launchGatedSubscriptionScreen) showSubscriptionGate(false);

                        subscriptionQueriesComplete = true;
                        break;
                    case QUERY_INVENTORY_FAILED:
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        dismissProgress();
                        if (BillingManager.INSTANCE.getHasSubscription()) {
                            removeSubscriptionGate();
                        } else {
                            Utilities.showToast("The subscription check failed. Please make sure you are connected to the internet.");
                        }

                        subscriptionQueriesComplete = true;
                        break;
                    case PURCHASE_FAILED:
                        dismissProgress();
                        Utilities.showToast("Your purchase attempt has failed. There may be a problem with your payment method or internet connection.");
                        break;
                    case PURCHASE_CANCELLED:
                        dismissProgress();
                        break;
                    // A completed purchase removes the gate, clears the stored daily data and
                    // resets the message rows. The daily reminder question is then offered if it
                    // was never marked shown.
                    case PURCHASE_SUCCESS:
                        dismissProgress();

                        removeSubscriptionGate();

                        UserDefaults.INSTANCE.setDailyDataS("");

                        MainScreenFragment.this.resetUIForNewMessages();

                        //notification dialog

                        if (UserDefaults.INSTANCE.getNotificationDialogShown() == false) {
                            AlertDialog dialog = new AlertDialog.Builder(MainScreenFragment.this.getContext())
                                    .setMessage("Do you want to turn on Daily Reminders?")
                                    .setTitle("Daily Reminder")
                                    .setIcon(R.drawable.icon_time)
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The default time is joined and split again so that
                                                    // one "hour,minute" string is both parsed and
                                                    // stored. For example, hour 9 and minute 30 give
                                                    // "9,30", which passes 9 and 30 to setAlarm and is
                                                    // saved as "9,30".
                                                    String time = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;
                                                    String[] timeArray = time.split(",");
                                                    int hour = Integer.valueOf(timeArray[0]);
                                                    int minute = Integer.valueOf(timeArray[1]);
                                                    Utilities.setAlarm(hour, minute, Globals.applicationContext);
                                                    UserDefaults.INSTANCE.setNotificationsOn(true);
                                                    UserDefaults.INSTANCE.setNotificationsTime(time);
                                                }
                                            })
                                    .create();
                            dialog.show();
                        }

                        // Saved even when the dialog was skipped or declined, so this code does
                        // not ask again.
                        UserDefaults.INSTANCE.setNotificationDialogShown();
                        break;
                    //check internet
                    case NO_INTERNET:
                        // When offline, any progress dialog is closed and a non-cancelable alert
                        // is shown that only its OK button dismisses.
                        dismissProgress();

                        AlertDialog dialog = new AlertDialog.Builder(MainScreenFragment.this.getContext())
                                .setTitle( "No Internet" )
                                .setMessage( "Please check your internet connection and try again." )
                                .setPositiveButton( "OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick( DialogInterface dialog, int id )
                                    {
                                    }
                                } )
                                .setCancelable( false )
                                .create();

                        // Icon resource 0 means the dialog shows no icon.
                        dialog.setIcon( 0 );
                        dialog.show();
                        break;
                }
            }
        };

        h.post(queueSetupDialog);
    }

    /**
     * Starts the play icon's color pulse. It shows the play icon, keeps the screen on, and eases
     * the tint from cycleTintColor1 to cycleTintColor2 and back, 2.5 s each way, updating every 60
     * ms. It returns without effect when the fragment is not attached and getActivity is null.
     */
    void startTintCycle() {

        if (getActivity() == null) return;

        if (tintHandler == null) {
            tintHandler = new Handler(Globals.applicationContext.getMainLooper());
        }

        // The start time and direction are reset, so every start begins at the first color going
        // up.
        tintCycleStartTime = System.currentTimeMillis();
        tintCycleDirection = true;
        pausePlayImage.setImageResource(R.drawable.icon_play);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //starting color
        int r1 = Color.red(Globals.cycleTintColor1);
        int g1 = Color.green(Globals.cycleTintColor1);
        int b1 = Color.blue(Globals.cycleTintColor1);

        //ending color
        int r2 = Color.red(Globals.cycleTintColor2);
        int g2 = Color.green(Globals.cycleTintColor2);
        int b2 = Color.blue(Globals.cycleTintColor2);


        tintRunnable = new Runnable() {
            @Override
            public void run() {

                // Seconds since the current half began. Going up, 1 s gives 1 / 2.5 = 0.4, and
                // anything past 2.5 s is held at 1 before Utilities.interpolate maps it.
                float t = (System.currentTimeMillis() - tintCycleStartTime) / 1000.f;

                float interpVal;

                if (tintCycleDirection) {
                    float interpVal1 = t / 2.5f;
                    if (interpVal1 > 1.) interpVal1 = 1;

                    interpVal = Utilities.interpolate(interpVal1);

                    // When the mapped value reaches the end, the direction flips and the clock
                    // restarts, so the next run begins the opposite half.
                    if (interpVal >= 1.f) {
                        interpVal = 1.f;
                        tintCycleDirection = false;
                        tintCycleStartTime = System.currentTimeMillis();
                    }
                }
                else {
                    // Going down runs the same curve backward: 1 s in gives 1 - 0.4 = 0.6, and the
                    // value is clamped at 0.
                    float interpVal1 = 1.f - (t / 2.5f);
                    if (interpVal1 < 0.) interpVal1 = 0.f;

                    interpVal = Utilities.interpolate(interpVal1);

                    if (interpVal <= 0.f) {
                        interpVal = 0.f;
                        tintCycleDirection = true;
                        tintCycleStartTime = System.currentTimeMillis();
                    }
                }

                // Each channel moves linearly between the two colors by the mapped value, with
                // alpha fixed at 255. For example, red going from 40 to 200 at 0.25 gives 40 + 160
                // * 0.25 = 80.
                int rt = (int)(r1 + (r2 - r1) * interpVal);
                int gt = (int)(g1 + (g2 - g1) * interpVal);
                int bt = (int)(b1 + (b2 - b1) * interpVal);

                int tintColor = Color.argb(255, rt, gt, bt);

                MainScreenFragment.this.pausePlayImage.getDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);

                tintHandler.postDelayed(this, 60);
            }
        };

        tintHandler.post(tintRunnable);
    }

    /**
     * Removes the pending pulse run; the icon keeps the tint it had at that moment.
     */
    void stopTintCycle() {
        if (tintHandler!=null) tintHandler.removeCallbacks(tintRunnable);
    }

    /**
     * Stops both sparkle loops along with the view, so they stop updating particles of a destroyed
     * layout. The center loop is stopped only if its handler was ever created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopSparkles();
        if (centerSparklesHandler != null) centerSparklesHandler.removeCallbacks(centerSparklesRunnable);
    }

    @Override
    public void setCategoryLabelText(String text) {
        categoryTV.setText(text);
    }

    @Override
    public void extendLine(int lineNum) {
        if (lineNum==1 && MainScreenFragment.this.topDividerView.getVisibility() == View.INVISIBLE) {
            MainScreenFragment.this.topDividerView.setVisibility(View.VISIBLE);
            ObjectAnimator scaleLine1Fx = ObjectAnimator.ofFloat(MainScreenFragment.this.topDividerView, "scaleX", 1.f);
            scaleLine1Fx.setDuration(2000);
            scaleLine1Fx.start();
        }
        else if (lineNum==2 && MainScreenFragment.this.bottomDividerView.getVisibility() == View.INVISIBLE) {
            MainScreenFragment.this.bottomDividerView.setVisibility(View.VISIBLE);
            ObjectAnimator scaleLine2Fx = ObjectAnimator.ofFloat(MainScreenFragment.this.bottomDividerView, "scaleX", 1.f);
            scaleLine2Fx.setDuration(2000);
            scaleLine2Fx.start();
        }
    }

    /**
     * Resets the play icon and restores normal row colors, but unlike resetUIForNewMessages it
     * keeps the text visible.
     */
    @Override
    public void readingComplete() { //reset UI
        pausePlayImage.getDrawable().setColorFilter(Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        pausePlayImage.setImageResource(R.drawable.icon_play);

        for (int i = 0; i < actionLabelArray.size(); ++i) {
            TextView aView = actionLabelArray.get(i);
            TextView tView = titleLabelArray.get(i);
            aView.setTextColor(Globals.actionColor);
            tView.setTextColor(Globals.titleColor);
        }
    }

    /**
     * Shows the play icon in the first cycle color and restarts the pulse.
     */
    @Override
    public void messageBlockCompleted() {
        pausePlayImage.getDrawable().setColorFilter(Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        pausePlayImage.setImageResource(R.drawable.icon_play);
        startTintCycle();
    }

    /**
     * For date audio only the base tint is set. Otherwise the pulse starts, the view is enabled
     * and, on the first such call after launch, a subscription gate may appear.
     */
    @Override
    public void setUIForPlayingDate(boolean isDateAudio) {
        if (isDateAudio) pausePlayImage.getDrawable().setColorFilter(Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
        else {
            pausePlayImage.getDrawable().setColorFilter(Globals.cycleTintColor1, PorterDuff.Mode.SRC_ATOP);
            startTintCycle();

            viewIsEnabled = true;

            if (isAppLaunch) {
                isAppLaunch = false;

                // In day-rollover mode an unsubscribed user gets no launch gate here. Otherwise
                // the non-forced gate is tried when the billing manager reports no subscription.
                if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription()) {
                    return;
                }

                if (!BillingManager.INSTANCE.getHasSubscription()) showSubscriptionGate(false);
                else viewIsEnabled = true;
            }
        }
    }

    /**
     * Disabled buttons drop to half opacity and stop taking clicks; back and forward always change
     * together.
     */
    @Override
    public void enableAdvanceButtons(boolean enable) {
        backImage.setAlpha(enable ? 1.f : 0.5f);
        fwdImage.setAlpha(!enable ? 0.5f : 1.f);
        backButton.setEnabled(enable);
        fwdButton.setEnabled(enable);
    }

    /**
     * Picks a uniformly random entry from Globals.categoryText; an empty list makes nextInt throw
     * IllegalArgumentException.
     */
    @Override
    public String chooseCategory() {
        int choice = Globals.random.nextInt(Globals.categoryText.size());

        return Globals.categoryText.get(choice);
    }

    /**
     * Returns an empty string; this screen has no category selection.
     */
    @Override
    public String chooseCategoryWithSelection() {
        return "";
    }

    /**
     * Sets one action row's text and fades it in over 350 ms; nothing happens for null text or
     * before the label has a Layout. The first call per row fixes its font size at 75 percent of
     * the current text layout height, for example 48 px for a 64 px layout. Later texts reuse that
     * size, so it does not drift.
     */
    @Override
    public void setActionText(String text, int actionLine) {

        if (text==null) return;

        // actionLine must be 0, 1 or 2 to match the three labels and cached sizes.
        TextView tv = actionLabelArray.get(actionLine);

        Layout l = tv.getLayout();

        if (l==null) return;

        float fontSize = 0.75f * l.getHeight();

        if (actionFontSizes.get(actionLine).floatValue() == 0.f) actionFontSizes.set(actionLine, Float.valueOf(fontSize));

        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionFontSizes.get(actionLine).floatValue());
        tv.setText(text);
        ObjectAnimator fadeInFx = ObjectAnimator.ofFloat(tv, "alpha", 1.0f);
        fadeInFx.setDuration(350);
        fadeInFx.start();
    }

    /**
     * Sets one title row and fades it in. The font starts at 57 percent of the label height. A
     * one-shot layout listener then checks the line count and, when the text wraps, drops the size
     * to 42 percent; for example, a 100 px tall label goes from 57 px to 42 px. The listener is
     * added before setText so the layout that follows the new text triggers it.
     */
    @Override
    public void setTitleText(String text, int line) {
        if (text==null) return;

        TextView tv = titleLabelArray.get(line);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (tv.getHeight() * 0.57));
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing itself first limits the shrink to one run per setTitleText call, even
                // though the size change causes another layout pass.
                tv.removeOnLayoutChangeListener(this);

                int numlines = tv.getLineCount();

                //shrink the font when the title wraps
                if (numlines > 1) {
                    int fontSize = (int) (tv.getHeight() * 0.42);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    tv.invalidate();
                }
            }
        });

        tv.setText(text);
        ObjectAnimator fadeInFx = ObjectAnimator.ofFloat(tv, "alpha", 1.0f);
        fadeInFx.setDuration(350);
        fadeInFx.start();
    }

    /**
     * Highlights row messageNum in both its action and title labels and returns the others to
     * normal colors. A number outside 0 to 2, such as -1, leaves every row normal.
     */
    @Override
    public void setMessageHighlight(int messageNum) {
        for (int i = 0; i < titleLabelArray.size(); ++i) {
            TextView aView = actionLabelArray.get(i);
            TextView tView = titleLabelArray.get(i);
            if (i==messageNum) {
                aView.setTextColor(Globals.actionHighlightColor);
                tView.setTextColor(Globals.titleHighlightColor);
            }
            else {
                aView.setTextColor(Globals.actionColor);
                tView.setTextColor(Globals.titleColor);
            }
        }
    }

    /**
     * Same effect as setMessageHighlight with a number that matches no row.
     */
    @Override
    public void removeAllMessageHighlights() {

        for (int i = 0; i < titleLabelArray.size(); ++i) {
            TextView aView = actionLabelArray.get(i);
            TextView tView = titleLabelArray.get(i);

            aView.setTextColor(Globals.actionColor);
            tView.setTextColor(Globals.titleColor);
        }
    }

    /**
     * Refreshes the date label. When the calendar day differs from Globals.dateString, it treats
     * the change as a new day: the queue is cleared, the rows reset and the date audio plays
     * unless suppressed. In day-rollover mode without a subscription it may also arm the gate for
     * the next play press. It is called at setup and on later resumes.
     */
    @Override
    public void resetDayTime() {

        // Builds "day-month-year" with a 1-based month and no zero padding, the same form compared
        // with Globals.dateString below. The stored last date is in the form createPlayerItems
        // writes: day of the month, 0-based month and year.
        Calendar c = Calendar.getInstance();
        int year = c.get(c.YEAR);
        int month = c.get(c.MONTH) + 1; //Jan = 0
        int day = c.get(c.DATE);

        String dateString = String.format("%d-%d-%d", day, month, year);
        String dateTextString = null;

        // A failed date conversion is ignored, and the label keeps its previous text.
        try {
            dateTextString = Utilities.getCurrentDateString(dateString);
            dateText.setText(dateTextString);
        }
        catch(Exception e)
        {
        }

        if (!Globals.dateString.equals(dateString)) {
            Globals.dateString = dateString;

            audioQueue.clearQueue();
            resetUIForNewMessages();

            // inhibitDateAudio suppresses the date audio for this one change and is cleared
            // afterwards. The audio is also held back while the yearly gate is attached.
            if (!inhibitDateAudio) {
                setUIForPlayingDate(true);
                if (subscriptionGate_yearly == null) audioQueue.playDate();
            }

            inhibitDateAudio = false;
            genericInstagramImage = true;
        }

        //gate date month day
        if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription()) {
            // There are two gating modes. Without nag days, the gate is armed on a later day when
            // messages are stored, until dayWaitGateShown is saved. With nag days, it is armed
            // whenever stored messages exist and the saved nag time has passed, and the next nag
            // time is then scheduled.
            if (!Globals.useNagDays) {
                // For example, on the 5th of March this compares getLastDate with "5-2-" plus the
                // year, while Globals.dateString above holds "5-3-" plus the year.
                if (UserDefaults.INSTANCE.getDayWaitGateShown() == false && UserDefaults.INSTANCE.getDailyDataS().length() > 0 && !UserDefaults.INSTANCE.getLastDate().equals(String.format("%d-%d-%d", c.get(c.DAY_OF_MONTH), c.get(c.MONTH), year))) {
                    MainScreenFragment.this.showGateOnPlayPressed = true;
                }
            }
            else {
                if (UserDefaults.INSTANCE.getDailyDataS().length() > 0 && System.currentTimeMillis() > UserDefaults.INSTANCE.getNextNagTime()) {
                    MainScreenFragment.this.showGateOnPlayPressed = true;
                    UserDefaults.INSTANCE.setNextNagTime();
                }
            }
        }
    }

    /**
     * Left empty: this screen shows no message count.
     */
    @Override
    public void setNumMessages(int numMessages) {

    }

    @Override
    public void stopAudio() {

    }

    /**
     * Shows the pause icon in its own tint, stops the pulse and lets the screen turn off; nothing
     * happens when the fragment is detached.
     */
    @Override
    public void setPausePlayToPause() {

        if (getActivity() == null) return;

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        stopTintCycle();
        MainScreenFragment.this.pausePlayImage.setImageResource(R.drawable.icon_pause);
        MainScreenFragment.this.pausePlayImage.getDrawable().setColorFilter(Globals.pauseTintColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Unlike enableAdvanceButtons, this dims only the forward button, and to 30 percent rather
     * than 50.
     */
    @Override
    public void enableForwardButton(boolean enable) {
        MainScreenFragment.this.fwdButton.setEnabled(enable);
        if (!enable) {
            MainScreenFragment.this.fwdImage.setAlpha(0.3f);
        }
        else MainScreenFragment.this.fwdImage.setAlpha(1.0f);
    }

    /**
     * Returns 3 once setup has filled the title list, and 0 before that.
     */
    @Override
    public int getNumTitles() {
        return titleLabelArray.size();
    }

    /**
     * Tells the base class whether to use stored JSON, read from AppConstants.useStoredData.
     */
    @Override
    public boolean useStoredJSON() {
        return AppConstants.useStoredData;
    }

    /**
     * Stops the pulse and pauses only the background audio; onStop pauses the main audio.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopTintCycle();

        if (audioQueue!=null) audioQueue.pauseBackgroundAudio();
    }

    /**
     * pausePlayImage is null until the layout listener has run, so the first resume skips the
     * rest. Later resumes recheck the day, which may trigger a new-day reset, and restart the
     * pulse and the background audio.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (pausePlayImage == null) return;

        resetDayTime();

        startTintCycle();

        if (audioQueue!=null) audioQueue.resumeBackgroundAudio();
    }

    /**
     * onStop and onStart pause and restart the queue's audio around the fragment's visible life;
     * the null check covers the time before the queue is assigned.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (audioQueue!=null) audioQueue.pauseAudio();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (audioQueue!=null) audioQueue.restartAudio();
    }

    /**
     * Shared cancel callback for both gate types; removing either one also hides the fade view.
     */
    @Override
    public void cancelPressed() {
        removeSubscriptionGate();
    }

    /**
     * Left empty: this screen takes no action on this callback.
     */
    @Override
    public void resumeAudio() {
    }

}
