package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Constants describe the Android string resource holding the build ID: a file named
 * RESOURCE_FILENAME in the values directory, with string elements carrying name and translatable
 * attributes.
 */
public interface BuildIdManager {

    /**
     * Used as the name attribute value of the build ID string.
     */
    public static final String BUILD_ID_NAME = "com.crashlytics.android.build_id";

    public static final String RESOURCE_FILENAME = "com_crashlytics_export_strings.xml";

    public static final String VALUES_DIRECTORY = "values";

    public static final String XML_STRING_TAG = "string";

    public static final String XML_NAME_ATTRIBUTE = "name";

    public static final String XML_TRANSLATABLE_ATTRIBUTE = "translatable";

    /**
     * Updates resources that the Crashlytics build process uses, generating a Crashlytics build identifier.
     * 
     * @return build identifier in UUID form
     * @throws IOException - If a problem is encountered writing the identifier
     */
    public UUID updateBuildId() throws IOException;

    /**
     * Removes a previously updated Crashlytics build identifier
     */
    public void removeBuildId();

    /**
     * Retrieves the Crashlytics build identifier from resource storage.
     * 
     * @return Crashlytics build identifier in UUID form
     * @throws IOException - If a problem is encountered retrieving the identifier
     */
    public UUID getBuildId() throws IOException;

    /**
     * @return resource file that contains the Crashlytics build identifier
     */
    public File getResourceFile();

    /**
     * @return true if the build identifier resource file exists
     */
    public boolean fileExists();
}
