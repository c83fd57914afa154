/*
 * Parses command-line arguments for an Android build helper, merges them with an optional
 * properties file, and runs the requested resource, deobs-file, distribution and build-event steps
 * against one shared WebApi. Control runs from main or processArgs through
 * configureCrashlyticsLogger and setLogger, then createOptions and GnuParser, then setWebApi,
 * getProperties and finally processProperties, which validates the project's API key and secret
 * before any action runs. Static state is shared by every call: sharedWebApi must be set by
 * setWebApi before processProperties reads it, and customLogger receives every logD, logI, logW
 * and logE call until setLogger replaces it. The nested Logger implementations print to the
 * standard streams, forward to log4j, or fan out to several loggers. PluginException is re-thrown
 * to the caller, while other exceptions inside processArgs end the JVM with status -1.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.onboard.AndroidOnboarder;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.FileAndroidOnboarder;
import com.crashlytics.tools.android.onboard.FileCode;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.android.project.DistributionUploader;
import com.crashlytics.tools.android.project.ResourceUpdateData;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.project.XmlBuildIdManager;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * DeveloperTools class, main entry point for the crashlytics developer tools project.
 */
public class DeveloperTools {
    /**
     * System property read in processArgs; when it is set, its value replaces the default base URL
     * handed to RestfulWebApi.
     */
    private static final String BASE_API_URL_PROP = "crashlytics.webApiUrl";

    /**
     * Classpath resource name of the log4j configuration used by main; the public
     * processArgs(String[]) overload loads STANDARD_LOGGER instead.
     */
    public static final String COMMAND_LINE_LOGGER = "log4j.commandline.properties";
    /**
     * Appended after the word "Crashlytics " in the warning logged when the deobs upload throws;
     * the DIST constant below plays the same part for the distribution upload.
     */
    private static final String CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON =
            "had a problem uploading the deobs file. Please check network connectivity and try again.";
    private static final String CRASHLYTICS_FAILED_DIST_UPLOAD_REASON =
            "had a problem uploading the distribution. Please check network connectivity and try again.";
    public static final String CRASHLYTICS_JAR = "crashlytics.jar";
    public static final String DEFAULT_PATH = ".";
    public static final String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";
    public static final String LOCAL_DATA_SUBDIR = ".data";
    protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";
    /**
     * Matches a key made only of one or more '0' characters; processProperties tests it before
     * isValidApiKeyFormat and returns early with no action when it matches.
     */
    private static final String OPEN_SOURCE_API_KEY_PATTERN = "^0[0]*$";
    /**
     * Option names; getProperties stores each parsed option under its name, so processProperties
     * tests these same strings with containsKey.
     */
    public static final String OPT_API_KEY = "apiKey";
    public static final String OPT_ASSETS_PATH = "androidAssets";
    /**
     * The *_ARG constants are only the placeholder names shown in help output through
     * OptionBuilder.withArgName.
     */
    protected static final String OPT_ASSETS_PATH_ARG = "androidAssetsPath";
    public static final String OPT_BETA_DISTRIBUTION_ENABLED = "betaDistributionEnabled";
    public static final String OPT_BUILD_EVENT = "buildEvent";
    public static final String OPT_BUILD_SECRET = "apiSecret";
    protected static final String OPT_BUILD_SECRET_ARG = "key";
    public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";
    public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
    protected static final String OPT_HELP = "help";
    public static final String OPT_INJECTABLE_MANIFEST = "injectableManifest";
    public static final String OPT_MANIFEST_PATH = "androidManifest";
    protected static final String OPT_MANIFEST_PATH_ARG = "androidManifestPath";
    /**
     * Holds the same string as OPT_BUILD_EVENT, so the option registered under one name is the key
     * processProperties tests under the other.
     */
    public static final String OPT_NOTIFY_BUILD_EVENT = "buildEvent";
    public static final String OPT_OBFUSCATING = "obfuscating";
    public static final String OPT_OBFUSCATOR = "obfuscator";
    protected static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
    public static final String OPT_OBFUSCATOR_VERSION = "obVer";
    protected static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";
    public static final String OPT_PATH = "projectPath";
    protected static final String OPT_PATH_ARG = "path";
    public static final String OPT_PROPERTIES_PATH = "properties";
    public static final String OPT_QUIET = "quiet";
    public static final String OPT_RENAMED_PACKAGE = "renamedPackage";
    public static final String OPT_REQUIRE_UPLOAD_SUCCESS = "requireUploadSuccess";
    public static final String OPT_RESOURCE_CHECK = "resourceCheck";
    public static final String OPT_RES_PATH = "androidRes";
    protected static final String OPT_RES_PATH_ARG = "androidResPath";
    public static final String OPT_STORE_DEOBS = "storeDeobs";
    protected static final String OPT_STORE_DEOBS_ARG = "file";
    public static final String OPT_TOOL_ID = "tool";
    public static final String OPT_TOOL_VERSION = "version";
    public static final String OPT_UPLOAD_DEOBS = "uploadDeobs";
    public static final String OPT_UPLOAD_DIST = "uploadDist";
    protected static final String OPT_UPLOAD_DIST_ARG = "file";
    public static final String OPT_VERBOSE = "verbose";
    public static final String STANDARD_LOGGER = "log4j.standard.properties";
    public static final String STRINGS_API_KEY = "@string/api_key";

