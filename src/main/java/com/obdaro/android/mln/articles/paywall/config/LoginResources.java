package com.obdaro.android.mln.articles.paywall.config;

/**
 * The paywall login screen's texts: the support prompt and which support links follow it
 * (0 none, 1 e-mail, 2 call, 3 both).
 */
public class LoginResources {
  private final String assist;
  /**
   * Only the values 0 to 3 have a meaning, and the constructor stores any int unchecked.
   */
  private final int assistMode;

  public LoginResources(String assist, int assistMode) {
    this.assist = assist;
    this.assistMode = assistMode;
  }

  public String getAssist() {
    return assist;
  }

  public int getAssistMode() {
    return assistMode;
  }
}
