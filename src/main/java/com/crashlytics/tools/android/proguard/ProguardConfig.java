package com.crashlytics.tools.android.proguard;

import com.crashlytics.tools.android.ObfuscatorConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class ProguardConfig implements ObfuscatorConfig {

  private static final String DEFAULT_MAPPING_FILE = "mapping.txt";

  public static final String PROGUARD_ID = "proguard";
  public static final String OPTION_DONT_OBFUSCATE = "-dontobfuscate";
  public static final String OPTION_PRINT_MAPPING = "-printmapping";

  private static final String PROGUARD_CONFIG_PROPERTY = "proguard.config";

  private boolean _obfuscates = false;
  private File _deobfuscationFile = null;
  private List<File> _configFiles = null;
  private final String _version;

  public static String getProguardVersion(File proguardHome) {
    return "4.7";
  }

  public ProguardConfig(List<File> proguardConfigFiles, String version) throws IOException {
    _version = version;
    updateConfig(proguardConfigFiles);
  }

  public List<File> getConfigFiles() {
    return _configFiles;
  }

  @Override
  public void updateConfig(List<File> configFiles) throws IOException {

    _obfuscates = !configFiles.isEmpty();
    _deobfuscationFile = null;

    _configFiles = new LinkedList<File>(configFiles);

    if (configFiles.isEmpty()) {
      return;
    }

    boolean dontObfuscate = false;
    // Defaults to mapping.txt, a relative path, unless a -printmapping line names another;
    // subclasses can override getDefaultMappingsFile.
    String mappingFile = getDefaultMappingsFile();

    for (File configFile : configFiles) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(configFile));
        String line;

        while ((line = reader.readLine()) != null) {
          // Drops everything from the first '#' on, then trims; e.g. "  -printmapping out/map.txt
          // # keep" becomes "-printmapping out/map.txt".
          line = line.contains("#") ? line.substring(0, line.indexOf("#")) : line;
          line = line.trim();
          if (line.startsWith(OPTION_DONT_OBFUSCATE)) {
            dontObfuscate = true;

          } else if (line.startsWith(OPTION_PRINT_MAPPING)) {
            // Later lines and later files override earlier ones, so the last -printmapping seen
            // wins; the example above yields out/map.txt.
            mappingFile = line.replaceFirst(OPTION_PRINT_MAPPING, "").trim();
          }
        }
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    }

    _obfuscates = !dontObfuscate;
    if (_obfuscates) {
      // The path is used as written, so a relative mapping path resolves against the process
      // working directory, not the config file's folder.
      _deobfuscationFile = new File(mappingFile);
    }
  }

  protected String getDefaultMappingsFile() {
    return DEFAULT_MAPPING_FILE;
  }

  @Override
  public boolean isObsfucationEnabled() {
    return _obfuscates;
  }

  @Override
  public File getDeobfuscationFile() {
    return _deobfuscationFile;
  }

  @Override
  public String getObfuscatorId() {
    return PROGUARD_ID;
  }

  @Override
  public String getObfuscatorVersion() {
    return _version;
  }

  public static File findProguardConfigFile(File projectProperties) throws FileNotFoundException, IOException {
    // A missing properties file is an error, unlike a missing proguard.config key, which yields
    // null.
    if (!projectProperties.exists()) {
      throw new FileNotFoundException("Properties file not found: " + projectProperties);
    }
    File file;
    Properties props = new Properties();
    props.load(new FileReader(projectProperties));
    // Returns null when proguard.config is absent. Of a list such as
    // "${sdk.dir}/tools/proguard/proguard-android.txt:proguard-project.txt" the last entry, the
    // project's own file, is taken; a relative path is read from the properties file's folder.
    if (props.containsKey(PROGUARD_CONFIG_PROPERTY)) {
      String[] filenames = ((String) props.get(PROGUARD_CONFIG_PROPERTY)).split(File.pathSeparator);
      file = new File(filenames[filenames.length - 1]);
      if (!file.isAbsolute()) {
        file = new File(projectProperties.getParentFile(), file.getPath());
      }
    } else {
      file = null;
    }

    return file;
  }
}
