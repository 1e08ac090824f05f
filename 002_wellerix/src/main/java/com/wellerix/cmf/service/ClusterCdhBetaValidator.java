/*
 * Warns when a cluster's hosts carry a listed beta build for the cluster's CDH release. validate
 * looks up the beta identifiers for the cluster version. It then scans host components through
 * isBetaVersion and adds at most one warning.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Check if the cluster consists of internal beta/unreleased version of components.
 */
public class ClusterCdhBetaValidator extends AbstractValidator  {
  @VisibleForTesting
  static final String MSG_KEY = "message.cluster.unsupportedBetaVersion";
  @VisibleForTesting
  static final String DETECTOR_COMP_NAME = "hadoop-hdfs";

  /**
   * Only CDH6_0_0 has an entry, so clusters on any other release are never checked.
   */
  @VisibleForTesting
  static final Map<Release, Set<String>> BETA_RELEASES = ImmutableMap.<Release,
      Set<String>>builder()
      .put(CdhReleases.CDH6_0_0, ImmutableSet.of("beta1.339140")).build();

  public ClusterCdhBetaValidator(){
    super(false, "cluster_cdh_beta_version_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    DbCluster cluster = context.getCluster();
    Collection<Validation> validations = Lists.newArrayList();
    // Releases absent from the map give null, skipping the host scan and returning an empty list.
    Set<String> betaIdentifiers = BETA_RELEASES.get(cluster.getCdhVersion());

    if(betaIdentifiers != null) {
      for (DbHost host : cluster.getHosts()) {
        // Each host's active components are taken through safeGetActiveComponents before matching.
        Collection<ComponentInfo> components = host.safeGetActiveComponents();
        if (isBetaVersion(components, betaIdentifiers)) {
          validations.add(Validation.warning(context, MessageWithArgs.of
              (MSG_KEY, cluster.getDisplayName(), cluster.getCdhVersion().toString())));
          // The first matching host ends the scan, so a cluster gets at most one warning however
          // many hosts match.
          break;
        }
      }
    }
    return validations;
  }

  // Looks for the detector component with one of the given beta release
  // identifiers.
  private boolean isBetaVersion(Collection<ComponentInfo> components,
                                Set<String> betaIdentifiers) {
    // A match needs the hadoop-hdfs component's release string to be one of the identifiers; other
    // components are ignored.
    return components.stream().anyMatch(c ->
        DETECTOR_COMP_NAME.equals(c.getName()) &&
            betaIdentifiers.contains(c.getComponentRelease()));
  }
}
