/*
 * Stand-in for the platform's com.ibm.security.util.DerInputStream: only the members this library calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads DER values one after another from a byte array.
 */
public class DerInputStream {
    private final byte[] buf;
    private int pos = 0;

    public DerInputStream(byte[] data) {
        buf = data;
    }

    int available() {
        return buf.length - pos;
    }

    /**
     * Reads the next DER value.
     */
    DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value cut short");
        }
        byte tag = buf[pos++];
        int length = buf[pos++] & 0xFF;
        if (length > 0x80) {
            int n = length & 0x7F;
            if (n > 3 || available() < n) {
                throw new IOException("bad DER length");
            }
            for (length = 0; n > 0; n--) {
                length = (length << 8) | (buf[pos++] & 0xFF);
            }
        } else if (length == 0x80) {
            throw new IOException("indefinite length is not DER");
        }
        if (length > available()) {
            throw new IOException("DER value cut short");
        }
        pos += length;
        return new DerValue(tag, Arrays.copyOfRange(buf, pos - length, pos));
    }

    /**
     * Reads one SEQUENCE and returns all its elements.
     */
    public DerValue[] getSequence(int sizeHint) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("not a SEQUENCE");
        }
        DerInputStream in = seq.getData();
        List<DerValue> elements = new ArrayList<DerValue>(sizeHint);
        while (in.available() > 0) {
            elements.add(in.getDerValue());
        }
        return elements.toArray(new DerValue[0]);
    }
}
