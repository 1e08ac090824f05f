/*
 * Exercises TriggersDao's reading and editing of alarm trigger lists at three scopes: a service
 * with its roles and role config groups, a host paired with the all-hosts config container, and a
 * role paired with its role config group. Setup builds a small HDFS cluster through CLI commands
 * and a fresh TriggersDao. Each test seeds alarm JSON through the static setAlarmsFor helpers,
 * then opens a CmfEntityManager, calls the dao and reads the summary back inside that same
 * transaction. Writes run between begin and commit, pure reads in a read-only transaction, and
 * every manager is closed in finally. Most checks compare counts, names and expression markers
 * against generated lists of 20 or 30 alarms.
 */
package com.wellerix.server.web.cmf.triggers.components;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.AlarmConfigParamSpec;
import com.wellerix.cmf.service.config.AlarmConfigParamSpecTest;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmConfigException;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.MessageException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for TriggersDao.
 */
public class TriggersDaoTest extends BaseTest {
  /**
   * Built anew in setupTriggersDaoTest before every test. It is used inside open transactions and,
   * in testNoChangeIfEnabledFlagSame, on a plain parsed list with no transaction at all.
   */
  private TriggersDao triggersDao;

  /**
   * Holds null and is passed as the comment argument of every set-suppressed call, so each
   * suppression in this class runs with no comment text.
   */
  private final String NO_COMMENT = null;

