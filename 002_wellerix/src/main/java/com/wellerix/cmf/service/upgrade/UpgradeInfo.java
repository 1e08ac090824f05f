/*
 * Bundles the outcome of upgrade planning into one value: upgrade kind flags, the databases to
 * back up, user messages and confirmations, violation state, the parcel releases to deactivate and
 * activate, and the services that must be installed. The nested ServiceInstallInfo describes one
 * service type to install, which dependency types it lacks and whether it is installed. Lists are
 * copied into immutable lists when built, while the ServiceInstallInfo sets are kept as passed.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRelease;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A class that encapsulates all info necessary to help CM run an upgrade.
 */
public class UpgradeInfo {

  /**
   * Info required to install a service.
   */
  public static class ServiceInstallInfo {
    private String serviceType;
    private Set<String> missingDependentServiceTypes;
    private boolean installed;
    private String proposedServiceDisplayName;

    /**
     * The missing-dependency set is stored as passed, not copied; the proposed display name starts
     * null and can only be filled in later through its setter.
     */
    public ServiceInstallInfo(String serviceType,
      Set<String> missingDependentServiceTypes, boolean installed) {
      this.serviceType = serviceType;
      this.missingDependentServiceTypes = missingDependentServiceTypes;
      this.installed = installed;
      proposedServiceDisplayName = null;
    }

    public String getProposedServiceDisplayName() {
      return proposedServiceDisplayName;
    }

    public void setProposedServiceDisplayName(String proposedServiceDisplayName) {
      this.proposedServiceDisplayName = proposedServiceDisplayName;
    }

    public String getServiceType() {
      return serviceType;
    }

    public Set<String> getMissingDependentServiceTypes() {
      return missingDependentServiceTypes;
    }

