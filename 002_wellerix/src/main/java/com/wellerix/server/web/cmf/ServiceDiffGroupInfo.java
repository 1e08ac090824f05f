package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.Collections;
import java.util.List;

/**
 * Contains information about
 * {@link com.wellerix.cmf.model.DbRoleConfigGroup}, {@link DbRole}, and
 * relationship changes within a single revision.
 */
public class ServiceDiffGroupInfo {
  // A multimap  from Group name -> [Role names] for roles added to a group
  private final Multimap<String, String> groupDisplayNamesToAddedRoleNames =
      TreeMultimap.create();
  // A multimap from Group name -> [Role names] for roles removed from a group
  private final Multimap<String, String> groupDisplayNamesToDeletedRoleNames =
      TreeMultimap.create();

  // List of groups that have been added/deleted.
  private final List<String> addedGroupDisplayNames = Lists.newArrayList();
  private final List<String> deletedGroupDisplayNames = Lists.newArrayList();

  public ServiceDiffGroupInfo(Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRole>> roleChanges,
      Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRoleConfigGroup>> groupChanges) {
    // Group lists are built before role maps; the two are independent of each other.
    buildGroupSets(groupChanges);
    buildGroupRolesMaps(roleChanges);
  }

  private void buildGroupSets(Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRoleConfigGroup>> groupChanges) {
    if (groupChanges.isEmpty()) {
      return;
    }

    // Expects changes from exactly one revision; getOnlyElement throws if the map holds more than
    // one revision key.
    for (DbRevisionDao.Change<DbRoleConfigGroup> change :
           Iterables.getOnlyElement(groupChanges.asMap().values())) {
      switch(change.getType()) {
        case ADD:
          addedGroupDisplayNames.add(change.getEntity().getDisplayName());
          break;
        case DEL:
          // A deleted group no longer has a current entity, so its name comes from the previous
          // state.
          deletedGroupDisplayNames.add(change.getPrev().getDisplayName());
          break;
        default:
          break;
      }
    }
    Collections.sort(addedGroupDisplayNames);
    Collections.sort(deletedGroupDisplayNames);
  }

  private void buildGroupRolesMaps(Multimap<DbRevisionDao.RevisionDetail, DbRevisionDao.Change<DbRole>> roleChanges) {
    if (roleChanges.isEmpty()) {
      return;
    }

    for (DbRevisionDao.Change<DbRole> change :
            Iterables.getOnlyElement(roleChanges.asMap().values())) {
      // Take care of removals first.
      if (change.getType() == DbRevisionDao.ChangeType.MOD ||
          change.getType() == DbRevisionDao.ChangeType.DEL) {
        DbRole role = change.getPrev();
        groupDisplayNamesToDeletedRoleNames
            .put(role.getRoleConfigGroup().getDisplayName(), role.getDisplayName());
      }
      // If this is an RCG migration (which is a "MOD" in terms of the DbRole),
      // then handle it as an ADD as well.
      if (change.getType() == DbRevisionDao.ChangeType.MOD ||
          change.getType() == DbRevisionDao.ChangeType.ADD) {
        DbRole role = change.getEntity();
        groupDisplayNamesToAddedRoleNames
            .put(role.getRoleConfigGroup().getDisplayName(), role.getDisplayName());
      }
    }
  }

  public Multimap<String, String> getGroupDisplayNamesToAddedRoleNames() {
    return groupDisplayNamesToAddedRoleNames;
  }

  public Multimap<String, String> getGroupDisplayNamesToDeletedRoleNames() {
    return groupDisplayNamesToDeletedRoleNames;
  }

  /**
   * A group with both additions and removals appears once in this list, since the two key sets
   * are merged.
   */
  public List<String> getAllGroupDisplayNamesWithChanges() {
    List<String> names = Lists.newArrayList();
    names.addAll(groupDisplayNamesToAddedRoleNames.keySet());
    names.addAll(Sets.difference(groupDisplayNamesToDeletedRoleNames.keySet(),
        groupDisplayNamesToAddedRoleNames.keySet()));
    Collections.sort(names);
    return names;
  }

  public List<String> getAddedGroupDisplayNames() {
    return addedGroupDisplayNames;
  }

  public List<String> getDeletedGroupDisplayNames() {
    return deletedGroupDisplayNames;
  }
}
