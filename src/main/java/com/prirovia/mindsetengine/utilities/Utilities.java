/*
 * Static helpers shared across the app for reading bundled assets (CSV rows, JSON text, PNG images
 * and bitmaps), converting and scaling sizes, checking the network, and building small positioned
 * views inside a container. Nearly all of them read shared state from Globals (contexts,
 * resources, measured view size, normalization constants), so those fields must be set before the
 * helpers run. getScaledValue returns 0 until calculateContainerParameters has stored a laid-out
 * container's size. The free-message checks switch between a weekly mode and a daily mode:
 * new7DayRollover stores the last-Sunday timestamp that isNewDate later compares against the
 * current time.
 */
package com.prirovia.mindsetengine.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.prirovia.mindsetengine.Constants;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.classes.Cloud;
import com.prirovia.mindsetengine.classes.MSCenterSparkle;
import com.prirovia.mindsetengine.classes.MSSparkleParticle;
import com.prirovia.mindsetengine.classes.Snow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds no instance state; every member is static.
 */
public class Utilities {

    /**
     * Log tag used by the asset readers when an IOException is caught.
     */
    static String TAG = "Utilities";

    /**
     * Simple alert message, OK dismiss
     * @param title String for title of alert
     * @param message String for body of message
     */
    public static void displaySimpleAlert(String title, String message, Context ctx) {
        // Only a single negative button is set; tapping it cancels the dialog, so the OK button
        // and the dialog's cancel path behave the same.
        new AlertDialog.Builder(ctx).setMessage(message).setTitle(title).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        }).create().show();
    }

    public static void showToast(String toast) {

        // Does nothing when no activity is registered, so callers may call this before an activity
        // exists or after it is gone.
        if (Globals.activity != null) {
            Globals.activity.showToast(toast);
        }
    }

    public static void calculateContainerParameters(final RelativeLayout container) {


        // The size is captured once; after that the method returns early. If the container has not
        // been laid out yet, its width is 0, viewWidth stays 0 and a later call tries again.
        if (Globals.viewWidth > 0)
            return;

        int width = container.getWidth();
        int height = container.getHeight();

        Globals.viewWidth = width;
        Globals.viewHeight = height;
        Globals.topMargin = 0;
        Globals.sideMargin = 0;

    }



    /**
     * applyDimension returns a float that the cast truncates toward zero, so a fractional pixel
     * count such as 2.625 becomes 2.
     */
    public static int dpToPixels(int dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Globals.resources.getDisplayMetrics() );
    }

    public static ArrayList<String> stringArrayToArrayList(String[] array) {

        ArrayList<String> list = new ArrayList<>();

        // Elements must be non-null, because equals is called on each one; empty strings are
        // dropped, so the list can be shorter than the array.
        for (int x = 0; x < array.length; x++) {

            String string = array[x];
            if (!string.equals(""))
                list.add(string);
        }

        return list;
    }

    public static ArrayList<String> stringToArrayList(String array) {

        // split takes the delimiter as a regular expression and drops trailing empty pieces, while
        // stringArrayToArrayList removes any empty pieces that remain at the start or in the
        // middle.
        return stringArrayToArrayList(array.split(Constants.ACTIVITIES_DELIMITER));
    }

    /**
     * Reads CSV file from the assets directory
     * @param csvFilename String that contains name of CSV file
     * @return ArrayList of String ArrayLists containing the CSV file values
     */
    public static ArrayList<ArrayList<String>> readCSVFileFromAssets(String csvFilename, boolean hasHeader) {

        BufferedReader bufferedReader = null;
        ArrayList<ArrayList<String>> resultList = new ArrayList<ArrayList<String>>();

        try {

            // Requires Globals.activityContext to be set. If the file cannot be opened, the
            // IOException is logged and an empty list is returned.
            bufferedReader = new BufferedReader(new InputStreamReader(Globals.activityContext.getAssets().open(csvFilename)));

            // parseCSVFile closes the reader itself, so the close in the finally block below runs
            // on a reader that is already closed.
            parseCSVFile(bufferedReader, resultList, hasHeader);

        } catch (IOException ex) {

            Log.e(TAG, "error accessing csv file");

        } finally {

            if (bufferedReader != null) {

                try {
                    bufferedReader.close();

                } catch (IOException e) {
                }
            }
        }

        return resultList;
    }

    /**
     * Fills the caller's resultList, returns that same list and always closes the given reader. If
     * an IOException occurs partway through the file, the rows read before it are kept.
     */
    public static ArrayList<ArrayList<String>> parseCSVFile(BufferedReader bufferedReader, ArrayList<ArrayList<String>> resultList, boolean hasHeader) {

            String csvLine;

            try {

                // Throws away only the first line, whatever it contains.
                if (hasHeader)
                    bufferedReader.readLine();

                while ((csvLine = bufferedReader.readLine()) != null) {

                    // This is a plain comma split, with no handling of quotes or escaped commas.
                    // Trailing empty fields are dropped, so "a,b,," gives [a, b], and a line of
                    // only commas gives a zero-length array.
                    String[] lineValues = csvLine.split(",");

                    // The length check skips lines made only of commas. A line of spaces passes
                    // both checks and becomes a row holding one empty cell after trimming.
                    if (lineValues.length > 0 && !csvLine.equals("")) {

                        ArrayList<String> arrayLine = new ArrayList<String>();

                        for (int x=0;x<lineValues.length;x++) {

                            lineValues[x] = lineValues[x].trim();
                            arrayLine.add(lineValues[x]);
                        }
                        resultList.add(arrayLine);
                    }
                }

            } catch (IOException ex) {

                Log.e(TAG, "error accessing csv file");

            } finally {

                if (bufferedReader != null) {

                    try {
                        bufferedReader.close();

                    } catch (IOException e) {
                    }
                }
            }

        return resultList;

    }

    public static void setImageViewBitmap(ImageView imageView, String filename) {
        // input stream
        try {
            // Looks in soundfarm/ first and falls back to soundgame/ only when the first file
            // cannot be opened. If both are missing, the ImageView keeps its current image.
            InputStream ims = Globals.applicationContext.getAssets().open("soundfarm/" + filename + ".png");
            // load extras image as a Drawable
            Drawable d = Drawable.createFromStream(ims, null);
            // set extras image of the ImageView
            imageView.setImageDrawable(d);
            ims.close();
        } catch (IOException e2) {

            try {
                InputStream ims = Globals.applicationContext.getAssets().open("soundgame/" + filename + ".png");
                // load extras image as a Drawable
                Drawable d = Drawable.createFromStream(ims, null);
                // set extras image of the ImageView
                imageView.setImageDrawable(d);
                ims.close();
            } catch (IOException e3) {

                // do nothing
            }

        }
    }

    /**
     * Reads JSON file from the assets directory
     * @param jsonFilename String that contains name of JSOn file
     * @return String variable that contains JSON value
     */
    public static String ReadJSONFileFromAssets(String jsonFilename) {

        BufferedReader bufferedReader = null;

        String jsonLine = "";
        StringBuilder stringBuilder = new StringBuilder();

        try {

            // Lines are appended without their line breaks, so the result is the whole file joined
            // into one line. If the file cannot be opened, an empty string is returned.
            bufferedReader = new BufferedReader(new InputStreamReader(Globals.activityContext.getAssets().open(jsonFilename)));

            while ((jsonLine = bufferedReader.readLine()) != null) {

                stringBuilder.append(jsonLine);
            }

        } catch (IOException ex) {

            Log.e(TAG, "error accessing csv file");

        } finally {

            if (bufferedReader != null) {

                try {
                    bufferedReader.close();

                } catch (IOException e) {
                }
            }
        }

        return stringBuilder.toString();
    }

    public static Bitmap bitmapFromAssets(String filename){

        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {

            inputStream = Globals.applicationContext.getAssets().open(filename);
            // Returns null when the asset is missing and also when decodeStream cannot decode the
            // data, so callers must check for null.
            bitmap = BitmapFactory.decodeStream(inputStream);

        } catch (IOException exception) {

        } finally {

            if (inputStream != null) {

                try {

                    inputStream.close();
                } catch (IOException exception) {
                }
            }
        }

        return bitmap;
    }
    /**
     * Scale value, depending on screen size.
     * Screen sizes and views vary when the app is running, so use viewWidth and viewHeight variables.
     * @param measuredValue int value
     * @param isHorizontal boolean check; true if horizontal, false if vertical
     * @return int value as x or y axis value
     */
    public static int getScaledValue(int measuredValue, boolean isHorizontal) {

        // The float cast comes before the multiplication so the ratio is not lost to integer
        // division. If viewWidth is twice xNormalization, 10 becomes 20; a result of 20.9 would be
        // truncated to 20.
        if (isHorizontal) {

            return (int) ((float)measuredValue * Globals.viewWidth / Globals.xNormalization);
        }

        return (int) ((float)measuredValue * Globals.viewHeight / Globals.yNormalization);
    }



    public static void setAlarm(int hour, int min, Context ctx) {
        // Unlike cancelAlarm, this does not check Globals.setCancelAlarm for null, so it must be
        // set before this is called.
        Globals.setCancelAlarm.setAlarm(hour, min, ctx);
    }

    public static void cancelAlarm() {

        if (Globals.setCancelAlarm != null)
            Globals.setCancelAlarm.cancelAlarm();
    }

    /**
     * Applies a cubic ease-in-out curve to t and then takes the square root. Traced: t=0.25
     * doubles to 0.5, cubes to 0.125 and gives sqrt(0.0625)=0.25; t=0.5 doubles to 1, takes the
     * else branch with t=-1 and val=1, giving about 0.707; t=1 gives val=2 and a result of 1.
     */
    public static float interpolate(float t) {

        float val;

        if ((t *= 2) < 1) {

            val = (t*t*t);

        } else {
            t = t - 2;
            val = (2 + t*t*t);
        }

        return (float) Math.sqrt(val / 2);
    }


    /**
     * Works on the array in place, XOR-ing each byte with the next byte of two repeating keys. The
     * index wraps at 29 and 17, the lengths of the two keys. Because XOR undoes itself, calling
     * this twice on the same array restores the original bytes.
     */
    public static void deobfuscate(final byte[] bytes) {

        final byte[] secret1 = "furjm57vngkqirm5ksm14mnPJ41fh".getBytes();
        final byte[] secret2 = "1541f4r5ew4&4#$!)".getBytes();

        int secretIndex1 = 0;
        int secretIndex2 = 0;

        for (int index = 0; index < bytes.length; index++) {
            int nextIndex1 = secretIndex1 + 1;
            int nextIndex2 = secretIndex2 + 1;
            final int bF = (int) (bytes[index]);
            final int xorA = bF ^ (int) (secret1[secretIndex1]);
            final int xorB = xorA ^ (int) (secret2[secretIndex2]);
            bytes[index] = (byte) (xorB);
            secretIndex1 = nextIndex1 == 29 ? 0 : nextIndex1;
            secretIndex2 = nextIndex2 == 17 ? 0 : nextIndex2;
        }
    }


    public static boolean isNewDate() {
        // new, at this time, will mean a new day (default behavior/regular entitlement)
        // if set for weekly entitlement, it will be a new week
        if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription()) {

            // The stored value is in milliseconds and is turned into seconds to match now. More
            // than 604800 seconds (7 days) since the stored time counts as a new period; exactly 7
            // days does not.
            long reminderTime = PersistentData.INSTANCE.readFileWeekly() / 1000L;
            long now = System.currentTimeMillis() / 1000L;

            // A value of 0 or less means no weekly timestamp has been stored yet, so the period is
            // treated as new.
            if (reminderTime > 0)
                return (now - reminderTime) > 7 * 24 * 3600;            // new week

            // no reminders set - return true
            return true;
        }

        // daily entitlement
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so the fifth day of the third month formats as "5-2-"
        // followed by the year. getLastDate must have been stored in this same format for the
        // comparison to match.
        String date = String.format("%d-%d-%d", day, month, year);

        return !date.equals(UserDefaults.INSTANCE.getLastDate());
    }


    public static Calendar new7DayRollover() { // - weekly entitlement rollover reminder, default vc

        // store last Sunday midnight in file
        // return 7 days from that Sunday, at the reminder time

        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);

        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // Steps back one day at a time until it reaches a Sunday; if today is already Sunday, the
        // loop does not run and now stays unchanged.
        while (day != Calendar.SUNDAY) {
            now -= 24 * 60 * 60 * 1000;     // subtract one day
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            day = calendar.get(Calendar.DAY_OF_WEEK);
        }

        // Sets that Sunday's time to 00:01. This form of set leaves seconds and milliseconds as
        // they were taken from the current time.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 1);

        // This saved timestamp is the one isNewDate reads back in weekly mode.
        PersistentData.INSTANCE.saveFileWeekly(calendar.getTimeInMillis());

        // add one week
        calendar = Calendar.getInstance();
        // now still holds the Sunday found above, so adding 604,800,000 ms gives the following
        // Sunday. That product still fits in an int.
        calendar.setTimeInMillis(now + 7 * 24 * 60 * 60 * 1000);

        // The returned time is the next Sunday at the default reminder hour and minute, not at the
        // 00:01 time that was stored.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), Integer.valueOf(Globals.defaultReminderHour), Integer.valueOf(Globals.defaultReminderMinute));

        return calendar;

    }

    public static MSSparkleParticle createSparkleParticle(int x, int y, int width, int height, String hex, ViewGroup containerView) {

        // Returns null without creating anything when there is no container. The same pattern is
        // used by createSnow, createCenterSparkle, createCloud and createImageView.
        if (containerView == null)
            return null;

        MSSparkleParticle msSparkleParticle = null;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        msSparkleParticle = new MSSparkleParticle(Globals.activityContext);
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
        // for any other string.
        msSparkleParticle.setBackgroundColor(Color.parseColor(hex));
        // The view is placed at offset (x, y) through its left and top margins and given the
        // requested width and height.
        containerView.addView(msSparkleParticle, params);

        return msSparkleParticle;
    }

    public static Snow createSnow(int x, int y, int width, int height, String hex, ViewGroup containerView) {

        if (containerView == null)
            return null;

        Snow snow = null;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        snow = new Snow(Globals.activityContext);
        snow.setBackgroundColor(Color.parseColor(hex));
        containerView.addView(snow, params);

        return snow;
    }

    public static MSCenterSparkle createCenterSparkle(int x, int y, int width, int height, String hex, ViewGroup containerView) {

        if (containerView == null)
            return null;

        MSCenterSparkle centerSparkle = null;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        centerSparkle = new MSCenterSparkle(Globals.activityContext);
        centerSparkle.setBackgroundColor(Color.parseColor(hex));
        containerView.addView(centerSparkle, params);

        return centerSparkle;

    }
    public static Cloud createCloud(int x, int y, int width, int height, String hex, ViewGroup containerView) {

        if (containerView == null)
            return null;

        Cloud cloud = null;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        cloud = new Cloud(Globals.activityContext);
        cloud.setBackgroundColor(Color.parseColor(hex));

        containerView.addView(cloud, params);
        return cloud;

    }

    public static ImageView createImageView(int x, int y, int width, int height, int resource, ViewGroup containerView) {

        if (containerView == null)
            return null;

        ImageView imgView = null;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        imgView = new ImageView(Globals.activityContext);
        // Pass -1 to create an ImageView with no image set.
        if (resource > -1)
            imgView.setImageResource(resource);
        containerView.addView(imgView, params);
        return imgView;

    }

    /*
    resource id for drawable resource
     */

    public static float aspectRatio(int resourceId) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, only the image dimensions are read and no pixel memory is
        // allocated. A 400x200 drawable gives 2.0.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(Globals.applicationContext.getResources(), resourceId, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;

        float aspectRatio = (float)imageWidth / imageHeight;

        return aspectRatio;
    }

    // true if network available, false if no connection (offline)
    public static boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) Globals.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which is treated as
        // offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected())
            return true;



        return false;
    }

    // log to Crashlytics
    public static void logCrashlytics(String log) {

        // The message goes into the Crashlytics log that is attached to crash reports and is also
        // written to logcat under the tag "crashlytics".
        FirebaseCrashlytics.getInstance().log(log);
        Log.d("crashlytics", log);

    }

    // subscription entitlement vs day entitlement
    public static String getCurrentDateString(String dateString) {
        String currentDateString = "";
        try {

            // If dateString does not match dd-MM-yyyy, the exception is swallowed and an empty
            // string is returned, in both modes.
            Date date = new SimpleDateFormat("dd-MM-yyyy").parse(dateString);

            // set label to current date
            if (Globals.freeMessagesDayRollover && !UserDefaults.INSTANCE.getHasSubscription()) {

                // week label
                //  get last Sunday
                long now = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(now);

                int day = calendar.get(Calendar.DAY_OF_WEEK);

                while (day != Calendar.SUNDAY) {
                    now -= 24 * 60 * 60 * 1000;     // subtract one day
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(now);
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                }

                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 1);
                currentDateString = "Week of " + new SimpleDateFormat("MMMM d").format(calendar.getTime());


            } else {

                // Daily mode labels the parsed date itself with the full weekday name, the full
                // month name and the day of the month.
                currentDateString = new SimpleDateFormat("EEEE, MMMM d").format(date);


            }

        } catch(Exception exception) {

        }

        return currentDateString;
    }


}
