/*
 * Loads a page from a given URL into a transparent WebView. onCreateView restores the url, title
 * and type from saved state when they are there. A one-shot layout listener then picks the header
 * image, fills the footer through parseSocial for the two about types and starts the load. The
 * three other types show a progress dialog, which onPageFinished dismisses before it makes the
 * WebView visible. Links containing market.php and taps on footer buttons open outside the app
 * through ACTION_VIEW intents, and loadingResource blocks a second launch while one is being
 * started.
 */
package com.prirovia.mindsetengine.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.util.ArrayList;

/**
 * Full-screen web page. A title image is picked by WEBVIEW_TYPE, and for the two "about" types a
 * footer of up to three social buttons is shown. setUrl must run before the first layout, because
 * the layout listener reads webviewType and url. A fragment the system makes again takes them from
 * its saved state.
 */
public class WebViewFragment extends BaseFragment {
    /**
     * The type chooses the header image and whether the footer or a loading dialog appears; it is
     * stored in the Bundle as a Serializable.
     */
    public enum WEBVIEW_TYPE {
        ABOUT_OM,
        ABOUT_AUTHOR,
        MORE_APPS,
        SUBSCRIPTION_TERMS,
        COPYRIGHT
    }

    /**
     * True only while an external intent is being started; it is cleared as soon as startActivity
     * returns.
     */
    boolean loadingResource;
    public Constants.VIEW_SOURCE viewSource;
    SlidingConstraintLayout ourLayout;
    ProgressDialog progress;
    String title;
    String url;
    /**
     * socialButtons and socialUrls run in parallel: index i of each belongs to the same footer
     * slot, in the order left, center, right.
     */
    ArrayList<Button> socialButtons = new ArrayList<>();
    ArrayList<String> socialUrls = new ArrayList<>();
    WEBVIEW_TYPE webviewType;
    ConstraintLayout socialView;

