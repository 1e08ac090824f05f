package com.wellerix.parcel.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.parcel.ParcelDependencyManager;
import com.wellerix.parcel.ParcelRelationsException;
import com.wellerix.parcel.ParcelRelationsException.Violation;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableRangeSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Parcel dependency manager. This
 * class performs two main functions:
 *
 * <ol>
 *   <li>Reads parcel relations from the release metadata, falling back to
 *       hardcoded relations for known problematic parcels</li>
 *   <li>Given a set of parcels to be activated, will determine if any
 *       dependencies exist that need to be resolved, and provide suggestions
 *       for resolving them</li>
 * </ol>
 *
 * <p>The cluster <code>releases</code> collection represents all parcels
 * that have been activated on the cluster</p>
 *
 * <p>The <code>activating</code> collection represents parcels that
 * are in the process of being activated</p>
 */
@Component
public class ParcelDependencyManagerImpl implements ParcelDependencyManager {
  private static final Logger LOG =
      LoggerFactory.getLogger(ParcelDependencyManagerImpl.class);

  private static final Splitter COMMA_SPLITTER = Splitter.on(',').trimResults();
  /**
   * Group 1 is the product name, group 2 the optional parenthesised clause, group 3 the operator
   * and group 4 the version; the group constants below must stay in step with this pattern.
   */
  private static final Pattern RELATION_SYNTAX =
      Pattern.compile("(\\w+)\\s*(\\(\\s*(<<|<=|=|!=|>=|>>)\\s*([\\w.-]+)\\))?");
  public static final Pattern VERSION_BUILD =
      Pattern.compile("([\\w.-]+?)(-[\\w.]+)?");
  private static final int PRODUCT_GROUP = 1;
  private static final int VERSION_DEF_GROUP = 2;
  private static final int OPERATOR_GROUP = 3;
  private static final int VERSION_GROUP = 4;

  /**
   * Enum that represents a version range operation. This class operates on
   * VersionString objects and is meant to convert an operator and version string
   * into the appropriate Range instance.
   */
  @VisibleForTesting
  static enum Operator {
    GREATER_THAN(">>"),
    GREATER_THAN_OR_EQUALS(">="),
    EQUALS("="),
    NOT_EQUALS("!="),
    LESS_THAN_OR_EQUALS("<="),
    LESS_THAN("<<");

    private final String symbol;
    private static final Map<String, Operator> TRANSLATION;

    static {
      ImmutableMap.Builder<String, Operator> builder = ImmutableMap.builder();
      for (Operator op : Operator.values()) {
        builder.put(op.symbol, op);
      }
      TRANSLATION = builder.build();
    }

    Operator(String symbol) {
      this.symbol = symbol;
    }

    /**
     * Get an Operator instance from its text equivalent
     * @param op The text representation of the op (&lt;&lt;, &lt;=, = etc.)
     * @return The operator
     */
    public static Operator getOperator(String op) {
      return TRANSLATION.get(op);
    }

    /**
     * Get an appropriate RangeSet for the operator instance.
     * @param version The version string used by the operator
     * @return The appropriate VersionString/Range for the operator/version pair
     */
    public RangeSet<VersionString> getRanges(VersionString version) {
      switch (this) {
        case GREATER_THAN:
          return ImmutableRangeSet.of(Range.greaterThan(version));
        case GREATER_THAN_OR_EQUALS:
          return ImmutableRangeSet.of(Range.atLeast(version));
        case EQUALS:
          return ImmutableRangeSet.of(Range.singleton(version));
        case NOT_EQUALS:
          // NOT_EQUALS yields two ranges, (-inf, v) and (v, +inf), which is the only two-range
          // shape the ProductVersionRange constructor accepts.
          return ImmutableRangeSet.of(Range.singleton(version)).complement();
        case LESS_THAN_OR_EQUALS:
          return ImmutableRangeSet.of(Range.atMost(version));
        case LESS_THAN:
          return ImmutableRangeSet.of(Range.lessThan(version));
        default:
          throw new IllegalArgumentException("Unknown operator!");
      }
    }
  }

  /**
   * Class for tracking a product and a valid version range(s) for that product.
   */
  public static class ProductVersionRange {
    private final String product;
    private final RangeSet<VersionString> versionRanges;

