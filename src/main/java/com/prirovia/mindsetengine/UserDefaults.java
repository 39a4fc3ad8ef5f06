/*
 * Stores the app's persistent settings and small pieces of state in one private SharedPreferences
 * file named by USER_DEFAULTS. Each getter or setter pair reads or writes a single key, and a
 * getter returns its built-in default until the matching setter has run. Most methods open the
 * file through Globals.applicationContext, which must be set before they are called. Methods that
 * take a Context use the caller's context instead, so they do not depend on that global. Lists are
 * stored as one string with a delimiter after every item and are split back on read, so each
 * setter and its getter must agree on key, type and delimiter.
 */
package com.prirovia.mindsetengine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Random;

/**
 * A single-constant enum serves as a process-wide singleton; it holds no fields of its own, and
 * all state lives in the preferences file.
 */
public enum UserDefaults {
    INSTANCE;

    /**
     * The preferences file name shared by every accessor. Opening a different name would read an
     * empty store in which every getter falls back to its default.
     */
    public static final String USER_DEFAULTS = "USER_DEFAULTS";
    private static String TAG = "UserDefaults";
    /**
     * Key strings under which values are persisted. Changing a value here leaves data already
     * saved under the old key unreadable.
     */
    private static String kNotificationsOn_key = "notifications_on_key";
    private static String kNotificationTime_key = "notification_time_key";
    private static String kDayWaitGateShown_key = "day_wait_gate_shown_key";
    private static String kLastItem_key = "last_item_key";
    private static String kIntroScreen_key = "intro_screen_key";
    private static String kHasSubscription_key = "has_subscription_key";
    private static String kDailyDataS_key = "daily_data_key";
    private static String kLastDate_key = "last_date_key";
    private static String kCategories_key = "categories_key";
    private static String kUseAsAlarm_key = "use_as_alarm_key";
    private static String kRunContinuous_key = "run_continuous_key";
    private static String kNotificationChannelId_key = "notification_channel_id_key";
    private static String kNotificationDialogShown_key = "notification_dialog_shown_key";
    private static String kBackgroundVolume_key = "background_volume_key";
    private static String kNumReadingsSelection_key = "num_readings_selection_key";
    private static String kSavedReadings_key = "saved_readings_key";
    private static String kNextNagTime_key = "next_nag_time";

