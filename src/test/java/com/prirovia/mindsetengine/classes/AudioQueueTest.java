/*
 * Drives the main screen's audio through its real buttons and settings, with Robolectric's
 * MediaPlayer shadow standing in for playback and simulated time advanced in idle steps. Each test
 * starts as a subscribed user past the intro, launches SplashActivity into the main screen and
 * reads MSAudioQueue state through Globals.audioQueue. Helpers fix the local time to mid-hour,
 * drag the seek bar, and build a queue from a one-off script held in a temporary asset package.
 * The default time zone and Globals.pauseBackgroundMusic are JVM-wide, so tests put them back
 * afterwards.
 */
package com.prirovia.mindsetengine.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.TestStore;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.utilities.Utilities;
import com.prirovia.msomedgarcayce.AppTest;
import com.prirovia.msomedgarcayce.MainScreenFragment;
import com.prirovia.msomedgarcayce.R;
import com.prirovia.msomedgarcayce.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The main screen's audio, started from the screen's own buttons: the date greeting, today's
 * reading block by block, skipping, continuous play and the background music; then the rules of
 * the message script and of the stored queue.
 */
public class AudioQueueTest extends AppTest
{
    /**
     * Captured once when the class loads, before any test shifts the default zone, so localZone
     * can restore the JVM's real zone after each test.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    @Before
    public void subscribedUser()
    {
        // Holding the monthly product and setting the subscription and intro flags makes every
        // launch land on the main screen with full content; AppActivity adds the main screen
        // directly only when the intro is marked shown.
        TestStore.hold("com.prirovia.msomedgarcayce.sub.month");
        UserDefaults.INSTANCE.setHasSubscription(true);
        UserDefaults.INSTANCE.setIntroScreenShown();
    }

    /** Idles in 100 ms steps until done holds, at most ms. */
    static void until(BooleanSupplier done, long ms)
    {
        // The condition is tested before each step, so one that already holds costs no time; ms
        // 8000 allows at most 80 steps of 100 ms, and the assert below fails the test if it still
        // does not hold.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100)
            idle(100);
        assertTrue(done.getAsBoolean());
    }

    static MainScreenFragment openMain(Intent intent)
    {
        // The cast relies on subscribedUser having marked the intro shown; otherwise the container
        // would hold the intro screen.
        return (MainScreenFragment) screen(launchApp(intent));
    }

