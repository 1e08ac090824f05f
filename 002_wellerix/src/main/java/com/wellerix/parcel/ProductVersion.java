package com.wellerix.parcel;

import com.wellerix.cmf.model.DbRelease;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * {@link ProductVersion} encapsulates the tuple {product, version}.
 */
public class ProductVersion implements Comparable<ProductVersion> {
  @JsonProperty
  public final String version;

  @JsonProperty
  public final String product;

  @JsonCreator
  public ProductVersion(
      @JsonProperty("product") String product,
      @JsonProperty("version") String version) {
    this.product = product;
    this.version = version;
  }

  /**
   * Exists only for frameworks that need a no-argument constructor; product and version stay null,
   * so toString gives "null-null".
   */
  ProductVersion() {
    // This leaves the object in an invalid state.
    this.product = null;
    this.version = null;
  }

  /**
   * hashCode and equals are final so subclasses such as ProductVersionDetails compare by product
   * and version only, ignoring display fields.
   */
  @Override
  public final int hashCode() {
    return Objects.hashCode(product, version);
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof ProductVersion)) {
      return false;
    }
    ProductVersion other = (ProductVersion) obj;
    return Objects.equal(product, other.product)
        && Objects.equal(version, other.version);
  }

  @Override
  public final String toString() {
    return (product + "-" + version);
  }

  /**
   * Convert a map of {product, version} pairs to a set of {@link ProductVersion}
   * instances.
   */
  public static Set<ProductVersion> toProductVersions(Map<String, String> parcels) {
    Set<ProductVersion> pvs = Sets.newHashSet();
    for (Map.Entry<String, String> e : parcels.entrySet()) {
      pvs.add(new ProductVersion(e.getKey(), e.getValue()));
    }
    return pvs;
  }

  /**
   * Convert a set of {@link DbRelease} instances into a set of {@link ProductVersion}
   * instances.
   */
  public static Set<ProductVersion> toProductVersions(Set<DbRelease> parcels) {
    Set<ProductVersion> pvs = Sets.newHashSet();
    for (DbRelease r : parcels) {
      pvs.add(new ProductVersion(r.getProduct(), r.getVersion()));
    }
    return pvs;
  }

  /**
   * Orders ascending by product, then by version as plain strings; it throws on null fields, which
   * the no-argument constructor leaves behind.
   */
  @Override
  public int compareTo(ProductVersion o) {
    return ComparisonChain.start()
        .compare(this.product, o.product)
        .compare(this.version, o.version)
        .result();
  }
}
