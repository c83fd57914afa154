/*
 * create resolves the root path and picks the layout root. It then resolves the manifest, res and
 * assets paths, each from its option or from the layout root, and builds a StandardAndroidProject.
 * That project reads the manifest and the options once into final fields, so later changes to them
 * are not seen. getIcon and getApplicationName, by contrast, scan the res directory on every call.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Element;

/**
 * Creates the AndroidProject described by the tools' merged options, with the standard Android
 * layout (manifest, res and assets at the project root, or under src/main/ where that holds the
 * manifest) wherever an option does not name a path.
 */
public class StandardAndroidProjectFactory {

    private static final String STRING_REFERENCE_PREFIX = "@string/";

    public AndroidProject create(Properties properties) throws IOException {
        File rootPath = new File(properties.getProperty(DeveloperTools.OPT_PATH, DeveloperTools.DEFAULT_PATH));
        // The layout root moves under GRADLE_PREFIX only when a manifest file exists there;
        // otherwise the root path itself is used, even when there is no manifest at all.
        File layoutRoot = new File(rootPath, AndroidProject.GRADLE_PREFIX + AndroidProject.ANDROID_MANIFEST_FILENAME).isFile()
                ? new File(rootPath, AndroidProject.GRADLE_PREFIX) : rootPath;
        File manifestFile = pathOption(properties, DeveloperTools.OPT_MANIFEST_PATH,
                new File(layoutRoot, AndroidProject.ANDROID_MANIFEST_FILENAME));
        File resDir = pathOption(properties, DeveloperTools.OPT_RES_PATH,
                new File(layoutRoot, AndroidProject.ANDROID_RESOURCE_DIRECTORY));
        File assetsDir = pathOption(properties, DeveloperTools.OPT_ASSETS_PATH,
                new File(layoutRoot, AndroidProject.ANDROID_ASSETS_DIRECTORY));
        return new StandardAndroidProject(rootPath, manifestFile, resDir, assetsDir, properties);
    }

    /**
     * Presence of the key decides, not its value, so an option given even as an empty string
     * replaces the layout-derived default.
     */
    private static File pathOption(Properties properties, String option, File defaultPath) {
        return properties.containsKey(option) ? new File(properties.getProperty(option)) : defaultPath;
    }

    /**
     * An Android project on disk, as the command line describes it.
     */
    static class StandardAndroidProject implements AndroidProject {
        private final File _rootPath;
        private final File _manifestFile;
        private final File _resDir;
        private final File _assetsDir;
        private final File _propertiesPath;
        private final File _dataDirectory;
        private final ManifestData _manifestData;
        private final String _apiKey;
        private final String _buildSecret;
        private final String _packageName;
        private final boolean _betaDistributionEnabled;

        StandardAndroidProject(File rootPath, File manifestFile, File resDir, File assetsDir,
                Properties properties) throws IOException {
            _rootPath = rootPath;
            _manifestFile = manifestFile;
            _resDir = resDir;
            _assetsDir = assetsDir;
            _propertiesPath = new File(rootPath, PROPERTY_FILENAME);
            // One data folder per project, named after its canonical path so every run finds it.
            _dataDirectory = new File(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT,
                    DigestUtils.sha1Hex(rootPath.getCanonicalPath()));
            // Parsed eagerly: an unreadable manifest makes create throw, while a missing one
            // leaves every manifest value null.
            _manifestData = new ManifestData(manifestFile);
            // The API key option overrides the manifest's ApiKey meta-data; with neither, the key
            // is null.
            _apiKey = properties.getProperty(DeveloperTools.OPT_API_KEY, _manifestData.getApiKey());
            // The build secret comes from the option, else from the properties file at the project
            // root, else it is null.
            String buildSecret = properties.getProperty(DeveloperTools.OPT_BUILD_SECRET);
            if (buildSecret == null && _propertiesPath.isFile()) {
                buildSecret = PropertiesUtils.read(_propertiesPath).getProperty(DeveloperTools.OPT_BUILD_SECRET);
            }
            _buildSecret = buildSecret;
            // The renamed package option replaces the manifest's package name.
            _packageName = properties.getProperty(DeveloperTools.OPT_RENAMED_PACKAGE, _manifestData.getPackageName());
            // parseBoolean gives true only for "true" in any case, so an absent option means
            // false.
            _betaDistributionEnabled =
                    Boolean.parseBoolean(properties.getProperty(DeveloperTools.OPT_BETA_DISTRIBUTION_ENABLED));
        }

