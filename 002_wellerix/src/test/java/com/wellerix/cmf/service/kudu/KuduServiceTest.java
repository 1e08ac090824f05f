package com.wellerix.cmf.service.kudu;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduServiceTest extends AbstractMockBaseTest {
  private static final Logger LOG = LoggerFactory.getLogger(
      KuduServiceTest.class);

  /**
   * Upper bound is open, so the unreleased version itself need not be covered; coverage runs from
   * the 5.10.0 release up to but not including it.
   */
  private static final Range<Release> SUPPORTED_RANGE = Range.closedOpen(
      CdhReleases.CDH5_10_0, Constants.SERVICE_CDH_UNRELEASED_VERSION);

  @BeforeClass
  public static void setupClass() throws Exception {
    // Loads the CSDs built into target/classes/csd, so the service handler registry checked below
    // holds only those bundles.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Test
  public void testKuduCSDExistence() {
    // Iterate all the registered KuduServiceHandlers. Each must apply to a disjoint range, and
    // along the supported release range of the testing. In other words, each Kudu CSD registered
    // must apply to a different subset of CDH releases and be complete: it mustn't leave a hole.
    // Note: this approach works only because we're using internal bundles in this test only.
    // Also note: this relies on state correctly loaded into the service handler registry (shr)
    // field, which this test class inherits from AbstractMockBaseTest.
    RangeSet<Release> set = TreeRangeSet.create();
    for (ServiceHandler sh : shr.getAll()) {
      if (sh.getServiceType().equals("KUDU")) {
        LOG.info("Found Kudu service handler: {}", sh);
        Range<Release> range = sh.getSupportedReleaseRange();
        // We check that no two service handlers apply to overlapping ranges.
        Assert.assertTrue(set.subRangeSet(range).isEmpty());
        set.add(range);
      }
    }

    // Assert that the ranges register for all KuduServiceHandler cover the entire supported release range.
    RangeSet<Release> uncoveredRange = TreeRangeSet.create();
    // Start from the entire supported range.
    uncoveredRange.add(SUPPORTED_RANGE);
    // Iterate all the configured ranges for KuduServiceHandlers and remove them from the
    // uncoveredRange.
    for (Range<Release> r : set.asRanges()) {
      // Removing every registered range leaves only the holes; a Kudu range reaching outside
      // SUPPORTED_RANGE is not an error here.
      uncoveredRange.remove(r);
    }
    String msg = String.format("The expected release range %s is not entirely covered " +
        "by the Kudu CSDs available during this test.\n" +
        "Possible causes could be that some CSD is not available for loading to this test, or a " +
        "version bump was performed and the new version (overrides older versions) doesn't fully " +
        "cover the expected release range.\n" +
            "Missing coverage for release ranges: %s",
        SUPPORTED_RANGE, uncoveredRange.toString());
    Assert.assertTrue(msg, uncoveredRange.isEmpty());
  }
}
