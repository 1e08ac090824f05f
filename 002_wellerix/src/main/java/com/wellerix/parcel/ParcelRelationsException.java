package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.components.ParcelDependencyManagerImpl;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Exception that is thrown when a parcel version is requested that violates
 * dependencies, conflicts or has a replace conflict.
 * 
 * The exception provides several relation violations in a list.
 *
 * {@link Violation} describes the different types of relation violations.
 */
public class ParcelRelationsException extends ParcelException {
  /**
   * A parcel relations relation violation.
   *
   */
  public static class Violation {
    private final ParcelDependencyManager.RelationType type;
    private final DbRelease relationOwner;
    private final ParcelDependencyManagerImpl.ProductVersionRange relation;
    @Nullable private final DbRelease offender;

    private Violation(ParcelDependencyManager.RelationType type,
        DbRelease relationOwner, ParcelDependencyManagerImpl.ProductVersionRange relation,
        DbRelease offender) {
      // Type, owner and relation are required; offender is null only for DEPENDS, as enforced by
      // the factories.
      this.type = Preconditions.checkNotNull(type);
      this.relationOwner = Preconditions.checkNotNull(relationOwner);
      this.relation = Preconditions.checkNotNull(relation);
      this.offender = offender;
    }

    public ParcelDependencyManager.RelationType getType() {
      return type;
    }

    public DbRelease getRelationOwner() {
      return relationOwner;
    }

    public ParcelDependencyManagerImpl.ProductVersionRange getRelation() {
      return relation;
    }

    public DbRelease getOffender() {
      return offender;
    }

    /**
     * CONFLICTS and REPLACES messages read the offender, which the factories guarantee to be
     * non-null.
     */
    public MessageWithArgs getMessage() {
      switch (getType()) {
      case DEPENDS:
        return MessageWithArgs.of(
            "message.parcel.relation.dependencyNotSatisfied",
            new String[] { getRelationOwner().getProduct(),
                getRelationOwner().getVersion(), getRelation().toString() });
      case CONFLICTS:
        return MessageWithArgs.of(
            "message.parcel.relation.explicitConflict",
            new String[] { getRelationOwner().getProduct(),
                getRelationOwner().getVersion(),
                getOffender().getProduct(), getOffender().getVersion() });
      case REPLACES:
        return MessageWithArgs.of(
            "message.parcel.relation.replaceConflict",
            new String[] { getRelationOwner().getProduct(),
                getRelationOwner().getVersion(),
                getOffender().getProduct(), getOffender().getVersion() });
      default:
        throw new IllegalStateException();
      }
    }

    public static final Violation depends(DbRelease owner,
        ParcelDependencyManagerImpl.ProductVersionRange relation) {
      return new Violation(ParcelDependencyManager.RelationType.DEPENDS, owner, relation, null);
    }

    public static final Violation conflicts(DbRelease owner,
        ParcelDependencyManagerImpl.ProductVersionRange relation,
        DbRelease offender) {
      Preconditions.checkNotNull(offender);
      return new Violation(ParcelDependencyManager.RelationType.CONFLICTS, owner, relation, offender);
    }

    public static final Violation replaces(DbRelease owner,
        ParcelDependencyManagerImpl.ProductVersionRange relation,
        DbRelease offender) {
      Preconditions.checkNotNull(offender);
      return new Violation(ParcelDependencyManager.RelationType.REPLACES, owner, relation, offender);
    }

    public static final Violation of(ParcelDependencyManager.RelationType type, DbRelease owner,
        ParcelDependencyManagerImpl.ProductVersionRange relation, DbRelease offender) {
      switch (type) {
      case DEPENDS:
        return depends(owner, relation);
      case CONFLICTS:
        return conflicts(owner, relation, offender);
      case REPLACES:
        return replaces(owner, relation, offender);
      default:
        throw new IllegalArgumentException();
      }
    }

    /**
     * Attempts to resolve this violation by activating and/or deactivating
     * parcels.
     * 
     * @param cluster The cluster for which parcels are being activated
     *          currently.
     * @param toActivate The set of parcels to be actived.
     * @param toDeactivate The set of parcels to be deactivated.
     * @param required The set of required parcels (has duplicates from above
     *          two).
     * @return true If the resolution of this conflict is possible. False
     *         otherwise.
     */
    public boolean resolve(DbCluster cluster, Set<DbRelease> toActivate,
        Set<DbRelease> toDeactivate, Set<DbRelease> required,
        ParcelDependencyManager pdm) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(toActivate);
      Preconditions.checkNotNull(toDeactivate);
      Preconditions.checkNotNull(required);
      Preconditions.checkNotNull(pdm);

      // If the owner is already being deactivated its relations no longer matter.
      if (toDeactivate.contains(relationOwner)) {
        return true;
      }

