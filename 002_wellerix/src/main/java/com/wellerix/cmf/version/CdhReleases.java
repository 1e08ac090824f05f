/*
 * Declares each known release of the product line as a named constant built through of(), then
 * adds aliases and per-line latest pointers, and finally builds SUPPORTED in a static block that
 * filters one hand-written array against the lowest supported release. Static fields and the block
 * run in textual order, so LOWEST_SUPPORTED_CDH_RELEASE is set before the block reads it. A new
 * release needs its constant, an entry in that array and, if it is the newest of its line, a
 * changed latest pointer.
 */
package com.wellerix.cmf.version;

import com.google.common.collect.ImmutableList;

/**
 * The CDH releases that the server knows by name, and the supported ones.
 */
public final class CdhReleases {
  /**
   * Product name that of() hands to Release.of for every constant; as a compile-time constant it
   * is already set when the first constant calls of() during static initialization.
   */
  public static final String PRODUCT = "CDH";

  /**
   * Each release constant is a single of() call with major, minor and patch parts, declared in
   * ascending version order down to 7.2.8.
   */
  public static final Release CDH3_0_0 = of(3, 0, 0);
  public static final Release CDH4_0_0 = of(4, 0, 0);
  public static final Release CDH4_1_0 = of(4, 1, 0);
  public static final Release CDH4_2_0 = of(4, 2, 0);
  public static final Release CDH4_2_1 = of(4, 2, 1);
  public static final Release CDH4_3_0 = of(4, 3, 0);
  public static final Release CDH4_4_0 = of(4, 4, 0);
  public static final Release CDH4_5_0 = of(4, 5, 0);
  public static final Release CDH4_6_0 = of(4, 6, 0);
  public static final Release CDH4_7_0 = of(4, 7, 0);
  public static final Release CDH5_0_0 = of(5, 0, 0);
  public static final Release CDH5_0_1 = of(5, 0, 1);
  public static final Release CDH5_1_0 = of(5, 1, 0);
  public static final Release CDH5_2_0 = of(5, 2, 0);
  public static final Release CDH5_3_0 = of(5, 3, 0);
  public static final Release CDH5_4_0 = of(5, 4, 0);
  public static final Release CDH5_4_1 = of(5, 4, 1);
  public static final Release CDH5_4_4 = of(5, 4, 4);
  public static final Release CDH5_5_0 = of(5, 5, 0);
  public static final Release CDH5_5_2 = of(5, 5, 2);
  public static final Release CDH5_6_0 = of(5, 6, 0);
  public static final Release CDH5_7_0 = of(5, 7, 0);
  public static final Release CDH5_7_1 = of(5, 7, 1);
  public static final Release CDH5_8_0 = of(5, 8, 0);
  public static final Release CDH5_8_5 = of(5, 8, 5);
  public static final Release CDH5_9_0 = of(5, 9, 0);
  public static final Release CDH5_9_3 = of(5, 9, 3);
  public static final Release CDH5_10_0 = of(5, 10, 0);
  public static final Release CDH5_10_2 = of(5, 10, 2);
  public static final Release CDH5_10_3 = of(5, 10, 3);
  public static final Release CDH5_11_0 = of(5, 11, 0);
  public static final Release CDH5_11_1 = of(5, 11, 1);
  public static final Release CDH5_11_2 = of(5, 11, 2);
  public static final Release CDH5_12_0 = of(5, 12, 0);
  public static final Release CDH5_13_0 = of(5, 13, 0);
  public static final Release CDH5_13_3 = of(5, 13, 3);
  public static final Release CDH5_14_0 = of(5, 14, 0);
  public static final Release CDH5_14_1 = of(5, 14, 1);
  public static final Release CDH5_14_2 = of(5, 14, 2);
  public static final Release CDH5_15_0 = of(5, 15, 0);
  public static final Release CDH5_15_1 = of(5, 15, 1);
  public static final Release CDH5_16_0 = of(5, 16, 0);
  public static final Release CDH6_0_0 = of(6, 0, 0);
  public static final Release CDH6_0_1 = of(6, 0, 1);
  public static final Release CDH6_1_0 = of(6, 1, 0);
  public static final Release CDH6_2_0 = of(6, 2, 0);
  public static final Release CDH6_2_1 = of(6, 2, 1);
  public static final Release CDH6_3_0 = of(6, 3, 0);
  public static final Release CDH6_3_3 = of(6, 3, 3);
  public static final Release CDH7_0_0 = of(7, 0, 0);
  public static final Release CDH7_0_2 = of(7, 0, 2);
  public static final Release CDH7_0_3 = of(7, 0, 3);
  public static final Release CDH7_1_0 = of(7, 1, 0);
  public static final Release CDH7_1_1 = of(7, 1, 1);
  public static final Release CDH7_1_4 = of(7, 1, 4);
  public static final Release CDH7_1_5 = of(7, 1, 5);
  public static final Release CDH7_1_6 = of(7, 1, 6);
  public static final Release CDH7_2_0 = of(7, 2, 0);
  public static final Release CDH7_2_1 = of(7, 2, 1);
  public static final Release CDH7_2_2 = of(7, 2, 2);
  public static final Release CDH7_2_3 = of(7, 2, 3);
  public static final Release CDH7_2_6 = of(7, 2, 6);
  public static final Release CDH7_2_7 = of(7, 2, 7);
  public static final Release CDH7_2_8 = of(7, 2, 8);

