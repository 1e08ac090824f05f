/*
 * Sets up an HDFS service using Kerberos, with NameNode and secondary NameNode roles, then drives
 * SecurityRealmUpdateListener through the server-wide config container. Every role gets a marker
 * keytab and one credential is persisted. A locale change must leave all of this untouched and
 * create no command. A security realm change must clear every role's merged keytab, remove all
 * credentials and create one GenerateCredentials command.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbCredential;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SecurityRealmUpdateListenerTest extends BaseTest {
  /**
   * Shared by all tests in the class, and built from the inherited shr and om.
   */
  private static final SecurityRealmUpdateListener cul = new SecurityRealmUpdateListener(
      shr, om);

  private static final ParamSpec<?> REALM_PS = ScmParams.SECURITY_REALM;
  private static final ParamSpec<?> FOO_PS = ScmParams.LOCALE;

  @Before
  public void setupTest() {
    TestUtils.interpretCli(sdp, Arrays.asList("createhost host host 1.2.3.4 /default",
        "createservice hdfs1 HDFS", "createrole nn1 hdfs1 host NAMENODE",
        "createrole snn1 hdfs1 host SECONDARYNAMENODE",
        "createconfig hadoop_security_authentication kerberos hdfs1"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testSecurityRealmUpdateListener() {
    final byte[] initialKeyTab = "foobar".getBytes();
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Cancel any synchronous credentials generation command from the
        // above role creations.
        for (DbCommand genCred : cmfEM
            .findCommandsByName("GenerateCredentials")) {
          genCred.finish(Enums.CommandState.CANCELLED, false, "Cancel");
        }
        for (DbRole r : cmfEM.findAllRoles()) {
          // Every role gets a non-null keytab, so the later null checks show that the realm change
          // reset each of them.
          r.setMergedKeytab(initialKeyTab);
        }
        // Exactly one credential exists before the changes, which gives the counts of one and then
        // zero asserted below.
        DbCredential cred = new DbCredential("hdfs/host@HADOOP.COM",
            initialKeyTab);
        cmfEM.persistCredential(cred);

        Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap
            .create();

        // config change that should not affect anything
        DbConfig fooBar = new DbConfig(
            cmfEM.getScmConfigProvider().getConfigContainer(),
            FOO_PS.getTemplateName(), "foo");
        configChanges.put(FOO_PS,
            new ConfigChange(FOO_PS, (DbConfig) null, fooBar));
        cul.onConfigUpdate(cmfEM, configChanges);
        for (DbRole r : cmfEM.findAllRoles()) {
          Assert.assertNotNull(r.getMergedKeytab());
        }
        Assert.assertEquals(1, cmfEM.findAllCredentials().size());
        Assert.assertTrue(cmfEM
            .findCommandsByName("GenerateCredentials")
            .isEmpty());

        // Realm changes
        DbConfig realm = new DbConfig(
            cmfEM.getScmConfigProvider().getConfigContainer(),
            REALM_PS.getTemplateName(), "CORP.EXAMPLE");
        // The locale change is still in the map, so the listener sees both entries together.
        configChanges.put(REALM_PS,
            new ConfigChange(REALM_PS, (DbConfig) null, realm));
        cul.onConfigUpdate(cmfEM, configChanges);
        for (DbRole r : cmfEM.findAllRoles()) {
          // Every role is checked, not just those of one role type.
          Assert.assertNull(r.getMergedKeytab());
        }
        Assert.assertTrue(cmfEM.findAllCredentials().isEmpty());
        // a gen creds command should have been created
        Assert.assertEquals(
            1,
            cmfEM.findCommandsByName(
                "GenerateCredentials").size());
      }
    });
  }
}
