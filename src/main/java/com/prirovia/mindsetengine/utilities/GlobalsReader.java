/*
 * Loads the app's settings from the MSConfig.csv asset into static Globals fields, and saves the
 * app title and notification texts through UserDefaults. readGlobals first turns the records into
 * a map from lower-cased key to value, then reads each setting by name. Colours become opaque ARGB
 * ints, flags change only on exact strings, and numbers are parsed as ints.
 * Globals.applicationContext must already be set, since it is passed to UserDefaults near the end.
 */
package com.prirovia.mindsetengine.utilities;

import android.graphics.Color;

import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.UserDefaults;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalsReader
{
    /**
     * A malformed colour or number throws partway through, leaving Globals only partly filled.
     */
    public void readGlobals()
    {
        // Each record needs at least a key column and a value column; a shorter record makes
        // get(1) below throw.
        ArrayList<ArrayList<String>> records = Utilities.readCSVFileFromAssets("config/MSConfig.csv", true);

        HashMap<String, String> keyLookup = new HashMap<>();

        for(ArrayList<String> duple : records)
        {
            // Keys are lower-cased so the lookups below use lower-case names, but values keep
            // their case; a repeated key keeps the value from its last record.
            keyLookup.put(duple.get(0).toLowerCase(), duple.get(1));
        }

        String value;

        Globals.projectName = keyLookup.get("projectname");
        Globals.projectSKU = keyLookup.get("projectsku");
        Globals.publicKey = keyLookup.get("googlepublickey");

        Globals.packageString = keyLookup.get("packagestring");

        // Colour values are six hex digits without '#': "336699" becomes "#ff336699", parsed as
        // 0xFF336699, fully opaque. Eight digits would give an eleven-character string that
        // parseColor rejects.
        value = keyLookup.get("gatetextcolor");
        if(value != null)
            Globals.gateTextColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("gatebackgroundcolor");
        if(value != null)
            Globals.gateBackgroundColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("modifysubscriptiontextcolor");
        if (value != null)
            Globals.modifySubscriptionTextColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("backbuttontintcolor");
        if (value != null)
            Globals.backButtonTintColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("settingstextcolor");
        if (value != null)
            Globals.settingsTextColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("musicvolumebackgroundcolor");
        if (value != null)
            Globals.musicVolumeBackgroundColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("musicvolumeprogresscolor");
        if (value != null)
            Globals.musicVolumeProgressColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("musicvolumethumbcolor");
        if (value != null)
            Globals.musicVolumeThumbColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("gateclosebackgroundcolor");
        if (value != null)
            Globals.gateCloseBackgroundColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("gateclosetextcolor");
        if (value != null)
            Globals.gateCloseTextColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("gatecanceltintcolor");
        if (value != null)
            Globals.gateCancelTintColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("startsubscriptiontextcolor");
        if (value != null)
            Globals.startSubscriptionTextColor = Color.parseColor("#ff" + value);

        // From here colours are read without a null check: a missing key yields "#ffnull", which
        // parseColor cannot parse, so all these keys must be present.
        Globals.nowPlayingLabelColor = Color.parseColor("#ff" + keyLookup.get("nowplayinglabelcolor"));

        Globals.tableViewLabelColor = Color.parseColor("#ff" + keyLookup.get("tableviewlabelcolor"));

        Globals.groupColor = Color.parseColor("#ff" + keyLookup.get("groupcolor"));

        Globals.nowPlayingBackgroundColor = Color.parseColor("#ff" + keyLookup.get("nowplayingbackgroundcolor"));

        // The prefixed string is kept in Globals too, and the int form further down is parsed from
        // it.
        Globals.appHighlightColorString = "#ff" + keyLookup.get("apphighlightcolor");
        Globals.introTitleColor = Color.parseColor("#ff" + keyLookup.get("introtitlecolor"));

        Globals.introButtonTextColor = Color.parseColor("#ff" + keyLookup.get("introbuttontextcolor"));
        Globals.introButtonBackgroundColor = Color.parseColor("#ff" + keyLookup.get("introbuttonbackgroundcolor"));

        Globals.appHighlightColor = Color.parseColor(Globals.appHighlightColorString);

        Globals.actionColor = Color.parseColor("#ff" + keyLookup.get("actiontextcolor"));
        Globals.actionHighlightColor = Color.parseColor("#ff" + keyLookup.get("actiontexthighlightcolor"));

        Globals.titleColor = Color.parseColor("#ff" + keyLookup.get("titletextcolor"));
        Globals.titleHighlightColor = Color.parseColor("#ff" + keyLookup.get("titletexthighlightcolor"));

        Globals.cycleTintColor1 = Color.parseColor("#ff" + keyLookup.get("cycletintcolor1"));
        Globals.cycleTintColor2 = Color.parseColor("#ff" + keyLookup.get("cycletintcolor2"));
        Globals.pauseTintColor = Color.parseColor("#ff" + keyLookup.get("pausetintcolor"));

        value = keyLookup.get("continuousswitchontintcolor");
        if (value != null)
            Globals.continuousSwitchOnTintColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("reminderswitchontintcolor");
        if (value != null)
            Globals.reminderSwitchOnTintColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("alarmswitchontintcolor");
        if (value != null)
            Globals.alarmSwitchOnTintColor = Color.parseColor("#ff" + value);

        value = keyLookup.get("categorytextcolor");
        if (value != null)
            Globals.categoryTextColor = Color.parseColor("#ff" + value);

        Globals.appTitle = keyLookup.get("apptitle");
        Globals.introHeader = keyLookup.get("introheader");
        Globals.inviteMessage = keyLookup.get("invitemessage");
        Globals.inviteURL = keyLookup.get("inviteurl");

        Globals.aboutAuthorHeader = keyLookup.get("aboutauthorheader");

        value = keyLookup.get("aboutlabeltext");
        if(value != null)
            Globals.aboutLabelText = value;

        // Only the exact string "false" turns this flag off; any other value leaves the Globals
        // default.
        value = keyLookup.get("randomizeactions");
        if(value != null)
            if(value.equals("false"))
                Globals.randomizeActions = false;

        // This and the other flags that switch on only for exactly "true" are never set back to
        // false here, so a later call cannot clear them.
        value = keyLookup.get("blendedintro");
        if(value != null)
            if(value.equals("true"))
                Globals.blendedIntro = true;

        value = keyLookup.get("pausebackgroundmusic");
        if(value != null)
            if(value.equals("true"))
                Globals.pauseBackgroundMusic = true;

        value = keyLookup.get("uservoicetopicid");
        // Integer.valueOf throws NumberFormatException for non-numeric text, so this must be a
        // plain decimal integer.
        if(value != null)
            Globals.userVoiceTopicId = Integer.valueOf(value);

        Globals.authorFacebookURL = keyLookup.get("authorfburl");
        Globals.authorTwitterURL = keyLookup.get("authortwitterurl");

        value = keyLookup.get("omtrial");
        if(value != null)
            if(value.equals("true"))
                Globals.omTrial = true;

        Globals.omTrialFileName = keyLookup.get("omtrialfilename");

        value = keyLookup.get("inhibitgate");
        if(value != null)
            if(value.equals("true"))
                Globals.inhibitGate = true;

        Globals.subscriptionInfoUrl = keyLookup.get("subscriptioninfourl");

        Globals.moreAppsUrl = keyLookup.get("moreappsurl");

        Globals.supportUrl = keyLookup.get("supporturl");

        ArrayList<String> productIds = new ArrayList<>();
        // Any key containing "productid_" anywhere counts, not only as a prefix, and ids come out
        // in the map's arbitrary order.
        for(String key : keyLookup.keySet())
            if (key.contains("productid_"))
                productIds.add(keyLookup.get(key));

        // Classification reads the value: "sub_month_1" sets monthlyIAB, "sub_year_1" sets
        // yearlyIAB, and one with neither word is ignored. With several monthly ids, whichever the
        // map yields last wins.
        for(String productId : productIds)
        {
            if(productId.contains("month"))
                Globals.monthlyIAB = productId;
            else if(productId.contains("year"))
                Globals.yearlyIAB = productId;
        }

        // Clearing first keeps a repeated call from appending duplicates; entries follow map
        // order, not file order.
        Globals.notificationText.clear();
        for(String key : keyLookup.keySet())
            if (key.contains("notification_"))
                Globals.notificationText.add(keyLookup.get(key));

        // Unlike the other flags, showAboutAuthor and wakeup are reset before lookup, so each call
        // reflects the current file.
        Globals.showAboutAuthor = true;
        value = keyLookup.get("showaboutauthor");
        if (value != null)
            if (value.equals("false"))
                Globals.showAboutAuthor = false;

        // These writes must come after appTitle and notificationText are filled above, or stale
        // values would be saved.
        UserDefaults.INSTANCE.setAppTitle(Globals.appTitle, Globals.applicationContext);

        UserDefaults.INSTANCE.setNotificationText(Globals.notificationText, Globals.applicationContext);

        value = keyLookup.get("freemessagesdayrollover");
        if (value != null)
            if (value.equals("true"))
                Globals.freeMessagesDayRollover = true;

        // Kept unchanged when absent, unlike omTrialFileName above, which is overwritten with
        // null.
        value = keyLookup.get("weeklyrolloverfilename");
        if (value != null)
            Globals.weeklyRolloverFileName = value;

        // Hour and minute stay raw strings, with no parsing or range check.
        value = keyLookup.get("defaultreminderhour");
        if (value != null)
            Globals.defaultReminderHour = value;

        value = keyLookup.get("defaultreminderminute");
        if (value != null)
            Globals.defaultReminderMinute = value;

        Globals.wakeup = false;
        value = keyLookup.get("wakeup");
        if (value != null)
            if (value.equals("true"))
                Globals.wakeup = true;

        value = keyLookup.get("appspecifictext");
        if (value != null)
            Globals.appSpecificText = value;

        value = keyLookup.get("omsocial");
        if (value != null)
            Globals.OMSocial = value;

        value = keyLookup.get("authorsocial");
        if (value != null)
            Globals.authorSocial = value;

        // Minimum and maximum are parsed like the topic id but never compared with each other
        // here.
        value = keyLookup.get("minnagdays");
        if (value != null)
            Globals.minNagDays = Integer.valueOf(value);

        value = keyLookup.get("maxnagdays");
        if (value != null)
            Globals.maxNagDays = Integer.valueOf(value);

        value = keyLookup.get("usenagdays");
        if (value != null)
            if (value.equals("true"))
                Globals.useNagDays = true;

        value = keyLookup.get("gateclosetext");
        if (value != null)
            Globals.gateCloseText = value;

        value = keyLookup.get("startsubscriptiontext");
        if (value != null)
            Globals.startSubscriptionText = value;

    } // readGlobals
} // class GlobalsReader
