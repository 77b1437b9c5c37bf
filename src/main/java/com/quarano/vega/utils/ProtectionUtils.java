/*
 * Turns a pair of byte arrays into chars: compileProtection XORs the first array with the second,
 * used as a repeating key, then packs each two result bytes into one char, high byte first.
 */
package com.quarano.vega.utils;

public final class ProtectionUtils {
    private ProtectionUtils() {
    }


    /**
     * An odd trailing byte is dropped; for example, bytes 0x00, 0x41, 0x7F give the single char
     * 0x0041.
     */
    public static char[] bytesToCharUTF(byte[] bc16) {
        char[] cc16 = new char[bc16.length >> 1];
        for (int i = 0; i < cc16.length; i++) {
            int index = i << 1;
            cc16[i] = (char) (((bc16[index] & 0xff) << 8) + (bc16[index + 1] & 0xff));
        }
        return cc16;
    }

    public static byte[] convertBytes(byte[] data, byte[] password) {
        byte[] result = new byte[data.length];
        int keyIndex = 0;
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ password[keyIndex]);
            // the key is walked in steps of three, wrapping to the start
            keyIndex += 3;
            // The index wraps to zero instead of using a modulo, so a five-byte key only ever uses
            // indices 0 and 3.
            if (keyIndex > password.length - 1) {
                keyIndex = 0;
            }
        }
        return result;
    }

    /**
     * Only the first two arrays are read; passing fewer than two throws.
     */
    public static char[] compileProtection(byte[]... obs) {
        return bytesToCharUTF(convertBytes(obs[0], obs[1]));
    }

}
