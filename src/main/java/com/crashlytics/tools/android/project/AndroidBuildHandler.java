package com.crashlytics.tools.android.project;

import java.io.IOException;

/**
 * Interface to handle the work of the Crashlytics build tools, such as updating build
 * resources and notifying the web service.
 */
public interface AndroidBuildHandler {

    /**
     * Updates all resources necessary for the Crashlytics build process. This generally
     * contains a unique string that serves as a 'build ID'.
     * 
     * @return - Updated data.
     * @throws IOException - If the resources could not be updated.
     */
    public ResourceUpdateData updateBuildResources() throws IOException;

    /**
     * Performs a clean action. Removes all resources created by this handler.
     */
    public void cleanBuildResources();

    /**
     * Notifies the web tools that a new build is being constructed.
     */
    public void notifyBuildEvent();
}
