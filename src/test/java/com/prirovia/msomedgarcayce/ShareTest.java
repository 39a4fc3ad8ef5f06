/*
 * Checks the picture the main screen shares while the app runs as a subscriber. share presses the
 * button, checks the chooser's inner SEND intent (JPEG type, read grant, fixed FileProvider URI)
 * and decodes the image from that URI. changed compares sampled pixels in a band of rows with a
 * bundled asset. Before any reading the whole picture equals the no-messages asset; after play,
 * the top and bottom bands still equal the reading asset while the date band and the middle differ
 * from it.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.android.billingclient.api.TestStore;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics gives decoded bitmaps real pixels, which the getPixel comparisons need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTest
{
    /** Presses share, waits for the image and returns it as the chooser's FileProvider offers it. */
    static Bitmap share(AppActivity app, MainScreenFragment main) throws Exception
    {
        main.getView().findViewById(R.id.shareButton).performClick();
        idle(1100);
        // Takes the next started intent off Robolectric's queue, so each call of share reads its
        // own chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.prirovia.msomedgarcayce.fileprovider/images/image.png", uri.toString());
        return BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri));
    }

    /** Counts the pixels of rows top to bottom (every 3rd) that clearly differ from the asset image. */
    static int changed(Bitmap shared, String asset, int top, int bottom) throws Exception
    {
        Bitmap plain = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open(asset));
        int n = 0;
        // Samples every third row and column. Rows 270 to 330 give y = 270, 273 … 327, which is 20
        // rows, and a 1080-wide asset gives 360 columns, so 7200 samples.
        for (int y = top; y < bottom; y += 3)
            for (int x = 0; x < plain.getWidth(); x += 3)
            {
                int a = shared.getPixel(x, y), b = plain.getPixel(x, y);
                // Adds the absolute red, green and blue gaps and ignores alpha: a gap of 50 on
                // each channel gives 150 and counts, while 40 on each gives 120 and does not.
                if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) > 120)
                    n++;
            }
        return n;
    }

    @Test
    public void shareOffersTodaysMessagesImageOrTheNoMessagesImage() throws Exception
    {
        TestStore.hold("com.prirovia.msomedgarcayce.sub.month");
        UserDefaults.INSTANCE.setHasSubscription(true);
        UserDefaults.INSTANCE.setIntroScreenShown();
        AppActivity app = launchApp();
        MainScreenFragment main = (MainScreenFragment) screen(app);
        idle(6000);

        // no reading yet: the no-messages image as it is
        Bitmap image = share(app, main);
        assertEquals(1080, image.getWidth());
        assertEquals(0, changed(image, "images/share/instagram_nomessages.png", 0, 1080));

        // after today's reading is built: the date on the band, then titles and actions below it
        main.pausePlayButton.performClick();
        image = share(app, main);
        assertEquals(0, changed(image, "images/share/instagram01.png", 0, 250));
        assertTrue(changed(image, "images/share/instagram01.png", 270, 330) > 20);
        assertTrue(changed(image, "images/share/instagram01.png", 480, 900) > 200);
        assertEquals(0, changed(image, "images/share/instagram01.png", 950, 1080));
    }
}
