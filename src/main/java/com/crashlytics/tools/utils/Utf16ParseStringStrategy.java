/*
 * Decodes a byte buffer as UTF-16LE text after removing trailing zero code units. Odd-length
 * buffers cannot hold whole code units and give null.
 */
package com.crashlytics.tools.utils;

import java.io.UnsupportedEncodingException;

public class Utf16ParseStringStrategy implements ParseStringStrategy {

    @Override
    public String parseStringFrom(byte[] buf) throws UnsupportedEncodingException {
        if (buf.length % 2 != 0) {
            return null;
        } else {
            int nullTerminatorLength = 0;
            int littleByteIndex = buf.length - 2;
            int bigByteIndex = buf.length - 1;
            // Drops zero pairs from the end, and the length check stops an all-zero buffer at
            // empty. Example: 41 00 00 00 loses one pair and decodes to "A".
            while (nullTerminatorLength < buf.length && (buf[littleByteIndex] == 0) && (buf[bigByteIndex] == 0)) {
                nullTerminatorLength += 2;
                littleByteIndex -= 2;
                bigByteIndex -= 2;
            }
            if (nullTerminatorLength > 0) {
                byte[] subString = new byte[buf.length - nullTerminatorLength];
                System.arraycopy(buf, 0, subString, 0, subString.length);
                buf = subString;
            }
            return new String(buf, "UTF-16LE");
        }
    }

}
