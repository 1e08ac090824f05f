/*
 * Immutable value pairing a feature summary with three flags saying whether the feature is offered
 * under the standard, trial and enterprise license types; all four values are set once in the
 * constructor and only read afterwards.
 */
package com.wellerix.server.web.cmf;

/**
 * A feature and the license types it is available in.
 */
public class LicenseFeature {

  private final String summary;
  private final boolean availableInStandard;
  private final boolean availableInTrial;
  private final boolean availableInEnterprise;

  /**
   * The three booleans have the same type and are taken in the order standard, trial, enterprise,
   * so swapping two of them still compiles but misreports availability.
   */
  public LicenseFeature(String summary,
      boolean availableInStandard,
      boolean availableInTrial,
      boolean availableInEnterprise) {
    super();
    this.summary = summary;
    this.availableInStandard = availableInStandard;
    this.availableInTrial = availableInTrial;
    this.availableInEnterprise = availableInEnterprise;
  }

  public String getSummary() {
    return summary;
  }

  public boolean isAvailableInStandard() {
    return availableInStandard;
  }

  public boolean isAvailableInTrial() {
    return availableInTrial;
  }

  public boolean isAvailableInEnterprise() {
    return availableInEnterprise;
  }
}
