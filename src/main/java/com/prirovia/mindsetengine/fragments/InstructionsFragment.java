/*
 * Shows the instructions screen: a background image loaded from assets, the bundled instructions
 * page in a transparent WebView, and a back button. Setup runs from a global layout callback that
 * removes itself at the end, so it happens once for each created view.
 */
package com.prirovia.mindsetengine.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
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
import com.prirovia.mindsetengine.utilities.Utilities;

public class InstructionsFragment extends BaseFragment
{
    // constructor
    public InstructionsFragment()
    {
        TAG = Constants.instructionsTag;
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View view = inflater.inflate( R.layout.fragment_instructions, container, false );
        final SlidingConstraintLayout ourLayout = (SlidingConstraintLayout) view;

        ViewTreeObserver vto = ourLayout.getViewTreeObserver();
        // The callback waits for the first layout pass, so views and sizes are available when it
        // runs.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                ImageView imageView = ourLayout.findViewById(R.id.bgImage);
                Bitmap bitmap = Utilities.bitmapFromAssets( "images/instructions/instructions_bg_ipad.png" );
                imageView.setImageBitmap( bitmap );

                float headerHeight = ourLayout.findViewById( R.id.header ).getHeight();


                WebView webView = ourLayout.findViewById(R.id.webView);
                // Both the colour and the background resource are set to transparent, so the
                // background image shows through the page.
                webView.setBackgroundColor( Color.TRANSPARENT );
                webView.setBackgroundResource(android.R.color.transparent);
                // A hardware layer draws the WebView into an off-screen GPU texture.
                webView.setLayerType( View.LAYER_TYPE_HARDWARE, null);
                // Overview mode together with a wide viewport zooms the page out so that its full
                // width fits the view.
                webView.getSettings().setLoadWithOverviewMode( true );
                webView.getSettings().setUseWideViewPort( true );
                webView.loadUrl("file:///android_asset/html/Instructions/Instructions.html");

                Button backButton = ourLayout.findViewById(R.id.backButton);
                backButton.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        // Returns to the previous screen on the fragment back stack.
                        getFragmentManager().popBackStack();
                    }
                });
                ImageView backImage = ourLayout.findViewById( R.id.backImage);
                // Tints the opaque pixels of the back arrow with the shared back-button colour.
                backImage.getDrawable().setColorFilter( Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP );


                ViewTreeObserver obs = ourLayout.getViewTreeObserver();

                // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), so older
                // releases need the deprecated name. Removing the listener keeps later layout
                // passes from loading the page again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

        return view;
    }
}
