package com.crashlytics.tools.utils;

import java.io.UnsupportedEncodingException;

/**
 * Turns the raw bytes of one string from a compiled resource string pool into text.
 */
public interface ParseStringStrategy {

    public String parseStringFrom(byte[] buf) throws UnsupportedEncodingException;

}
