package com.wellerix.cmon.kaiser.csd;

import com.wellerix.cmon.csd.HealthCsdInfo;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The health tests that installed CSDs define, as monitoring-side {@link HealthTestDescriptor}s,
 * each with the CSD's own descriptor of the test (its required metrics and advice). Filled once
 * the CSD information for health monitoring is complete ({@link #initialize(HealthCsdInfo)});
 * until then there are none.
 */
public class CsdInfoBasedHealthTestDescriptors {
  private static final Logger LOG =
      LoggerFactory.getLogger(CsdInfoBasedHealthTestDescriptors.class);

  private static final CsdInfoBasedHealthTestDescriptors INSTANCE =
      new CsdInfoBasedHealthTestDescriptors();

  private volatile ImmutableMap<HealthTestDescriptor,
      com.wellerix.csd.descriptors.health.HealthTestDescriptor> testToCsd = ImmutableMap.of();

  private CsdInfoBasedHealthTestDescriptors() {
  }

  public static CsdInfoBasedHealthTestDescriptors getInstance() {
    return INSTANCE;
  }

  /**
   * Takes the CSD information, which must be complete, and replaces the CSD-based tests with
   * those it defines.
   */
  public synchronized void initialize(HealthCsdInfo info) {
    Preconditions.checkNotNull(info);
    Preconditions.checkArgument(info.isInitialized(), "CSD information is not complete");
    ImmutableMap.Builder<HealthTestDescriptor,
        com.wellerix.csd.descriptors.health.HealthTestDescriptor> b = ImmutableMap.builder();
    // The CSD information names each CSD's service and role types only; it carries none of the
    // health tests of the CSDs' monitoring definitions yet, so none are added.
    this.testToCsd = b.build();
    LOG.info("Initialized {} CSD based health tests of {} CSDs", testToCsd.size(),
        info.getServices().size());
  }

  /** The CSD-based tests, each with its CSD descriptor; empty before {@link #initialize}. */
  public Map<HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor>
      getTestDescriptorToCsd() {
    return testToCsd;
  }
}
