/*
 * Holds the paywall's login texts and support contacts as given; nothing is checked, so any getter
 * may return null and callers decide what a missing contact means.
 */
package com.obdaro.android.mln.articles.paywall.config;

/**
 * The paywall configuration: login texts and the support contacts; each contact may be missing.
 */
public class PaywallResources {
  private final LoginResources loginResources;
  private final String supportEmail;
  private final String emailSubject;
  private final String supportPhone;

  public PaywallResources(LoginResources loginResources, String supportEmail, String emailSubject,
                          String supportPhone) {
    this.loginResources = loginResources;
    this.supportEmail = supportEmail;
    // The subject line that goes with the support e-mail.
    this.emailSubject = emailSubject;
    this.supportPhone = supportPhone;
  }

  public LoginResources getLoginResources() {
    return loginResources;
  }

  public String getSupportEmail() {
    return supportEmail;
  }

  public String getEmailSubject() {
    return emailSubject;
  }

  public String getSupportPhone() {
    return supportPhone;
  }
}
