/*
 * Tests the free tier's limits on the main screen: the weekly rollover, the nag-day gate, the
 * day-wait gate and the trial-file gate. It also tests the date rules in Utilities behind them.
 * Each screen test hands openMain a block that sets the Globals flags for its case, then drives
 * the screen by clicking and idling. The helpers give last Sunday, its "Week of" label, and the
 * date, hour and minute of the stored weekly time, so that a week start compares as one list.
 */
package com.prirovia.msomedgarcayce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.utilities.PersistentData;
import com.prirovia.mindsetengine.utilities.Utilities;

import org.junit.Test;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FreeTierTest extends SubscriptionScreens
{
    /**
     * One day in milliseconds, 86,400,000.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * A stored reading whose survival shows that play did not replace it.
     */
    static final String STORED = "[{\"category\":\"Patience\"}]";

    static LocalDate lastSunday()
    {
        // Gives today when today is Sunday; on a Wednesday, it gives the Sunday three days
        // earlier.
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
    }

    static String weekLabel()
    {
        // Month name and unpadded day in US English, so the label does not depend on the device
        // locale.
        return "Week of " + lastSunday().format(DateTimeFormatter.ofPattern("MMMM d", Locale.US));
    }

    /** Date, hour and minute of a calendar. */
    static List<Object> when(Calendar c)
    {
        // Calendar months count from 0, LocalDate months from 1.
        LocalDate date = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // Seconds and milliseconds are left out, so a stored time compares by the minute.
        return Arrays.asList(date, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    static Calendar weekFile()
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(PersistentData.INSTANCE.readFileWeekly());
        return c;
    }

    // Job 21, freemessagesdayrollover
    @Test
    public void weeklyRolloverLabelsTheWeekAndBuildsTheWeeksReading()
    {
        MainScreenFragment main = openMain(() ->
        {
            Globals.freeMessagesDayRollover = true;
            Globals.inhibitGate = true;
        });
        assertEquals(weekLabel(), text(main.layout, R.id.dateText));
        waitUntilEnabled(main);
        click(main.layout, R.id.playPauseButton);

        // Pressing play stored last Sunday at 00:01 as the week start.
        assertEquals(Arrays.asList(lastSunday(), 0, 1), when(weekFile()));
        assertEquals(3, UserDefaults.INSTANCE.getNumReadingSelection());
        String reading = UserDefaults.INSTANCE.getDailyDataS();
        // The week's reading names last Sunday's month and day with two digits, so the second
        // month gives month_02.mp3.
        assertTrue(reading.contains(String.format("month_%02d.mp3", lastSunday().getMonthValue())));
        assertTrue(reading.contains(String.format("date_%02d.mp3", lastSunday().getDayOfMonth())));
        // With the week just stored, the current period is no longer new.
        assertFalse(Utilities.isNewDate());
    }

    // Job 21, usenagdays
    @Test
    public void nagDayGateShowsOnPlayInsteadOfTheReading()
    {
        // Taken before opening so that the next nag time can be checked against it.
        long opened = System.currentTimeMillis();
        UserDefaults.INSTANCE.setDailyDataS(STORED);
        MainScreenFragment main = openMain(() ->
        {
            Globals.freeMessagesDayRollover = true;
            Globals.useNagDays = true;
        });
        // Dismisses the gate shown at launch; once the screen is ready, the gate must stay closed.
        click(main.subscriptionGate_yearly, R.id.continueText);
        waitUntilEnabled(main);
        assertNull(main.subscriptionGate_yearly);

        // Play now reopens the gate and marks the day-wait gate as shown instead of building a new
        // reading.
        click(main.layout, R.id.playPauseButton);
        assertNotNull(main.subscriptionGate_yearly);
        assertTrue(UserDefaults.INSTANCE.getDayWaitGateShown());
        assertTrue(UserDefaults.INSTANCE.getNextNagTime() >= opened);
        assertEquals(STORED, UserDefaults.INSTANCE.getDailyDataS());
    }

    // Rule: without nag days the day-wait gate is armed only once the stored reading is from another day
    @Test
    public void dayWaitGateWaitsForANewDay()
    {
        Calendar today = Calendar.getInstance();
        UserDefaults.INSTANCE.setDailyDataS(STORED);
        // Today in the stored form, which the day-wait gate treats as the same day.
        UserDefaults.INSTANCE.setLastDate(String.format("%d-%d-%d", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR)));
        MainScreenFragment main = openMain(() ->
        {
            Globals.freeMessagesDayRollover = true;
            Globals.inhibitGate = true;
        });
        assertFalse(main.showGateOnPlayPressed);

        // Day d%28+1 always differs from today's day and is valid in any month: 5 gives 6, 28
        // gives 1 and 31 gives 4.
        UserDefaults.INSTANCE.setLastDate(String.format("%d-%d-%d", today.get(Calendar.DAY_OF_MONTH) % 28 + 1, today.get(Calendar.MONTH), today.get(Calendar.YEAR)));
        // Makes the screen check the stored date again.
        main.resetDayTime();
        assertTrue(main.showGateOnPlayPressed);
    }

    // Job 21, omtrial
    @Test
    public void trialFileGateShowsOnPlayWhileTheFileIsThere()
    {
        MainScreenFragment main = openMain(() ->
        {
            Globals.omTrial = true;
            // The trial file is written before the screen opens.
            PersistentData.INSTANCE.saveFileOMTrial();
        });
        click(main.subscriptionGate_yearly, R.id.continueText);
        // the launch check after the greeting shows it again
        for (int i = 0; i < 30 && main.subscriptionGate_yearly == null; i++)
        {
            // Waits up to 30 half-second steps, 15 seconds in all, for the gate to come back.
            idle(500);
        }
        click(main.subscriptionGate_yearly, R.id.continueText);

        click(main.layout, R.id.playPauseButton);
        assertNotNull(main.subscriptionGate_yearly);
        // While the trial file exists, play shows the gate and stores no reading.
        assertEquals("", UserDefaults.INSTANCE.getDailyDataS());
        click(main.subscriptionGate_yearly, R.id.continueText);

        // Deleting succeeds only if the file is at MS/<name>.ms under external storage, and the
        // deletion ends the trial state for the next play.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "MS/" + Globals.omTrialFileName + ".ms").delete());
        click(main.layout, R.id.playPauseButton);
        assertNull(main.subscriptionGate_yearly);
        assertFalse(UserDefaults.INSTANCE.getDailyDataS().isEmpty());
    }

    // Rule: weekly rollover makes a new period after 7 days from the stored week start (or none stored); otherwise a date other than the stored last date is new
    @Test
    public void isNewDateUsesTheWeekFileOrTheLastDate()
    {
        Globals.freeMessagesDayRollover = true;
        // No stored week start counts as a new period.
        assertTrue(Utilities.isNewDate());
        // Eight days after the stored week start is new; six days is not.
        PersistentData.INSTANCE.saveFileWeekly(System.currentTimeMillis() - 8 * DAY);
        assertTrue(Utilities.isNewDate());
        PersistentData.INSTANCE.saveFileWeekly(System.currentTimeMillis() - 6 * DAY);
        assertFalse(Utilities.isNewDate());

        // subscribers are on the daily rule; the last date has the form MSAudioQueue.createPlayerItems stores
        UserDefaults.INSTANCE.setHasSubscription(true);
        // A subscriber with no last date stored gets a new day.
        assertTrue(Utilities.isNewDate());
        Calendar c = Calendar.getInstance();
        UserDefaults.INSTANCE.setLastDate(String.format("%d-%d-%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)));
        assertFalse(Utilities.isNewDate());
        // a reading from the same weekday a week earlier is not today's
        c.add(Calendar.DATE, -7);
        UserDefaults.INSTANCE.setLastDate(String.format("%d-%d-%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)));
        assertTrue(Utilities.isNewDate());
        c.add(Calendar.DATE, 7);
        UserDefaults.INSTANCE.setLastDate(String.format("%d-%d-%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)));
        // Back to today's date, under the daily rule with neither flag set.
        Globals.freeMessagesDayRollover = false;
        UserDefaults.INSTANCE.setHasSubscription(false);
        assertFalse(Utilities.isNewDate());
        UserDefaults.INSTANCE.setLastDate("1-0-2020");
        assertTrue(Utilities.isNewDate());
    }

    // Rule: the week starts last Sunday 00:01 and rolls over 7 days later at the reminder time; the label names that week or the given day
    @Test
    public void weekStartRolloverAndDateLabels()
    {
        // Reminder defaults are stored as strings.
        Globals.defaultReminderHour = "8";
        Globals.defaultReminderMinute = "30";
        Calendar rollover = Utilities.new7DayRollover();
        assertEquals(Arrays.asList(lastSunday(), 0, 1), when(weekFile()));
        // The rollover falls seven days after last Sunday, at the reminder time of 08:30.
        assertEquals(Arrays.asList(lastSunday().plusDays(7), 8, 30), when(rollover));

        // A day-month-year string is spelled out with weekday, month name and day; the argument
        // "today" gives an empty label.
        assertEquals("Monday, February 3", Utilities.getCurrentDateString("3-2-2025"));
        assertEquals("", Utilities.getCurrentDateString("today"));
        Globals.freeMessagesDayRollover = true;
        // Under the weekly rollover, a free user sees the current week's label whatever day is
        // passed.
        assertEquals(weekLabel(), Utilities.getCurrentDateString("3-2-2025"));
        assertEquals("", Utilities.getCurrentDateString("today"));
        UserDefaults.INSTANCE.setHasSubscription(true);
        // A subscriber gets the given day's label again.
        assertEquals("Monday, February 3", Utilities.getCurrentDateString("3-2-2025"));
    }
}