    /** Opens the main screen and lets the date greeting finish, which enables the screen. */
    static MainScreenFragment openMainAfterDate()
    {
        MainScreenFragment main = openMain(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // 8000 ms of simulated time is the budget for the four-clip date greeting to finish.
        until(() -> main.viewIsEnabled, 8000);
        return main;
    }

    static List<String> names(List<MSPlayerItem> items)
    {
        List<String> names = new ArrayList<>();
        for (MSPlayerItem item : items)
            names.add(item.fileName);
        return names;
    }

    static State state(MediaPlayer player)
    {
        // Reads the shadow's lifecycle state, so tests can tell PAUSED from STARTED without
        // calling the player.
        return shadowOf(player).getState();
    }

    static String text(TextView view)
    {
        return view.getText().toString();
    }

    /** Makes the local time half past this hour, so no hour or day boundary falls within a test. */
    static void localTime(int hour)
    {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in minutes from UTC to half past the target hour, wrapped into 0 to 1439 by
        // floorMod. Example: UTC 22:10 and hour 9 give 570 − 1330 = −760, which wraps to 680, so
        // the zone is GMT+11:20 and the local time is 09:30.
        int offset = Math.floorMod(hour * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 24 * 60);
        // A fixed GMT offset has no daylight saving, so the chosen hour holds for the whole test.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    @After
    public void localZone()
    {
        // TimeZone.setDefault is JVM-wide, so a shifted zone left in place would move every later
        // test's clock.
        TimeZone.setDefault(ZONE);
    }

    /** Pauses the playing reading with the play/pause button, then resumes it. */
    static void pauseAndResume(MainScreenFragment main, MSAudioQueue q)
    {
        // The button toggles: the first click must leave the reading's player paused, the second
        // must start it again.
        main.pausePlayButton.performClick();
        assertEquals(State.PAUSED, state(q.mediaPlayer));
        main.pausePlayButton.performClick();
        assertEquals(State.STARTED, state(q.mediaPlayer));
    }

    /** Drags the slider to progress as a finger does. */
    static void slide(SeekBar slider, int progress)
    {
        // Calling both touch callbacks around setProgress gives the order a real drag delivers, so
        // the listener sees the final progress whichever callback it acts on.
        SeekBar.OnSeekBarChangeListener finger = shadowOf(slider).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(slider);
        slider.setProgress(progress);
        finger.onStopTrackingTouch(slider);
    }

    @Test
    public void mainScreenGreetsWithTodaysDate()
    {
        localTime(9);
        AtomicInteger clips = new AtomicInteger();
        // clips counts each time the shadow asks for BLOB_CLIP's media info, which gets CLIP_MS;
        // every other source gets an hour so it cannot end during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            if (!source.equals(BLOB_CLIP))
                return new ShadowMediaPlayer.MediaInfo(3600000, 0);
            clips.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0);
        });
        MainScreenFragment main = openMain(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        MSAudioQueue q = Globals.audioQueue;
        // the greeting starts once, not again after a date check of the same day
        assertEquals(1, clips.get());
        Calendar c = Calendar.getInstance();
        // The weekday is named in US English and lowercased, the month is numbered from 1 and both
        // numbers are zero-padded. For Tuesday 5 March the queue is greeting_morning.mp3,
        // tuesday.mp3, month_03.mp3 and date_05.mp3.
        String day = new SimpleDateFormat("EEEE", Locale.US).format(c.getTime()).toLowerCase();
        assertEquals(Arrays.asList("greeting_morning.mp3", day + ".mp3", String.format("month_%02d.mp3", c.get(Calendar.MONTH) + 1),
                String.format("date_%02d.mp3", c.get(Calendar.DAY_OF_MONTH))), names(q.queue));
        // Only the greeting's first item is checked for its 300 ms delay.
        assertEquals(300, (int) q.queue.get(0).delay);
        assertEquals(State.STARTED, state(q.mediaPlayer));
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(c.getTime()), text(main.dateText));
        // The screen stays disabled while the greeting plays. readingComplete marks its end,
        // enables the screen and releases the player to null.
        assertFalse(main.viewIsEnabled);

        until(() -> q.readingComplete, 8000);
        assertTrue(main.viewIsEnabled);
        assertNull(q.mediaPlayer);

