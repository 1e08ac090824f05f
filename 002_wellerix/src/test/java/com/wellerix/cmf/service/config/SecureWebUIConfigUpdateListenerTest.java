/*
 * Feeds config change maps to SecureWebUIConfigUpdateListener inside a rollback transaction. The
 * cluster has an HDFS service with NameNode, secondary NameNode and balancer roles, plus a
 * MapReduce service. A change to an unrelated parameter must leave the keytabs alone and create no
 * GenerateCredentials command. A secure web UI change must queue one such command and clear the
 * merged keytab of the NameNode and secondary NameNode only.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SecureWebUIConfigUpdateListenerTest extends AbstractServiceTest {

  private static final ParamSpec<?> SECURE_WEB_UI_PS =
      SecurityParams.SECURE_WEB_UI;

  /**
   * A single listener is built from sdp when the class loads and is shared by every test in the
   * class.
   */
  private static final SecureWebUIConfigUpdateListener listener =
      new SecureWebUIConfigUpdateListener(sdp);

  @Before
  public void setupTest() {
    // setupTest runs before each test and creates the host, cluster, services and roles through
    // CLI commands. cleanup then cleans the database after the test.
    TestUtils.interpretCli(sdp,
        Arrays.asList(
            "createhost host host 1.2.3.4 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 host NAMENODE",
            "createrole snn1 hdfs1 host SECONDARYNAMENODE",
            "createrole bal1 hdfs1 host BALANCER",
            "createservice mr1 MAPREDUCE",
            "createrole jt1 mr1 host JOBTRACKER")
    );
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testTriggerGenerateCredentials() {
    // If a non-secure web UI related configuration changes, we should not
    // trigger generate credentials.
    final ParamSpec<?> FOO_BAR_PS = HdfsParams.AUTOFAILOVER_ENABLED;

    // A marker keytab. assertEquals on two byte arrays compares object identity, so the later
    // checks confirm that the same array is still set.
    final byte[] initialKeyTab = "foobar".getBytes();

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        for (DbRole r : hdfs.getRoles()) {
          // Every HDFS role gets a non-null keytab, so a null found later shows which roles the
          // listener cleared.
          r.setMergedKeytab(initialKeyTab);
        }

        Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap
            .create();

        assertGenCredsCommand(cmfEM, 0);
        DbConfig fooBar = new DbConfig(hdfs, FOO_BAR_PS.getTemplateName(),
            "true");
        // The change has no previous config (null) and a new value of "true".
        configChanges.put(FOO_BAR_PS,
            new ConfigChange(FOO_BAR_PS, (DbConfig) null, fooBar));
        listener.onConfigUpdate(cmfEM, configChanges);
        assertGenCredsCommand(cmfEM, 0);
        for (DbRole r : hdfs.getRoles()) {
          Assert.assertEquals(initialKeyTab, r.getMergedKeytab());
        }

        // secure web UI config change triggers GenerateCredentials
        om.beginConfigWork(cmfEM, "Secure web UI config test");
        DbConfig secureWebUICfg = new DbConfig(hdfs, SECURE_WEB_UI_PS
            .getTemplateName(), "true");
        // configChanges still holds the unrelated change, so the listener now receives both
        // entries in one map.
        configChanges.put(SECURE_WEB_UI_PS,
            new ConfigChange(SECURE_WEB_UI_PS, (DbConfig) null,
                secureWebUICfg));
        listener.onConfigUpdate(cmfEM, configChanges);
        // Exactly one command is expected even though the map carries two changes.
        assertGenCredsCommand(cmfEM, 1);

        // This should only affect HTTP roles (NAMENODE and SNN)
        Assert.assertNull(cmfEM.findRoleByName("nn1").getMergedKeytab());
        Assert.assertNull(cmfEM.findRoleByName("snn1").getMergedKeytab());
        // The balancer keeps the very same array object, so its keytab was never reset.
        Assert.assertEquals(initialKeyTab, cmfEM.findRoleByName("bal1")
            .getMergedKeytab());
      }

      /* Assert that the count of GenerateCredentials commands is expectedSize. */
      private void assertGenCredsCommand(CmfEntityManager cmfEM,
          int expectedSize) {
        List<DbCommand> genCredList = cmfEM
            .findCommandsByName("GenerateCredentials");
        Assert.assertEquals(expectedSize, genCredList.size());
      }
    });
  }
}
