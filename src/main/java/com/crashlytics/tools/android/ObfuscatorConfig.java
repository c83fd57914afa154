package com.crashlytics.tools.android;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Settings of an obfuscator, read from its configuration files: whether it obfuscates, where its
 * mapping goes, and which obfuscator and version it is.
 */
public interface ObfuscatorConfig {

  void updateConfig(List<File> configFiles) throws IOException;

  boolean isObsfucationEnabled();

  File getDeobfuscationFile();

  String getObfuscatorId();

  String getObfuscatorVersion();
}
