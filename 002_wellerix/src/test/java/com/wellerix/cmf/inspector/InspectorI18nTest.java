/*
 * Runs every constant of the I18nKeys enums of fourteen inspection classes through
 * I18nKeyTestHelper.t, one JUnit test per inspection. The tests share no state and need no setup
 * or call order. Each one only takes the enum's values array and loops over it, so anything the
 * helper rejects for a key shows up as that test's failure.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;

import org.junit.Test;

public class InspectorI18nTest {

  @Test
  public void testAllHostsDnsInspector() {
    // values() holds every constant in declaration order, so keys added to the enum later are
    // covered without editing this test. The loop types each constant as I18nKey, which compiles
    // only because the enum implements that interface.
    AllHostsDnsInspection.I18nKeys[] messageKeys =
        AllHostsDnsInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testLocalhostSanityInspection() {
    LocalhostSanityInspection.I18nKeys[] messageKeys =
        LocalhostSanityInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testTimeInspection() {
    TimeInspection.I18nKeys[] messageKeys =
        TimeInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testUsersAndGroupsInspector() {
    UsersAndGroupsInspection.I18nKeys[] messageKeys =
        UsersAndGroupsInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * The method name mentions a kernel version, but the enum iterated is
   * KnownBadKernelInspection.I18nKeys.
   */
  @Test
  public void testKnownBadKernelVersionInspection() {
    KnownBadKernelInspection.I18nKeys[] messageKeys =
        KnownBadKernelInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testEtcHostsInspection() {
    EtcHostsInspection.I18nKeys[] messageKeys =
        EtcHostsInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testVersionInspection() {
    VersionInspection.I18nKeys[] messageKeys =
        VersionInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testExtantInitdInspection() {
    ExtantInitdInspection.I18nKeys[] messageKeys =
        ExtantInitdInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testHostDnsInspection() {
    HostDnsInspection.I18nKeys[] messageKeys =
        HostDnsInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testTransparentHugePagesInspection() {
    TransparentHugePagesInspection.I18nKeys[] messageKeys =
        TransparentHugePagesInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testSwappinessInspection() {
    SwappinessInspection.I18nKeys[] messageKeys =
        SwappinessInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testParcelPackageConflictInspection() {
    ParcelPackageConflictInspection.I18nKeys[] messageKeys =
        ParcelPackageConflictInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testHuePythonVersionInspection() {
    HuePythonVersionInspection.I18nKeys[] messageKeys =
        HuePythonVersionInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * As in every method here, an exception from the helper ends the loop, so the remaining
   * constants of that enum go unchecked in that run.
   */
  @Test
  public void testHuePsycopg2VersionInspection() {
    HuePsycopg2VersionInspection.I18nKeys[] messageKeys =
        HuePsycopg2VersionInspection.I18nKeys.values();
    for (I18nKey k : messageKeys) {
      I18nKeyTestHelper.t(k);
    }
  }
}
