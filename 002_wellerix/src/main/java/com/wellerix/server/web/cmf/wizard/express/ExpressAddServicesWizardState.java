package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.google.common.base.Preconditions;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Server-side state of the express add-services wizard; only clusterId is exposed to JSON by
 * annotation here.
 */
public class ExpressAddServicesWizardState extends AddWizardState{
  @JsonProperty
  public long clusterId;

  private String pkgName;
  private List<String> serviceTypes;
  private boolean addNavigatorRole;

  /**
   * Sets the package name.
   */
  void setPackageName(String pkg) {
    // Null is rejected at once, so a later getPackageName returns null only if this setter was
    // never called.
    Preconditions.checkNotNull(pkg);
    this.pkgName = pkg;
  }

  /**
   * Returns the package name.
   */
  String getPackageName() {
    return pkgName;
  }

  /**
   * Sets the service types to be deployed.
   */
  void setServiceTypes(List<String> serviceTypes) {
    // The list is stored as given, not copied, so later changes to it by the caller show up here.
    Preconditions.checkNotNull(serviceTypes);
    this.serviceTypes = serviceTypes;
  }

  /**
   * Returns the service types to be deployed.
   */
  List<String> getServiceTypes() {
    return serviceTypes;
  }

  /**
   * Sets whether to add navigator role.
   */
  void setAddNavigatorRole(boolean addNavigatorRole) {
    this.addNavigatorRole = addNavigatorRole;
  }

  /**
   * Returns whether to add navigator role.
   */
  boolean isAddNavigatorRole() {
    return addNavigatorRole;
  }
}
