/*
 * Builds the settings screen after its first layout pass, because its text sizes come from
 * measured row heights. On that pass it fills the row lists and routes every row button through
 * one click listener that dispatches on the view's tag. It also binds the on/off control to the
 * continuous-run preference and binds the seek bar to the music volume listener. The review row
 * starts a MarketThread, which uses the static helpers to encode the device ID, read a reply over
 * HTTP and check it against an MD5. It then opens a browser or an intent built from the reply, and
 * posts to a Handler that closes the progress dialog and shows a failure alert when nothing was
 * launched.
 */
package com.prirovia.mindsetengine.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.customviews.SegmentControl;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Receives its own segment control's clicks through a weak reference set during layout; rows
 * dimmed on click are restored in onHiddenChanged.
 */
public class SettingsFragment extends BaseFragment implements SegmentControl.SegmentControlListener
//****************************************************************************************************************
{
    ArrayList<ConstraintLayout> cells = new ArrayList<ConstraintLayout>();
    /**
     * Every entry gets the same pixel size and color. The about-artist label is added only when
     * that row is shown.
     */
    ArrayList<TextView> textViews = new ArrayList<TextView>();
    /**
     * Each button here gets the shared tag-dispatching listener. The about-artist button is left
     * out when that row is hidden.
     */
    ArrayList<Button> buttons = new ArrayList<Button>();
    SegmentControl segmentControl;
    MusicVolumeListener musicVolumeListener;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so progress changes that
     * don't come from a drag never reach the volume listener.
     */
    boolean fingerDown;
    SeekBar seekBar;

    /**
     * Volumes are read and written as seek bar progress divided by 500, so the bar's range of 0 to
     * 500 maps to 0.0 to 1.0.
     */
    public interface MusicVolumeListener
    {
        void onVolumeChanged(float volume);
        float getVolume();
    }

    public SettingsFragment()
    //----------------------
    {
        TAG = Constants.settingsTag;
    }

    @Override
    public void segmentControlClicked(SegmentControl sc, SegmentControl.SEGMENTCONTROLSTATE state)
    //-----------------------------------------------------------------------------------------------------
    {
        // RIGHT is the segment labelled "Off" and stores false; LEFT is "On" and stores true. This
        // matches how the state is restored during layout.
        if( sc == segmentControl ) {
            if( state == SegmentControl.SEGMENTCONTROLSTATE.RIGHT ) {
                UserDefaults.INSTANCE.setRunContinuous(false);
            }
            else {
                UserDefaults.INSTANCE.setRunContinuous(true);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    //-----------------------------------------
    {
        // When the fragment is shown again after returning from a screen it opened, every row
        // dimmed to 0.35 by the click handler goes back to full opacity.
        if( hidden == false ) {
            if( cells != null ) {
                for( ConstraintLayout cl : cells ) {
                    cl.setAlpha(1);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    //---------------------------------------------------------------------------------------------------------------
    {
        final View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The control gets a weak reference, so it does not by itself keep the fragment reachable.
        final WeakReference<SegmentControl.SegmentControlListener> fragmentRef = new WeakReference<>(this);

        // getVolume is called on this during layout, so the global audio queue must be set before
        // then.
        musicVolumeListener = Globals.audioQueue;

        // Inside the anonymous listeners `this` is the listener, so this captured reference is
        // what gets passed to the navigation calls.
        final SettingsFragment fragment = this;

        // Setup waits for a global layout because getHeight returns 0 before layout, which would
        // make every derived text size 0. The listener removes itself at the end, so it runs once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ((ImageView) view.findViewById(R.id.bgImage)).setImageBitmap( Utilities.bitmapFromAssets( "images/basic_bg_ipad.png" ) );
                        ((ImageView) view.findViewById(R.id.headerImage)).setImageBitmap( Utilities.bitmapFromAssets( "images/titles/settings_title_ipad.png" ) );

                        // The order of these adds is what the click handler's cells.get indices
                        // rely on.
                        cells.add(view.findViewById(R.id.reminderView));
                        cells.add(view.findViewById(R.id.instructionsView));
                        cells.add(view.findViewById(R.id.reviewView));
                        cells.add(view.findViewById(R.id.supportView));
                        cells.add(view.findViewById(R.id.appSpecificView));
                        cells.add(view.findViewById(R.id.aboutArtistView));
                        cells.add(view.findViewById(R.id.aboutOMView));
                        cells.add(view.findViewById(R.id.playbackView));
                        cells.add(view.findViewById(R.id.copyrightView));

                        for( ConstraintLayout cl : cells ) {
                            // 0x44FFFFFF is white at alpha 0x44 (68 of 255), a translucent wash
                            // over the background image.
                            cl.setBackgroundColor(0x44FFFFFF);
                        }

                        view.findViewById(R.id.volumeView).setBackgroundColor(0x44FFFFFF);

                        textViews.add(view.findViewById(R.id.reminderText));
                        textViews.add(view.findViewById(R.id.instructionsText));
                        textViews.add(view.findViewById(R.id.reviewText));
                        textViews.add(view.findViewById(R.id.supportText));
                        textViews.add(view.findViewById(R.id.playbackText));
                        textViews.add(view.findViewById(R.id.appSpecificText));
                        textViews.add(view.findViewById(R.id.copyrightText));

                        // When the about-artist row is hidden its cell still stays in cells, so
                        // index 5 and the indices after it don't shift. Only its label and button
                        // are left out.
                        if( Globals.showAboutAuthor == true ) {
                            TextView tv = view.findViewById(R.id.aboutArtistText);
                            tv.setText(Globals.aboutAuthorHeader);
                            textViews.add(tv);
                        }
                        else {
                            view.findViewById(R.id.aboutArtistView).setVisibility(View.GONE);
                        }
                        TextView tv = view.findViewById(R.id.aboutOMText);
                        tv.setText(Globals.aboutLabelText);
                        textViews.add(tv);

                        // With no app-specific text the whole row is hidden. Its label is still in
                        // textViews, so it gets sized anyway.
                        if( Globals.appSpecificText != null ) {
                            tv = view.findViewById(R.id.appSpecificText);
                            tv.setText(Globals.appSpecificText);
                        }
                        else {
                            view.findViewById(R.id.appSpecificView).setVisibility(View.GONE);
                        }

                        // Text size is 35% of the reminder row's pixel height; for example, a 120
                        // px row gives 42 px text on every label.
                        int height = view.findViewById(R.id.reminderView).getHeight();
                        float textSize = height * 0.35f;

                        for( TextView t : textViews ) {
                            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            t.setTextColor(Globals.settingsTextColor);
                        }
                        int header_height = view.findViewById(R.id.header).getHeight();
                        // The version label uses 30% of the header height; for example, a 200 px
                        // header gives 60 px text.
                        float version_text_size = header_height * 0.3f;
                        tv = view.findViewById(R.id.versionText);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, version_text_size);
                        // If the package info lookup fails, the label keeps its layout text, but
                        // it is still colored below.
                        try {
                            String versionName = Globals.activityContext.getPackageManager()
                                    .getPackageInfo(Globals.activityContext.getPackageName(), 0).versionName;

                            tv.setText("v  " + versionName);
                        }
                        catch ( Exception e ) {
                            // nothing
                        }
                        tv.setTextColor(Globals.settingsTextColor);
                        tv = view.findViewById(R.id.musicVolumeText);
                        tv.setTextColor(Globals.settingsTextColor);

                        buttons.add( view.findViewById(R.id.reminderButton) );
                        buttons.add( view.findViewById(R.id.instructionsButton) );
                        buttons.add( view.findViewById(R.id.reviewButton) );
                        buttons.add( view.findViewById(R.id.supportButton) );
                        buttons.add( view.findViewById(R.id.appSpecificButton) );
                        buttons.add( view.findViewById(R.id.copyrightButton) );
                        if( Globals.showAboutAuthor == true ) {
                            buttons.add(view.findViewById(R.id.aboutArtistButton));
                        }
                        buttons.add( view.findViewById(R.id.aboutOMButton) );

                        segmentControl = view.findViewById(R.id.onOffSegment);
                        // The colors are passed as ARGB hex strings.
                        segmentControl.setBackgroundColors("#ff00ff00", "#ffa5a5a5", "#ffff0000", "#ffa5a5a5", "#ff000000" );
                        segmentControl.setTextValues("On", "Off");
                        segmentControl.setTextColors("#ff000000", "#ffffffff");

                        boolean b = UserDefaults.INSTANCE.getRunContinuous();

                        // Stored true shows LEFT ("On") and false shows RIGHT ("Off"), the reverse
                        // of the mapping in segmentControlClicked.
                        segmentControl.setState(b == true ? SegmentControl.SEGMENTCONTROLSTATE.LEFT : SegmentControl.SEGMENTCONTROLSTATE.RIGHT);

                        segmentControl.setSegmentControlListener( fragmentRef );

                        // One listener serves every row button and picks an action by the clicked
                        // view's string tag. A button with no tag, or a tag not listed here, does
                        // nothing.
                        View.OnClickListener buttonClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String tag = (String) view.getTag();

                                if( tag != null ) {
                                    if( tag.equals("reminder") ) {
                                        // Blocked only when the bypass constant is off, the
                                        // day-rollover flag is set and there is no subscription;
                                        // if any of these differs, navigation goes ahead.
                                        if (Constants.reminderBypass == false && Globals.freeMessagesDayRollover == true && UserDefaults.INSTANCE.getHasSubscription() == false ) {
                                                    Utilities.displaySimpleAlert("No Subscription", "You must subscribe to access this feature.", getContext());
                                        }
                                        else {
                                            ((AppActivity) Globals.activityContext).goToDailyReminderFragment(fragment);
                                            // The row is dimmed as feedback for the screen just
                                            // opened; onHiddenChanged restores it when this
                                            // fragment is shown again.
                                            cells.get(0).setAlpha(0.35f);
                                        }
                                    }
                                    else if( tag.equals("review") ) {

                                        // The dialog is handed to the thread, whose Handler
                                        // dismisses it. Any exception while showing it or starting
                                        // the thread is dropped, so the tap then has no visible
                                        // effect.
                                        try {
                                            ProgressDialog dialog = ProgressDialog.show(Globals.activityContext, "Acme Studio", "Connecting...");
                                            MarketThread marketThread = new MarketThread();
                                            marketThread.marketProgressDialog = dialog;
                                            marketThread.product = Globals.projectName;
                                            // The numeric value is sent unchanged as the `as`
                                            // query parameter.
                                            marketThread.trackingID = 2;
                                            marketThread.start();
                                        } catch (Exception e) {
                                            // nothing
                                        }
                                    }
                                    else if( tag.equals("support") ) {
                                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.supportUrl));
                                        startActivity(browser);
                                    }
                                    else if( tag.equals("instructions") ) {
                                        ((AppActivity) Globals.activityContext).goToInstructionsFragment(fragment);
                                        Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                        cells.get(1).setAlpha(0.35f);
                                    } else if (tag.equals("aboutOM")) {
                                        ((AppActivity) Globals.activityContext).goToWebViewFragment(fragment, "Acme Studio", "file:///android_asset/html/About OM/AboutOM.html", Constants.VIEW_SOURCE.SETTINGS, WebViewFragment.WEBVIEW_TYPE.ABOUT_OM);
                                        Globals.whichWebview = Constants.WEBVIEW_ARTIST;
                                        cells.get(6).setAlpha(0.35f);
                                    } else if (tag.equals("aboutArtist")) {
                                        ((AppActivity) Globals.activityContext).goToWebViewFragment(fragment, Globals.aboutAuthorHeader, "file:///android_asset/html/About Author/AboutAuthor.html", Constants.VIEW_SOURCE.SETTINGS, WebViewFragment.WEBVIEW_TYPE.ABOUT_AUTHOR);
                                        Globals.whichWebview = Constants.WEBVIEW_OM;
                                        cells.get(5).setAlpha(0.35f);
                                    } else if (tag.equals("copyright")) {
                                        ((AppActivity) Globals.activityContext).goToWebViewFragment(fragment, "Copyright", "file:///android_asset/html/Copyright/Copyright.html", Constants.VIEW_SOURCE.SETTINGS, WebViewFragment.WEBVIEW_TYPE.COPYRIGHT);
                                        Globals.whichWebview = Constants.WEBVIEW_COPYRIGHT;
                                        cells.get(8).setAlpha(0.35f);
                                    } else if (tag.equals("appSpecific")) {

                                        // This branch acts only for a package name containing the
                                        // given text. It opens one of two pages, and the first is
                                        // chosen when the rollover flag is set and there is no
                                        // subscription; other packages do nothing.
                                        if( Globals.applicationContext.getPackageName().contains("msomspirituallifecoaching")  ) {
                                            if( Globals.freeMessagesDayRollover == true && UserDefaults.INSTANCE.getHasSubscription() == false ) {
                                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example/spiritual-feast-day-3"));
                                                startActivity(browser);
                                            }
                                            else {
                                                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example/spiritual-feast-subscribers"));
                                                startActivity(browser);
                                            }
                                        }
                                    }
                                }
                            }
                        };

                        for( Button button : buttons ) {
                            button.setOnClickListener(buttonClickListener);
                        }

                        seekBar = view.findViewById(R.id.seekBar);

                        // The cast requires the progress drawable to be a LayerDrawable with at
                        // least two layers. Layer 0 is tinted as the track and layer 1 as the
                        // filled part; SRC_IN keeps each layer's shape and replaces its color.
                        LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
                        layerDrawable.getNumberOfLayers();
                        Drawable d = layerDrawable.getDrawable(0);
                        d.setColorFilter(Globals.musicVolumeBackgroundColor, PorterDuff.Mode.SRC_IN);
                        d = layerDrawable.getDrawable(1);
                        d.setColorFilter(Globals.musicVolumeProgressColor, PorterDuff.Mode.SRC_IN);

                        // 500 steps give the volume a resolution of 0.002.
                        seekBar.setMax(500);

                        // A current volume of 0.6 restores the bar to progress 300. The change
                        // listener is attached afterwards, so this call never reports back.
                        int progress = (int) (musicVolumeListener.getVolume() * 500);
                        seekBar.setProgress(progress);

                        Drawable thumb = seekBar.getThumb();
                        thumb.setColorFilter(Globals.musicVolumeThumbColor, PorterDuff.Mode.MULTIPLY);

                        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                                if (fingerDown) {
                                    // While dragging, progress 250 sends volume 0.5.
                                    musicVolumeListener.onVolumeChanged( seekBar.getProgress() / 500.0f );
                                }

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                fingerDown = true;
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // On release the final position is always sent, even for a touch
                                // that never moved, before the flag is cleared.
                                musicVolumeListener.onVolumeChanged( seekBar.getProgress() / 500.0f );
                                fingerDown = false;
                            }
                        } );

                        view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Back removes this fragment by popping the fragment back stack.
                                getFragmentManager().popBackStack();
                            }
                        });

                        ((ImageView) view.findViewById(R.id.backImage)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);

                        ((ImageView) view.findViewById(R.id.arrow1)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        ((ImageView) view.findViewById(R.id.arrow1)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        ((ImageView) view.findViewById(R.id.arrow1)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        ((ImageView) view.findViewById(R.id.arrow1)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        ((ImageView) view.findViewById(R.id.arrow1)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                        ((ImageView) view.findViewById(R.id.arrow1)).getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);

                        // Without this removal, each later layout pass would add the same views to
                        // the lists again and stack duplicate listeners.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        return( view );
    }

    /**
     * Turns the UTF-8 bytes into two letters per byte: each byte is XORed with a key that starts
     * at 169 and rises by one per byte. The high nibble then becomes character 103 plus that
     * nibble, and the low nibble becomes 117 minus it. For example, 'A' (0x41) XOR 0xA9 gives
     * 0xE8, which becomes "um". The result is empty if the encoding is unavailable.
     */
    static String Obfuscate(String inString)
    //--------------------------------------
    {
        String use_string = "";
        byte use_array[];


        try {
            use_array = inString.getBytes("UTF-8");

            int i, j;
            int k = 169;

            for (i = 0; i < use_array.length; i++) {
                j = use_array[i];
                // Java bytes are signed, so this shifts values to 0..255 before the XOR and the
                // nibble split.
                if (j < 0) {
                    j += 256;
                }
                int r = k;
                k++;
                j ^= r;

                // The high nibble gives 'g'..'v' and the low nibble 'u' down to 'f', so every
                // output character is a lowercase letter.
                use_string += String.format("%c%c", (103 + (j >> 4)), (117 - (j & 0xf)));
            }

        } catch (UnsupportedEncodingException e) { }

        return (use_string);
    }

    /**
     * getBytes() with no argument uses the platform default charset, so non-ASCII input hashes as
     * that charset encodes it.
     */
    static String Md5(String inString)
    //--------------------------------
    {
        byte[] mdbytes = null;

        mdbytes = inString.getBytes();

        return( Md5Bytes( mdbytes ) );
    }

    /**
     * Returns the digest as lowercase hex, 32 characters for MD5, or an empty string if the
     * algorithm is unavailable.
     */
    static String Md5Bytes(byte[] inBytes)
    //------------------------------------
    {
        MessageDigest md = null;
        StringBuffer md5sig=new StringBuffer();
        String use_string = "";

        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(inBytes);
            byte[] md5digest = md.digest();

            for( int i = 0; i < md5digest.length; i++ ) {
                int x = (int)md5digest[i] & 0xff;
                String s = Integer.toHexString(x);
                // Integer.toHexString drops leading zeros, so a byte like 0x0a would give "a".
                // Padding keeps two characters per byte.
                if( s.length() == 1 ) {
                    s = "0" + s;
                }
                md5sig.append(s);
            }
            use_string = md5sig.toString();
        }
        catch( NoSuchAlgorithmException e ) { }

        return( use_string );
    }

    /**
     * Same approach as Md5, giving a 40-character lowercase hex SHA-1 digest.
     */
    static String SHA1(String inString)
    //---------------------------------
    {
        byte[] mdbytes = null;

        mdbytes = inString.getBytes();

        return( SHA1Bytes( mdbytes ) );
    }

    static String SHA1Bytes(byte[] inBytes)
    //-------------------------------------
    {
        MessageDigest md = null;
        StringBuffer md5sig=new StringBuffer();
        String use_string = "";

        try {
            md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(inBytes);
            byte[] md5digest = md.digest();

            for( int i = 0; i < md5digest.length; i++ ) {
                int x = (int)md5digest[i] & 0xff;
                String s = Integer.toHexString(x);
                if( s.length() == 1 ) {
                    s = "0" + s;
                }
                md5sig.append(s);
            }
            use_string = md5sig.toString();
        }
        catch( NoSuchAlgorithmException e ) { }

        return( use_string );
    }

    static String GetDeviceID()
    //-------------------------
    {
        // Reads the platform ANDROID_ID through the activity's content resolver.
        return( Settings.Secure.getString(Globals.activityContext.getContentResolver(), Settings.Secure.ANDROID_ID) );
    }

    /**
     * Reads the whole response body in 1024-byte chunks, with a 10 s connect timeout. It returns
     * null on any IOException or when reading took over 15 s, and otherwise returns the bytes
     * collected.
     */
    static byte[] ReadFromConnection(URL inURL)
    //-----------------------------------------
    {
        byte buf[] = null;
        byte tempBuffer[];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytes_read = 0;

        try {
            URLConnection conn = inURL.openConnection();

            conn.setConnectTimeout( 10000 );

            InputStream in = conn.getInputStream();

            tempBuffer = new byte[1024];

            long starttime = System.currentTimeMillis();
            long elapsed = 0;

            // elapsed time is only measured after a chunk was written
            while (true) {
                bytes_read = in.read( tempBuffer, 0, 1024 );

                // The time check runs before writing, so once 15 s have passed the next chunk read
                // is discarded and the loop ends.
                if( bytes_read <= 0 || elapsed >= 15000 ) {
                    break;
                }
                baos.write(tempBuffer, 0, bytes_read);
                elapsed = System.currentTimeMillis() - starttime;
            }

            // When the time limit was exceeded the partial body is thrown away; otherwise the
            // stream is closed and the collected bytes are returned.
            if( elapsed > 15000 ) {
                buf = null;
            }
            else {
                in.close();

                buf = baos.toByteArray();
            }
        }
        catch( IOException e ) {
            buf = null;
        }

        return( buf );
    }

    /**
     * Must run on the UI thread; MarketThread's Handler calls it there. The OK button only closes
     * the alert.
     */
    static void ShowFailureDialog()
    //-----------------------------
    {
        AlertDialog alertDialog = new AlertDialog.Builder(Globals.activityContext).create();
        alertDialog.setTitle("Connection Error");
        alertDialog.setMessage("Unable to Connect to Market");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();
    }

    @Override
    public void onDestroy()
    //---------------------
    {
        super.onDestroy();
    }

    /**
     * The dialog, product and tracking ID must be set before start(). success is written on the
     * worker thread and read in handleMessage after the message is posted.
     */
    static class MarketThread extends Thread
    //---------------------------------------
    {
        ProgressDialog marketProgressDialog;
        String product;
        long trackingID;
        boolean success = false;

        /**
         * The no-argument Handler binds to the looper of the thread that builds the MarketThread,
         * which is the UI thread in the click handler. That is why handleMessage may touch
         * dialogs.
         */
        private Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {
                marketProgressDialog.dismiss();
                marketProgressDialog = null;

                // success stays false on a network failure, a malformed reply, a hash mismatch or
                // any exception, and each of these shows the alert.
                if( success == false ) {
                    SettingsFragment.ShowFailureDialog();
                }
            }
        };

        public void run()
        //---------------
        {
            URL url;
            byte buf[];
            String response;

            try {
                // The query carries the product name, tracking ID, store and the encoded device
                // ID.
                url = new URL( String.format("https://market.example/android/market2.php?p=%s&as=%d&st=%s&do=%s", product, trackingID, Globals.store, SettingsFragment.Obfuscate( SettingsFragment.GetDeviceID() ) ) );
                buf = SettingsFragment.ReadFromConnection( url );

                if( buf != null ) {
                    response = new String(buf, "UTF-8");

                    // The reply is expected to be "payload{$$$}hash". Any other number of parts is
                    // ignored and counts as a failure.
                    String comps[] = response.split("\\{\\$\\$\\$\\}");

                    if( comps.length == 2 ) {
                        String uri = comps[0];
                        String md5 = comps[1];

                        // The payload is accepted only when the hash equals the MD5 hex of "bla"
                        // followed by the payload.
                        if( md5.equals( SettingsFragment.Md5( "bla" + uri ) ) ) {

                            // A payload starting with "uri:" has the prefix stripped and is opened
                            // as an ACTION_VIEW URI.
                            if( uri.indexOf( "uri:" ) == 0 ) {
                                uri = uri.substring(4);
                                Intent browser = new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) );
                                Globals.activityContext.startActivity(browser);
                            }
                            else {
                                // Otherwise the payload is "action{$$}key{$}value{$$}…". For
                                // example, "X{$$}a{$}b" starts action X with the string extra
                                // a="b". An item without "{$}" throws, which lands in the catch
                                // and counts as a failure.
                                String comps2[] = uri.split("\\{\\$\\$\\}");

                                Intent intent = new Intent( comps2[0] );

                                for( int i = 1 ; i < comps2.length ; i++ ) {
                                    String comps3[] = comps2[i].split("\\{\\$\\}");
                                    intent.putExtra( comps3[0], comps3[1] );
                                }

                                Globals.activityContext.startActivity(intent);
                            }
                            // Set only after an activity start returned without throwing.
                            success = true;
                        }
                    }
                }
            }
            catch( Exception e ) {
            }

            // Sent after the try/catch so the progress dialog is dismissed whatever the outcome.
            handler.sendEmptyMessage(0);
        }
    }
}
