package com.crashlytics.tools.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * File helpers; the work is handed on to commons-io, whose FileUtils shares this class's name.
 */
public class FileUtils {

    /**
     * Reads the whole file as UTF-8 text.
     */
    public static String fileToString(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Creates the directory and its parents when missing. Throws IOException when a file of that
     * name is in the way or the directory cannot be created.
     */
    public static void verifyDirectory(File directory) throws IOException {
        org.apache.commons.io.FileUtils.forceMkdir(directory);
    }

    /**
     * Writes a zip archive holding the one source file under its own name, replacing any archive
     * already there. With deleteSource, the source file is removed once the archive is written.
     */
    public static void zip(File source, File archive, boolean deleteSource) throws IOException {
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(archive))) {
            zipOut.putNextEntry(new ZipEntry(source.getName()));
            org.apache.commons.io.FileUtils.copyFile(source, zipOut);
            zipOut.closeEntry();
        }
        if (deleteSource) {
            org.apache.commons.io.FileUtils.forceDelete(source);
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, destination);
    }

    /**
     * Copies the input to its end into the output, then closes the input; the output stays open.
     */
    public static void redirect(InputStream input, OutputStream output) throws IOException {
        try (InputStream in = input) {
            IOUtils.copy(in, output);
        }
    }

}
