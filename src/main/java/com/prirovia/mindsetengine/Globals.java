/*
 * Holds the engine's shared mutable state as static fields: contexts and services, the expansion
 * blob, alarm handles, reading state, layout figures, drawables, text and URL settings, flags and
 * colours. Nothing here is synchronised or reset. A value stays until some code assigns it, so it
 * survives across activity instances and, in one test JVM, across tests. AppActivity.onCreate
 * fills activity, activityContext and appReviewPromo, and shows mainScreenFragment.
 * openExpansionFile fills blob and externalExpansionFile only when the file checks pass.
 */
package com.prirovia.mindsetengine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.classes.MSAudioQueue;
import com.prirovia.mindsetengine.classes.SetCancelAlarm;
import com.prirovia.mindsetengine.fragments.BaseMainScreenFragment;
import com.prirovia.mindsetengine.utilities.OMBlob;
import com.review_promo.AppReviewPromo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Engine-wide state shared by the activities, fragments and audio queue. SplashActivity and
 * AppActivity set the contexts, GlobalsReader fills the settings from config/MSConfig.csv.
 */
public class Globals
{
    // contexts and system services
    public static AppActivity activity;
    /**
     * Set to the AppActivity in its onCreate. Code reads it at the moment of use, so replacing it,
     * as the audio tests briefly do with a wrapper, redirects every lookup made meanwhile.
     */
    public static Context activityContext;
    public static Context applicationContext;
    public static AssetManager assetManager;
    public static Resources resources;
    public static String packageName;
    public static int maxMemory;

    /**
     * AppActivity adds this same instance to its container, both on a start after the intro and
     * from goToMainScreenFragmentFromIntro, so it must be set before either runs.
     */
    public static BaseMainScreenFragment mainScreenFragment;
    /**
     * Outlives activity restarts; a queue kept from an earlier start does not index a newly opened
     * blob again, and tests set this to null so the next main screen builds a new queue.
     */
    public static MSAudioQueue audioQueue;

    // expansion file
    public static OMBlob blob;
    /**
     * Assigned together with blob, and only after the main OBB file matched mainExpansionFileSize
     * exactly and its header was indexed; a failed check leaves both untouched.
     */
    public static File externalExpansionFile;
    /**
     * CustomAPEZProvider.getAuthority returns this as it stands, so it must be filled before that
     * provider is asked for its authority.
     */
    public static String APEZProviderAuthority;
    public static CustomAPEZProvider apezProvider;

    // alarms
    public static SetCancelAlarm setCancelAlarm;
    public static AlarmManager alarmMgr;
    public static PendingIntent alarmIntent;
    public static int alarmIcon;

    /**
     * Replaced on each AppActivity.onCreate that gets past the expansion check; a start that stops
     * at the download alert keeps the earlier one.
     */
    public static AppReviewPromo appReviewPromo;
    public static Random random = new Random();

    // readings
    public static ArrayList<String> categoryText = new ArrayList<>();
    public static HashMap<String, Integer> readingsPerCategory = new HashMap<>();
    public static String dateString = "";
    /**
     * The reading started from an alarm clears this once it completes, as the audio tests check
     * after a launch with the notification extra.
     */
    public static boolean continuousFromAlarm;
    public static int whichWebview;
    public static String store = "google";

    // layout figures
    public static int viewWidth;
    public static int viewHeight;
    public static int topMargin;
    public static int sideMargin;
    public static float xNormalization = 768;
    public static float yNormalization = 1024;

    // drawables and colour matrices set by SplashActivity
    public static Drawable introBackgroundDrawable;
    public static Drawable artworkDrawable;
    public static Drawable closeIcon;
    /**
     * The two filters wrap these matrices; all four are null until SplashActivity assigns them, so
     * nothing may use them before the splash has run.
     */
    public static ColorMatrix mCmDark;
    public static ColorMatrix mCmNormal;
    public static ColorMatrixColorFilter cmfDark;
    public static ColorMatrixColorFilter cmfNormal;

