/*
 * Defines the read-only view of a host: its identity, network address, rack, owning cluster, core
 * count, sorted role names, health, maintenance flag and commission state. No mutators are
 * declared.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.service.Enums;

import java.util.SortedSet;

/**
 * Read-only descriptor for a host.
 */
public interface ReadOnlyHostDescriptor {

  public static final String UNKNOWN_RACK_ID = "<unknown>";

  Enums.ScmHealth getHealth();

  String getHostId();

  String getName();

  String getIpAddress();

  String getRackId();

  Long getClusterId();

  String getClusterName();

  Long getNumCores();

  SortedSet<String> getRoles();

  boolean isInMaintenanceMode();

  CommissionState getCommissionState();
}
