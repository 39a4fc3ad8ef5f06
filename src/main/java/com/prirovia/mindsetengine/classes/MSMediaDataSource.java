/*
 * Serves an in-memory byte array to Android media playback through MediaDataSource's positioned
 * reads.
 */
package com.prirovia.mindsetengine.classes;

import android.media.MediaDataSource;

import java.io.IOException;

public class MSMediaDataSource extends MediaDataSource{

    byte[] mediaData;

    public MSMediaDataSource(byte[] d) {
        mediaData = d;
    }

    @Override
    public int readAt(long position, byte[] data, int start, int size) throws IOException {

        // Returns -1 at or past the end. Otherwise it copies at most size bytes, trimmed at the
        // end: length 100, position 90 and size 20 copy 10.
        if(position >= mediaData.length) return -1;

        int len = size;
        if(position + size > mediaData.length) {
            len -= (int) ((position + size) - mediaData.length);
        }

        System.arraycopy(mediaData, (int)position, data, start, len);

        return len;
    }

    @Override
    public long getSize() throws IOException {
        return mediaData.length;
    }

    @Override
    public void close() throws IOException {

    }
}
