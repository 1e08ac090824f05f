/*
 * Builds the JSON payload for the express wizard's package choice: one entry per package constant
 * with localized labels, plus the license state and two fixed values.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.server.web.cmf.ExpressWizardServiceHelper;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class ServicesPackagesData {
  @JsonProperty
  final public List<ServicesPackageEntry> servicesPackageEntries = Lists.newArrayList();

  /**
   * Read once when each instance is constructed, so a later license change shows up only in a new
   * instance.
   */
  @JsonProperty
  final public Boolean isLicensed = LicenseData.isLicensed();

  @JsonProperty
  final public String mgmtServiceType = "MGMT";

  @JsonProperty
  final public Long serviceAllVersions = 0L;

  public ServicesPackagesData() {
    List<ExpressWizardServiceHelper.Package> packages = Arrays.asList(ExpressWizardServiceHelper.Package.values());
    // Entries follow the order of Package.values(), which is declaration order, with one entry per
    // constant.
    for (ExpressWizardServiceHelper.Package pkg: packages) {
      Long cdhVersion = pkg.getCdhVersion();
      ClusterType clusterType = pkg.getClusterType();
      String packageString = pkg.getPackageName().name();
      // Each optional key that is null becomes an empty string instead of an I18n.t lookup.
      // descKey itself is passed on unchanged and may be null.
      String packageLabel = pkg.getPackageName().getNameKey() != null ? I18n.t(pkg.getPackageName().getNameKey()) : "";
      String descKey = pkg.getPackageName().getDescriptionKey();
      String packageDesc = descKey != null ? I18n.t(descKey) : "";
      String content = pkg.getContentsKey() != null ? I18n.t(pkg.getContentsKey()) : "";
      String licenseMsg = pkg.getLicenseMessage() != null ? I18n.t(pkg.getLicenseMessage()) : "";
      String generalMessage = pkg.getGeneralMessage() != null ? I18n.t(pkg.getGeneralMessage()) : "";

      servicesPackageEntries.add(
        new ServicesPackageEntry(
          cdhVersion, clusterType, packageString, packageLabel, descKey, packageDesc, content,
          licenseMsg, generalMessage));
    }
  }


}
