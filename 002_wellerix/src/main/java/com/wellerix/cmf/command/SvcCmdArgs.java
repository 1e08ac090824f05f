/*
 * Base arguments for commands aimed at a service's roles: an inherited string argument list, plus
 * the target roles and their ids kept side by side. Every of and ofRoles helper funnels into the
 * two-argument of, which fills both role collections together and copies the strings. Jackson
 * skips the role objects and keeps only the id set.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.model.DbRole;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Arguments for a command handler targeted on an entity that is associated
 * with a service, e.g. a DbRole or DbService.
 */
public class SvcCmdArgs extends CmdArgs {
  /**
   * The number of roles toStringHelper prints in full before summarising the rest.
   */
  private static final int LIMIT = 10;

  @JsonIgnore
  public Set<DbRole> targetRoles = Sets.newHashSet();
  @DbBaseId(DbBaseId.IdType.ROLE_ID)
  public Set<Long> targetRoleIds = Sets.newHashSet();

  public SvcCmdArgs() {
    this.args = Lists.newArrayList();
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    // With 12 roles, the first 10 in set iteration order are joined by commas and "...(2 more
    // roles)" is appended; with 10 or fewer, the set is printed whole.
    if (targetRoles.size() > LIMIT) {
      return MoreObjects.toStringHelper(this)
          .add("targetRoles", Joiner.on(',').join(Iterables.limit(targetRoles, LIMIT)) +
              String.format("...(%d more roles)", targetRoles.size() - LIMIT));
    }
    return MoreObjects.toStringHelper(this).add("targetRoles", targetRoles);
  }

  /**
   * Static helpers to construct SvcCmdArgs from strings and/or target roles.
   */
  public static SvcCmdArgs of(Iterable<DbRole> roles) {
    return of(ImmutableList.<String>of(), roles);
  }

  public static SvcCmdArgs of(String... strings) {
    // The varargs strings are copied into a new list, and no roles are set.
    return of(Lists.newArrayList(strings), ImmutableList.<DbRole>of());
  }

  public static SvcCmdArgs of(List<String> strings) {
    return of(strings, ImmutableList.<DbRole>of());
  }

  public static SvcCmdArgs ofRoles(DbRole... roles) {
    // Duplicate roles collapse in the hash set before the loop, so each role is added once.
    return of(ImmutableList.<String>of(), Sets.newHashSet(roles));
  }

  public static SvcCmdArgs of(Iterable<String> strings, Iterable<DbRole> roles) {
    SvcCmdArgs arg = new SvcCmdArgs();
    // A null roles or strings argument is skipped, which leaves the empty collections made by the
    // constructor and field initialisers.
    if (roles != null) {
      for (DbRole role : roles) {
        arg.targetRoles.add(role);
        arg.targetRoleIds.add(role.getId());
      }
    }
    if (strings != null) {
      // Copies the strings, so later changes to the caller's iterable do not reach args.
      arg.args = Lists.newArrayList(strings);
    }
    return arg;
  }
}
