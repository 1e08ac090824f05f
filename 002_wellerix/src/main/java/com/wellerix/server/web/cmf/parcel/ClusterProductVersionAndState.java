package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class to encapsulate the state of various ProductVersions in a cluster.
 */
public class ClusterProductVersionAndState {

  @JsonProperty
  private final ClusterInfo cluster;

  @JsonProperty
  private final List<ProductVersionAndState> states;

  /**
   * The states list is stored as given, not copied. The retain methods below remove items from it,
   * so the caller's list changes too and must support Iterator.remove.
   */
  public ClusterProductVersionAndState(DbCluster cluster,
      List<ProductVersionAndState> states) {
    this.cluster = new ClusterInfo(cluster);
    this.states = states;
  }

  /**
   * JSON information about a cluster. This includes urls that the JS needs
   * to access cluster specific parcel data.
   */
  public static class ClusterInfo {

    @JsonProperty
    private final long id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String displayName;

    /**
     * A LinkedHashMap keeps the URLs in insertion order when serialized.
     */
    @JsonProperty
    final Map<String, String> urls = Maps.newLinkedHashMap();

    public ClusterInfo(DbCluster cluster) {
      super();
      this.id = cluster.getId();
      this.name = cluster.getName();
      this.displayName = cluster.getDisplayName();

      // url to download a ProductVersion from the upstream distro.
      this.urls.put("downloadUrl", CmfPath.Parcel.buildGetUrl("downloadUpstream"));

      // Url to delete a Parcel
      this.urls.put("deleteUrl", CmfPath.Parcel.buildGetUrl("deleteLocal"));

      // url to activate a ProductVersion in the scope of this cluster
      this.urls.put("activateUrl",
          CmfPath.Cluster.buildGetUrl(cluster, "activateParcel"));

      // url to deactivate a ProductVersion in the scope of this cluster
      this.urls.put("deactivateUrl",
          CmfPath.Cluster.buildGetUrl(cluster, "deactivateParcel"));

      // url to open restart modal
      this.urls.put("restartPopupUrl",
          CmfPath.Cluster.buildGetUrl(cluster, "computeParcelRestart"));

      // url to distribute a ProductVersion to this cluster
      this.urls.put("distributeUrl",
          CmfPath.Cluster.buildGetUrl(cluster, "distributeParcels"));

      // url to undistribute a ProductVersion distributed to this cluster.
      this.urls.put("undistributeUrl",
          CmfPath.Cluster.buildGetUrl(cluster, "undistributeParcels"));

      // url to cancel a ProductVersion currently downloading/distributing
      // to this cluster.
      this.urls.put("cancelUrl",
          CmfPath.Cluster.buildGetUrl(cluster, "cancelParcel"));

      // url to open the "Upgrade Cluster" modal with a pre-selected Parcel.
      this.urls.put("upgradeUrl",
          CmfPath.Cluster.getCommandUrl(cluster, "UpgradeCluster"));
    }
  }

  /**
   * Retains only the specified parcels in this cluster. Throws away the rest.
   */
  public void retainOnly(Set<ProductVersion> parcels) {
    // Removes every state whose product/version pair is not in the given set. The set's contains
    // method is used with a newly built ProductVersion, so matching depends on ProductVersion
    // equality. An empty set clears the list.
    Iterator<ProductVersionAndState> itr = states.iterator();
    while (itr.hasNext()) {
      ProductVersionAndState state = itr.next();
      ProductVersion pv = new ProductVersion(state.getProduct(),
          state.getVersion());

      if (!parcels.contains(pv)) {
        itr.remove();
      }
    }
  }

  public void retainOnlyProduct(String product) {
    // A null product is rejected up front. StringUtils.equals would otherwise treat it as matching
    // states whose product is null.
    Preconditions.checkNotNull(product);
    Iterator<ProductVersionAndState> itr = states.iterator();
    while (itr.hasNext()) {
      ProductVersionAndState state = itr.next();
      // StringUtils.equals is null-safe: a state with a null product is removed rather than
      // throwing.
      if (StringUtils.equals(state.getProduct(), product)) {
        // Matches product, fall through.
      } else {
        itr.remove();
      }
    }
  }

  public void retainOnlyRemote() {
    Iterator<ProductVersionAndState> itr = states.iterator();
    while (itr.hasNext()) {
      ProductVersionAndState pvState = itr.next();
      // Removes states whose stage is not remote. A null state or stage here throws a
      // NullPointerException.
      if (!pvState.state.getStage().isRemote()) {
        itr.remove();
      }
    }
  }

  /**
   * Class to encapsulate a ProductVersion and an associated ParcelStage.
   * This allows users to know which stage a given ProductVersion is in within
   * a given Cluster.
   */
  public static class ProductVersionAndState {

    @JsonProperty
    private final String version;

    @JsonProperty
    private final String product;

    @JsonProperty
    private final String parcelDescription;

    @JsonProperty
    private final String parcelDisplayName;

    /**
     * The JSON field name comes from the Java field name, isUpgradeNeeded.
     */
    @JsonProperty
    private final boolean isUpgradeNeeded;

    @JsonProperty
    private final String releaseNotes;

    @JsonProperty
    private final ParcelStageAndState state;

    public ProductVersionAndState(String product, String version,
                                  String displayName, String description, ParcelStageAndState state,
                                  boolean isUpgradeNeeded, String releaseNotes) {
      this.product = product;
      this.version = version;
      this.state = state;
      this.parcelDisplayName = displayName;
      this.parcelDescription = description;
      this.isUpgradeNeeded = isUpgradeNeeded;
      this.releaseNotes = releaseNotes;
    }

    /**
     * The getters are hidden from JSON so that only the annotated fields are serialized, with no
     * duplicate properties.
     */
    @JsonIgnore
    public String getVersion() {
      return version;
    }

    @JsonIgnore
    public String getProduct() {
      return product;
    }

    @JsonIgnore
    public boolean isUpgradeNeeded() {
      return isUpgradeNeeded;
    }

    @JsonIgnore
    public String getReleaseNotes() {
      return releaseNotes;
    }

    @JsonIgnore
    public ParcelStageAndState getState() {
      return state;
    }

    @JsonIgnore
    public String getParcelDescription() {
      return parcelDescription;
    }

    @JsonIgnore
    public String getParcelDisplayName() {
      return parcelDisplayName;
    }
  }
}
