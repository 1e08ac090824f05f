/*
 * Holds the settings, serialized to JSON through its JsonProperty fields, that the parcel install
 * wizard needs on both server and client. The constructor fills every field from one cluster, the
 * requested products and versions, and an already checked return URL. It builds the fixed step ids
 * and the parcel endpoint URLs, pairs each product with a version by position, and builds a title
 * from readable service names.
 */
package com.wellerix.server.web.cmf.wizard.cluster.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

public class ParcelInstallWizardOptions {

  @JsonProperty
  final List<ProductVersion> parcelPredicates;

  @JsonProperty
  final String parcelUpdateUrl;

  @JsonProperty
  final String parcelInstallUrl;

  @JsonProperty
  final String parcelListUrl;

  @JsonProperty
  final String parcelValidateUrl;

  @JsonProperty
  final String parcelRefreshRepoUrl;

  @JsonProperty
  final String wizardTitle;

  @JsonProperty
  final ClusterInfo cluster;

  @JsonProperty
  final String exitUrl;

  @JsonProperty
  final List<String> stepIds;

  ParcelInstallWizardOptions(DbCluster dbCluster, String[] products, String[] versions, String returnUrl) {
    this.stepIds = ImmutableList.of("parcelSelectionStep", "parcelInstallStep");
    this.parcelUpdateUrl= CmfPath.Parcel.buildGetUrl("details");
    this.parcelInstallUrl = CmfPath.Parcel.buildGetUrl("install");
    // Only the list URL is scoped to this cluster.
    this.parcelListUrl = CmfPath.Parcel.buildGetUrl("list",
            ImmutableMap.of("clusterId", dbCluster.getId()));
    this.parcelValidateUrl = CmfPath.Parcel.buildGetUrl("validate");
    this.parcelRefreshRepoUrl = CmfPath.Parcel.buildGetUrl("synchronizeRepos");
    this.exitUrl = returnUrl;

    parcelPredicates = Lists.newLinkedList();

    List<String> serviceTypes = Lists.newArrayList();
    int i = 0;
    // Matches versions to products by index. If there are fewer versions, the remaining products
    // get "": products ["A","B"] with versions [""] give ("A","") and ("B",""). Extra versions are
    // ignored.
    for (String product : products) {
      String version = "";
      if(versions.length > i) {
        version = versions[i];
      }
      // The readable name is used only in the title, and parcelPredicates keeps the raw product
      // string.
      String serviceType = Humanize.humanizeServiceType(product);
      serviceTypes.add(serviceType);
      parcelPredicates.add(new ProductVersion(product, version));
      i++;
    }

    cluster = new ClusterInfo(dbCluster);
    // The readable service names are joined with ", " and filled into the message along with the
    // cluster's display name.
    wizardTitle = I18n.t("message.wizard.cluster.parcel.wizard.title", Joiner.on(", ").join(serviceTypes),
            dbCluster.getDisplayName());
  }
}
