/*
 * Shows the subscription screen, with monthly and yearly offers taken from BillingManager, and
 * reacts to billing state changes. onCreateView inflates the layout and registers a one-shot
 * global layout listener. Only once the layout has a measured height does that listener load the
 * images, scale every text by the height, fill in store prices and wire the purchase, info and
 * back buttons. The purchase buttons start the store flow, and BillingManager reports progress
 * through iabStateChanged, which shows or dismisses one shared progress dialog and raises alerts.
 * Each ending state dismisses that dialog and sets the field back to null, so the next busy state
 * can open a new one.
 */
package com.prirovia.mindsetengine.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miroria.BillingManager;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.R;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.activities.AppActivity;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.text.NumberFormat;
import java.util.Locale;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

/**
 * Implements the billing listener so that state changes from BillingManager reach iabStateChanged.
 */
public class SubscribeFragment extends BaseFragment implements BillingManager.IabOperationsListener {
    /**
     * Root view cast from the inflated layout; the layout listener finds every child view through
     * it.
     */
    public SlidingConstraintLayout ourLayout;
    /**
     * The one progress dialog shared by all billing states; null means none is showing yet.
     */
    ProgressDialog progress;
    /**
     * Height of the root in pixels, taken at the first layout pass and used as the base for every
     * text size; zero until then.
     */
    int layoutHeight;

