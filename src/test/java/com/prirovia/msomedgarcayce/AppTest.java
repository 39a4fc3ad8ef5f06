package com.prirovia.msomedgarcayce;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.TestStore;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.review_promo.AppReviewPromo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Starts the app as Android does, from the launcher through SplashActivity, with the sample
 * expansion file in place and every clip of it lasting CLIP_MS. The looping background track
 * lasts an hour: ShadowMediaPlayer doubles its pending events at every loop, which would stall
 * the looper after a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected static final int CLIP_MS = 1000;
    protected static final DataSource BLOB_CLIP = DataSource.toDataSource("MediaDataSource");

    @Before
    public void resetHost() throws Exception
    {
        TestStore.clear();
        AppReviewPromo.showPromo = false;
        AppReviewPromo.bailPromo = false;
        Globals.audioQueue = null;
        Globals.applicationContext = RuntimeEnvironment.getApplication();
        SampleExpansion.write();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(BLOB_CLIP) ? CLIP_MS : 3600000, 0));
    }

    protected static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static SplashActivity launchSplash(Intent intent)
    {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    static AppActivity launchApp()
    {
        return launchApp(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Launches the splash screen, waits its two seconds and starts the activity it asked for. */
    protected static AppActivity launchApp(Intent intent)
    {
        SplashActivity splash = launchSplash(intent);
        idle(2000);
        AppActivity app = Robolectric.buildActivity(AppActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle(100);
        return app;
    }

    protected static Fragment screen(AppActivity app)
    {
        return app.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
