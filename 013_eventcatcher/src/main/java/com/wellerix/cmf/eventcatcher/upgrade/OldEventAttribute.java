package com.wellerix.cmf.eventcatcher.upgrade;

/**
 * Event attributes that are no longer in use, kept for index upgrades.
 */
public enum OldEventAttribute {
  /** @deprecated - Only used with index upgrades */
  IS_ADMIN,
  /** @deprecated - Only used with index upgrades */
  SUMMARY_ATTRIBUTE,
  /** @deprecated - Only used with index upgrades */
  SUMMARY_FIELDS,
  /** @deprecated - Only used with index upgrades */
  SUMMARY_GROUP_BY_KEY,
  /** @deprecated - Only used with index upgrades */
  SUMMARY_GROUP_BY_VALUE,
  /** @deprecated - Only used with index upgrades */
  SUMMARY_TIME_RANGE,
  /** @deprecated - Only used with index upgrades */
  SUMMARY_TOTAL,
  /** @deprecated - Only used with index upgrades */
  UNUSED,
  /** @deprecated - Only used with index upgrades */
  OLD_CONFIG_REVISION,
  /** @deprecated - Only used with index upgrades */
  NEW_CONFIG_REVISION;
}
