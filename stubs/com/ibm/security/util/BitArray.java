/*
 * Stand-in for the platform's com.ibm.security.util.BitArray: only the members this library calls.
 */
package com.ibm.security.util;

/**
 * The bits of a BIT STRING of whole bytes.
 */
public class BitArray {
    private final byte[] bits;

    public BitArray(byte[] bits) {
        this.bits = bits.clone();
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
