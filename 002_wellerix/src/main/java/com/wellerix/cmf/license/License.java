package com.wellerix.cmf.license;

import com.wellerix.cmf.ProductState;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A licence of the product, as read from a signed licence document (see
 * {@code com.wellerix.cmf.crypto.LicenseLoaderHelper}) or made for the trial.
 * <p>
 * A licence is in effect from its start date up to and including its expiration date; after the
 * expiration date a grace period runs up to and including the deactivation date. An expiration
 * at the epoch (written as 0 in the document) marks a licence that has been deactivated.
 */
public class License {
  private final int version;
  private final String name;
  private final UUID uuid;
  private final DateTime startDate;
  private final DateTime expirationDate;
  private final DateTime deactivationDate;
  private final Set<String> features;

  protected License() {
    this(0, null, null, null, null, null, null);
  }

  public License(int version, String name, UUID uuid, DateTime startDate,
      DateTime expirationDate, DateTime deactivationDate, Set<String> features) {
    this.version = version;
    this.name = name;
    this.uuid = uuid;
    this.startDate = startDate;
    this.expirationDate = expirationDate;
    this.deactivationDate = deactivationDate;
    this.features = features == null ? ImmutableSet.<String>of() : ImmutableSet.copyOf(features);
  }

  /** The version of the licence format. */
  public int getVersion() {
    return version;
  }

  /** The licence owner. */
  public String getName() {
    return name;
  }

  public UUID getUUID() {
    return uuid;
  }

  /** First day the licence is in effect, or null if it is in effect from the start. */
  public DateTime getStartDate() {
    return startDate;
  }

  /** Last day the licence is in effect, or null if it does not expire. */
  public DateTime getExpirationDate() {
    return expirationDate;
  }

  /** Last day of the grace period after the expiration, or null if there is none. */
  public DateTime getDeactivationDate() {
    return deactivationDate;
  }

  /** The names of the features the licence lists. */
  public Set<String> getFeatures() {
    return features;
  }

  /** Whether the licence lists the feature. */
  public boolean hasFeature(ProductState.Feature feature) {
    Set<String> listed = getFeatures();
    return listed != null && listed.contains(feature.name());
  }
}
