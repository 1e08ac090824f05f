package com.wellerix.cmf.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A release of a product, such as "CDH 5.4.0" or "CM 7.1.1". Releases order by product and then
 * by version (see {@link VersionString}). Product names ignore case; the manager's own releases
 * (product CM, including the management pseudo-release {@link CmReleases#MGMT}) sort before those
 * of every managed product, so that an open range such as "CDH 5.0.0 and later" never holds them.
 * In JSON a release is its string, e.g. "CDH 5.4.0".
 */
public final class Release implements Comparable<Release>, Serializable {
  private static final long serialVersionUID = 1L;

  /** The release of nothing in particular, for callers that have no release. */
  public static final Release NULL = new Release("NULL", VersionString.of(0L));

  private final String product;
  private final VersionString version;

  private Release(String product, VersionString version) {
    Preconditions.checkArgument(product != null && !product.trim().isEmpty(),
        "Product is empty");
    // Product names ignore case; they are kept in upper case ("cdh 5.0.0" is "CDH 5.0.0").
    this.product = product.trim().toUpperCase(java.util.Locale.ROOT);
    this.version = Preconditions.checkNotNull(version);
  }

  /** Makes a release from numeric version components, e.g. of("CDH", 5, 4, 0). */
  public static Release of(String product, long... versionParts) {
    return new Release(product, VersionString.of(versionParts));
  }

  public static Release of(String product, VersionString version) {
    return new Release(product, version);
  }

  /**
   * Parses a release written as "PRODUCT VERSION", e.g. "CDH 5.4.0".
   *
   * @throws IllegalArgumentException if the string is not of that form.
   */
  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  public static Release parse(String release) {
    Preconditions.checkArgument(release != null, "Release is null");
    String[] parts = release.trim().split("\\s+");
    Preconditions.checkArgument(parts.length == 2,
        "Invalid release '%s', expected 'PRODUCT VERSION'", release);
    return parse(parts[0], parts[1]);
  }

  /**
   * Parses the version of a release of the given product.
   *
   * @throws IllegalArgumentException if the version can't be parsed.
   */
  public static Release parse(String product, String version) {
    return new Release(product, VersionString.of(version));
  }

  /** Whether two product names name the same product (names ignore case). */
  public static boolean sameProduct(String product1, String product2) {
    return product1 == null ? product2 == null : product1.equalsIgnoreCase(product2);
  }

  public String getProduct() {
    return product;
  }

  public VersionString getVersion() {
    return version;
  }

  public long major() {
    return version.getNumber(0);
  }

  public long minor() {
    return version.getNumber(1);
  }

  public long patch() {
    return version.getNumber(2);
  }

  /** "major.minor" of this release, e.g. "5.4" for CDH 5.4.1. */
  public String majorMinor() {
    return major() + "." + minor();
  }

  /** This release with only its major version, e.g. CDH 5.0.0 for CDH 5.4.1. */
  public Release majorRelease() {
    return of(product, major(), 0, 0);
  }

  /** The first release of the next major version, e.g. CDH 6.0.0 for CDH 5.4.1. */
  public Release nextMajorRelease() {
    return of(product, major() + 1, 0, 0);
  }

  /** The first release of the previous major version, e.g. CDH 4.0.0 for CDH 5.4.1. */
  public Release prevMajorRelease() {
    return of(product, major() - 1, 0, 0);
  }

  /** The first release of the next minor version, e.g. CDH 5.5.0 for CDH 5.4.1. */
  public Release nextMinorRelease() {
    return of(product, major(), minor() + 1, 0);
  }

  /** The next patch release, e.g. CDH 5.4.2 for CDH 5.4.1. */
  public Release nextPatchRelease() {
    return of(product, major(), minor(), patch() + 1);
  }

  /** This release rounded down to its minor version, e.g. CDH 5.4.0 for CDH 5.4.1. */
  public Release roundDownMinor() {
    return of(product, major(), minor(), 0);
  }

  /**
   * This release with only major, minor and patch, dropping build and qualifier parts, e.g.
   * CDH 4.4.0 for CDH 4.4.0-1.cdh4.4.0.p0.39.
   */
  public Release roundOff() {
    return of(product, major(), minor(), patch());
  }

  public boolean sameMajor(Release other) {
    return sameProduct(product, other.product) && major() == other.major();
  }

  public boolean sameMinor(Release other) {
    return sameMajor(other) && minor() == other.minor();
  }

  public boolean atLeast(Release other) {
    return compareTo(other) >= 0;
  }

  public boolean atMost(Release other) {
    return compareTo(other) <= 0;
  }

  public boolean lessThan(Release other) {
    return compareTo(other) < 0;
  }

  @Override
  public int compareTo(Release o) {
    int c = Boolean.compare(!isManager(), !o.isManager());
    if (c == 0) {
      c = product.compareToIgnoreCase(o.product);
    }
    return c != 0 ? c : version.compareTo(o.version);
  }

  private boolean isManager() {
    return sameProduct(product, CmReleases.PRODUCT);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Release && compareTo((Release) o) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * product.toLowerCase().hashCode() + version.hashCode();
  }

  @Override
  @JsonValue
  @org.codehaus.jackson.annotate.JsonValue
  public String toString() {
    return product + " " + version;
  }
}
