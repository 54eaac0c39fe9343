package com.talmenia.android;

/**
 * This class has some hex <--> bytes conversion methods
 */

public class Hex
{
    /**
     * Prints the input byte array as hex string
     * @param buffer input byte array
     * @return hex string
     */
    public static String fromBytes(byte[] buffer)
    {
        // Each byte becomes two uppercase hex digits; a null buffer gives an empty string.
        String s = "";
        if (buffer != null)
            for (byte b : buffer)
                s += String.format("%02X", b);
        return s;
    }
}
