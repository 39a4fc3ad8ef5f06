package com.prirovia.mindsetengine.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The blob's header holds its byte size and entry count, each XORed with its own constant; each
 * entry is a little-endian size and a name ended by a control character, and its data starts
 * after the header and the data of the entries before it.
 */
public class OMBlobTest
{
    static byte[] littleEndian(int value)
    {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    static void entry(ByteArrayOutputStream table, int size, String name, int end) throws Exception
    {
        table.write(littleEndian(size));
        table.write(name.getBytes(StandardCharsets.UTF_8));
        table.write(end);
    }

    @Test
    public void headerValuesAreXoredAndEntriesFollowTheHeaderInOrder() throws Exception
    {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        entry(table, 100, "a.mp3", 0x00);
        entry(table, 7, "my song.mp3", '\n');
        entry(table, 50, "c.mp3", 0x1f);
        byte[] entries = table.toByteArray();
        int size = 8 + entries.length;

        OMBlob blob = new OMBlob();
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        start.write(littleEndian(size ^ 0x74815948));
        start.write(littleEndian(3 ^ 0x41847374));
        blob.readBlobHeader(start.toByteArray());
        assertEquals(size, blob.getHeader().getSize());
        assertEquals(3, blob.getHeader().getCount());

        // the entry table is stored obfuscated
        Utilities.deobfuscate(entries);
        blob.setHeaderBuffer(entries);
        assertEquals(Arrays.asList("a.mp3", "my song.mp3", "c.mp3"), blob.contentsOfBlobFile());
        assertEquals(size, blob.getFileAccess("a.mp3").getOffset());
        assertEquals(100, blob.getFileAccess("a.mp3").getLength());
        assertEquals(size + 100, blob.getFileAccess("my song.mp3").getOffset());
        assertEquals(7, blob.getFileAccess("my song.mp3").getLength());
        assertEquals(size + 107, blob.getFileAccess("c.mp3").getOffset());
        assertEquals(50, blob.getFileAccess("c.mp3").getLength());
        assertNull(blob.getFileAccess("d.mp3"));
    }
}
