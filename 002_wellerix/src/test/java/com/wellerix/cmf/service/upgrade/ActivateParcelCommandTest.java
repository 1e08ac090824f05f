/*
 * Exercises ActivateParcelCommand against a three-host cluster whose CDH 4.0.1 parcel is stored
 * with status AVAILABLE. Each test reloads the cluster by id inside its own transaction and moves
 * the parcel to a stage: left as stored, distributed to every host, or activated. It then runs the
 * command with the same args and checks the returned DbCommand. before() must run first because it
 * fills the cluster id, parcel manager, command and args that every test reads, and after() clears
 * the database so each test starts from the same hosts and parcel.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.version.Release;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ActivateParcelCommandTest extends BaseTest {
  /**
   * Every host is created with this same os and version, so all three hosts share one platform.
   */
  private final String os = "redhat";
  private final String version = "6.x";

  private ActivateParcelCommand command;

  private DbHost h0;
  private DbHost h1;
  private DbHost h2;
  private long clusterId;
  private ParcelManager pm;

  /**
   * cdh4, p4 and pv4 all describe CDH 4.0.1, and args.pv is set to pv4, so the command targets
   * exactly the parcel persisted here.
   */
  private DbRelease cdh4 = new DbRelease("CDH", "4.0.1");
  private DbParcel p4 = ParcelTestUtils.createParcel(cdh4,
      CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
  private ProductVersion pv4 = new ProductVersion("CDH", "4.0.1");
  private ClusterUpgradeCmdArgs args;

  @Before
  public void before() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        h0 = PersistTestUtils.makeHost(em, "host0", os, version);
        h1 = PersistTestUtils.makeHost(em, "host1", os, version);
        h2 = PersistTestUtils.makeHost(em, "host2", os, version);
        DbCluster cluster = new DbCluster("testCluster", 4L);
        cluster.addHost(h0);
        cluster.addHost(h1);
        cluster.addHost(h2);
        em.persistCluster(cluster);

        // Read only after persistCluster so the id is assigned; tests fetch the cluster again by
        // this id in their own transaction instead of reusing this object.
        clusterId = cluster.getId();

        em.persistRelease(cdh4);
        em.persistParcel(p4);
      }
    });

    // The parcel manager and the command are both taken from the same sdp, and tests change parcel
    // state through one and then run the other.
    pm = sdp.getParcelManager();
    command = new ActivateParcelCommand(sdp);

    args = new ClusterUpgradeCmdArgs();
    args.pv = pv4;
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testParcelInBadState() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findCluster(clusterId);
        // The parcel was only persisted as AVAILABLE, never distributed or activated, so the
        // command must end without success and must not be left active.
        DbCommand cmd = command.execute(cluster, args, null);
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertFalse(cmd.isActive());
      }
    });
  }

  @Test
  public void testParcelDistributed() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findCluster(clusterId);
        Release oldVersion = cluster.getCdhVersion();

        // Mock the parcels distributed
        try {
          // Distribution is recorded through the manager, then every host found in the cluster is
          // mapped to p4, so the parcel shows as available on all three hosts.
          pm.distribute(cmfEM, cluster, pv4.product, pv4.version);
          Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
          for (DbHost host : cmfEM.findHostsInCluster(cluster)) {
            host2Parcels.put(host, p4);
          }
          ParcelTestUtils.setAvailableParcels(host2Parcels);
        } catch (ParcelException e) {
          // A ParcelException here means the setup failed, so it is rethrown unchecked and fails
          // the test.
          throw new RuntimeException(e);
        }

        DbCommand cmd = command.execute(cluster, args, null);
        // A distributed parcel is enough for success, and the following check shows this run
        // leaves the cluster's CDH version as it was.
        Assert.assertTrue(cmd.isSuccess());
        Assert.assertFalse(cmd.isActive());

        // We should NOT have changed the cluster version yet.
        Assert.assertEquals(oldVersion, cluster.getCdhVersion());
      }
    });
  }

  @Test
  public void testParcelActivated() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findCluster(clusterId);

        // Now should be able to activate
        PersistTestUtils.activateParcels(cmfEM, cluster, ImmutableList.of(pv4
            .toString()));

        // The parcel was marked active directly beforehand, and the command is still expected to
        // succeed and not be left active.
        DbCommand cmd = command.execute(cluster, args, null);
        Assert.assertTrue(cmd.isSuccess());
        Assert.assertFalse(cmd.isActive());
      }
    });
  }

  private void assertCommandPersisted(CmfEntityManager cmfEM, DbCommand cmd,
      boolean success) {
    List<DbCommand> cmds = cmfEM.findCommandsByName(cmd.getName());
    Assert.assertTrue(cmds.size() == 1);
    Assert.assertEquals(cmd, cmds.get(0));
    Assert.assertTrue(cmd.isSuccess() == success);
    Assert.assertFalse(cmd.isActive());
  }
}
