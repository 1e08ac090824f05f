/*
 * Holds process-wide settings and the release ranges that the rest of the server compares service
 * and parameter versions against. The three mode settings are read once, when the class is first
 * initialized, from system properties named by this class's name, a dot and the field name.
 * Boolean.getBoolean gives true only for the text "true" in any case, and false when the property
 * is absent. The ranges are Guava Range values over Release: most are closed-open between two CDH
 * releases, unbounded below (lessThan) or unbounded above (atLeast). Static fields initialize in
 * text order, so any field another field reads must stay above it.
 */
package com.wellerix.cmf;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Set;

/**
 * Constants shared across the server: the release ranges that services, parameters and
 * evaluators are defined for, and process-wide modes read once at start-up from system
 * properties named after the constant (e.g. -Dcom.wellerix.cmf.Constants.SCM_HA_MODE=true).
 */
public class Constants {
  /**
   * Built at run time from the class name, so it must stay above the property reads; for example
   * the HA flag is read from "com.wellerix.cmf.Constants.SCM_HA_MODE".
   */
  private static final String PROPERTY_PREFIX = Constants.class.getName() + ".";

  /**
   * Whether this server runs as one of several servers sharing the database. Not a
   * compile-time constant and not final, so tests may switch it (see HaModeEnforcer).
   */
  public static boolean SCM_HA_MODE = Boolean.getBoolean(PROPERTY_PREFIX + "SCM_HA_MODE");

  /** Whether the deployment must use FIPS-approved algorithms and key stores only. */
  public static final boolean FIPS_COMPLIANT_MODE =
      Boolean.getBoolean(PROPERTY_PREFIX + "FIPS_COMPLIANT_MODE");

  /** A key store type to use in FIPS mode instead of the default; empty for the default. */
  public static final String ALT_FIPS_KEYSTORE_TYPE =
      System.getProperty(PROPERTY_PREFIX + "ALT_FIPS_KEYSTORE_TYPE", "");

  /** File system schemes that a configured path may carry instead of the default file system. */
  public static final Set<String> ALLOWED_FS_SCHEMES =
      ImmutableSet.of("hdfs", "viewfs", "s3a", "adl", "abfs", "abfss", "wasb", "o3fs", "ofs");

  /** The parameters that a view or alarm tsquery may name, bound from the entity shown. */
  public static final List<String> ALL_TSQUERY_PARAM_NAMES = ImmutableList.of(
      "$HOSTID", "$HOSTNAME", "$SERVICENAME", "$ROLENAME", "$CLUSTERID",
      "$SERVICE_NAME_PATTERN", "$QUEUENAME");

  /** Every release, including the management pseudo-release. */
  public static final Range<Release> SERVICE_ALL_VERSIONS_RANGE = Range.all();
  /**
   * A one-element set holding the range of all releases, for callers that take a set of ranges
   * rather than one range.
   */
  public static final Set<Range<Release>> SERVICE_ALL_VERSIONS_SET =
      ImmutableSet.of(SERVICE_ALL_VERSIONS_RANGE);

  /** The release range of the management services (see {@link CmReleases#MGMT}). */
  public static final Range<Release> SERVICE_VERSION_ENTERPRISE = Range.singleton(CmReleases.MGMT);

