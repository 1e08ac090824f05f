/*
 * Checks that the Solr authentication config listener starts credential regeneration only when the
 * secure-authentication parameter changes. setupTest builds one cluster through CLI commands:
 * ZooKeeper, HDFS and a Solr service set to kerberos, with one role each on host h1. It then
 * finishes any GenerateCredentials commands already present, so the test's command counts start
 * clean. The test runs inside a rollback transaction. It first sends an unrelated data-dir change,
 * which must leave commands and keytabs alone. It then adds the authentication change, which must
 * create exactly one GenerateCredentials command and clear solr1's merged keytab.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.components.SolrAuthenticationConfigUpdateListener;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests SolrAuthenticationConfigUpdateListener.
 */
public class SolrAuthenticationConfigUpdateListenerTest extends AbstractServiceTest {

  /**
   * The authentication parameter whose change is expected to trigger credential generation.
   */
  private static final ParamSpec<?> PS = SolrParams.SOLR_SECURE_AUTHENTICATION;
  /**
   * Built once when the class loads, from the inherited shr and om, and shared by every test
   * method.
   */
  private static final SolrAuthenticationConfigUpdateListener LISTENER =
      new SolrAuthenticationConfigUpdateListener(shr, om);

  @Before
  public void setupTest() {
    // Links search1 to zk1 and hdfs1 and gives it a data dir and znode, so the Solr service is
    // fully configured before the listener sees any change.
    TestUtils.interpretCli(sdp, Arrays.asList("createcluster cluster1 5",
        "createservice zk1 ZOOKEEPER cluster1",
        "createservice hdfs1 HDFS cluster1",
        "createservice search1 SOLR cluster1",
        "createconfig solr_security_authentication kerberos search1",
        "createhost h1 h1 1.1.1.1",
        "createrole zks1 zk1 h1 SERVER",
        "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole solr1 search1 h1 SOLR_SERVER",
        "createconfig zookeeper_service zk1 search1",
        "createconfig hdfs_service hdfs1 search1",
        "createconfig hdfs_data_dir /blah search1",
        "createconfig zookeeper_znode /foobar search1"
    ));
    // Marks each existing GenerateCredentials command CANCELLED, so commands created during setup
    // don't upset the exact counts asserted later.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbCommand cmd : cmfEM.findCommandsByName("GenerateCredentials")) {
          cmd.finish(Enums.CommandState.CANCELLED, false, "cancelled");
        }
      }
    });
  }

  @Test
  public void testTriggerGenerateCredentials() {
    final ParamSpec<?> FOO_BAR_PS = SolrParams.SOLR_DATA_DIR;
    // Set on every search1 role so the test can tell whether the listener replaced or cleared the
    // keytab.
    final byte[] initialKeyTab = "foobar".getBytes();
    // Rolls back at the end, so the config changes and commands created here don't leak into other
    // tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService search = cmfEM.findServiceByName("search1");
        for (DbRole r : search.getRoles()) {
          r.setMergedKeytab(initialKeyTab);
        }

        // change some other config
        Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();
        // A data-dir change that has nothing to do with authentication; the listener should ignore
        // it.
        DbConfig fooBar = new DbConfig(search, FOO_BAR_PS.getTemplateName(), "true");
        configChanges.put(FOO_BAR_PS, new ConfigChange(FOO_BAR_PS, null, fooBar));
        LISTENER.onConfigUpdate(cmfEM, configChanges);

        // check there's no credential changes
        assertGenCredsCommand(cmfEM, 0);
        for (DbRole r : search.getRoles()) {
          // assertEquals on two byte arrays uses Object.equals, which is identity for arrays, so
          // this checks that the very same array instance is still set.
          Assert.assertEquals(initialKeyTab, r.getMergedKeytab());
        }

        // Opens config work on om before the change that is expected to produce a command.
        om.beginConfigWork(cmfEM, "Solr auth test");
        // change authentication
        DbConfig secureWebUICfg = new DbConfig(search, PS.getTemplateName(), "kerberos");
        // The multimap still holds the data-dir change, so this call receives both changes and
        // must still create only one command.
        configChanges.put(PS, new ConfigChange(PS, null, secureWebUICfg));
        LISTENER.onConfigUpdate(cmfEM, configChanges);

        // we expect exactly 1 gen creds command
        assertGenCredsCommand(cmfEM, 1);
        // Generating credentials for solr1 also drops its existing merged keytab.
        Assert.assertNull(cmfEM.findRoleByName("solr1").getMergedKeytab());
      }

      // Counts every GenerateCredentials command the entity manager finds, including any left over
      // from earlier steps in the same transaction.
      private void assertGenCredsCommand(CmfEntityManager cmfEM, int expectedSize) {
        List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
        Assert.assertEquals(expectedSize, genCredList.size());
      }
    });

  }

}
