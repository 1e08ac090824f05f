package com.wellerix.cmf.service.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import com.wellerix.cmf.service.hbase.components.HbaseRestServerSecurityListener;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks which HBase config changes make the REST server listener create a GenerateCredentials
 * command and clear keytabs.
 */
public class HbaseRestServerSecurityListenerTest extends AbstractServiceTest {

  private static final ParamSpec<?> PS = HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION;
  private static final HbaseRestServerSecurityListener listener =
      new HbaseRestServerSecurityListener(shr, om);

  /**
   * Each test builds one host with a master, a region server and a REST server, and cleanDatabase
   * removes it afterwards.
   */
  @Before
  public void setupTest() {
    TestUtils.interpretCli(sdp, Arrays.asList(
        "createhost host host 1.2.3.4 /default",
        "createcluster cluster1 5",
        "createservice hbase1 HBASE cluster1",
        "createrole master1 hbase1 host MASTER",
        "createrole rs1 hbase1 host REGIONSERVER",
        "createrole rest1 hbase1 host HBASERESTSERVER"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testListenerOnSecureCluster() {
    checkTriggerGenerateCredentials(true);
  }

  @Test
  public void testListenerOnUnsecureCluster() {
    checkTriggerGenerateCredentials(false);
  }

  /**
   * Tests which HBase config changes trigger a generate credentials command
   * when they are updated.
   */
  private void checkTriggerGenerateCredentials(boolean secure) {
    // Setting Kerberos on the service creates its own GenerateCredentials command; it is cancelled
    // so the counts below start from zero.
    if (secure) {
      TestUtils.interpretCli(sdp, Arrays.asList(
          "createconfig hbase_security_authentication kerberos hbase1"));
      // If we are on a secure cluster, we expect a generate credential
      // command to already be created. We'll cancel it so that it won't
      // show up in any future lists.
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          for (DbCommand cmd : cmfEM.findCommandsByName("GenerateCredentials")) {
            cmd.finish(Enums.CommandState.CANCELLED, false, "cancelled");
          }
        }
      });
    }

    // Secure authorization is a change that has nothing to do with the
    // REST server's security.
    final ParamSpec<?> FOO_BAR_PS = HbaseParams.HBASE_SECURE_AUTHORIZATION;
    // Every role's keytab is set to this array, so an assertEquals on the same reference shows
    // which keytabs were left alone.
    final byte[] initialKeyTab = "foobar".getBytes();

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase1");

        // Set each of the roles' merged keytab, so we can check later
        // which of them get wiped out.
        for (DbRole r : hbase.getRoles()) {
          r.setMergedKeytab(initialKeyTab);
        }

        // Start with a non-impactful change and make sure
        // that the command is not triggered.
        Multimap<ParamSpec<?>, ConfigChange> configChanges =
            HashMultimap.create();
        assertGenCredsCommand(cmfEM, 0);
        DbConfig fooBar = new DbConfig(hbase, FOO_BAR_PS.getTemplateName(), "true");
        configChanges.put(FOO_BAR_PS, new ConfigChange(FOO_BAR_PS, null, fooBar));

        // A change unrelated to REST server security must neither create a command nor clear any
        // keytab.
        listener.onConfigUpdate(cmfEM, configChanges);
        assertGenCredsCommand(cmfEM, 0);
        for (DbRole r : hbase.getRoles()) {
          assertEquals(initialKeyTab, r.getMergedKeytab());
        }

        // Begin config work before making the relevant change.
        om.beginConfigWork(cmfEM, "Secure REST Server config test");

        // Now make the relevant REST server change.
        DbConfig secureWebUICfg = new DbConfig(hbase,
            PS.getTemplateName(), "kerberos");
        configChanges.put(PS,
            new ConfigChange(PS, null, secureWebUICfg));
        // The multimap still holds the unrelated change, so the listener sees both changes
        // together.
        listener.onConfigUpdate(cmfEM, configChanges);

        // A secured cluster gets one GenerateCredentials command, a non secure
        // one gets none. Only the REST server's keytab is wiped out.
        assertGenCredsCommand(cmfEM, secure ? 1 : 0);
        assertEquals(initialKeyTab, cmfEM.findRoleByName("master1").getMergedKeytab());
        assertEquals(initialKeyTab, cmfEM.findRoleByName("rs1").getMergedKeytab());
        // Only the REST server's keytab is cleared, whether or not the cluster is secure; only the
        // command count depends on security.
        assertNull(cmfEM.findRoleByName("rest1").getMergedKeytab());
      }

      private void assertGenCredsCommand(CmfEntityManager cmfEM, int expectedSize) {
        List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
        assertEquals(expectedSize, genCredList.size());
      }
    });
  }
}
