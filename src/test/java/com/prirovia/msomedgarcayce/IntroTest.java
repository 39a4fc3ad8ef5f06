/*
 * Drives a first launch end to end. With a held monthly subscription and no intro flag yet, the
 * app opens on the intro screen, which shows the stored background drawable, loads the intro page
 * and starts exactly one media player that reads from a MediaDataSource. Clicking Begin must move
 * to the main screen and persist the intro-shown flag. A second launch, after the audio queue is
 * cleared as in a fresh process, must then go straight to the main screen.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.billingclient.api.TestStore;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.fragments.IntroFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class IntroTest extends AppTest
{
    @Test
    public void firstLaunchShowsTheIntroAndBeginOpensTheMainScreenForGood()
    {
        TestStore.hold("com.prirovia.msomedgarcayce.sub.month");
        UserDefaults.INSTANCE.setHasSubscription(true);
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the app creates so the test can count them, which is why the
        // listener is set before launchApp runs.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        AppActivity app = launchApp();
        IntroFragment intro = (IntroFragment) screen(app);
        View view = intro.getView();
        assertSame(Globals.introBackgroundDrawable, ((ImageView) view.findViewById(R.id.bgImage)).getDrawable());
        assertEquals("file:///android_asset/html/Intro/Intro.html", shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());
        // the intro sound is played from the blob's bytes
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("MediaDataSource"), shadowOf(players.get(0)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        view.findViewById(R.id.beginButton).performClick();
        idle(100);
        assertTrue(screen(app) instanceof MainScreenFragment);
        assertTrue(UserDefaults.INSTANCE.getIntroScreenShown());

        // a later launch, in a new process
        Globals.audioQueue = null;
        // The persisted intro flag alone now decides where this launch lands, and it must be the
        // main screen.
        assertTrue(screen(launchApp()) instanceof MainScreenFragment);
    }
}
