/*
 * Tests how GenericServiceCdhClient resolves Kerberos credentials and caches per-client state. A
 * shared HDFS and MapReduce cluster is created once through CLI commands and dropped after all
 * tests. Credentials come either from an explicit principal and keytab or from a role of a named
 * type that has a merged keytab; lookup fails with IllegalStateException when no such role exists.
 * The client-state cache is static, so the tests count its entries, check object identity, force
 * size-based eviction and clear it through a config-change listener. Tests that fill the cache
 * clear it in finally.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class GenericServiceCdhClientTest extends CmfEmBaseTest {

  @BeforeClass
  public static void beforeClass() {
    // The CLI setup runs once for the class: one host, HDFS with namenode, secondary namenode and
    // datanode roles plus directory configs, Kerberos authentication on hdfs1, and a MapReduce
    // service linked to hdfs1 with jobtracker and tasktracker roles.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost dcc_host foo 203.0.113.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 dcc_host NAMENODE",
        "createrole snn1 hdfs1 dcc_host SECONDARYNAMENODE",
        "createrole dn1 hdfs1 dcc_host DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig fs_checkpoint_dir_list /data hdfs1 snn1",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createconfig hadoop_security_authentication kerberos hdfs1",
        "createservice mapred1 MAPREDUCE cluster1",
        "createconfig hdfs_service hdfs1 mapred1",
        "createrole jt1 mapred1 foo JOBTRACKER",
        "createrole tt1 mapred1 bar TASKTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER"
    ));
  }

  @AfterClass
  public static void afterClass() {
    // The class-level setup writes to the database, so it is wiped once all tests have run.
    cleanDatabase();
  }

  @Test(expected = IllegalStateException.class)
  @CmfEm(readOnly=true)
  public void testNoRolesWithCredentials() {
    // If there are no roles with credentials throw an exception.
    DbService service = getEm().findServiceByName("hdfs1");
    // nn1 has no merged keytab in this read-only test, so no NAMENODE role can supply credentials
    // and the call throws.
    GenericServiceCdhClient.getKerberosCredentials(sdp,
        getEm(), service, HdfsServiceHandler.RoleNames.NAMENODE.name());
  }

  @Test
  @CmfEm
  public void testMatchingRolesWithCredentials() {
    // Find a matching role and use its credentials.
    DbRole role = getEm().findRoleByName("nn1");
    // Giving nn1 a merged keytab is what makes it a usable credential source for the NAMENODE
    // lookup.
    role.setMergedKeytab(new byte[] {10});
    GenericServiceCdhClient.KerberosCredentials creds = GenericServiceCdhClient
        .getKerberosCredentials(sdp, getEm(), role.getService(),
            HdfsServiceHandler.RoleNames.NAMENODE.name());
    // The principal is produced by the client code and not taken from the test; only the keytab
    // comes straight from the role.
    Assert.assertEquals("hdfs/foo@HADOOP.COM", creds.principal);
    Assert.assertArrayEquals(role.getMergedKeytab(), creds.keytab);
  }

  @Test
  @CmfEm
  public void testCustomCredentials() {
    // Custom credentials first, then credentials of a matching role.
    DbService service = getEm().findServiceByName("hdfs1");
    byte[] testKeyTab = new byte[] {11};
    String principal = "foo/foo@REALM.example";

    GenericServiceCdhClient client = null;
    try {
      // The explicit-credentials constructor stores the given principal and keytab unchanged on
      // the client state.
      client = new GenericServiceCdhClient(sdp, service, principal, testKeyTab);
      Assert.assertEquals(principal, client.clientState.krbCredentials.principal);
      Assert.assertArrayEquals(testKeyTab, client.clientState.krbCredentials.keytab);

      // Matching roles.
      DbRole role = getEm().findRoleByName("nn1");
      testKeyTab = new byte[] {12};
      role.setMergedKeytab(testKeyTab);

      // The role-type constructor looks up nn1's new keytab, so it returns the same computed
      // principal but the updated bytes.
      client = new GenericServiceCdhClient(sdp, service,
          HdfsServiceHandler.RoleNames.NAMENODE.name());
      Assert.assertEquals("hdfs/foo@HADOOP.COM",
          client.clientState.krbCredentials.principal);
      Assert.assertArrayEquals(testKeyTab, client.clientState.krbCredentials.keytab);

    } finally {
      // So other tests aren't broken.
      GenericServiceCdhClient.clearCache();
    }
  }

  @Test
  @CmfEm
  public void testClientCache() {
    DbService service = getEm().findServiceByName("hdfs1");
    DbService service2 = getEm().findServiceByName("mapred1");

    byte[] testKeyTab = new byte[] {11};
    byte[] testKeyTab2 = new byte[] {13};

    String principal = "foo/foo@REALM.example";
    String principal2 = "foobar/foo@REALM.example";

    try {
      GenericServiceCdhClient client = new GenericServiceCdhClient(sdp,
          service, principal, testKeyTab);

      Assert.assertEquals(principal, client.clientState.krbCredentials.principal);
      Assert.assertArrayEquals(testKeyTab, client.clientState.krbCredentials.keytab);
      // The first client creates exactly one cache entry.
      Assert.assertEquals(1, GenericServiceCdhClient.getClientCache().size());

      // Test client cache.
      GenericServiceCdhClient client2 = new GenericServiceCdhClient(sdp,
          service, principal, testKeyTab);
      // The same service, principal and keytab give back the identical cached state object, and no
      // entry is added.
      Assert.assertTrue(client2.clientState == client.clientState);
      Assert.assertArrayEquals(testKeyTab, client2.clientState.krbCredentials.keytab);
      Assert.assertEquals(1, GenericServiceCdhClient.getClientCache().size());

      // Test that using the same service with a different client will
      // create a new ServiceState.
      GenericServiceCdhClient client3 = new GenericServiceCdhClient(sdp,
          service, principal, testKeyTab2);
      // Changing only the keytab counts as a different client, so a second entry is made.
      Assert.assertTrue(client3.clientState != client.clientState);
      Assert.assertArrayEquals(testKeyTab2, client3.clientState.krbCredentials.keytab);
      Assert.assertEquals(2, GenericServiceCdhClient.getClientCache().size());

      // Test that same client with different service creates new
      // serviceState.
      GenericServiceCdhClient client4 = new GenericServiceCdhClient(sdp,
          service2, principal, testKeyTab2);
      // Changing only the service also yields a new state, bringing the count to 3.
      Assert.assertTrue(client3.clientState != client4.clientState);
      Assert.assertTrue(client2.clientState != client4.clientState);
      Assert.assertEquals(3, GenericServiceCdhClient.getClientCache().size());

      GenericServiceCdhClient client5 = new GenericServiceCdhClient(sdp,
          service2, principal2, testKeyTab2);
      // Changing only the principal yields a fourth distinct entry.
      Assert.assertTrue(client4.clientState != client5.clientState);
      Assert.assertTrue(client3.clientState != client5.clientState);
      Assert.assertTrue(client2.clientState != client5.clientState);
      Assert.assertArrayEquals(testKeyTab2, client3.clientState.krbCredentials.keytab);
      Assert.assertEquals(4, GenericServiceCdhClient.getClientCache().size());

      // Test a role's credentials on a service already in the cache.
      DbRole role = getEm().findRoleByName("nn1");
      role.setMergedKeytab(testKeyTab);
      // Credentials resolved from nn1 add a fifth entry, distinct from all the explicit-credential
      // states, even though the service and keytab match earlier ones.
      GenericServiceCdhClient client6 = new GenericServiceCdhClient(sdp,
          service, HdfsServiceHandler.RoleNames.NAMENODE.name());

      Assert.assertEquals("hdfs/foo@HADOOP.COM",
          client6.clientState.krbCredentials.principal);
      Assert.assertArrayEquals(testKeyTab,
          client6.clientState.krbCredentials.keytab);
      Assert.assertTrue(client5.clientState != client6.clientState);
      Assert.assertTrue(client4.clientState != client6.clientState);
      Assert.assertTrue(client3.clientState != client6.clientState);
      Assert.assertTrue(client2.clientState != client6.clientState);
      Assert.assertEquals(5, GenericServiceCdhClient.getClientCache().size());

      // Test JT role on the MapReduce service.
      role = getEm().findRoleByName("jt1");
      role.setMergedKeytab(testKeyTab);
      // The jobtracker lookup on the MapReduce service adds a sixth entry.
      GenericServiceCdhClient client7 = new GenericServiceCdhClient(sdp,
          service2, MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
      Assert.assertEquals("hdfs/foo@HADOOP.COM",
          client6.clientState.krbCredentials.principal);
      Assert.assertArrayEquals(testKeyTab,
          client6.clientState.krbCredentials.keytab);
      Assert.assertTrue(client6.clientState != client7.clientState);
      Assert.assertTrue(client5.clientState != client7.clientState);
      Assert.assertTrue(client4.clientState != client7.clientState);
      Assert.assertTrue(client3.clientState != client7.clientState);
      Assert.assertTrue(client2.clientState != client7.clientState);
      Assert.assertEquals(6, GenericServiceCdhClient.getClientCache().size());

      // The same role again reuses the cached client state.
      GenericServiceCdhClient client8 = new GenericServiceCdhClient(sdp,
          service2, MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
      // Repeating the jobtracker lookup hits the cache, so the state is identical and the count
      // stays at 6.
      Assert.assertTrue(client7.clientState == client8.clientState);
      Assert.assertEquals(6, GenericServiceCdhClient.getClientCache().size());

      // Test cache eviction.
      long currentCacheSize = GenericServiceCdhClient.getClientCache().size();
      // The loop adds just enough new principals to go one past the limit; for example, with 6
      // entries and a limit of 10 it runs 5 times, reaching 11 entries, which forces one eviction.
      for (int i = 0; i < GenericServiceCdhClient.getMaxClients() -
          currentCacheSize + 1; i++) {
        new GenericServiceCdhClient(sdp, service, principal + i, testKeyTab);
      }
      // The first cache entry should be evicted.
      client8 = new GenericServiceCdhClient(sdp, service,
          principal, testKeyTab);
      // The original client's entry is the one evicted, so rebuilding it makes a new state object
      // while the size is held at the limit.
      Assert.assertFalse(client.clientState == client8.clientState);
      Assert.assertEquals(GenericServiceCdhClient.getMaxClients(),
          GenericServiceCdhClient.getClientCache().size());

      // Test that a config change blows the cache away.
      GenericServiceCdhClient.ServiceConfigListener scl =
          new GenericServiceCdhClient.ServiceConfigListener();
      Multimap<ParamSpec<?>, ConfigChange> changedConfigs =
          HashMultimap.create();
      ParamSpec<?> spec =
          StringParamSpec.builder().descriptionKey("a").templateName("b")
          .displayNameKey("blah").build();
      DbConfig config = new DbConfig(service, "a", "b");
      changedConfigs.put(spec, new ConfigChange(spec, config, config));
      // A config update on one of the cached services clears the whole cache, leaving zero
      // entries.
      scl.onConfigUpdate(getEm(), changedConfigs);
      Assert.assertEquals(0, GenericServiceCdhClient.getClientCache().size());
    } finally {
      // So other tests aren't broken.
      GenericServiceCdhClient.clearCache();
    }
  }

  @Test(expected = IllegalStateException.class)
  @CmfEm
  public void testNonMatchingRolesWithCredentials() {
    // Returning credentials for a non matching role is not supported.
    DbRole role = getEm().findRoleByName("dn1");
    role.setMergedKeytab(new byte[] {20});
    // dn1 has a keytab, but its role type is not NAMENODE, so it is not used and the lookup
    // throws.
    GenericServiceCdhClient
        .getKerberosCredentials(sdp, getEm(), role.getService(),
            HdfsServiceHandler.RoleNames.NAMENODE.name());
  }
}
