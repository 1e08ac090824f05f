package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.cgroups.CgroupDescriptor;
import com.wellerix.csd.descriptors.health.HealthAggregationDescriptor;
import com.wellerix.csd.descriptors.supportBundle.SupportBundleDescriptor;

import java.util.List;
import java.util.Set;

/**
 * A daemon role of a service.
 */
public interface RoleDescriptor extends AbstractRoleDescriptor {

  /** The role type, for example "ECHO_WEBSERVER". */
  String getName();

  String getLabel();

  String getPluralLabel();

  String getDescription();

  boolean isJvmBased();

  /** The user the role runs as, when it differs from the service's. */
  RunAs getRunAs();

  RunnerDescriptor getStartRunner();

  GracefulStopRoleDescriptor getStopRunner();

  List<RoleCommandDescriptor> getCommands();

  TopologyDescriptor getTopology();

  LoggingDescriptor getLogging();

  List<KerberosPrincipalDescriptor> getKerberosPrincipals();

  SslServerDescriptor getSslServer();

  SslClientDescriptor getSslClient();

  CgroupDescriptor getCgroup();

  RoleExternalLink getExternalLink();

  List<RoleExternalLink> getAdditionalExternalLinks();

  InternalCmUserDescriptor getInternalCmUser();

  MetricsSourceDescriptor getMetricsSource();

  SupportBundleDescriptor getSupportBundle();

  /** Parameters whose values must differ between roles of this type. */
  Set<String> getUniqueIdParameters();

  boolean getUsesRackAssignments();

  boolean isServiceMonitorClient();

  /** How the health of the roles of this type makes up the health of the service. */
  HealthAggregationDescriptor getHealthAggregation();
}
