/*
 * Exercises ClusterTemplateConfigMergeStrategy against a database holding one service, s1, and
 * drives every merge test through the same fixed sequence. Each test builds role config groups,
 * roles and configs, then snapshots them with saveCurrentConfigs. It then moves roles between
 * groups and adds configs tagged AUTO_CONFIG, snapshots again with saveNewConfigs, and runs merge
 * (usually followed by removeEmptyRcgs) through a test subclass of
 * ClusterTemplateImportCommand.FunctionsImpl. Each phase runs in its own transaction, and the
 * single strategy instance captured by the anonymous callbacks carries both snapshots between
 * phases, so both save calls must come before mergeConfigs. A final rolled-back, read-only
 * transaction checks how many groups there are, which roles each holds, and each config's value
 * and update context; one further test only round-trips the strategy's multimap JSON serializer
 * and deserializer.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.BaseTest;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import io.netty.util.internal.shaded.org.jctools.queues.MessagePassingQueue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * Every phase goes through BaseTest's runInTransaction or runInRollbackAndReadOnlyTransaction
 * helpers, each of which hands a RunnableWithCmfEM callback an entity manager for the duration of
 * that transaction.
 */
public class ClusterTemplateConfigMergeStrategyTest extends BaseTest {

  private static final AtomicInteger COUNTER = new AtomicInteger();

  /**
   * Every test creates a service named s1 and groups with fixed names such as s1r1, then looks
   * them up by name, so the database is wiped after each test to keep those lookups unambiguous in
   * the next one.
   */
  @After
  public void cleanupDb() {
    cleanDatabase();
  }