  /**
   * Runs before each test, so every test starts from the same cluster. The CLI script has to run
   * first, because the helpers and the tests look up hdfs1, nn1 and foo by name.
   */
  @Before
  public void setupTriggersDaoTest() {
    // Creates hosts foo and bar, cluster1, the HDFS service hdfs1 and three roles: nn1 and snn1 on
    // foo and dn1 on bar, each with a directory config, plus one service-level config. nn1 is the
    // only role the tests give alarms, which is why role maps are expected to hold just nn1 or its
    // group, hdfs1-NAMENODE-BASE.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createconfig fs_checkpoint_dir_list /foobar hdfs1 snn1",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_data_dir_list /bar hdfs1 dn1",
        "createconfig dfs_block_local_path_access_user impala hdfs1"
        ));
    // Takes the same sdp the CLI script ran against, together with the base test's emf, so the dao
    // works on the objects just created.
    triggersDao = new TriggersDao(emf, sdp);
  }

  @After
  public void teardown() {
    // Clears the database after every test. Each test writes alarm lists whose exact counts (19,
    // 20, 21, 29, 30) are asserted, and the next test's counts assume it starts with none.
    cleanDatabase();
  }

  @Test
  public void testGetServiceAlarmsNoRoles() throws AlarmConfigException {
    // The asserts compare this exact string with safeToJson of what the dao returns. Storage plus
    // reserialization with false must therefore reproduce it character for character, alarm order
    // included.
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForService("hdfs1", alarmsConfigs);
    // nn1 also gets alarms. The empty rolesAlarms below then shows that the false flag keeps roles
    // out, and that the map is not empty just because no role has alarms.
    setAlarmsForRole("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Read-only transaction for a test that only reads. close in finally ends it even when an
      // assert throws.
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("hdfs1");
      // false asks for the service's own alarms only. testGetServiceAlarmsWithRoles makes the same
      // call with true.
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.serviceAlarms, false));
      Assert.assertTrue(alarmSummary.rolesAlarms.isEmpty());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSetEnabledServiceAlarm() throws AlarmConfigException {
    // Runs the case twice, first setting alarm0 enabled and then disabled, so both directions of
    // the flag are checked.
    testSetEnabledServiceImpl(true);
    testSetEnabledServiceImpl(false);
  }

  private void testSetEnabledServiceImpl(boolean enabled) throws AlarmConfigException {
    // Each pass writes the service and nn1 lists again through the helpers before alarm0 is
    // touched.
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForService("hdfs1", alarmsConfigs);
    setAlarmsForRole("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Uses begin rather than the read-only variant because setEnabledForServiceTrigger writes.
      // The read below sees the change inside the same open transaction, before commit.
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hdfs1");
      // Changes only the entry named alarm0 in hdfs1's service list. The test relies on the
      // generated list containing that name.
      triggersDao.setEnabledForServiceTrigger(s, "alarm0", enabled);
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);
      // Stops at the first alarm0 and checks only its flag. Other entries are not inspected here,
      // unlike in the host and role variants.
      for (AlarmConfig config : alarmSummary.serviceAlarms) {
        if (config.getTriggerName().equals("alarm0")) {
          Assert.assertEquals(enabled, config.isEnabled());
          break;
        }
      }
      Assert.assertTrue(alarmSummary.rolesAlarms.isEmpty());
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSetSuppressedServiceAlarm() throws AlarmConfigException {
    testSetSuppressedServiceImpl(true);
    testSetSuppressedServiceImpl(false);
  }

  /**
   * Same two-pass shape as the enabled test, toggling suppression of alarm0 first to true and then
   * to false. The service and nn1 lists are written again at the start of each pass.
   */
  private void testSetSuppressedServiceImpl(boolean suppressed) throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForService("hdfs1", alarmsConfigs);
    setAlarmsForRole("nn1", alarmsConfigs);


    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hdfs1");
      // Suppression, like enabling, targets only the service list here. rolesAlarms is again left
      // out by the false flag on the read below.
      triggersDao.setSuppressedForServiceTrigger(s, "alarm0", suppressed, NO_COMMENT);
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);
      for (AlarmConfig config : alarmSummary.serviceAlarms) {
        if (config.getTriggerName().equals("alarm0")) {
          // isSuppressed must match the argument in both passes.
          Assert.assertEquals(suppressed, config.isSuppressed());
          break;
        }
      }
      Assert.assertTrue(alarmSummary.rolesAlarms.isEmpty());
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }


  @Test
  public void testNoChangeIfEnabledFlagSame() throws AlarmConfigException {
    // A single alarm, alarm0, is all the trace needs. The first call below returning true shows
    // that a generated alarm starts out enabled.
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(1);
    // setEnabledTrigger works directly on this parsed list, with no entity manager involved, and
    // returns true only when it flips a flag. Each call sees the flag the previous call left, so
    // entries are edited in place. Trace: enabled→false true, false→false false, false→true true,
    // true→true false, and alarm1 is absent so both calls return false.
    List<AlarmConfig> alarmsList = AlarmConfig.safeFromAlarmsConfigJson(alarmsConfigs);
    // Enable to disable, changed.
    Assert.assertEquals(true, triggersDao.setEnabledTrigger(alarmsList, "alarm0", false));
    // Disable to disable, no change.
    Assert.assertEquals(false, triggersDao.setEnabledTrigger(alarmsList, "alarm0", false));
    // Disable to enabled, changed.
    Assert.assertEquals(true, triggersDao.setEnabledTrigger(alarmsList, "alarm0", true));
    // Enable to enabled, no change.
    Assert.assertEquals(false, triggersDao.setEnabledTrigger(alarmsList, "alarm0", true));
    // Not found, no change.
    Assert.assertEquals(false, triggersDao.setEnabledTrigger(alarmsList, "alarm1", true));
    // Not found, no change.
    Assert.assertEquals(false, triggersDao.setEnabledTrigger(alarmsList, "alarm1", false));
  }

  @Test
  public void testGetServiceAlarmsWithRoles() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForService("hdfs1", alarmsConfigs);
    setAlarmsForRole("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("hdfs1");
      // true adds the per-role and per-group maps. rolesAlarms is keyed by role name and holds
      // only roles that have their own alarms, so nn1 is the single entry and lookups for snn1 and
      // dn1 return null.
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, true);
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.serviceAlarms, false));
      Assert.assertEquals(1, alarmSummary.rolesAlarms.size());
      Assert.assertNotNull(alarmSummary.rolesAlarms.get("nn1"));
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.rolesAlarms.get("nn1"), false));
      Assert.assertEquals(null, alarmSummary.rolesAlarms.get("snn1"));
      Assert.assertEquals(null, alarmSummary.rolesAlarms.get("dn1"));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetServiceAlarmsWithRoleConfigGroups() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForService("hdfs1", alarmsConfigs);
    // Alarms go on nn1's role config group instead of on nn1 itself. rolesAlarms stays empty and
    // the list appears in roleConfigGroupsAlarms under the group's name.
    setAlarmsForRoleConfigGroup("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService s = cmfEM.findServiceByName("hdfs1");
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, true);
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.serviceAlarms, false));
      Assert.assertEquals(0, alarmSummary.rolesAlarms.size());
      Assert.assertEquals(1, alarmSummary.roleConfigGroupsAlarms.size());
      // The map is keyed by group name, which the test expects to be hdfs1-NAMENODE-BASE for
      // hdfs1's NAMENODE role.
      Assert.assertNotNull(alarmSummary.roleConfigGroupsAlarms.get("hdfs1-NAMENODE-BASE"));
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.roleConfigGroupsAlarms.get("hdfs1-NAMENODE-BASE"), false));
      // These two lookups are on rolesAlarms, already shown to be empty, so both must return null.
      Assert.assertEquals(null, alarmSummary.rolesAlarms.get("snn1"));
      Assert.assertEquals(null, alarmSummary.rolesAlarms.get("dn1"));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testAddServiceAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);

    String newAlarmName = "new_alarm";
    // The m42 marker here and the m43 marker later in the expression text are how the asserts tell
    // the added alarm from its replacement.
    AlarmConfig newAlarm =
            new AlarmConfig(newAlarmName, "if (select m42) do nothing");

    // Only the service list is seeded here; nn1 has no alarms in this test.
    setAlarmsForService("hdfs1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hdfs1");
      // Read before the add so the baseline is proved to be exactly the seeded 20.
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.serviceAlarms, false));
      // Add the new alarm to hdfs1.
      triggersDao.addTriggerForService(s, newAlarm, false, null);
      // The add just above used replace false and no old name, so the list grows from 20 to 21.
      // This re-read sees it inside the same uncommitted transaction.
      alarmSummary = triggersDao.getTriggersForService(s, false);
      // Check number of alarms now.
      Assert.assertEquals(21, alarmSummary.serviceAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.serviceAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m42"));
          break;
        }
      }
      Assert.assertTrue(found);
      // Add existing alarm name.
      try {
        // The same name with replace false must throw MessageException with 'already exists' in
        // its message. The catch keeps the test going, and the transaction is still committed
        // afterwards.
        triggersDao.addTriggerForService(s, newAlarm, false, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Replace the alarm with the same name.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    // A second manager and transaction start from the committed state, with new_alarm already
    // stored.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hdfs1");

      // Now add an alarm which replaces an existing one.
      triggersDao.addTriggerForService(s, newAlarm, true, null);
      // The add just above used replace true with the same name, so the entry is swapped rather
      // than appended. The count stays at 21 and the stored expression now carries m43.
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);
      Assert.assertEquals(21, alarmSummary.serviceAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.serviceAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m43"));
          break;
        }
      }
      Assert.assertTrue(found);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testRenameServiceAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    String oldAlarmName = "alarm0";
    setAlarmsForService("hdfs1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hdfs1");
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.serviceAlarms, false));
      // Find old alarm config
      AlarmConfig oldAlarm = null;
      for (AlarmConfig alarmConfig : alarmSummary.serviceAlarms) {
        if(alarmConfig.getTriggerName().equals(oldAlarmName)) {
          oldAlarm = alarmConfig;
          break;
        }
      }
      Assert.assertNotNull(oldAlarm);
      String newAlarmName = "renamed_alarm";
      // Copies alarm0's expression under a new name. After the rename, the expression comparison
      // proves that the content moved along with the name.
      AlarmConfig newAlarmConfig = new AlarmConfig(newAlarmName, oldAlarm.getTriggerExpression());
      try {
        // The last argument is the old name. Without replace true, the rename is expected to be
        // refused with 'already exists'.
        triggersDao.addTriggerForService(s, newAlarmConfig, false, oldAlarmName);
        Assert.fail("We should have seen an exception");
      } catch(MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      // With replace true the old entry leaves and the renamed one enters. The count stays at 20
      // instead of rising to 21.
      triggersDao.addTriggerForService(s, newAlarmConfig, true, oldAlarmName);
      alarmSummary = triggersDao.getTriggersForService(s, false);
      // Check number of alarms now.
      Assert.assertEquals(20, alarmSummary.serviceAlarms.size());
      boolean found = false;
      boolean oldFound = false;
      // No break here: the loop must scan the whole list to prove renamed_alarm is present and
      // alarm0 is gone.
      for (AlarmConfig config : alarmSummary.serviceAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertEquals(config.getTriggerExpression(), oldAlarm.getTriggerExpression());
        }
        if (config.getTriggerName().equals(oldAlarmName)) {
          oldFound = true;
        }
      }
      Assert.assertTrue(found);
      Assert.assertFalse(oldFound);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteServiceAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForService("hdfs1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService s = cmfEM.findServiceByName("hdfs1");
      TriggersDao.ServiceAlarmSummary alarmSummary = triggersDao.getTriggersForService(s, false);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.serviceAlarms, false));

      // Delete an existing alarm (alarm0)
      String deletedAlarmName = "alarm0";
      // Removing alarm0 takes the service list from 20 to 19. The following loop confirms that
      // name is no longer on the list.
      triggersDao.deleteTriggerForService(s, deletedAlarmName);
      alarmSummary = triggersDao.getTriggersForService(s, false);
      Assert.assertEquals(19, alarmSummary.serviceAlarms.size());
      // Is the alarm really deleted, have old configs changed?
      for (AlarmConfig config : alarmSummary.serviceAlarms) {
        if (config.getTriggerName().equals(deletedAlarmName)) {
          Assert.fail("alarm should have been deleted");
        }
      }

      // Delete and unexisting alarm should be ok and change nothing.
      triggersDao.deleteTriggerForService(s, "some unknonw alarm");
      // Reached only if the delete of an unknown name returned normally. Commit then keeps the 19
      // remaining alarms.
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetHostAlarms() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForHost("foo", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost s = cmfEM.findHostByHostName("foo");
      // getTriggersForHost takes the host plus the hosts-wide config container. It returns the
      // host's own list as entityAlarms and the container's list as containerAlarms.
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForHost(s,
                  cmfEM.getHostsConfigProvider().getConfigContainer());
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      // usingEntityAlarms tracks whether the host has its own list. This test covers own-only, the
      // next container-only, and testGetMixedHostsAlarms both.
      Assert.assertTrue(alarmSummary.usingEntityAlarms);
      Assert.assertTrue(alarmSummary.containerAlarms.isEmpty());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetAllHostsAlarms() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    // Seeds only the all-hosts container, so foo has no list of its own.
    setAlarmsForHosts(alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost s = cmfEM.findHostByHostName("foo");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForHost(s,
                  cmfEM.getHostsConfigProvider().getConfigContainer());
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
      // With no own list, usingEntityAlarms is false and entityAlarms comes back empty, not null,
      // so isEmpty can be called on it.
      Assert.assertFalse(alarmSummary.usingEntityAlarms);
      Assert.assertTrue(alarmSummary.entityAlarms.isEmpty());
    } finally {
      cmfEM.close();
    }
  }


  @Test
  public void testGetMixedHostsAlarms() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForHosts(alarmsConfigs);
    // Both scopes carry the same 20 alarms. The summary returns each list whole and reports the
    // host's own list as in use.
    setAlarmsForHost("foo", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbHost s = cmfEM.findHostByHostName("foo");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForHost(s,
                  cmfEM.getHostsConfigProvider().getConfigContainer());
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      Assert.assertTrue(alarmSummary.usingEntityAlarms);
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testAddHostAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);

    String newAlarmName = "new_alarm";
    AlarmConfig newAlarm =
            new AlarmConfig(newAlarmName, "if (select m42) do nothing");

    setAlarmsForHost("foo", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // allHosts is fetched once per transaction and passed to the dao's add and read calls, which
      // need the container along with the host.
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForHost(s,
                  cmfEM.getHostsConfigProvider().getConfigContainer());

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      // Add the new alarm to host foo.
      triggersDao.addTriggerForHost(s, newAlarm, false, allHosts, false, null);
      // The add above used replace false, all-hosts false and no old name, so it went to foo's own
      // list, which now holds 21 entries.
      alarmSummary = triggersDao.getTriggersForHost(s, allHosts);
      // Check number of alarms now.
      Assert.assertEquals(21, alarmSummary.entityAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.entityAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m42"));
          break;
        }
      }
      Assert.assertTrue(found);
      // Add existing alarm name.
      try {
        // The duplicate-name check applies to a host's list the same way it does to the service
        // list.
        triggersDao.addTriggerForHost(s, newAlarm, false, allHosts, false, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Replace the alarm with the same name.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    // A fresh manager and transaction for the replace pass, starting from the committed 21.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");

      // Now add an alarm which replaces an existing one.
      triggersDao.addTriggerForHost(s, newAlarm, true, allHosts, false, null);
      // Replace true on an existing host alarm keeps 21 entries and changes the expression to m43.
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHosts);
      Assert.assertEquals(21, alarmSummary.entityAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.entityAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m43"));
          break;
        }
      }
      Assert.assertTrue(found);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

  }

  @Test
  public void testRenameHostAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    String oldAlarmName = "alarm0";
    setAlarmsForHost("foo", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForHost(s,
                  cmfEM.getHostsConfigProvider().getConfigContainer());

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      // Find old alarm config
      AlarmConfig oldAlarm = null;
      for (AlarmConfig alarmConfig : alarmSummary.entityAlarms) {
        if(alarmConfig.getTriggerName().equals(oldAlarmName)) {
          oldAlarm = alarmConfig;
          break;
        }
      }
      Assert.assertNotNull(oldAlarm);
      String newAlarmName = "renamed_alarm";
      AlarmConfig newAlarmConfig = new AlarmConfig(newAlarmName, oldAlarm.getTriggerExpression());
      try {
        // The six-argument form takes the old name last. Without replace true the rename is
        // refused with 'already exists', as for services.
        triggersDao.addTriggerForHost(s, newAlarmConfig, false, allHosts, false, oldAlarmName);
        Assert.fail("We should have seen an exception");
      } catch(MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      // Replace true renames in place. foo keeps 20 alarms, with alarm0 gone and renamed_alarm
      // holding its expression.
      triggersDao.addTriggerForHost(s, newAlarmConfig, true, allHosts, false, oldAlarmName);
      alarmSummary = triggersDao.getTriggersForHost(s, allHosts);
      // Check number of alarms now.
      Assert.assertEquals(20, alarmSummary.entityAlarms.size());
      boolean oldFound = false;
      boolean found = false;
      // Scans the whole list without break so that both names are checked.
      for (AlarmConfig config : alarmSummary.entityAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertEquals(config.getTriggerExpression(), oldAlarm.getTriggerExpression());
        }
        if (config.getTriggerName().equals(oldAlarmName)) {
          oldFound = true;
        }
      }
      Assert.assertTrue(found);
      Assert.assertFalse(oldFound);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testAddAllHostsAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);

    String newAlarmName = "new_alarm";
    AlarmConfig newAlarm =
            new AlarmConfig(newAlarmName, "if (select m42) do nothing");

    // Only the all-hosts container is seeded. foo has no list of its own until the last
    // transaction of this test.
    setAlarmsForHosts(alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHosts);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
      // Add the new alarm to all.
      boolean ALL_HOSTS = true;
      // ALL_HOSTS true sends the new alarm to the container list. That list grows to 21 while
      // foo's own list stays empty.
      triggersDao.addTriggerForHost(s, newAlarm, false, allHosts, ALL_HOSTS, null);
      alarmSummary = triggersDao.getTriggersForHost(s, allHosts);
      // Check number of alarms now.
      Assert.assertEquals(21, alarmSummary.containerAlarms.size());
      Assert.assertTrue(alarmSummary.entityAlarms.isEmpty());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.containerAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m42"));
          break;
        }
      }
      Assert.assertTrue(found);
      // Add existing alarm name.
      try {
        // A duplicate name in the container list is refused in the same way as on a host's own
        // list.
        triggersDao.addTriggerForHost(s, newAlarm, false, allHosts, ALL_HOSTS, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }



    // Replace the alarm with the same name.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");

      // Now add an alarm which replaces an existing one.
      boolean ALL_HOSTS = true;
      // Replacing within the container list keeps its 21 entries and sets the m43 expression.
      triggersDao.addTriggerForHost(s, newAlarm, true, allHosts, ALL_HOSTS, null);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHosts);
      Assert.assertEquals(21, alarmSummary.containerAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.containerAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m43"));
          break;
        }
      }
      Assert.assertTrue(found);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Try to replace an alarm that doesn't exist on this host -> must fail.
    newAlarmName = "newer_alarm";
    // newer_alarm is on neither list at this point.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing");
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");

      // Now add an alarm which replaces an existing one, should get exception.
      boolean ALL_HOSTS = false;
      try {
        // Replace true with ALL_HOSTS false, for a name absent from foo and from the container, is
        // expected to fail with 'does not exist'. Replace needs an entry to replace.
        triggersDao.addTriggerForHost(s, newAlarm, true, allHosts, ALL_HOSTS, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("does not exist"));
      }
      // Commit runs after the caught failure. The counts in the next block show that the failed
      // call added nothing.
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Add alarm to foo but not all hosts.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    // Last pass: the same newer_alarm, now without replace and aimed at foo alone.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHosts = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      // Now add an alarm which for this host only, not all host.
      boolean ALL_HOSTS = false;
      // Adding to a host that has no list of its own starts that list with just this alarm. The 21
      // container alarms are not copied into it, as the counts of 1 and 21 show.
      triggersDao.addTriggerForHost(s, newAlarm, false, allHosts, ALL_HOSTS, null);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHosts);
      Assert.assertEquals(1, alarmSummary.entityAlarms.size());
      Assert.assertEquals(21, alarmSummary.containerAlarms.size());
      // Check that we have new alarm.
      AlarmConfig config = alarmSummary.entityAlarms.get(0);
      // get(0) is the only entry in foo's own list, the one just added.
      Assert.assertTrue(config.getTriggerExpression().contains("m43"));
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  // Delete host alarm.
  @Test
  public void testDeleteHostAlarm() throws AlarmConfigException {
    // The host list gets 20 alarms and the all-hosts list 30. Names past the first 20, such as
    // alarm25, exist only in the container list.
    String hostAlarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    String allHostsAlarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(30);

    setAlarmsForHosts(allHostsAlarmsConfigs);
    setAlarmsForHost("foo", hostAlarmsConfigs);

    // getConfigs(false) returns the host's own list and getConfigs(true) the container's, as the
    // counts below show. ALL_HOSTS names the true side.
    boolean ALL_HOSTS = true;
    // Delete alarm from host alarms.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHostsContainer = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHostsContainer);

      // Verify alarm lists are as expected.
      Assert.assertEquals(allHostsAlarmsConfigs, AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
      Assert.assertEquals(hostAlarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));

      // Delete host alarm.
      String deletedAlarmName = "alarm0";
      // alarm0 is in both lists, yet only the host's own list loses it: 20 becomes 19 while the
      // container keeps 30. The host's own list is searched first.
      triggersDao.deleteTriggerForHost(s, cmfEM.getHostsConfigProvider().getConfigContainer(), deletedAlarmName);
      alarmSummary = triggersDao.getTriggersForHost(s, allHostsContainer);
      Assert.assertEquals(19, alarmSummary.getConfigs(!ALL_HOSTS).size());
      Assert.assertEquals(30, alarmSummary.getConfigs(ALL_HOSTS).size());
      // Is the alarm really deleted, have old configs changed?
      for (AlarmConfig config : alarmSummary.getConfigs(!ALL_HOSTS)) {
        if (config.getTriggerName().equals(deletedAlarmName)) {
          Assert.fail("alarm should have been deleted");
        }
      }
      // The container list must serialize exactly as seeded, order included, so the delete left it
      // untouched.
      Assert.assertEquals(allHostsAlarmsConfigs, AlarmConfig.safeToJson(alarmSummary.getConfigs(ALL_HOSTS), false));

      // Delete and unexisting alarm should be ok and change nothing.
      triggersDao.deleteTriggerForHost(s, cmfEM.getHostsConfigProvider().getConfigContainer(), "some unknonw alarm");
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Delete alarm from all hosts alarms.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHostsContainer = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");

      // Delete all hosts alarm.
      String deletedAlarmName = "alarm25";
      // alarm25 is not on foo's own list, so this delete removes it from the container instead: 30
      // becomes 29 and the host list stays at 19.
      triggersDao.deleteTriggerForHost(s, cmfEM.getHostsConfigProvider().getConfigContainer(), deletedAlarmName);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHostsContainer);
      Assert.assertEquals(19, alarmSummary.getConfigs(!ALL_HOSTS).size());
      Assert.assertEquals(29, alarmSummary.getConfigs(ALL_HOSTS).size());
      // Is the alarm really deleted, have old configs changed?
      for (AlarmConfig config : alarmSummary.getConfigs(ALL_HOSTS)) {
        if (config.getTriggerName().equals(deletedAlarmName)) {
          Assert.fail("alarm should have been deleted");
        }
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSetEnabledHostAlarm() throws AlarmConfigException {
    testSetEnabledHostImpl(true);
    testSetEnabledHostImpl(false);
  }

  private void testSetEnabledHostImpl(boolean enabled) throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForHost("foo", alarmsConfigs);
    // Seeds the same 20 alarms in both scopes, so alarm0 exists in each and the test can show
    // which one the call edits.
    setAlarmsForHosts(alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHostsContainer = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      // Only foo's own alarm0 takes the new flag. Every other own alarm and every container alarm
      // must stay enabled, which also shows that generated alarms start enabled.
      triggersDao.setEnabledForHostTrigger(s, allHostsContainer, "alarm0", enabled);

      // Check that enable is set only for host alarms, not all hosts.
      boolean ALL_HOSTS = true;
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHostsContainer);
      for (AlarmConfig config : alarmSummary.getConfigs(!ALL_HOSTS)) {
        if (config.getTriggerName().equals("alarm0")) {
          Assert.assertEquals(enabled, config.isEnabled());
        } else {
          Assert.assertEquals(true, config.isEnabled());
        }
      }
      for (AlarmConfig config : alarmSummary.getConfigs(ALL_HOSTS)) {
        Assert.assertEquals(true, config.isEnabled());
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }


  @Test
  public void testSetSuppressedHostAlarm() throws AlarmConfigException {
    testSetSuppressedHostImpl(true);
    testSetSuppressedHostImpl(false);
  }

  private void testSetSuppressedHostImpl(boolean suppressed) throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForHost("foo", alarmsConfigs);
    // Same seeding as the enabled variant: identical 20-alarm lists on foo and on the container.
    setAlarmsForHosts(alarmsConfigs);
    boolean ALL_HOSTS = true;

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbConfigContainer allHostsContainer = cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost s = cmfEM.findHostByHostName("foo");
      // Suppression follows the same rule. Only foo's own alarm0 changes, and every other entry in
      // both lists must stay unsuppressed.
      triggersDao.setSuppressedForHostTrigger(s, allHostsContainer, "alarm0", suppressed, NO_COMMENT);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForHost(s, allHostsContainer);

      // Check that suppressed is set only for host alarms, not all hosts.
      for (AlarmConfig config : alarmSummary.getConfigs(!ALL_HOSTS)) {
        if (config.getTriggerName().equals("alarm0")) {
          Assert.assertEquals(suppressed, config.isSuppressed());
        } else {
          Assert.assertFalse(config.isSuppressed());
        }
      }
      for (AlarmConfig config : alarmSummary.getConfigs(ALL_HOSTS)) {
        Assert.assertFalse(config.isSuppressed());
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetRoleAlarms() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForRole("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole s = cmfEM.findRoleByName("nn1");
      // getTriggersForRole takes only the role. Unlike the host call, no container is passed in,
      // and its containerAlarms comes from the role's config group.
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForRole(s);
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      // Same flag rule as for hosts: true when the role has its own list.
      Assert.assertTrue(alarmSummary.usingEntityAlarms);
      Assert.assertTrue(alarmSummary.containerAlarms.isEmpty());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetRoleConfigGroupAlarms() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    // Seeds only nn1's group. The role's own list is empty and usingEntityAlarms is false.
    setAlarmsForRoleConfigGroup("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForRole(s);
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
      Assert.assertFalse(alarmSummary.usingEntityAlarms);
      Assert.assertTrue(alarmSummary.entityAlarms.isEmpty());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testGetMixedRoleAlarms() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForRole("nn1", alarmsConfigs);
    // Both scopes hold the same 20 alarms. The summary returns both and reports the role's own
    // list as in use.
    setAlarmsForRoleConfigGroup("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForRole(s);
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      Assert.assertTrue(alarmSummary.usingEntityAlarms);
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testAddRoleAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);

    String newAlarmName = "new_alarm";
    AlarmConfig newAlarm =
            new AlarmConfig(newAlarmName, "if (select m42) do nothing");

    setAlarmsForRole("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForRole(s);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      // Add the new alarm to nn1.
      triggersDao.addTriggerForRole(s, newAlarm, false, false, null);
      // The add used replace false, all-roles false and no old name, so nn1's own list grows from
      // 20 to 21.
      alarmSummary = triggersDao.getTriggersForRole(s);
      // Check number of alarms now.
      Assert.assertEquals(21, alarmSummary.entityAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.entityAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m42"));
          break;
        }
      }
      Assert.assertTrue(found);
      // Add existing alarm name.
      try {
        // A duplicate name on the role's own list is refused with 'already exists'.
        triggersDao.addTriggerForRole(s, newAlarm, false, false, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Replace the alarm with the same name.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");

      // Now add an alarm which replaces an existing one.
      triggersDao.addTriggerForRole(s, newAlarm, true, false, null);
      // Replace true swaps new_alarm in place: still 21 entries, with the expression now carrying
      // m43.
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);
      Assert.assertEquals(21, alarmSummary.entityAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.entityAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m43"));
          break;
        }
      }
      Assert.assertTrue(found);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

  }

  @Test
  public void testRenameRoleAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    String oldAlarmName = "alarm0";
    setAlarmsForRole("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary =
              triggersDao.getTriggersForRole(s);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs, AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      // Find old alarm config
      AlarmConfig oldAlarm = null;
      for (AlarmConfig alarmConfig : alarmSummary.entityAlarms) {
        if(alarmConfig.getTriggerName().equals(oldAlarmName)) {
          oldAlarm = alarmConfig;
          break;
        }
      }
      Assert.assertNotNull(oldAlarm);
      String newAlarmName = "renamed_alarm";
      AlarmConfig newAlarmConfig = new AlarmConfig(newAlarmName, oldAlarm.getTriggerExpression());
      try {
        // Role renames follow the host and service pattern: without replace, passing the old name
        // is refused with 'already exists'.
        triggersDao.addTriggerForRole(s, newAlarmConfig, false, false, oldAlarmName);
        Assert.fail("We should have seen an exception");
      } catch(MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      // With replace, 20 entries remain: alarm0 is gone and renamed_alarm carries alarm0's
      // expression.
      triggersDao.addTriggerForRole(s, newAlarmConfig, true, false, oldAlarmName);
      alarmSummary = triggersDao.getTriggersForRole(s);
      // Check number of alarms now.
      Assert.assertEquals(20, alarmSummary.entityAlarms.size());
      boolean oldFound = false;
      boolean found = false;
      for (AlarmConfig config : alarmSummary.entityAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertEquals(config.getTriggerExpression(), oldAlarm.getTriggerExpression());
        }
        if (config.getTriggerName().equals(oldAlarmName)) {
          oldFound = true;
        }
      }
      Assert.assertTrue(found);
      Assert.assertFalse(oldFound);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }


  @Test
  public void testAddRoleConfigGroupAlarm() throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);

    String newAlarmName = "new_alarm";
    AlarmConfig newAlarm =
            new AlarmConfig(newAlarmName, "if (select m42) do nothing");

    // Only the group is seeded; nn1 has no list of its own at first.
    setAlarmsForRoleConfigGroup("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);

      // Verify alarm list is as expected.
      Assert.assertEquals(alarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
      // Add the new alarm to role config group.
      boolean ALL_ROLES = true;
      // ALL_ROLES true routes the new alarm to the role config group list. That list reaches 21
      // while nn1's own list stays empty.
      triggersDao.addTriggerForRole(s, newAlarm, false, ALL_ROLES, null);
      alarmSummary = triggersDao.getTriggersForRole(s);
      // Check number of alarms now.
      Assert.assertEquals(21, alarmSummary.containerAlarms.size());
      Assert.assertTrue(alarmSummary.entityAlarms.isEmpty());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.containerAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m42"));
          break;
        }
      }
      Assert.assertTrue(found);
      // Add existing alarm name.
      try {
        triggersDao.addTriggerForRole(s, newAlarm, false, ALL_ROLES, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("already exists"));
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Replace the alarm with the same name.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");

      // Now add an alarm which replaces an existing one.
      boolean ALL_ROLES = true;
      // Replacing within the group list keeps its 21 entries and stores the m43 expression.
      triggersDao.addTriggerForRole(s, newAlarm, true, ALL_ROLES, null);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);
      Assert.assertEquals(21, alarmSummary.containerAlarms.size());
      // Check that we have new alarm.
      boolean found = false;
      for (AlarmConfig config : alarmSummary.containerAlarms) {
        if (config.getTriggerName().equals(newAlarmName)) {
          found = true;
          Assert.assertTrue(config.getTriggerExpression().contains("m43"));
          break;
        }
      }
      Assert.assertTrue(found);
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Try to replace an alarm that doesn't exist on this role -> must fail.
    newAlarmName = "newer_alarm";
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing");
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");

      // Now add an alarm which replaces an existing one, should get exception.
      boolean ROLE_ONLY = false;
      try {
        // With the flag false and newer_alarm on neither list, replace is expected to fail with
        // 'does not exist'.
        triggersDao.addTriggerForRole(s, newAlarm, true, ROLE_ONLY, null);
        Assert.fail("We should have seen an exception");
      } catch (MessageException ex) {
        Assert.assertTrue(ex.getMessage().contains("does not exist"));
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Now add an alarm, which not replacing an old alarm.
    newAlarm =
            new AlarmConfig(newAlarmName, "if (select m43) do nothing"); // the original name.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      boolean ROLE_ONLY = false;
      // Without replace, the false flag adds to nn1's own list. That list starts with this single
      // alarm while the group keeps its 21.
      triggersDao.addTriggerForRole(s, newAlarm, false, ROLE_ONLY, null);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);
      Assert.assertEquals(1, alarmSummary.entityAlarms.size());
      Assert.assertEquals(21, alarmSummary.containerAlarms.size());
      // Check that we have new alarm.
      AlarmConfig config = alarmSummary.entityAlarms.get(0);
      Assert.assertTrue(config.getTriggerExpression().contains("m43"));
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testOverwriteRoleConfigGroupAlarmFromRole() throws AlarmConfigException {
    String roleAlarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    // alarm25 exists only in the group list, so the overwrite edits that list even though the
    // caller asks for the role (ROLE_ONLY); the edited list must go back to the group.
    String rcgAlarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(30);
    setAlarmsForRole("nn1", roleAlarmsConfigs);
    setAlarmsForRoleConfigGroup("nn1", rcgAlarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      boolean ROLE_ONLY = false;
      // The role's list is seeded with 20 and the group's with 30. If the edited list were written
      // back to the role instead, entityAlarms would no longer match the 20-alarm seed asserted
      // below.
      triggersDao.addTriggerForRole(s,
          new AlarmConfig("alarm25", "if (select m43) do nothing"), true, ROLE_ONLY, null);
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);
      // The role's own alarms are untouched; the group keeps its 30 alarms, the replaced alarm25
      // appended last.
      Assert.assertEquals(roleAlarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));
      Assert.assertEquals(30, alarmSummary.containerAlarms.size());
      // Index 29 is the last of 30 entries. The assert pins the position the replace leaves the
      // entry in, so changing how replace orders a list breaks this test.
      AlarmConfig replaced = alarmSummary.containerAlarms.get(29);
      Assert.assertEquals("alarm25", replaced.getTriggerName());
      Assert.assertTrue(replaced.getTriggerExpression().contains("m43"));
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testDeleteRoleAlarm() throws AlarmConfigException {
    String roleAlarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    String rcgAlarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(30);

    setAlarmsForRole("nn1", roleAlarmsConfigs);
    setAlarmsForRoleConfigGroup("nn1", rcgAlarmsConfigs);

    // The flag is false, and getConfigs(false) returns nn1's own list while getConfigs(true)
    // returns the group's.
    boolean ROLE_ONLY = false;

    // Delete alarm from role alarms.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);

      // Verify alarm lists are as expected.
      Assert.assertEquals(rcgAlarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.containerAlarms, false));
      Assert.assertEquals(roleAlarmsConfigs, AlarmConfig.safeToJson(alarmSummary.entityAlarms, false));

      // Delete role alarm.
      String deletedAlarmName = "alarm0";
      // alarm0 is in both lists, but only the role's own list loses it: 20 becomes 19. The group
      // still serializes exactly as seeded.
      triggersDao.deleteTriggerForRole(s, deletedAlarmName);
      alarmSummary = triggersDao.getTriggersForRole(s);
      Assert.assertEquals(19, alarmSummary.getConfigs(ROLE_ONLY).size());
      // Is the alarm really deleted, have old configs changed?
      for (AlarmConfig config : alarmSummary.getConfigs(ROLE_ONLY)) {
        if (config.getTriggerName().equals(deletedAlarmName)) {
          Assert.fail("alarm should have been deleted");
        }
      }
      Assert.assertEquals(rcgAlarmsConfigs,
              AlarmConfig.safeToJson(alarmSummary.getConfigs(!ROLE_ONLY), false));

      // Delete and unexisting alarm should be ok and change nothing.
      triggersDao.deleteTriggerForRole(s, "some unknonw alarm");
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }

    // Delete alarm from role config groups alarms.
    cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);

      // Delete role config group alarm.
      String deletedAlarmName = "alarm25";
      // alarm25 exists only in the group list, so the delete removes it there: 30 becomes 29 while
      // the role list stays at 19.
      triggersDao.deleteTriggerForRole(s, deletedAlarmName);
      alarmSummary = triggersDao.getTriggersForRole(s);
      Assert.assertEquals(19, alarmSummary.getConfigs(ROLE_ONLY).size());
      Assert.assertEquals(29, alarmSummary.getConfigs(!ROLE_ONLY).size());
      // Is the alarm really deleted, have old configs changed?
      for (AlarmConfig config : alarmSummary.getConfigs(!ROLE_ONLY)) {
        if (config.getTriggerName().equals(deletedAlarmName)) {
          Assert.fail("alarm should have been deleted");
        }
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSetEnabledRoleAlarm() throws AlarmConfigException {
    testSetEnabledRoleImpl(true);
    testSetEnabledRoleImpl(false);
  }

  private void testSetEnabledRoleImpl(boolean enabled) throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForRole("nn1", alarmsConfigs);
    setAlarmsForRoleConfigGroup("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      // Only nn1's own alarm0 changes. Every other role alarm and every group alarm must stay
      // enabled.
      triggersDao.setEnabledForRoleTrigger(s, "alarm0", enabled);

      // Check that enable is set only for role alarms, not role config group.
      boolean ENTITY_ALRAMS = false;
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);
      // ENTITY_ALRAMS is false, which selects nn1's own list. Its negation selects the group's
      // list.
      for (AlarmConfig config : alarmSummary.getConfigs(ENTITY_ALRAMS)) {
        if (config.getTriggerName().equals("alarm0")) {
          Assert.assertEquals(enabled, config.isEnabled());
        } else {
          Assert.assertEquals(true, config.isEnabled());
        }
      }
      for (AlarmConfig config : alarmSummary.getConfigs(!ENTITY_ALRAMS)) {
        Assert.assertEquals(true, config.isEnabled());
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSetSuppressedRoleAlarm() throws AlarmConfigException {
    testSetSuppressedRoleImpl(true);
    testSetSuppressedRoleImpl(false);
  }


  private void testSetSuppressedRoleImpl(boolean suppressed) throws AlarmConfigException {
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    setAlarmsForRole("nn1", alarmsConfigs);
    setAlarmsForRoleConfigGroup("nn1", alarmsConfigs);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbRole s = cmfEM.findRoleByName("nn1");
      // The same split applies to suppression: nn1's own alarm0 follows the argument, and
      // everything else in both lists stays unsuppressed.
      triggersDao.setSuppressedForRoleTrigger(s, "alarm0", suppressed, NO_COMMENT);

      // Check that suppressed is set only for role alarms, not role config group.
      TriggersDao.HostOrRoleAlarmSummary alarmSummary = triggersDao.getTriggersForRole(s);
      boolean ENTITY_ALRAMS = false;
      for (AlarmConfig config : alarmSummary.getConfigs(ENTITY_ALRAMS)) {
        if (config.getTriggerName().equals("alarm0")) {
          Assert.assertEquals(suppressed, config.isSuppressed());
        } else {
          Assert.assertFalse(config.isSuppressed());
        }
      }
      for (AlarmConfig config : alarmSummary.getConfigs(!ENTITY_ALRAMS)) {
        Assert.assertFalse(config.isSuppressed());
      }
      cmfEM.commit();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Writes alarm JSON to the all-hosts config container in a transaction of its own through
   * runInTransaction. Tests call it before opening their own manager and read it back as
   * containerAlarms.
   */
  public static void setAlarmsForHosts(final String alarmsConfigs) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainer dbConfigContainer = cmfEM.getHostsConfigProvider().getConfigContainer();
        // The param spec comes from the host subject type, the same one setAlarmsForHost uses, so
        // both scopes hold the same parameter.
        AlarmConfigParamSpec paramSpec =
                MonitoringParams.createAlarmsParamSpec(MonitoringTypes.HOST_SUBJECT_TYPE);

        // In every helper here, beginConfigWork with a label naming the helper is called on om
        // before setConfig.
        om.beginConfigWork(cmfEM, "setAlarmsForHosts");
        // Only the container argument is set; the service, role, group and host arguments are
        // null.
        om.setConfig(cmfEM, paramSpec, alarmsConfigs, null, null, null,
                dbConfigContainer, null);
      }
    });
  }

  public static void setAlarmsForRole(final String roleName, final String alarmsConfigs) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName(roleName);
        // checkNotNull throws NullPointerException right away, so a role name that does not
        // resolve fails here instead of further on.
        Preconditions.checkNotNull(role);
        // The subject type is derived from the service type and role type together. A pair with no
        // subject type stops at the next check.
        SubjectType serviceSubjectType = SubjectType.fromRoleType
                (role.getService().getServiceType(), role.getRoleType());
        Preconditions.checkNotNull(serviceSubjectType);
        AlarmConfigParamSpec paramSpec =
                MonitoringParams.createAlarmsParamSpec(serviceSubjectType);

        om.beginConfigWork(cmfEM, "setAlarmsForRole");
        // Service and role are set while the group and container are null. Tests read this back as
        // the role's own list.
        om.setConfig(cmfEM, paramSpec, alarmsConfigs, role.getService(),
                role, null, null, null);
      }
    });
  }

  public static void setAlarmsForRoleConfigGroup(final String roleName, final String alarmsConfigs) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName(roleName);
        Preconditions.checkNotNull(role);
        SubjectType serviceSubjectType = SubjectType.fromRoleType
                (role.getService().getServiceType(), role.getRoleType());
        Preconditions.checkNotNull(serviceSubjectType);
        AlarmConfigParamSpec paramSpec =
                MonitoringParams.createAlarmsParamSpec(serviceSubjectType);

        om.beginConfigWork(cmfEM, "setAlarmsForRoleConfigGroup");
        // The role argument is null and the role's config group is set instead. Tests read this
        // back as the role's containerAlarms, or under the group's name in the service summary.
        om.setConfig(cmfEM, paramSpec, alarmsConfigs, role.getService(),
                null, role.getRoleConfigGroup(), null, null);
      }
    });
  }

  public static void setAlarmsForService(final String serviceName, final String alarmsConfigs) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        Preconditions.checkNotNull(service);
        // Uses TriggersDao's own mapping from a service to its subject type, so the key written
        // matches the one the code under test derives.
        SubjectType serviceSubjectType = TriggersDao.getSubjectTypeForService(service);
        AlarmConfigParamSpec paramSpec =
                MonitoringParams.createAlarmsParamSpec(serviceSubjectType);

        om.beginConfigWork(cmfEM, "setAlarmsForService");
        // Only the service argument is set. Tests read it back as serviceAlarms.
        om.setConfig(cmfEM, paramSpec, alarmsConfigs, service,
                null, null, null, null);
      }
    });
  }

  public static void setAlarmsForHost(final String hostname, final String alarmsConfigs) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostName(hostname);
        Preconditions.checkNotNull(host);
        AlarmConfigParamSpec paramSpec =
                MonitoringParams.createAlarmsParamSpec(MonitoringTypes.HOST_SUBJECT_TYPE);

        om.beginConfigWork(cmfEM, "setAlarmsForHost");
        // Both the host's own config container and the host are passed. Tests read this as the
        // host's entityAlarms, separate from the hosts-wide container that setAlarmsForHosts
        // writes.
        om.setConfig(cmfEM, paramSpec, alarmsConfigs, null,
                null, null, host.getConfigContainer(), host);
      }
    });
  }

}
