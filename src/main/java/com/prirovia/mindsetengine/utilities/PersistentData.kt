/*
 * Stores two small values as files: a trial marker in a fixed MS folder on shared external
 * storage, and a weekly timestamp in the app's first external files directory. The trial pair
 * works by presence: the save method writes "true", and the read method reports true whenever the
 * file opens and one read succeeds, whatever it contains. The weekly pair resolves storagePath on
 * first use, so either weekly call may come first. Both weekly methods swallow errors, and the
 * read returns 0 when the file is missing or cannot be parsed.
 */
package com.prirovia.mindsetengine.utilities

import android.os.Environment
import com.prirovia.mindsetengine.Globals
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object PersistentData {
    /**
     * Empty means not yet resolved. The weekly methods fill it once, with a trailing separator,
     * and reuse it after that.
     */
    var storagePath: String = ""

    fun saveFileOMTrial() {
        val completePath = Environment.getExternalStorageDirectory().toString() + "/MS/" + Globals.omTrialFileName + ".ms/"
        val directory = File(Environment.getExternalStorageDirectory().toString() + "/MS/")
        // Creates the MS folder if it is absent, so the open below can succeed. Nothing here is
        // caught, so any write failure reaches the caller.
        directory.mkdirs()

        val myOutWriter = OutputStreamWriter(FileOutputStream(completePath))
        myOutWriter.write("true")
        myOutWriter.flush()
        myOutWriter.close()
    }

    fun readFileOMTrial(): Boolean {
        val completePath = Environment.getExternalStorageDirectory().toString() + "/MS/" + Globals.omTrialFileName + ".ms/"

        // The trial counts as recorded when the marker file can be opened and read.
        try {
            val inputStream = InputStreamReader(FileInputStream(completePath))
            inputStream.read()
            inputStream.close()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    fun saveFileWeekly(milliseconds: Long) {
        if (storagePath.isEmpty()) {
            val rgFilesDir = Globals.applicationContext.getExternalFilesDirs(null)
            storagePath = rgFilesDir[0].path + File.separator
        }

        try {
            val completePath = storagePath + Globals.weeklyRolloverFileName + ".ms/"
            // FileOutputStream truncates, so each save replaces the previous value. Any failure is
            // silently dropped, and the writer is closed either way.
            OutputStreamWriter(FileOutputStream(completePath)).use { myOutWriter ->
                myOutWriter.write(milliseconds.toString())
                myOutWriter.flush()
            }
        } catch (_: Exception) { }
    }

    fun readFileWeekly(): Long {
        if (storagePath.isEmpty()) {
            val rgFilesDir = Globals.applicationContext.getExternalFilesDirs(null)
            storagePath = rgFilesDir[0].path + File.separator
        }

        val completePath = storagePath + Globals.weeklyRolloverFileName + ".ms/"

        try {
            val inputStream = BufferedReader(InputStreamReader(FileInputStream(completePath)))

            val sb = StringBuilder()
            var receiveString = inputStream.readLine()

            while (receiveString != null) {
                sb.append(receiveString)
                receiveString = inputStream.readLine()
            }

            inputStream.close()
            // Lines are joined without separators, so a saved "86400000" parses back as 86400000.
            // Blank or non-numeric content throws and falls through to the 0 return.
            return sb.toString().toLong()
        } catch (_: Exception) {
            return 0
        }
    }
}
