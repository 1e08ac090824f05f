/*
 * An immutable-by-convention pair of release strings, "from" and "to", that Jackson reads and
 * writes through its two public fields and the annotated constructor. Equality and hashing use
 * both strings, so a range can serve as a map key. Release objects are parsed from the strings
 * only when asked for and are left out of the JSON. The factory method `of` builds a range only
 * between two releases of the same product that differ in version.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.version.Release;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Simple object representing an upgrade range from a "from" version
 * to a "to" version. Can be used as a key in a Map or to represent
 * the ranges for which an UpgradeHandler works.
 */
public class UpgradeRange {

  @JsonProperty
  public String fromStr;

  @JsonProperty
  public String toStr;

  public UpgradeRange(
    @JsonProperty("fromStr") String fromStr,
    @JsonProperty("toStr") String toStr) {
    this.fromStr = fromStr;
    this.toStr = toStr;
  }

  UpgradeRange() {
    this.fromStr = null;
    this.toStr = null;
  }

  @Override
  public int hashCode() {
    // Hashes the raw strings. Two strings that spell the same release differently give different
    // keys.
    return Objects.hashCode(fromStr, toStr);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof UpgradeRange)) {
      return false;
    }
    UpgradeRange other = (UpgradeRange) obj;
    return Objects.equal(fromStr, other.fromStr)
      && Objects.equal(toStr, other.toStr);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("fromStr", fromStr)
      .add("toStr", toStr)
      .toString();
  }

  @JsonIgnore
  public Release getFromRelease() {
    // Parses again on every call. @JsonIgnore keeps these derived getters out of the serialized
    // form, so only the two strings round-trip.
    return Release.parse(fromStr);
  }

  @JsonIgnore
  public Release getToRelease() {
    return Release.parse(toStr);
  }

  public static UpgradeRange of(Release from, Release to) {
    // Throws IllegalArgumentException when the products differ, or (next check) when both versions
    // are equal. A range from a release to itself is refused.
    Preconditions.checkArgument(Objects.equal(from.getProduct(), to.getProduct()));
    Preconditions.checkArgument(!Objects.equal(from.getVersion(), to.getVersion()));
    return new UpgradeRange(from.toString(), to.toString());
  }
}
