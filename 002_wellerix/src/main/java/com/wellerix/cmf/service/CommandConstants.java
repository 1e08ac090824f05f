/*
 * Shared string constants for the user and group names used by commands, and for the pieces of the
 * pre-upgrade check work and message keys.
 */
package com.wellerix.cmf.service;

public class CommandConstants {
  public static final String SCM_USER = "cloudera-scm";
  public static final String SCM_GROUP = "cloudera-scm";
  public static final String ROOT_USER = "root";
  public static final String ROOT_GROUP = "root";

  // General constants for pre-upgrade checking
  public static final String PRE_UPGRADE_CHECK_CMD_WORK_KEY_PREFIX = "PreUpgradeChecks";
  /**
   * Takes two strings, a check name and a suffix; for a check "X" and
   * PRE_UPGRADE_CHECK_MSG_SUFFIX_OK it gives "validation.preUpgradeCheck.X.ok".
   */
  public static final String PRE_UPGRADE_CHECK_VALIDATION_MSG_KEY_FMT =
      "validation.preUpgradeCheck.%s.%s";
  public static final String PRE_UPGRADE_CHECK_MSG_SUFFIX_ABORT = "abort";
  public static final String PRE_UPGRADE_CHECK_MSG_SUFFIX_WARN_ERROR = "error";
  public static final String PRE_UPGRADE_CHECK_MSG_SUFFIX_OK = "ok";
  public static final String PRE_UPGRADE_CHECK_MSG_SUFFIX_TYPE = "type";
  public static final String PRE_UPGRADE_CHECK_MSG_SUFFIX_UNAVAILABLE = "unavailable";
}
