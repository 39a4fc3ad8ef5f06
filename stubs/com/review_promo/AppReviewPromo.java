// Stand-in for the review-prompt library: asks the user once per install to rate the app and, on
// Yes, opens the app's page in the store.
package com.review_promo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

public class AppReviewPromo {

    // The app sets showPromo when it is a good moment to ask, bailPromo when it must not ask.
    public static boolean showPromo;
    public static boolean bailPromo;

    static final String TAG = "AppReviewPromo";
    static final String PREFERENCES_NAME = "review_promo";
    static final String ASKED_KEY = "asked";

    private final WeakReference<Activity> activityReference;
    private AlertDialog dialog;

    public AppReviewPromo(Activity activity) {
        this.activityReference = new WeakReference<Activity>(activity);
    }

    // Shows the prompt when showPromo is set, bailPromo is not, and this install was never asked
    // before. Call it on the main thread; extra calls while the prompt is up or after it was shown
    // do nothing.
    public void ShowPromoDialog() {
        if (!showPromo || bailPromo) {
            return;
        }

        final Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(ASKED_KEY, false)) {
            return;
        }
        preferences.edit().putBoolean(ASKED_KEY, true).apply();

        dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate this app?")
                .setMessage("If you enjoy this app, would you take a moment to rate it in the store?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        openStorePage(activity);
                    }
                })
                .setNegativeButton("No", null)
                .create();
        dialog.show();
    }

    static void openStorePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can open the store page: " + e.getMessage());
        }
    }
}
