/*
 * Shows the intro screen: a background drawable and a begin button, the bundled intro page in a
 * transparent WebView, and a sound clip taken from the expansion file. Setup runs from a global
 * layout callback that removes itself, so it happens once for each created view. The clip is
 * located through Globals.blob by file name, read from Globals.externalExpansionFile at that
 * entry's offset and length, and given to a MediaPlayer from memory. The player is kept in a field
 * so that onDestroy can release it.
 */
package com.prirovia.mindsetengine.fragments;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.classes.MSMediaDataSource;
import com.prirovia.mindsetengine.utilities.BlobFileAccess;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.io.IOException;
import java.io.RandomAccessFile;

public class IntroFragment extends BaseFragment
{
    public SlidingConstraintLayout ourLayout;
    int headerHeight;
    public boolean isStartup;

    /**
     * Created on the first layout callback and kept across view recreation, so a recreated view
     * does not start a second player. It is released in onDestroy.
     */
    MediaPlayer mediaPlayer;

    // constructor
    public IntroFragment()
    {
        TAG = Constants.introTag;
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View view = inflater.inflate( R.layout.fragment_intro, container, false );
        ourLayout = (SlidingConstraintLayout) view;

        ViewTreeObserver vto = ourLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ((ImageView)ourLayout.findViewById(R.id.bgImage)).setImageDrawable( Globals.introBackgroundDrawable );

                Button beginButton = ourLayout.findViewById(R.id.beginButton);
                // The drawable id is looked up by name at run time. getIdentifier returns 0 when
                // the package has no drawable with that name.
                beginButton.setBackgroundResource( Globals.resources.getIdentifier( "icon_intro_begin", "drawable", Globals.packageName ) );
                // The click casts Globals.activityContext to AppActivity, so that context must be
                // an AppActivity when the button is tapped.
                beginButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        ((AppActivity)Globals.activityContext).goToMainScreenFragmentFromIntro();
                    }
                });

                // Same transparent, fit-to-width WebView setup as on the instructions screen,
                // loading the intro page from the assets folder.
                WebView webView = ourLayout.findViewById(R.id.webView);
                webView.setBackgroundColor( Color.TRANSPARENT );
                webView.setBackgroundResource(android.R.color.transparent);
                webView.setLayerType( View.LAYER_TYPE_HARDWARE, null);
                webView.getSettings().setLoadWithOverviewMode( true );
                webView.getSettings().setUseWideViewPort( true );
                webView.loadUrl("file:///android_asset/html/Intro/Intro.html");

                // The null check skips all sound setup when a player already exists.
                if ( mediaPlayer == null )
                {
                    try
                    {
                        mediaPlayer = new MediaPlayer();
                        // The completion listener is empty, so nothing happens when the clip ends;
                        // the player is kept until onDestroy.
                        mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
                        {
                            @Override
                            public void onCompletion( MediaPlayer mp )
                            {
                            }
                        } );

                        String filename = "splashscreen.mp3";

                        Globals.blob.contentsOfBlobFile();
                        // The blob lookup gives the clip's offset and length inside the expansion
                        // file.
                        BlobFileAccess access = Globals.blob.getFileAccess( filename );

                        RandomAccessFile raf = null;
                        try
                        {
                            raf = new RandomAccessFile( Globals.externalExpansionFile, "r" );
                            raf.seek( access.getOffset() );
                            // The whole clip is read into one buffer sized by the entry's length,
                            // then served to the player from memory through MSMediaDataSource.
                            byte[] oneAsset = new byte[access.getLength()];
                            raf.read( oneAsset, 0, access.getLength() );

                            Utilities.deobfuscate( oneAsset );

                            MSMediaDataSource source = new MSMediaDataSource( oneAsset );
                            mediaPlayer.setDataSource( source );

                            // prepare() is synchronous, so it blocks the UI thread until the
                            // source is ready; start() follows at once.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        }
                        catch ( Exception ex )
                        {
                            // Read or playback failures are logged with the file name as the tag.
                            // The player stays allocated and is still released in onDestroy.
                            Log.e( filename, "setDataSource Exception" );
                            Log.e( filename, ex.toString() );
                        }
                        finally
                        {
                            // The file is closed whether or not the read and playback steps
                            // succeeded.
                            if ( raf != null )
                            {
                                try {
                                    raf.close();
                                } catch (IOException IOEx) {
                                    IOEx.printStackTrace();
                                }
                            }
                        }
                    }
                    catch ( Exception ex )
                    {
                        // failures setting up the intro sound are ignored
                    }
                }

                ViewTreeObserver vto = ourLayout.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older
                // releases need the deprecated name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeGlobalOnLayoutListener(this);
                } else {
                    vto.removeOnGlobalLayoutListener(this);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The intro sound, played or not, is freed when the screen goes.
        if ( mediaPlayer != null )
            mediaPlayer.release();
    }
}
