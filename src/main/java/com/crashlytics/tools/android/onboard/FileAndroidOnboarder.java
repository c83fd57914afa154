/*
 * Reads the project's manifest as plain text and finds its edits by regular expressions instead of
 * an XML parser, so every offset is a character position in the file as read. getBlockChanges
 * finds the first <application start tag and takes its line's leading whitespace as the indent. It
 * inserts the INTERNET permission before that tag when no such uses-permission exists. It then
 * either rewrites the value of the first ApiKey meta-data or adds a new meta-data just inside
 * <application>. Each call reads the file again.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts an API key into the manifest file of a project: the ApiKey meta-data inside
 * <application>, and the INTERNET permission when the manifest lacks it. Offsets refer to the
 * manifest file as it is when the changes are computed.
 */
public class FileAndroidOnboarder implements AndroidOnboarder {

  private static final Pattern APPLICATION_START_TAG = Pattern.compile("<application\\b[^>]*>");
  private static final Pattern META_DATA_START_TAG = Pattern.compile("<meta-data\\b[^>]*>");
  private static final Pattern API_KEY_NAME =
          Pattern.compile("android:name\\s*=\\s*[\"']com\\.crashlytics\\.ApiKey[\"']");
  private static final Pattern VALUE = Pattern.compile("android:value\\s*=\\s*[\"']([^\"']*)[\"']");
  private static final Pattern INTERNET_PERMISSION = Pattern.compile(
          "<uses-permission\\b[^>]*android:name\\s*=\\s*[\"']android\\.permission\\.INTERNET[\"']");

  private final String _apiKey;
  private final AndroidProject _project;

  public FileAndroidOnboarder(String apiKey, AndroidProject project) {
    _apiKey = apiKey;
    _project = project;
  }

  public List<CodeChange.BlockChange> getBlockChanges(boolean keepExistingApiKey) throws OnboardException {
    File manifestFile = _project.getManifestFile();
    String manifest;
    try {
      manifest = FileUtils.fileToString(manifestFile);
    } catch (IOException e) {
      throw new OnboardException("Crashlytics could not read " + manifestFile, e);
    }

    Matcher application = APPLICATION_START_TAG.matcher(manifest);
    if (!application.find()) {
      throw new OnboardException("Crashlytics found no <application> element in " + manifestFile);
    }
    // The text between the line start and <application is kept as the indent only when it is all
    // whitespace; if other markup precedes the tag on that line, the new lines get no indent. With
    // no newline before the tag, lastIndexOf gives -1, so the line starts at offset 0.
    String indent = manifest.substring(manifest.lastIndexOf('\n', application.start()) + 1, application.start());
    indent = indent.trim().isEmpty() ? indent : "";

    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    if (!INTERNET_PERMISSION.matcher(manifest).find()) {
      changes.add(new CodeChange.Insertion(application.start(), Onboarder.INTERNET_PERMISSION_XML + "\n" + indent));
    }

    boolean hasApiKey = false;
    Matcher metaData = META_DATA_START_TAG.matcher(manifest);
    // Scans meta-data start tags anywhere in the manifest and stops at the first whose
    // android:name is the ApiKey. A matching tag with no android:value, or one that already holds
    // this key, yields no change.
    while (!hasApiKey && metaData.find()) {
      hasApiKey = API_KEY_NAME.matcher(metaData.group()).find();
      Matcher value = VALUE.matcher(metaData.group());
      if (hasApiKey && !keepExistingApiKey && value.find() && !value.group(1).equals(_apiKey)) {
        // The insertion is listed first: FileCode takes no edit below the end of a deletion.
        int valueStart = metaData.start() + value.start(1);
        changes.add(new CodeChange.Insertion(valueStart, _apiKey));
        changes.add(new CodeChange.Deletion(valueStart, metaData.start() + value.end(1)));
      }
    }

    if (!hasApiKey) {
      String metaDataElement = String.format(Onboarder.METADATA_ELEMENT_FORMAT, _apiKey);
      int tagEnd = application.end() - 1;
      // tagEnd is the index of the tag's closing '>'. Example: for <application
      // android:label="x"/>, the insertion goes at the '/' and the deletion removes only that
      // character. The kept '>' then closes the added </application, leaving the new meta-data
      // between an opening and a closing tag.
      if (manifest.charAt(tagEnd - 1) == '/') {
        // <application .../> is opened and closed around the new element.
        changes.add(new CodeChange.Insertion(tagEnd - 1,
                ">\n" + indent + "    " + metaDataElement + "\n" + indent + "</application"));
        changes.add(new CodeChange.Deletion(tagEnd - 1, tagEnd));
      } else {
        changes.add(new CodeChange.Insertion(tagEnd + 1, "\n" + indent + "    " + metaDataElement));
      }
    }

    return changes;
  }
}
