package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the config for both allow and deny config param
 */
public class HostsAllowConfigEvaluator extends AbstractConfigEvaluator implements ConfigEvaluator {

  // package private for testing
  @VisibleForTesting
  static final Joiner NEWLINE_JOINER = Joiner.on("\n");
  /**
   * Keys are the role types that get an allow list; values are the role types whose hosts are
   * listed. The key set also drives which roles this evaluator applies to.
   */
  private static final SetMultimap<Enum<?>, Enum<?>> CORRESPONDING_ROLES =
      new ImmutableSetMultimap.Builder<Enum<?>, Enum<?>>()
              .put(HdfsServiceHandler.RoleNames.NAMENODE,
                      HdfsServiceHandler.RoleNames.DATANODE)
              .put(MapReduceServiceHandler.RoleNames.JOBTRACKER,
                      MapReduceServiceHandler.RoleNames.TASKTRACKER)
              .put(YarnServiceHandler.RoleNames.RESOURCEMANAGER, YarnServiceHandler.RoleNames.NODEMANAGER)
              .build()
      ;

  /**
   * Sorting by host name makes the output order stable across runs, so regenerated files do not
   * differ spuriously.
   */
  private static final Comparator<DbRole> ROLE_HOSTNAME_COMPARATOR =
      new Comparator<DbRole>() {
        @Override
        public int compare(DbRole o1, DbRole o2) {
          return o1.getHost().getName().compareTo(o2.getHost().getName());
        }
      };


  public HostsAllowConfigEvaluator() {
    super(CORRESPONDING_ROLES.keySet(), null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service, DbRole role,
                                              RoleHandler rh,
                                              Map<String, Object> configs, String propertyName) throws ConfigGenException {

    Preconditions.checkNotNull(role);

    // We're only doing this for certain service roles types.
    Set<Enum<?>> roleTypes = CORRESPONDING_ROLES.get(rh.getRoleTypeEnum());
    // Fails fast if the role handler's type is not one of the keys above, e.g. a DATANODE handler.
    Preconditions.checkArgument(!roleTypes.isEmpty());

    // Collect all roles of the corresponding role types that are to be
    // allowed/denied. Only the host of each role is used.
    List<DbRole> roles = Lists.newArrayList();
    for(Enum<?> roleType : roleTypes) {
      roles.addAll(service.getRolesWithType(roleType.name()));
    }

    // Order must be fixed before building the set, since the set keeps insertion order.
    Collections.sort(roles, ROLE_HOSTNAME_COMPARATOR);

    // Build set for ordered, deterministic output.
    ImmutableSet.Builder<String> allowBuilder = new ImmutableSet.Builder<>();

    // A host with several matching roles appears once, because the set drops duplicate names and
    // addresses.
    for (DbRole r : roles) {
      // Datanode-equivalent roles are listed by IP address only.
      if (!HdfsServiceHandler.isDataNodeEquivalent(r)) {
        allowBuilder.add(r.getHost().getName());
      }

      // The IP address is always added, in addition to the host name
      // for non-datanode-equivalent roles.
      allowBuilder.add(r.getHost().getIpAddress());
    }

    // An empty role list yields a single config with an empty string value, not an empty list.
    return ImmutableList.of(new EvaluatedConfig(null, NEWLINE_JOINER.join(allowBuilder.build())));
  }
}
