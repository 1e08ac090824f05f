package com.wellerix.csd.descriptors;

/**
 * A service command that runs a role command on the roles of one type.
 */
public interface ServiceCommandDescriptor {

  /** On which of the roles the role command runs. */
  enum RunMode {
    /** Every role of the type. */
    ALL,
    /** One role of the type. */
    SINGLE,
    /** The roles the command is issued on. */
    TARGET
  }

  String getName();

  String getLabel();

  String getDescription();

  String getRoleName();

  String getRoleCommand();

  RunMode getRunMode();

  /** True for a command that is not offered to users. */
  boolean isInternal();
}