    // settings read by GlobalsReader
    public static String projectName;
    public static String projectSKU;
    public static String publicKey;
    public static String packageString;
    public static String appTitle;
    public static String introHeader;
    public static String inviteMessage;
    public static String inviteURL;
    public static String aboutAuthorHeader;
    /**
     * Defaults such as "About", "weekly", "Close" and "Start" hold until config replaces them;
     * fields without an initializer start as null.
     */
    public static String aboutLabelText = "About";
    public static String authorFacebookURL;
    public static String authorTwitterURL;
    public static String subscriptionInfoUrl;
    public static String moreAppsUrl;
    public static String supportUrl;
    public static String monthlyIAB;
    public static String yearlyIAB;
    public static String omTrialFileName;
    public static String weeklyRolloverFileName = "weekly";
    public static String appSpecificText;
    public static String OMSocial = "";
    public static String authorSocial = "";
    public static String gateCloseText = "Close";
    public static String startSubscriptionText = "Start";
    public static ArrayList<String> notificationText = new ArrayList<>();

    /**
     * Kept as text rather than ints, so any reader parses them before building a time.
     */
    public static String defaultReminderHour = "18";
    public static String defaultReminderMinute = "0";
    public static int minNagDays = 1;
    public static int maxNagDays = 3;
    public static int userVoiceTopicId;

    /**
     * Only randomizeActions and showAboutAuthor start true; every other flag below starts false
     * until config sets it.
     */
    public static boolean randomizeActions = true;
    public static boolean showAboutAuthor = true;
    public static boolean blendedIntro;
    public static boolean pauseBackgroundMusic;
    public static boolean omTrial;
    public static boolean inhibitGate;
    public static boolean freeMessagesDayRollover;
    public static boolean wakeup;
    public static boolean useNagDays;

    // colours
    public static int gateTextColor = 0xff000000;
    /**
     * Initialized colours are packed ARGB ints with alpha 0xff, so they are opaque; colours
     * further down with no initializer start at 0, which as ARGB is fully transparent until set.
     */
    public static int gateBackgroundColor = 0xffffffff;
    public static int modifySubscriptionTextColor = 0xff000000;
    public static int backButtonTintColor = 0xff000000;
    public static int settingsTextColor = 0xff000000;
    public static int musicVolumeBackgroundColor = 0xffa5a5a5;
    public static int musicVolumeProgressColor = 0xff000000;
    public static int musicVolumeThumbColor = 0xffffffff;
    public static int gateCloseBackgroundColor = 0xffa5a5a5;
    public static int gateCloseTextColor = 0xff000000;
    public static int gateCancelTintColor = 0xff000000;
    public static int startSubscriptionTextColor = 0xff000000;
    public static int continuousSwitchOnTintColor = 0xff00ff00;
    public static int reminderSwitchOnTintColor = 0xff00ff00;
    public static int alarmSwitchOnTintColor = 0xff00ff00;
    public static int categoryTextColor = 0xff000000;
    public static int nowPlayingLabelColor;
    public static int tableViewLabelColor;
    public static int groupColor;
    public static int nowPlayingBackgroundColor;
    /**
     * The string and int forms of the highlight colour are separate fields; nothing here keeps
     * them in step.
     */
    public static String appHighlightColorString;
    public static int appHighlightColor;
    public static int introTitleColor;
    public static int introButtonTextColor;
    public static int introButtonBackgroundColor;
    public static int actionColor;
    public static int actionHighlightColor;
    /**
     * On the main screen the title line of the message being played takes titleHighlightColor
     * while the others keep titleColor; when the reading ends every line returns to titleColor.
     */
    public static int titleColor;
    public static int titleHighlightColor;
    public static int cycleTintColor1;
    public static int cycleTintColor2;
    public static int pauseTintColor;
}
