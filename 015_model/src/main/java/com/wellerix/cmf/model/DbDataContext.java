/*
 * Describes a data context: a named set of base services that compute clusters are built from,
 * plus the compute clusters themselves. Names are checked by a static regular expression before
 * use, and the factory method fills in both timestamps. The link between a context and its compute
 * clusters runs both ways, and addComputeCluster and removeComputeCluster keep the cluster's back
 * reference in step with the set. Equality and hashing use only the name.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;

/**
 * A data context: the services of base clusters whose data compute clusters made from it read.
 */
public class DbDataContext implements DbBase {
  /** Single spaces may stand between the other characters, never at the end. */
  private static final Pattern VALID_NAME =
      Pattern.compile("[_A-Za-z](?:[-_A-Za-z0-9]| (?=[-_A-Za-z0-9])){0,63}");

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String displayName;
  private String nameservice;
  private Instant createdInstant;
  private Instant lastModifiedInstant;
  /**
   * Written to JSON as references, not as whole services; the set starts empty, never null.
   */
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbService> baseServices = Sets.newHashSet();
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbCluster> computeClusters = Sets.newHashSet();

  public DbDataContext() {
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The display name, or the name when none is set.
   */
  public String getDisplayName() {
    // Only null falls back to the name: an empty display name is returned as it is.
    return displayName == null ? name : displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getNameservice() {
    return nameservice;
  }

  public void setNameservice(String nameservice) {
    this.nameservice = nameservice;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  public Instant getLastModifiedInstant() {
    return lastModifiedInstant;
  }

  public void setLastModifiedInstant(Instant lastModifiedInstant) {
    this.lastModifiedInstant = lastModifiedInstant;
  }

  public Set<DbService> getBaseServices() {
    return baseServices;
  }

  /**
   * Keeps the given set itself, unlike the factory method, which copies it.
   */
  public void setBaseServices(Set<DbService> baseServices) {
    this.baseServices = baseServices;
  }

  public Set<DbCluster> getComputeClusters() {
    return computeClusters;
  }

  public void setComputeClusters(Set<DbCluster> computeClusters) {
    this.computeClusters = computeClusters;
  }

  /**
   * A data context name is 1 to 64 characters long, starts with a letter or an underscore and
   * holds letters, digits, dashes, underscores and single spaces between them; throws
   * IllegalArgumentException otherwise.
   */
  public static void validateDataContextName(String what, String name) {
    // A null name throws IllegalArgumentException rather than NullPointerException. Examples: "a
    // b" passes; "a  b" fails because each space must be followed by a non-space character; "a "
    // fails for the same reason; "1a" fails on the first character; 65 characters fail because the
    // pattern allows one character plus at most 63 more.
    if (name == null || !VALID_NAME.matcher(name).matches()) {
      throw new IllegalArgumentException(String.format("Invalid %s name: '%s'. Valid identifiers "
          + "are 1 to 64 characters long, start with a letter (or the underscore symbol), and can "
          + "contain alphanumeric chars, dashes, space or underscores.", what, name));
    }
  }

  /**
   * Does not validate the name; callers run validateDataContextName themselves.
   */
  public static DbDataContext createDbDataContextFrom(String name, String displayName,
      String nameservice, Set<DbService> baseServices) {
    DbDataContext dc = new DbDataContext();
    dc.setName(name);
    dc.setDisplayName(displayName);
    dc.setNameservice(nameservice);
    // The base services are copied, so later changes to the caller's set do not reach the context;
    // a null set leaves the initial empty set.
    if (baseServices != null) {
      dc.setBaseServices(Sets.newHashSet(baseServices));
    }
    dc.setCreatedInstant(new Instant());
    // The last-modified time is the same Instant as the creation time, so a new context reads as
    // never modified.
    dc.setLastModifiedInstant(dc.getCreatedInstant());
    return dc;
  }

  /**
   * The clusters of the base services.
   */
  @JsonIgnore
  public Set<DbCluster> getBaseClusters() {
    Set<DbCluster> ret = Sets.newHashSet();
    for (DbService s : baseServices) {
      // Services with no cluster are skipped, and services that share a cluster add it only once.
      if (s.getCluster() != null) {
        ret.add(s.getCluster());
      }
    }
    return ret;
  }

  /**
   * A data context is remote when its base services stand in a proxy cluster, the local stand-in
   * of a cluster that another manager runs.
   */
  @JsonIgnore
  public boolean isRemote() {
    // An empty set of base services, or one whose services have no clusters, yields false.
    for (DbCluster c : getBaseClusters()) {
      if (c.isProxy()) {
        return true;
      }
    }
    return false;
  }

  public boolean removeComputeCluster(DbCluster cluster) {
    // The back reference is cleared only when the cluster was in this context's set, so a cluster
    // that belongs to another context keeps its link.
    if (computeClusters.remove(cluster)) {
      cluster.setFromDataContext(null);
      return true;
    }
    return false;
  }

  public boolean addComputeCluster(DbCluster cluster) {
    // The back reference is set even when the cluster is already in the set and add returns false.
    // The cluster is not removed from any other context's set.
    cluster.setFromDataContext(this);
    return computeClusters.add(cluster);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("displayName", displayName)
        .add("nameservice", nameservice)
        .add("createdInstant", createdInstant)
        .add("lastModifiedInstant", lastModifiedInstant)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbDataContext)) {
      return false;
    }
    DbDataContext other = (DbDataContext) obj;
    return Objects.equal(name, other.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
