/*
 * Checks that ParcelMetadataArchiver writes the activated parcels, grouped under their cluster
 * name, as indented JSON to activated_parcels.json. A committed transaction first persists a host,
 * a cluster with an HDFS service and a datanode role, and an available CDH 5.8.0 parcel. It then
 * activates that parcel through the parcel manager pm. The archiver runs afterwards with emf, so
 * it reads the committed state.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class ParcelMetadataArchiverTest extends AbstractServiceTest {

  @Test
  public void testArchive() throws Exception {

    // Activate a CDH parcel on a cluster with HDFS
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager em) {
        DbHost h0 = PersistTestUtils.makeHost(em, "host0", "redhat", "6.7.2");
        em.persistHost(h0);
        DbCluster c = new DbCluster("testCluster", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        em.persistCluster(c);

        DbService svc = new DbService(c, "hdfs0", "HDFS");
        DbTestUtils.createRole("datanode0", h0, HdfsServiceHandler.RoleNames.DATANODE.name(), svc);
        em.persistService(svc);

        // The product and version here must match those passed to activateParcel and those
        // expected in the JSON below.
        DbRelease cdh4 = new DbRelease("CDH", "5.8.0");
        em.persistRelease(cdh4);
        DbParcel base = ParcelTestUtils.createParcel(cdh4, CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
        em.persistParcel(base);

        try {
          pm.activateParcel(em, c, "CDH", "5.8.0", true);
        } catch (ParcelException e) {
          // run cannot throw checked exceptions, so ParcelException is wrapped, which makes the
          // setup and the test fail.
          throw new RuntimeException(e);
        }

      }

    });

    File archiveDir = Files.createTempDir();
    try {
      ParcelMetadataArchiver archiver = new ParcelMetadataArchiver(archiveDir, sdp, emf);
      archiver.archive();

      // Comparing line by line fixes the exact layout: two-space indentation, a single cluster
      // entry, and activatedParcels written before clusterName.
      List<String> data = Files.readLines(new File(archiveDir, "activated_parcels.json"), Charsets.UTF_8);
      List<String> expectedData = Lists.newArrayList("[ {",
          "  \"activatedParcels\" : [ {",
          "    \"product\" : \"CDH\",", "    \"version\" : \"5.8.0\"",
          "  } ],", "  \"clusterName\" : \"testCluster\"", "} ]");

      assertEquals(expectedData, data);

    } finally {
      // Deleted in finally so the temporary directory is removed even when the assertion fails.
      TestUtils.deleteDirectory(archiveDir);
    }

  }

}
