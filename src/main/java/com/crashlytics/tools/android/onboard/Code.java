package com.crashlytics.tools.android.onboard;

import java.io.IOException;

/**
 * Text that a CodeChange edits. Edits are made between start and complete, with offsets into the
 * text as it was at start.
 */
public interface Code {

  String getCode() throws IOException;

  void start() throws CodeModificationException;

  void delete(int start, int numChars) throws CodeModificationException;

  void insert(int start, String text) throws CodeModificationException;

  void complete() throws CodeModificationException;

  public static class CodeModificationException extends Exception {
    private static final long serialVersionUID = -4522713418542960741L;
  }
}