        /**
         * The path is built anew on each call, and the file need not exist.
         */
        public File getResourceFile() {
            return new File(new File(_resDir, BuildIdManager.VALUES_DIRECTORY), BuildIdManager.RESOURCE_FILENAME);
        }

        /**
         * @return the drawable the manifest names as the application icon, or null
         */
        public File getIcon() {
            String icon = _manifestData.getApplicationIcon();
            File[] resTypeDirs = _resDir.listFiles();
            if (icon == null || !icon.startsWith("@") || resTypeDirs == null) {
                return null;
            }
            // Example: "@drawable/ic_launcher" splits into drawable and ic_launcher. Every res
            // subdirectory whose name starts with drawable, such as drawable-hdpi, is searched,
            // and the first file named ic_launcher plus a dot, such as ic_launcher.png, is
            // returned. listFiles gives no set order, so which directory's file is found first is
            // not fixed.
            String[] typeAndName = icon.substring(1).split("/", 2);
            for (File typeDir : resTypeDirs) {
                File[] files = typeDir.getName().startsWith(typeAndName[0]) ? typeDir.listFiles() : null;
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().startsWith(typeAndName[1] + ".")) {
                        return files[i];
                    }
                }
            }
            return null;
        }

        public File getLauncherIcon() throws IOException {
            File icon = getIcon();
            if (icon == null) {
                throw new IOException("Crashlytics found no launcher icon in " + _resDir);
            }
            return icon;
        }

        public File getAssetsDir() {
            return _assetsDir;
        }

        public File getRootPath() {
            return _rootPath;
        }

        public File getPropertiesPath() {
            return _propertiesPath;
        }

        public File getManifestFile() {
            return _manifestFile;
        }

        public File getDataDirectory() {
            return _dataDirectory;
        }

        public String getApiKey() {
            return _apiKey;
        }

        public String getBuildSecret() {
            return _buildSecret;
        }

        public String getPackageName() {
            return _packageName;
        }

        /**
         * @return the application label, a @string/ reference resolved from the project's
         *         res/values files
         */
        public String getApplicationName() {
            String label = _manifestData.getApplicationLabel();
            File[] valuesFiles = new File(_resDir, BuildIdManager.VALUES_DIRECTORY).listFiles();
            if (label == null || !label.startsWith(STRING_REFERENCE_PREFIX) || valuesFiles == null) {
                return label;
            }
            // Example: "@string/app_name" looks up app_name in each file of res/values, and the
            // first file with a string element of that name gives its text. A label that is
            // literal text, or a reference found in no file, comes back unchanged.
            String name = label.substring(STRING_REFERENCE_PREFIX.length());
            for (File valuesFile : valuesFiles) {
                try {
                    Element string = ResourceHelper.getStringElement(
                            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(valuesFile), name);
                    if (string != null) {
                        return string.getTextContent();
                    }
                } catch (Exception e) {
                    // A values file that fails to parse is logged at debug level and skipped, so
                    // one bad file does not end the search.
                    DeveloperTools.logD("Crashlytics could not read " + valuesFile + ": " + e);
                }
            }
            return label;
        }

        public String getProjectType() {
            // The test is a substring match on the manifest's absolute path, so an explicit
            // manifest path containing GRADLE_PREFIX also counts as gradle.
            return _manifestFile.getAbsolutePath().contains(GRADLE_PREFIX) ? "gradle" : "ant";
        }

        public boolean isBetaDistributionEnabled() {
            return _betaDistributionEnabled;
        }

        /**
         * Each call returns the same instance, parsed in the constructor.
         */
        public ManifestData getManifestData() {
            return _manifestData;
        }
    }
}
