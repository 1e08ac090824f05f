/*
 * Holds two names of a role directory parameter and derives its threshold parameter names from the
 * template name. Jackson reads and writes only the two fields, since getters and setters are
 * hidden from it, so the derived names never appear in the JSON.
 */
package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Names a directory parameter of a role whose free space is checked, and the names of the
 * absolute and percentage threshold parameters of that check. The threshold names are the
 * directory template name followed by "_free_space_absolute_thresholds" and
 * "_free_space_percentage_thresholds".
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RoleDirectoryFreeSpaceMonitorParams {
  private String directoryTemplateName;
  private String directoryI18nKeyPrefix;

  /**
   * Used by Jackson, which sets the fields directly and so skips the null checks of the other
   * constructor.
   */
  private RoleDirectoryFreeSpaceMonitorParams() {
  }

  public RoleDirectoryFreeSpaceMonitorParams(String directoryTemplateName,
      String directoryI18nKeyPrefix) {
    // Null names are refused here with a NullPointerException.
    this.directoryTemplateName = Preconditions.checkNotNull(directoryTemplateName);
    this.directoryI18nKeyPrefix = Preconditions.checkNotNull(directoryI18nKeyPrefix);
  }

  public String getDirectoryTemplateName() {
    return directoryTemplateName;
  }

  public String getDirectoryI18nKeyPrefix() {
    return directoryI18nKeyPrefix;
  }

  /**
   * E.g. template name "data_dir" gives "data_dir_free_space_absolute_thresholds".
   */
  public String getFreeSpaceAbsoluteThresholdsName() {
    return directoryTemplateName + "_free_space_absolute_thresholds";
  }

  public String getFreeSpacePercentageThresholdsName() {
    return directoryTemplateName + "_free_space_percentage_thresholds";
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RoleDirectoryFreeSpaceMonitorParams)) {
      return false;
    }
    RoleDirectoryFreeSpaceMonitorParams other = (RoleDirectoryFreeSpaceMonitorParams) o;
    // Compares both fields, the same two that hashCode hashes, so equal params hash alike.
    return directoryTemplateName.equals(other.directoryTemplateName)
        && directoryI18nKeyPrefix.equals(other.directoryI18nKeyPrefix);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(directoryTemplateName, directoryI18nKeyPrefix);
  }
}
