package com.crashlytics.tools.utils;

import java.io.UnsupportedEncodingException;

public class Utf8ParseStringStrategy implements ParseStringStrategy {

    /**
     * Decodes UTF-8 after stripping trailing zero bytes. Example: {0x41, 0} gives "A".
     */
    @Override
    public String parseStringFrom(byte[] buf) throws UnsupportedEncodingException {
        int length = buf.length;
        while (length > 0 && buf[length - 1] == 0) {
            length--;
        }
        return new String(buf, 0, length, "UTF-8");
    }

}
