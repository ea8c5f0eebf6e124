/*
 * Stand-in for the platform's com.ibm.security.util.DerOutputStream: only the members this library calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes DER values.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    private void put(byte tag, byte[] contents) {
        byte[] encoding = new DerValue(tag, contents).toByteArray();
        write(encoding, 0, encoding.length);
    }

    public void putInteger(int i) {
        put(DerValue.tag_Integer, BigInteger.valueOf(i).toByteArray());
    }

    public void putGeneralizedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        put(DerValue.tag_GeneralizedTime, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] seq) {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        for (DerValue value : seq) {
            byte[] encoding = value.toByteArray();
            contents.write(encoding, 0, encoding.length);
        }
        put(DerValue.tag_Sequence, contents.toByteArray());
    }

    /**
     * Writes a BIT STRING of whole bytes.
     */
    public void putBitString(byte[] bits) {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        put(DerValue.tag_BitString, contents);
    }
}
