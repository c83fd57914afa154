package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/*
 * Allows a file to be represented as Code for the purpose of manipulation by a CodeChange
 */
public class FileCode implements Code {

  private File _targetFile;
  private StringBuffer _codeBuffer;
  /**
   * Edits that start below this original offset are rejected.
   */
  private int _minimumChangeAllowedAt;
  /**
   * Distance between an original offset and its position in the buffer.
   */
  private int _currentOffset;

  /**
   * Takes a file and allows it to be manipulated as code. Unlike most implementations, changes to FileCode
   * will modify the source file, not just return an overlay.
   * 
   * @param targetFile
   */
  public FileCode(File targetFile) {
    _targetFile = targetFile;
    _codeBuffer = null;
    _minimumChangeAllowedAt = 0;
    _currentOffset = 0;
  }

  /**
   * Reads the file on each call, so pending buffer edits are not included.
   */
  public String getCode() {
    try {
      return FileUtils.fileToString(_targetFile);
    } catch (IOException e) {
      throw new RuntimeException("Crashlytics could not convert file to string.");
    }
  }

  public void delete(int start, int numCharsDeleting) {
    DeveloperTools.logD("deleting from" + start + " to " + (numCharsDeleting + start));
    if (start < _minimumChangeAllowedAt) {
      throw new RuntimeException("SimpleCode can only be manipulated in increasing order.");
    }
    // For example, after inserting 4 characters at 10, deleting original 20 to 25 removes buffer
    // positions 24 to 29.
    _codeBuffer.delete(_currentOffset + start, start + numCharsDeleting + _currentOffset);
    _minimumChangeAllowedAt = start + numCharsDeleting;
    _currentOffset -= numCharsDeleting;
  }

  public void insert(int start, String text) {
    DeveloperTools.logD("inserting at" + start + " the text:" + text);
    if (start < _minimumChangeAllowedAt) {
      throw new RuntimeException("SimpleCode can only be manipulated in increasing order.");
    }
    _codeBuffer.insert(_currentOffset + start, text);
    int numCharsAdded = text.length();
    // After an insertion, a later edit may start at the same offset.
    _minimumChangeAllowedAt = start;
    _currentOffset += numCharsAdded;
  }

  /**
   * Must run first; it loads the buffer used by delete, insert and complete, and it resets both
   * offsets.
   */
  public void start() {
    try {
      _codeBuffer = new StringBuffer(FileUtils.fileToString(_targetFile));
    } catch (IOException e) {
      throw new RuntimeException("File not found", e);
    }
    _minimumChangeAllowedAt = 0;
    _currentOffset = 0;
  }

  /**
   * Overwrites the file with the buffer. A write error is thrown as a RuntimeException.
   */
  public void complete() {
    try {
      FileWriter writer = new FileWriter(_targetFile);
      writer.write(_codeBuffer.toString());
      writer.close();
    } catch (IOException e) {
      throw new RuntimeException("Could not write " + _targetFile, e);
    }
  }
}
