package com.wellerix.cmf.model;

import com.wellerix.enterprise.JsonUtil;

import com.google.common.base.Objects;

import org.hibernate.envers.Audited;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A parcel release: a product and its version, with what the parcel declares about it (release
 * notes, the parcels it depends on, conflicts with and replaces, and the restarts an upgrade to
 * it needs, kept as JSON). Equality and hash use the product and version.
 */
@Audited
public class DbRelease implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String product;
  private String version;
  private String releaseNotes;
  private String depends;
  private String conflicts;
  private String replaces;
  private String servicesRestartInfoJson;

  DbRelease() {
  }

  public DbRelease(String product, String version) {
    this.product = product;
    this.version = version;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getProduct() {
    return product;
  }

  public void setProduct(String product) {
    this.product = product;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getReleaseNotes() {
    return releaseNotes;
  }

  public void setReleaseNotes(String releaseNotes) {
    this.releaseNotes = releaseNotes;
  }

  public String getDepends() {
    return depends;
  }

  public void setDepends(String depends) {
    this.depends = depends;
  }

  public String getConflicts() {
    return conflicts;
  }

  public void setConflicts(String conflicts) {
    this.conflicts = conflicts;
  }

  public String getReplaces() {
    return replaces;
  }

  public void setReplaces(String replaces) {
    this.replaces = replaces;
  }

  /**
   * What an upgrade to this release needs restarted, or null when the parcel does not say.
   */
  @JsonIgnore
  public ParcelServicesRestartInfo getServicesRestartInfo() {
    return servicesRestartInfoJson == null ? null
        : JsonUtil.valueFromString(ParcelServicesRestartInfo.class, servicesRestartInfoJson);
  }

  public void setServicesRestartInfo(ParcelServicesRestartInfo servicesRestartInfo) {
    this.servicesRestartInfoJson =
        servicesRestartInfo == null ? null : JsonUtil.valueAsString(servicesRestartInfo);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("product", product)
        .add("version", version)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbRelease)) {
      return false;
    }
    DbRelease other = (DbRelease) obj;
    return Objects.equal(product, other.product)
        && Objects.equal(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(product, version);
  }
}
