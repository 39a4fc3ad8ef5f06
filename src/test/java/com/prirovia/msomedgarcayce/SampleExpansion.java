/*
 * Builds the expansion file that AppActivity opens. names() lists every entry, and file() derives
 * the path from the application id and AppConstants.expansionVersion. write() lays out a header,
 * the name table and the contents, then pads the file to the full expected size.
 */
package com.prirovia.msomedgarcayce;

import android.os.Environment;

import com.prirovia.mindsetengine.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The store's part: places a sample main expansion file where AppActivity looks for it, in the
 * blob format OMBlob reads, with one small entry for every file the sample script and the date
 * audio name.
 */
public class SampleExpansion
{
    static final String[] SCRIPT_FILES = {"intro_patience", "intro_balance", "intro_week", "intro_prompt",
            "welcome_back", "chime_01", "chime_02", "t_patience", "t_kindness", "t_courage", "t_patience_msg",
            "t_kindness_msg", "t_courage_msg", "a_walk", "a_write", "a_call", "outro_01", "closing_01",
            "closing_02", "splashscreen", "greeting_morning", "greeting_afternoon", "greeting_evening",
            "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    public static List<String> names()
    {
        // Yields 73 names, each with an .mp3 suffix; the %02d format gives two-digit numbers, as
        // in month_01.mp3 and date_31.mp3.
        List<String> names = new ArrayList<>();
        for (String name : SCRIPT_FILES)
            names.add(name + ".mp3");
        for (int i = 1; i <= 12; i++)
            names.add(String.format("month_%02d.mp3", i));
        for (int i = 1; i <= 31; i++)
            names.add(String.format("date_%02d.mp3", i));
        return names;
    }

    public static File file()
    {
        String pkg = BuildConfig.APPLICATION_ID;
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + pkg + "/main." + AppConstants.expansionVersion + "." + pkg + ".obb");
    }

    /** Writes the blob, then pads the file to mainExpansionFileSize. */
    public static File write() throws IOException
    {
        List<String> names = names();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each table entry is the content length as four little-endian bytes, then the UTF-8 name
        // and a zero byte, and the contents follow in the same order as the table.
        for (String name : names)
        {
            byte[] content = ("sample audio " + name).getBytes(StandardCharsets.UTF_8);
            table.write(littleEndian(content.length));
            table.write(name.getBytes(StandardCharsets.UTF_8));
            table.write(0);
            // Each content is transformed in place before it is written, while the table is
            // transformed as one array after the loop.
            Utilities.deobfuscate(content);
            data.write(content);
        }
        byte[] entries = table.toByteArray();
        Utilities.deobfuscate(entries);

        File file = file();
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            raf.setLength(0);
            // The first header int is the two 4-byte header ints plus the table, 8 + table length,
            // and the second is the entry count; each is XORed with its own fixed mask.
            raf.write(littleEndian((8 + entries.length) ^ 0x74815948));
            raf.write(littleEndian(names.size() ^ 0x41847374));
            raf.write(entries);
            raf.write(data.toByteArray());
            // Pads to the full expected size; LaunchTest cuts one byte from this length to produce
            // an incomplete file.
            raf.setLength(AppConstants.mainExpansionFileSize);
        }
        return file;
    }

    static byte[] littleEndian(int value)
    {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
