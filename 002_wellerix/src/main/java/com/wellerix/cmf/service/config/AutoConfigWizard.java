package com.wellerix.cmf.service.config;

/**
 * Constants representing settings for the auto-configuration wizard.
 */
public enum AutoConfigWizard {
  /** Do not use the auto-configuration wizard. */
  NONE,

  /**
   * Use for the wizard to add a service (and create its roles). This
   * implicitly means that the configuration section is editable as well.
   */
  ADD_SERVICE_AND_EXPRESS(true),

  /** This implicitly means that the configuration section is editable as well.
   * Use for the wizard to configure roles for a service.
   */
  SERVICE_SPECIFIC(true),

  /**
   * Use for the wizard to configure Resource Manager.
   */
  RM;

  private final boolean impliesEditable;

  /**
   * Constants declared without an argument do not make the configuration section editable.
   */
  private AutoConfigWizard() {
    this(false);
  }

  private AutoConfigWizard(boolean impliesEditable) {
    this.impliesEditable = impliesEditable;
  }

  public boolean impliesEditable() {
    return impliesEditable;
  }
}
