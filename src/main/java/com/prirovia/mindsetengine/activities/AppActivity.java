package com.prirovia.mindsetengine.activities;

import android.os.Bundle;
import android.os.Environment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.fragments.DailyReminderFragment;
import com.prirovia.mindsetengine.fragments.InstructionsFragment;
import com.prirovia.mindsetengine.fragments.IntroFragment;
import com.prirovia.mindsetengine.fragments.SettingsFragment;
import com.prirovia.mindsetengine.fragments.SubscribeFragment;
import com.prirovia.mindsetengine.fragments.WebViewFragment;
import com.prirovia.mindsetengine.utilities.OMBlob;
import com.prirovia.mindsetengine.utilities.OMToast;
import com.prirovia.mindsetengine.utilities.Utilities;
import com.review_promo.AppReviewPromo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The app's one screen host, started by SplashActivity. It opens the expansion file, starts
 * billing and swaps the engine's fragments in and out of its container.
 */
public class AppActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        Globals.activity = this;
        Globals.activityContext = this;

        if (Constants.useExpansion && !openExpansionFile()) {
            Utilities.displaySimpleAlert("Download Required", "The app's content file is missing or incomplete. Please reinstall the app from the store.", this);
            return;
        }

        BillingManager.INSTANCE.start();
        Globals.appReviewPromo = new AppReviewPromo(this);

        if (savedInstanceState != null) return;

        if (UserDefaults.INSTANCE.getIntroScreenShown()) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, Globals.mainScreenFragment, Constants.mainScreenTag).commit();
        } else {
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new IntroFragment(), Constants.introTag).commit();
        }
    }

    /**
     * The main file is main.<expansionVersion>.<package>.obb in the app's OBB folder on external
     * storage and must have exactly mainExpansionFileSize bytes; a patch size of 0 means no patch.
     * The blob header is read from its start: 8 bytes of size and count, then the entry table up
     * to header.size, which is indexed at once (an audio queue kept from an earlier start does not
     * index it again).
     */
    boolean openExpansionFile()
    {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getPackageName());
        File main = new File(obbDir, "main." + Constants.expansionVersion + "." + getPackageName() + ".obb");
        if (!main.isFile() || main.length() != Constants.mainExpansionFileSize) return false;

        if (Constants.patchExpansionFileSize != 0) {
            File patch = new File(obbDir, "patch." + Constants.expansionVersion + "." + getPackageName() + ".obb");
            if (!patch.isFile() || patch.length() != Constants.patchExpansionFileSize) return false;
        }

        try (RandomAccessFile raf = new RandomAccessFile(main, "r")) {
            OMBlob blob = new OMBlob();
            byte[] start = new byte[8];
            raf.readFully(start);
            blob.readBlobHeader(start);

            byte[] table = new byte[blob.getHeader().getSize() - 8];
            raf.readFully(table);
            blob.setHeaderBuffer(table);
            blob.contentsOfBlobFile();

            Globals.blob = blob;
            Globals.externalExpansionFile = main;
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public void goToMainScreenFragmentFromIntro()
    {
        UserDefaults.INSTANCE.setIntroScreenShown();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, Globals.mainScreenFragment, Constants.mainScreenTag).commit();
    }

    public void goToSettingsFragment(Fragment from)
    {
        showOnTop(from, new SettingsFragment(), Constants.settingsTag);
    }

    public void goToDailyReminderFragment(Fragment from)
    {
        showOnTop(from, new DailyReminderFragment(), Constants.dailyReminderTag);
    }

    public void goToInstructionsFragment(Fragment from)
    {
        showOnTop(from, new InstructionsFragment(), Constants.instructionsTag);
    }

    public void goToSubscribeFragment(Fragment from)
    {
        SubscribeFragment subscribeFragment = new SubscribeFragment();
        BillingManager.INSTANCE.setIabOperationsListener(subscribeFragment);
        showOnTop(from, subscribeFragment, Constants.subscribeTag);
    }

    public void goToWebViewFragment(Fragment from, String title, String url, Constants.VIEW_SOURCE viewSource, WebViewFragment.WEBVIEW_TYPE type)
    {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setUrl(title, url, type);
        webViewFragment.viewSource = viewSource;
        showOnTop(from, webViewFragment, Constants.webViewTag);
    }

    /**
     * Hides the calling fragment and adds the new one on the back stack, so popBackStack returns
     * to the caller and its onHiddenChanged runs.
     */
    void showOnTop(Fragment from, Fragment to, String tag)
    {
        getSupportFragmentManager().beginTransaction()
                .hide(from)
                .add(R.id.fragmentContainer, to, tag)
                .addToBackStack(tag)
                .commit();
    }

    public void closeApp()
    {
        finish();
    }

    public void showToast(String message)
    {
        OMToast.INSTANCE.showToast(findViewById(android.R.id.content), message);
    }
}