    public boolean getNotificationsOn() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // Reads false when notifications have never been set.
        boolean notifications_on = userdefaults.getBoolean(kNotificationsOn_key, false);
        return notifications_on;
    }

    public void setNotificationsOn(boolean on) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kNotificationsOn_key, on);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        editor.apply();
    }

    /**
     * Uses the passed Context while the setter uses Globals.applicationContext; both open the same
     * file name in private mode, so they see the same value.
     */
    public boolean getUseAsAlarm(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        boolean use_as_alarm = userdefaults.getBoolean(kUseAsAlarm_key, false);
        return use_as_alarm;
    }

    public void setUseAsAlarm(boolean use_as_alarm) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kUseAsAlarm_key, use_as_alarm);
        editor.apply();
    }

    public String getNotificationsTime() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // An empty string means no time has been stored; this class does not check the format of
        // the string.
        String notifications_time = userdefaults.getString(kNotificationTime_key, "");
        return notifications_time;
    }
    /**
     * Same read as the overload above, but through the caller's Context rather than the global
     * application context.
     */
    public String getNotificationsTime(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        String notifications_time = userdefaults.getString(kNotificationTime_key, "");
        return notifications_time;
    }
    public void setNotificationsTime(String time) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putString(kNotificationTime_key, time);
        editor.apply();
    }

    public boolean getDayWaitGateShown() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        boolean wait_screen_shown = userdefaults.getBoolean(kDayWaitGateShown_key, false);
        return wait_screen_shown;
    }

    public void setDayWaitGateShown(boolean shown) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kDayWaitGateShown_key, shown);
        editor.apply();
    }

    /**
     * Uses the literal key "testString", which is not one of the k constants above.
     */
    public void setTestString(String value, Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putString("testString", value);
        editor.apply();
    }

    public String getTestString(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // When unset, the default is the key text itself, so a caller cannot tell an unset value
        // from a stored "testString".
        String value = userdefaults.getString("testString", "testString");
        return value;
    }


    public int getLastPlayingItem() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // The default 0 cannot be told apart from a stored item index of 0.
        int value = userdefaults.getInt(kLastItem_key, 0);
        return value;
    }

    public void setLastPlayingItem(int value) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putInt(kLastItem_key, value);
        editor.apply();
    }

    public boolean getIntroScreenShown() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        boolean intro_shown = userdefaults.getBoolean(kIntroScreen_key, false);
        return intro_shown;
    }

    /**
     * Only ever writes true. This class has no call that sets the flag back to false.
     */
    public void setIntroScreenShown() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kIntroScreen_key, true);
        editor.apply();
    }

    public boolean getNotificationDialogShown() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        boolean dialog_shown = userdefaults.getBoolean(kNotificationDialogShown_key, false);
        return dialog_shown;
    }

    /**
     * Like setIntroScreenShown, this is a one-way flag that only stores true.
     */
    public void setNotificationDialogShown() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kNotificationDialogShown_key, true);
        editor.apply();
    }


    public void setAlarmLaunched(int value, Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        // Uses the literal key "alarm", and the caller supplies the Context, while the getter
        // below reads through the global context.
        editor.putInt("alarm", value);
        editor.apply();
    }
    public int getAlarmLaunched() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // The default -1 marks "never written", provided callers never store -1 themselves.
        int value = userdefaults.getInt("alarm", -1);
        return value;
    }



    public String getAppTitle(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // The title uses the literal key "appTitle" and reads as an empty string when unset.
        String value = userdefaults.getString("appTitle", "");
        return value;
    }

    public void setAppTitle(String s, Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putString("appTitle", s);
        editor.apply();
    }

    /**
     * Returns an empty list, never null, when nothing is stored. String.split drops trailing empty
     * strings, so the trailing comma written by the setter yields no extra element: "a,b," gives
     * [a, b]. Empty items in the middle survive: "a,,b," gives [a, , b]. An item that itself
     * contains a comma comes back as two items.
     */
    public ArrayList<String> getNotificationText(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        String value = userdefaults.getString("notificationText", "");
        ArrayList<String> arraylist = new ArrayList<>();
        if (value.length() > 0) {
            String[] strings = value.split(",");
            for (int i = 0; i < strings.length; i++)
                arraylist.add(strings[i]);
        }
        return arraylist;
    }

    /**
     * Appends a comma after every item, including the last. An empty list stores "", which reads
     * back as an empty list. A list holding only "" stores ",", and that also reads back as empty,
     * because split removes all trailing empty strings.
     */
    public void setNotificationText(ArrayList<String> textArray, Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < textArray.size(); i++) {
            s.append(textArray.get(i)).append(",");
        }
        editor.putString("notificationText", s.toString());
        editor.apply();
    }

    public boolean getHasSubscription() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // Returns false until setHasSubscription(true) has been stored.
        boolean has_subscription = userdefaults.getBoolean(kHasSubscription_key, false);
        return has_subscription;
    }

    public void setHasSubscription(boolean has) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kHasSubscription_key, has);
        editor.apply();
    }

    public String getDailyDataS() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // The string is stored and returned as is, with no parsing here; it is empty when unset.
        String data_s = userdefaults.getString(kDailyDataS_key, "");
        return data_s;
    }

    public void setDailyDataS(String s) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putString(kDailyDataS_key, s);
        editor.apply();
    }

    public String getLastDate() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // An empty string means no date has been recorded yet.
        String last_date = userdefaults.getString(kLastDate_key, "");
        return last_date;
    }

    public void setLastDate(String s) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putString(kLastDate_key, s);
        editor.apply();
    }

    /**
     * Unlike getNotificationText, this returns null rather than an empty list when nothing is
     * stored, so callers must check for null.
     */
    public ArrayList<String> getCategories() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        String value = userdefaults.getString(kCategories_key, "");
        // Stays null unless the stored string is non-empty, so both "never set" and "set to an
        // empty list" come back as null.
        ArrayList<String> arraylist = null;
        if (value.length() > 0) {
            arraylist = new ArrayList<>();
            String[] strings = value.split(",");
            for (int i = 0; i < strings.length; i++)
                arraylist.add(strings[i]);
        }
        return arraylist;
    }

    /**
     * Uses the same comma-after-every-item format as setNotificationText. Saving an empty list
     * stores "", and the next getCategories call then returns null.
     */
    public void setCategories(ArrayList<String> s) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < s.size(); i++) {
            c.append(s.get(i)).append(",");
        }
        editor.putString(kCategories_key, c.toString());
        editor.apply();
    }

    /**
     * Same comma-split logic and empty-list default as getNotificationText, under the literal key
     * "notificationAlarmFiles".
     */
    public ArrayList<String> getNotificationAlarmFiles(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        String value = userdefaults.getString("notificationAlarmFiles", "");
        ArrayList<String> arraylist = new ArrayList<>();
        if (value.length() > 0) {
            String[] strings = value.split(",");
            for (int i = 0; i < strings.length; i++)
                arraylist.add(strings[i]);
        }
        return arraylist;
    }

    /**
     * The getter above splits on commas, so a file name that contains a comma would come back as
     * two entries.
     */
    public void setNotificationAlarmFiles(ArrayList<String> textArray, Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < textArray.size(); i++) {
            s.append(textArray.get(i)).append(",");
        }
        editor.putString("notificationAlarmFiles", s.toString());
        editor.apply();
    }

    public boolean getRunContinuous() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // Reads false when this setting has never been stored.
        boolean run_continuous = userdefaults.getBoolean(kRunContinuous_key, false);
        return run_continuous;
    }

    public void setRunContinuous(boolean run) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putBoolean(kRunContinuous_key, run);
        editor.apply();
    }

    public String getNotificationChannelId(Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // Reads null until a channel id has been saved, so callers can use null to decide whether
        // the id still has to be stored.
        String s = userdefaults.getString(kNotificationChannelId_key, null);
        return s;
    }

    public void setNotificationChannelId(String id, Context context) {
        SharedPreferences userdefaults = context.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putString(kNotificationChannelId_key, id);
        editor.apply();
    }

    public float getBackgroundVolume() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // When unset, the volume defaults to 0.5f; the setter stores any float without range
        // checks.
        float volume = userdefaults.getFloat(kBackgroundVolume_key, 0.5f);
        return volume;
    }

    public void setBackgroundVolume(float volume) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putFloat(kBackgroundVolume_key, volume);
        editor.apply();
    }

    public int getNumReadingSelection() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // Reads 0 when no selection has been saved.
        int number = userdefaults.getInt(kNumReadingsSelection_key, 0);
        return number;
    }

    public void setNumReadingSelection(int i) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putInt(kNumReadingsSelection_key, i);
        editor.apply();
    }

    /**
     * Returns null, not an empty list, when nothing or only an empty list has been saved, in the
     * same way as getCategories.
     */
    public ArrayList<String> getSavedReadings() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        String value = userdefaults.getString(kSavedReadings_key, "");
        ArrayList<String> arraylist = null;
        if (value.length() > 0) {
            arraylist = new ArrayList<>();
            // The delimiter is prefixed with a backslash so that split's regex treats it
            // literally. This relies on the delimiter being a single character for which that
            // escape means the character itself.
            String[] strings = value.split("\\" + Constants.READINGS_DELIMITER);
            for (int i = 0; i < strings.length; i++)
                arraylist.add(strings[i]);
        }
        return arraylist;
    }

    public void setSavedReadings(ArrayList<String> s) {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < s.size(); i++) {
            // Writes the delimiter after every reading, mirroring the comma format of the other
            // list setters. Split drops the trailing empty piece on read, and a reading that
            // contains the delimiter would be split in two.
            c.append(s.get(i)).append(Constants.READINGS_DELIMITER);
        }
        editor.putString(kSavedReadings_key, c.toString());
        editor.apply();
    }

    public long getNextNagTime() {
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        // The stored value is an absolute epoch time in milliseconds, written by setNextNagTime.
        // The default 24 * 60 * 60 * 1000 = 86,400,000 ms is one day after the epoch, so as a
        // timestamp it lies far in the past.
        long millis = userdefaults.getLong(kNextNagTime_key, 24 * 60 * 60 * 1000);
        return millis;
    }

    /**
     * Picks the next nag time as now plus a random whole number of days and stores it for
     * getNextNagTime.
     */
    public void setNextNagTime() {
        // Counts the whole days from minNagDays to maxNagDays, inclusive of both ends. For
        // example, min 3 and max 7 give a range of 5. Random.nextInt throws
        // IllegalArgumentException when this is zero or less, that is, when maxNagDays <
        // minNagDays.
        int nagDaysRange = Globals.maxNagDays - Globals.minNagDays + 1;
        Random r = new Random();
        // nextInt(n) returns a value from 0 to n - 1, so with a range of 5 the delta is 0 to 4
        // days; minNagDays is not added to it.
        int nextNagDelta = r.nextInt(nagDaysRange);
        // The days-to-milliseconds product is computed in int before it is added to the long time.
        // It stays exact only while the delta is at most 24 days, since 25 days × 86,400,000 ms
        // exceeds Integer.MAX_VALUE.
        long nextNagMillis = System.currentTimeMillis() + nextNagDelta * 24 * 60 * 60 * 1000;
        SharedPreferences userdefaults = Globals.applicationContext.getSharedPreferences(USER_DEFAULTS, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = userdefaults.edit();
        editor.putLong(kNextNagTime_key, nextNagMillis);
        editor.apply();
    }
}
