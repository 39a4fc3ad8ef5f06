/*
 * Builds and plays a queue of short audio clips described by a CSV script in the app assets. The
 * constructor parses that script into per-category message blocks, reusable message bodies, title
 * and action pools split by filter prefix, and a table of per-clip delays. createPlayerItems
 * expands one category into a flat list of MSPlayerItem by choosing bodies, titles, actions and
 * variable clips at random, then saves that list as JSON in UserDefaults. When the listener allows
 * stored JSON, the date is not new and saved data exists, it rebuilds the list from that JSON
 * instead. playItem drives one MediaPlayer whose completion listener advances queueIndex, halts at
 * block ends unless playback is continuous, and posts the next item after the finished clip's
 * delay; the navigation methods move the same queueIndex and flags, and the listener must be set
 * before any queue is built.
 */
package com.prirovia.mindsetengine.classes;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;
import com.prirovia.mindsetengine.fragments.SettingsFragment;
import com.prirovia.mindsetengine.utilities.PersistentData;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The class used to choose, build and play message audio
 */

public class MSAudioQueue implements SettingsFragment.MusicVolumeListener
{
    /**
     * Callbacks the queue makes into the UI while it builds and plays; the whichAction and
     * whichTitle arguments are positions in the per-build action and title text lists, and which
     * or whichLabel is a message number counted across the message blocks of the current build.
     */
    public interface AudioQueueListener
    {
        void setActionText(String text, final int whichAction);
        void setTitleText(String text, final int whichTitle);
        void removeAllMessageHighlights();
        void setMessageHighlight(final int which);
        void extendLine(final int whichLabel);
        void enableForwardButton(final boolean enable);
        void enableAdvanceButtons(final boolean enable);
        int getNumTitles();
        void readingComplete();
        void setUIForPlayingDate(final boolean isDateAudio);
        void removeGenericInstagramImage();
        void setNumMessages(final int numMessages);
        String chooseCategory();
        String chooseCategoryWithSelection();
        void setCategoryLabelText(final String category);
        void setPausePlayToPause();
        boolean useStoredJSON();
        void messageBlockCompleted();
        void startStopTempSparkles(boolean start);
    }

    /**
     * Set through setAudioQueueListener; createPlayerItems, the completion listener and the text
     * runnables call it without null checks, so it must be assigned before a queue is built or
     * played.
     */
    AudioQueueListener audioQueueListener;
    /**
     * Created lazily by playItem, which also attaches the completion listener, and reset between
     * clips; clearQueue and the end of a date-only playback set it to null, and pausePlayPressed
     * treats null as "nothing built yet".
     */
    MediaPlayer mediaPlayer;
    /**
     * Looping music player kept separate from mediaPlayer, so clip changes never interrupt it;
     * null when it is not running or when its start failed.
     */
    MediaPlayer backgroundPlayer;
    /**
     * Category name to its blocks; row 0 of each block is a one-cell marker ("intro", "message",
     * "outro" or "replayintro") and the later rows are copied CSV rows of clip names and flag
     * cells.
     */
    HashMap<String, ArrayList<ArrayList<ArrayList<String>>>> messages = new HashMap<String, ArrayList<ArrayList<ArrayList<String>>>>();
    /**
     * Clip name without extension to the pause in milliseconds after that clip ends; a clip with
     * no entry gets a delay of 0.
     */
    HashMap<String, Integer> delays = new HashMap<String, Integer>();
    /**
     * Flat playback list filled by createPlayerItems or playDate; each item's queueIndex is set to
     * its position at the time it is added.
     */
    ArrayList<MSPlayerItem> queue;
    String currentCategory;
    /**
     * Item playing now or next; the completion listener, playItem and the delayed text runnables
     * all read it, so it has to stay in step with queueIndex.
     */
    MSPlayerItem currentItem;
    /**
     * The date clips appended by the most recent date build, held alongside their copies in queue.
     */
    ArrayList<MSPlayerItem> dateQueue;
    /**
     * True while playDate's date-only queue plays; when that queue ends the completion listener
     * releases mediaPlayer.
     */
    boolean playingDate;
    int messageIdx;
    /**
     * Position in queue of the current item; the completion listener increments it before posting
     * the next play.
     */
    int queueIndex;
    /**
     * Set when the final queue item ends; pausePlayPressed then starts a replay instead of
     * resuming.
     */
    boolean readingComplete;
    /**
     * True from an item's completion until the next playItem reaches start(), so a pause during
     * the inter-clip delay can be resumed by playing queueIndex afresh.
     */
    boolean stoppedState;
    /**
     * Set when a stopFlag item ends or the queue runs out; a resume then skips to and plays the
     * next block.
     */
    boolean blockComplete;
    /**
     * Checked first in playItem so a delayed post that fires after a pause plays nothing; also set
     * at every block end.
     */
    boolean paused;
    /**
     * When true, intro items are skipped and replayintro items play; when false, replayintro items
     * are skipped.
     */
    boolean replayMode;
    /**
     * Position in breakQueueIndices of the block in progress; starts at -1 and playItem increments
     * it at each start item that is not a date or intro clip.
     */
    int currentBreakQueueIndex;
    /**
     * Milliseconds of the current block's clips already played before the current one;
     * previousTrack adds the current position to it.
     */
    float totalBlockTime;
    /**
     * Kept together with delayedPlayRunnable so clearQueue and the skip methods can cancel a
     * pending next-item post.
     */
    Handler delayedPlayHandler;
    Runnable delayedPlayRunnable;

    // these store the random choices for the current message
    ArrayList<String> variableArray = new ArrayList<String>();
    /**
     * Maps each script "var" name to the clip chosen for it in this build; a cell equal to the var
     * name is replaced by that clip.
     */
    HashMap<String, String> variables = new HashMap<String, String>();
    /**
     * Title key from a "titles" row to its display text; actionTextDictionary holds the same for
     * actions.
     */
    HashMap<String, String> titleTextDictionary = new HashMap<String, String>();
    HashMap<String, String> actionTextDictionary = new HashMap<String, String>();
    /**
     * File names with extensions from Globals.blob; every random clip choice and wildcard delay is
     * a prefix search over this list.
     */
    ArrayList<String> allFiles = new ArrayList<String>();
    /**
     * Unfiltered title pool; the constructor moves every title matching a filter prefix out of it
     * into titlesByFilter, and actions are split the same way.
     */
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> actions = new ArrayList<String>();
    /**
     * Filter prefix to the titles starting with it; a message whose body names that filter draws
     * its title only from this list.
     */
    HashMap<String, ArrayList<String>> titlesByFilter = new HashMap<String, ArrayList<String>>();
    HashMap<String, ArrayList<String>> actionsByFilter = new HashMap<String, ArrayList<String>>();
    /**
     * Body name to the list of bodies stored under it; each body is a list of rows that replaces a
     * "body" row in a category block.
     */
    HashMap<String, ArrayList<ArrayList<ArrayList<String>>>> messageBodies = new HashMap<String, ArrayList<ArrayList<ArrayList<String>>>>();

    ArrayList<Integer> blockStartItems = new ArrayList<Integer>();
    /**
     * One filter prefix per expanded body in block order, with "" meaning the unfiltered pool;
     * actionFilters is kept the same length by padding.
     */
    ArrayList<String> titleFilters = new ArrayList<String>();
    ArrayList<String> actionFilters = new ArrayList<String>();
    /**
     * Queue indices of the first item of each non-intro block, used by previousTrack as jump
     * targets and saved in the stored JSON.
     */
    ArrayList<Integer> breakQueueIndices = new ArrayList<Integer>();
    /**
     * -1 means not yet known; startBackgroundPlayer then uses 0.5 until it reads the stored
     * volume.
     */
    float backgroundVolume = -1;

