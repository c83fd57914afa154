package com.crashlytics.tools.android.onboard;

import java.util.List;

/**
 * The steps of onboarding a project: updating the build system, describing and computing code
 * changes, and committing them.
 */
public interface Onboarder {
  // Constants shared by Onboarders
  static final String CRASHLYTICS_FULLY_QUALIFIED = "com.crashlytics.android.Crashlytics";
  static final String CRASHLYTICS_PACKAGE = "com.crashlytics.android";
  /**
   * The %s takes the value for the ApiKey meta-data element, filled in through String.format.
   */
  static final String METADATA_ELEMENT_FORMAT = "<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>";
  static final String INTERNET_PERMISSION_XML = "<uses-permission android:name=\"android.permission.INTERNET\"/>";

  /**
   * Makes whatever modifications to the build system need to be made in order to use a
   * Crashlytics SDK.
   */
  void updateBuildSystem() throws OnboardException;

  /**
   * Returns a representation of what changes will be made to the project.
   * 
   * @return
   */
  List<CodeChange> getCodeChangeDirections() throws OnboardException;

  /**
   * Returns the code changes that should be made to the project.
   * 
   * @return
   */
  List<CodeChange> getCodeChanges() throws OnboardException;

  /**
   * The supplied code changes should be commited to the project. An onboard exception should be
   * thrown if this can't be done for some known reason.
   * 
   * @param changes
   */
  void commitCodeChanges(List<CodeChange> changes) throws OnboardException;
}
