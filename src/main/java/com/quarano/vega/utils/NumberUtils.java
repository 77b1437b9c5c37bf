/*
 * Converts between byte arrays, lowercase hex strings, BigIntegers and little-endian unsigned
 * integers of a given byte count.
 */
package com.quarano.vega.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class NumberUtils {
// -------------------------- STATIC METHODS --------------------------

    public static byte[] bigintToBytes(BigInteger bigInteger) {
        if(bigInteger == null) {
            return null;
        }

        byte[] data = bigInteger.toByteArray();

        if(data.length <= 1) {
            return data;
        }

        // Strips the leading zero bytes that toByteArray adds for the sign, keeping at least one
        // byte: 255 comes out as {0x00, 0xFF} and becomes {0xFF}.
        int i = 0;
        while(i < data.length - 1 && data[i] == 0) {
            i++;
        }

        if(i > 0) {
            return Arrays.copyOfRange(data, i, data.length);
        } else {
            return data;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;
        
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, negative bytes included, so (byte) -1 gives
            // ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static long bytesToInt(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // Reads all bytes as one little-endian value, first byte least significant: {0x34, 0x12}
        // gives 4660; more than eight bytes overflow the long.
        long val = readInt(in, bytes.length);
        try {
            in.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] hexStringToByteArray(String s) {
        if (s == null)
            return null;
        
        // Spaces are removed first; the rest must be an even count of hex digits, two per byte, so
        // "0a ff" gives {0x0a, (byte) 0xff}.
        String str = s.replace(" ", "");        
        int len = str.length();
        byte[] data = new byte[len / 2];
        
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        
        return data;
    }

    public static byte[] intTo2Bytes(long dataInt) {
        // Low byte first, matching readInt: 4660 gives {0x34, 0x12}; higher bits are dropped.
        return new byte[] {
                (byte) (dataInt % 256),
                (byte) ((dataInt >> 8) % 256)
        };
    }

    public static byte[] intTo4Bytes(long dataInt) {
        // Same little-endian order over four bytes.
        return new byte[] {
                (byte) (dataInt % 256),
                (byte) ((dataInt >> 8) % 256),
                (byte) ((dataInt >> 16) % 256),
                (byte) ((dataInt >> 24) % 256)
        };
    }

    public static long readInt(InputStream in, int dataSize) {
        long result = 0;
        long multiplier = 1;
        while(dataSize > 0)
        {
            try {
                // Each byte is weighted by 256 to the power of its position, so the stream is read
                // least significant byte first.
                result += ((long) in.read()) * multiplier;
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
            multiplier *= 256;
            dataSize--;
        }

        return result;
    }
}