    /**
     * Parses the script row by row with a chain of key tests whose order matters: comment, var,
     * titles and actions rows are recognised even inside a body, and body rows are captured before
     * category logic sees them.
     */
    public  MSAudioQueue()
    {
        Globals.categoryText = new ArrayList<String>();
        String key, currentCategory = null, currentMessageBody = "";

        readingComplete = true;
        // Loaded before the delay table is read, because wildcard delay keys expand against these
        // file names.
        allFiles = Globals.blob.contentsOfBlobFile();
        String fileName = "config/MSMessageScript.csv";
        // Column 0 of each row is the key that picks the branch below; the remaining columns are
        // arguments or clip cells.
        ArrayList<ArrayList<String>> script = Utilities.readCSVFileFromAssets(fileName, true);
        ArrayList<ArrayList<String>> block = new ArrayList<ArrayList<String>>();
        ArrayList<ArrayList<ArrayList<String>>> categoryBlocks = new ArrayList<ArrayList<ArrayList<String>>>();
        Globals.readingsPerCategory = new HashMap<String, Integer>();
        ArrayList<String> titleFilterArray = new ArrayList<String>(), actionFilterArray = new ArrayList<String>();
        boolean inMessage = false, inMessageBody = false;
        int numReadings = 0;
        for (ArrayList<String> row : script)
        {

            key = row.get(0);
            // Any key containing "//" anywhere skips the whole row.
            if (key.contains("//"))
                continue;
            else
            if (key.equals("var"))
            {
                variableArray.add(row.get(1));
            }
            else
            if (key.equals("titles"))
            {
                String title, titleText;
                // Cells after the key alternate name and text, so the loop advances i twice per
                // pair; a row ["titles","t_a","Text A","t_b","Text B"] adds t_a and t_b, and an
                // odd number of cells after the key would read past the row end.
                for (int i = 1; i < row.size(); i++)
                {
                    title = row.get(i++);
                    titleText = row.get(i);
                    titles.add(title);
                    titleTextDictionary.put(title, titleText);
                }
            }
            else
            if (key.equals("actions"))
            {
                String action, actionText;
                for (int i = 1; i < row.size(); i++)
                {
                    action = row.get(i++);
                    actionText = row.get(i);
                    actions.add(action);
                    actionTextDictionary.put(action, actionText);
                }
            }
            else
            if (key.contains("messagebody") && !key.contains("endmessagebody"))
            {
                // Any key containing "messagebody" but not "endmessagebody" opens a body named by
                // the whole key; opening the same name again replaces its list.
                block = new ArrayList<ArrayList<String>>();
                messageBodies.put(key, new ArrayList<ArrayList<ArrayList<String>>>());
                currentMessageBody = key;
                inMessageBody = true;
            }
            else
            if (key.contains("endmessagebody"))
            {
                // Stores the captured rows as one body under the name opened last.
                ArrayList<ArrayList<ArrayList<String>>> body = messageBodies.get(currentMessageBody);
                body.add(block);
                block = null;
                categoryBlocks = null;
                inMessageBody = false;
            }
            else
            if (inMessageBody)
            {
                // Body rows are copied as they stand; a display row with a third cell also records
                // that cell as a filter prefix for splitting the pools below.
                ArrayList<String> newRow = new ArrayList<String>();
                for (int i = 0; i < row.size(); i++)
                    newRow.add(row.get(i));
                block.add(newRow);
                if (row.get(0).equals("display_title_text"))
                {
                    // these define which actions/titles can be randomly selected
                    if (row.size() == 3)
                        titleFilterArray.add(row.get(2));
                }
                if (row.get(0).equals("display_action_text"))
                {
                    if (row.size() == 3)
                        actionFilterArray.add(row.get(2));
                }

            }
            else
            if (key.equals("category"))
            {
                // Starts a category: a fresh block and block list, and the reading count restarts
                // at zero.
                currentCategory = row.get(1);
                Globals.categoryText.add(currentCategory);
                block = new ArrayList<ArrayList<String>>();
                categoryBlocks = new ArrayList<ArrayList<ArrayList<String>>>();
                inMessage = true;
                numReadings = 0;    // set to zero at the beginning of each category.  This tells you how many messages are in a category
            }
            else
            if (key.equals("endcategory"))
            {
                // Flushes the last open block, so a category's final message or outro is kept even
                // though no keyword follows it.
                if (block != null && block.size() > 0)
                    categoryBlocks.add(block);
                messages.put(currentCategory, categoryBlocks);
                inMessage = false;
            }
            else
            if (inMessage)
            {
                // A type keyword closes the open block and starts a new one whose first row is the
                // one-cell marker; only "message" counts as a reading, so readingsPerCategory only
                // gains an entry for a category that has at least one message.
                if (key.equals("message") || key.equals("intro") || key.equals("outro") || key.equals("replayintro"))
                {
                    if (block != null && block.size() > 0)
                        categoryBlocks.add(block);
                    block = new ArrayList<ArrayList<String>>();
                    if (key.equals("intro"))
                    {
                        ArrayList<String> newRow = new ArrayList<String>();
                        newRow.add("intro");
                        block.add(newRow);
                    }
                    else
                    if (key.equals("message"))
                    {
                        ArrayList<String> newRow = new ArrayList<String>();
                        newRow.add("message");
                        block.add(newRow);
                        numReadings++;
                        Globals.readingsPerCategory.put(currentCategory, numReadings);
                    }
                    else
                    if (key.equals("outro"))
                    {
                        ArrayList<String> newRow = new ArrayList<String>();
                        newRow.add("outro");
                        block.add(newRow);
                    }
                    else
                    if (key.equals("replayintro"))
                    {
                        ArrayList<String> newRow = new ArrayList<String>();
                        newRow.add("replayintro");
                        block.add(newRow);
                    }
                }
                else
                {
                    // Any other row inside a category becomes one row of the open block, with all
                    // its cells copied.
                    ArrayList<String> newRow = new ArrayList<String>();
                    for (int i = 0; i < row.size(); i++)
                        newRow.add(row.get(i));
                    block.add(newRow);
                }
            }
        }
        // put the titles into a dictionary with the key being the filter prefix
        for (String filter : titleFilterArray)
        {
            // Moves titles starting with the filter into that filter's list; since moved titles
            // leave the main pool, a title matching two filters goes only to the first. Example:
            // filter "t_love" and titles [t_love1, t_calm] give {t_love:[t_love1]} and titles
            // [t_calm].
            ArrayList<String> titlesToFilter = new ArrayList<String>();
            for (String title : titles)
            {
                if (title.startsWith(filter))
                    titlesToFilter.add(title);
            }
            titlesByFilter.put(filter, titlesToFilter);
            // remove the titles from the main list
            for (String title : titlesToFilter){
                titles.remove(title);
            }
            titlesByFilter.put(filter, titlesToFilter);
        }
        for (String filter : actionFilterArray)
        {
            ArrayList<String> actionsToFilter = new ArrayList<String>();
            for (String action : actions)
            {
                if (action.startsWith(filter))
                    actionsToFilter.add(action);
            }
            // remove the actions from the main list
            for (String action : actionsToFilter){
                actions.remove(action);
            }
            actionsByFilter.put(filter, actionsToFilter);
        }

        // load the delays
        fileName = "config/MSMessageDelays.csv";
        ArrayList<ArrayList<String>> delaysArray = Utilities.readCSVFileFromAssets(fileName, true);
        delays = new HashMap<String, Integer>();
        for (ArrayList<String> row : delaysArray)
        {
            // Only two-cell rows count; seconds become whole milliseconds, so "1.5" stores 1500.
            if (row.size() == 2)
            {
                key = row.get(0);
                int idx = key.indexOf("*");
                // A key without "*" is stored as it is; later rows with the same key overwrite
                // earlier ones.
                if (idx == -1)
                {
                    delays.put(key, (int) (Float.valueOf(row.get(1)) * 1000));
                }
                else
                {
                    // get the start of the key
                    String keyLabel = key.substring(0, idx);
                    // With "*", every file whose name starts with the text before the star gets
                    // the delay under its name cut at the first dot; "bell*" with 2 maps
                    // "bell_01.mp3" to "bell_01": 2000.
                    for (int i = 0; i < allFiles.size(); i++)
                    {
                        String filename = allFiles.get(i);
                        if (allFiles.get(i).startsWith(keyLabel))
                        {
                            String[] substrings = filename.split("\\.");
                            filename = substrings[0];
                            delays.put(filename, (int) (Float.valueOf(row.get(1)) * 1000));
                        }
                    }
                }
            }
        }
    }

