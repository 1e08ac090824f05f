/*
 * Checked exception for an alarm name that already exists in the configuration. It carries that
 * name so callers can report it.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Preconditions;

public class DuplicateAlarmNameException extends Exception {
  private static final long serialVersionUID = 1207968370114146832L;
  private final String alarmName;

  public DuplicateAlarmNameException(String alarmName) {
    super("Alarm named " + alarmName + " is already present in configuration");
    // The null check must follow super(...), so a null name has already been concatenated into the
    // message before it fails here.
    Preconditions.checkNotNull(alarmName);
    this.alarmName = alarmName;
  }

  public String getAlarmName() {
    return this.alarmName;
  }

}
