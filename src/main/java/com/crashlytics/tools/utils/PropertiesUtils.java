package com.crashlytics.tools.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PropertiesUtils {

    public static Properties read(File propertiesFile) throws IOException {
        Properties propertiesFromDisk = new Properties();
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8");
            propertiesFromDisk.load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return propertiesFromDisk;
    }

    public static void write(File propertiesFile, Properties props, String comment) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(propertiesFile));
            props.store(out, comment);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public static void injectPropertyInFile(File propertiesFile, Properties propertiesToUpdate, String header) throws IOException {
        Properties props = null;
        try {
            props = read(propertiesFile);
        } catch (IOException e) {
            /* don't fail if it doesn't exist */
        }

        // A missing or unreadable file is recreated empty, so the file exists afterwards even when
        // nothing is written to it.
        if (props == null) {
            propertiesFile.delete();
            propertiesFile.createNewFile();
            props = new Properties();
        }

        boolean changedAny = false;
        for (Map.Entry<Object, Object> e : propertiesToUpdate.entrySet()) {
            // Keys not in propertiesToUpdate are kept, and a rewrite happens only for a new key or
            // a differing value. Example: with a file holding a=1, the update a=1,b=2 adds b and
            // rewrites, while a=1 alone leaves the file untouched.
            if (!props.containsKey(e.getKey()) || !e.getValue().equals(props.get(e.getKey()))) {
                props.put(e.getKey(), e.getValue());
                changedAny = true;
            }
        }

        if(changedAny) {
            write(propertiesFile, props, header);
        }
    }

    public static String toString(Properties properties) {
        final StringBuilder argsStr = new StringBuilder();
        // Each entry becomes "-key value" preceded by a newline, in the hash table's iteration
        // order; an empty set gives an empty string.
        for (Map.Entry<Object, Object> argEntry : properties.entrySet()) {
            argsStr.append("\n-" + argEntry.getKey() + " " + argEntry.getValue());
        }
        return argsStr.toString();
    }

}
