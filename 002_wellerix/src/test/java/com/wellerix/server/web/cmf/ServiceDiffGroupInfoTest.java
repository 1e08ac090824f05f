/*
 * Tests ServiceDiffGroupInfo, which is built from two multimaps keyed by a revision: role changes
 * and role config group changes. It reports added and deleted group names, groups with role
 * changes, and per-group added and deleted role names. The three cases are one group added, one
 * group deleted, and ten roles moved between two groups. The revision is a mock used only as a
 * multimap key. Each Change is given the new object first and the old object second, which the
 * assertions confirm for ADD, DEL and MOD.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

public class ServiceDiffGroupInfoTest {
  /**
   * This is the number of roles created per group.
   */
  private static final int NUM_ROLES = 10;

  public Collection<DbRole> createRoles(DbRoleConfigGroup g) {
    Collection<DbRole> roles = Lists.newArrayList();
    for (int i = 1; i <= NUM_ROLES; i++) {
      DbHost h = new DbHost("foo.bar" + i, "host" + i, "127.0.0." + i, "/default");
      DbRole r = new DbRole("dn" + i, "DATANODE");

      r.setHost(h);
      g.addRole(r);
      roles.add(r);
    }
    return roles;
  }

  @Test
  public void testGroupAdded() {
    DbRoleConfigGroup g2 = new DbRoleConfigGroup("DATANODE", "dn_group2");
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRole>> roleChanges;
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRoleConfigGroup>> groupChanges;
    roleChanges = HashMultimap.create();
    groupChanges = HashMultimap.create();

    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // ADD puts the group in the new slot and null in the old slot.
    groupChanges.put(rev, new DbRevisionDao.Change<DbRoleConfigGroup>(DbRevisionDao.ChangeType.ADD, g2, null));

    ServiceDiffGroupInfo info = new ServiceDiffGroupInfo(roleChanges, groupChanges);
    // A group addition on its own produces no role movements, and the group is not counted among
    // the groups with changes.
    assertTrue(info.getDeletedGroupDisplayNames().isEmpty());
    assertEquals(Lists.newArrayList(g2.getDisplayName()), info.getAddedGroupDisplayNames());
    assertTrue(info.getAllGroupDisplayNamesWithChanges().isEmpty());
    assertTrue(info.getGroupDisplayNamesToAddedRoleNames().isEmpty());
    assertTrue(info.getGroupDisplayNamesToDeletedRoleNames().isEmpty());
  }

  @Test
  public void testGroupDeleted() {
    DbRoleConfigGroup g2 = new DbRoleConfigGroup("DATANODE", "dn_group2");
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRole>> roleChanges;
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRoleConfigGroup>> groupChanges;
    roleChanges = HashMultimap.create();
    groupChanges = HashMultimap.create();

    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // DEL is the mirror case: null in the new slot and the group in the old slot.
    groupChanges.put(rev, new DbRevisionDao.Change<DbRoleConfigGroup>(DbRevisionDao.ChangeType.DEL, null, g2));

    ServiceDiffGroupInfo info = new ServiceDiffGroupInfo(roleChanges, groupChanges);
    assertEquals(Lists.newArrayList(g2.getDisplayName()), info.getDeletedGroupDisplayNames());
    assertTrue(info.getAddedGroupDisplayNames().isEmpty());
    assertTrue(info.getAllGroupDisplayNamesWithChanges().isEmpty());
    assertTrue(info.getGroupDisplayNamesToAddedRoleNames().isEmpty());
    assertTrue(info.getGroupDisplayNamesToDeletedRoleNames().isEmpty());
  }

  @Test
  public void testRolesMoved() {
    // Both groups are registered on the same service before roles are created for them.
    DbService s = new DbService("myservice", "HDFS");
    DbRoleConfigGroup g = new DbRoleConfigGroup("DATANODE", "dn_group1");
    s.addRoleConfigGroup(g);
    DbRoleConfigGroup g2 = new DbRoleConfigGroup("DATANODE", "dn_group2");
    s.addRoleConfigGroup(g2);

    Collection<DbRole> gRoles = createRoles(g);
    Collection<DbRole> g2Roles = createRoles(g2);
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRole>> roleChanges;
    Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRoleConfigGroup>> groupChanges;
    roleChanges = HashMultimap.create();
    groupChanges = HashMultimap.create();

    DbRevisionDao.RevisionDetail rev = mock(DbRevisionDao.RevisionDetail.class);
    // The i-th role of dn_group2 is paired with the i-th role of dn_group1, so each pair shares a
    // name, such as dn1 with dn1. Each MOD change records a role moving from dn_group1 to
    // dn_group2.
    Iterator<DbRole> g2Iter = g2Roles.iterator();
    for (DbRole gRole : gRoles) {
      DbRole g2Role = g2Iter.next();
      roleChanges.put(rev, new DbRevisionDao.Change<DbRole>(DbRevisionDao.ChangeType.MOD,
          g2Role, gRole));
    }

    ServiceDiffGroupInfo info = new ServiceDiffGroupInfo(roleChanges, groupChanges);
    assertTrue(info.getDeletedGroupDisplayNames().isEmpty());
    assertTrue(info.getAddedGroupDisplayNames().isEmpty());
    // Both groups are listed, and dn_group1 must come before dn_group2.
    assertEquals(Lists.newArrayList("dn_group1", "dn_group2"), info.getAllGroupDisplayNamesWithChanges());

    // Names taken from gRoles are the same as those in g2Roles, because both lists come from
    // createRoles.
    Set<String> roleNames = Sets.newHashSet();
    for (DbRole role : gRoles) {
      roleNames.add(role.getDisplayName());
    }

    Multimap<String, String> groupNamesToGainedRoleNames = info.getGroupDisplayNamesToAddedRoleNames();
    // removeAll returns the values for dn_group2 and removes that key, so the following isEmpty()
    // shows that no other group gained roles.
    assertEquals(roleNames, groupNamesToGainedRoleNames.removeAll("dn_group2"));
    assertTrue(groupNamesToGainedRoleNames.isEmpty());

    Multimap<String, String> groupNamesToLostRoleNames = info.getGroupDisplayNamesToDeletedRoleNames();
    // Every moved role is reported as lost from dn_group1 and from no other group.
    assertEquals(roleNames, groupNamesToLostRoleNames.removeAll("dn_group1"));
    assertTrue(groupNamesToLostRoleNames.isEmpty());
  }
}
