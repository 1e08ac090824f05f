package com.wellerix.server.web.cmf.wizard.service.kms;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A helper to read the roles and role config groups of an instance of a KMS service.
 */
public class AddKMSHelper {
  private final String serviceType;
  private final String kmsRoleType;

  public AddKMSHelper(String serviceType, String kmsRoleType) {
    this.serviceType = serviceType;
    this.kmsRoleType = kmsRoleType;
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getDisplayServiceType() {
    return Humanize.humanizeServiceType(getServiceType());
  }

  /**
   * Uses the host's public name when it has one.
   */
  String getHostName(DbRole role) {
    return role.getHost().getPublicNameIfAvailable();
  }

  /**
   * Gets a list of {@link DbRole}s of the configured KMS role type sorted by
   * humanized name.
   */
  List<DbRole> getKMSRoles(DbService kmsService) {
    Set<DbRoleConfigGroup> kmsGroups = getKMSRoleConfigGroups(kmsService);
    // A set, so a role reachable through more than one group is listed once; the order comes only
    // from the sort below.
    Set<DbRole> allRoles = Sets.newHashSet();
    for (DbRoleConfigGroup group : kmsGroups) {
      allRoles.addAll(group.getRoles());
    }
    return Humanize.sortRolesByDisplayName(allRoles);
  }

  /**
   * Only groups of the KMS role type given at construction are returned.
   */
  public Set<DbRoleConfigGroup> getKMSRoleConfigGroups(DbService kmsService) {
    return kmsService.getRoleConfigGroups(kmsRoleType);
  }
}
