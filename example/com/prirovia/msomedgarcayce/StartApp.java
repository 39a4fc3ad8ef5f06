/*
 * Runs one cold start under Robolectric and saves what the screen shows. The host's setup comes
 * first: the sample expansion file, the local market server, and a media provider that gives every
 * clip 1500 ms. SplashActivity runs until it asks for the next activity. That intent then starts
 * AppActivity, whose window is drawn to a PNG and whose container fragment is named on standard
 * output.
 */
package com.prirovia.msomedgarcayce;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.stubs.market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would: the host's part is the expansion file in place, the media
 * durations, the market server on this machine and the activity starts; everything else is the
 * app's own. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        SampleExpansion.write();
        MarketServer market = MarketServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of main-looper time let the splash's posted work run until it starts the
        // next activity; without that, getNextStartedActivity would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();

        // Building AppActivity from the captured intent hands it the same extras the splash sent.
        AppActivity app = Robolectric.buildActivity(AppActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Fragment screen = app.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        View root = app.getWindow().getDecorView();
        // The decor view has been laid out by setup, so the bitmap takes the window's size; NATIVE
        // graphics mode makes draw paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // screen is null when nothing was added to fragmentContainer, for example when AppActivity
        // stopped at its download alert because the expansion check failed.
        System.out.println("Screen reached: " + (screen == null ? "none" : screen.getClass().getSimpleName())
                + ", picture in " + png.getAbsolutePath());
        market.stop();
    }
}
