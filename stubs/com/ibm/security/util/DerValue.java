/*
 * Stand-in for the platform's com.ibm.security.util.DerValue: only the members this library calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * One DER tag-length-value.
 */
public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_Sequence = 0x30;

    private final byte tag;
    private final byte[] data;

    public DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        this.data = contents.clone();
    }

    /**
     * Reads one DER value from its whole encoding.
     */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue value = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data after DER value");
        }
        this.tag = value.tag;
        this.data = value.data;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    public DerInputStream getData() {
        return new DerInputStream(data);
    }

    public byte[] getDataBytes() {
        return data.clone();
    }

    /**
     * Returns the bytes of a BIT STRING, without its unused-bits octet.
     */
    public byte[] getBitString() throws IOException {
        if (tag != tag_BitString || data.length == 0) {
            throw new IOException("not a BIT STRING");
        }
        return Arrays.copyOfRange(data, 1, data.length);
    }

    /**
     * Returns the time of a GeneralizedTime in UTC, with or without fractions of a second.
     */
    public Date getGeneralizedTime() throws IOException {
        String time = new String(data, "US-ASCII");
        if (tag != tag_GeneralizedTime || !time.matches("\\d{14}(\\.\\d+)?Z")) {
            throw new IOException("not a UTC GeneralizedTime: " + time);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            long millis = format.parse(time.substring(0, 14)).getTime();
            if (time.charAt(14) == '.') {
                millis += Long.parseLong((time.substring(15, time.length() - 1) + "00").substring(0, 3));
            }
            return new Date(millis);
        } catch (ParseException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns the whole encoding: tag, length and contents.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (data.length < 0x80) {
            out.write(data.length);
        } else {
            int n = (32 - Integer.numberOfLeadingZeros(data.length) + 7) / 8;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(data.length >>> (8 * i));
            }
        }
        out.write(data, 0, data.length);
        return out.toByteArray();
    }
}
