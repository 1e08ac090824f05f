package com.wellerix.server.cmf;

import com.wellerix.parcel.ParcelHelpers;

import org.junit.BeforeClass;

/**
 * Abstract base class for mock tests.
 */
public abstract class MockBaseTest extends AbstractMockBaseTest {
  /**
   * Turns parcel caching off before the shared setup runs.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is disabled for mock tests
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(AbstractMockBaseTest.NO_CSD_BUNDLES);
  }

  /**
   * The flag must be set before setup() runs, so that it applies to this setup.
   */
  protected static void setupWithMinimalMockInvocationTracking() throws Exception {
    AbstractMockBaseTest.setMinimizeMockInvocationTracking(true);
    setup();
  }
}
