package com.crashlytics.tools.android.onboard;

/**
 * A known reason why a project cannot be onboarded.
 */
public class OnboardException extends Exception {
  private static final long serialVersionUID = 2860263466466521350L;

  public OnboardException(String message) {
    super(message);
  }

  public OnboardException(String message, Throwable cause) {
    super(message, cause);
  }
}
