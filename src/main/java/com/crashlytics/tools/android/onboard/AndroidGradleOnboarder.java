/*
 * Builds the text insertions that add the Crashlytics Gradle plugin, its maven repository and the
 * Crashlytics Android library dependency to a build.gradle script. getGradleCodeChanges asks the
 * GradleParser whether the plugin is applied and checks the raw code for the library coordinate
 * and repository path; if all are present it returns a CodeChange with no insertions. Otherwise it
 * takes positions of buildscript, repositories and dependencies closures and of the android plugin
 * line from the parser, and queues an Insertion at each through addInsertion. Any exception is
 * logged and the method returns null.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.GradleParser;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AndroidGradleOnboarder {

  /**
   * Kept without a scheme so the already-onboarded check matches this repository whether the
   * script uses http or https.
   */
  private static String MAVEN_REPOSITORY_PATH = "download.crashlytics.com/maven";
  private static String MAVEN_REPOSITORY_LOCATION = "https://" + MAVEN_REPOSITORY_PATH;
  private static String BUILDSCRIPT_REPOSITORY = String.format("maven { url '%s' }", MAVEN_REPOSITORY_LOCATION);
  private static String BUILDSCRIPT_DEPENDENCY = "classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'";
  private static String APPLY_CRASHLYTICS = "apply plugin: 'crashlytics'";
  /**
   * The module repositories block gets the same maven line as the buildscript one.
   */
  private static String ANDROID_REPOSITORY = BUILDSCRIPT_REPOSITORY;
  private static String ANDROID_GRADLE_PLUGIN = "com.crashlytics.android:crashlytics";
  /**
   * Yields "compile 'com.crashlytics.android:crashlytics:1.+'"; the onboarded check looks only for
   * the coordinate without version.
   */
  private static String ANDROID_DEPENDENCY = String.format("compile '%s:1.+'", ANDROID_GRADLE_PLUGIN);
  
  private final Code _code;
  private final GradleParser _parser;
  
  public AndroidGradleOnboarder(GradleParser parser, Code code) {
    _code = code;
    _parser = parser;
  }
  
  public CodeChange getGradleCodeChanges() {
    CodeChange codeChanges = null;
    
    try {
      GradleParser.SearchResult applyCrashlyticsResult = _parser.findTokenSet(GradleParser.CRASHLYTICS_PLUGIN_STRINGS);
      String codeAsString = _code.getCode();
      
      // All three must hold; if the plugin is applied but the library or repository path is
      // absent, the full insertion set is built, including another apply line.
      if (applyCrashlyticsResult.wasFound() && codeAsString != null
          && codeAsString.contains(ANDROID_GRADLE_PLUGIN) 
          && codeAsString.contains(MAVEN_REPOSITORY_PATH)) {
        codeChanges = new CodeChange("build.gradle", _code, Collections.<CodeChange.BlockChange>emptyList());
      } else {
        List<CodeChange.BlockChange> changesToCodeBlocks = new LinkedList<CodeChange.BlockChange>();

        // Add the buildscript block, or its missing repository and dependency entries
        GradleParser.SearchResult buildscriptResult = _parser.findNestedClosures("buildscript");
        if (!buildscriptResult.wasFound()) {
          // Position 0 places a complete buildscript block at the very start of the file; each
          // getTabs level is four spaces.
          addInsertion(changesToCodeBlocks, 0,
              getTabs(0), "buildscript {\n",
              getTabs(1), "repositories {\n",
              getTabs(2), BUILDSCRIPT_REPOSITORY, "\n",
              getTabs(1), "}\n\n",
              getTabs(1), "dependencies {\n",
              getTabs(2), BUILDSCRIPT_DEPENDENCY, "\n",
              getTabs(1), "}\n",
              getTabs(0), "}\n");
        } else {
          GradleParser.SearchResult repositoryResult = _parser.findNestedClosuresEnding("buildscript", "repositories");
          if (!repositoryResult.wasFound()) {
            // The leading newline keeps the new closure off the line at the position the parser
            // reports for buildscript.
            addInsertion(changesToCodeBlocks, buildscriptResult.getPosition(), "\n",
                    getTabs(1), "repositories {\n",
                    getTabs(2), BUILDSCRIPT_REPOSITORY, "\n",
                    getTabs(1), "}\n");
          } else {
            // Only the maven line is added inside the existing closure, indented two levels to sit
            // under buildscript.
            addInsertion(changesToCodeBlocks, repositoryResult.getPosition(), "\n",
                getTabs(2), BUILDSCRIPT_REPOSITORY, "\n");
          }

          GradleParser.SearchResult dependencyResult = _parser.findNestedClosuresEnding("buildscript", "dependencies");
          if (!dependencyResult.wasFound()) {
            addInsertion(changesToCodeBlocks, buildscriptResult.getPosition(),  "\n",
                    getTabs(1), "dependencies {\n",
                    getTabs(2), BUILDSCRIPT_DEPENDENCY, "\n",
                    getTabs(1), "}\n");
          } else {
            addInsertion(changesToCodeBlocks, dependencyResult.getPosition(), "\n",
                getTabs(2), BUILDSCRIPT_DEPENDENCY, "\n");
          }
        }

        GradleParser.SearchResult applyAndroidResult = _parser.findTokenSet(GradleParser.ANDROID_PLUGIN_STRINGS);
        if (!applyAndroidResult.wasFound()) {
          // Every remaining insertion needs this line as an anchor or as confirmation of an
          // Android module, so its absence aborts the whole change; the catch below turns it into
          // a null result.
          throw new LineNotFoundException("Failed to find apply plugin: 'android' line.");
        }

        // The leading newline puts the crashlytics apply line on its own line after the position
        // reported for the android one.
        addInsertion(changesToCodeBlocks, applyAndroidResult.getPosition(), "\n", APPLY_CRASHLYTICS);
        
        GradleParser.SearchResult repositoryResult = _parser.findNestedClosuresEnding("repositories");
        if (!repositoryResult.wasFound()) {
          // Missing top-level closures are anchored at the android plugin line, so several
          // insertions can share this position.
          addInsertion(changesToCodeBlocks, applyAndroidResult.getPosition(), "\n",
                  getTabs(0), "repositories {\n",
                  getTabs(1), ANDROID_REPOSITORY, "\n",
                  getTabs(0), "}\n");
        } else {
          addInsertion(changesToCodeBlocks, repositoryResult.getPosition(), "\n",
                  getTabs(1), ANDROID_REPOSITORY, "\n");
        }
        
        GradleParser.SearchResult dependencyPosition = _parser.findNestedClosuresEnding("dependencies");
        if (!dependencyPosition.wasFound()) {
          addInsertion(changesToCodeBlocks, applyAndroidResult.getPosition(), "\n",
                  getTabs(0), "dependencies {\n",
                  getTabs(1), ANDROID_DEPENDENCY, "\n",
                  getTabs(0), "}\n");
        } else {
          addInsertion(changesToCodeBlocks, dependencyPosition.getPosition(), "\n",
                  getTabs(1), ANDROID_DEPENDENCY, "\n");
        }

        // create the CodeChange
        codeChanges = new CodeChange("build.gradle", _code, changesToCodeBlocks);
      }
    } catch (IOException e) {
      // Each catch logs a distinct message; the specific types must precede Exception or they
      // would never be reached.
      DeveloperTools.logW("Crashlytics was unable to parse build.gradle", e);
    } catch (LineNotFoundException e) {
      DeveloperTools.logW("Crashlytics was unable to find a necessary line in the file.", e);
    } catch (Exception e) {
      DeveloperTools.logW("Crashlytics was unable to parse file.", e);
    }
    return codeChanges;
  }
  
  /**
   * Joins the varargs pieces into one string and records an Insertion without touching the code,
   * so every position still refers to the text the parser read.
   */
  private void addInsertion(List<CodeChange.BlockChange> changesToCodeBlocks, int insertPosition, String... text) {
    StringBuilder sb = new StringBuilder();
    for (String item : text) {
      sb.append(item);
    }
    
    CodeChange.Insertion insertion = new CodeChange.Insertion(insertPosition, sb.toString());
    DeveloperTools.logD(insertion.toString());
    changesToCodeBlocks.add(insertion);
  }
  
  /**
   * For example getTabs(2) returns eight spaces and getTabs(0) an empty string.
   */
  private String getTabs(int numTabs) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < numTabs; ++i) {
          b.append("    ");
      }
      return b.toString();
  }
  
  /**
   * Used only to signal that the android apply line is missing, giving it its own log message.
   */
  private class LineNotFoundException extends Exception {
    public LineNotFoundException(String lineDescription) {
      super(lineDescription);
    }
  }
}
