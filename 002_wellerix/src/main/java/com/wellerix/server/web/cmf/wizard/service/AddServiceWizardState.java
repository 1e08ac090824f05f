/*
 * Holds the Add Service wizard's choices on top of what AddWizardState keeps: a proposed display
 * name, a service type, a version and a dependencies string. The type and dependencies setters
 * reject null. Dependencies starts as an empty string, so its getter never returns null.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.google.common.base.Preconditions;

/**
 * Encapsulates all state for the Add Service wizard.
 */
public class AddServiceWizardState extends AddWizardState {

  private String proposedServiceDisplayName;
  private String serviceType;
  private String serviceVersion;
  private String dependencies = "";

  public AddServiceWizardState() {
    super();
  }

  public String getProposedServiceDisplayName() {
    return proposedServiceDisplayName;
  }

  public void setProposedServiceDisplayName(
    String setProposedServiceDisplayName) {
    this.proposedServiceDisplayName = setProposedServiceDisplayName;
  }


  /**
   * Unlike the type and dependencies setters, this one accepts null.
   */
  void setServiceVersion(String serviceVersion) {
    this.serviceVersion = serviceVersion;
  }

  String getServiceVersion() {
    return serviceVersion;
  }

  void setServiceType(String serviceType) {
    // A null type throws NullPointerException and leaves the previous value in place.
    Preconditions.checkNotNull(serviceType);
    this.serviceType = serviceType;
  }

  String getServiceType() {
    return serviceType;
  }

  void setDependencies(String dependencies) {
    Preconditions.checkNotNull(dependencies);
    this.dependencies = dependencies;
  }

  String getDependencies() {
    return dependencies;
  }

}