  /** CDP Data Center 7.0 and 7.1, by their CDH version. */
  public static final Release CDPDC7_0 = CDH7_0_3;
  /**
   * An alias, not a new Release: it refers to the 7.1.1 object itself, so it adds no entry to
   * SUPPORTED and is identical to that constant under ==.
   */
  public static final Release CDPDC7_1 = CDH7_1_1;

  /**
   * The latest pointers are plain aliases kept by hand; nothing here checks them against the
   * newest constant of their line.
   */
  public static final Release LATEST_CDH4_RELEASE = CDH4_7_0;
  public static final Release LATEST_CDH5_RELEASE = CDH5_16_0;
  public static final Release LATEST_CDH6_RELEASE = CDH6_3_3;
  public static final Release LATEST_CDH7_RELEASE = CDH7_2_8;
  /**
   * The overall latest follows the newest line, so it changes only through LATEST_CDH7_RELEASE.
   */
  public static final Release LATEST_CDH_RELEASE = LATEST_CDH7_RELEASE;

  /**
   * The oldest release a cluster may be created with; older CDH 5 releases need the
   * ENABLE_CDH5_TO_CDH56 feature.
   */
  public static final Release OLDEST_SUPPORTED_CDH_RELEASE = CDH5_7_0;
  /** The lowest release that any handler supports. */
  public static final Release LOWEST_SUPPORTED_CDH_RELEASE = CDH5_0_0;

  /** The first release of each supported major version. */
  public static final ImmutableList<Release> MAJOR_SUPPORTED =
      ImmutableList.of(CDH5_0_0, CDH6_0_0, CDH7_0_0);
  /** The latest known release of each supported major version. */
  public static final ImmutableList<Release> LATEST_MAJOR_SUPPORTED =
      ImmutableList.of(LATEST_CDH5_RELEASE, LATEST_CDH6_RELEASE, LATEST_CDH7_RELEASE);
  /** Every known release from the lowest supported one on, oldest first. */
  public static final ImmutableList<Release> SUPPORTED;

  static {
    // Collects the kept releases; the builder keeps insertion order, so SUPPORTED is oldest first
    // only because the array below is.
    ImmutableList.Builder<Release> b = ImmutableList.builder();
    // This array, not the fields above, decides what SUPPORTED can hold: a constant left out of it
    // never appears in the list. It names all 64 release constants, in the same order as their
    // declarations.
    for (Release r : new Release[] {
        CDH3_0_0, CDH4_0_0, CDH4_1_0, CDH4_2_0, CDH4_2_1, CDH4_3_0, CDH4_4_0, CDH4_5_0,
        CDH4_6_0, CDH4_7_0, CDH5_0_0, CDH5_0_1, CDH5_1_0, CDH5_2_0, CDH5_3_0, CDH5_4_0,
        CDH5_4_1, CDH5_4_4, CDH5_5_0, CDH5_5_2, CDH5_6_0, CDH5_7_0, CDH5_7_1, CDH5_8_0,
        CDH5_8_5, CDH5_9_0, CDH5_9_3, CDH5_10_0, CDH5_10_2, CDH5_10_3, CDH5_11_0, CDH5_11_1,
        CDH5_11_2, CDH5_12_0, CDH5_13_0, CDH5_13_3, CDH5_14_0, CDH5_14_1, CDH5_14_2, CDH5_15_0,
        CDH5_15_1, CDH5_16_0, CDH6_0_0, CDH6_0_1, CDH6_1_0, CDH6_2_0, CDH6_2_1, CDH6_3_0,
        CDH6_3_3, CDH7_0_0, CDH7_0_2, CDH7_0_3, CDH7_1_0, CDH7_1_1, CDH7_1_4, CDH7_1_5,
        CDH7_1_6, CDH7_2_0, CDH7_2_1, CDH7_2_2, CDH7_2_3, CDH7_2_6, CDH7_2_7, CDH7_2_8 }) {
      // Keeps a release only when atLeast with LOWEST_SUPPORTED_CDH_RELEASE returns true for it.
      if (r.atLeast(LOWEST_SUPPORTED_CDH_RELEASE)) {
        b.add(r);
      }
    }
    // SUPPORTED is a blank final, so this single assignment is the only one the compiler allows,
    // and the immutable list cannot change afterwards.
    SUPPORTED = b.build();
  }

  /**
   * Private and empty, so the class is used only through its static members.
   */
  private CdhReleases() {
  }

  /** A CDH release from its numeric version, e.g. of(5, 4) is CDH 5.4. */
  public static Release of(long... versionParts) {
    // Passes the parts through unchanged with PRODUCT as the product name; no check of their count
    // or sign is made here.
    return Release.of(PRODUCT, versionParts);
  }
}
