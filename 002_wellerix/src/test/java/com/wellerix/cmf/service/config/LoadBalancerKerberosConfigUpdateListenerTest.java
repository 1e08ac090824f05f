/*
 * Checks that a load-balancer config update on Impala daemons leads to credential regeneration
 * only for the roles the change reaches. setupTest builds one Impala service whose two daemons sit
 * in different config groups (the base group and a custom group) on different hosts, and points it
 * at an HDFS service using Kerberos. The test feeds a growing multimap of config changes to the
 * listener. After each call it checks how many distinct GenerateCredentials commands the entity
 * manager has persisted and which roles had their merged keytab cleared. createDbConfig supplies
 * the mocked config rows the listener reads.
 */
package com.wellerix.cmf.service.config;

import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.IdentityHashMap;
import java.util.Set;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LoadBalancerKerberosConfigUpdateListenerTest extends MockBaseTest {

  /**
   * The listener under test is built for this parameter. OTHER_PS is an unrelated Impala daemon
   * setting, used to show that changes to it trigger nothing.
   */
  private static final HostPortParamSpec IMPALAD_LOAD_BALANCER =
      ImpalaParams.IMPALAD_LOAD_BALANCER;
  private static final ParamSpec<String> OTHER_PS = ImpalaParams.IMPALAD_CMD_ARGS_SAFETY_VALVE;

  private static final String IMPALAD = ImpalaServiceHandler.RoleNames.IMPALAD.name();

  private LoadBalancerKerberosConfigUpdateListener listener;
  private DbCluster cluster;
  private DbHost host1;
  private DbHost host2;
  private DbService impala;
  private DbRoleConfigGroup baseGroup;
  private DbRoleConfigGroup customGroup;
  private DbRole impalad1;
  private DbRole impalad2;

  @Before
  public void setupTest() {
    // Ids are handed out from 1 in creation order, so each entity gets a distinct id: cluster 1,
    // hosts 2 and 3, impala 4, groups 5 and 6, daemons 7 and 8, hdfs 9.
    listener = new LoadBalancerKerberosConfigUpdateListener(sdp, IMPALAD_LOAD_BALANCER);
    Long id = 1L;

    Long clusterId = id;
    id++;
    cluster = createCluster(clusterId, "cluster1", CdhReleases.CDH5_1_0);

    Long host1Id = id;
    id++;
    this.host1 = createHost(host1Id, "host1", "host1", cluster);

    Long host2Id = id;
    id++;
    this.host2 = createHost(host2Id, "host2", "host2", cluster);

    Long impalaId = id;
    id++;
    this.impala = createService(impalaId, "impala1", "IMPALA", cluster);

    Long baseGroupId = id;
    id++;
    baseGroup = createGroup(baseGroupId, IMPALAD, impala, true);

    Long customGroupId = id;
    id++;
    customGroup = createGroup(customGroupId, IMPALAD, impala, false);

    Long impalad1Id = id;
    id++;
    // impalad1 belongs to the base group and impalad2 to the custom group, so a change in one
    // group can be told apart by which role is touched.
    this.impalad1 = createRole(impalad1Id, baseGroup, host1, impala);

    Long impalad2Id = id;
    id++;
    this.impalad2 = createRole(impalad2Id, customGroup, host2, impala);

    Long hdfsId = id;
    id++;
    DbService hdfs = createService(hdfsId, "hdfs1", "HDFS", cluster);
    // Kerberos authentication on HDFS, together with Impala's dependency on that HDFS service,
    // puts the Impala service on a secured file system.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");

    createConfig(impala, ImpalaParams.DFS_CONNECTOR, hdfs);

  }

  @Test
  public void testTriggerGenerateCredentials() {
    // The multimap is never cleared, so each later call to onConfigUpdate also sees the changes
    // put in earlier steps.
    Multimap<ParamSpec<?>, ConfigChange> configChanges = HashMultimap.create();

    // No load balancer set
    assertGenCredsCommand(0);

    // Set some other unrelated config
    DbConfig fooBar = createDbConfig(baseGroup, OTHER_PS, "-foobar");
    configChanges.put(OTHER_PS, new ConfigChange(OTHER_PS, null, fooBar));
    listener.onConfigUpdate(em, configChanges);

    // Make sure we still don't have a command
    assertGenCredsCommand(0);
    verify(impalad1, never()).setMergedKeytab(null);
    verify(impalad2, never()).setMergedKeytab(null);

    // Set base group only
    DbConfig setBalancer = createDbConfig(baseGroup, IMPALAD_LOAD_BALANCER, "lbhost");
    configChanges.put(IMPALAD_LOAD_BALANCER,
        new ConfigChange(IMPALAD_LOAD_BALANCER, null, setBalancer));
    listener.onConfigUpdate(em, configChanges);

    // One command and only affect impalad1
    assertGenCredsCommand(1);
    verify(impalad1).setMergedKeytab(null);
    verify(impalad2, never()).setMergedKeytab(null);

    // Set custom group only
    DbConfig setBalancer2 = createDbConfig(customGroup, IMPALAD_LOAD_BALANCER, "lbhost");
    configChanges.put(IMPALAD_LOAD_BALANCER,
        new ConfigChange(IMPALAD_LOAD_BALANCER, null, setBalancer2));
    listener.onConfigUpdate(em, configChanges);

    // Two commands one per role
    assertGenCredsCommand(2);
    // Mockito counts calls over the whole life of the mock. times(2) therefore means the third
    // update cleared impalad1's keytab again, once more than the second update did.
    verify(impalad1, times(2)).setMergedKeytab(null);
    verify(impalad2).setMergedKeytab(null);
  }

  /**
   * Creates a mocked DbConfig in the given role config group with the specified value.
   */
  private <T> DbConfig createDbConfig(DbRoleConfigGroup group, ParamSpec<T> ps, T value) {
    // Each stub answers as a role-config-group row of the Impala service. getValue uses the file
    // form of the value, while getValueCoercingNull returns the raw value cast to String, so T
    // must be String or the cast throws ClassCastException.
    DbConfig cfg = mock(DbConfig.class);
    when(cfg.getService()).thenReturn(impala);
    when(cfg.getRoleConfigGroup()).thenReturn(group);
    when(cfg.getAttr()).thenReturn(ps.getTemplateName());
    when(cfg.getValue()).thenReturn(ps.toConfigFileString(value));
    when(cfg.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE_CONFIG_GROUP);
    when(cfg.getValueCoercingNull()).thenReturn((String) value);
    return cfg;
  }

  private void assertGenCredsCommand(int expectedSize) {
    // The set compares by identity, so two persisted commands are counted separately even if
    // equals treats them as the same.
    final Set<DbCommand> seenCommands =
        Sets.newSetFromMap(new IdentityHashMap<DbCommand, Boolean>());
    // During verification Mockito runs the matcher over the recorded persistCommand calls, and
    // each GenerateCredentials command seen is added to the set. With never(), a match fails the
    // verify, so the expected size of 0 is checked twice. Commands with other names are not
    // counted.
    verify(em, expectedSize == 0 ? never() : atLeastOnce())
        .persistCommand(argThat(new BaseMatcher<DbCommand>() {
          @Override
          public boolean matches(Object item) {
            DbCommand cmd = (DbCommand) item;
            if ("GenerateCredentials".equals(cmd.getName())) {
              seenCommands.add(cmd);
              return true;
            }
            return false;
          }

          @Override
          public void describeTo(Description description) {
            description.appendText("expected size " + expectedSize);
          }
        }));
    // Compares the number of distinct commands collected with the expected size. For example,
    // expecting 2 fails if only one command instance was persisted, even if it was persisted
    // twice.
    Assert.assertEquals(expectedSize, seenCommands.size());
  }
}