    /**
     * Both TEST_API_KEY and STRINGS_API_KEY are accepted verbatim by isValidApiKeyFormat without
     * the 40-character hex check.
     */
    public static final String TEST_API_KEY = "testkey";
    /**
     * Set only through setWebApi; processArgs assigns it before calling processProperties, which
     * configures it and passes it to the build handler and uploaders, so it is null until then.
     */
    private static WebApi sharedWebApi;

    /**
     * CRASHLYTICS_DATA_ROOT is the root data directory for all Crashlytics caching.
     */
    public static final File CRASHLYTICS_DATA_ROOT = getAppDataFolder();

    /**
     * CRASHLYTICS_PROJECTS_ROOT is the root projects per-project directory. Each of these subdirectories represents
     * a distinct Android project.
     *
     */
    public static final File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT, DEVELOPER_TOOLS_ROOT);

    static {
        // Java runs static initializers in text order, so CRASHLYTICS_DATA_ROOT is already
        // assigned here while customLogger is not, which is why this block throws instead of
        // logging. A throw here fails class initialization, so the first use of DeveloperTools
        // ends in ExceptionInInitializerError. mkdir creates only the last path element: on a Mac
        // the root is ~/Library/Caches/com.crashlytics, so Library/Caches must already exist.
        if (CRASHLYTICS_DATA_ROOT.isFile()) {
            throw new RuntimeException("Crashlytics data directory at " + CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " is not a directory");
        } else if (!CRASHLYTICS_DATA_ROOT.exists() && !CRASHLYTICS_DATA_ROOT.mkdir()) {
            throw new RuntimeException("Crashlytics data directory at " + CRASHLYTICS_DATA_ROOT.getAbsolutePath() + " could not be created.");
        }
    }

    /**
     * Logger used by the developer tools. Until another one is set, a stub logger is installed that outputs only to
     * System.err and System.out.
     */
    private static Logger customLogger = new StdOutLogger();

    /**
     * One factory shared by all processProperties calls; it builds the AndroidProject from the
     * merged properties.
     */
    private static final StandardAndroidProjectFactory PROJECT_FACTORY = new StandardAndroidProjectFactory();
    /**
     * Used with matches(), so the whole string must be lowercase hex digits; a key containing 'A'
     * to 'F' fails.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");

    /**
     * Chosen during static initialization for CRASHLYTICS_DATA_ROOT: an os.name such as "Mac OS X"
     * upper-cases to contain "MAC" and gives ~/Library/Caches/com.crashlytics, while "Linux" gives
     * ~/.crashlytics.
     */
    private static File getAppDataFolder() {
        final String appDataDirName;
        if (System.getProperty("os.name").toUpperCase().contains("MAC")) {
            appDataDirName = "Library/Caches/com.crashlytics";
        } else {
            appDataDirName = ".crashlytics";
        }
        return new File(System.getProperty("user.home"), appDataDirName);
    }

    /**
     * Installs a specific root logger to capture all com.crashlytics logging to the specified outputDirectory. Log
     * output via log4j.standard.properties.
     */
    public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory) {
        // Same as the two-argument overload with the standard log4j configuration resource.
        return configureCrashlyticsLogger(outputDirectory, STANDARD_LOGGER);
    }

    /**
     * Loads the named log4j properties resource from the classpath, applies it globally with
     * PropertyConfigurator, and returns the "com.crashlytics" logger. An IOException only prints
     * to stderr and leaves log4j as it was; a missing resource yields a null stream, and
     * Properties.load(null) throws NullPointerException, which is not caught here.
     */
    public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory,
    							String logConfigurationPath) {
    	// Tell the Crashlytics log4j.properties file where to place the crashlytics.log file.
        System.setProperty("crashlytics.logger.home", new File(outputDirectory.getAbsolutePath(), "crashlytics.log").getAbsolutePath());
        Properties l4jProps = new Properties();
        try (InputStream l4jStream = DeveloperTools.class.getClassLoader().getResourceAsStream(logConfigurationPath)) {
            // Load the properties file from the classpath, configure a root appender.
            l4jProps.load(l4jStream);
            PropertyConfigurator.configure(l4jProps);
        } catch (IOException e) {
            System.err.println("Logger properties could not be intialized.");
            e.printStackTrace(System.err);
        }
        // Returned even when configuration failed, so callers always get a logger object.
        return org.apache.log4j.Logger.getLogger("com.crashlytics");
    }

    /**
     * Returns null until setWebApi has run, which in this class happens only in processArgs when
     * help is not requested.
     */
    public static WebApi getWebApi() {
        return sharedWebApi;
    }

    /**
     * The api must not be null, since getBaseApiUrl is called before the assignment; the warning
     * goes through customLogger, so it reaches log4j only if setLogger ran first, as in
     * processArgs.
     */
    public static void setWebApi(WebApi api) {
        if (!"https://api.crashlytics.com".equals(api.getBaseApiUrl())) {
        	// Only log this when using an alternate host.
            logW("Crashlytics API host: " + api.getBaseApiUrl(), null);
        }
        sharedWebApi = api;
    }

    /**
     * Replaces the target of every static log helper; there is no null check, so a null logger
     * makes the next log call throw NullPointerException.
     */
    public static void setLogger(Logger l) {
        customLogger = l;
    }

    public static void logD(String msg) {
        customLogger.logD(msg);
    }

    public static void logI(String msg) {
        customLogger.logI(msg);
    }

    public static void logW(String msg, Throwable t) {
        customLogger.logW(msg, t);
    }

    public static void logE(String msg, Throwable t) {
        customLogger.logE(msg, t);
    }

    /**
     * Logs the message followed by the current call stack, one tab-indented frame per line, as a
     * warning with no Throwable attached.
     */
    public static void logStackW(String msg) {
        logW(msg + "\n" + currentStackAsString(3), null);
    }

    public static void logStackE(String msg) {
        logE(msg + "\n" + currentStackAsString(3), null);
    }

    /**
     * Starts at frameStartIndex so the innermost entries, which belong to getStackTrace and the
     * logging helpers, are left out; with 3 from logStackW or logStackE the listing begins at
     * their caller. An index at or past the trace length gives an empty buffer.
     */
    private static StringBuffer currentStackAsString(int frameStartIndex) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = frameStartIndex; i < trace.length; i++) {
            sb.append("\t" + trace[i] + "\n");
        }
        return sb;
    }

    /**
     * Returns true iff the specified API key passes validation.
     */
    public static boolean isValidApiKeyFormat(String probe) {
        // Traced cases: null gives false; "testkey" gives true; 40 lowercase hex characters give
        // true; 40 characters with an uppercase letter, or 39 hex characters, give false.
        boolean isValid = false;
        if (probe != null) {
            if (probe.equals(DeveloperTools.TEST_API_KEY) || probe.equals(DeveloperTools.STRINGS_API_KEY)) {
                DeveloperTools.logD("ApiKey is " + probe);
                isValid = true;
            } else if (probe.length() == 40) {
                isValid = HEX_PATTERN.matcher(probe).matches();
            }
        }
        return isValid;
    }

    /**
     * Returns true iff the specified Build Secret API key passes validation.
     */
    public static boolean isValidBuildSecretFormat(String probe) {
        // Only a 64-character lowercase hex string passes; null or any other length returns false
        // without running the matcher, and 64 characters containing 'g' fail the match.
        return (probe != null) && (probe.length() == 64) ? HEX_PATTERN.matcher(probe).matches() : false;
    }

    /**
     * Java standard public static void main method for the developer tools.
     */
    public static void main(String[] args) {
        // Runs the full flow with the command-line log4j configuration; exits the JVM on any error
        // other than PluginException.
        processArgs(args, COMMAND_LINE_LOGGER);
    }

    public static void processArgs(String[] args) {
        processArgs(args, STANDARD_LOGGER);
    }

    /**
     * Processes the command line as invoked by the user.
     */
    private static void processArgs(String[] args, String loggerPath) {
        // Ensure that all com.crashlytics output goes to CRASHLYTICS_PROJECTS_ROOT/crashlytics.log
        org.apache.log4j.Logger l4jLogger = configureCrashlyticsLogger(CRASHLYTICS_PROJECTS_ROOT, loggerPath);
        // From here on every static log helper writes to the log4j "com.crashlytics" logger, so
        // the warning in setWebApi and all later messages reach the configured appenders.
        setLogger(new L4JWrappedLogger(l4jLogger));
        try {
            // Process the command line and ensure there's no parsing exception.
            Options options = createOptions();
            // GnuParser throws ParseException for an unknown option or a missing option argument,
            // which lands in the generic catch below and prints help before exiting.
            CommandLineParser parser = new GnuParser();
            CommandLine line = parser.parse(options, args);
            // Only the command-line configuration has a console appender to adjust.
            AppenderSkeleton console = (AppenderSkeleton) l4jLogger.getAppender("console");
            // Verbose is tested first, so passing both verbose and quiet leaves the threshold at
            // DEBUG.
            if (console != null && line.hasOption(OPT_VERBOSE)) {
                console.setThreshold(Level.DEBUG);
            } else if (console != null && line.hasOption(OPT_QUIET)) {
                console.setThreshold(Level.ERROR);
            }
            // Help ends processing: no web API is created and no properties are read or acted on.
            if (line.hasOption(OPT_HELP)) {
                // Only show help.
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(DeveloperTools.class.getName(), options);
            } else {
                // Initialize the web api according to system settings.
                String baseApiUrl = System.getProperty(BASE_API_URL_PROP, "https://api.crashlytics.com");
                // Must come before processProperties, which calls methods on sharedWebApi
                // directly.
                setWebApi(new RestfulWebApi(baseApiUrl));

                // Command-line values win over the properties file for the same key.
                Properties properties = getProperties(line);
                processProperties(properties);

            }
        } catch (PluginException ex){
            // PluginException is a RuntimeException and would otherwise fall into the generic
            // handler below; re-throwing it lets the calling build see the failure instead of the
            // JVM exiting.
            throw ex;
        } catch (Exception e) {
            // Any other failure, such as a parse error, an invalid key or missing required
            // arguments, logs, prints the full help and exits with status -1, so control never
            // returns to the caller.
            DeveloperTools.logE("Crashlytics Developer Tools error.", e);
            HelpFormatter formatter = new HelpFormatter();
            Options options = createOptions();
            formatter.printHelp(DeveloperTools.class.getName(), options);
            System.exit(-1);
        }
    }

    /** Initializes the properties based on the optional properties file and inherent options */
    private static Properties getProperties(CommandLine line) throws Exception {
        Properties propertiesFromDisk = new Properties();
        // An unreadable file only logs a warning and processing continues with empty file
        // properties.
        if (line.hasOption(OPT_PROPERTIES_PATH)) {
            File propertiesFile = new File(line.getOptionValue(OPT_PROPERTIES_PATH));
            try {
                propertiesFromDisk = PropertiesUtils.read(propertiesFile);
            } catch (IOException e) {
                logW("Could not read the properties file " + propertiesFile + ".", e);
                propertiesFromDisk = new Properties();
            }
        }

        Properties optionsProperties = new Properties();

        // Get the CommandLine's Option objects
        for (Option opt : line.getOptions()) {
            // Options defined without hasArg have no value, so this split separates flags from
            // valued options.
            if (opt.getValue() != null) {
                optionsProperties.put(opt.getOpt(), opt.getValue());

            } else {
                // Treat null arguments as having 'true' args, e.g. "uploadDeobs" = "true".
                optionsProperties.put(opt.getOpt(), "true");
            }
        }

        // putAll after the file is read means command-line entries overwrite file entries: a file
        // with projectPath=a plus "-projectPath b" yields b.
        propertiesFromDisk.putAll(optionsProperties);

        return propertiesFromDisk;
    }

    /**
     * Validates the API key and secret, then runs each requested step in a fixed order: resource
     * check, resource generation, cleanup, deobs storing, deobs upload, distribution upload and
     * build-event notification. Any step that throws stops all later steps.
     */
    private static void processProperties(Properties properties) throws Exception {
        // Keep the API secret out of the log.
        Properties loggedProperties = new Properties();
        // The masking works on a copy, so the real secret stays in properties for the upload step
        // below.
        loggedProperties.putAll(properties);
        if (loggedProperties.containsKey(OPT_BUILD_SECRET)) {
            loggedProperties.put(OPT_BUILD_SECRET, "****");
        }
        logD("Invoked Crashlytics Developer Tools with arguments: " + PropertiesUtils.toString(loggedProperties));

        // At least one of these six keys is required; OPT_NOTIFY_BUILD_EVENT or path options alone
        // fall to the else branch and throw IllegalArgumentException.
        if (properties.containsKey(OPT_RESOURCE_CHECK) ||
                properties.containsKey(OPT_GENERATE_RESOURCE_FILE) ||
                properties.containsKey(OPT_CLEANUP_RESOURCE_FILE) ||
                properties.containsKey(OPT_STORE_DEOBS) ||
                properties.containsKey(OPT_UPLOAD_DEOBS) ||
                properties.containsKey(OPT_UPLOAD_DIST)) {
            // An explicit tool id is sent with the tool version only if that was also given;
            // otherwise the version is left as the WebApi already had it.
            if (properties.containsKey(OPT_TOOL_ID)) {
                sharedWebApi.setToolId(properties.getProperty(OPT_TOOL_ID));
                if (properties.containsKey(OPT_TOOL_VERSION)) {
                    sharedWebApi.setToolVersion(properties.getProperty(OPT_TOOL_VERSION));
                }
            } else {
                // Reads the jar manifest's implementation title and version; Package returns null
                // for either when the manifest lacks it, and the null is passed on unchanged.
                Package p = DeveloperTools.class.getPackage();
                sharedWebApi.setToolId(p.getImplementationTitle());
                sharedWebApi.setToolVersion(p.getImplementationVersion());
            }
            sharedWebApi.setOperatingSystem(System.getProperty("os.name"));

            // Built once; every step below reads its API key, secret, package name and file
            // locations from this project.
            AndroidProject project = PROJECT_FACTORY.create(properties);
            DeobfuscationManager deobsManager = new DataDirDeobsManager(project, XmlBuildIdManager.createManager(project.getResourceFile()));
            AndroidBuildHandler buildHandler = new DefaultAndroidBuildHandler(sharedWebApi, project);

            String apiKey = project.getApiKey();
            String packageName = project.getPackageName();

            // This test runs before the format check, so a key made only of zeros returns before
            // the secret check and every action, even an upload. A null key falls through to the
            // else branch and is reported as "null".
            if ((apiKey != null) && (apiKey.matches(OPEN_SOURCE_API_KEY_PATTERN))) {
                logD("Crashlytics API key is empty. To enable real-time crash reporting with Crashlytics, visit http://www.crashlytics.com.");
                // Nothing else is done without a real API key.
                return;
            } else if ((apiKey != null) && (isValidApiKeyFormat(apiKey))) {
                logD("apiKey is " + apiKey);
            } else {
                throw new IllegalArgumentException("Invalid API key: " + apiKey + ". Check the Crashlytics plugin to " +
                        "make sure that the application has been added successfully! Contact support@crashlytics.com " +
                        "for assistance.");
            }

            String buildSecret = project.getBuildSecret();
            // The secret is mandatory only when a distribution upload is requested.
            boolean buildSecretRequired = properties.containsKey(OPT_UPLOAD_DIST);
            // Traced cases: no secret and no upload passes; no secret with an upload throws; a
            // secret that is present but not 64 lowercase hex characters throws even when nothing
            // is uploaded.
            if ((buildSecret == null && buildSecretRequired)
                    || (buildSecret != null && !isValidBuildSecretFormat(buildSecret))) {
                throw new IllegalArgumentException("Invalid secret API key: " + buildSecret + ". Check the Crashlytics plugin to " +
                        "make sure that the application has been added successfully! Contact support@crashlytics.com " +
                        "for assistance.");
            }

            if (properties.containsKey(OPT_RESOURCE_CHECK)) {
                logD("Checking for Resource");
                File resourceFile = project.getResourceFile();
                // A missing resource file halts the build with PluginException; the message
                // includes the package name and API key when the package name is known.
                if (!resourceFile.exists()){
                    String failMessage;
                    if (packageName != null) {
                        failMessage = "Your team has updated "+ packageName + " to include real-time crash reporting with Crashlytics.\n" +
                                "Confirm you're part of this team and set up Android Studio here:\n" +
                                "https://crashlytics.com/register/"+apiKey +"/android/" + packageName;
                    } else {
                        failMessage = "Your team has updated this project to include real-time crash reporting with Crashlytics.\n" +
                                "Confirm you're part of this team and set up Android Studio here:\n" +
                                "https://crashlytics.com";
                    }
                    logD(failMessage);
                    // Thrown as PluginException so processArgs passes it to the caller rather than
                    // printing help and exiting.
                    throw new PluginException(failMessage);
                }
            }

            if (properties.containsKey(OPT_GENERATE_RESOURCE_FILE)) {
                // Both the injectable flag and an explicit API key option are needed; with only
                // one of them no manifest edit is made and only the build resources are updated.
                if ((properties.containsKey(OPT_INJECTABLE_MANIFEST)) && (properties.containsKey(OPT_API_KEY))) {
                    logD("Generating crashlytics resources with injected API key");

                    File manifestFile = project.getManifestFile();
                    FileCode modifiableAndroidManifest = new FileCode(manifestFile);

                    AndroidOnboarder onboarder = new FileAndroidOnboarder(apiKey, project);
                    List<CodeChange.BlockChange> manifestChanges = onboarder.getBlockChanges(false);

                    CodeChange changes = new CodeChange(manifestFile.getName(), modifiableAndroidManifest, manifestChanges);
                    logD("Applying changes: " + changes);
                    // The manifest is changed before updateBuildResources runs below, so resource
                    // generation sees the edited manifest.
                    changes.applyChange(modifiableAndroidManifest);
                } else {
                    logD("Generating crashlytics resources");
                }
                // Runs in both branches; the returned data is used here only to log the build id.
                ResourceUpdateData updatedResources = buildHandler.updateBuildResources();
                logD("Set build id to " + updatedResources.getBuildId());
            }

            if (properties.containsKey(OPT_CLEANUP_RESOURCE_FILE)) {
                logD("Cleaning crashlytics resources");
                // Runs after generation, so passing both generate and cleanup options generates
                // resources and then removes them in one invocation.
                buildHandler.cleanBuildResources();
            }

            if (properties.containsKey(OPT_OBFUSCATING) && properties.containsKey(OPT_STORE_DEOBS)) {
                logD("Caching deobfuscation file");
                File deobsFile = new File(properties.getProperty(OPT_STORE_DEOBS));
                if (properties.containsKey(OPT_OBFUSCATOR) && properties.containsKey(OPT_OBFUSCATOR_VERSION)) {
                    // A missing deobs file only logs at debug level and the remaining steps still
                    // run.
                    if (!deobsFile.exists()){
                        logD("Crashlytics detected deobfuscation, but did not find a mapping file at " + deobsFile);
                    } else {
                        String obfuscator = properties.getProperty(OPT_OBFUSCATOR);
                        String obfuscatorVer = properties.getProperty(OPT_OBFUSCATOR_VERSION);
                        logD("Saving deobfuscation file: " + deobsFile);
                        deobsManager.storeDeobfuscationFile(deobsFile, obfuscator, obfuscatorVer);
                    }
                } else {
                    throw new IllegalArgumentException(OPT_STORE_DEOBS + " requires " + OPT_OBFUSCATOR + " and " + OPT_OBFUSCATOR_VERSION);
                }
            }

            if (properties.containsKey(OPT_UPLOAD_DEOBS)) {
                logD("Uploading deobfuscation file");
                // Checked first, so with no cached files no network call is made and only a debug
                // message is logged.
                boolean hasFiles = deobsManager.hasCachedDeobfuscationFiles();
                DeobsUploader uploader = new DeobsUploader(getWebApi());
                if (hasFiles) {
                    // Controls only this deobs upload; distribution upload failures below always
                    // halt regardless of this flag.
                    boolean requireSuccess = properties.containsKey(OPT_REQUIRE_UPLOAD_SUCCESS);
                    try {
                        if (uploader.uploadDeobfuscationFiles(deobsManager, apiKey)) {
                            logD("Deobfuscation file(s) uploaded.");
                        } else {
                            logW("Crashlytics had a problem uploading the deobs file. Please check network connectivity and try again...", null);
                            if (requireSuccess) {
                                // Thrown inside the try, so the catch below also catches it, logs
                                // a second warning and throws a new PluginException whose cause is
                                // this one.
                                throw new PluginException("Crashlytics halted compilation because it had a problem uploading the deobs file. Please check network connectivity and try again...");
                            }
                        }
                    } catch (Exception e) {
                        // Without requireSuccess any exception from the upload is only logged and
                        // the remaining steps still run.
                        logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                        if (requireSuccess) {
                            throw new PluginException("Crashlytics halted compilation because it had a problem uploading the deobs file. Please check network connectivity and try again.", e);
                        }
                    }
                } else {
                    logD("Crashlytics found no deobfuscation files.");
                }
            }

            if (properties.containsKey(OPT_UPLOAD_DIST)) {
                String path = properties.getProperty(OPT_UPLOAD_DIST);
                logD("Uploading distribution at" + path);
                // Passes the secret validated above, which is non-null here because this option
                // makes it mandatory.
                DistributionUploader uploader = new DistributionUploader(getWebApi());
                try {
                    // A false result and any thrown exception both end in PluginException; the one
                    // thrown on false is caught below and wrapped as the cause of the outer
                    // exception.
                    if (uploader.uploadDistribution(path, apiKey, buildSecret)){
                        logD("Distribution uploaded.");
                    } else {
                        logW("Crashlytics had a problem uploading the distribution. Please check network connectivity and try again...", null);
                        throw new PluginException("Crashlytics halted compilation because it had a problem uploading the distribution. Please check network connectivity and try again...");
                    }
                } catch (Exception e) {
                    logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
                    throw new PluginException("Crashlytics halted compilation because it had a problem uploading the distribution. Please check network connectivity and try again.", e);
                }
            }

            if (properties.containsKey(OPT_NOTIFY_BUILD_EVENT)) {
                // Last, so the build event is sent only after every earlier requested step
                // returned without throwing.
                buildHandler.notifyBuildEvent();
            }

        } else {
            // Otherwise, show the user how the tool can be properly invoked.
            throw new IllegalArgumentException("Required argument(s) missing.");
        }
    }

    /** Creates options for the CommandLine */
    protected static Options createOptions() {
        // Builds a fresh Options object on each call; processArgs calls it again on failure to
        // print help.
        Options options = new Options();
        Option buildId = new Option(OPT_GENERATE_RESOURCE_FILE,
                "Generate Crashlytics-required resources for the project.");
        Option deleteStrings =
            new Option(OPT_CLEANUP_RESOURCE_FILE, "Remove Crashlytics-generated resource files");
        // OptionBuilder keeps its settings in static fields until create consumes and resets them,
        // so each withArgName, hasArg and withDescription run must be followed by its own create
        // before the next begins; interleaving or concurrent calls would mix settings between
        // options.
        OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Store the specified deobfuscation file in preparation for upload.");
        Option saveDeobs = OptionBuilder.create(OPT_STORE_DEOBS);
        Option obfuscating = new Option(OPT_OBFUSCATING, "This build included obfuscation.");
        OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optionally specify an obfuscator vendor identifier for use with " + OPT_STORE_DEOBS + ".");
        Option obfuscatorId = OptionBuilder.create(OPT_OBFUSCATOR);
        OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optionally specify the obfuscator vendor software version for use with " + OPT_OBFUSCATOR + ".");
        Option obfuscatorVer = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);
        Option uploadDeobs = new Option(OPT_UPLOAD_DEOBS, "Attempt to upload deobfuscation file(s) to Crashlytics servers.");
        OptionBuilder.withArgName(OPT_UPLOAD_DIST_ARG);
        OptionBuilder.hasArg();
        // No description is set, so help output shows only the option name and its argument
        // placeholder.
        Option uploadDist = OptionBuilder.create(OPT_UPLOAD_DIST);
        OptionBuilder.withArgName(OPT_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android project root");
        Option projectPath = OptionBuilder.create(OPT_PATH);
        OptionBuilder.withArgName(OPT_MANIFEST_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to AndroidManifest.xml)");
        Option manifestPath = OptionBuilder.create(OPT_MANIFEST_PATH);
        OptionBuilder.withArgName(OPT_RES_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android resources (res/ folder)");
        Option resPath = OptionBuilder.create(OPT_RES_PATH);
        OptionBuilder.withArgName(OPT_ASSETS_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android assets (assets/ folder)");
        Option assetsPath = OptionBuilder.create(OPT_ASSETS_PATH);
        OptionBuilder.withArgName(OPT_BUILD_SECRET_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("API Secret for the project");
        Option buildSecret = OptionBuilder.create(OPT_BUILD_SECRET);
        Option verbose = new Option(OPT_VERBOSE, "Verbose command line output");
        Option quiet = new Option(OPT_QUIET, "Silent command line output");
        Option help = new Option(OPT_HELP, "Display command help.");
        Option check  = new Option(OPT_RESOURCE_CHECK, "Check if a resource file already exists.");
        OptionBuilder.withArgName("toolarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the build tool");
        Option toolName = OptionBuilder.create(OPT_TOOL_ID);
        OptionBuilder.withArgName("versionarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Version of the build tool");
        Option toolVersion = OptionBuilder.create(OPT_TOOL_VERSION);
        OptionBuilder.withArgName("propertiesarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Properties file that overrides the input properties");
        Option propertiesPath = OptionBuilder.create(OPT_PROPERTIES_PATH);
        Option buildEvent = new Option(OPT_BUILD_EVENT, "Notify Crashlytics that a build event has occurred");
        Option requireUploadSuccess = new Option(OPT_REQUIRE_UPLOAD_SUCCESS, "Throw an exception if the deobfuscation upload was not successful");
        Option injectableManifest = new Option(OPT_INJECTABLE_MANIFEST, "If the manifest is in a build folder and can be modified during the build.");
        OptionBuilder.withArgName("apiKeyarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("If the Manifest is injectable, this api key will be added to it.");
        Option apiKey = OptionBuilder.create(OPT_API_KEY);

        OptionBuilder.withArgName("renamedPackagearg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Package name to override the original project package found in the Manifest");
        Option renamedPackage = OptionBuilder.create(OPT_RENAMED_PACKAGE);

        // Every option built above is registered here; one left out would make GnuParser reject it
        // as unrecognized.
        options.addOption(buildId);
        options.addOption(deleteStrings);
        options.addOption(saveDeobs);

        options.addOption(obfuscating);
        options.addOption(obfuscatorId);
        options.addOption(obfuscatorVer);

        options.addOption(uploadDeobs);
        options.addOption(uploadDist);
        options.addOption(projectPath);
        options.addOption(manifestPath);
        options.addOption(quiet);
        options.addOption(resPath);
        options.addOption(assetsPath);
        options.addOption(buildSecret);
        options.addOption(verbose);
        options.addOption(help);
        options.addOption(check);
        options.addOption(requireUploadSuccess);
        options.addOption(toolName);
        options.addOption(toolVersion);
        options.addOption(buildEvent);
        options.addOption(propertiesPath);
        options.addOption(injectableManifest);
        options.addOption(apiKey);
        options.addOption(renamedPackage);
        return options;
    }

    /** Forwards each message to several loggers. */
    public static class MultiLogger implements Logger {
        /**
         * The array given to the constructor is kept as is and walked in order on every call.
         */
        private final Logger[] _loggers;

        public MultiLogger(Logger... loggers) {
            _loggers = loggers;
        }

        /**
         * Synchronized on this instance, so one message reaches all targets before another message
         * sent through the same MultiLogger starts.
         */
        public synchronized void logD(String msg) {
            for (Logger l : _loggers) {
                l.logD(msg);
            }
        }

        public synchronized void logI(String msg) {
            for (Logger l : _loggers) {
                l.logI(msg);
            }
        }

        public synchronized void logW(String msg, Throwable t) {
            for (Logger l : _loggers) {
                l.logW(msg, t);
            }
        }

        public synchronized void logE(String msg, Throwable t) {
            for (Logger l : _loggers) {
                l.logE(msg, t);
            }
        }
    }

    /** Default logger that outputs to System.out / System.err. */
    public static class StdOutLogger implements Logger {
        /**
         * Debug and info go to System.out; error text goes to System.err.
         */
        public synchronized void logD(String msg) {
            System.out.println("[CLSLOG DEBUG] " + msg);
        }

        public synchronized void logI(String msg) {
            System.out.println("[CLSLOG INFO] " + msg);
        }

        /**
         * The warning text goes to System.out while its Throwable and stack trace go to
         * System.err, so on one console the two can appear out of order.
         */
        public synchronized void logW(String msg, Throwable t) {
            System.out.println("[CLSLOG WARN] " + msg);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }

        public synchronized void logE(String msg, Throwable t) {
            System.err.println("[CLSLOG ERR] " + msg);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }
    }

    /** Interface for a logger to be associated with this class. */
    public static interface Logger {
        /**
         * Every implementation must handle a null Throwable in logE and logW, since the static
         * helpers pass null for message-only warnings.
         */
        public void logD(String msg);
        public void logE(String msg, Throwable t);
        public void logI(String msg);
        public void logW(String msg, Throwable t);
    }

    /**
     * Maps each level to the log4j method of the same severity; processArgs installs it around the
     * configured "com.crashlytics" logger.
     */
    public static class L4JWrappedLogger implements Logger {
        private final org.apache.log4j.Logger _logger;

        public L4JWrappedLogger(org.apache.log4j.Logger logger) {
            _logger = logger;
        }

        public synchronized void logD(String msg) {
            _logger.debug(msg);
        }

        public synchronized void logI(String msg) {
            _logger.info(msg);
        }

        public synchronized void logW(String msg, Throwable t) {
            _logger.warn(msg, t);
        }

        public synchronized void logE(String msg, Throwable t) {
            _logger.error(msg, t);
        }
    }

    /**
     * Unchecked, so processProperties throws it without declaring it; processArgs re-throws it
     * instead of exiting, which makes it the failure signal returned to the calling build.
     */
    public static class PluginException extends RuntimeException {
        public PluginException(String message) {
            super(message);
        }

        /**
         * Keeps the upload exception as the cause so the caller can see the underlying error.
         */
        public PluginException(String message, Exception parent) {
            super(message, parent);
        }
    }
}
