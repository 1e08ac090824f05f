/*
 * Records one parcel file: product, version, OS, filename, hash, source, components and status. It
 * can optionally be linked to a release and carries release and download instants. The filename is
 * required by both constructors and by setFilename. The filename alone is also the identity for
 * equals and hashCode, so two parcels with the same filename compare equal whatever their product,
 * version or status. The release-based constructor copies product and version from the release
 * before linking it.
 */
package com.wellerix.cmf.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;

public class DbParcel implements DbBase {
  private Long id;

  // optimistic locking field
  @JsonIgnore
  private Long optimisticLockVersion;

  private String product;
  private String version;
  private String os;
  private String filename;
  private String hash;
  private String source;
  /** The product's name to show and its description, from the repository's manifest. */
  private String displayName;
  private String description;
  /**
   * May be null; getComponents returns this map itself, so a caller that changes the returned map
   * changes the parcel.
   */
  private Map<String, String> components;
  private boolean binaryDiff;

  private ParcelStatus status;

  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRelease release;

  private Instant released;
  private Instant downloaded;

  DbParcel() {
  }

  @VisibleForTesting
  public DbParcel(String product, String version, String os, String filename, String hash,
      boolean binaryDiff, ParcelStatus status) {

    // A null filename throws NullPointerException here, because equals and hashCode depend on it.
    Preconditions.checkNotNull(filename);

    this.product = product;
    this.version = version;
    this.os = os;
    this.filename = filename;
    this.hash = hash;
    this.binaryDiff = binaryDiff;
    this.status = status;
  }

  public DbParcel(DbRelease release, String os, String filename, String hash, boolean binaryDiff,
      ParcelStatus status) {
    // The release must be non-null, as its product and version are read first; a later setRelease
    // only relinks and leaves product and version as they were.
    this(release.getProduct(), release.getVersion(), os, filename, hash, binaryDiff, status);
    setRelease(release);
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return this.optimisticLockVersion;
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

  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    // Keeps the non-null filename rule after construction; note that changing the filename of a
    // parcel already in a hash set changes its hash code.
    Preconditions.checkNotNull(filename);
    this.filename = filename;
  }

  public String getHash() {
    return hash;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public boolean isBinaryDiff() {
    return binaryDiff;
  }

  public void setBinaryDiff(boolean binaryDiff) {
    this.binaryDiff = binaryDiff;
  }

  public ParcelStatus getStatus() {
    return status;
  }

  public void setStatus(ParcelStatus status) {
    this.status = status;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public Map<String, String> getComponents() {
    return components;
  }

  /**
   * Keeps the map that the persistence layer tracks and changes it only when the components
   * differ, so setting an equal map does not make the parcel dirty.
   */
  public void setComponents(Map<String, String> components) {
    // If either map is null the field is replaced outright: null clears it, and otherwise a new
    // HashMap copy is stored, so later changes to the caller's map do not reach the parcel.
    if (components == null || this.components == null) {
      this.components = components == null ? null : Maps.newHashMap(components);
    } else if (!this.components.equals(components)) {
      this.components.clear();
      this.components.putAll(components);
    }
  }

  public DbRelease getRelease() {
    return release;
  }

  public void setRelease(DbRelease release) {
    this.release = release;
  }

  public Instant getReleased() {
    return released;
  }

  public void setReleased(Instant released) {
    this.released = released;
  }

  public Instant getDownloaded() {
    return downloaded;
  }

  public void setDownloaded(Instant downloaded) {
    this.downloaded = downloaded;
  }

  @Override
  public String toString() {
    // Prints the release through its own toString and leaves out displayName and description.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("product", product)
        .add("version", version)
        .add("os", os)
        .add("filename", filename)
        .add("hash", hash)
        .add("source", source)
        .add("components", components)
        .add("binaryDiff", binaryDiff)
        .add("status", status)
        .add("release", release)
        .add("released", released)
        .add("downloaded", downloaded)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbParcel)) {
      return false;
    }
    DbParcel other = (DbParcel)obj;
    // Other fields are ignored, so a parcel with an unchanged filename but a new status or hash
    // still equals its old copy.
    return Objects.equal(this.filename, other.getFilename());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(filename);
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
