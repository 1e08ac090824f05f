package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The policy that the role directory health checks apply to a monitored directory: whether it
 * must be on its own mount point, the mount options it must have, the filesystem types it may be
 * on, and whether it may share a drive with other monitored directories. Stored as JSON in the
 * role directory policy parameter.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RoleDirectoryPolicy {
  private boolean requireMountPoint;
  private List<String> requiredMountOptions = ImmutableList.of();
  private List<String> allowedFilesystemTypes = ImmutableList.of();
  private boolean allowColocation = true;

  public RoleDirectoryPolicy() {
  }

  public RoleDirectoryPolicy(boolean requireMountPoint, List<String> requiredMountOptions,
      List<String> allowedFilesystemTypes, boolean allowColocation) {
    this.requireMountPoint = requireMountPoint;
    this.requiredMountOptions = ImmutableList.copyOf(requiredMountOptions);
    this.allowedFilesystemTypes = ImmutableList.copyOf(allowedFilesystemTypes);
    this.allowColocation = allowColocation;
  }

  public boolean isRequireMountPoint() {
    return requireMountPoint;
  }

  public List<String> getRequiredMountOptions() {
    return requiredMountOptions;
  }

  public List<String> getAllowedFilesystemTypes() {
    return allowedFilesystemTypes;
  }

  public boolean isAllowColocation() {
    return allowColocation;
  }
}