    private ProductVersionRange(String product, RangeSet<VersionString> versionRanges) {
      Preconditions.checkNotNull(product);
      Preconditions.checkNotNull(versionRanges);

      // Every RangeSet built by Operator.getRanges or by of(product, Range) passes this check; a
      // union of two unrelated ranges is rejected with IllegalArgumentException.
      Set<Range<VersionString>> ranges = versionRanges.asRanges();

      // Either a single range, or the complement of a single version:
      // (-inf, a) and (a, inf)
      Preconditions.checkArgument(
          ranges.size() == 1 ||
              (ranges.size() == 2 &&
                  !Iterables.get(ranges, 0).hasLowerBound() &&
                  Iterables.get(ranges, 0).hasUpperBound() &&
                  Iterables.get(ranges, 1).hasLowerBound() &&
                  !Iterables.get(ranges, 1).hasUpperBound() &&
                  Objects.equal(Iterables.get(ranges, 0).upperEndpoint(),
                      Iterables.get(ranges, 1).lowerEndpoint())));

      this.product = product;
      this.versionRanges = versionRanges;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ProductVersionRange)) {
        return false;
      }

      ProductVersionRange other = (ProductVersionRange) o;
      return Objects.equal(product, other.product)
          && Objects.equal(versionRanges, other.versionRanges);
    }

    /**
     * Determines if a release matches this product version range. This
     * method strips any build suffix from the version before comparing.
     * @param release The release to check against
     * @return true if it matches, false otherwise.
     */
    public boolean matchesRelease(DbRelease release) {
      VersionString version = VersionString.of(release.getVersion());
      Matcher matcher = VERSION_BUILD.matcher(version.toString());
      // Without a match the full version string is compared unchanged.
      if (matcher.matches()) {
        // Group 1 is reluctant and the build group is optional, so the suffix from the first
        // hyphen on is removed before the range check: "0.4.15-1.gplextras.p0.15" is compared as
        // "0.4.15".
        version = VersionString.of(matcher.group(1));
      }

      return product.equals(release.getProduct())
          && versionRanges.contains(version);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(product, versionRanges);
    }

    @Override
    public String toString() {
      // The result is an I18n message key with the product and endpoint versions as its arguments,
      // not the raw key text.
      StringBuilder sb = new StringBuilder("message.parcel.relation.release");
      boolean notEqualTo = false;

      Range<VersionString> span = versionRanges.span();
      // A span covering everything is either a plain Range.all(), which prints just the product
      // name, or the two-range "not equal" shape, which spans all as well.
      if (span.equals(Range.all())) {
        if (versionRanges.asRanges().size() == 1) {
          return product;
        }
        notEqualTo = true;
      }

      List<String> rangeI18nArgs = Lists.newArrayList();
      rangeI18nArgs.add(product);

      if (notEqualTo) {
        sb.append(".notEqualTo");
        // In the "not equal" shape the first range's upper endpoint is the excluded version.
        rangeI18nArgs.add(Iterables.get(versionRanges.asRanges(), 0)
            .upperEndpoint().toString());
      } else if (span.hasLowerBound() && span.hasUpperBound()
          && span.lowerEndpoint().equals(span.upperEndpoint())) {
        rangeI18nArgs.add(span.lowerEndpoint().toString());
      } else {
        if (span.hasLowerBound()) {
          sb.append(span.lowerBoundType() == BoundType.CLOSED ?
              ".atLeast" :
              ".greaterThan");
          rangeI18nArgs.add(span.lowerEndpoint().toString());
        }
        if (span.hasUpperBound()) {
          sb.append(span.upperBoundType() == BoundType.CLOSED ?
              ".atMost" :
              ".lessThan");
          rangeI18nArgs.add(span.upperEndpoint().toString());
        }
      }
      return I18n.t(sb.toString(), rangeI18nArgs.toArray());
    }

    /**
     * Given a string of the form "A (<< 1.2), B (>= 1.2)" etc., parse out
     * into individual ProductVersionRange instances
     * @param relationsDef The relation definition
     * @return A list of appropriate product version range instances
     */
    public static List<ProductVersionRange> parse(String relationsDef) {
      List<ProductVersionRange> dependencies = Lists.newArrayList();
      // An empty definition splits into one empty token, which does not match the pattern, so it
      // also yields an empty list.
      for (String dep : COMMA_SPLITTER.split(relationsDef)) {
        Matcher matcher = RELATION_SYNTAX.matcher(dep);
        // One malformed entry discards the whole definition and returns an empty list, so a bad
        // relation string gives no relations at all rather than a partial set.
        if (!matcher.matches()) {
          LOG.error("Unable to parse relations {}", relationsDef);
          return ImmutableList.of();
        } else if (matcher.group(VERSION_DEF_GROUP) == null) {
          dependencies.add(
              of(matcher.group(PRODUCT_GROUP), Range.<VersionString>all()));
        } else {
          dependencies.add(of(matcher.group(PRODUCT_GROUP),
              Operator.getOperator(matcher.group(OPERATOR_GROUP))
                  .getRanges(VersionString.of(matcher.group(VERSION_GROUP)))));
        }
      }

      return dependencies;
    }

    /**
     * Create a new product version range instance with a single range.
     */
    public static ProductVersionRange of(String product,
        Range<VersionString> versionRange) {
      return of(product, ImmutableRangeSet.of(versionRange));
    }

    /**
     * Create a new product version range instance with a range set.
     */
    public static ProductVersionRange of(String product,
        RangeSet<VersionString> versionRanges) {
      return new ProductVersionRange(product, versionRanges);
    }
  }

  private static final ProductVersionRange CDH_5_AND_GREATER =
      ProductVersionRange.of("CDH", Range.atLeast(VersionString.of("5.0")));
  private static final ProductVersionRange IMPALA_1_0_1 =
      ProductVersionRange.of("IMPALA", Range
          .closedOpen(VersionString.of("1.0.1"), VersionString.of("1.1")));
  private static final ProductVersionRange IMPALA_1_1 =
      ProductVersionRange.of("IMPALA", Range
          .closedOpen(VersionString.of("1.1"), VersionString.of("1.1.1")));
  private static final ProductVersionRange IMPALA_1_1_1 =
      ProductVersionRange.of("IMPALA", Range
          .closedOpen(VersionString.of("1.1.1"), VersionString.of("1.1.2")));
  private static final ProductVersionRange IMPALA_LESS_THAN_1_2 =
      ProductVersionRange.of("IMPALA",
          Range.lessThan(VersionString.of("1.2")));

  private static final ProductVersionRange SOLR_LESS_THAN_1_1 =
      ProductVersionRange.of("SOLR",
          Range.lessThan(VersionString.of("1.1")));

  // Used when a release defines no depends relations of its own
  private static final Multimap<ProductVersionRange, ProductVersionRange>
      HARDCODED_DEPENDS = ImmutableMultimap.of(
          IMPALA_LESS_THAN_1_2, ProductVersionRange.of("CDH",
              Range.closedOpen(VersionString.of("4.2"), VersionString.of("5.0"))),
          SOLR_LESS_THAN_1_1, ProductVersionRange.of("CDH",
              Range.closedOpen(VersionString.of("4.3"), VersionString.of("5.0")))
          );

  // Used when a release defines no replaces relations of its own
  private static final Multimap<ProductVersionRange, ProductVersionRange>
      HARDCODED_REPLACES = ImmutableMultimap.of(
          CDH_5_AND_GREATER, ProductVersionRange.of("IMPALA", Range.<VersionString>all()),
          CDH_5_AND_GREATER, ProductVersionRange.of("SOLR", Range.<VersionString>all())
      );

  private static final String HADOOP_LZO_0_4_15_p15 =
      "0.4.15-1.gplextras.p0.15";
  private static final String HADOOP_LZO_0_4_15_p22 =
      "0.4.15-1.gplextras.p0.22";
  private static final String HADOOP_LZO_0_4_15_p24 =
      "0.4.15-1.gplextras.p0.24";

  // Used when a release defines no conflicts relations of its own
  private static final Multimap<ProductVersionRange, ProductVersionRange>
    HARDCODED_CONFLICTS;

  static {
    ImmutableMultimap.Builder<
        ProductVersionRange,
        ProductVersionRange> builder = ImmutableMultimap.builder();
    // Each pair of entries covers everything except one exact build, so the Impala version
    // conflicts with every HADOOP_LZO build but that one.
    builder.put(IMPALA_1_0_1,
        ProductVersionRange.of("HADOOP_LZO",
            Range.greaterThan(VersionString.of(HADOOP_LZO_0_4_15_p15))));
    builder.put(IMPALA_1_0_1,
        ProductVersionRange.of("HADOOP_LZO",
            Range.lessThan(VersionString.of(HADOOP_LZO_0_4_15_p15))));
    builder.put(IMPALA_1_1,
        ProductVersionRange.of("HADOOP_LZO",
            Range.greaterThan(VersionString.of(HADOOP_LZO_0_4_15_p22))));
    builder.put(IMPALA_1_1,
        ProductVersionRange.of("HADOOP_LZO",
            Range.lessThan(VersionString.of(HADOOP_LZO_0_4_15_p22))));
    builder.put(IMPALA_1_1_1,
        ProductVersionRange.of("HADOOP_LZO",
            Range.greaterThan(VersionString.of(HADOOP_LZO_0_4_15_p24))));
    builder.put(IMPALA_1_1_1,
        ProductVersionRange.of("HADOOP_LZO",
            Range.lessThan(VersionString.of(HADOOP_LZO_0_4_15_p24))));
    HARDCODED_CONFLICTS = builder.build();
  }


  private List<ProductVersionRange> getDepends(DbRelease release) {
    return release.getDepends() == null ?
        getHardcodedRelations(release, HARDCODED_DEPENDS) :
        ProductVersionRange.parse(release.getDepends());
  }

  private List<ProductVersionRange> getReplaces(DbRelease release) {
    return release.getReplaces() == null ?
        getHardcodedRelations(release, HARDCODED_REPLACES) :
        ProductVersionRange.parse(release.getReplaces());
  }

  private List<ProductVersionRange> getConflicts(DbRelease release) {
    return release.getConflicts() == null ?
        getHardcodedRelations(release, HARDCODED_CONFLICTS) :
        ProductVersionRange.parse(release.getConflicts());
  }

  private List<ProductVersionRange> getHardcodedRelations(DbRelease release,
      Multimap<ProductVersionRange, ProductVersionRange> relations) {
    for (ProductVersionRange pvr : relations.keySet()) {
      // Hardcoded keys are compared after the build suffix has been stripped from the release
      // version.
      if(pvr.matchesRelease(release)) {
        return ImmutableList.copyOf(relations.get(pvr));
      }
    }
    return ImmutableList.of();
  }

  /**
   * Who do we replace?
   */
  @Override
  public List<DbRelease> getObsoletedReleases(DbCluster cluster,
      DbRelease obsoletingRelease) {
    List<DbRelease> obsoletedReleases = Lists.newArrayList();

    /*
     * First, an activated release of the same product is obsoleted; only the
     * first one found is taken.
     */
    for (DbRelease r : cluster.getActivatedReleases()) {
      if (r.getProduct().equals(obsoletingRelease.getProduct())) {
        obsoletedReleases.add(r);
        break;
      }
    }

    /*
     * Second, if any parcels are explicitly said to be obsoleted.
     */
    for (ProductVersionRange pvr : getReplaces(obsoletingRelease)) {
      // A release found by both steps is added twice, because the result is a list.
      for (DbRelease r : cluster.getActivatedReleases()) {
        if (pvr.matchesRelease(r)) {
          obsoletedReleases.add(r);
        }
      }
    }

    return obsoletedReleases;
  }

  @Override
  public void validateDependenciesForActivation(DbCluster cluster,
      DbRelease activating) throws ParcelRelationsException {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkNotNull(activating);

    // The release being activated is checked together with everything already activated, and it is
    // also passed as required, so resolution may not choose to deactivate it.
    Set<DbRelease> activatingSet = Sets.newHashSet(activating);
    validateDependencies(cluster, Sets.union(cluster.getActivatedReleases(),
        activatingSet), activatingSet);
  }

  /**
   * Given a set of releases, validate that their relations are satisfied.
   */
  @Override
  public void validateDependencies(@Nullable DbCluster cluster,
      Set<DbRelease> releases) throws ParcelRelationsException {
    // An empty required set means violation resolution has no release it must keep.
    validateDependencies(cluster, releases, Sets.<DbRelease>newHashSet());
  }

  @Override
  public List<Violation> checkRelations(DbRelease relationsOwner,
      Set<DbRelease> releases) {
    List<Violation> violations = Lists.newArrayList();
    violations.addAll(checkDependencies(relationsOwner, releases));
    violations.addAll(checkExplicitConflicts(relationsOwner, releases));
    violations.addAll(checkReplaceConflicts(relationsOwner, releases));
    return violations;
  }

  /**
   * Check relations of all the specified releases, throw an exception
   * if any are not satisfied by the release set.
   */
  private void validateDependencies(@Nullable DbCluster cluster,
      Set<DbRelease> releases, Set<DbRelease> required) throws ParcelRelationsException {
    List<Violation> violations = Lists.newArrayList();

    // Check relations of every release
    for (DbRelease release : releases) {
      // Each release is checked against the full set, including itself; the checks below skip
      // self-matches by equals.
      violations.addAll(checkRelations(release, releases));
    }

    if (!violations.isEmpty()) {
      // Without a cluster, no resolution is attempted and the exception carries only the
      // violations.
      if (cluster == null) {
        throw new ParcelRelationsException(violations);
      } else {
        Set<DbRelease> toActivate = Sets.newHashSet();
        Set<DbRelease> toDeactivate = Sets.newHashSet();
        boolean resolvable = true;

        for (Violation violation : violations) {
          // If we could not resolve a violation, consider the whole set unresolvable
          if (!violation.resolve(cluster, toActivate, toDeactivate, required, this)) {
            resolvable = false;
            toActivate.clear();
            toDeactivate.clear();
            break;
          }
        }

        throw new ParcelRelationsException(violations, resolvable, toDeactivate, toActivate);
      }
    }
  }

  /**
   * Check that the dependencies of the specified release are satisfied by
   * the given group of releases.
   */
  private List<Violation> checkDependencies(DbRelease release,
      Set<DbRelease> candidates) {
    List<Violation> violations = Lists.newArrayList();
    for (ProductVersionRange pvr : getDepends(release)) {
      boolean dependencySatisfied = false;
      for (DbRelease r : candidates) {
        // A release never satisfies its own dependency, even when its product and version fall
        // inside the range.
        if (!release.equals(r) && pvr.matchesRelease(r)) {
          dependencySatisfied = true;
          break;
        }
      }

      // Every unmatched dependency gives its own violation, so a release can report several.
      if (!dependencySatisfied) {
        violations.add(Violation.depends(release, pvr));
      }
    }
    return violations;
  }

  private List<Violation> checkExplicitConflicts(DbRelease release,
      Set<DbRelease> others) {
    return validateConflict(release, others, conflicts,
        RelationType.CONFLICTS);
  }

  private List<Violation> checkReplaceConflicts(DbRelease release,
      Set<DbRelease> others) {
    return validateConflict(release, others, replaces,
        RelationType.REPLACES);
  }

  private List<Violation> validateConflict(DbRelease release, Set<DbRelease>
      others, Function<DbRelease, List<ProductVersionRange>> relation,
      RelationType relationType) {
    List<Violation> violations = Lists.newArrayList();
    for (ProductVersionRange pvr : relation.apply(release)) {
      for (DbRelease r : others) {
        // Each matching release gives its own violation, so one relation can report several
        // conflicts.
        if (!release.equals(r) && pvr.matchesRelease(r)) {
          violations.add(Violation.of(relationType, release, pvr, r));
        }
      }
    }

    return violations;
  }

  /**
   * These functions let validateConflict share one loop for conflicts and replaces; they are
   * instance fields so they can call the non-static getters.
   */
  private Function<DbRelease, List<ProductVersionRange>> conflicts =
      new Function<DbRelease, List<ProductVersionRange>> () {
    @Override
    public List<ProductVersionRange> apply(DbRelease release) {
      return getConflicts(release);
    }
  };

  private Function<DbRelease, List<ProductVersionRange>> replaces =
      new Function<DbRelease, List<ProductVersionRange>> () {
    @Override
    public List<ProductVersionRange> apply(DbRelease release) {
      return getReplaces(release);
    }
  };

}
