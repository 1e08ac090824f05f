/*
 * Checks the conditions under which the Flume security config update listener creates a
 * GenerateCredentials command. A one-time setup builds Solr and Flume services and a Flume agent
 * role. Each test builds a non-trigger value and a trigger value for the agent config file
 * parameter, at either role-config-group or role level, and passes both to a shared check helper.
 * The helper feeds the listener config changes in steps and counts GenerateCredentials commands
 * after each step. The HDFS case expects a command as soon as the value contains
 * $KERBEROS_PRINCIPAL. The Solr case expects a command only once Solr's secure authentication is
 * set to kerberos.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link FlumeSecurityConfigUpdateListener}.
 */
public class FlumeSecurityConfigUpdateListenerTest extends BaseTest {

  /**
   * Every ConfigChange in these tests is keyed and built on this agent config file parameter, so
   * the listener always sees changes to this one spec.
   */
  private static final ParamSpec<?> SECURITY_PS = FlumeParams.AGENT_CONFIG_FILE;
  /**
   * One static listener instance, built with sdp and the "AGENT" role type, is shared by every
   * test in the class.
   */
  private static final FlumeSecurityConfigUpdateListener SCUL
      = new FlumeSecurityConfigUpdateListener(sdp, "AGENT");

  @BeforeClass
  public static void setupTest() {
    // Creates host h2, a cluster, the solr and flume services, the solr_service config, and role
    // agent1 of type AGENT on host h1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost h2 myhost2 5.5.5.6 /default",
      "createcluster testcluster 5",
      "createservice solr SOLR testcluster",
      "createservice flume FLUME testcluster",
      "createconfig solr_service solr flume",
      "createrole agent1 flume h1 AGENT"
    ));
  }

  @Test
  public void testTriggerForHdfsRoleConfigGroup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("agent1");
        DbRoleConfigGroup rcg = r.getRoleConfigGroup();
        DbService flume = r.getService();
        // Group-level config. The trigger value below carries $KERBEROS_PRINCIPAL on a line of its
        // own, and "blahValue" carries no marker.
        DbConfig nonTriggerConfig = new DbConfig(flume, rcg,
            SECURITY_PS.getTemplateName(), "blahValue");
        DbConfig triggerConfig = new DbConfig(flume, rcg,
            SECURITY_PS.getTemplateName(),
            "foo\n$KERBEROS_PRINCIPAL\nbar");

        checkTriggerGenerateCredentialsForHdfs(cmfEM, nonTriggerConfig,
            triggerConfig);
      }
    });
  }

  @Test
  public void testTriggerForHdfsRole() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("agent1");
        // Same values as the group-level test, but the configs are attached directly to the role.
        DbConfig nonTriggerConfig = new DbConfig(r,
            SECURITY_PS.getTemplateName(),
            "blahValue");
        DbConfig triggerConfig = new DbConfig(r,
            SECURITY_PS.getTemplateName(),
            "foo\n$KERBEROS_PRINCIPAL\nbar");

        checkTriggerGenerateCredentialsForHdfs(cmfEM, nonTriggerConfig,
            triggerConfig);
      }
    });
  }

  private void checkTriggerGenerateCredentialsForHdfs(CmfEntityManager cmfEM,
      DbConfig nonTriggerConfig, DbConfig triggerConfig) {
    Multimap<ParamSpec<?>, ConfigChange> configChanges
        = HashMultimap.create();
    // The counts below are absolute, so the helper needs the database to hold no
    // GenerateCredentials command when it starts.
    List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(0, genCredList.size());

    // When security is disabled, we don't do anything.
    configChanges.put(SECURITY_PS, new ConfigChange(SECURITY_PS, null,
        nonTriggerConfig));
    // First change is from null to the non-trigger value.
    SCUL.onConfigUpdate(cmfEM, configChanges);
    genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(0, genCredList.size());

    // When security is enabled, HDFS triggers command generation.
    configChanges.put(SECURITY_PS, new ConfigChange(SECURITY_PS,
        nonTriggerConfig, triggerConfig));
    // HashMultimap keeps both distinct ConfigChange values under SECURITY_PS, so this call sees
    // the earlier null-to-blah change as well as the new blah-to-trigger change.
    SCUL.onConfigUpdate(cmfEM, configChanges);
    genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    // Exactly one command is expected, not one per change in the map.
    Assert.assertEquals(1, genCredList.size());
  }

  // We check for security to be enabled on Solr even if HDFS security is
  // enabled. This test covers both.
  @Test
  public void testTriggerForSolrRoleConfigGroup() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("agent1");
        DbRoleConfigGroup rcg = r.getRoleConfigGroup();
        DbService flume = r.getService();
        DbConfig nonTriggerConfig = new DbConfig(flume, rcg,
            SECURITY_PS.getTemplateName(), "blahValue");
        // The Solr trigger is the text MorphlineSolrSink rather than a Kerberos principal marker.
        DbConfig triggerConfig = new DbConfig(flume, rcg,
            SECURITY_PS.getTemplateName(),
            "foo\nMorphlineSolrSink\nbar");

        checkTriggerGenerateCredentialsForSolr(cmfEM, nonTriggerConfig,
            triggerConfig);
      }
    });
  }

  @Test
  public void testTriggerForSolrRole() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbRole r = cmfEM.findRoleByName("agent1");
        DbConfig nonTriggerConfig = new DbConfig(r,
            SECURITY_PS.getTemplateName(),
            "blahValue");
        DbConfig triggerConfig = new DbConfig(r,
            SECURITY_PS.getTemplateName(),
            "foo\nMorphlineSolrSink\nbar");

        checkTriggerGenerateCredentialsForSolr(cmfEM, nonTriggerConfig,
            triggerConfig);
      }
    });
  }

  private void checkTriggerGenerateCredentialsForSolr(CmfEntityManager cmfEM,
      DbConfig nonTriggerConfig, DbConfig triggerConfig) {
    Multimap<ParamSpec<?>, ConfigChange> configChanges =
        HashMultimap.create();
    List<DbCommand> genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(0, genCredList.size());

    // When security is disabled, we don't do anything.
    configChanges.put(SECURITY_PS, new ConfigChange(SECURITY_PS, null,
        nonTriggerConfig));
    SCUL.onConfigUpdate(cmfEM, configChanges);
    genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(0, genCredList.size());

    // When no kerberos is enabled on Solr and security is enabled in Flume
    // config, we don't issue command.
    configChanges.put(SECURITY_PS, new ConfigChange(SECURITY_PS,
        nonTriggerConfig, triggerConfig));
    // The value now contains the sink, but Solr is not yet set to kerberos, so the count must stay
    // 0.
    SCUL.onConfigUpdate(cmfEM, configChanges);
    genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(0, genCredList.size());

    // Now enabling Kerberos on Solr service.
    configChanges.clear();
    // configChanges was cleared just above, so the next call sees only the null-to-non-trigger
    // change made after Solr is set to kerberos.
    om.beginConfigWork(cmfEM, "test flume CUL");
    om.setConfig(cmfEM, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos",
      cmfEM.findServiceByName("solr"), null, null, null, null);
    configChanges.put(SECURITY_PS, new ConfigChange(SECURITY_PS, null,
        nonTriggerConfig));
    // Kerberos on Solr alone is not enough: the Flume value still lacks the sink, so no command is
    // expected.
    SCUL.onConfigUpdate(cmfEM, configChanges);
    genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(0, genCredList.size());

    // Now it is enabled.
    configChanges.put(SECURITY_PS, new ConfigChange(SECURITY_PS,
        nonTriggerConfig, triggerConfig));
    // The map holds both changes again, and only now are both conditions met, so one command is
    // expected.
    SCUL.onConfigUpdate(cmfEM, configChanges);
    genCredList = cmfEM.findCommandsByName("GenerateCredentials");
    Assert.assertEquals(1, genCredList.size());
  }
}
