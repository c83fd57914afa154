package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class DataDirDeobsManager implements DeobfuscationManager {

    static final String OBFUSCATOR_ID_PROGUARD = "proguard";
    private final File _deobsPath;
    private final File _deobsStoragePath;
    private final File _manifestFile;
    private final BuildIdManager _buildIDManager;
    protected static final FilenameFilter DEOBS_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // Case is ignored, so "A.ZIP" matches, while the .meta files beside the archives are
            // skipped.
            return name.toLowerCase().endsWith(".zip");
        }
    };

    /**
     * Both directories sit under the project's data directory, and the manifest file is later
     * handed to DeobsMetadata.
     */
    public DataDirDeobsManager(AndroidProject project, BuildIdManager buildIdManager) {
        this(buildIdManager, project.getManifestFile(),
                new File(project.getDataDirectory(), AndroidProject.DEOBS_SUBDIR),
                new File(project.getDataDirectory(), AndroidProject.DEOBS_STORAGE_DIR));
    }

    public DataDirDeobsManager(BuildIdManager buildIdManager, File manifestFile, File deobsPath,
            File deobsStoragePath) {
        _buildIDManager = buildIdManager;
        _manifestFile = manifestFile;
        _deobsPath = deobsPath;
        _deobsStoragePath = deobsStoragePath;
    }

    /**
     * Throws IllegalArgumentException unless deobsFile is an existing regular file, checked before
     * the deobs directory is verified.
     */
    public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion) throws IOException {
        // Verify that the deobsFile is actually a file.
        if (!deobsFile.isFile()) {
            throw new IllegalArgumentException("Invalid deobfuscation file: " + deobsFile);
        }
        FileUtils.verifyDirectory(_deobsPath);

        // Store a zipped copy of deobsFile in local storage, named after the build ID.
        UUID buildId = _buildIDManager.getBuildId();
        File cachedDeobsFile = new File(_deobsPath, buildId.toString() + ".zip");
        // An existing zip for this build ID counts as already cached, so a repeat call neither
        // rezips nor rewrites the .meta file, even with a different input file.
        if (!cachedDeobsFile.exists()) {
            if (deobsFile.getName().equals("mapping.txt")) {
                DeveloperTools.logD("Crashlytics is caching deobs file at " + cachedDeobsFile);
                FileUtils.zip(deobsFile, cachedDeobsFile, false);
            } else {
                // Copying first means the zip is always built from a file named mapping.txt; for
                // example, an input called seeds.txt is copied to mapping.txt, zipped into
                // <buildId>.zip, and the copy deleted.
                File deobsFileCopy = new File(_deobsPath, "mapping.txt");

                // Copy deobsFile into deobsFileCopy, and then zip it up.
                DeveloperTools.logI("Crashlytics is caching deobs file at " + cachedDeobsFile + " via copying " + deobsFile + " to " + deobsFileCopy);
                FileUtils.copyFile(deobsFile, deobsFileCopy);
                FileUtils.zip(deobsFileCopy, cachedDeobsFile, false);
                deobsFileCopy.delete();
            }

            DeobsMetadata deobs = new DeobsMetadata(buildId.toString(), _manifestFile);
            deobs.setObfuscatorId(obfuscatorId);
            deobs.setObfuscatorVersion(obfuscatorVersion);
            File deobsDataFile = new File(_deobsPath, buildId.toString() + ".meta");
            deobs.store(deobsDataFile);
        } else {
            DeveloperTools.logI("Crashlytics has already stored this deobs file.");
        }
    }

    public boolean hasCachedDeobfuscationFiles() {
        // A missing directory gives false; otherwise true only if at least one .zip name is
        // present.
        return (_deobsPath.exists() && _deobsPath.list(DEOBS_FILTER).length > 0);
    }

    public List<File> getDeobfuscationFiles() throws IOException {
        List<File> deobsFiles;
        if (!_deobsPath.exists()) {
            // A missing directory yields an empty, immutable list instead of an error.
            deobsFiles = Collections.emptyList();
        } else {
            FileUtils.verifyDirectory(_deobsPath);
            deobsFiles = new LinkedList<File>();
            for (String deobsFileName : _deobsPath.list(DEOBS_FILTER)) {
                deobsFiles.add(new File(_deobsPath, deobsFileName));
            }
        }
        return deobsFiles;
    }

    public File getDeobfuscationDirectory() {
        return _deobsPath;
    }

    public File getDeobfuscationStorageDirectory() {
        return _deobsStoragePath;
    }
}
