/*
 * Gives server tests one shared setup: the class-level step runs once before any test, and the
 * per-test step runs before each test. The class-level step turns parcel caching off, runs the
 * inherited setup, then stops the event coalescer. Before each test, the auth scope is set to
 * global and the heartbeat store is emptied, so no heartbeats carry over from an earlier test.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.security.KerberosCredentialsReader;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base class for tests sharing the common server test setup.
 */
public abstract class BaseTest extends AbstractBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Caching is turned off before the inherited setup runs.
    ParcelHelpers.setCaching(false);
    setup(true);
    // The coalescer is stopped only after setup(true) has run.
    CMEventCoalescer.getInstance().stop();
  }

  @Before
  public void abstractBaseTestPrepare() {
    AuthScopeContext.set(AuthScope.global());

    // Clean out the HeartbeatStore to ensure tests start at a clean slate
    HeartbeatStore.getInstance().clear();
  }

  /**
   * Kerberos reader whose admin credentials are always an empty immutable map, so tests that use
   * it never read real credentials.
   */
  protected static class MockKerberosCredentialsReader
      extends KerberosCredentialsReader {
    public MockKerberosCredentialsReader(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public Map<String, String> readAdminCredentials() throws IOException {
      return ImmutableMap.of();
    }
  };
}
