/*
 * Tests that the DeployParcels cluster command brings two parcels to ACTIVATED on a three-host
 * cluster, that it fails when given a product with no parcel, and that an aborted run can be
 * retried. Each test starts the command in one transaction and then calls waitForCompletion, which
 * steps the command pusher's inner loop by hand until the command is no longer active.
 * updateHostsHeartbeat mimics agents reporting both parcels on every host. The before method
 * builds the hosts, cluster, releases and parcels for each test and after wipes them, while the
 * pusher is built once per class.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.PersistTestUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelTestUtils;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CommandPusherThread;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the DeployParcels cluster command.
 */
public class DeployParcelsCommandTest extends BaseTest {

  /**
   * Static because it is built once in beforeClass; tests drive it only through innerLoop calls in
   * waitForCompletion.
   */
  private static TestCpt cpt;

  private static final ProductVersion CDH_PV_4 = new ProductVersion("CDH", "4.0.1");
  private static final ProductVersion IMPALA_PV_4 = new ProductVersion("IMPALA", "1.0.0");
  private static final ProductVersion XYZ = new ProductVersion("XYZ", "1.0.0");

  private final DeployParcelsCmdArgs ARGS = DeployParcelsCmdArgs.of(CDH_PV_4, IMPALA_PV_4);
  /**
   * XYZ has no release or parcel persisted in before, so a run with these arguments is expected to
   * end unsuccessfully.
   */
  private final DeployParcelsCmdArgs ARGS_INVALID = DeployParcelsCmdArgs.of(CDH_PV_4, IMPALA_PV_4, XYZ);

  private static final String OS = "redhat";
  private static final String VERSION = "6.x";

  private final DbRelease CDH4 = new DbRelease("CDH", "4.0.1");
  private final DbRelease IMPALA1 = new DbRelease("IMPALA", "1.0.0");

  /**
   * Parcels start as AVAILABLE for RHEL6, which matches the redhat 6.x hosts made in before.
   */
  private final DbParcel CDH_P4 = ParcelTestUtils.createParcel(CDH4, CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);
  private final DbParcel IMPALA_P1 = ParcelTestUtils.createParcel(IMPALA1, CDHResources.Distro.RHEL6, ParcelStatus.AVAILABLE);

  private DbHost h0;
  private DbHost h1;
  private DbHost h2;
  private long clusterId;

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
    // The command request semaphore and command storage are passed as null, and events go to evPub
    // through the wrapping factory.
    cpt = new TestCpt(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null);
    // The parcel update service is initialized once, before any test submits a command.
    sdp.getParcelUpdateService().initialize();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  @Before
  public void before() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        h0 = PersistTestUtils.makeHost(em, "host0", OS, VERSION);
        h1 = PersistTestUtils.makeHost(em, "host1", OS, VERSION);
        h2 = PersistTestUtils.makeHost(em, "host2", OS, VERSION);

        DbCluster cluster = new DbCluster("testCluster", 4L);
        cluster.addHost(h0);
        cluster.addHost(h1);
        cluster.addHost(h2);
        em.persistCluster(cluster);
        // The generated id is kept so that later transactions, each with its own entity manager,
        // can load the cluster again.
        clusterId = cluster.getId();

