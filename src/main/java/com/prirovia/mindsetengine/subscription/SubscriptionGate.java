/*
 * Builds a full-screen subscription offer as a custom ConstraintLayout. The Context constructor
 * inflates R.layout.subscription_gate and registers a one-shot global layout listener, which does
 * all the wiring once the view has a real height. That listener sizes texts in proportion to the
 * measured height, fills prices from BillingManager.INSTANCE, hooks the monthly and yearly buttons
 * to its purchase flow, and loads Globals.subscriptionInfoUrl into a hidden WebView. A
 * ProgressDialog held in the progress field is shown at the start and dismissed when the page
 * finishes or when the close text is tapped, and the host learns of a cancel only through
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.text.NumberFormat;
import java.util.Locale;

public class SubscriptionGate extends ConstraintLayout {

    /**
     * Height of gateLayout in pixels, captured on the first layout pass and used as the base for
     * every text size; 0 means not yet measured.
     */
    int layoutHeight;
    /**
     * Loading dialog shared by the layout listener, the close text and the WebView client; each
     * closer dismisses it and sets it to null so a later closer skips it.
     */
    ProgressDialog progress;
    /**
     * Read by shouldOverrideUrlLoading(WebView, WebResourceRequest); while true, navigations the
     * page requests are blocked.
     */
    boolean loadingResource;

    /**
     * Callback the host implements to hide or remove the gate; nothing in this class detaches
     * itself on cancel.
     */
    public interface CancelButtonListener {
        void cancelPressed();
    }

    CancelButtonListener cancelButtonListener;

    /**
     * Replaces any earlier listener; null is allowed because every caller checks for null before
     * calling it.
     */
    public void setCancelButtonListener(CancelButtonListener listener) {
        cancelButtonListener = listener;
    }

    /**
     * Only this constructor inflates and wires the gate, while the XML constructors below just
     * call super. Inflating with attachToRoot true puts the layout's views under this view, so
     * findViewById on this finds them.
     */
    public SubscriptionGate(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subscription_gate, this, true);

        final ConstraintLayout layout = findViewById(R.id.gateLayout);
        layout.setBackgroundColor(Globals.gateBackgroundColor);

        final SubscriptionGate sg = this;

        // Views have no size inside the constructor, so the wiring waits for the first global
        // layout, when layout.getHeight() returns a real value.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Shown first so the user sees progress while prices and the page load; it stays
                // up until onPageFinished or the close text dismisses it.
                progress = ProgressDialog.show(getContext(), null, "Getting subscription info...");

                // Keeps only the first measured height, so every text size uses the same base.
                if(layoutHeight == 0) {
                    layoutHeight = layout.getHeight();
                }

                ImageView monthlyButtonView = findViewById(R.id.purchaseMonthlyView);
                monthlyButtonView.setImageBitmap(Utilities.bitmapFromAssets("images/subscribe/subscribe_gate_button_month_ipad.png"));

                ImageView yearlyButtonView = findViewById(R.id.purchaseYearlyView);
                yearlyButtonView.setImageBitmap(Utilities.bitmapFromAssets("images/subscribe/subscribe_gate_button_year_ipad.png"));

                // Each purchase button starts the BillingManager flow for its product id from
                // Globals; this view does not observe the outcome.
                Button monthlyButton = findViewById(R.id.purchaseMonthlyButton);
                monthlyButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        BillingManager.INSTANCE.launchPurchaseFlow(Globals.monthlyIAB);
                    }
                });

                Button yearlyButton = findViewById(R.id.purchaseYearlyButton);
                yearlyButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        BillingManager.INSTANCE.launchPurchaseFlow(Globals.yearlyIAB);
                    }
                });

                TextView closeText = findViewById(R.id.continueText);
                closeText.setTextColor(Globals.gateCloseTextColor);
                // Subscribers keep the layout's own text
                if (!BillingManager.INSTANCE.getHasSubscription()) {
                    closeText.setText(Globals.gateCloseText);
                }
                closeText.setBackgroundColor(Globals.gateCloseBackgroundColor);
                closeText.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The null check matters because onPageFinished may already have dismissed
                        // and cleared the dialog.
                        if(progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        if(cancelButtonListener!=null) {
                            cancelButtonListener.cancelPressed();
                        }
                    }
                });

                // Text for the monthly item
                TextView monthlyPrice = findViewById(R.id.purchaseMonthlyPrice);
                // Sizes are fractions of layoutHeight in pixels, truncated to int: with a 1000 px
                // layout the price is 45 px, the month label 32 px and the billing note 30 px.
                monthlyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.045f));
                monthlyPrice.setTextColor(Globals.gateTextColor);
                String priceText = "Price not available";
                // With no monthly price the placeholder stays; otherwise the store's price string
                // is shown unchanged after "Only ".
                if (BillingManager.INSTANCE.getMonthlySkuDetails().getPrice() != null) {
                    priceText = "Only " + BillingManager.INSTANCE.getMonthlySkuDetails().getPrice();
                }
                monthlyPrice.setText(priceText);

                TextView aMonthLabel = findViewById(R.id.aMonth);
                aMonthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.032f));
                aMonthLabel.setTextColor(Globals.gateTextColor);

                TextView billedMonthlyLabel = findViewById(R.id.billedMonthly);
                billedMonthlyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.03f));
                billedMonthlyLabel.setTextColor(Globals.gateTextColor);

                // Text for the yearly item
                TextView yearlyPrice = findViewById(R.id.purchaseYearlyPrice);
                yearlyPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.045f));
                yearlyPrice.setTextColor(Globals.gateTextColor);

                TextView aYearLabel = findViewById(R.id.aYear);
                aYearLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.032f));
                aYearLabel.setTextColor(Globals.gateTextColor);

                // Any exception here, such as a price string the default-locale currency format
                // cannot parse, lands in the empty catch and leaves yearlyPrice and aYearLabel
                // with their layout text.
                try {
                    priceText = "Price not available";
                    if (BillingManager.INSTANCE.getYearlySkuDetails().getPrice() != null) {
                        // The store's price string is parsed back into a number so the yearly
                        // total can be divided into a monthly figure.
                        NumberFormat f = NumberFormat.getCurrencyInstance(Locale.getDefault());
                        f.setMinimumFractionDigits(2);
                        final double calculatedPrice = f.parse(BillingManager.INSTANCE.getYearlySkuDetails().getPrice()).doubleValue();
                        priceText = "Only " + NumberFormat.getCurrencyInstance().format(calculatedPrice);
                        // The monthly figure is the yearly amount over 12, rounded again by the
                        // currency format: a parsed 24.00 shows as (2.00/month) with the default
                        // currency symbol.
                        aYearLabel.setText("(" + NumberFormat.getCurrencyInstance().format(calculatedPrice / 12) + "/month)");
                    }
                    yearlyPrice.setText(priceText);
                } catch(Exception e) {
                }

                TextView billedYearlyLabel = findViewById(R.id.billedYearly);
                billedYearlyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(layoutHeight * 0.03f));
                billedYearlyLabel.setTextColor(Globals.gateTextColor);
                billedYearlyLabel.setText("Billed yearly");

                ImageView cancel = findViewById(R.id.cancel);
                // SRC_ATOP tints only the drawable's non-transparent pixels with
                // Globals.gateCancelTintColor.
                cancel.getDrawable().setColorFilter(Globals.gateCancelTintColor, PorterDuff.Mode.SRC_ATOP);
                // Unlike the close text, this handler leaves the progress dialog as it is and only
                // notifies the listener.
                cancel.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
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

                // The client reveals the page and closes the loading dialog once the main page
                // finishes loading.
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
                // viewport width and start zoomed out to fit the view.
                webView.setBackgroundResource(android.R.color.transparent);
                webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);

                webView.loadUrl(Globals.subscriptionInfoUrl);

                // Removed at the end so the setup runs once; left registered, every layout pass
                // would show a new dialog and reload the page.
                sg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Used when the gate is inflated from XML; it builds no content and registers no listener.
     */
    public SubscriptionGate(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {

        }
    }

    public SubscriptionGate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
}