        // the greeting follows the hour: morning to 11, afternoon from 12 to 16, evening from 17
        int[] hours = {0, 11, 12, 16, 17, 23};
        String[] greetings = {"morning", "morning", "afternoon", "afternoon", "evening", "evening"};
        // Each pair checks both ends of a range, for example 11 gives morning and 12 gives
        // afternoon; playDate rebuilds the greeting queue directly, so no relaunch is needed.
        for (int i = 0; i < hours.length; i++)
        {
            localTime(hours[i]);
            q.playDate();
            assertEquals("greeting_" + greetings[i] + ".mp3", q.queue.get(0).fileName);
        }
    }

    @Test
    public void playButtonPlaysTodaysReadingBlockByBlock()
    {
        MainScreenFragment main = openMainAfterDate();
        MSAudioQueue q = Globals.audioQueue;
        // The first click starts the reading, posts the centre sparkles and stores today's queue;
        // every queued file name must appear in the stored string so a later start can rebuild it.
        main.pausePlayButton.performClick();
        Runnable sparkles = main.centerSparklesRunnable;
        assertTrue(main.centerSparklesHandler.hasCallbacks(sparkles));
        String category = q.currentCategory;
        // The reading opens with the category's own intro, for category Patience
        // intro_patience.mp3.
        assertEquals("intro_" + category.toLowerCase() + ".mp3", q.currentItem.fileName);
        assertEquals(State.STARTED, state(q.mediaPlayer));
        String stored = UserDefaults.INSTANCE.getDailyDataS();
        for (MSPlayerItem item : q.queue)
            assertTrue(stored.contains(item.fileName));

        // the intro names the category and stops at the end of its block
        until(() -> q.blockComplete, 5000);
        assertEquals(category, text(main.categoryTV));
        assertEquals(R.drawable.icon_play, shadowOf(main.pausePlayImage.getDrawable()).getCreatedFromResId());

        // the first message: its title and action appear on line 1, which is highlighted; the
        // reading's opening sparkles stop
        main.pausePlayButton.performClick();
        assertFalse(main.centerSparklesHandler.hasCallbacks(sparkles));
        assertFalse(main.centerSparklesHandler.hasCallbacks(main.centerSparklesRunnable));
        // 6000 ms covers the first message block; afterwards the first title and action lines must
        // show the texts of the first queue items that carry them.
        until(() -> q.blockComplete, 6000);
        assertEquals(q.queue.stream().filter(i -> i.titleText != null).findFirst().get().titleText, text(main.titleLabelArray.get(0)));
        assertEquals(q.queue.stream().filter(i -> i.actionText != null).findFirst().get().actionText, text(main.actionLabelArray.get(0)));
        assertEquals(Globals.titleHighlightColor, main.titleLabelArray.get(0).getCurrentTextColor());
        assertEquals(Globals.titleColor, main.titleLabelArray.get(1).getCurrentTextColor());

        // pause and resume the second message
        main.pausePlayButton.performClick();
        // 300 ms lets the second message's player get started before it is paused.
        idle(300);
        pauseAndResume(main, q);

        // At most 40 rounds of 500 ms, 20 s in all, clicking play whenever a block ends, as a
        // listener steps through the reading.
        for (int i = 0; i < 40 && !q.readingComplete; i++)
        {
            if (q.blockComplete)
                main.pausePlayButton.performClick();
            idle(500);
        }
        assertTrue(q.readingComplete);
        assertEquals(R.drawable.icon_play, shadowOf(main.pausePlayImage.getDrawable()).getCreatedFromResId());
        for (TextView line : main.titleLabelArray)
            assertEquals(Globals.titleColor, line.getCurrentTextColor());

        // a later start on the same day plays the stored queue
        UserDefaults.INSTANCE.setDailyDataS(stored.replace("intro_" + category.toLowerCase(), "intro_week"));
        // Renaming the stored intro and clearing Globals.audioQueue shows that the relaunch reads
        // the stored queue: a fresh build would pick intro_ plus the category, never intro_week.
        Globals.audioQueue = null;
        MainScreenFragment again = openMainAfterDate();
        again.pausePlayButton.performClick();
        assertEquals("intro_week.mp3", Globals.audioQueue.currentItem.fileName);
        // Every item after the intro matches the first start's queue in order.
        assertEquals(names(q.queue).subList(1, q.queue.size()), names(Globals.audioQueue.queue).subList(1, q.queue.size()));
    }

    @Test
    public void forwardAndBackMoveBetweenBlocks()
    {
        MainScreenFragment main = openMainAfterDate();
        MSAudioQueue q = Globals.audioQueue;
        main.pausePlayButton.performClick();
        // Forward stays disabled during the intro block and is enabled once the first message is
        // reached.
        assertFalse(main.fwdButton.isEnabled());
        until(() -> q.blockComplete, 5000);
        main.pausePlayButton.performClick();
        List<Integer> starts = q.breakQueueIndices;
        // breakQueueIndices holds the queue positions where blocks start; after the intro, the
        // second play click puts queueIndex at entry 1.
        assertEquals((int) starts.get(1), q.queueIndex);
        assertTrue(main.fwdButton.isEnabled());

        // forward starts the next message at once and shows the texts it skipped
        main.fwdButton.performClick();
        assertEquals((int) starts.get(2), q.queueIndex);
        assertEquals(State.STARTED, state(q.mediaPlayer));
        // Jumping from starts[1] to starts[2] skips a message, yet its title (the item after its
        // start) and its action (the item before the next start) are still shown.
        assertEquals(q.queue.get(starts.get(1) + 1).titleText, text(main.titleLabelArray.get(0)));
        assertEquals(q.queue.get(starts.get(2) - 1).actionText, text(main.actionLabelArray.get(0)));
        // 800 ms between clicks lets each started item get under way before the next jump.
        idle(800);
        main.fwdButton.performClick();
        assertEquals((int) starts.get(3), q.queueIndex);

        // back goes to a block start before the block playing
        idle(800);
        main.backButton.performClick();
        // Back must land on one of the recorded block starts below starts[3], not on an arbitrary
        // index.
        assertTrue(starts.contains(q.queueIndex));
        assertTrue(q.queueIndex < starts.get(3));
        assertEquals(State.STARTED, state(q.mediaPlayer));

        // forward reaches the outro, and forward there ends the reading
        for (int i = 0; i < 4 && !q.currentItem.type.equals("outro"); i++)
        {
            idle(800);
            main.fwdButton.performClick();
        }
        // Up to four forwards, stopping once the current item is the outro, must reach starts[4].
        assertEquals((int) starts.get(4), q.queueIndex);
        idle(800);
        main.fwdButton.performClick();
        // Forward on the outro ends the reading: forward is disabled and the player is left paused
        // rather than released.
        assertTrue(q.readingComplete);
        assertFalse(main.fwdButton.isEnabled());
        assertEquals(State.PAUSED, state(q.mediaPlayer));
    }

    @Test
    public void continuousPlaybackFromSettingsPlaysEveryBlockButTheIgnoredItems()
    {
        MainScreenFragment main = openMainAfterDate();
        // Settings opens on top of the hidden main screen; its left button turns continuous play
        // on, and its back button pops back to the main screen.
        main.getView().findViewById(R.id.settingsButton).performClick();
        idle(100);
        View settings = main.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        settings.findViewById(R.id.leftButton).performClick();
        assertTrue(UserDefaults.INSTANCE.getRunContinuous());
        settings.findViewById(R.id.backButton).performClick();
        idle(100);

        main.pausePlayButton.performClick();
        MSAudioQueue q = Globals.audioQueue;
        // 30 s of simulated time for the whole reading, since continuous play needs no click
        // between blocks.
        until(() -> q.readingComplete, 30000);
        // Items flagged ignoreWhenContinuous must keep duration 0, so they were never played;
        // every other item must record 1000 ms.
        for (MSPlayerItem item : q.queue)
            assertEquals(item.fileName, item.ignoreWhenContinuous ? 0 : 1000, item.duration);
        assertEquals(R.drawable.icon_play, shadowOf(main.pausePlayImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openingFromTheAlarmStartsAContinuousReadingAtOnce()
    {
        // The notification extra takes the alarm path: there is no date greeting, the queue starts
        // at index 0 at once and plays through continuously.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("notification", "notification");
        openMain(intent);
        MSAudioQueue q = Globals.audioQueue;
        assertFalse(q.playingDate);
        assertEquals(0, q.queueIndex);
        assertEquals(State.STARTED, state(q.mediaPlayer));
        until(() -> q.readingComplete, 30000);
        for (MSPlayerItem item : q.queue)
            assertEquals(item.fileName, item.ignoreWhenContinuous ? 0 : 1000, item.duration);
        // The alarm flag must be cleared once that reading completes.
        assertFalse(Globals.continuousFromAlarm);
    }

    @Test
    public void backgroundMusicLoopsAndTheSliderSetsItsVolume() throws Exception
    {
        UserDefaults.INSTANCE.setBackgroundVolume(0.3f);
        // Maps each asset descriptor to a string holding its offset, so the expected data source
        // built below from the same asset compares equal to the player's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        MainScreenFragment main = openMainAfterDate();
        MediaPlayer music = Globals.audioQueue.backgroundPlayer;
        String[] tracks = main.getContext().getAssets().list("audio/background");
        AssetFileDescriptor track = main.getContext().getAssets().openFd("audio/background/" + tracks[0]);
        // The background player must use the first file listed under audio/background.
        assertEquals(DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength()), shadowOf(music).getDataSource());
        assertTrue(music.isLooping());
        assertEquals(State.STARTED, state(music));
        assertEquals(0.3f, shadowOf(music).getLeftVolume(), 1e-6);

        main.getView().findViewById(R.id.settingsButton).performClick();
        idle(100);
        SeekBar slider = main.getActivity().findViewById(R.id.seekBar);
        // The slider position is the volume times 500: 0.3 gives 150, and dragging to 100 stores
        // 0.2 and sets both channels to 0.2.
        assertEquals(150, slider.getProgress());
        slide(slider, 100);
        assertEquals(0.2f, UserDefaults.INSTANCE.getBackgroundVolume(), 1e-6);
        assertEquals(0.2f, shadowOf(music).getLeftVolume(), 1e-6);
        assertEquals(0.2f, shadowOf(music).getRightVolume(), 1e-6);
    }

    @Test
    public void aTrackThatCannotPlayLeavesNoMusicAndPausingAndTheSliderStillWork() throws Exception
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] tracks = RuntimeEnvironment.getApplication().getAssets().list("audio/background");
        AssetFileDescriptor track = RuntimeEnvironment.getApplication().getAssets().openFd("audio/background/" + tracks[0]);
        // Registering an IOException for the first track's data source makes loading that track
        // fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength()), new IOException("unreadable"));
        MainScreenFragment main = openMainAfterDate();
        MSAudioQueue q = Globals.audioQueue;
        // With pauseBackgroundMusic on, pause and resume must still work with no playable track;
        // the finally restores the static flag so later tests are unaffected.
        Globals.pauseBackgroundMusic = true;
        try
        {
            main.pausePlayButton.performClick();
            idle(300);
            pauseAndResume(main, q);
        }
        finally
        {
            Globals.pauseBackgroundMusic = false;
        }

        main.getView().findViewById(R.id.settingsButton).performClick();
        idle(100);
        SeekBar slider = main.getActivity().findViewById(R.id.seekBar);
        slide(slider, 100);
        // The slider still stores the new volume, 100 / 500 = 0.2, although no music player works.
        assertEquals(0.2f, UserDefaults.INSTANCE.getBackgroundVolume(), 1e-6);
    }

    /** Builds today's queue for the main screen from this script and these delays instead of the app's. */
    static MSAudioQueue build(MainScreenFragment main, String script, String delays) throws Exception
    {
        // A throwaway zip with the two config entries under assets/ serves as a package whose
        // assets replace the app's script and delays.
        File apk = File.createTempFile("script", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
        {
            zip.putNextEntry(new ZipEntry("assets/config/MSMessageScript.csv"));
            zip.write(script.getBytes());
            zip.putNextEntry(new ZipEntry("assets/config/MSMessageDelays.csv"));
            zip.write(delays.getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Only the constructor runs under this wrapper, so whatever it reads through getAssets
        // comes from the temporary package.
        Globals.activityContext = new ContextWrapper(main.getActivity())
        {
            @Override
            public AssetManager getAssets()
            {
                return assets;
            }
        };
        MSAudioQueue q = new MSAudioQueue();
        // Restored at once, so everything after construction uses the real activity.
        Globals.activityContext = main.getActivity();
        q.setAudioQueueListener(main);
        // Builds today's queue from the loaded script and fills breakQueueIndices with the block
        // starts.
        q.createPlayerItems(false);
        return q;
    }

    @Test
    public void scriptGrammarBuildsBodiesVariablesPicksFiltersAndDelays() throws Exception
    {
        MainScreenFragment main = openMain(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // titles and actions rows pair a file stem with its text, var declares a pick, messagebody
        // blocks list steps with optional filters, and category holds the intro, messages and
        // outro. In the delays file seconds become milliseconds, and chime_* covers every chime
        // file.
        MSAudioQueue q = build(main, String.join("\n", "key,value", "// a comment row,x",
                "titles,t_kindness,Kindness comes back,t_patience,Patience brings calm,t_courage,Courage grows quietly",
                "actions,a_call,Call someone you care about,a_walk,Take a short walk outside,a_write,Write down one good thing",
                "var,v_closing",
                "messagebody_kind", "display_title_text,title,t_k", "title_msg", "display_action_text,action,a_c", "endmessagebody",
                "messagebody", "r_chime", "display_title_text,title", "display_action_text,action", "endmessagebody",
                "category,Only", "intro", "ignore_when_continuous,intro_prompt,v_closing",
                "message", "body,messagebody_kind", "message", "body", "outro", "tvar2,v_closing", "endcategory"),
                "file,seconds\nintro_prompt,1.5\nchime_*,0.25\nclosing_01,2,x\nclosing_02,2,x\n");
        List<String> files = names(q.queue);
        List<Integer> starts = q.breakQueueIndices;
        List<MSPlayerItem> titled = new ArrayList<>(), acted = new ArrayList<>();
        for (MSPlayerItem item : q.queue)
        {
            if (item.titleText != null)
                titled.add(item);
            if (item.actionText != null)
                acted.add(item);
        }

        // the intro: a plain delay, the row's flag and the variable's one pick, reused in the outro
        MSPlayerItem prompt = q.queue.get(0);
        // 1.5 s in the delays file becomes 1500 ms, and the row's ignore_when_continuous flag also
        // marks the item as a block start.
        assertEquals("intro_prompt.mp3", prompt.fileName);
        assertEquals(1500, (int) prompt.delay);
        assertTrue(prompt.ignoreWhenContinuous && prompt.startFlag);
        // v_closing is picked once per build: the same closing_01 or closing_02 follows the intro
        // and ends the outro.
        String closing = files.get(1);
        assertTrue(closing.matches("closing_0[12]\\.mp3"));
        assertEquals(closing, files.get(files.size() - 1));
        // The closing pick carries no delay.
        assertEquals(0, (int) q.queue.get(1).delay);

        // message 1, the named body: its filters pick the title and the action
        assertEquals(2, (int) starts.get(0));
        // Message 1 starts at index 2, after the prompt and the closing, and its t_k filter leaves
        // only t_kindness.
        assertEquals("t_kindness.mp3", titled.get(0).fileName);
        assertEquals("Kindness comes back", titled.get(0).titleText);
        // title_msg adds the picked title's stem with _msg appended.
        assertTrue(files.contains("t_kindness_msg.mp3"));
        assertEquals("a_call.mp3", acted.get(0).fileName);
        assertEquals("Call someone you care about", acted.get(0).actionText);

        // message 2, the bare body: an r_ pick with its * delay, then a title and an action of the rest
        MSPlayerItem chime = q.queue.get(starts.get(1));
        assertTrue(chime.fileName.matches("chime_0[12]\\.mp3"));
        // 0.25 s from the chime_* row gives 250 ms.
        assertEquals(250, (int) chime.delay);
        // Kindness and call went to message 1, so message 2 picks its title and action from the
        // rest.
        assertTrue(titled.get(1).fileName.matches("t_(patience|courage)\\.mp3"));
        assertTrue(acted.get(1).fileName.matches("a_(walk|write)\\.mp3"));
        // whichMessage counts from 0, so message 2 has 1.
        assertEquals(1, titled.get(1).whichMessage);

        // the outro: tvar2 names message 2's title
        MSPlayerItem outro = q.queue.get(starts.get(2));
        assertEquals("outro", outro.type);
        assertEquals(titled.get(1).fileName, outro.fileName);
        // Three block starts in all: the two messages and the outro.
        assertEquals(3, starts.size());
    }

    @Test
    public void everyBuildPicksFromWholeFilterListsAndKeepsAFixedActionSet() throws Exception
    {
        MainScreenFragment main = openMain(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // The fixed action set a_walk|a_write hands its files to the messages in order, one each;
        // an empty delays file leaves every delay unset.
        MSAudioQueue q = build(main, String.join("\n", "key,value",
                "titles,t_kindness,Kindness comes back,t_patience,Patience brings calm,t_courage,Courage grows quietly",
                "actions,a_walk|a_write,Walk then write",
                "messagebody_kind", "display_title_text,title,t_k", "action", "endmessagebody",
                "messagebody", "display_title_text,title", "action", "endmessagebody",
                "category,Kind", "message", "body,messagebody_kind", "message", "body", "endcategory",
                "category,Plain", "message", "body", "message", "body,messagebody_kind", "endcategory"),
                "file,seconds\n");
        // the kind body's filter gives its message the one t_k title, in whichever category and build
        List<String> seen = new ArrayList<>();
        // Up to 40 builds, stopping once both categories have come up; the kind body sits in
        // message 1 of Kind but in message 2 of Plain.
        for (int build = 0; build < 40 && seen.size() < 2; build++)
        {
            if (!seen.contains(q.currentCategory))
                seen.add(q.currentCategory);
            int kindMessage = q.currentCategory.equals("Kind") ? 0 : 1;
            // Titles are indexed by whichMessage, each message holding one titled item.
            List<String> byMessage = Arrays.asList("", "");
            for (MSPlayerItem item : q.queue)
                if (item.titleText != null)
                    byMessage.set(item.whichMessage, item.fileName);
            assertEquals("t_kindness.mp3", byMessage.get(kindMessage));
            assertTrue(byMessage.get(1 - kindMessage).matches("t_(patience|courage)\\.mp3"));
            // the fixed set names the actions of messages 1 and 2 in order
            List<String> files = names(q.queue);
            assertTrue(files.indexOf("a_walk.mp3") < files.indexOf("a_write.mp3"));
            assertEquals(0, q.queue.get(files.indexOf("a_walk.mp3")).whichMessage);

            // Clearing the stored queue makes the next createPlayerItems draw a new queue instead
            // of rebuilding today's stored one.
            UserDefaults.INSTANCE.setDailyDataS("");
            q.createPlayerItems(false);
        }
        // Both categories must come up within the 40 builds, so the check covers each.
        assertEquals(2, seen.size());
    }

    static String describe(MSPlayerItem i)
    {
        // Joins every compared field of an item; dataSource is reduced to present or absent, so
        // two builds compare by content alone.
        return String.join(",", i.fileName, i.type, "" + i.queueIndex, "" + i.startFlag, "" + i.stopFlag, "" + i.delay,
                "" + i.ignoreWhenContinuous, "" + i.displayCategoryText, i.titleText, "" + i.whichTitleText, i.actionText,
                "" + i.whichActionText, "" + i.whichMessage, "" + i.missing, "" + (i.dataSource != null));
    }

    static List<String> describe(List<MSPlayerItem> items)
    {
        List<String> all = new ArrayList<>();
        for (MSPlayerItem item : items)
            all.add(describe(item));
        return all;
    }

    @Test
    public void storedQueueRoundTripsTheSameDayAndIsRebuiltOnANewDay()
    {
        MainScreenFragment main = openMainAfterDate();
        main.pausePlayButton.performClick();
        MSAudioQueue q = Globals.audioQueue;
        List<String> built = describe(q.queue);
        List<Integer> starts = new ArrayList<>(q.breakQueueIndices);
        String category = q.currentCategory;
        String stored = UserDefaults.INSTANCE.getDailyDataS();

        // A same-day rebuild must restore the same category, every item field and the block starts
        // from the stored string.
        q.createPlayerItems(false);
        assertEquals(category, q.currentCategory);
        assertEquals(built, describe(q.queue));
        assertEquals(starts, q.breakQueueIndices);

        // An old last date makes the next build a new day's, so the stored queue, marked by
        // renaming its intro, must be discarded.
        UserDefaults.INSTANCE.setLastDate("1-0-2000");
        UserDefaults.INSTANCE.setDailyDataS(stored.replace(q.queue.get(0).fileName, "intro_week.mp3"));
        q.createPlayerItems(false);
        // The fresh build picks a new intro, records today so isNewDate turns false, and
        // overwrites the stored string.
        assertTrue(q.queue.get(0).fileName.matches("intro_(patience|balance)\\.mp3"));
        assertFalse(Utilities.isNewDate());
        assertFalse(UserDefaults.INSTANCE.getDailyDataS().contains("intro_week"));
    }
}