      switch (type) {
      case DEPENDS:
        // First check if the parcels that we are going to activate already
        // contain a parcel that satisfies our requirement.
        for (DbRelease release : toActivate) {
          // A release already queued for activation satisfies the dependency without further
          // changes.
          if (relation.matchesRelease(release)) {
            return true;
          }
        }

        // Let's see if we can activate a matching parcel
        for (DbRelease release : cluster.getManagedReleases()) {
          // TODO we should be smarter here -- choose the 'latest'
          // matching relation.
          if (relation.matchesRelease(release)
              && allowedBy(release, required, pdm)
              && !toDeactivate.contains(release)) {
            // The first matching managed release is taken, not necessarily the newest.
            activate(cluster, toActivate, toDeactivate, required, release);
            return true;
          }
        }

        // Last option: deactivate. We should only do this if our parcel isn't
        // going to be activated.
        if (!required.contains(relationOwner)) {
          deactivate(cluster, toActivate, toDeactivate, required, pdm, relationOwner);
          return true;
        }

        return false;
      case CONFLICTS:
        boolean offenderRequired = required.contains(offender);
        boolean ownerRequired = required.contains(relationOwner);

        // Both sides required means the conflict cannot be resolved by changing either.
        if (offenderRequired && ownerRequired) {
          return false;
        }

        // The side that is not required is deactivated; when neither is required the offender
        // goes.
        if (offenderRequired) {
          deactivate(cluster, toActivate, toDeactivate, required, pdm, relationOwner);
        } else {
          deactivate(cluster, toActivate, toDeactivate, required, pdm, offender);
        }

        return true;
      case REPLACES:
        // The owner replaces the offender only if the offender is not required.
        if (!required.contains(offender)) {
          toDeactivate.add(offender);
          activate(cluster, toActivate, toDeactivate, required, relationOwner);
          return true;
        }

        return false;
      default:
        throw new RuntimeException();
      }
    }

    private Set<DbRelease> filterByProduct(Set<DbRelease> releases,
        final String product) {
      // Returns a live filtered view of the given set, not a copy.
      return Sets.filter(releases, new Predicate<DbRelease>() {
        @Override
        public boolean apply(DbRelease input) {
          return input.getProduct().equals(product);
        }
      });
    }

    private boolean allowedBy(DbRelease release, Set<DbRelease> required,
        ParcelDependencyManager pdm) {
      for (DbRelease r : required) {
        // Any required release of the same product blocks this one, regardless of version.
        if (r.getProduct().equals(release.getProduct())) {
          // Can't activate another version of the same product
          return false;
        }
      }

      return pdm.checkRelations(release, required).isEmpty();
    }

    private void activate(DbCluster cluster, Set<DbRelease> toActivate,
        Set<DbRelease> toDeactivate, Set<DbRelease> required, DbRelease release) {
      // Adding to required makes this release fixed for later resolution steps.
      if (!cluster.getActivatedReleases().contains(release)) {
        toActivate.add(release);
      }
      required.add(release);

      // Post-condition: Deactivate all activated parcels with the same product.
      for (DbRelease activated : cluster.getActivatedReleases()) {
        if (activated.getProduct().equals(release.getProduct())
            && !Objects.equals(activated, release)) {
          toDeactivate.add(activated);
        }
      }
    }

    private void deactivate(DbCluster cluster, Set<DbRelease> toActivate,
        Set<DbRelease> toDeactivate, Set<DbRelease> required, ParcelDependencyManager pdm, DbRelease release) {
      toDeactivate.add(release);

      // Put a parcel deactivated in place (if it's legal to install).
      // We pick the latest falling within the same product.
      DbRelease replaceWith = null;
      // Candidates are other managed versions of the same product that pass dependency validation
      // together with required and toActivate; the highest version wins.
      for (DbRelease candidate : filterByProduct(cluster.getManagedReleases(), release.getProduct())) {
        if (Objects.equals(candidate, release)) {
          // can't replace with the same version of the product
          continue;
        }
        try {
          Set<DbRelease> union =
              ImmutableSet.<DbRelease> builder().addAll(required)
                  .addAll(toActivate).add(candidate).build();
          pdm.validateDependencies(cluster, union);
        } catch (ParcelRelationsException e) {
          continue;
        }
        if (replaceWith == null) {
          replaceWith = candidate;
          continue;
        }
        if (VersionString.of(replaceWith.getVersion()).compareTo(
            VersionString.of(candidate.getVersion())) < 0) {
          replaceWith = candidate;
        }
      }

      if (replaceWith != null) {
        activate(cluster, toActivate, toDeactivate, required, replaceWith);
      }
    }
  }

  /**
   * Never empty; the constructor rejects an empty list, so getMessage() can always read the first
   * entry.
   */
  private final List<Violation> violations = Lists.newArrayList();
  private final boolean resolvable;
  private final ImmutableSet<DbRelease> toActivate;
  private final ImmutableSet<DbRelease> toDeactivate;

  public ParcelRelationsException(List<Violation> violations) {
    // Defaults to unresolvable with no proposed activations or deactivations.
    this(violations, false, ImmutableSet.<DbRelease>of(), ImmutableSet.<DbRelease>of());
  }

  public ParcelRelationsException(List<Violation> violations, boolean resolvable,
      Set<DbRelease> toDeactivate, Set<DbRelease> toActivate) {
    super("Parcel relations violated");

    Preconditions.checkNotNull(violations);
    Preconditions.checkArgument(!violations.isEmpty());

    this.violations.addAll(violations);
    this.resolvable = resolvable;
    // Copied into immutable sets so later changes by the caller are not seen.
    this.toDeactivate =
        ImmutableSet.copyOf(Preconditions.checkNotNull(toDeactivate));
    this.toActivate = ImmutableSet.copyOf(Preconditions.checkNotNull(toActivate));
  }

  public List<Violation> getViolations() {
    return violations;
  }

  public boolean isResolvable() {
    return resolvable;
  }

  public Set<DbRelease> getToActivate() {
    return toActivate;
  }

  public Set<DbRelease> getToDeactivate() {
    return toDeactivate;
  }

  @Override
  public String getMessage() {
    // Only the first violation is reported in the message.
    return I18n.t(getViolations().get(0).getMessage());
  }
}
