/*
 * Builds a yearly-only subscription offer with a free-trial line, as a custom ConstraintLayout
 * inflated from R.layout.subscription_gate_yearly. As in SubscriptionGate, the Context constructor
 * defers all wiring to a one-shot global layout listener. That listener sizes text from the
 * measured height, shows the yearly price from BillingManager.INSTANCE, makes the start text
 * launch the yearly purchase flow, and loads Globals.subscriptionInfoUrl into a WebView that stays
 * hidden until it finishes. The progress field holds the loading dialog; the cancel icon, the
 * close text and onPageFinished each dismiss and clear it, and the two close controls then notify
 * CancelButtonListener.
 */
package com.prirovia.mindsetengine.subscription;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;

import java.text.NumberFormat;
import java.util.Locale;

public class SubscriptionGate_Yearly extends ConstraintLayout {

    /**
     * Pixel height of gateLayout from the first layout pass; it is the base for all text sizes
     * below.
     */
    int layoutHeight;
    /**
     * Loading dialog; every path that closes it sets it to null so the others skip it.
     */
    ProgressDialog progress;
    /**
     * Read by shouldOverrideUrlLoading(WebView, WebResourceRequest); while true, navigations the
     * page requests are blocked.
     */
    boolean loadingResource;

    public interface CancelButtonListener {
        void cancelPressed();
    }

    CancelButtonListener cancelButtonListener;

    public void setCancelButtonListener(CancelButtonListener listener) {
        cancelButtonListener = listener;
    }

    /**
     * Only this constructor inflates and wires the view; the XML constructors only call super.
     */
    public SubscriptionGate_Yearly(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subscription_gate_yearly, this, true);

        final ConstraintLayout layout = findViewById(R.id.gateLayout);
        layout.setBackgroundColor(Globals.gateBackgroundColor);

        final SubscriptionGate_Yearly sg = this;

        // Wiring waits for layout because layout.getHeight() is 0 before the first pass.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                progress = ProgressDialog.show(getContext(), null, "Getting subscription info...");

                // Only the first measured height is kept.
                if(layoutHeight == 0) {
                    layoutHeight = layout.getHeight();
                }

                TextView tryText = findViewById(R.id.tryText);
                // With a 1000 px layout this gives 38 px for the trial text, 32 px for the start
                // text and 30 px for the price line.
                tryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.038f));

                TextView yearlyText = findViewById(R.id.yearlyText);
                yearlyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.032f));
                yearlyText.setText(Globals.startSubscriptionText);
                yearlyText.setTextColor(Globals.startSubscriptionTextColor);
                // Tapping the start text launches the purchase of Globals.yearlyIAB; the outcome
                // is not watched here.
                yearlyText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        BillingManager.INSTANCE.launchPurchaseFlow(Globals.yearlyIAB);
                    }
                });

                TextView yearlyPrice = findViewById(R.id.purchaseYearlyPrice);
                yearlyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.03f));

                // A missing price leaves the placeholder. Any exception, such as a price string
                // the default-locale currency format cannot parse, is swallowed and leaves the
                // layout's own text.
                try {
                    String priceText = "Price not available";
                    if (BillingManager.INSTANCE.getYearlySkuDetails().getPrice() != null) {
                        NumberFormat currencyformat = NumberFormat.getCurrencyInstance(Locale.getDefault());
                        currencyformat.setMinimumFractionDigits(2);
                        // The price is parsed and formatted again so it shows in the default
                        // currency format; a parsed 29.99 becomes that amount followed by " per
                        // year after FREE 7-day trial".
                        final double calculatedPrice = currencyformat.parse(BillingManager.INSTANCE.getYearlySkuDetails().getPrice()).doubleValue();
                        priceText = NumberFormat.getCurrencyInstance().format(calculatedPrice) + " per year after FREE 7-day trial";
                    }
                    yearlyPrice.setText(priceText);
                } catch(Exception e) {
                }

                ImageView cancel = findViewById(R.id.cancel);
                cancel.getDrawable().setColorFilter(Globals.gateCancelTintColor
                        , PorterDuff.Mode.SRC_ATOP);
                cancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Both close controls dismiss the dialog first, so it does not outlive the
                        // gate, and then notify the host.
                        if(progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        if(cancelButtonListener!=null) {
                            cancelButtonListener.cancelPressed();
                        }
                    }
                });

                TextView closeText = findViewById(R.id.continueText);
                closeText.setText(Globals.gateCloseText);
                closeText.setBackgroundColor(Globals.gateCloseBackgroundColor);
                closeText.setTextColor(Globals.gateCloseTextColor);
                closeText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if(progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        if(cancelButtonListener!=null) {
                            cancelButtonListener.cancelPressed();
                        }
                    }
                });

                final WebView webView = findViewById(R.id.webview);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setBackgroundColor(Color.TRANSPARENT);

                // Hide webView until it loads
                webView.setVisibility(INVISIBLE);

                // Reveals the page and drops the dialog when the main page finishes loading.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        if(progress != null){
                            progress.dismiss();
                        }
                        progress = null;

                        // Show webview!
                        webView.setVisibility(VISIBLE);
                    }

                    /**
                     * Returns whether to override loading of specific urls.
                     *
                     * @param view The WebView that is initiating the callback.
                     * @param url The url to be loaded.
                     * @return Always false, the WebView loads the url itself
                     */
                    @Override
                    public boolean shouldOverrideUrlLoading (WebView view, String url){
                        return false;
                    }

                    /**
                     * Returns whether to override loading of specific urls.
                     *
                     * @param view    The WebView that is initiating the callback.
                     * @param request Object containing the details of the request
                     * @return True while a resource is being loaded, false otherwise
                     */
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        if (loadingResource) {
                            return true;
                        }

                        return false;
                    }

                    /**
                     * Notify the host application that a resource will be loaded from the network.
                     *
                     * @param view   The WebView that is initiating the callback.
                     * @param url   the url of the resource being loaded.
                     */
                    @Override
                    public void onLoadResource (WebView view, String url) {

                    }
                });

                // Make web view transparent
                webView.setBackgroundColor(Color.TRANSPARENT);
                // Overview mode together with a wide viewport lets the page lay out at its own
                // viewport width and start zoomed out to fit.
                webView.setBackgroundResource(android.R.color.transparent);
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                webView.loadUrl(Globals.subscriptionInfoUrl);

                // Unregistering makes this a one-time setup; otherwise each layout pass would show
                // another dialog and reload the page.
                sg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * XML path: builds no content and registers no layout listener.
     */
    public SubscriptionGate_Yearly(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {

        }
    }

    public SubscriptionGate_Yearly(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
