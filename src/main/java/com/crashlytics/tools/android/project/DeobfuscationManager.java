package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Caches deobfuscation (mapping) files until they are uploaded.
 */
public interface DeobfuscationManager {

    public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion) throws IOException;

    public boolean hasCachedDeobfuscationFiles();

    public List<File> getDeobfuscationFiles() throws IOException;

    public File getDeobfuscationDirectory();

    /**
     * @return the directory that uploaded files are moved to
     */
    public File getDeobfuscationStorageDirectory();
}