    /**
     * Must be called before createPlayerItems, playDate or any playback, since those dereference
     * the listener.
     */
    public void setAudioQueueListener(AudioQueueListener listener)
    {
        audioQueueListener = listener;
    }

    /**
     * Picks uniformly among files whose names start with key and returns the name cut at the first
     * dot; returns "_missingfile" rather than null when nothing matches.
     */
    String selectRandomString(String key)
    {
        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < allFiles.size(); i++)
        {
            if (allFiles.get(i).startsWith(key))
                array.add(allFiles.get(i));
        }
        if (array.size() > 0)
        {
            int idx = (int) (Math.random() * array.size());
            String file = array.get(idx);
            String[] substrings = file.split("\\.");
            file = substrings[0];
            return file;
        }
        else
            return "_missingfile";
    }

    /**
     * Appends the spoken greeting and date clips to queue, which must already exist; playDate
     * creates and clears it first.
     */
    void getDateAudio()
    {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int dayNum = cal.get(Calendar.DAY_OF_WEEK);
        int hrNum = cal.get(Calendar.HOUR_OF_DAY);  // returns in 24hr format

        String s = String.format("%d-%d-%d", dayNum, month, year);
        // get the name of the day of the week
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        // Formatted in the US locale and lowercased, so the day name is a file prefix such as
        // "monday" on any device language.
        String day = sdf.format(cal.getTime()).toLowerCase();

        int dateDayNum = cal.get(Calendar.DAY_OF_MONTH);

        // transform this into the names that corresponds to the files
        String monthName = String.format("month_%02d", month);
        String dateDayName = String.format("date_%02d", dateDayNum);

        // get the greeting
        String greeting = "greeting_evening";
        // Hours 0 to 11 give morning, 12 to 16 afternoon and 17 onward evening; at 14:00 the
        // greeting prefix is "greeting_afternoon".
        if (hrNum < 12)
            greeting = "greeting_morning";
        else
        if (hrNum < 17)
            greeting = "greeting_afternoon";;

        // choose from these
        ArrayList<String> dateArray = new ArrayList<String>();
        String greetingStr = selectRandomString(greeting);
        String dayStr = selectRandomString(day);
        monthName = selectRandomString(monthName);
        dateDayName = selectRandomString(dateDayName);

        dateArray.add(greetingStr);
        // Under free day rollover only subscribers hear the day and date clips; everyone else
        // hears just the greeting.
        if (Globals.freeMessagesDayRollover)
        {
            if (UserDefaults.INSTANCE.getHasSubscription())
            {
                dateArray.add(dayStr);
                dateArray.add(monthName);
                dateArray.add(dateDayName);
            }
        }
        else
        {
            dateArray.add(dayStr);
            dateArray.add(monthName);
            dateArray.add(dateDayName);
        }
        dateQueue = new ArrayList<MSPlayerItem>();
        int startBlock = 0;
        for (String filename : dateArray)
        {
            MSPlayerItem newPlayerItem = new MSPlayerItem();
            newPlayerItem.type = "date";
            newPlayerItem.fileName = filename + ".mp3";
            // Taken before the add, so it equals the item's position in queue.
            newPlayerItem.queueIndex = queue.size();
            newPlayerItem.setDataSource();

            // The first date clip starts the block and the last gets stopFlag, so the whole date
            // plays as one block and halts.
            if (startBlock++ == 0)
                newPlayerItem.startFlag = true;

            dateQueue.add(newPlayerItem);
            Integer delay = delays.get(filename);
            if (delay == null)
                delay = 0;
            newPlayerItem.delay = delay;
            queue.add(newPlayerItem);
        }
        queue.get(queue.size()-1).stopFlag = true;
    }

    /**
     * Appends month and day-of-month clips for the stored weekly time; these items get type "" and
     * no start or stop flags because they are spliced into the middle of a message block.
     */
    public void getWeeklyDateAudio()
    {
        // date info based on the stored weekly time in milliseconds
        long dateMillis = PersistentData.INSTANCE.readFileWeekly();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateMillis);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int dayNum = cal.get(Calendar.DAY_OF_WEEK);
        int hrNum = cal.get(Calendar.HOUR_OF_DAY);  // returns in 24hr format

        String s = String.format("%d-%d-%d", dayNum, month, year);
        // get the name of the day of the week
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.US);
        String day = sdf.format(cal.getTime()).toLowerCase();

        int dateDayNum = cal.get(Calendar.DAY_OF_MONTH);

        // transform this into the names that corresponds to the files
        String monthName = String.format("month_%02d", month);
        String dateDayName = String.format("date_%02d", dateDayNum);

        monthName = selectRandomString(monthName);
        dateDayName = selectRandomString(dateDayName);

        // choose from these
        ArrayList<String> dateArray = new ArrayList<String>();
        dateArray.add(monthName);
        dateArray.add(dateDayName);
        dateQueue = new ArrayList<MSPlayerItem>();
        for (String filename : dateArray)
        {
            MSPlayerItem newPlayerItem = new MSPlayerItem();
            newPlayerItem.type = "";
            newPlayerItem.fileName = filename + ".mp3";
            newPlayerItem.queueIndex = queue.size();
            newPlayerItem.setDataSource();

            dateQueue.add(newPlayerItem);
            Integer delay = delays.get(filename);
            if (delay == null)
                delay = 0;
            newPlayerItem.delay = delay;
            queue.add(newPlayerItem);
        }
    }

    /**
     * Replaces whatever queue exists with the date clips alone and plays from the first;
     * playingDate makes the completion listener release the player when they finish.
     */
    public void playDate()
    {
        playingDate = true;
        blockComplete = false;
        readingComplete = false;
        if (queue == null)
            queue = new ArrayList<MSPlayerItem>();
        queue.clear();
        getDateAudio();
        queueIndex = 0;
        currentItem = queue.get(queueIndex);
        playItem(currentItem);
    }

    /**
     * Sets the category and resets messageIdx to 0.
     */
    void setCategory(String which)
    {
        messageIdx = 0;
        currentCategory = which;
    }

    // SettingsFragment.MusicVolumeListener interface
    @Override
    public float getVolume()
    {
        return backgroundVolume;
    }

    /**
     * Also saved in UserDefaults, which startBackgroundPlayer reads when it next creates a player.
     */
    @Override
    public void onVolumeChanged(float value)
    {
        backgroundVolume = value;
        // With no background player (its start failed) the volume is only stored.
        if (backgroundPlayer != null)
            backgroundPlayer.setVolume(backgroundVolume, backgroundVolume);
        UserDefaults.INSTANCE.setBackgroundVolume(value);
    }

    /**
     * Builds the playback queue, either restored from the saved JSON or freshly randomised, and
     * plays its first item when startPlaying is true.
     */
    public void createPlayerItems(boolean startPlaying)
    {
        // Stops the current clip before the queue and flags it reads are reset.
        if (mediaPlayer != null)
            mediaPlayer.stop();
        playingDate = false;
        replayMode = false;
        blockComplete = false;
        readingComplete = false;
        if (queue == null)
            queue = new ArrayList<MSPlayerItem>();
        queue.clear();
        blockStartItems = new ArrayList<Integer>();
        breakQueueIndices = new ArrayList<Integer>();
        // Starts at -1 so the first non-intro start item that playItem plays moves it to 0.
        currentBreakQueueIndex = -1;

        String dailyDataS = UserDefaults.INSTANCE.getDailyDataS();

        // Any of these three conditions forces a fresh build; the empty branch falls through to
        // the build code that follows.
        if (!audioQueueListener.useStoredJSON() || Utilities.isNewDate() || dailyDataS.length() == 0)
        {
            // new Date or forced to create a new queue
        }
        else
        {
            // create the playerItemQueue from the stored version of it
            Gson gson = new Gson();
            // Saved layout is [category map, titles map, actions map, list of item JSON strings,
            // break-indices map], matching the save at the end of this method; Gson turns untyped
            // objects into LinkedTreeMap and lists, and numbers arrive as Double.
            ArrayList<Object> all_items = gson.fromJson(dailyDataS, ArrayList.class);
            LinkedTreeMap dict = (LinkedTreeMap) all_items.get(0);
            MSPlayerItem playerItem;
            currentCategory = (String) dict.get("category");

            // get the tracks to advance to here
            ArrayList<String> tracksS = (ArrayList<String>) all_items.get(3);
            for (int i = 0; i < tracksS.size(); i++)
            {
                String str = tracksS.get(i);
                playerItem = new MSPlayerItem();
                playerItem.playerItemFromJSON(str);
                queue.add(playerItem);
            }
            // get the number of actions
            dict = (LinkedTreeMap) all_items.get(2);
            ArrayList<String> actions = (ArrayList<String>) dict.get("actions");
            // The message count comes from the number of saved action texts.
            audioQueueListener.setNumMessages(actions.size());

            // get the block indices array
            dict = (LinkedTreeMap) all_items.get(4);
            ArrayList<Double> blockIndices = (ArrayList<Double>) dict.get("breakqueueindices");
            breakQueueIndices = new ArrayList<Integer>();
            for (Double dVal : blockIndices)
            {
                // Converts each Double back to an int queue index.
                breakQueueIndices.add((int) (double) dVal);
            }

            // The restored path keeps the saved choices and returns without re-randomising or
            // saving again.
            queueIndex = 0;
            currentItem = queue.get(queueIndex);
            paused = false;
            if (startPlaying)
                playItem(queue.get(queueIndex));
            return;
        }

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayNum = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based here and not incremented, unlike the date builders, so the
        // stored string must be compared in this form.
        String s = String.format("%d-%d-%d", dayNum, month, year);
        UserDefaults.INSTANCE.setLastDate(s);

        // Free-rollover users without a subscription get the 7-day rollover update before each
        // fresh build.
        if (Globals.freeMessagesDayRollover)
        {
            if (!UserDefaults.INSTANCE.getHasSubscription())
                Utilities.new7DayRollover();
        }

        // initialize all the variables in the array
        for (String varName : variableArray)
        {
            // The var's first two characters are dropped to form the file prefix, so each var gets
            // one random clip per build.
            String newName = varName.substring(2);
            newName = selectRandomString(newName);
            variables.put(varName, newName);
        }

        messageIdx = 0;

        // With a single category the listener chooses directly; otherwise free-rollover
        // non-subscribers get a selection count of 3 before the listener chooses.
        if (Globals.readingsPerCategory.size() == 1)     // there is only one category
            currentCategory = audioQueueListener.chooseCategory();
        else
        {
            if (Globals.freeMessagesDayRollover)
            {
                if (!UserDefaults.INSTANCE.getHasSubscription())
                    UserDefaults.INSTANCE.setNumReadingSelection(3);
            }
            currentCategory = audioQueueListener.chooseCategoryWithSelection();
        }

        // Falls back to chooseCategory when the selection yields nothing.
        if (currentCategory == null || currentCategory.equals(""))
            currentCategory = audioQueueListener.chooseCategory();

        // Bodies are expanded in a copy of the category's blocks, and the filters start empty, so
        // every build picks its own bodies and filters.
        ArrayList<ArrayList<ArrayList<String>>> blocks = new ArrayList<ArrayList<ArrayList<String>>>();
        for (ArrayList<ArrayList<String>> categoryBlock : messages.get(currentCategory))
            blocks.add(new ArrayList<ArrayList<String>>(categoryBlock));
        titleFilters.clear();
        actionFilters.clear();
        // check to see whether this category has "message" body in it and replace it if so
        for (ArrayList<ArrayList<String>> block : blocks)
        {
            // Starts at 1 to skip the marker row; after one body row is expanded the loop breaks,
            // so each block expands at most one body row.
            for (int i = 1; i < block.size(); i++)
            {
                ArrayList<String> arr = block.get(i);
                if (arr.get(0).equals("body"))
                {
                    // A named body is picked at random among those stored under the name and its
                    // rows are inserted where the body row stood, in order. Each display row in it
                    // adds its third cell as a filter, or "" when it has no third cell.
                    if (arr.size() != 1)
                    {
                        // get the body name
                        String bodyName = arr.get(1);
                        int numberOfBodies = messageBodies.get(bodyName).size();
                        int whichBody = Globals.random.nextInt(numberOfBodies);
                        // get that body
                        ArrayList<ArrayList<String>> body = messageBodies.get(bodyName).get(whichBody);
                        // find the line labeled 'body'
                        int idx = block.indexOf(arr);
                        // now replace the line
                        block.remove(arr);
                        ArrayList<String> newLine;
                        for (int j = 0; j < body.size(); j++)
                        {
                            newLine = body.get(j);
                            block.add(idx + j, newLine);
                            if (newLine.size() == 3)
                            {
                                if (newLine.get(0).equals("display_action_text"))
                                {
                                    // these define which actions/titles can be randomly selected
                                    actionFilters.add(newLine.get(2));
                                }
                                if (newLine.get(0).equals("display_title_text"))
                                {
                                    // these define which actions/titles can be randomly selected
                                    titleFilters.add(newLine.get(2));
                                }
                            }
                            else
                            {
                                // if the body line doesn't have a size three, there needs to something for this message
                                if (newLine.get(0).equals("display_action_text"))
                                    actionFilters.add("");
                                if (newLine.get(0).equals("display_title_text"))
                                    titleFilters.add("");
                            }
                        }
                        // Pads whichever filter list is shorter by one, so titles and actions
                        // still pair up when a body has a display row of only one kind.
                        if (actionFilters.size() < titleFilters.size())
                            actionFilters.add("");
                        if (titleFilters.size() < actionFilters.size())
                            titleFilters.add("");
                        break;
                    }
                    else
                    if (arr.get(0).equals("body"))
                    {
                        // no body name given, so use the default body
                        String bodyName = "messagebody";
                        // get that body
                        ArrayList<ArrayList<String>> body = messageBodies.get(bodyName).get(0);
                        // find the line labeled 'body'
                        int idx = block.indexOf(arr);
                        // now replace the line
                        block.remove(arr);
                        ArrayList<String> newLine;
                        for (int j = 0; j < body.size(); j++)
                        {
                            newLine = body.get(j);
                            block.add(idx + j, newLine);
                        }
                        actionFilters.add("");
                        titleFilters.add("");
                        break;
                    }
                }
            }
        }

        ArrayList<String> messageTitles = new ArrayList<String>();
        ArrayList<String> messageActions = new ArrayList<String>();
        ArrayList<String> actionTexts = new ArrayList<String>();
        ArrayList<String> titleTexts = new ArrayList<String>();
        ArrayList<String> tempTitles = new ArrayList<String>();
        ArrayList<String> tempActions = new ArrayList<String>();
        ArrayList<String> actionsToFilter, titlesToFilter;

        String title, action;
        int whichTitle = 0;
        // fill the titles
        tempTitles.addAll(titles);
        tempActions.addAll(actions);
        // Picks are removed from copies, so the filtered lists stay whole for the next build.
        HashMap<String, ArrayList<String>> tempTitlesByFilter = new HashMap<String, ArrayList<String>>();
        for (String key : titlesByFilter.keySet())
            tempTitlesByFilter.put(key, new ArrayList<String>(titlesByFilter.get(key)));
        HashMap<String, ArrayList<String>> tempActionsByFilter = new HashMap<String, ArrayList<String>>();
        for (String key : actionsByFilter.keySet())
            tempActionsByFilter.put(key, new ArrayList<String>(actionsByFilter.get(key)));
        // For each message block picks a title from the list for the matching filter, or from the
        // unfiltered pool when the filter has none; the pick is removed so no title repeats within
        // the build. titleFilters needs an entry per message block and the chosen list must be
        // non-empty.
        for (int i = 0; i < blocks.size(); i++)
        {
            if (blocks.get(i).get(0).get(0).equals("message"))
            {
                String filter = titleFilters.get(whichTitle);
                titlesToFilter = tempTitlesByFilter.get(filter);
                if (titlesToFilter == null)  // if there aren't any titles associated here use the default
                    titlesToFilter = tempTitles;
                title = titlesToFilter.get(Globals.random.nextInt(titlesToFilter.size()));
                // A title containing "|" is a fixed set; "t_a|t_b|t_c" becomes messageTitles [t_a,
                // t_b, t_c], picking stops, and no title texts are added for it.
                if (title.contains("|"))
                {
                    // if a pipe character, then this is a set title, not a random one
                    String[] strings = title.split("\\|");
                    messageTitles = new ArrayList<String>(Arrays.asList(strings));
                    break;
                }
                else
                {
                    messageTitles.add(title);
                    titleTexts.add(titleTextDictionary.get(title));
                    titlesToFilter.remove(title);
                    whichTitle++;
                }
            }
        }
        // fill the actions
        HashMap<String, Integer> actionsTracker = new HashMap<String, Integer>();
        actionsTracker.put("default", 0);
        for (String key : actionsByFilter.keySet())
        {
            actionsTracker.put(key, 0);
        }

        int whichAction = 0;
        String filter;
        for (int i = 0; i < blocks.size(); i++)
        {
            if (blocks.get(i).get(0).get(0).equals("message"))
            {
                filter = actionFilters.get(whichAction);
                actionsToFilter = tempActionsByFilter.get(filter);
                if (actionsToFilter == null) {// if there aren't any actions associated here use the default
                    filter = "default";
                    actionsToFilter = tempActions;
                }
                int idx;
                // Random mode picks and removes, so actions do not repeat; sequential mode walks
                // each list in order and then repeats the last, so a list of 3 yields positions 0,
                // 1, 2, 2, ... and a list of 1 always yields 0.
                if (Globals.randomizeActions)
                    idx = Globals.random.nextInt(actionsToFilter.size());
                else
                {
                    idx = actionsTracker.get(filter);
                    // advance the tracker, but stay on the last action once it is reached
                    int nextIdx = idx + 1;
                    if (actionsToFilter.size() == nextIdx)
                        nextIdx--;
                    actionsTracker.put(filter, nextIdx);
                }
                whichAction++;

                action = actionsToFilter.get(idx);
                // As with titles, a "|" action is a fixed set that replaces messageActions and
                // ends the picking.
                if (action.contains("|"))
                {
                    // if a pipe character, then this is a set title, not a random one
                    String[] strings = action.split("\\|");
                    messageActions = new ArrayList<String>(Arrays.asList(strings));
                    break;
                }
                else
                {
                    messageActions.add(action);
                    actionTexts.add(actionTextDictionary.get(action));
                    if (Globals.randomizeActions)
                        actionsToFilter.remove(action);
                }
            }
        }
        // Flattens the blocks into queue items; the action and title text indices advance in queue
        // order each time a display flag is met, and whichMessage counts message blocks.
        int actionIdx = 0;
        int titleIdx = 0;
        int whichMessage = 0;
        boolean weeklyAdded = false;
        for (ArrayList<ArrayList<String>> block : blocks)
        {
            int itemIdx = 0;
            String blockType = "";
            boolean weeklyComplete = false;
            for (ArrayList<String> itemArray : block)
            {
                // Row 0 is the block's type marker and produces no clip.
                if (itemIdx == 0)
                {
                    blockType = itemArray.get(0);
                    itemIdx++;
                    continue;
                }
                boolean ignoreWhenContinuous = false;
                boolean displayActionText = false, displayTitleText = false, displayCategoryText = false;
                boolean weeklyCategoryText = false;
                String item = "";
                // Every cell of a row is either a flag cell, which sets a flag for the next clip,
                // or a clip cell, so one row can produce several items.
                for (int j = 0; j < itemArray.size(); j++)
                {
                    item = itemArray.get(j);
                    if (item.equals("ignore_when_continuous"))
                    {
                        ignoreWhenContinuous = true;
                        continue;
                    }
                    if (item.equals("display_action_text"))
                    {
                        displayActionText = true;
                        continue;
                    }
                    if (item.equals("display_title_text"))
                    {
                        displayTitleText = true;
                        continue;
                    }
                    // For free-rollover non-subscribers this tag ends the row, dropping its
                    // remaining cells; everyone else gets the category label flag.
                    if (item.equals("display_category_text"))
                    {
                        if (Globals.freeMessagesDayRollover)
                        {
                            if (!UserDefaults.INSTANCE.getHasSubscription())
                                break;
                        }
                        displayCategoryText = true;
                        continue;
                    }
                    // The weekly variant is the reverse: only free-rollover non-subscribers keep
                    // the rest of the row, and its clips get type "".
                    if (item.equals("display_category_text_weekly"))
                    {
                        if (Globals.freeMessagesDayRollover)
                        {
                            if (!UserDefaults.INSTANCE.getHasSubscription())
                                weeklyCategoryText = true;
                            else
                                break;
                        }
                        else
                            break;
                        displayCategoryText = true;
                        continue;
                    }
                    // In message blocks the substrings "title" and "action" become this message's
                    // picks; with title "t_love1" the cell "title_intro" becomes "t_love1_intro".
                    // messageTitles and messageActions need an entry for whichMessage.
                    if (blockType.equals("message"))
                    {
                        // replace title and action labels
                        String titleStr = messageTitles.get(whichMessage);
                        String actionStr = messageActions.get(whichMessage);
                        item = item.replaceAll("title", titleStr).replaceAll("action", actionStr);
                    }
                    // now replace titles and actions
                    for (int i  = 0; i < messageTitles.size(); i++)
                    {
                        String tvarName = String.format("tvar%d", i+1);
                        item = item.replaceAll(tvarName, messageTitles.get(i));
                    }
                    for (int i  = 0; i < messageActions.size(); i++)
                    {
                        String avarName = String.format("avar%d", i+1);
                        item = item.replaceAll(avarName, messageActions.get(i));
                    }
                    // see if the item is a variable, that last a tag/replacement
                    String replacementItem = variables.get(item);
                    if (replacementItem == null)
                    {
                        // see if the item should be a replacement
                        String firstTwoChars = item.substring(0, 2);
                        if (firstTwoChars.equals("r_"))
                        {
                            String newItem = item.substring(2);
                            item = selectRandomString(newItem);
                        }
                        if (item == null)
                            continue;
                        replacementItem = item;
                    }
                    MSPlayerItem newPlayerItem = new MSPlayerItem();
                    // selectRandomString's no-match result marks the item as missing and keeps
                    // that name on the item.
                    boolean isMissing = replacementItem.equals("_missingfile");
                    newPlayerItem.fileName = replacementItem + ".mp3";
                    if (!weeklyCategoryText)
                        newPlayerItem.type = blockType;
                    else
                        newPlayerItem.type = "";
                    newPlayerItem.missing = isMissing;
                    if (newPlayerItem.missing)
                        newPlayerItem.missingFileName = replacementItem;
                    // itemIdx is 1 only for the first clip a block produces, since the marker row
                    // used 0, so exactly that clip starts the block.
                    if (itemIdx == 1)
                    {
                        newPlayerItem.startFlag = true;
                    }
                    itemIdx++;
                    newPlayerItem.ignoreWhenContinuous = ignoreWhenContinuous;
                    if (displayActionText)
                    {
                        // select an action text
                        newPlayerItem.whichActionText = actionIdx;
                        newPlayerItem.actionText = actionTexts.get(actionIdx);
                        actionIdx++;
                    }
                    if (displayTitleText)
                    {
                        // select a title text
                        newPlayerItem.whichTitleText = titleIdx;
                        newPlayerItem.titleText = titleTexts.get(titleIdx);
                        titleIdx++;
                    }
                    if (displayCategoryText)
                    {
                        // call this here to set the fact of whether it should be displayed.  This doesn't actually display it
                        newPlayerItem.displayCategoryText = true;
                    }
                    // Taken before the add, so it equals the item's position.
                    newPlayerItem.queueIndex = queue.size();
                    queue.add(newPlayerItem);

                    // if freeRollover, then get weekly date audio once for the whole queue
                    if (Globals.freeMessagesDayRollover)
                    {
                        if (!UserDefaults.INSTANCE.getHasSubscription())
                        {
                            if (!weeklyAdded)
                            {
                                weeklyAdded = true;
                                weeklyComplete = true;
                                getWeeklyDateAudio();
                                newPlayerItem.queueIndex = queue.indexOf(newPlayerItem);
                            }
                        }
                    }

                    // Delays are looked up by clip name without extension, matching the keys built
                    // in the constructor.
                    Integer delay = delays.get(replacementItem);
                    if (delay == null)
                        delay = 0;
                    newPlayerItem.delay = delay;
                    newPlayerItem.setDataSource();
                    if (blockType.equals("message"))
                        newPlayerItem.whichMessage = whichMessage;
                    // Records where each block other than an intro begins, so previousTrack never
                    // jumps back into an intro.
                    if (newPlayerItem.startFlag && !blockType.equals("intro"))
                        breakQueueIndices.add(newPlayerItem.queueIndex);

                    // clear the display flags for any further items in this row
                    weeklyCategoryText = false;
                    displayActionText = false;
                    displayTitleText = false;
                    displayCategoryText = false;
                }
            }
            // The last clip of each block gets stopFlag, so playback halts between blocks unless
            // it runs continuously.
            if (!weeklyComplete)
            {
                queue.get(queue.size()-1).stopFlag = true;
            }
            if (blockType.equals("message"))
                whichMessage++;
        }

        // Assumes the build produced at least one item.
        queueIndex = 0;
        currentItem = queue.get(queueIndex);
        paused = false;
        if (startPlaying)
            playItem(queue.get(queueIndex));

        // save the info
        ArrayList<Object> array = new ArrayList<Object>();
        ArrayList<String> tracksS = new ArrayList<String>();
        for (MSPlayerItem item : queue)
            tracksS.add(item.playerItemToJSON());
        HashMap titlesMap = new HashMap();
        titlesMap.put("titles", titleTexts);
        HashMap actionsMap = new HashMap();
        actionsMap.put("actions", actionTexts);
        HashMap categoryMap = new HashMap();
        categoryMap.put("category", currentCategory);
        HashMap breakIndicesMap = new HashMap();
        breakIndicesMap.put("breakqueueindices", breakQueueIndices);
        array.add(categoryMap);
        array.add(titlesMap);
        array.add(actionsMap);
        array.add(tracksS);
        array.add(breakIndicesMap);
        // The message count is the number of action texts, the same figure the restore path
        // reports.
        audioQueueListener.setNumMessages(actionTexts.size());
        Gson gson = new Gson();
        String json = gson.toJson(array);
        UserDefaults.INSTANCE.setDailyDataS(json);
    }

    // stop audio queue
    public void clearQueue()
    {
        // Cancels a pending next-item post first, so a delayed runnable cannot start a clip on the
        // emptied queue.
        if (delayedPlayHandler != null)
            delayedPlayHandler.removeCallbacks(delayedPlayRunnable);
        if (mediaPlayer != null)
            mediaPlayer.stop();
        // With the player gone, the next pausePlayPressed builds a new queue.
        mediaPlayer = null;
        queueIndex = 0;
        if (queue != null)
            queue.clear();
        blockComplete = true;
        playingDate = false;
        readingComplete = true;
        stoppedState = false;
        paused = false;
    }

    /**
     * Does nothing if a background player already exists; otherwise loops a randomly picked file
     * from assets audio/background.
     */
    public void startBackgroundPlayer()
    {
        if (backgroundPlayer == null)
        {
            try
            {
                AssetManager assetManager = Globals.applicationContext.getResources().getAssets();
                String[] files = assetManager.list("audio/background");
                int ridx = Globals.random.nextInt(files.length);
                backgroundPlayer = new MediaPlayer();
                // Starts at 0.5 when no volume is known, then switches to the stored volume once
                // playback has begun.
                if (backgroundVolume < 0)
                    backgroundVolume = 0.5f;
                backgroundPlayer.setVolume(backgroundVolume, backgroundVolume);
                backgroundPlayer.setLooping(true);
                AssetFileDescriptor descriptor = Globals.applicationContext.getAssets().openFd("audio/background/" + files[ridx]);
                backgroundPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                backgroundPlayer.prepare();
                backgroundPlayer.start();
                // get the background volume here
                backgroundVolume = UserDefaults.INSTANCE.getBackgroundVolume();
                backgroundPlayer.setVolume(backgroundVolume, backgroundVolume);
            }
            catch (Exception e)
            {
                // A player that failed is released, so the next start tries again.
                Log.e("Background Player", e.toString());
                if (backgroundPlayer != null)
                    backgroundPlayer.release();
                backgroundPlayer = null;
            }
        }
    }

    /**
     * With no player or no saved data, builds and starts a queue. Otherwise it toggles pause, and
     * a resume picks the case that matches how playback stopped: end of reading, end of block,
     * inside the gap between clips, or mid-clip.
     */
    public int pausePlayPressed()
    {
        // this returns 1 if we should change the image to pause, and 2 if to play
        if (mediaPlayer == null || UserDefaults.INSTANCE.getDailyDataS().length() == 0)
        {
            // create all items in the queue, If there isn't an queue stored in storage, or init the stored one

            createPlayerItems(true);
            audioQueueListener.startStopTempSparkles(true);

            return 2;
        }
        else
        {
            if (!paused)
            {
                paused = true;
                mediaPlayer.pause();
                if (Globals.pauseBackgroundMusic)
                    pauseBackgroundAudio();
                return 1;
            }
            else
            {
                paused = false;
                if (Globals.pauseBackgroundMusic)
                    resumeBackgroundAudio();
                if (readingComplete)    // only occurs at the end of the reading
                {
                    // A resume after the reading has finished starts the replay pass.
                    replayPressed();
                }
                else
                if (blockComplete)
                {
                    audioQueueListener.startStopTempSparkles(false);
                    // At a block break, intro or replayintro items are skipped before the next
                    // block plays; queueIndex was already advanced by the completion listener.
                    testForTracksToSkip();
                    currentItem = queue.get(queueIndex);
                    playItem(currentItem);
                    if (currentItem.type.equals("message"))
                        audioQueueListener.extendLine(currentItem.whichMessage);
                    blockComplete = false;
                }
                else
                if (stoppedState)
                {
                    // Paused during the gap between clips: the delayed post returned early because
                    // of paused, so the already-advanced item is played here.
                    currentItem = queue.get(queueIndex);
                    playItem(currentItem);
                    blockComplete = false;
                }
                else
                    mediaPlayer.start();
                return 2;
            }
        }
    }

    /**
     * Restarts from the first item in replay mode, so intro items are skipped and replayintro
     * items play.
     */
    void replayPressed()
    {
        if (mediaPlayer != null)
            mediaPlayer.stop();

        replayMode = true;
        queueIndex = 0;

        readingComplete = false;
        blockComplete = false;

        currentBreakQueueIndex = -1;
        testForTracksToSkip();
        currentItem = queue.get(queueIndex);
        playItem(currentItem);
    }

    /**
     * Moves queueIndex forward past intro items in replay mode, or past replayintro items
     * otherwise, landing on the last item if it runs off the end. Types [intro, intro, message] in
     * replay mode go from 0 to 2.
     */
    void testForTracksToSkip()
    {
        if (queueIndex == queue.size())
        {
            queueIndex--;
            return;
        }
        if (replayMode)
        {
            String type = queue.get(queueIndex).type;
            while (true)
            {
                type = queue.get(queueIndex).type;
                if (!type.equals("intro"))
                    break;
                queueIndex++;
                if (queueIndex == queue.size())
                {
                    queueIndex--;
                    return;
                }
            }
        }
        else
        {
            String type = queue.get(queueIndex).type;
            while (true)
            {
                type = queue.get(queueIndex).type;
                if (!type.equals("replayintro"))
                    break;
                queueIndex++;
                if (queueIndex == queue.size())
                {
                    queueIndex--;
                    return;
                }
            }
        }
    }

    /**
     * Plays one item and updates highlights, buttons and timed text; its completion listener
     * chains the following items.
     */
    void playItem(MSPlayerItem item)
    {
        // check to see if we have been paused asynchronously in a delay
        if (paused)
            return;

        if (item.type.equals("message"))
            audioQueueListener.enableAdvanceButtons(true);
        // Intro clips disable the advance buttons and message clips enable them; other types leave
        // the buttons as they are.
        if (item.type.equals("intro") || item.type.equals("replayintro"))
            audioQueueListener.enableAdvanceButtons(false);
        if (mediaPlayer != null)
            mediaPlayer.reset();
        else
        {
            mediaPlayer = new MediaPlayer();
            // Attached once when the player is created and kept across reset() calls, so every
            // later clip ends here.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    int playQueueIndex;

                    // set the category text here
                    if (currentItem.displayCategoryText)
                        audioQueueListener.setCategoryLabelText(currentCategory);

                    // used to tell whether the button label should show 'play' or 'restart'
                    stoppedState = true;
                    // check to see whether we are currently paused after a block or paused pressed
                    if (paused)
                        return;

                    // continuous play skips items marked ignore_when_continuous
                    if (UserDefaults.INSTANCE.getRunContinuous() || Globals.continuousFromAlarm)
                    {
                        playQueueIndex = queueIndex;
                        while (true)
                        {
                            queueIndex++;
                            if (queueIndex >= queue.size())
                            {
                                blockComplete = true;
                                paused = true;
                                if (queueIndex == queue.size())
                                {
                                    readingComplete = true;
                                    audioQueueListener.setUIForPlayingDate(false); // pass to main activity
                                    if (playingDate)
                                    {
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    audioQueueListener.readingComplete();
                                    Globals.continuousFromAlarm = false;
                                    return;
                                }
                                audioQueueListener.messageBlockCompleted();
                                return;
                            }
                            currentItem = queue.get(queueIndex);
                            if (!currentItem.ignoreWhenContinuous)
                                break;
                        }
                    }
                    else
                    {
                        // if no intro, and stopFlag is set for the last one in the File
                        // also if outro looks for a stop and texts wantAStop
                        playQueueIndex = queueIndex;
                        queueIndex++;
                        // Stops at a stopFlag item, except that when intros are blended an intro's
                        // stopFlag is passed over so the intro runs into the first message.
                        boolean stopHere = (!Globals.blendedIntro && currentItem.stopFlag) | (currentItem.stopFlag && (Globals.blendedIntro && !currentItem.type.equals("intro")));
                        if (stopHere)
                        {
                            blockComplete = true;
                            paused = true;
                            // if called at the end of the last block finish the reading
                            if (queueIndex == queue.size())
                            {
                                readingComplete = true;
                                audioQueueListener.setUIForPlayingDate(false); // pass to main activity
                                if (playingDate)
                                {
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                                audioQueueListener.readingComplete();
                                return;
                            }
                            audioQueueListener.messageBlockCompleted();
                            return;
                        }
                        else
                            currentItem = queue.get(queueIndex);
                    }

                    // Plays whatever currentItem is when the post fires; paused is checked again
                    // inside playItem.
                    delayedPlayRunnable = new Runnable() {
                        @Override
                        public void run()
                        {
                            playItem(currentItem);
                        }
                    };

                    delayedPlayHandler = new Handler(Globals.applicationContext.getMainLooper());

                    // The wait uses the delay of the clip that just finished, not the one about to
                    // play.
                    int delay = queue.get(playQueueIndex).delay;
                    delayedPlayHandler.postDelayed(delayedPlayRunnable, delay);
                }
            });
        }
        if (item.dataSource != null)
        {
            try
            {
                mediaPlayer.setDataSource(item.dataSource);
                mediaPlayer.prepare();
                // The duration is stored on the item at queueIndex, which callers set to the item
                // being played; totalBlockTime later sums these.
                MSPlayerItem playerItem = queue.get(queueIndex);
                playerItem.duration = mediaPlayer.getDuration();
            }
            catch (Exception e)
            {
                Log.e("Media Player", e.toString());
            }
        }
        else
        if (currentItem.missing)
        {
        }

        // show text if needed, shortly before the item finishes playing
        if (currentItem.actionText != null || currentItem.titleText != null)
        {
            // Text appears 600 ms before the clip ends, clamped at 0, so a 4000 ms clip shows it
            // at 3400 ms; action text takes precedence, and title text is shown only when there is
            // no action text.
            int duration = mediaPlayer.getDuration();
            duration -= 600;
            if (duration < 0)
                duration = 0;
            if (currentItem.actionText != null)
            {
                //show the text
                final Handler handler = new Handler(Globals.applicationContext.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAction();
                    }
                }, duration);
            }
            else
            {
                //show the text
                final Handler handler = new Handler(Globals.applicationContext.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showTitle();
                    }
                }, duration);
            }
        }

        // draw all the messages in this block
        if (currentItem.type.equals("message"))
            audioQueueListener.setMessageHighlight(currentItem.whichMessage);

        if (currentItem.type.equals("outro"))
            audioQueueListener.removeAllMessageHighlights();

        stoppedState = false;
        // Started after the highlights are set, and stoppedState is cleared so pausePlayPressed
        // resumes mid-clip.
        mediaPlayer.start();

        // A start item resets the block time; any other item adds the previous item's duration, so
        // with clips of 2000 and 3000 ms the third clip begins at a total of 5000.
        MSPlayerItem playerItem = queue.get(queueIndex);
        // if this is the first item of the block = start, set totalBlockTime
        //  notes the block may be changed later in the day where this isn't an actual start
        if (playerItem.startFlag)
            totalBlockTime = 0;
        else
            if ((queueIndex - 1) >= 0)
                totalBlockTime += queue.get(queueIndex - 1).duration;

        if (currentItem.type.equals("message"))
            audioQueueListener.removeGenericInstagramImage();

        // Counts the same block starts that breakQueueIndices records, since neither includes
        // intro blocks.
        if (currentItem.startFlag && !currentItem.type.equals("date") && !currentItem.type.equals("intro"))
        {
            currentBreakQueueIndex++;
        }
    }

    /**
     * Runs from a delayed post, so it shows the text of whatever currentItem is when it fires.
     */
    void showAction()
    {
        audioQueueListener.setActionText(currentItem.actionText, currentItem.whichActionText);
    }

    /**
     * When the trial flag is on, the trial is saved once the title being shown is the listener's
     * last one.
     */
    void showTitle()
    {
        audioQueueListener.setTitleText(currentItem.titleText, currentItem.whichTitleText);
        // record the trial once the last title has been shown
        if (Globals.omTrial)
        {
            if (currentItem.whichTitleText == audioQueueListener.getNumTitles() - 1)
                PersistentData.INSTANCE.saveFileOMTrial();
        }
    }

    /**
     * Used while skipping ahead, so texts belonging to skipped items still reach the display.
     */
    void checkIfTextIsNeeded(MSPlayerItem playerItem)
    {
        if (playerItem.actionText != null && playerItem.actionText.length() > 0)
            audioQueueListener.setActionText(playerItem.actionText, playerItem.whichActionText);
        if (playerItem.titleText != null && playerItem.titleText.length() > 0)
            audioQueueListener.setTitleText(playerItem.titleText, playerItem.whichTitleText);
    }

    /**
     * Within 3 s of the block's start (current position plus totalBlockTime) it goes back one
     * block, otherwise it restarts the current one. Example: index 2 at 1.2 s drops to 1 and plays
     * breakQueueIndices[1]. It needs a live mediaPlayer and at least one break index.
     */
    public void previousTrack()
    {
        if (delayedPlayHandler != null)
            delayedPlayHandler.removeCallbacks(delayedPlayRunnable);
        int elapsed = mediaPlayer.getCurrentPosition();
        elapsed += totalBlockTime;
        if (elapsed < 3000)
            currentBreakQueueIndex--;
        if (currentBreakQueueIndex < 0)
            currentBreakQueueIndex = 0;
        if (currentBreakQueueIndex >= breakQueueIndices.size())
            currentBreakQueueIndex--;
        queueIndex = breakQueueIndices.get(currentBreakQueueIndex);
        if (queueIndex < 0)
            queueIndex = 0;
        currentItem = queue.get(queueIndex);
        blockComplete = false;
        paused = false;
        // Decremented once more because playItem increments it again on reaching the start item.
        currentBreakQueueIndex--;
        audioQueueListener.setPausePlayToPause();
        playItem(currentItem);
    }

    public void nextTrack()
    {
        if (delayedPlayHandler != null)
            delayedPlayHandler.removeCallbacks(delayedPlayRunnable);

        if (mediaPlayer != null)
            mediaPlayer.pause();

        // Skipping from the outro ends the reading at once and turns on replay mode.
        if (currentItem.type.equals("outro"))
        {
            blockComplete = true;
            playingDate = false;
            readingComplete = true;
            stoppedState = false;
            paused = true;
            replayMode = true;
            audioQueueListener.readingComplete();
            audioQueueListener.enableForwardButton(false);
            return;
        }
        // advance at least one track
        queueIndex++;
        // if near the end and you try to advance, then return
        if ((queueIndex + 1) >= queue.size())
        {
            queueIndex = queue.size()-1;
            MSPlayerItem playerItem = queue.get(queueIndex);
            checkIfTextIsNeeded(playerItem);
            return;
        }
        checkIfTextIsNeeded(queue.get(queueIndex));

        // Outside replay mode, replayintro items are passed over.
        if (!replayMode)
        {
            // advance until it is no longer a replayintro
            while (true)
            {
                if (!queue.get(queueIndex).type.equals("replayintro"))
                    break;
                queueIndex++;
                checkIfTextIsNeeded(queue.get(queueIndex));
            }
        }
        // Advances to the next block's start item, showing each passed item's text; if it runs
        // past the end it returns without playing.
        while (true)
        {
            if (queue.get(queueIndex).startFlag)
                break;
            queueIndex++;
            if (queueIndex == queue.size())
                return;
            checkIfTextIsNeeded(queue.get(queueIndex));

            if (!replayMode)
            {
                // advance until it is no longer a replayintro
                while (true)
                {
                    if (!queue.get(queueIndex).type.equals("replayintro"))
                        break;
                    queueIndex++;
                    checkIfTextIsNeeded(queue.get(queueIndex));
                }
            }
        }
        checkIfTextIsNeeded(queue.get(queueIndex));
        if (queueIndex < queue.size())
        {
            currentItem = queue.get(queueIndex);
            blockComplete = false;
            if (currentItem.type.equals("message"))
                audioQueueListener.extendLine(currentItem.whichMessage);
            paused = false;
            audioQueueListener.setPausePlayToPause();
            playItem(currentItem);
        }
    }

    public void pauseAudio()
    {
    }

    public void restartAudio()
    {
    }

    /**
     * Pause and resume do nothing when the background player is absent.
     */
    public void pauseBackgroundAudio()
    {
        if (backgroundPlayer != null)
            backgroundPlayer.pause();
    }

    public void resumeBackgroundAudio()
    {
        if (backgroundPlayer != null)
            backgroundPlayer.start();
    }

    /**
     * Releases the player, so the next startBackgroundPlayer creates a new one and picks a new
     * file.
     */
    public void stopBackgroundAudio()
    {
        if (backgroundPlayer != null)
        {
            backgroundPlayer.stop();
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    /**
     * Drops any current player and starts a fresh one, which may choose a different background
     * file.
     */
    public void restartBackgroundAudio()
    {
        if (backgroundPlayer != null)
        {
            backgroundPlayer.stop();
            backgroundPlayer.release();
        }
        backgroundPlayer = null;
        startBackgroundPlayer();
    }
}
