/*
 * Checks that looking up possible dependencies for a new MAPREDUCE or HBASE service in the
 * add-service wizard throws UnsatisfiedDependencyException. The only services are MAPREDUCE,
 * HBASE, ZOOKEEPER and HUE, created once for the whole class.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;

import org.junit.BeforeClass;
import org.junit.Test;

public class UnsatisfiedDependencyTest extends BaseTest {
  @BeforeClass
  public static void setupServices() {
    TestUtils.createService(emf, sdp, "mapreduce10", "MAPREDUCE");

    TestUtils.createService(emf, sdp, "hbase10", "HBASE");
    TestUtils.createService(emf, sdp, "zookeeper10", "ZOOKEEPER");

    TestUtils.createService(emf, sdp, "hue10", "HUE");
  }

  @Test(expected = DependencyUtils.UnsatisfiedDependencyException.class)
  public void testMRUnsatisfiedDependencies()
      throws DependencyUtils.UnsatisfiedDependencyException {
    triggerUnsatisfiedDependencies("MAPREDUCE");
  }

  @Test(expected = DependencyUtils.UnsatisfiedDependencyException.class)
  public void testHbaseUnsatisfiedDependencies()
      throws DependencyUtils.UnsatisfiedDependencyException {
    triggerUnsatisfiedDependencies("HBASE");
  }

  private void triggerUnsatisfiedDependencies(String serviceType)
      throws DependencyUtils.UnsatisfiedDependencyException {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      // The lookup runs after beginForRollbackAndReadonly; finally closes the entity manager even
      // though each test expects the call to throw.
      em.beginForRollbackAndReadonly();
      DependencyUtils.findPossibleDependenciesForAddServiceWizard(em, shr,
          null, serviceType, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    } finally {
      em.close();
    }
  }
}