    public SubscribeFragment() {
        TAG = Constants.subscribeTag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the info button handler can pass the fragment itself, because inside the
        // anonymous classes this refers to the listener.
        SubscribeFragment subscribeFragment = this;
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        ourLayout = (SlidingConstraintLayout)view;

        // Setup waits for layout because the text sizes depend on the measured height; the
        // listener removes itself at the end, so the setup runs once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keeps the first measured height; the zero check stops a later pass from changing
                // the text scale.
                if (layoutHeight == 0) layoutHeight = ourLayout.getHeight();

                ImageView bgImage = ourLayout.findViewById(R.id.bgImage);
                bgImage.setImageBitmap(Utilities.bitmapFromAssets("images/basic_bg_ipad.png"));
                ImageView headerImage = ourLayout.findViewById(R.id.headerImage);
                headerImage.setImageBitmap(Utilities.bitmapFromAssets("images/titles/subscription_title_ipad.png"));

                ImageView purchaseMonthlyView = ourLayout.findViewById(R.id.purchaseMonthlyView);
                purchaseMonthlyView.setImageBitmap(Utilities.bitmapFromAssets("images/subscribe/subscribe_gate_button_month_ipad.png"));

                ImageView purchaseYearlyView = ourLayout.findViewById(R.id.purchaseYearlyView);
                purchaseYearlyView.setImageBitmap(Utilities.bitmapFromAssets("images/subscribe/subscribe_gate_button_year_ipad.png"));

                Button purchaseMonthlyButton = ourLayout.findViewById(R.id.purchaseMonthlyButton);
                purchaseMonthlyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the store purchase for the monthly product; its progress and
                        // result come back through iabStateChanged.
                        BillingManager.INSTANCE.launchPurchaseFlow(Globals.monthlyIAB);
                    }
                });

                Button purchaseYearlyButton = ourLayout.findViewById(R.id.purchaseYearlyButton);
                purchaseYearlyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BillingManager.INSTANCE.launchPurchaseFlow(Globals.yearlyIAB);
                    }
                });

                TextView topTextTop = ourLayout.findViewById(R.id.topTextTop);
                topTextTop.setTextColor(Globals.modifySubscriptionTextColor);
                // Sizes are raw pixels given as a fraction of the layout height: for a 2000 px
                // layout, 0.03 gives 60 px and 0.045 gives 90 px.
                topTextTop.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.03f));

                // The top line stays visible only for users who already hold a subscription.
                if (!BillingManager.INSTANCE.getHasSubscription()) {
                    topTextTop.setVisibility(View.INVISIBLE);
                }

				// Opens the subscription terms URL in WebViewFragment with no title, passing this
				// fragment as the screen it came from.
				Button moreInfoButton = ourLayout.findViewById(R.id.moreInfoButton);
                moreInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((AppActivity)Globals.activityContext).goToWebViewFragment(subscribeFragment, null, Globals.subscriptionInfoUrl, Constants.VIEW_SOURCE.SUBSCRIPTION, WebViewFragment.WEBVIEW_TYPE.SUBSCRIPTION_TERMS);
                    }
                });

                TextView topTextBottom = ourLayout.findViewById(R.id.topTextBottom);
                topTextBottom.setTextColor(Globals.modifySubscriptionTextColor);
                topTextBottom.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.03f));

                TextView purchaseMonthlyPrice = ourLayout.findViewById(R.id.purchaseMonthlyPrice);
                purchaseMonthlyPrice.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.045f));
                purchaseMonthlyPrice.setTextColor(Globals.gateTextColor);

                // When the store has a monthly price, the label reads "Only" plus that price
                // string exactly as the store gives it; otherwise it shows a fixed fallback.
                String monthText = BillingManager.INSTANCE.getMonthlySkuDetails().getPrice() != null ? "Only " + BillingManager.INSTANCE.getMonthlySkuDetails().getPrice() : "Price not available";
                purchaseMonthlyPrice.setText(monthText);

                TextView aMonth = ourLayout.findViewById(R.id.aMonth);
                aMonth.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.032f));
                aMonth.setTextColor(Globals.gateTextColor);

                TextView billedMonthly = ourLayout.findViewById(R.id.billedMonthly);
                billedMonthly.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.026f));
                billedMonthly.setTextColor(Globals.gateTextColor);

                TextView purchaseYearlyPrice = ourLayout.findViewById(R.id.purchaseYearlyPrice);
                purchaseYearlyPrice.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.045f));
                purchaseYearlyPrice.setTextColor(Globals.gateTextColor);

                // amt stays empty unless the yearly price parses, and the billed-yearly line then
                // ends right after its colon.
                String yearText = "Price not available";
                String amt="";
                try {
                    if (BillingManager.INSTANCE.getYearlySkuDetails().getPrice() != null) {
                        // The store string is parsed with the device locale's currency pattern;
                        // parse throws a ParseException when the string does not fit that pattern,
                        // for example when it has a different currency symbol.
                        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                        format.setMinimumFractionDigits(2);

                        double value = format.parse(BillingManager.INSTANCE.getYearlySkuDetails().getPrice()).doubleValue();

                        NumberFormat defaultFormat = NumberFormat.getCurrencyInstance();

                        amt = defaultFormat.format(value);
                        // Shows the yearly total as a monthly figure: in a US locale a store price
                        // of "$47.88" parses to 47.88, so amt becomes "$47.88" and yearText
                        // becomes "Only $3.99".
                        yearText = "Only " + defaultFormat.format(value / 12);
                    }
                    // Reached when the price parsed or was null, the null case showing the
                    // fallback text; if parsing threw, the catch leaves the label with its layout
                    // text.
                    purchaseYearlyPrice.setText(yearText);
                }
                catch (Exception e) {
                }


                TextView aYear = ourLayout.findViewById(R.id.aYear);
                aYear.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.032f));
                aYear.setTextColor(Globals.gateTextColor);

                TextView billedYearly = ourLayout.findViewById(R.id.billedYearly);
                billedYearly.setTextSize(COMPLEX_UNIT_PX, (int)(layoutHeight * 0.026f));
                billedYearly.setTextColor(Globals.gateTextColor);
                // Uses the formatted yearly total from above, or an empty string when it did not
                // parse.
                billedYearly.setText("Billed yearly: " + amt);

                Button backButton = ourLayout.findViewById(R.id.backButton);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns to the screen that opened this one.
                        getFragmentManager().popBackStack();
                    }
                });

                ImageView imageView = ourLayout.findViewById(R.id.backImage);
                // Tints the back arrow drawable with the app colour; SRC_ATOP keeps the arrow's
                // own alpha shape.
                imageView.getDrawable().setColorFilter(Globals.backButtonTintColor, PorterDuff.Mode.SRC_ATOP);

                ViewTreeObserver obs = ourLayout.getViewTreeObserver();
                // removeGlobalOnLayoutListener is the pre-API 16 name of the same call; removing
                // the listener here is what makes the setup run only once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeGlobalOnLayoutListener(this);
                } else {
                    obs.removeOnGlobalLayoutListener(this);
                }
            }
        });

        return view;
    }

    @Override
    public void iabStateChanged(final BillingManager.IABSTATE state) {
        // new Handler() binds to the Looper of the calling thread, so the switch runs as a later
        // message on that thread instead of inside the billing callback; that thread must have a
        // Looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case SETTING_UP:
                    case QUERYING_INVENTORY:
                        // The null check is made again inside the posted task because several busy
                        // states can arrive before the first task runs; the second check keeps
                        // them from opening a second dialog.
                        if (progress == null) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("Querying Inventory", "Querying Inventory");

                                    if (progress == null) {
                                        progress = ProgressDialog.show(Globals.activityContext, null, "Checking for purchases...");
                                    }
                                }
                            });
                        }
                        break;
                    case PURCHASING:
                        if (progress == null) {
                            // The purchase dialog is only queued when no dialog is showing, so a
                            // "Checking for purchases" dialog that is still open stays up instead
                            // of being replaced.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    progress = ProgressDialog.show(Globals.activityContext, null, "Making purchase...");
                                }
                            });
                        }
                        break;
                    case SETUP_FAILED:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // The setup failure is reported only when BillingManager does not already
                        // know of a subscription.
                        if (!BillingManager.INSTANCE.getHasSubscription()) {
                            Utilities.displaySimpleAlert("In-App Purchase Setup Failed", "The In-App Purchase setup failed. Please make sure you are connected to the internet.", getContext());
                        }
                        break;
                    case QUERY_INVENTORY_SUCCESS:
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        break;
                    case QUERY_INVENTORY_FAILED:
                        Log.e("Query Inventory Success", "Query Inventory Success");
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // As with setup, the failed check is reported only to users with no known
                        // subscription.
                        if (!BillingManager.INSTANCE.getHasSubscription()) {
                            Utilities.displaySimpleAlert("Subscription Check", "The subscription check failed. Please make sure you are connected to the internet.", getContext());
                        }
                        break;
                    case PURCHASE_FAILED:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // A failed purchase is always reported, unlike the setup and query
                        // failures.
                        Utilities.displaySimpleAlert("Purchase Failed", "Your purchase attempt has failed. There may be a problem with your payment method or internet connection.", getContext());
                        break;
                    case PURCHASE_SUCCESS:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // Clears the stored daily data and resets the main screen's messages after
                        // the subscription starts.
                        UserDefaults.INSTANCE.setDailyDataS("");
                        Globals.mainScreenFragment.resetUIForNewMessages();
                        // The reminder prompt appears at most once, because the flag below is set
                        // after every successful purchase, whatever the answer.
                        if (!UserDefaults.INSTANCE.getNotificationDialogShown()) {
                            new AlertDialog.Builder(getContext())
                                    .setMessage("Do you want to turn on Daily Reminders?")
                                    .setTitle("Daily Reminder")
                                    .setIcon(R.drawable.icon_time)
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The time is stored as "hour,minute" and split back
                                            // into two numbers for setAlarm: defaults of 8 and 30
                                            // give "8,30" and an alarm at 8:30.
                                            String time = Globals.defaultReminderHour + "," + Globals.defaultReminderMinute;

                                            String[] mins = time.split(",");
                                            Utilities.setAlarm(Integer.valueOf(mins[0]), Integer.valueOf(mins[1]), Globals.applicationContext);

                                            UserDefaults.INSTANCE.setNotificationsOn(true);
                                            UserDefaults.INSTANCE.setNotificationsTime(time);
                                        }
                                    })
                                    .create().show();
                        }
                        // Set even when the prompt was not shown this time, so it never comes
                        // back.
                        UserDefaults.INSTANCE.setNotificationDialogShown();
                        break;
                    case NO_INTERNET:
                        if (progress != null) {
                            progress.dismiss();
                        }
                        progress = null;
                        // The dialog cannot be cancelled, so the only way out is OK, which closes
                        // the app through AppActivity.
                        AlertDialog alert = new AlertDialog.Builder(getContext())
                                .setTitle("No Internet")
                                .setMessage("Please check your internet connection and try again.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((AppActivity)Globals.activityContext).closeApp();
                                    }
                                }).setCancelable(false).create();
                        // An icon resource of 0 shows the dialog with no icon.
                        alert.setIcon(0);
                        alert.show();
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
