/*
 * Collects the URLs and data that the client-side wizard needs; Jackson serializes it to JSON
 * through its @JsonProperty fields when the page script is written. The constructor fills the
 * wizard endpoint URLs from CmfPath, the server repository from RepoDiscovery, and a sorted
 * snapshot of all clusters read through the given entity manager. It must therefore be called
 * while that manager's transaction is open.
 */
package com.wellerix.server.web.cmf.wizard.cluster.kts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RepoDiscovery;
import com.wellerix.server.web.common.Humanize;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class AddKTSClusterWizardOptions {
  @JsonProperty
  final String hostInspectorJsonUrl;
  @JsonProperty
  final String clusterCreationUrl;
  @JsonProperty
  final String clusterDeletionUrl;
  @JsonProperty
  final String scanHostsUrl;
  @JsonProperty
  final String abortHostScanUrl;
  @JsonProperty
  final String hostScanResultsUrl;
  @JsonProperty
  final String existingHostsUrl;
  @JsonProperty
  final String cmServerRepo;
  /**
   * Field initializers like this run before the constructor body, so the four parcel URLs are set
   * even though the constructor never assigns them.
   */
  @JsonProperty
  final String parcelListUrl = CmfPath.Parcel.buildGetUrl("list");
  @JsonProperty
  final String parcelValidateUrl = CmfPath.Parcel.buildGetUrl("validate");
  @JsonProperty
  final String parcelUpdateUrl = CmfPath.Parcel.buildGetUrl("details");
  @JsonProperty
  final String parcelInstallUrl = CmfPath.Parcel.buildGetUrl("install");
  /**
   * Fixed default name offered to the client for the new cluster.
   */
  @JsonProperty
  final String defaultClusterName = "Key Trustee Server Cluster";
  @JsonProperty
  final List<ClusterInfo> existingClusters;
  @JsonProperty
  final String exitUrl;

  AddKTSClusterWizardOptions(CmfEntityManager cmfEM, String returnUrl) {
    this.hostInspectorJsonUrl = CmfPath.AddHostsWizard.absolute("inspector.json");
    this.clusterCreationUrl = CmfPath.ExpressWizard.absolute("create-cluster");
    this.clusterDeletionUrl = CmfPath.ExpressWizard.absolute("delete-cluster");
    this.scanHostsUrl = CmfPath.AddHostsWizard.absolute("scanhosts.json");
    this.abortHostScanUrl = CmfPath.AddHostsWizard.absolute("aborthostscan.json");
    this.hostScanResultsUrl = CmfPath.AddHostsWizard.absolute("hostscanresults.json");
    this.existingHostsUrl = CmfPath.AddHostsWizard.absolute("hostexisting.json");
    this.cmServerRepo = RepoDiscovery.getCMServerRepo();

    // Holds one ClusterInfo per cluster, in the order returned by Humanize.sortClusters. The raw
    // Collection cast is how findAllClusters' result is handed to the sorter. With no clusters the
    // list stays empty and serializes as an empty array.
    this.existingClusters = Lists.newLinkedList();
    List<DbCluster> allClusters = Humanize.sortClusters((Collection) cmfEM.findAllClusters());
    for (DbCluster cluster : allClusters) {
      existingClusters.add(new ClusterInfo(cluster));
    }
    // Already filtered by the controller's localReturnUrl, so this is either the caller's path or
    // /cmf/home.
    this.exitUrl = returnUrl;
  }
}