        cluster.addManagedRelease(CDH4);
        cluster.addManagedRelease(IMPALA1);
        em.persistRelease(CDH4);
        em.persistRelease(IMPALA1);
        em.persistParcel(CDH_P4);
        em.persistParcel(IMPALA_P1);
      }
    });
    // Reassigned after the fixture is committed, so each test gets the parcel manager again.
    pm = sdp.getParcelManager();
  }

  @After
  public void after() {
    // Clearing the database means each test sees only what before creates, including the host
    // names reused every time.
    cleanDatabase();
  }

  @Test
  public void testParcelsDeployment() {
    // An anonymous class can only capture effectively final locals, so the command id leaves the
    // transaction through this holder.
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findCluster(clusterId);
        DbCommand cmd = shr.executeClusterCommand(
                "DeployParcels", cluster, ARGS);
        cmdId.set(cmd.getId());
      }
    });

    //Simulate heartbeat so distributed parcels are refreshed.
    updateHostsHeartbeat();

    // The heartbeat is set before stepping, so the command's steps can see the parcels on every
    // host.
    waitForCompletion(cmdId.get());

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId.get());
        assertNotNull(cmd);
        assertTrue(cmd.isSuccess());
        assertFalse(cmd.isActive());
      }
    });

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findCluster(clusterId);
        // Both requested products must end up activated on the cluster, not just downloaded or
        // distributed.
        ParcelStage parcelStage = ParcelHelpers.getParcelStage(em, cluster, CDH_PV_4);
        assertEquals(ParcelStage.ACTIVATED, parcelStage);
        parcelStage = ParcelHelpers.getParcelStage(em, cluster, IMPALA_PV_4);
        assertEquals(ParcelStage.ACTIVATED, parcelStage);
      }
    });
  }

  @Test
  public void testParcelsDeploymentInvalidParcel() {
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findCluster(clusterId);
        DbCommand cmd = shr.executeClusterCommand(
                "DeployParcels", cluster, ARGS_INVALID);
        cmdId.set(cmd.getId());
      }
    });
    // No heartbeat is simulated here, because the command is expected to finish without success.
    waitForCompletion(cmdId.get());

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId.get());
        assertNotNull(cmd);
        assertFalse(cmd.isSuccess());
        assertFalse(cmd.isActive());
      }
    });
  }

  @Test
  public void testParcelsDeploymentRetry() {
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findCluster(clusterId);
        DbCommand cmd = shr.executeClusterCommand(
                "DeployParcels", cluster, ARGS);
        cmdId.set(cmd.getId());
      }
    });
    // No inner loop has run yet, so the new command must still be active and not yet successful.
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId.get());
        assertNotNull(cmd);
        assertFalse(cmd.isSuccess());
        assertTrue(cmd.isActive());
      }
    });
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId.get());
        // The abort runs in its own transaction, so the retry below sees the aborted state of the
        // command.
        shr.abortCommand(cmd);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId.get());
        // Retrying yields a new command, and its id replaces the old one so that waitForCompletion
        // watches the retry.
        DbCommand retryCmd = shr.retryCmd(cmd);
        cmdId.set(retryCmd.getId());
      }
    });

    //Simulate heartbeat so distributed parcels are refreshed.
    updateHostsHeartbeat();

    waitForCompletion(cmdId.get());
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId.get());
        assertNotNull(cmd);
        assertTrue(cmd.isSuccess());
        assertFalse(cmd.isActive());
      }
    });
  }


  private void updateHostsHeartbeat() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findCluster(clusterId);
        // Update host heartbeats that will mimic parcels available for a certain cluster on the agent.
        Multimap<DbHost, DbParcel> host2Parcels = HashMultimap.create();
        // Every host in the cluster gets both parcels; the HashMultimap keeps each host and parcel
        // pair once.
        for (DbHost h : em.findHostsInCluster(cluster)) {
          host2Parcels.put(h, CDH_P4);
          host2Parcels.put(h, IMPALA_P1);
        }
        ParcelTestUtils.setAvailableParcels(host2Parcels);
      }
    });
  }

  /**
   * Each pass runs one pusher iteration and then reads the command again in a read-only
   * transaction that rolls back. It returns only once the command is inactive, whether it
   * succeeded or failed, and it fails the test at once if the command row is missing.
   */
  private void waitForCompletion(final long commandId) {
    final AtomicBoolean done = new AtomicBoolean();
    while (!done.get()) {
      cpt.innerLoop();
      runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(commandId);
          assertNotNull(command);
          done.set(!command.isActive());
        }
      });
    }
  }

  /**
   * The returned factory always hands out the same publisher instance, so events from every
   * command reach evPub.
   */
  private static EventPublishClientFactory createMockEventPubClientFactory(final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  /**
   * Overriding innerLoop, even just to call super, makes the protected method callable from this
   * test class, which sits in a different package from CommandPusherThread.
   */
  private static class TestCpt extends CommandPusherThread {

    public TestCpt(EntityManagerFactory entityManagerFactory, ServiceHandlerRegistry serviceHandlerRegistry, Semaphore commandRequests, SupportedLocale locale, EventPublishClientFactory eventClientFactory, OperationsManager operationsManager, CommandStorage commandStorage) {
      super(entityManagerFactory, serviceHandlerRegistry, commandRequests, locale, eventClientFactory, operationsManager, commandStorage);
    }

    @Override
    protected int innerLoop() {
      // Returns whatever the base class returns; waitForCompletion ignores this value and checks
      // the command state instead.
      return super.innerLoop();
    }
  }
}
