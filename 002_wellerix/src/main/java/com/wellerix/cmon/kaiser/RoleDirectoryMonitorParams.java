package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Names a directory parameter of a role whose placement (mount point, mount options, filesystem
 * type, colocation) is checked against a {@link RoleDirectoryPolicy}.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RoleDirectoryMonitorParams {
  private String directoryTemplateName;
  private String directoryI18nKeyPrefix;
  private RoleDirectoryPolicy defaultRoleDirectoryPolicy;

  private RoleDirectoryMonitorParams() {
  }

  public RoleDirectoryMonitorParams(String directoryTemplateName, String directoryI18nKeyPrefix,
      RoleDirectoryPolicy defaultRoleDirectoryPolicy) {
    this.directoryTemplateName = Preconditions.checkNotNull(directoryTemplateName);
    this.directoryI18nKeyPrefix = Preconditions.checkNotNull(directoryI18nKeyPrefix);
    this.defaultRoleDirectoryPolicy = Preconditions.checkNotNull(defaultRoleDirectoryPolicy);
  }

  /** The template name of the directory parameter. */
  public String getDirectoryTemplateName() {
    return directoryTemplateName;
  }

  /** The i18n key prefix of the directory parameter; "<prefix>.display_name" names it. */
  public String getDirectoryI18nKeyPrefix() {
    return directoryI18nKeyPrefix;
  }

  public RoleDirectoryPolicy getDefaultRoleDirectoryPolicy() {
    return defaultRoleDirectoryPolicy;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleDirectoryMonitorParams)) {
      return false;
    }
    RoleDirectoryMonitorParams other = (RoleDirectoryMonitorParams) o;
    return directoryTemplateName.equals(other.directoryTemplateName)
        && directoryI18nKeyPrefix.equals(other.directoryI18nKeyPrefix);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(directoryTemplateName, directoryI18nKeyPrefix);
  }
}
