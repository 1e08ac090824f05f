/*
 * Exercises SecurityUtil's static helpers against the mocked context that AbstractCdhContextTest
 * provides. The tests cover keytab relogin with and without a context, the check of time elapsed
 * since the last login, and creation of a temporary directory.
 */
package com.wellerix.cmf.cdhclient.util;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for the SecurityUtil helper class.
 */
public class TestSecurityUtil extends AbstractCdhContextTest {

  private static final ExecutorService realExecutors = Executors.newFixedThreadPool(1);

  @Test
  public void testReloginFromKeytab() throws IOException {
    UserGroupInformation ugi = Mockito.mock(UserGroupInformation.class);
    // The mock gives a different user name on the second call than on the first and third. The
    // test still expects a relogin on each of the three calls.
    Mockito.when(ugi.getUserName())
        .thenReturn("SecurityUtilUser1")
        .thenReturn("SecurityUtilUser2")
        .thenReturn("SecurityUtilUser1");
    Mockito.when(hadoopFactory.getCurrentUser()).thenReturn(ugi);

    SecurityUtil.reloginFromKeytab();
    SecurityUtil.reloginFromKeytab();
    SecurityUtil.reloginFromKeytab();

    Mockito.verify(ugi, Mockito.times(3)).reloginFromKeytab();
  }

  @Test(expected = IllegalStateException.class)
  public void testReloginWithNoContext() throws IOException {
    // With the context removed, the helper is expected to throw IllegalStateException instead of
    // logging in again.
    AbstractCdhContextTest.unmockContext();
    SecurityUtil.reloginFromKeytab();
  }

  @Test
  public void testHasSufficientTimeElapsed() {
    // Should always be true with null
    Assert.assertTrue(SecurityUtil.hasSufficientTimeElapsed(null));

    // Test values relative to the set validity time
    SecurityUtil.setTgtLoginValidityPeriodMin(Duration.standardHours(1));
    // With a one-hour minimum, a login 59 minutes ago is too recent, while one exactly an hour ago
    // counts as elapsed, so reaching the period itself is enough. The period is static state and
    // stays set for any later test.
    Assert.assertFalse(SecurityUtil.hasSufficientTimeElapsed(Instant.now().minus(Duration.standardMinutes(59l))));
    Assert.assertTrue(SecurityUtil.hasSufficientTimeElapsed(Instant.now().minus(Duration.standardHours(1))));

  }

  @Test
  public void testCreateTempDir() {
    // Handling of null argument
    try {
      // Any exception type satisfies the null case; only a normal return fails it.
      SecurityUtil.createTempDir(null);
      Assert.fail();
    } catch (Exception e) {
      // Expected an exception
    }

    try {
      File tmpdir = SecurityUtil.createTempDir("/tmp");
      Assert.assertTrue(tmpdir != null);
      // Deletes the created directory so the test leaves nothing behind under /tmp.
      FileUtils.deleteQuietly(tmpdir);
    } catch (Exception e) {
      Assert.fail();
    }
  }
}
