package com.wellerix.cmf.service.hdfs;

import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A very bare bones nameservice base-class
 */
public class NameserviceInfoBase {

  @JsonProperty private String name;
  @JsonProperty private List<String> mountPoints;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getMountPoints() {
    return mountPoints;
  }

  public void setMountPoints(List<String> mountPoints) {
    this.mountPoints = mountPoints;
  }

  @JsonIgnore
  public boolean isValid() {
    return validate().isEmpty();
  }

  /**
   * Validate this nameservice info bean and return a list of validation
   * messages.
   *
   * @param others the list of other nameserviceInfos to check for conflicts.
   * @return list of error messages; empty list for success
   */
  @JsonIgnore
  public List<String> validateAgainst(List<? extends NameserviceInfoBase> others) {
    List<String> result = Lists.newArrayList();
    result.addAll(validate());
    result.addAll(validateNameAgainst(others));
    result.addAll(validateMountPointsAgainst(others));
    return result;
  }

  private List<String> validateNameAgainst(List<? extends NameserviceInfoBase> others) {
    List<String> result = Lists.newArrayList();
    for (NameserviceInfoBase nsi : others) {
      String otherName = nsi.getName();
      // otherName is dereferenced directly, so every entry in others must have a non-null name.
      if (otherName.equals(name)) {
        result.add(I18n.t("message.hdfs.nameservice.nameserviceAlreadyExists",
            name));
      }
    }
    return result;
  }

  private Set<String> getAllMountPoints(List<? extends NameserviceInfoBase> others) {
    // Build up list of all existing mount points
    Set<String> allMountPoints = Sets.newHashSet();
    // Entries with no mount points are skipped rather than failing.
    for (NameserviceInfoBase nsi : others) {
      List<String> otherMountPoints = nsi.getMountPoints();
      if (otherMountPoints != null) {
        allMountPoints.addAll(otherMountPoints);
      }
    }
    return allMountPoints;
  }

  private List<String> validateMountPointsAgainst(
      List<? extends NameserviceInfoBase> others) {
    List<String> result = Lists.newArrayList();
    // Missing mount points are already reported by validate()
    if (mountPoints == null) {
      return result;
    }
    Set<String> allOtherMountPoints = getAllMountPoints(others);
    // Each duplicated mount point gets its own message. A mount point repeated within this entry's
    // own list is not reported here.
    for (String mountPoint : mountPoints) {
      if (allOtherMountPoints.contains(mountPoint)) {
        result.add(I18n.t("message.hdfs.nameservice.mountPointAlreadyExists",
                mountPoint));
      }
    }
    return result;
  }

  /**
   * Validate this nameservice info bean.
   *
   * @return list of error messages; empty list for success
   */
  @JsonIgnore
  public List<String> validate() {
    List<String> result = Lists.newArrayList();
    // Both the name and the mount points are always checked, so one call can return several
    // messages.
    CollectionUtils.addIgnoreNull(result, validateName(name)); // null means no error

    // Check that there is a list of mount points.
    if (mountPoints == null || mountPoints.isEmpty()) {
      result.add(I18n.t("message.hdfs.nameservice.mountPointsNotSpecified"));
    } else {
      for (String mountPoint : mountPoints) {
        CollectionUtils.addIgnoreNull(result,
            validateMountPoint(mountPoint));
      }
    }

    return result;
  }

  /**
   * Is this a valid name for a nameservice.
   *
   * @return the error message or null if none
   */
  @JsonIgnore
  public static String validateName(String name) {
    String errorMsg = null;
    // The NS name can contain underscores, but it's not recommended in drafts
    // of the DNS specification.  Some browsers don't handle them at all so
    // we'll disallow it.
    if (StringUtils.isEmpty(name)) {
      errorMsg = I18n.t("message.hdfs.nameservice.nameNotSpecified");
    } else if (StringUtils.contains(name, "_")) {
      errorMsg = I18n.t("message.hdfs.nameservice.charNotAllowed", "_");
    } else {
      // Hyphens are allowed anywhere. For example, "ns-1" reduces to "ns1" and passes, while
      // "ns.1" is rejected.
      name = name.replaceAll("-", "");
      errorMsg = StringUtils.isAlphanumeric(name) ? null :
          I18n.t("message.hdfs.nameservice.invalidName");
    }
    return errorMsg;
  }

  /**
   * Validate a mount point path. A correct mount point needs to start
   * with a `/`. It can be `/`, but cannot end with `/` if it's longer that
   * `/`.
   * @param mountPoint to be checked
   * @return the error message or null if none
   */
  @JsonIgnore
  private String validateMountPoint(String mountPoint) {
    String errorMsg = null;

    if (StringUtils.isEmpty(mountPoint)) {
      errorMsg = I18n.t("message.hdfs.nameservice.mountPointNotSpecified");
    } else if (!mountPoint.startsWith("/")) {
      errorMsg = I18n.t("message.hdfs.nameservice.mountPointMustStartWithSlash");
    } else if (mountPoint.length() > 1 && mountPoint.endsWith("/")) {
        errorMsg = I18n.t("message.hdfs.nameservice.mountPointMustNotEndWithSlash");
        // If mountPoint.length == 1 then '/' already explains it's root.
    }

    return errorMsg;
  }
}