  /** CDH 3 update 4 with its own client, known by the pseudo-major version -3. */
  public static final Range<Release> SERVICE_CDH3U4X_VERSION_RANGE =
      Range.closedOpen(CdhReleases.of(-3L), CdhReleases.of(-2L));
  /**
   * Closed-open: contains CDH3_0_0 and everything ordered below CDH4_0_0, but not CDH4_0_0 itself,
   * so neighbouring major ranges meet without overlap.
   */
  public static final Range<Release> SERVICE_CDH3_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH3_0_0, CdhReleases.CDH4_0_0);
  /**
   * Same pattern one major up, from CDH4_0_0 inclusive to CDH5_0_0 exclusive.
   */
  public static final Range<Release> SERVICE_CDH4_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH4_0_0, CdhReleases.CDH5_0_0);
  /**
   * From CDH5_0_0 inclusive to CDH6_0_0 exclusive.
   */
  public static final Range<Release> SERVICE_CDH5_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.CDH6_0_0);
  /**
   * From CDH6_0_0 inclusive to CDH7_0_0 exclusive.
   */
  public static final Range<Release> SERVICE_CDH6_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH7_0_0);
  /**
   * Ends at CdhReleases.of(8L), the same expression as the unreleased version below, so the CDH 7
   * range and the supported range have one shared upper end.
   */
  public static final Range<Release> SERVICE_CDH7_VERSION_RANGE =
      Range.closedOpen(CdhReleases.CDH7_0_0, CdhReleases.of(8L));

  /** The newest CDH release known. */
  public static final Release SERVICE_CDH_LATEST_VERSION = CdhReleases.LATEST_CDH_RELEASE;
  /** The first CDH release not yet made; an open upper end for "until further notice". */
  public static final Release SERVICE_CDH_UNRELEASED_VERSION = CdhReleases.of(8L);

  /** The supported CDH releases; no management pseudo-release. */
  public static final Range<Release> SUPPORTED_CDH_RANGE =
      Range.closedOpen(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE, SERVICE_CDH_UNRELEASED_VERSION);
  /** The releases that monitored services and roles may run. */
  public static final Range<Release> SUPPORTED_RELEASE_RANGE = SUPPORTED_CDH_RANGE;

  /**
   * Same contents as the next list but a separate object; changing one list does not change the
   * other.
   */
  public static final List<Long> SUPPORTED_MAJOR_CDH_VERSIONS = ImmutableList.of(5L, 6L, 7L);
  /**
   * Major versions 5 through 7 only, with no entry for the -3 pseudo-major.
   */
  public static final List<Long> SERVICE_MAJOR_VERSIONS_SINCE_CDH5 = ImmutableList.of(5L, 6L, 7L);
  /**
   * Starts at 3, so the -3 pseudo-major of CDH 3u4x is not in this list even though it stands for
   * a CDH 3 release.
   */
  public static final List<Long> SERVICE_MAJOR_VERSIONS_SINCE_CDH3 =
      ImmutableList.of(3L, 4L, 5L, 6L, 7L);

  /**
   * Same bounds as SERVICE_VERSIONS_SINCE_CDH7 and SERVICE_VERSIONS_SINCE_CDH7_0_0 further down;
   * unbounded above, so it also reaches past the supported range.
   */
  public static final Range<Release> RELEASE_RANGE_SINCE_CDH7_0_0 =
      Range.atLeast(CdhReleases.CDH7_0_0);
  /**
   * Closed-open like all the bounded ranges in this block: contains CDH5_0_0 but not CDH5_2_0.
   */
  public static final Range<Release> SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_2_0 =
      Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.CDH5_2_0);
  public static final Range<Release> SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_7_0 =
      Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.CDH5_7_0);
  public static final Range<Release> SERVICE_VERSIONS_CDH5_0_0_TO_CDH5_8_0 =
      Range.closedOpen(CdhReleases.CDH5_0_0, CdhReleases.CDH5_8_0);
  /**
   * Covers every CDH 5 release from 5.4.0 on, up to but not including CDH6_0_0.
   */
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH5_4_0_TO_CDH6_0_0 =
      Range.closedOpen(CdhReleases.CDH5_4_0, CdhReleases.CDH6_0_0);
  /**
   * Only the releases ordered from CDH6_0_0 up to, but not including, CDH6_1_0.
   */
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH6_0_0_TO_CDH6_1_0 =
      Range.closedOpen(CdhReleases.CDH6_0_0, CdhReleases.CDH6_1_0);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_0 =
      Range.closedOpen(CdhReleases.CDH7_0_0, CdhReleases.CDH7_1_0);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_0_0_TO_CDH7_1_1 =
      Range.closedOpen(CdhReleases.CDH7_0_0, CdhReleases.CDH7_1_1);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_1_0_TO_CDH7_2_0 =
      Range.closedOpen(CdhReleases.CDH7_1_0, CdhReleases.CDH7_2_0);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_1_1_TO_CDH7_2_0 =
      Range.closedOpen(CdhReleases.CDH7_1_1, CdhReleases.CDH7_2_0);
  /**
   * Contains CDH7_1_4 and whatever is ordered between it and CDH7_1_5, but not CDH7_1_5 itself.
   */
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_1_5 =
      Range.closedOpen(CdhReleases.CDH7_1_4, CdhReleases.CDH7_1_5);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_1_4_TO_CDH7_2_0 =
      Range.closedOpen(CdhReleases.CDH7_1_4, CdhReleases.CDH7_2_0);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_1_5_TO_CDH7_2_0 =
      Range.closedOpen(CdhReleases.CDH7_1_5, CdhReleases.CDH7_2_0);
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_1_6_TO_CDH7_2_0 =
      Range.closedOpen(CdhReleases.CDH7_1_6, CdhReleases.CDH7_2_0);
  /**
   * Contains CDH7_2_1 but not CDH7_2_2.
   */
  public static final Range<Release> SERVICE_VERSIONS_FROM_CDH7_2_1_TO_CDH7_2_2 =
      Range.closedOpen(CdhReleases.CDH7_2_1, CdhReleases.CDH7_2_2);
  /**
   * lessThan has no lower bound, so this range holds every release ordered before CDH5_1_0,
   * however old, and excludes CDH5_1_0 itself.
   */
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_1_0 =
      Range.lessThan(CdhReleases.CDH5_1_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_2_0 =
      Range.lessThan(CdhReleases.CDH5_2_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_3_0 =
      Range.lessThan(CdhReleases.CDH5_3_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_5_0 =
      Range.lessThan(CdhReleases.CDH5_5_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_8_0 =
      Range.lessThan(CdhReleases.CDH5_8_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_9_0 =
      Range.lessThan(CdhReleases.CDH5_9_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_10_0 =
      Range.lessThan(CdhReleases.CDH5_10_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH5_13_0 =
      Range.lessThan(CdhReleases.CDH5_13_0);
  /** The CDH releases before CDH 6, from the oldest (CDH 3u4x) on. */
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH6_0_0 =
      Range.closedOpen(SERVICE_CDH3U4X_VERSION_RANGE.lowerEndpoint(), CdhReleases.CDH6_0_0);
  /**
   * Unlike the range just above, which starts at the 3u4x lower endpoint, this one and the ones
   * below have no lower bound.
   */
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH6_1_0 =
      Range.lessThan(CdhReleases.CDH6_1_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH6_2_0 =
      Range.lessThan(CdhReleases.CDH6_2_0);
  /**
   * Excludes CDH7_0_0, so it holds every CDH 6 release and everything ordered before.
   */
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0 =
      Range.lessThan(CdhReleases.CDH7_0_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH7_0_2 =
      Range.lessThan(CdhReleases.CDH7_0_2);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH7_1_0 =
      Range.lessThan(CdhReleases.CDH7_1_0);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH7_1_1 =
      Range.lessThan(CdhReleases.CDH7_1_1);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH7_2_1 =
      Range.lessThan(CdhReleases.CDH7_2_1);
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDH7_2_7 =
      Range.lessThan(CdhReleases.CDH7_2_7);
  /**
   * Exclusive of CdhReleases.CDPDC7_1 and unbounded below.
   */
  public static final Range<Release> SERVICE_VERSIONS_PRIOR_TO_CDPDC7_1 =
      Range.lessThan(CdhReleases.CDPDC7_1);
  /**
   * atLeast includes CDH4_0_0 and has no upper bound, so it also contains releases at or above the
   * unreleased version.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH4 =
      Range.atLeast(CdhReleases.CDH4_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH4_4_0 =
      Range.atLeast(CdhReleases.CDH4_4_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5 =
      Range.atLeast(CdhReleases.CDH5_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_1_0 =
      Range.atLeast(CdhReleases.CDH5_1_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_2_0 =
      Range.atLeast(CdhReleases.CDH5_2_0);
  /**
   * Despite the name, CDH7_0_0 is excluded: the range is closed at CDH5_2_0 and open at CDH7_0_0.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_2_0_TILL_CDH7_0_0 =
      Range.closedOpen(CdhReleases.CDH5_2_0, CdhReleases.CDH7_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_3_0 =
      Range.atLeast(CdhReleases.CDH5_3_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_4_0 =
      Range.atLeast(CdhReleases.CDH5_4_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_4_4 =
      Range.atLeast(CdhReleases.CDH5_4_4);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_5_0 =
      Range.atLeast(CdhReleases.CDH5_5_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_5_2 =
      Range.atLeast(CdhReleases.CDH5_5_2);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_7_0 =
      Range.atLeast(CdhReleases.CDH5_7_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_8_0 =
      Range.atLeast(CdhReleases.CDH5_8_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_9_0 =
      Range.atLeast(CdhReleases.CDH5_9_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_10_0 =
      Range.atLeast(CdhReleases.CDH5_10_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_11_0 =
      Range.atLeast(CdhReleases.CDH5_11_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_11_1 =
      Range.atLeast(CdhReleases.CDH5_11_1);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_12_0 =
      Range.atLeast(CdhReleases.CDH5_12_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_13_0 =
      Range.atLeast(CdhReleases.CDH5_13_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_14_0 =
      Range.atLeast(CdhReleases.CDH5_14_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH5_16_0 =
      Range.atLeast(CdhReleases.CDH5_16_0);
  /**
   * Same bounds as the next field; both start at CDH6_0_0 and have no upper end.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH6 =
      Range.atLeast(CdhReleases.CDH6_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH6_0_0 =
      Range.atLeast(CdhReleases.CDH6_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH6_1_0 =
      Range.atLeast(CdhReleases.CDH6_1_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH6_2_0 =
      Range.atLeast(CdhReleases.CDH6_2_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH6_3_0 =
      Range.atLeast(CdhReleases.CDH6_3_0);
  /**
   * Same bounds as the next field and as RELEASE_RANGE_SINCE_CDH7_0_0.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7 =
      Range.atLeast(CdhReleases.CDH7_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_0_0 =
      Range.atLeast(CdhReleases.CDH7_0_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_0_2 =
      Range.atLeast(CdhReleases.CDH7_0_2);
  /**
   * Contains CDH7_0_2 but stops before CDH7_2_0.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_0_2_TILL_CDH7_2_0 =
      Range.closedOpen(CdhReleases.CDH7_0_2, CdhReleases.CDH7_2_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_1_0 =
      Range.atLeast(CdhReleases.CDH7_1_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_1_1 =
      Range.atLeast(CdhReleases.CDH7_1_1);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_1_5 =
      Range.atLeast(CdhReleases.CDH7_1_5);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_2_0 =
      Range.atLeast(CdhReleases.CDH7_2_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_2_1 =
      Range.atLeast(CdhReleases.CDH7_2_1);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_2_2 =
      Range.atLeast(CdhReleases.CDH7_2_2);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_2_3 =
      Range.atLeast(CdhReleases.CDH7_2_3);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_2_6 =
      Range.atLeast(CdhReleases.CDH7_2_6);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDH7_2_7 =
      Range.atLeast(CdhReleases.CDH7_2_7);
  /**
   * Unbounded above from CdhReleases.CDPDC7_0 inclusive.
   */
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDPDC7_0 =
      Range.atLeast(CdhReleases.CDPDC7_0);
  public static final Range<Release> SERVICE_VERSIONS_SINCE_CDPDC7_1 =
      Range.atLeast(CdhReleases.CDPDC7_1);

  /**
   * Private, so the class is never instantiated and all its members are used statically.
   */
  private Constants() {
  }
}
