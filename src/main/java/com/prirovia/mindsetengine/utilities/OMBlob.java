package com.prirovia.mindsetengine.utilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Class to provide read access to the OM Blob file.
 * Blob file reading:<br>
 *      Parse header - defines count and size of blob file.<br>
 *              Count is the number of incoming files<br>
 *              Size is the byte count of the header<br>
 *      Loop<count><br>
 *          Parse header for file info - size and name<br>
 *              Size is 4 bytes little endian int - length of the file data<br>
 *              Name follows, terminated by a control character<br>
 *              Data offset is the header size plus the sizes of all previous files<br>
 *
 */
public class OMBlob
{
    Header header = new Header();

    HashMap<String, BlobFileAccess> fileAccess = new HashMap<>();

    public Header getHeader()
    {
        return header;
    }

    public class Header
    {
        int size;
        int count;

        byte[] buffer;

        public int getSize()
        {
            return size;
        }

        public int getCount()
        {
            return count;
        }

        byte[] getBuffer()
        {
            return buffer;
        }
    }

    /**
     * Reads two little-endian ints from the first 8 bytes: the header byte size, then the file
     * count. Each is XORed with its own fixed constant. bHeader must hold at least 8 bytes.
     */
    public void readBlobHeader(byte[] bHeader)
    {
        ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(bHeader, 0, 4));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        header.size = bb.getInt();
        header.size = header.size ^ 0x74815948; // xor to recover true value

        bb = ByteBuffer.wrap(Arrays.copyOfRange(bHeader, 4, 8));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        header.count = bb.getInt();
        header.count = header.count ^ 0x41847374; // xor to recover true value
    }

    /**
     * Call readBlobHeader first, because the buffer is sized from header.size. A bHeader longer
     * than header.size throws from arraycopy.
     */
    public void setHeaderBuffer(byte[] bHeader)
    {
        header.buffer = new byte[header.size];
        System.arraycopy(bHeader, 0, header.buffer, 0,  bHeader.length);
        Utilities.deobfuscate(header.buffer);
    }

    /**
     * Each entry is a 4-byte little-endian size followed by a name. Offsets start at header.size
     * and grow by the previous size; for example, a header of 64 and sizes 100 and 50 give offsets
     * 64 and 164.
     */
    public ArrayList<String> contentsOfBlobFile()
    {
        ArrayList<String> contents = new ArrayList<>();
        int n = header.count;
        byte[] h = header.buffer;
        int offset = header.size;

        int idx = 0;

        int size = 0;
        while (n-- > 0)
        {
            offset += size;

            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(h, idx, idx + 4));
            idx += 4;
            bb.order(ByteOrder.LITTLE_ENDIAN);
            size = bb.getInt();

            byte[] t = new byte[100];
            int i = 0;
            t[i] = h[idx];

            // Bytes are signed, so a byte of 0x80 or above ends the name just as a control
            // character does. The 100-byte buffer limits names to 99 bytes.
            while (t[i] > 0x1f)
            {
                i++;
                idx++;
                t[i] = h[idx];
            }

            idx++;
            String fileName = new String(t).substring(0, i);
            contents.add(fileName);

            BlobFileAccess bfa = new BlobFileAccess();
            bfa.offset = offset;
            bfa.length = size;
            // A repeated name replaces the earlier entry here but still appears twice in contents.
            fileAccess.put(fileName, bfa);
        }
        return contents;
    }

    public BlobFileAccess getFileAccess(String fileName)
    {
        // Returns null for an unknown name, or if contentsOfBlobFile has not run.
        return fileAccess.get(fileName);
    }
}
