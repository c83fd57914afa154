package com.crashlytics.tools.android.onboard;

/**
 * A Code over a fixed text. Its edits change nothing, so subclasses can watch the edits a
 * CodeChange would make.
 */
public class StubCode implements Code {

  private final String _code;

  public StubCode(String code) {
    _code = code;
  }

  public String getCode() {
    return _code;
  }

  public void start() throws CodeModificationException {
  }

  public void delete(int start, int numChars) throws CodeModificationException {
  }

  public void insert(int start, String text) throws CodeModificationException {
  }

  public void complete() throws CodeModificationException {
  }
}