  /**
   * Simplest case: the single base group keeps its one role. The old snapshot sees a1 and a2, the
   * update adds a3 and a4 tagged AUTO_CONFIG to that same group, and after the merge the group
   * holds all four, with the old pair at NONE and the new pair still AUTO_CONFIG.
   */
  @Test
  public void test() {
    // One instance serves the whole test: it holds the old snapshot from saveCurrentConfigs and
    // the new one from saveNewConfigs until merge reads them, which is why it is final and
    // captured by every callback.
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Commits service s1 with base group s1r1 and one role before any snapshot is taken.
    prepareRcg();

    // save old state
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The role created by prepareRcg is also named s1r1, but this lookup is for the group; the
        // service is then reached through it.
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);
        DbService s1 = rcg.getService();
        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));

        // Service and group are persisted before the snapshot, so the old snapshot matches what
        // this transaction commits: a1=v1 and a2=v2, neither given an update context explicitly.
        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
        mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
      }
    });

    // update configs
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        assertNotNull(s1);
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        // The AUTO_CONFIG tag is what the final assertions expect to survive the merge on a3 and
        // a4, in contrast to the NONE expected on a1 and a2.
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg, "a4", "v4");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        // Second snapshot, taken after the additions inside the same transaction, so it sees a1,
        // a2, a3 and a4.
        mergeStrategy.saveNewConfigs(Collections.singleton(s1));
      }
    });

    // merge configs
    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            // Rolled back and read-only, so these checks cannot alter the merged state that the
            // assertions inspect.
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            assertNotNull(rcg);
            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            // Four configs: the two from the old snapshot plus the two AUTO_CONFIG ones, with no
            // duplicates for an attribute.
            assertEquals(4, configs.size());

            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
            assertConfig(configs, "a4", "v4",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
          }
        });
  }

  /**
   * Same flow as the first test, except that the update first empties the group with
   * deleteConfigsFromGroup. The merge is expected to bring a1 and a2 back from the old snapshot
   * next to a3 and a4, giving the same four configs and contexts.
   */
  @Test
  public void testWhenRulesEngineDeletesConfigs() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    prepareRcg();

    // save old state
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Old state is built exactly as in the first test: one base group, one role, a1=v1 and
        // a2=v2.
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);
        DbService s1 = rcg.getService();
        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
        mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
      }
    });

    // update configs
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        assertNotNull(s1);
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);

        // Removes a1 and a2 from s1r1 before the AUTO_CONFIG configs are added, so the new
        // snapshot taken below contains only a3 and a4.
        RoleConfigGroupUtils.deleteConfigsFromGroup(cmfEM, rcg);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg, "a4", "v4");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        // a1 and a2 now exist only in the old snapshot held by mergeStrategy.
        mergeStrategy.saveNewConfigs(Collections.singleton(s1));
      }
    });

    // merge configs
    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            assertNotNull(rcg);
            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            // Still four configs: a1=v1 and a2=v2 reappear with context NONE even though the
            // update deleted them from the group.
            assertEquals(4, configs.size());

            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
            assertConfig(configs, "a4", "v4",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
          }
        });
  }

  // The role is moved to a newly created config group; after the merge the
  // service has a single base group holding the role and all configs.
  @Test
  public void testCreatingNewConfigGroup() {
    // Each test builds its own strategy, so no snapshot leaks from one test into another.
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    prepareRcg();

    // save old state
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);
        DbService s1 = rcg.getService();
        assertNotNull(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));

        cmfEM.persistService(s1);
        mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
      }
    });

    // update configs
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        // The role from prepareRcg is named s1r1, the same as its group, which is why it can be
        // found by that name.
        DbRole role = cmfEM.findRoleByName("s1r1");
        assertNotNull(role);
        assertNotNull(s1);
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);

        // Clears the old group's configs and detaches the role. A second group of role type s1r1,
        // named s1r1-new, then takes the role and the AUTO_CONFIG configs a3 and a4.
        RoleConfigGroupUtils.deleteConfigsFromGroup(cmfEM, rcg);
        rcg.removeRole(role);
        // The first constructor argument is the role type and the second the name, as createRcg
        // shows by passing getRoleType() first; both groups therefore share the type s1r1.
        rcg = new DbRoleConfigGroup("s1r1", "s1r1-new");
        s1.addRoleConfigGroup(rcg);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg, "a4", "v4");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        // The role now points at the new group. Role, service and group are all persisted in this
        // one transaction, so the old group is left with no role and no configs.
        role.setRoleConfigGroup(rcg);

        cmfEM.persistRole(role);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
      }
    });

    // Just save the new configs. Do not apply.
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            // Looked up through the new group, whose service is s1, so the snapshot covers both
            // groups. Because this transaction rolls back, the snapshot reaches the merge only
            // through the mergeStrategy instance, not through the database.
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1-new");
            assertNotNull(rcg);
            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
              // Groups are reached through the service here, so the count below includes every
              // group attached to s1 after the merge.
              DbService s1 = cmfEM.findServiceByName("s1");
              assertNotNull(s1);

              Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
              // One group remains: a base group rather than s1r1-new, the group the update
              // created.
              assertEquals(1, rcgs.size());
              DbRoleConfigGroup rcg = rcgs.iterator().next();

              // this should be base? and not new!
              assertTrue(rcg.isBase());
              assertNotEquals("s1r1-new", rcg.getName());

              // still has old role.
              assertEquals(1, rcg.getRoles().size());
              assertEquals("s1r1",
                  Iterables.getOnlyElement(rcg.getRoles()).getName());

              // The surviving group holds the role named s1r1, and its configs are the union of
              // old a1 and a2 (NONE) and new a3 and a4 (AUTO_CONFIG).
              Collection<DbConfig> configs = filterRcgConfigs(rcg);
              assertEquals(4, configs.size());

              assertConfig(configs, "a1", "v1",
                  Enums.ConfigUpdateContext.NONE);
              assertConfig(configs, "a2", "v2",
                  Enums.ConfigUpdateContext.NONE);
              assertConfig(configs, "a3", "v3",
                  Enums.ConfigUpdateContext.AUTO_CONFIG);
              assertConfig(configs, "a4", "v4",
                  Enums.ConfigUpdateContext.AUTO_CONFIG);
            }
        });
  }

  // Original: h1, h2 & h3 use the base rcg.
  // Updates: h1 uses a new rcg.
  @Test
  public void testMultipleRoles() {
    // Create a test RCG with 3 roles: [h1,h2,h3]
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Base group s1r1 with a1, a2 and a3 and three roles h1, h2 and h3, each on its own host
    // created by addHost.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setBase(true);
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));
        s1.addConfig(new DbConfig(s1, rcg, "a3", "v3"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        addHost(cmfEM, rcg, "h1");
        addHost(cmfEM, rcg, "h2");
        addHost(cmfEM, rcg, "h3");
      }
    });

    // save old state
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            // Old snapshot: one base group, three roles, and a1=v1, a2=v2, a3=v3 with no tag set.
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // Move h1 to a new RCG: [s1r1-new]
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        // Only h1 moves in this update; h2 and h3 are not touched and stay in s1r1.
        DbRole role = cmfEM.findRoleByName("h1");
        assertNotNull(role);
        assertNotNull(s1);
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);

        // Emptying s1r1 means the base group has no configs in the new snapshot. h1 alone moves to
        // s1r1-new, which gets a3=v3 and a4=v4 tagged AUTO_CONFIG.
        RoleConfigGroupUtils.deleteConfigsFromGroup(cmfEM, rcg);
        rcg.removeRole(role);
        rcg = new DbRoleConfigGroup("s1r1", "s1r1-new");
        rcg.setService(s1);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg, "a4", "v4");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        // Only the role side of the link is set here; the new group is attached to s1 through
        // setService rather than addRoleConfigGroup.
        role.setRoleConfigGroup(rcg);

        cmfEM.persistRole(role);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            // Confirms the new group was committed, then snapshots through its service, s1, so
            // both groups are included.
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1-new");
            assertNotNull(rcg);

            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);

            Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
            // Two groups after the merge: s1r1 with h2 and h3, and one other group with h1.
            assertEquals(2, rcgs.size());

            // findRcg fails the test if no group carries this name.
            DbRoleConfigGroup rcg = findRcg(rcgs, "s1r1");

            // this should have two roles
            assertEquals(2, rcg.getRoles().size());
            findRole(rcg, "h2");
            findRole(rcg, "h3");

            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            // Worked result for s1r1: a1, a2 and a3 come from the old snapshot and end at NONE. a3
            // was also in the new snapshot with the same value v3 and the AUTO_CONFIG tag, yet the
            // test expects NONE for it. Only a4, which the old snapshot lacked, keeps AUTO_CONFIG.
            assertEquals(4, configs.size());

            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a4", "v4",
                Enums.ConfigUpdateContext.AUTO_CONFIG);

            // With exactly two groups asserted above, the predicate "name is not s1r1" selects the
            // other group; the null default would be returned only if no such group existed.
            DbRoleConfigGroup rcg1 = Iterables.find(rcgs,
                new Predicate<DbRoleConfigGroup>() {
                  @Override
                  public boolean apply(DbRoleConfigGroup input) {
                    return !input.getName().equals("s1r1");
                  }
                }, null);

            // Holds only h1, the role the update moved.
            assertEquals(1, rcg1.getRoles().size());

            assertEquals("h1",
                Iterables.getOnlyElement(rcg1.getRoles()).getName());

            Collection<DbConfig> configs1 = filterRcgConfigs(rcg1);
            // h1's group ends with the same four configs and contexts as s1r1, so both groups
            // carry the AUTO_CONFIG a4.
            assertEquals(4, configs1.size());

            assertConfig(configs1, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a3", "v3",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a4", "v4",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
          }
        });
  }

  // h1 is in s1r1, h2 is in s1r1-non-base.
  // we will move h2 to s1r1.
  @Test
  public void testRoleMovesToBaseRCG() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Two groups of role type s1r1: base s1r1 with a1=v1, a2=v2 and role h1, and non-base
    // s1r1-non-base with a1=v11, a2=v22 and role h2, so the same attributes hold different values
    // per group.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setBase(true);
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
        addHost(cmfEM, rcg, "h1");

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-non-base");
        rcg1.setBase(false);
        rcg1.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg1, "a1", "v11"));
        s1.addConfig(new DbConfig(s1, rcg1, "a2", "v22"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg1);
        addHost(cmfEM, rcg1, "h2");
      }
    });

    // save old state
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            // Old snapshot records both groups, including the differing values v11 and v22 for
            // h2's group.
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // update configs
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        // h2 is the only role moved in this update.
        DbRole role = cmfEM.findRoleByName("h2");
        assertNotNull(role);
        assertNotNull(s1);
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        assertNotNull(rcg);

        // h2 leaves its non-base group and joins s1r1. Only s1r1 gains the AUTO_CONFIG config
        // a3=v3, and neither group's old configs are deleted.
        role.getRoleConfigGroup().removeRole(role);
        rcg.addRole(role);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        cmfEM.persistRole(role);
        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            assertNotNull(rcg);

            // Snapshot taken through s1r1's service, s1, so both groups are included.
            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);

            Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
            // Still two groups, although the update left s1r1-non-base with no roles.
            assertEquals(2, rcgs.size());

            DbRole role = cmfEM.findRoleByName("h1");
            // Groups are reached through each role rather than by name, so the checks hold
            // whichever group each role ends up in.
            Collection<DbConfig> configs = filterRcgConfigs(role.getRoleConfigGroup());
            // h1's group: old a1=v1 and a2=v2 at NONE plus the new a3=v3 at AUTO_CONFIG.
            assertEquals(3, configs.size());
            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG
            );

            DbRole role1 = cmfEM.findRoleByName("h2");
            Collection<DbConfig> configs1 = filterRcgConfigs(role1.getRoleConfigGroup());
            // h2 keeps its old values v11 and v22, not the base group's v1 and v2, and also
            // carries a3=v3 AUTO_CONFIG. In this case moving a role does not change its old
            // values, while the added tagged config follows it.
            assertEquals(3, configs1.size());
            assertConfig(configs1, "a1", "v11",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs1, "a2", "v22",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs1, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG
            );
          }
        });
  }

  // Roles h1 and h2 move to s1r1-new with AUTO config a3=v3, the base group s1r1-base is empty.
  @Test
  public void testEmptyBaseRcg1() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // s1r1 is created without a setBase call and holds a1=v1, a2=v2 and roles h1, h2 and h3.
    // s1r1-base gets setBase(true) and no roles or configs.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        addHost(cmfEM, rcg, "h1");
        addHost(cmfEM, rcg, "h2");
        addHost(cmfEM, rcg, "h3");

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-base");
        rcg1.setBase(true);
        rcg1.setService(s1);
        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg1);
      }
    });

    // save old state
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            // Old snapshot: s1r1 with three roles and two configs, and s1r1-base with nothing.
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // Move h1 and h2 to a new RCG: [s1r1-new]
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        // s1r1-new gets only a3=v3 tagged AUTO_CONFIG; the loop below then moves h1 and h2 into
        // it, leaving h3 alone in s1r1.
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1-new");
        rcg.setService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        for (final String roleName: Arrays.asList("h1", "h2")) {
          DbRole role = cmfEM.findRoleByName(roleName);
          assertNotNull(role);
          assertNotNull(s1);

          // Detaches the role from the group it reports now, then adds it to s1r1-new; h3 is not
          // touched.
          role.getRoleConfigGroup().removeRole(role);
          rcg.addRole(role);
          cmfEM.persistRole(role);
        }

        cmfEM.persistRoleConfigGroup(rcg);
        cmfEM.persistService(s1);
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            assertNotNull(rcg);

            // The snapshot goes through s1r1's service, so s1r1, s1r1-base and s1r1-new are all
            // part of it.
            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);

            final Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
            // Two groups after the merge: s1r1-base now holds h1 and h2, and s1r1 keeps h3.
            // s1r1-new is not among them.
            assertEquals(2, rcgs.size());
            // get() throws NoSuchElementException if no group has this name, which fails the test
            // at this point.
            DbRoleConfigGroup rcg = rcgs.stream()
                .filter(x -> "s1r1-base".equals(x.getName()))
                .findFirst()
                .get();

            // The shaded Netty MessagePassingQueue.Consumer serves only as a single-method
            // interface that takes a role, so the same three-config check runs for both h1 and h2.
            MessagePassingQueue.Consumer<DbRole> assertConfigs = role -> {
              Collection<DbConfig> configs = filterRcgConfigs(role.getRoleConfigGroup());
              // Three configs: a1 and a2 from the old snapshot at NONE, and a3 from the new
              // snapshot at AUTO_CONFIG.
              assertEquals(3, configs.size());
              assertConfig(configs, "a1", "v1",
                  Enums.ConfigUpdateContext.NONE
              );
              assertConfig(configs, "a2", "v2",
                  Enums.ConfigUpdateContext.NONE
              );
              assertConfig(configs, "a3", "v3",
                  Enums.ConfigUpdateContext.AUTO_CONFIG
              );
            };

            Set<DbRole> roles = rcg.getRoles();
            assertEquals(2, roles.size());
            // Each of h1 and h2 must be in s1r1-base; orElse(null) turns a missing role into an
            // assertNotNull failure.
            for (final String roleName: Arrays.asList("h1", "h2")) {
              DbRole h1 = roles.stream()
                  .filter(x -> roleName.equals(x.getName()))
                  .findFirst()
                  .orElse(null);
              assertNotNull(h1);
              assertConfigs.accept(h1);
            }

            rcg = rcgs.stream()
                .filter(x -> "s1r1".equals(x.getName()))
                .findFirst()
                .get();

            roles = rcg.getRoles();
            assertEquals(1, roles.size());
            DbRole role = roles.stream().findAny().get();
            assertEquals("h3", role.getName());

            // h3 stayed in s1r1, yet its group also ends with a3=v3 AUTO_CONFIG, although the
            // update added a3 only to s1r1-new.
            Collection<DbConfig> configs = filterRcgConfigs(role.getRoleConfigGroup());
            assertEquals(3, configs.size());
            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG
            );
          }
        });
  }

  // s1r1 holds [h1, h2, h3], s1r2 and the base group s1r1-base are empty.
  // Nothing changes; the empty s1r2 group is kept by the merge.
  @Test
  public void testEmptyNonBaseRcg1() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // s1r1 and s1r2 are created without setBase. All three roles and both configs go to s1r1,
    // while s1r2 and s1r1-base get neither roles nor configs.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg1.setService(s1);
        s1.addConfig(new DbConfig(s1, rcg1, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg1, "a2", "v2"));

        DbRoleConfigGroup rcg2 = new DbRoleConfigGroup("s1r2", "s1r2");
        rcg2.setService(s1);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg1);
        cmfEM.persistRoleConfigGroup(rcg2);

        addHost(cmfEM, rcg1, "h1");
        addHost(cmfEM, rcg1, "h2");
        addHost(cmfEM, rcg1, "h3");

        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1-base");
        rcg.setBase(true);
        rcg.setService(s1);
        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);
      }
    });

    // save old state
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // no changes
    runInTransaction(new RunnableWithCmfEM() {
      // A transaction that changes nothing, so the old and new snapshots come from identical
      // state.
      @Override
      public void run(CmfEntityManager cmfEM) {
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            assertNotNull(rcg);
            // New snapshot of the unchanged service; any difference the merge acts on can come
            // only from the empty groups.
            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);

            Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
            // All three groups survive, even though this mergeConfigs call also runs
            // removeEmptyRcgs and both s1r2 and s1r1-base hold no roles.
            assertEquals(3, rcgs.size());

            assertTrue(rcgs.stream().filter(rcg -> rcg.getName().equals("s1r2")).findAny().isPresent());
          }
        });
  }


  // No role moves; s1r1 gets AUTO config a3=v3, the base group s1r1-base is empty
  // and empty groups are not removed.
  @Test
  public void testEmptyBaseRcg2() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Same setup as testEmptyBaseRcg1: s1r1 with a1, a2 and h1..h3, plus an empty base group
    // s1r1-base.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        addHost(cmfEM, rcg, "h1");
        addHost(cmfEM, rcg, "h2");
        addHost(cmfEM, rcg, "h3");

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-base");
        rcg1.setBase(true);
        rcg1.setService(s1);
        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg1);
      }
    });

    // save old state
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // update configs
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
        // Adds a3=v3 tagged AUTO_CONFIG to s1r1 in place; no role changes group in this test.
        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        cmfEM.persistRoleConfigGroup(rcg);
        cmfEM.persistService(s1);
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            assertNotNull(rcg);
            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    // Passing false skips removeEmptyRcgs, so only merge runs and the role-less base group
    // s1r1-base is still present to be checked.
    mergeConfigs(mergeStrategy, false);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);

            final Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
            assertEquals(2, rcgs.size());
            DbRoleConfigGroup rcg = rcgs.stream()
                .filter(x -> "s1r1-base".equals(x.getName()))
                .findFirst()
                .get();

            // s1r1-base, which had no configs in either snapshot, ends with s1r1's three configs:
            // a1 and a2 at NONE and a3 at AUTO_CONFIG.
            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            assertEquals(3, configs.size());
            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG
            );

            rcg = rcgs.stream()
                .filter(x -> "s1r1".equals(x.getName()))
                .findFirst()
                .get();

            Set<DbRole> roles = rcg.getRoles();
            // All three roles stay in s1r1.
            assertEquals(3, roles.size());

            for (final String roleName: Arrays.asList("h1", "h2", "h3")) {
              DbRole h1 = roles.stream()
                  .filter(x -> roleName.equals(x.getName()))
                  .findFirst()
                  .orElse(null);
              assertNotNull(h1);
              // Each role's group is read through the role and must show three configs.
              configs = filterRcgConfigs(h1.getRoleConfigGroup());
              assertEquals(3, configs.size());
            }

            // s1r1 itself keeps the same three configs and contexts that s1r1-base received.
            configs = filterRcgConfigs(rcg);
            assertEquals(3, configs.size());
            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE
            );
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.AUTO_CONFIG
            );
          }
        });
  }

  // Original Base RCG: No tag configs.
  // Move role1 to new group with AUTO-tagged config.
  // Move all role2 - role3 to another new group with AUTO-tagged config.
  @Test
  public void testDefaultRoleConfigGroupIsNotEmpty() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Create a base RCG with 3 roles, but without tag configs: [h1,h2,h3]
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Base group s1r1 with a1, a2, a3 and roles h1, h2 and h3; none of the configs is tagged.
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setBase(true);
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));
        s1.addConfig(new DbConfig(s1, rcg, "a3", "v3"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        addHost(cmfEM, rcg, "h1");
        addHost(cmfEM, rcg, "h2");
        addHost(cmfEM, rcg, "h3");
      }
    });

    // Save current configurations without any tags.
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // Move h2 and h3 into a new RCG [s1r1-multi], h1 into another new RCG [s1r1-single]
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");

        // Each call runs deleteConfigsFromGroup on s1r1 and detaches one role, so after these
        // three calls the base group has no roles and no configs in the new state.
        DbRole role1 = removeRole(cmfEM, s1, "h1");
        DbRole role2 = removeRole(cmfEM, s1, "h2");
        DbRole role3 = removeRole(cmfEM, s1, "h3");

        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1-single");
        // s1r1-single gets a3=v3 and a4=v4 tagged AUTO_CONFIG and will hold h1; s1r1-multi below
        // gets a5 and a6 tagged AUTO_CONFIG and will hold h2 and h3.
        s1.addRoleConfigGroup(rcg);

        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg, "a4", "v4");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        // Only the role side is set; the group was attached to s1 just above through
        // addRoleConfigGroup.
        role1.setRoleConfigGroup(rcg);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        cmfEM.persistRole(role1);

        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-multi");
        s1.addRoleConfigGroup(rcg1);

        c = new DbConfig(s1, rcg1, "a5", "v5");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg1, "a6", "v6");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        // Both remaining roles share s1r1-multi, making it the group with more roles.
        role2.setRoleConfigGroup(rcg1);
        role3.setRoleConfigGroup(rcg1);

        cmfEM.persistRole(role2);
        cmfEM.persistRole(role3);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg1);
      }
    });

    // Save the new config of created RCGs.
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName("s1r1");
            // The lookup of s1r1 still succeeds although it is now empty, because the update
            // removed its roles and configs but not the group itself. Its service covers all three
            // groups.
            assertNotNull(rcg);

            mergeStrategy.saveNewConfigs(Collections.singleton(rcg.getService()));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);

            Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();
            // Two groups after the merge: s1r1 takes h2 and h3, the roles that shared a new group,
            // and a second group takes h1.
            assertEquals(2, rcgs.size());

            DbRoleConfigGroup rcg = findRcg(rcgs, "s1r1");

            // this should have two roles
            assertEquals(2, rcg.getRoles().size());
            // The group that keeps the name s1r1 is still the base group.
            assertTrue(rcg.isBase());
            findRole(rcg, "h2");
            findRole(rcg, "h3");

            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            // Five configs: a1, a2 and a3 from the old snapshot at NONE, and a5 and a6 from
            // s1r1-multi at AUTO_CONFIG. s1r1-single's configs do not appear here.
            assertEquals(5, configs.size());

            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.NONE);

            assertConfig(configs, "a5", "v5",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
            assertConfig(configs, "a6", "v6",
                Enums.ConfigUpdateContext.AUTO_CONFIG);

            DbRoleConfigGroup rcg1 = Iterables.find(rcgs,
                new Predicate<DbRoleConfigGroup>() {
                  @Override
                  public boolean apply(DbRoleConfigGroup input) {
                    return !input.getName().equals("s1r1");
                  }
                }, null);

            // The non-s1r1 group holds only h1.
            assertEquals(1, rcg1.getRoles().size());

            assertEquals("h1",
                Iterables.getOnlyElement(rcg1.getRoles()).getName());

            Collection<DbConfig> configs1 = filterRcgConfigs(rcg1);
            // h1's group: old a1, a2 and a3 at NONE plus a4 at AUTO_CONFIG. a3 was also
            // AUTO_CONFIG in s1r1-single with the same value v3, and the test expects NONE for it.
            assertEquals(4, configs1.size());

            assertConfig(configs1, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a3", "v3",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a4", "v4",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
          }
        });
  }

  /**
   * Round-trips a one-entry multimap keyed by RcgName through the strategy's own serializer and
   * deserializer declared on JsonTestWrapper, using JsonUtil2 in both directions. No database is
   * involved.
   */
  @Test
  public void testJsonSerialzationToMultiMap() {
    final JsonTestWrapper wrapper = new JsonTestWrapper(
        LinkedHashMultimap.<ClusterTemplateConfigMergeStrategy.RcgName, ClusterTemplateConfigMergeStrategy.ConfigCopy>create());
    wrapper.map.put(new ClusterTemplateConfigMergeStrategy.RcgName("test"),
        new ClusterTemplateConfigMergeStrategy.ConfigCopy(
            "attr", "value", Enums.ConfigUpdateContext.NONE
        ));

    String json = JsonUtil2.valueAsString(wrapper);
    JsonTestWrapper wrapper2 = JsonUtil2.valueFromString(JsonTestWrapper.class, json);
    // Guava multimap equality compares the key-to-values mappings, so this passes only if the
    // RcgName and ConfigCopy read back are equal to the originals under their own equals.
    assertEquals(wrapper2.map, wrapper.map);
  }

  @Test
  public void testMoveRolesToLargest() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Create a test RCG with 3 roles: [h1,h2,h3]
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Base group s1r1 with a1, a2 and a3 and roles h1, h2 and h3, the same shape as in
        // testMultipleRoles.
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setBase(true);
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "a1", "v1"));
        s1.addConfig(new DbConfig(s1, rcg, "a2", "v2"));
        s1.addConfig(new DbConfig(s1, rcg, "a3", "v3"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        addHost(cmfEM, rcg, "h1");
        addHost(cmfEM, rcg, "h2");
        addHost(cmfEM, rcg, "h3");
      }
    });

    // Save the original
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            // Old snapshot: one base group, three untagged configs.
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // Move h1 and h2 into a new RCG [s1r1-new-1], h3 into another new RCG [s1r1-new-2]
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = cmfEM.findServiceByName("s1");
        assertNotNull(s1);

        // Moves h1 and h2 into the larger RCG - s1r1-new-1
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1-new-1");
        rcg.setService(s1);
        // [a3, a4]
        DbConfig c = new DbConfig(s1, rcg, "a3", "v3");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);
        c = new DbConfig(s1, rcg, "a4", "v4");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        // The group is persisted before any role is pointed at it in the loop below.
        cmfEM.persistRoleConfigGroup(rcg);

        for (final String roleName: Arrays.asList("h1", "h2")) {
          DbRole role = cmfEM.findRoleByName(roleName);
          assertNotNull(role);

          // Each role is detached from its current group and pointed at s1r1-new-1. s1r1's own
          // configs are not deleted in this test, so a1..a3 stay in it.
          role.getRoleConfigGroup().removeRole(role);
          role.setRoleConfigGroup(rcg);
          cmfEM.persistRole(role);
        }

        cmfEM.persistService(s1);

        // Only moves h3 into another new RCG with different AUTO set
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-new-2");
        rcg1.setService(s1);
        // [a5]
        DbConfig c1 = new DbConfig(s1, rcg1, "a5", "v5");
        c1.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c1);
        cmfEM.persistRoleConfigGroup(rcg1);

        // A one-element loop, so the same move logic as above applies to h3 alone.
        for (final String roleName: Arrays.asList("h3")) {
          DbRole role = cmfEM.findRoleByName(roleName);
          assertNotNull(role);

          role.getRoleConfigGroup().removeRole(role);
          role.setRoleConfigGroup(rcg1);
          cmfEM.persistRole(role);
        }

        cmfEM.persistService(s1);
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            // Confirms both new groups were committed before the new snapshot is taken.
            for (String rcgName: Arrays.asList("s1r1-new-1", "s1r1-new-2")) {
              DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName(rcgName);
              assertNotNull(rcg);
            }

            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            mergeStrategy.saveNewConfigs(Collections.singleton(s1));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();

            // Two groups: s1r1 ends with h1 and h2, the pair that went to the larger new group,
            // and a second group holds h3.
            assertEquals(2, rcgs.size());

            DbRoleConfigGroup rcg = findRcg(rcgs, "s1r1");

            // this should have 2 roles
            assertEquals(2, rcg.getRoles().size());
            findRole(rcg, "h1");
            findRole(rcg, "h2");

            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            // s1r1 gets old a1..a3 plus a4 AUTO_CONFIG from s1r1-new-1. a3 appears in both
            // snapshots with v3 and is expected at NONE. a5 from the smaller group is not here.
            assertEquals(4, configs.size());

            // should be UNSET status
            assertConfig(configs, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "a3", "v3",
                Enums.ConfigUpdateContext.NONE);

            assertConfig(configs, "a4", "v4",
                Enums.ConfigUpdateContext.AUTO_CONFIG);

            DbRoleConfigGroup rcg1 = Iterables.find(rcgs,
                new Predicate<DbRoleConfigGroup>() {
                  @Override
                  public boolean apply(DbRoleConfigGroup input) {
                    return !input.getName().equals("s1r1");
                  }
                }, null);

            // The other group holds only h3.
            assertEquals(1, rcg1.getRoles().size());

            assertEquals("h3",
                Iterables.getOnlyElement(rcg1.getRoles()).getName());

            Collection<DbConfig> configs1 = filterRcgConfigs(rcg1);
            // h3's group: old a1..a3 at NONE plus a5 AUTO_CONFIG from s1r1-new-2, four in all.
            assertEquals(4, configs1.size());

            assertConfig(configs1, "a1", "v1",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a2", "v2",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a3", "v3",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "a5", "v5",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
          }
        });
  }

  // Original: h1 is in the base group s1-base with A=A, h2, h3 & h4 are in s1r1-template with B=B.
  // Updates:
  // h2, h3 & h4 move to the base group with AUTO config X=X, h1 moves to s1r1-new with AUTO config Y=Y.
  @Test
  public void testSpecialSwapCase() {
    final ClusterTemplateConfigMergeStrategy mergeStrategy =
        new ClusterTemplateConfigMergeStrategy();

    // Base s1-base of role type s1r1 with A=A and role h1; non-base s1r1-template of the same type
    // with B=B and roles h2, h3 and h4.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1-base");
        rcg.setBase(true);
        rcg.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg, "A", "A"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        addHost(cmfEM, rcg, "h1");


        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-template");
        rcg1.setBase(false);
        rcg1.setService(s1);

        s1.addConfig(new DbConfig(s1, rcg1, "B", "B"));

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg1);
        addHost(cmfEM, rcg1, "h2");
        addHost(cmfEM, rcg1, "h3");
        addHost(cmfEM, rcg1, "h4");
      }
    });

    // save old state
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            mergeStrategy.saveCurrentConfigs(Collections.singleton(s1));
          }
        });

    // update configs
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // update with new configs
        DbService s1 = cmfEM.findServiceByName("s1");
        assertNotNull(s1);

        // Given the role type s1r1, this is expected to return s1-base, the one base group of that
        // type here.
        DbRoleConfigGroup rcg = s1.getBaseRoleConfigGroup("s1r1");

        // Clearing s1-base drops A=A from the new state, and X=X tagged AUTO_CONFIG is added in
        // its place before h2..h4 move in.
        RoleConfigGroupUtils.deleteConfigsFromGroup(cmfEM, rcg);

        // [X]
        DbConfig c = new DbConfig(s1, rcg, "X", "X");
        c.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c);

        cmfEM.persistRoleConfigGroup(rcg);

        // All three template roles move into the base group, leaving s1r1-template with no roles.
        for (final String roleName: Arrays.asList("h2", "h3", "h4")) {
          DbRole role = cmfEM.findRoleByName(roleName);
          assertNotNull(role);

          role.getRoleConfigGroup().removeRole(role);
          role.setRoleConfigGroup(rcg);
          cmfEM.persistRole(role);
        }

        cmfEM.persistService(s1);

        // h1 goes to a new non-base group holding only Y=Y tagged AUTO_CONFIG, so roles and
        // configs have swapped sides compared with the old state.
        DbRoleConfigGroup rcg1 = new DbRoleConfigGroup("s1r1", "s1r1-new");
        rcg1.setService(s1);
        // [Y]
        DbConfig c1 = new DbConfig(s1, rcg1, "Y", "Y");
        c1.setUpdateContext(Enums.ConfigUpdateContext.AUTO_CONFIG);
        s1.addConfig(c1);
        cmfEM.persistRoleConfigGroup(rcg1);


        for (final String roleName: Arrays.asList("h1")) {
          DbRole role = cmfEM.findRoleByName(roleName);
          assertNotNull(role);

          role.getRoleConfigGroup().removeRole(role);
          role.setRoleConfigGroup(rcg1);
          cmfEM.persistRole(role);
        }

        cmfEM.persistService(s1);
      }
    });

    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            // Confirms the new group was committed before the service is snapshotted.
            for (String rcgName: Arrays.asList("s1r1-new")) {
              DbRoleConfigGroup rcg = cmfEM.findRoleConfigGroupByName(rcgName);
              assertNotNull(rcg);
            }

            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            mergeStrategy.saveNewConfigs(Collections.singleton(s1));
          }
        });

    mergeConfigs(mergeStrategy);

    // see all
    runInRollbackAndReadOnlyTransaction(
        new RunnableWithCmfEM()
        {
          @Override
          public void run(CmfEntityManager cmfEM)
          {
            DbService s1 = cmfEM.findServiceByName("s1");
            assertNotNull(s1);
            Set<DbRoleConfigGroup> rcgs = s1.getRoleConfigGroups();

            // Two groups again, under their original names: s1r1-new is not among them, and each
            // original group keeps its original roles.
            assertEquals(2, rcgs.size());

            DbRoleConfigGroup rcg = findRcg(rcgs, "s1-base");


            // this should have 1 roles
            assertEquals(1, rcg.getRoles().size());
            findRole(rcg, "h1");

            Collection<DbConfig> configs = filterRcgConfigs(rcg);
            // s1-base with h1: old A=A at NONE plus Y=Y at AUTO_CONFIG, the tag that came with
            // h1's new group. X is not here.
            assertEquals(2, configs.size());

            assertConfig(configs, "A", "A",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs, "Y", "Y",
                Enums.ConfigUpdateContext.AUTO_CONFIG);

            DbRoleConfigGroup rcg1 = findRcg(rcgs, "s1r1-template");

            // The three roles that moved to the base in the update are back in s1r1-template.
            assertEquals(3, rcg1.getRoles().size());

            findRole(rcg1, "h2");
            findRole(rcg1, "h3");
            findRole(rcg1, "h4");

            Collection<DbConfig> configs1 = filterRcgConfigs(rcg1);
            // s1r1-template with h2..h4: old B=B at NONE plus X=X at AUTO_CONFIG, which those
            // roles received in the base group.
            assertEquals(2, configs1.size());

            assertConfig(configs1, "B", "B",
                Enums.ConfigUpdateContext.NONE);
            assertConfig(configs1, "X", "X",
                Enums.ConfigUpdateContext.AUTO_CONFIG);
          }
        });
  }

  /**
   * Runs merge command.
   */
  private void mergeConfigs(
      final ClusterTemplateConfigMergeStrategy mergeStrategy,
      final boolean deleteEmptyRcgs) {
    // Opens its own committed transaction, so the merge sees the state committed by earlier
    // phases, and its changes are visible to the read-only checks that follow.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = cmfEM.findServiceByName("s1");
        assertNotNull(s1);
        // Built on each call with only s1, the one service every test uses; sdp is inherited, not
        // declared in this class.
        TestFunctionsImpl functions = new TestFunctionsImpl(
            cmfEM, sdp, Collections.singletonList(s1));
        // merge reads both snapshots stored in mergeStrategy, so saveCurrentConfigs and
        // saveNewConfigs must both have run first.
        mergeStrategy.merge(functions);
        // removeEmptyRcgs runs after merge, in the same transaction and with the same functions
        // object, and only when requested.
        if (deleteEmptyRcgs) {
          mergeStrategy.removeEmptyRcgs(functions);
        }
      }
    });
  }

  /**
   * Default used by every merging test except testEmptyBaseRcg2: merge followed by
   * removeEmptyRcgs.
   */
  private void mergeConfigs(final ClusterTemplateConfigMergeStrategy mergeStrategy) {
    mergeConfigs(mergeStrategy, true);
  }

  /**
   * Test subclass whose three methods apply each change directly through the inherited em,
   * persisting the affected group, service or role at once. The constructor passes the entity
   * manager, data provider and service list unchanged to FunctionsImpl.
   */
  private static class TestFunctionsImpl
      extends ClusterTemplateImportCommand.FunctionsImpl {
    TestFunctionsImpl(CmfEntityManager em, ServiceDataProvider sdr,
                      Collection<DbService> services) {
      super(em, sdr, services);
    }

    /**
     * Attaches the config to its own service, then persists the config's group before the service.
     */
    protected void setConfig(DbConfig config) {
      config.getService().addConfig(config);
      em.persistRoleConfigGroup(config.getRoleConfigGroup());
      em.persistService(config.getService());
    }

    /**
     * The new group copies the given group's role type and joins that group's service before both
     * are persisted. Example: for a group of type s1r1 in s1, createRcg(group, "n") returns a
     * group n of type s1r1 under s1.
     */
    protected DbRoleConfigGroup createRcg(DbRoleConfigGroup group, String name) {
      DbRoleConfigGroup result = new DbRoleConfigGroup(group.getRoleType(), name);
      group.getService().addRoleConfigGroup(result);
      em.persistRoleConfigGroup(result);
      em.persistService(result.getService());
      return result;
    }

    /**
     * Detaches the role from the group it is in now and adds it to the target, then persists the
     * role and whichever group the role reports after addRole.
     */
    protected void changeRoleRcg(DbRole role, DbRoleConfigGroup group) {
      role.getRoleConfigGroup().removeRole(role);
      group.addRole(role);
      em.persistRole(role);
      em.persistRoleConfigGroup(role.getRoleConfigGroup());
    }
  }

  /**
   * Used only by testDefaultRoleConfigGroupIsNotEmpty. Always works on the group named s1r1,
   * whichever group the role is actually in, and deletes that group's configs on every call before
   * detaching the role. The role is not persisted here; the caller reassigns and persists it.
   */
  private DbRole removeRole(CmfEntityManager cmfEM, DbService s1, String roleName) {
    DbRole role = cmfEM.findRoleByName(roleName);
    assertNotNull(role);
    assertNotNull(s1);

    DbRoleConfigGroup oldRcg = cmfEM.findRoleConfigGroupByName("s1r1");
    assertNotNull(oldRcg);

    RoleConfigGroupUtils.deleteConfigsFromGroup(cmfEM, oldRcg);
    oldRcg.removeRole(role);
    return role;
  }

  /**
   * Guava's Iterables.find without a default throws NoSuchElementException when no role matches,
   * so a missing role fails at that call rather than at the assertNotNull.
   */
  private DbRole findRole(final DbRoleConfigGroup rcg, final String roleName) {
    DbRole role = Iterables.find(rcg.getRoles(), new Predicate<DbRole>() {
      @Override
      public boolean apply(DbRole input) {
        return roleName.equals(input.getName());
      }
    });
    assertNotNull(role);
    return role;
  }

  /**
   * Passes null as the default, so a missing name reaches assertNotNull and fails there instead of
   * throwing.
   */
  private DbRoleConfigGroup findRcg(final Set<DbRoleConfigGroup> rcgs, final String name) {
    DbRoleConfigGroup rcg = Iterables.find(rcgs,
        new Predicate<DbRoleConfigGroup>() {
            @Override
            public boolean apply(DbRoleConfigGroup input) {
              return name.equals(input.getName());
            }
        }, null);
    assertNotNull(rcg);
    return rcg;
  }

  private DbRole addHost(CmfEntityManager cmfEM,
                         DbRoleConfigGroup rcg, String hostname) {
    // Id and address come from the shared COUNTER, so hosts created across tests do not collide;
    // the hostname is the caller's name.
    DbHost host = new DbHost("hostid-" + COUNTER.getAndIncrement(), hostname,
        "192.168.1." + COUNTER.incrementAndGet(), null);
    cmfEM.persistHost(host);

    // The role is named after the host, takes the group's role type, and is placed in the group's
    // service on the new host before being persisted.
    DbRole r1 = new DbRole(hostname, rcg.getRoleType());
    r1.setRoleConfigGroup(rcg);
    r1.setService(rcg.getService());
    r1.setHost(host);
    cmfEM.persistRole(r1);
    return r1;
  }

  /**
   * Finds the config by attribute name, then checks both its value and its update context; a
   * missing attribute fails on assertNotNull.
   */
  private void assertConfig(Collection<DbConfig> configs, String attr, String value,
                            Enums.ConfigUpdateContext context) {
    DbConfig config = getConfig(configs, attr);
    assertNotNull(config);
    assertEquals(value, config.getValue());
    assertEquals(context, config.getUpdateContext());
  }

  /**
   * Copies what onlyRcgConfigs keeps from the group's configs into a list, so every size check
   * counts exactly what that filter passes.
   */
  private List<DbConfig> filterRcgConfigs(DbRoleConfigGroup rcg) {
    return Lists.newArrayList(
        ClusterTemplateConfigMergeStrategy.onlyRcgConfigs(rcg.getConfigs()));
  }

  /**
   * Creates base group s1r1 in service s1, with one role (also named s1r1) on host h1 and no
   * configs; testCreatingNewConfigGroup finds the role by that shared name.
   */
  private void prepareRcg() {
    // Create a base RCG with one role and no configs.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s1 = new DbService("s1", "s1");
        DbRoleConfigGroup rcg = new DbRoleConfigGroup("s1r1", "s1r1");
        rcg.setBase(true);
        s1.addRoleConfigGroup(rcg);

        cmfEM.persistService(s1);
        cmfEM.persistRoleConfigGroup(rcg);

        DbHost host = new DbHost("h1", "h1", "127.0.0.1", null);
        cmfEM.persistHost(host);

        // Role name and role type are both s1r1, matching the group's type.
        DbRole r1 = new DbRole("s1r1", "s1r1");
        r1.setRoleConfigGroup(rcg);
        r1.setHost(host);
        cmfEM.persistRole(r1);
      }
    });
  }

  /**
   * Returns the first config whose attr equals attr, or null when none does.
   */
  private static DbConfig getConfig(Iterable<DbConfig> configs,
                                    final String attr) {
    return Iterables.find(configs,
        new Predicate<DbConfig>() {
          @Override
          public boolean apply(DbConfig input) {
            return attr.equals(input.getAttr());
          }
        }, null);
  }

  /**
   * Just a wrapper for testing the Json serialization.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY
  )
  static class JsonTestWrapper {
    /**
     * Written and read back with the strategy's own MultiMapSerializer and MultiMapDeserializer.
     * With field visibility ANY and getters turned off, Jackson reaches this private field
     * directly.
     */
    @JsonSerialize(using = ClusterTemplateConfigMergeStrategy.MultiMapSerializer.class)
    @JsonDeserialize(using = ClusterTemplateConfigMergeStrategy.MultiMapDeserializer.class)
    private final Multimap<ClusterTemplateConfigMergeStrategy.RcgName, ClusterTemplateConfigMergeStrategy.ConfigCopy> map;

    /**
     * Jackson builds the wrapper through this constructor, passing in the deserialized map
     * property.
     */
    @JsonCreator
    JsonTestWrapper(@JsonProperty("map") Multimap<ClusterTemplateConfigMergeStrategy.RcgName, ClusterTemplateConfigMergeStrategy.ConfigCopy> map) {
      this.map = map;
    }
  }
}
