/*
 * Holds one blob entry's byte offset and length, filled in by OMBlob.
 */
package com.prirovia.mindsetengine.utilities;

public class BlobFileAccess
{
    int offset;
    int length;

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }
}
