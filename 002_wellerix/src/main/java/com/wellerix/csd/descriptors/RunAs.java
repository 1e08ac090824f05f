package com.wellerix.csd.descriptors;

/**
 * The user, group and principal the processes of a service run as.
 */
public interface RunAs {

  String getUser();

  String getGroup();

  String getPrincipal();

  boolean isConfigurableInWizard();
}
