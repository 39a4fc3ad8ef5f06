/*
 * Holds one queued playback item, loads its media bytes and converts its fields to and from JSON.
 * setDataSource reads the item's slice of the expansion file, located by the blob entry for
 * fileName, and wraps the bytes in an MSMediaDataSource. playerItemToJSON puts the fields into a
 * map that Gson serializes. playerItemFromJSON reads them back and then calls setDataSource, so a
 * restored item loads its media as well. dataSource and duration are not written to JSON.
 */
package com.prirovia.mindsetengine.classes;

import android.util.Log;

import com.google.gson.Gson;
import com.prirovia.mindsetengine.Globals;
import com.prirovia.mindsetengine.utilities.BlobFileAccess;
import com.prirovia.mindsetengine.utilities.Utilities;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class MSPlayerItem {

    String fileName;
    boolean stopFlag;
    boolean startFlag;
    String type;
    String messageText;
    boolean missing;
    String missingFileName;
    int queueIndex;
    Integer delay;
    boolean displayCategoryText;
    int whichActionText;
    String actionText;
    int whichTitleText;
    String titleText;
    int whichMessage;
    boolean ignoreWhenContinuous;
    MSMediaDataSource dataSource;
    int duration;

    public void setDataSource() {

        byte[] fileArray = null;
        // With no fileName nothing is read and dataSource keeps its previous value.
        if(fileName != null) {

            BlobFileAccess fileAccess = Globals.blob.getFileAccess(fileName);

            RandomAccessFile raf= null;

            try {

                raf = new RandomAccessFile(Globals.externalExpansionFile, "r");
                // The blob entry gives this file's offset and length inside the expansion file.
                raf.seek(fileAccess.getOffset());

                fileArray = new byte[fileAccess.getLength()];
                raf.read(fileArray, 0, fileAccess.getLength());

                Utilities.deobfuscate(fileArray);

                dataSource = new MSMediaDataSource(fileArray);

            } catch (Exception e) {
                // On failure the error is logged and dataSource is left as it was, while the
                // finally block still closes the file.
                Log.e(fileName, "setDataSource Exception");
                Log.e(fileName, e.toString());
            } finally {
                if(raf != null) {
                    try {
                        raf.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    String playerItemToJSON() {

        final Map<String, Object> dictionary = new HashMap<>();

        // Null string fields are left out of the map rather than written.
        if(fileName != null) {
            dictionary.put("fileName", fileName);
        }

        dictionary.put("stopFlag", stopFlag);
        dictionary.put("startFlag", startFlag);
        if(type != null) {
            dictionary.put("type", type);
        }
        if(messageText != null) {
            dictionary.put("messageText", messageText);
        }
        dictionary.put("missing", missing);
        if(missingFileName != null) {
            dictionary.put("missingFileName", missingFileName);
        }
        dictionary.put("queueIndex", queueIndex);
        dictionary.put("delay", delay);

        dictionary.put("displayCategoryText", displayCategoryText);
        dictionary.put("whichActionText", whichActionText);

        // A null actionText or titleText is written as an empty string, which playerItemFromJSON
        // treats as absent.
        dictionary.put("actionText", actionText == null ? "" : actionText);

        dictionary.put("whichTitleText", whichTitleText);

        dictionary.put("titleText", titleText == null ? "" : titleText);
        dictionary.put("whichMessage", whichMessage);
        dictionary.put("ignoreWhenContinuous", ignoreWhenContinuous);

        return new Gson().toJson(dictionary);

    }

    void playerItemFromJSON(String json) {

        // Gson returns every JSON number as a Double.

        HashMap map = new Gson().fromJson(json, HashMap.class);
        fileName = (String)map.get("fileName");
        stopFlag = (boolean)map.get("stopFlag");
        startFlag = (boolean)map.get("startFlag");
        type = (String)map.get("type");
        messageText = (String)map.get("messageText");
        missing = (boolean)map.get("missing");
        missingFileName = (String)map.get("missingFileName");

        Double d = (Double)map.get("queueIndex");
        // Each numeric field is unboxed and truncated to int, so 3.0 becomes 3.
        queueIndex = (int)d.doubleValue();

        d = (Double)map.get("delay");
        delay = (int)d.doubleValue();

        displayCategoryText = (boolean)map.get("displayCategoryText");

        d = (Double)map.get("whichActionText");
        whichActionText = (int)d.doubleValue();

        String text = (String)map.get("actionText");
        // An empty or missing text leaves the current field value unchanged instead of clearing
        // it.
        if(text != null && text.length() > 0) {
            actionText = text;
        }

        d = (Double)map.get("whichTitleText");
        whichTitleText = (int)d.doubleValue();
        text = (String)map.get("titleText");
        if(text != null && text.length() > 0) {
            titleText = text;
        }

        d = (Double)map.get("whichMessage");
        whichMessage = (int)d.doubleValue();
        ignoreWhenContinuous = (boolean)map.get("ignoreWhenContinuous");

        // Media loads last so that it uses the restored fileName.
        setDataSource();
    }

}