    /**
     * Reports the installed flag given at construction; there is no setter, so it does not change
     * afterwards.
     */
    public boolean getInstalled() {
      return installed;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ServiceInstallInfo)) {
        return false;
      }
      ServiceInstallInfo other = (ServiceInstallInfo) o;
      // Equality looks at serviceType, the missing dependency types and installed only, so two
      // infos that differ just in proposedServiceDisplayName count as equal.
      return this == o
        || (o != null && Objects.equal(serviceType, other.serviceType)
            && Objects.equal(missingDependentServiceTypes,
              other.missingDependentServiceTypes) && Objects.equal(installed,
              other.installed));
    }

    @Override
    public int hashCode() {
      // Hashes the same three fields that equals compares, so equal infos share a hash code and
      // the display name can change without moving the info within a HashSet.
      return Objects.hashCode(serviceType, missingDependentServiceTypes,
        installed);
    }

    @Override
    public String toString() {
      // The proposed display name is not printed.
      return MoreObjects.toStringHelper(this)
        .add("serviceType", serviceType)
        .add("missingDependentServiceTypes", missingDependentServiceTypes)
        .add("installed", installed)
        .toString();
    }
  }

  private final boolean isMajorUpgrade;
  private final boolean isMaintenanceUpgrade;
  private final boolean supportsRollingUpgrade;
  private final String dbsToBackUp;
  private final ImmutableList<String> backupMessages;
  private final ImmutableList<ConfirmInfo> confirmations;
  private final ImmutableList<String> postUpgradeMessages;
  private final ImmutableList<String> validationErrorMessages;
  private final boolean hasViolations;
  private final ImmutableList<String> violationsMessages;
  private final boolean violationsResolvable;
  /**
   * Start empty and are filled by the constructor; the getters return these mutable sets
   * themselves.
   */
  private final Set<ProductVersion> toDeactivate = Sets.newHashSet();
  private final Set<ProductVersion> toActivate = Sets.newHashSet();
  /**
   * Set membership here follows ServiceInstallInfo.equals, which ignores the proposed display
   * name.
   */
  private final Set<ServiceInstallInfo> requiredServices;
  private final Set<ServiceInstallInfo> requiredServicesForAtlas;
  private final boolean navigatorInstalled;

  public UpgradeInfo(boolean isMajorUpgrade, boolean isMaintenanceUpgrade,
    boolean supportsRollingUpgrade, String dbsToBackUp,
    List<String> backupMessages, List<ConfirmInfo> confirmations,
    List<String> postUpgradeMessages, boolean hasViolations,
    List<String> violationsMessages, boolean violationsResolvable,
    Set<DbRelease> toDeactivate, Set<DbRelease> toActivate,
    Set<ServiceInstallInfo> requiredServices,
    Set<ServiceInstallInfo> requiredServicesForAtlas,
    boolean navigatorInstalled, List<String> validationErrorMessages) {
    this.isMajorUpgrade = isMajorUpgrade;
    this.isMaintenanceUpgrade = isMaintenanceUpgrade;
    this.supportsRollingUpgrade = supportsRollingUpgrade;
    this.dbsToBackUp = dbsToBackUp;
    // ImmutableList.copyOf throws NullPointerException for a null list or a null element, so every
    // list argument must be non-null and free of nulls.
    this.backupMessages = ImmutableList.copyOf(backupMessages);
    this.confirmations = ImmutableList.copyOf(confirmations);
    this.postUpgradeMessages = ImmutableList.copyOf(postUpgradeMessages);
    this.validationErrorMessages =
      ImmutableList.copyOf(validationErrorMessages);
    this.hasViolations = hasViolations;
    this.violationsMessages = ImmutableList.copyOf(violationsMessages);
    this.violationsResolvable = violationsResolvable;
    // Each release is reduced to its product and version; two releases that map to equal
    // ProductVersion values leave a single entry.
    for (DbRelease r : toDeactivate) {
      this.toDeactivate.add(new ProductVersion(r.getProduct(), r.getVersion()));
    }
    for (DbRelease r : toActivate) {
      this.toActivate.add(new ProductVersion(r.getProduct(), r.getVersion()));
    }
    // Kept by reference, so changes the caller makes to these sets after construction show through
    // the getters.
    this.requiredServices = requiredServices;
    this.requiredServicesForAtlas = requiredServicesForAtlas;
    this.navigatorInstalled = navigatorInstalled;
  }

  public boolean isMajorUpgrade() {
    return isMajorUpgrade;
  }

  public boolean isMaintenanceUpgrade() {
    return isMaintenanceUpgrade;
  }

  public boolean isSupportsRollingUpgrade() {
    return supportsRollingUpgrade;
  }

  public String getDbsToBackUp() {
    return dbsToBackUp;
  }

  public List<String> getBackupMessages() {
    return backupMessages;
  }

  public List<ConfirmInfo> getConfirmations() {
    return confirmations;
  }

  public List<String> getPostUpgradeMessages() {
    return postUpgradeMessages;
  }

  public List<String> getValidationErrorMessages() {
    return validationErrorMessages;
  }

  public boolean getHasViolations() {
    return hasViolations;
  }

  public boolean getViolationsResolvable() {
    return violationsResolvable;
  }

  public Set<ProductVersion> getToDeactivate() {
    return toDeactivate;
  }

  public Set<ProductVersion> getToActivate() {
    return toActivate;
  }

  public List<String> getViolationsMessages() {
    return violationsMessages;
  }

  public Set<ServiceInstallInfo> getRequiredServices() {
    return requiredServices;
  }

  public Set<ServiceInstallInfo> getRequiredServicesForAtlas() {
    return requiredServicesForAtlas;
  }

  public boolean getNavigatorInstalled() {
    return navigatorInstalled;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UpgradeInfo)) {
      return false;
    }
    UpgradeInfo other = (UpgradeInfo) o;
    // Compares supportsRollingUpgrade, dbsToBackUp, the message, confirmation and validation-error
    // lists, both required-service sets and navigatorInstalled; the major and maintenance flags,
    // the violation fields and the parcel sets take no part.
    return this == o
      || (o != null
          && Objects.equal(supportsRollingUpgrade,
            other.supportsRollingUpgrade)
          && Objects.equal(dbsToBackUp, other.dbsToBackUp)
          && Objects.equal(backupMessages, other.backupMessages)
          && Objects.equal(confirmations, other.confirmations)
          && Objects.equal(postUpgradeMessages, other.postUpgradeMessages)
          && Objects.equal(validationErrorMessages,
            other.validationErrorMessages)
          && Objects.equal(requiredServices, other.requiredServices)
          && Objects.equal(requiredServicesForAtlas,
          other.requiredServicesForAtlas)
          && Objects.equal(navigatorInstalled, other.navigatorInstalled));
  }

  @Override
  public int hashCode() {
    // Hashes only five of the fields equals compares, which keeps equal objects on equal hash
    // codes while leaving the rest out of the hash.
    return Objects.hashCode(supportsRollingUpgrade, dbsToBackUp,
      backupMessages, confirmations, postUpgradeMessages);
  }

  @Override
  public String toString() {
    // Prints the same fields equals compares, leaving out the upgrade kind flags, violation state
    // and parcel sets.
    return MoreObjects.toStringHelper(this)
      .add("supportsRollingUpgrades", supportsRollingUpgrade)
      .add("dbsToBackup", dbsToBackUp)
      .add("backupMessages", backupMessages)
      .add("confirmations", confirmations)
      .add("postUpgradeMessages", postUpgradeMessages)
      .add("validationErrorMessages", validationErrorMessages)
      .add("requiredServices", requiredServices)
      .add("requiredServicesForAtlas", requiredServicesForAtlas)
      .add("navigatorInstalled", navigatorInstalled)
      .toString();
  }
}