    public WebViewFragment() {
        TAG = Constants.webViewTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        ourLayout = (SlidingConstraintLayout)view;
        // Restores what setUrl was given before the system made the fragment again; the keys match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null)
            setUrl(savedInstanceState.getString("title"), savedInstanceState.getString("url"), (WEBVIEW_TYPE) savedInstanceState.getSerializable("webviewType"));

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                ImageView bgImage = view.findViewById(R.id.bgImage);
                bgImage.setImageBitmap(Utilities.bitmapFromAssets("images/basic_bg_ipad.png"));

                // The footer starts hidden, and only parseSocial makes it visible.
                socialView = ourLayout.findViewById(R.id.footer);

                socialView.setVisibility(View.INVISIBLE);

                Button leftButton = ourLayout.findViewById(R.id.leftButton);
                Button centerButton = ourLayout.findViewById(R.id.centerButton);
                Button rightButton = ourLayout.findViewById(R.id.rightButton);

                // Filled before the switch below calls parseSocial, which reads buttons by slot
                // and stores URLs with set(), so the three empty placeholders must already exist.
                socialButtons.add(leftButton);
                socialButtons.add(centerButton);
                socialButtons.add(rightButton);
                for (int ix = 0; ix < 3; ix++) {
                    socialUrls.add("");
                }

                ImageView headerImage = ourLayout.findViewById(R.id.headerImage);
                Bitmap bmp = null;
                // Switching on a null webviewType throws a NullPointerException, so the type must
                // be set before the first layout.
                switch (webviewType) {
                    case ABOUT_OM:
                        bmp = Utilities.bitmapFromAssets("images/titles/aboutom_title_ipad.png");

                        parseSocial(0);
                        break;
                    case MORE_APPS: {
                        bmp = Utilities.bitmapFromAssets("images/titles/moreapps_title_ipad.png");
                        progress = ProgressDialog.show(Globals.activityContext, null, "Loading...");
                        break;
                    }
                    case SUBSCRIPTION_TERMS: {
                        bmp = Utilities.bitmapFromAssets("images/titles/subscription_terms_title_ipad.png");
                        progress = ProgressDialog.show(Globals.activityContext, null, "Loading...");
                        break;
                    }
                    case ABOUT_AUTHOR: {
                        bmp = Utilities.bitmapFromAssets("images/titles/aboutauthor_title_ipad.png");
                        parseSocial(1);
                        break;
                    }
                    case COPYRIGHT: {
                        bmp = Utilities.bitmapFromAssets("images/titles/copyright_title_ipad.png");
                        progress = ProgressDialog.show(Globals.activityContext, null, "Loading...");
                        break;
                    }
                }
                if (bmp != null) headerImage.setImageBitmap(bmp);

                view.findViewById(R.id.header).getHeight();
                final WebView webView = view.findViewById(R.id.webView);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.setBackgroundColor(Color.TRANSPARENT);
                // Kept hidden until onPageFinished, so a half-drawn page never covers the
                // background.
                webView.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        super.onPageFinished(view, url);
                        // The about types open no dialog, so progress is already null for them.
                        if (progress != null) progress.dismiss();
                        progress = null;
                        webView.setVisibility(View.VISIBLE);
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        if (loadingResource) return true;
                        // URLs containing market.php go to an outside app and the WebView does not
                        // load them; every other URL returns false and loads in place. The system
                        // calls this WebResourceRequest overload from API 24 on; older versions
                        // call the String overload below, which loads every URL in place.
                        if (request.getUrl().toString().contains("market.php")) {
                            loadingResource = true;
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(request.getUrl().toString()));
                            startActivity(i);

                            loadingResource = false;
                            return true;
                        }
                        return false;
                    }

                    public void onLoadResource(WebView view, String url){
                    }

                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        return false;
                    }
                });


                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setBackgroundResource(android.R.color.transparent);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Overview mode together with a wide viewport zooms the page out to fit the screen
                // width.
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.loadUrl(url);

                Button backButton = view.findViewById(R.id.backButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                });

                ImageView backImage = view.findViewById(R.id.backImage);
                backImage.getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);
                // Removed after the first pass, so the button and URL lists are filled only once.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }

    /**
     * Reads OMSocial for index 0 or authorSocial for index 1 as a list of key and URL pairs joined
     * by bars; any other index returns and leaves the footer hidden.
     */
    void parseSocial(int index) {
        String[] links = null;
        if (index == 0) { // about om
            // split takes a regular expression, so the bar is escaped in order to split on a
            // literal "|".
            links = Globals.OMSocial.split("\\|");
        }
        else if (index == 1) { // about author
            links = Globals.authorSocial.split("\\|");
        }
        if (links == null) return;

        socialView.setVisibility(View.VISIBLE);

        // An empty string splits into one empty element, which the odd-length rule drops, so the
        // footer then shows without any button being changed.
        ArrayList<String> arr = new ArrayList<>();
        for (int ix = 0; ix < links.length; ix++) {
            arr.add(links[ix]);
        }
        // a trailing key without a URL is dropped
        if (arr.size() % 2 == 1)
            arr.remove(arr.size() - 1);
        // pad the key/url pairs so the links land on the centered buttons
        int cnt = arr.size() / 2;
        // Worked examples. One pair [fb,u] becomes ["","",fb,u,"",""], which uses the center slot.
        // Two pairs [fb,u1,t,u2] become [fb,u1,"","",t,u2], which use left and right. The string
        // may hold at most three pairs.
        if (cnt == 1) {
            arr.add(0,"");
            arr.add(0,"");
            arr.add("");
            arr.add("");
        }
        else if (cnt == 2) {
            arr.add(2,"");
            arr.add(2,"");
        }

        Button button;
        // One slot per pair: keyIndex is the key's position, and keyIndex/2 equals ix. Each button
        // starts hidden, and an unknown key or a padding "" keeps its slot hidden.
        for (int ix = 0; ix < arr.size() / 2; ix++) {
            int keyIndex = ix * 2;
            button = socialButtons.get(ix);
            button.setVisibility(View.INVISIBLE);
            // Each of the five known keys picks a button image and stores the following element as
            // that slot's URL.
            if (arr.get(keyIndex).equals("fb")) {
                button.setVisibility(View.VISIBLE);
                button.setBackgroundResource(R.drawable.facebook_btn);
                socialUrls.set(keyIndex/2, arr.get(keyIndex + 1));
            }
            else if (arr.get(keyIndex).equals("t")) {
                button.setVisibility(View.VISIBLE);
                button.setBackgroundResource(R.drawable.twitter_btn);
                socialUrls.set(keyIndex/2, arr.get(keyIndex + 1));
            }
            else if (arr.get(keyIndex).equals("li")) {
                button.setVisibility(View.VISIBLE);
                button.setBackgroundResource(R.drawable.linkedin_btn);
                socialUrls.set(keyIndex/2, arr.get(keyIndex + 1));
            }
            else if (arr.get(keyIndex).equals("p")) {
                button.setVisibility(View.VISIBLE);
                button.setBackgroundResource(R.drawable.pinterest_btn);
                socialUrls.set(keyIndex/2, arr.get(keyIndex + 1));
            }
            else if (arr.get(keyIndex).equals("i")) {
                button.setVisibility(View.VISIBLE);
                button.setBackgroundResource(R.drawable.instagram_btn);
                socialUrls.set(keyIndex/2, arr.get(keyIndex + 1));
            }
            // Only visible buttons get a listener; keyIndex is a fresh local in each pass of the
            // loop, so each listener reads its own slot's URL when it is clicked.
            if (button.getVisibility() == View.VISIBLE) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (loadingResource) return;
                        loadingResource = true;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(socialUrls.get(keyIndex/2)));
                        startActivity(i);

                        loadingResource = false;
                    }
                });
            }
        }

    }
    /**
     * Stores the page to show; the layout listener and onSaveInstanceState read all three fields.
     */
    public void setUrl(String t,String u, WEBVIEW_TYPE type) {
        title = t;
        url = u;
        webviewType = type;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("url", url);
        // The enum is saved as a Serializable, so the type survives in the Bundle and is read back
        // by the restore in onCreateView.
        outState.putSerializable("webviewType", webviewType);
    }

}
