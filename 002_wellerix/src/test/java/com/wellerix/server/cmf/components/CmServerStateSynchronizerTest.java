/*
 * Tests for the component that records this server's identity and address as DbCmServer rows:
 * creating and then updating a row for a given InetAddress, deleting rows whose timestamps have
 * expired, the start and shutdown flags, the persistent server id file, and resolving the local
 * host. Each test builds a Mockito spy of the real synchronizer through
 * getCmServerStateSynchronizer and stubs the spy so that the server id is either a fixed random
 * UUID or is read from a file in the working directory. Database steps run as separate
 * transactions through the base class runners, with read-only rollback transactions used for
 * checks. The results of earlier steps are passed to later ones through one-element arrays.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

// Tests for the CmServerStateSynchronizer Class
@RunWith(MockitoJUnitRunner.class)
public class CmServerStateSynchronizerTest extends BaseTest {

  /**
   * This path is relative to the working directory. The real getCmServerId writes this file once
   * getServerIdFileName is stubbed to return the path, and testGetCmServerId deletes it again.
   */
  private static final String TEMP_FILENAME = "./cm_server_id";
  private static final String IP_ADDRESS_0 = "0.0.0.0";
  private static final String HOSTNAME_0 = "a.martini.shaken.notstirred";
  private static final String IP_ADDRESS_1 = "1.1.1.1";
  private static final String HOSTNAME_1 = "I.see.dead.people";

  @After
  public void localTeardown() {
    // testDeleteExpiredServers leaves one DbCmServer row behind and counts every row in the table,
    // so it depends on this teardown running after each test.
    cleanDatabase();
  }

  private CmServerStateSynchronizer getCmServerStateSynchronizer(boolean fileIO) {
    CmServerStateSynchronizer syncer =
        new CmServerStateSynchronizer(emf, scmParamTrackerStore);

    // Some tests require a predetermined cm server id, i.e. file I/O
    if (fileIO) {
      CmServerStateSynchronizer spy = Mockito.spy(syncer);
      // doReturn stubs the spy without running the real getServerIdFileName. This redirects the
      // real getCmServerId to read and write TEMP_FILENAME.
      Mockito.doReturn(TEMP_FILENAME).when(spy).getServerIdFileName();
      return spy;
    }

    // Many tests do not require anything in particular regarding a cm server id
    CmServerStateSynchronizer spy = Mockito.spy(syncer);
    // One random UUID is fixed per spy, so every getCmServerId call on this spy returns the same
    // id. doReturn also keeps the real method, and its file I/O, from running during stubbing.
    Mockito.doReturn(java.util.UUID.randomUUID()).when(spy).getCmServerId();
    return spy;
  }

  /**
   * Only the host address and the canonical host name are stubbed, which gives fixed values with
   * no DNS lookup. Any other call on the mock returns Mockito's default value.
   */
  private InetAddress getMockInetAddress(String ip, String host) {
    InetAddress inetAddress = Mockito.mock(InetAddress.class);
    Mockito.when(inetAddress.getHostAddress()).thenReturn(ip);
    Mockito.when(inetAddress.getCanonicalHostName()).thenReturn(host);
    return inetAddress;
  }

  @Test
  public void testFindThenUpdateOrCreateServer() {
    final CmServerStateSynchronizer syncer = getCmServerStateSynchronizer(false);
    final InetAddress inetAddress = getMockInetAddress(IP_ADDRESS_0, HOSTNAME_0);

    // For cleaning up . . .
    AbstractBaseTest.RunnableWithCmfEM cleanup = new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        EntityManager em = cmfEM.getEntityManager();
        // This bulk JPQL delete removes every DbCmServer row. Expecting exactly one affected row
        // checks that the update step reused the created row rather than adding a second one.
        int affectedRow =
            em.createQuery("DELETE FROM " + DbCmServer.class.getName()).executeUpdate();
        Assert.assertEquals(1, affectedRow);
      }
    };

    // This shared "knowledge" is required to share knowledge between nested class instances.
    // Anonymous inner classes require every reference to be final.
    final String[] theCmServerId = new String[1];
    final Instant[] theLastUpdatedInstant = new Instant[1];

    // Create
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // The test saves the returned entity itself: persist is used here for the newly created
        // row, and merge is used in the update step.
        DbCmServer cmServer = syncer.findThenUpdateOrCreateCmServer(cmfEM, inetAddress);
        theCmServerId[0] = cmServer.getCmServerId();
        theLastUpdatedInstant[0] = cmServer.getLastUpdatedInstant();
        cmfEM.getEntityManager().persist(cmServer);
      }
    });

    // View
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // The row is looked up by the id captured in the create step, in a transaction that is
        // rolled back, so the check changes nothing.
        DbCmServer cmServer = cmfEM.findCmServerWithCmServerId(theCmServerId[0]);
        Assert.assertNotNull(cmServer);
        Assert.assertEquals(IP_ADDRESS_0, cmServer.getIpAddress());
        Assert.assertEquals(HOSTNAME_0, cmServer.getName());
      }
    });

    // Update
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Mimics an update.
        DbCmServer cmServer = syncer.findThenUpdateOrCreateCmServer(cmfEM, inetAddress);
        Assert.assertEquals(IP_ADDRESS_0, cmServer.getIpAddress());
        Assert.assertEquals(HOSTNAME_0, cmServer.getName());
        // The same id as in the create step shows that the existing row was found and updated
        // rather than replaced by a new one.
        Assert.assertEquals(theCmServerId[0], cmServer.getCmServerId());
        theLastUpdatedInstant[0] = cmServer.getLastUpdatedInstant();
        cmfEM.getEntityManager().merge(cmServer);
      }
    });

    // View
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCmServer cmServer = cmfEM.findCmServerWithCmServerId(theCmServerId[0]);
        Assert.assertNotNull(cmServer);
        Assert.assertEquals(IP_ADDRESS_0, cmServer.getIpAddress());
        Assert.assertEquals(HOSTNAME_0, cmServer.getName());
        Assert.assertEquals(theCmServerId[0], cmServer.getCmServerId());
        // The stored timestamp must equal the instant returned by the update step, which shows
        // that the merge wrote the refreshed value.
        Assert.assertEquals(theLastUpdatedInstant[0], cmServer.getLastUpdatedInstant());
      }
    });

    // Cleanup
    runInTransaction(cleanup);
  }

  @Test
  public void testDeleteExpiredServers() {
    final CmServerStateSynchronizer syncer = getCmServerStateSynchronizer(false);
    final InetAddress inetAddress0 = getMockInetAddress(IP_ADDRESS_0, HOSTNAME_0);
    final InetAddress inetAddress1 = getMockInetAddress(IP_ADDRESS_1, HOSTNAME_1);

    // Create record0: the first minion.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCmServer cmServer = syncer.findThenUpdateOrCreateCmServer(cmfEM, inetAddress0);
        Assert.assertNotNull(cmServer.getCmServerId());

        // Hardlink this record as "expired".
        Instant ONE_HOUR_AGO = Instant.now().minus(TimeUnit.HOURS.toMillis(1));
        // Setting the timestamp back 60 minutes puts this row outside the ten-minute window that
        // is passed to deleteExpiredCmServers below.
        cmServer.setLastUpdatedInstant(ONE_HOUR_AGO);

        cmfEM.getEntityManager().persist(cmServer);
      }
    });

    // Create record1: the second minion.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCmServer cmServer = syncer.findThenUpdateOrCreateCmServer(cmfEM, inetAddress1);
        Assert.assertNotNull(cmServer.getCmServerId());
        cmfEM.getEntityManager().persist(cmServer);
      }
    });

    // Kill record0 based on a timestamp: record0 has an obsolete timestamp.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // TimeUnit gives 600 here, so the threshold is passed as ten minutes in seconds. Record0
        // is about 3600 seconds old and record1 was just written, so only record0 should exceed
        // the threshold.
        long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
        cmfEM.deleteExpiredCmServers(TEN_MINUTES);
      }
    });

    // Check the database was deleted properly: ensure the first record is GONE.
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        String queryStr = "SELECT s FROM " + DbCmServer.class.getName() + " s ";
        List<DbCmServer> cmServers = cmfEM.getEntityManager()
                .createQuery(queryStr, DbCmServer.class)
                .getResultList();
        // Two rows were created and one is expected to remain, which is the fresh record1.
        Assert.assertEquals(1, cmServers.size());
      }
    });
  }

  @Test
  public void testStartedFlag() {
    CmServerStateSynchronizer syncer = getCmServerStateSynchronizer(false);
    // Shutdown before any start returns false. Start and shutdown each return true only for the
    // first call that actually changes the state.
    Assert.assertFalse(syncer.shutdown());

    Assert.assertTrue(syncer.start());
    // 2nd time returns false
    Assert.assertFalse(syncer.start());

    Assert.assertTrue(syncer.shutdown());
    // 2nd time returns false
    Assert.assertFalse(syncer.shutdown());
  }

  @Test
  public void testGetCmServerId() {
    CmServerStateSynchronizer syncer = getCmServerStateSynchronizer(true);
    // This is a precondition: the id file must not exist yet, so the first call below has to
    // create it.
    Assert.assertFalse(new File(TEMP_FILENAME).exists());

    UUID cmServerId0 = syncer.getCmServerId();
    Assert.assertTrue(new File(TEMP_FILENAME).exists());

    // The second call finds the existing file, so it should return the id that was written by the
    // first call.
    UUID cmServerId1 = syncer.getCmServerId();
    Assert.assertTrue(new File(TEMP_FILENAME).exists());

    // Ensure the test cleans up after itself.
    Assert.assertTrue(new File(TEMP_FILENAME).delete());

    // The file is deleted before this comparison, so it is removed even if the ids differ and the
    // assertion fails.
    Assert.assertEquals(cmServerId0.toString(), cmServerId1.toString());
  }

  @Test
  public void testGetLocalhostName() throws UnknownHostException {
    CmServerStateSynchronizer syncer = getCmServerStateSynchronizer(false);

    // Test with the parameter: return an external host that should be alive.
    InetAddress actual0 = syncer.determineLocalhost("a.root-servers.net");
    // This needs working DNS resolution for a public host name, because determineLocalhost is
    // given a name that can be resolved.
    Assert.assertEquals("198.41.0.4", actual0.getHostAddress());

    // Test localhost with null.
    InetAddress expected = java.net.InetAddress.getLocalHost();
    // With null, the result is expected to match InetAddress.getLocalHost(). It is compared by
    // canonical name and address rather than by object equality.
    InetAddress actual01 = syncer.determineLocalhost(null);
    Assert.assertEquals(expected.getCanonicalHostName(), actual01.getCanonicalHostName());
    Assert.assertEquals(expected.getHostAddress(), actual01.getHostAddress());

    // Test localhost with a bogus hostname
    InetAddress actual1 = syncer.determineLocalhost("-localhost*");
    // A name that cannot be resolved falls back to the local host, just as null does.
    Assert.assertEquals(expected.getCanonicalHostName(), actual1.getCanonicalHostName());
    Assert.assertEquals(expected.getHostAddress(), actual1.getHostAddress());
  }

  @Test
  public void testGetServerIdFileName() {
    /*
     * An imaginary test where the mock store decides the need for the existence
     * of a (currently) non-existent directory.
     */
    ScmParamTrackerStore paramStore = Mockito.mock(ScmParamTrackerStore.class);
    // The store points the storage path at a directory that does not exist.
    Mockito.when(paramStore.get(ScmParams.SERVER_STORAGE_PATH))
           .thenReturn("/_i_am_an_imaginary_directory_");

    // Ensure the util requires the directory's existence:
    CmServerStateSynchronizer syncer = new CmServerStateSynchronizer(emf, paramStore);
    String filename = syncer.getServerIdFileName();

    // Only the prefix is checked: when the configured directory is missing, the id file name falls
    // back to a path under the JVM's temporary directory.
    Assert.assertTrue(filename.startsWith(System.getProperty("java.io.tmpdir")));
  }
}
