package com.wellerix.cmf.service.config;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * Represents a single named config difference. This is just a utility object
 * to allow comparing, for the purposes of auditing the differences between
 * two config directory versions.
 */
public class ConfigDiff implements Comparable<ConfigDiff> {
  /**
   * The fields are public and mutable; changing them after a diff is put in a hashed or sorted
   * collection breaks lookup.
   */
  public String name;
  public String diff;

  private ConfigDiff() {
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ConfigDiff)) {
      return false;
    }

    ConfigDiff other = (ConfigDiff) o;
    return Objects.equal(name, other.name) && Objects.equal(diff, other.diff);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, diff);
  }

  public static ConfigDiff of(String name, String diff) {
    ConfigDiff cd = new ConfigDiff();
    cd.name = name;
    cd.diff = diff;
    return cd;
  }

  @Override
  public int compareTo(ConfigDiff o) {
    // Ordering is by name, then by diff, which matches equals. ComparisonChain's natural ordering
    // throws on null fields.
    return ComparisonChain.start()
        .compare(this.name, o.name)
        .compare(this.diff, o.diff)
        .result();

  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("diff", diff)
                .toString();
  }
}
