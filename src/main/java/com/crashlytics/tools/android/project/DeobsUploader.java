/*
 * Sends every cached file to one URL, built from the web API's base address and the API key. The
 * key/value pairs of the file's .meta file go as extra request fields. Sent pairs are moved out of
 * the cache, so a later call only sends what is left.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends each cached deobfuscation file, with the metadata stored beside it, to the web API and
 * moves the sent ones to the deobfuscation storage directory.
 */
public class DeobsUploader {
    private static final String DEOBS_PARAM = "deobs";

    private final WebApi _api;

    public DeobsUploader(WebApi api) {
        _api = api;
    }

    /**
     * @return true if every cached file was sent
     */
    public boolean uploadDeobfuscationFiles(DeobfuscationManager deobsManager, String apiKey) throws IOException {
        URL url = new URL(_api.getBaseApiUrl() + "/api/v2/keys/" + apiKey + "/platforms/android/deobs");
        File storageDir = deobsManager.getDeobfuscationStorageDirectory();
        boolean allSent = true;
        for (File deobsFile : deobsManager.getDeobfuscationFiles()) {
            // The metadata file has the mapping's name with a trailing .zip, in any case,
            // replaced: mapping-42.ZIP pairs with mapping-42.meta.
            File metaFile = new File(deobsFile.getParentFile(),
                    deobsFile.getName().replaceFirst("(?i)\\.zip$", ".meta"));
            Map<String, String> params = new HashMap<String, String>();
            for (Map.Entry<Object, Object> e : PropertiesUtils.read(metaFile).entrySet()) {
                params.put((String) e.getKey(), (String) e.getValue());
            }
            // A failed send leaves both files in the cache, and the loop goes on with the rest.
            // With no cached files the method returns true.
            if (_api.sendFile(url, deobsFile, WebApi.MIME_TYPE_ZIP, DEOBS_PARAM, params)) {
                DeveloperTools.logD("Crashlytics uploaded deobs file " + deobsFile);
                // The storage directory is made ready only after a send succeeds, before both
                // files are moved into it.
                FileUtils.verifyDirectory(storageDir);
                deobsFile.renameTo(new File(storageDir, deobsFile.getName()));
                metaFile.renameTo(new File(storageDir, metaFile.getName()));
            } else {
                allSent = false;
            }
        }
        return allSent;
    }
}
