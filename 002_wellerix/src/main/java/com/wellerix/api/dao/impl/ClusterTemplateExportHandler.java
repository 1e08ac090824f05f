/*
 * Builds an exportable ClusterTemplate from one cluster's persisted model. prepareClusterTemplate
 * must run inside a transaction that will be rolled back, because it first moves every role with
 * role-level overrides into a temporary role config group so those overrides survive as group
 * configs. It then converts releases, services, role config groups, configs, tags and host
 * templates through the process overloads. All of them share objToRef, which gives each referred
 * entity a unique reference name. referredRoles and variables are derived from that map and read
 * only after all services are converted, to attach roles to their services and to build the sample
 * instantiator; unreferenced groups are pruned last.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.cmf.Tuples;
import com.wellerix.cmf.command.ClusterTemplate;
import com.wellerix.cmf.command.ClusterTemplateInstantiator;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.HostGroup;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a cluster, prepares the Cluster template object.
 */
class ClusterTemplateExportHandler {

  /**
   * Caps how many roles may carry role-level overrides, read once from a system property with a
   * default of 50. The check counts roles, not distinct override sets, so 60 roles sharing one
   * identical override still exceed the default.
   */
  private static final int MAX_ROLE_LEVEL_OVERRIDES_ALLOWED =
      Integer.getInteger("com.wellerix.cluster.template.export.max_row_level_overrides", 50);
  private static Logger LOG = LoggerFactory.getLogger(ClusterTemplateExportHandler.class);

  /**
   * Used with Iterables.find in prepareClusterTemplate to pick the manager config holding the
   * comma-separated parcel repository list.
   */
  private static final com.google.common.base.Predicate<ApiConfig> PARCEL_REPO_URLS_CONFIG =
      new com.google.common.base.Predicate<ApiConfig>() {
        @Override
        public boolean apply(ApiConfig input) {
          return "REMOTE_PARCEL_REPO_URLS".equals(input.getName());
        }
      };

  /**
   * Placeholder written wherever the user must supply a value in the sample instantiator: cluster
   * name, host names, host template refs and variables without a hint.
   */
  private static final String CHANGE_ME = "<changeme>";

  private static final Function<DbService, Set<DbRole>> TRANSFORM_TO_ROLE_SET =
      new Function<DbService, Set<DbRole>>() {
        @Override
        public Set<DbRole> apply(DbService input) {
          return input.getRoles();
        }
      };

  /**
   * Pairs a role with a filtered view of its configs that keeps only ROLE scope, so inherited
   * group and service settings are not treated as overrides.
   */
  private static final Function<DbRole, Tuples.BiTuple<DbRole, Collection<DbConfig>>> MAP_ROLES_TO_ROLES_LEVEL_CONFIGS =
      new Function<DbRole, Tuples.BiTuple<DbRole, Collection<DbConfig>>>() {
        @Override
        public Tuples.BiTuple<DbRole, Collection<DbConfig>> apply(DbRole input) {
          return Tuples.BiTuple.of(input, Collections2.filter(input.getConfigs(), ROLE_SCOPE));
        }
      };

  /**
   * Orders variable entries by reference name so the exported variable list is stable. Keys come
   * from one map and are unique, so the TreeSet never merges two entries.
   */
  private static final Comparator<Map.Entry<String, ReferredVariable>> VARIABLE_COMPARATOR =
      new Comparator<Map.Entry<String, ReferredVariable>>() {
        @Override
        public int compare(Map.Entry<String, ReferredVariable> o1,
            Map.Entry<String, ReferredVariable> o2) {
          return o1.getKey().compareTo(o2.getKey());
        }
      };

  /**
   * Generic sample host that names no roles; it is appended after the per-role sample hosts.
   */
  private static final ClusterTemplateInstantiator.HostInfo SAMPLE_SINGLE_HOST =
      new ClusterTemplateInstantiator.HostInfo()
          .setHostName(CHANGE_ME)
          .setHostTemplateRefName(CHANGE_ME);

  /**
   * Sample host entry that uses a host name range instead of a single name.
   */
  private static final ClusterTemplateInstantiator.HostInfo SAMPLE_HOST_NAME_RANGE =
      new ClusterTemplateInstantiator.HostInfo()
          .setHostNameRange("<HOST[0001-0002]>")
          .setHostTemplateRefName(CHANGE_ME);

  /**
   * Keeps only non-base groups for the instantiator's role config group list.
   */
  private static final Predicate<ClusterTemplate.RoleConfigGroup> FILTER_NON_BASE_RCG =
      new Predicate<ClusterTemplate.RoleConfigGroup>() {
        @Override
        public boolean apply(ClusterTemplate.RoleConfigGroup input) {
          return !input.isBase();
        }
      };

  /**
   * A null or empty hint becomes "<changeme>". Sensitive configs always store a null hint, so
   * their real value never reaches the sample.
   */
  private static final Function<Map.Entry<String, ReferredVariable>, ClusterTemplateInstantiator.TemplateVariable> VARIABLES_INFO_FUNCTION =
      new Function<Map.Entry<String, ReferredVariable>, ClusterTemplateInstantiator.TemplateVariable>() {
        @Override
        public ClusterTemplateInstantiator.TemplateVariable apply(Map.Entry<String, ReferredVariable> input) {
          return new ClusterTemplateInstantiator.TemplateVariable()
              .setName(input.getKey())
              .setValue(StringUtils.isEmpty(input.getValue().valueHint) ? CHANGE_ME : input.getValue().valueHint);
        }
      };

  private static final Function<ClusterTemplate.RoleConfigGroup, ClusterTemplateInstantiator.RoleConfigGroupInfo> RCG_TO_RCG_INFO =
      new Function<ClusterTemplate.RoleConfigGroup, ClusterTemplateInstantiator.RoleConfigGroupInfo>() {
        @Override
        public ClusterTemplateInstantiator.RoleConfigGroupInfo apply(ClusterTemplate.RoleConfigGroup input) {
          // The group's reference name is kept and its name is left as an empty string.
          return new ClusterTemplateInstantiator.RoleConfigGroupInfo()
              .setRcgRefName(input.getRefName())
              .setName("");
        }
      };

  // Maps a referred role to a sample host that carries only that role.
  private static final Function<String, ClusterTemplateInstantiator.HostInfo> REFERRED_ROLES_TO_REF_TO_SAMPLE_HOST =
      new Function<String, ClusterTemplateInstantiator.HostInfo>() {
        @Override
        public ClusterTemplateInstantiator.HostInfo apply(String input) {
          return new ClusterTemplateInstantiator.HostInfo()
              .setHostName(CHANGE_ME)
              .setHostTemplateRefName(CHANGE_ME)
              .setRoleRefNames(Collections.singleton(input));
        }
      };

  /**
   * Lets newList drop the null that process(DbConfig) returns for configs excluded from the
   * export.
   */
  private static final com.google.common.base.Predicate<Object> FILTER_NULL =
      new com.google.common.base.Predicate<Object>() {
        @Override
        public boolean apply(Object input) {
          return input != null;
        }
      };

  private static final Function<ClusterTemplate.Service, Collection<ClusterTemplate.RoleConfigGroup>> SERVICE_TO_RCG_COLLECTIONS =
      new Function<ClusterTemplate.Service, Collection<ClusterTemplate.RoleConfigGroup>>() {
        @Override
        public Collection<ClusterTemplate.RoleConfigGroup> apply(
            ClusterTemplate.Service input) {
          return input.getRoleConfigGroups();
        }
      };

  /**
   * SERVICE_SCOPE, RCG_SCOPE and ROLE_SCOPE split configs by the level they are set at, so each
   * value is exported only at that level.
   */
  private static final com.google.common.base.Predicate<DbConfig> SERVICE_SCOPE =
      new com.google.common.base.Predicate<DbConfig>() {
        @Override
        public boolean apply(DbConfig input) {
          return input.getConfigScope() == Enums.ConfigScope.SERVICE;
        }
      };

  private static final com.google.common.base.Predicate<DbConfig> RCG_SCOPE =
      new com.google.common.base.Predicate<DbConfig>() {
        @Override
        public boolean apply(DbConfig input) {
          return input.getConfigScope() == Enums.ConfigScope.ROLE_CONFIG_GROUP;
        }
      };

  private static final com.google.common.base.Predicate<DbConfig> ROLE_SCOPE =
      new com.google.common.base.Predicate<DbConfig>() {
        @Override
        public boolean apply(DbConfig input) {
          return input.getConfigScope() == Enums.ConfigScope.ROLE;
        }
      };

  /**
   * Resolves a group's existing reference or registers a new one. Like the process wrappers below,
   * it is an instance field because it writes to the shared objToRef.
   */
  private final Function<DbRoleConfigGroup, String> rcgToNameFunction =
      new Function<DbRoleConfigGroup, String>() {
        @Override
        public String apply(DbRoleConfigGroup input) {
          return getOrAddRef(new ReferredRcg(input.getName()));
        }
      };

  /**
   * Each wrapper adapts one process overload to a Guava Function so newList can map a whole
   * collection.
   */
  private final Function<DbRoleConfigGroup, ClusterTemplate.RoleConfigGroup> processRcgFunc =
      new Function<DbRoleConfigGroup, ClusterTemplate.RoleConfigGroup>() {
        @Override
        public ClusterTemplate.RoleConfigGroup apply(DbRoleConfigGroup input) {
          return process(input);
        }
      };

  private final Function<DbRelease, ProductVersion> processParcel =
      new Function<DbRelease, ProductVersion>() {
        @Override
        public ProductVersion apply(DbRelease input) {
          return process(input);
        }
      };

  private final Function<DbService, ClusterTemplate.Service> processService =
      new Function<DbService, ClusterTemplate.Service>() {
        @Override
        public ClusterTemplate.Service apply(DbService input) {
          return process(input);
        }
      };

  private final Function<DbTag, ClusterTemplate.Tag> processTag =
      new Function<DbTag, ClusterTemplate.Tag>() {
        @Override
        public ClusterTemplate.Tag apply(DbTag input) {
          return process(input);
        }
      };

  private final Function<DbHostTemplate, ClusterTemplate.HostTemplate> processHostTemplate =
      new Function<DbHostTemplate, ClusterTemplate.HostTemplate>() {
        @Override
        public ClusterTemplate.HostTemplate apply(DbHostTemplate input) {
          return process(input);
        }
      };

  private final Function<DbConfig, ClusterTemplate.Config> processConfig =
      new Function<DbConfig, ClusterTemplate.Config>() {
        @Override
        public ClusterTemplate.Config apply(DbConfig input) {
          return process(input);
        }
      };

  /**
   * Filters services which have a cluster set, and their owning cluster matches
   * the one set for this handler.
   */
  private final Predicate<DbService> findServices =
      new Predicate<DbService>() {
        // Services with no cluster are excluded before the ID comparison, which avoids a null
        // dereference.
        @Override
        public boolean apply(DbService input) {
          if (input.getCluster() == null) {
            return false;
          }
          return input.getCluster().getId() == cluster.getId();
        }
      };

  private final DbCluster cluster;
  private final CmfEntityManager em;
  private final ServiceDataProvider sdp;
  // Between entity and the name that it is referred by.
  private final BiMap<Object, String> objToRef = HashBiMap.create();
  // Whether auto-configured values are exported.
  private final boolean exportAutoConfig;
  // Mapping of entity name to referred objects.
  private final Map<String, ReferredRole> referredRoles = Util.filterAndTransformMap(objToRef.inverse(), ReferredRole.class);
  /**
   * Keyed by variable reference name; each value's valueHint becomes the sample variable value.
   */
  private final Map<String, ReferredVariable> variables = Util.filterAndTransformMap(objToRef.inverse(), ReferredVariable.class);

  /**
   * The handler is stateful through objToRef, so one instance serves one export.
   */
  ClusterTemplateExportHandler(DbCluster cluster, CmfEntityManager em, ServiceDataProvider sdp, boolean exportAutoConfig) {
    this.cluster = cluster;
    this.em = em;
    this.sdp = sdp;
    this.exportAutoConfig = exportAutoConfig;
  }

  /**
   * Order matters: temporary groups must exist before services and hosts are read, services must
   * be converted before referred roles are resolved, and pruning runs after host templates are
   * built.
   */
  ClusterTemplate prepareClusterTemplate(DAOFactory daoFactory) {
    // Temporary RCGs are created below, so the changes must be rolled back.
    Preconditions.checkState(ManagerDaoBase.getCurrentTxType() == ManagerDaoBase.TxType.ROLLBACK, String.format(
        "Can only be called from a transaction that will be rolled back. Current TxType is %s", ManagerDaoBase.getCurrentTxType()));
    // Only services owned by this cluster are exported.
    List<DbService> allServices = em.findAllServicesMatchingFilter(findServices);
    // Roles with role level overrides are moved into temporary RCGs.
    createTemporaryRcgs(daoFactory, allServices);
    // Converting services registers service, group and config references, and through configs
    // fills referredRoles and variables.
    ClusterTemplate result = new ClusterTemplate()
        .setDisplayName(cluster.getDisplayName())
        .setCdhVersion(cluster.getCdhVersion().getVersion().toString())
        .setProducts(newList(cluster.getManagedReleases(), processParcel))
        .setServices(newList(allServices, processService));
    // Get cluster level tags.
    List<DbTag> tags = em.findAllTagsEntityIdType(cluster.getId(), EntityType.CLUSTER);
    // Tags are set only when some exist, so an empty result leaves the template's default
    // untouched.
    if (CollectionUtils.isNotEmpty(tags)) {
      result.setTags(newList(tags, processTag));
    }

    if (cluster.getFromDataContext() != null) {
      result.setDataContextNames(Lists.newArrayList(cluster.getFromDataContext().getName()));
    }
    // Stored host templates are exported as they are; with none, templates are derived by grouping
    // hosts.
    Set<DbHostTemplate> hostTemplates = cluster.getHostTemplates();
    if (hostTemplates.isEmpty()) {
      result.setHostTemplates(prepareHostTemplates());
    } else {
      result.setHostTemplates(newList(hostTemplates, processHostTemplate));
    }

    // Indexes converted services by reference name; uniqueIndex throws on duplicate keys, which
    // getOrAddRef prevents.
    ImmutableMap<String, ClusterTemplate.Service> serviceMap = Maps.uniqueIndex(result.getServices(),
        new Function<ClusterTemplate.Service, String>() {
          @Override
          public String apply(ClusterTemplate.Service input) {
            return input.getRefName();
          }
        });

    for (Map.Entry<String, ReferredRole> e : referredRoles.entrySet()) {
      // Each referred role is looked up by its original name, not by its reference, which may
      // carry a suffix.
      DbRole role = em.findRoleByName(e.getValue().name);
      // A referred role must exist; createRoleRef already checked this for role-typed configs.
      Preconditions.checkState(role != null);

      // Get owning service.
      String serviceRef = objToRef.get(new ReferredService(role.getService().getName()));
      ClusterTemplate.Service service = serviceMap.get(serviceRef);
      if (service == null) {
        throw new RuntimeException(String.format("Role %s is part of a service %s, that cannot be resolved."
            , role.getName(), role.getService().getName()));
      }
      // Add role to owning service.
      service.getRoles().add(new ClusterTemplate.Role()
          .setRefName(e.getKey())
          .setRoleType(role.getRoleType()));
    }

    // Setup the variables.
    ClusterTemplateInstantiator sampleConstructor = prepareSampleConstructor(result);
    result.setInstantiator(sampleConstructor);
    // The manager version comes from a second call to the CMS manager, separate from the cluster's
    // own version.
    result.setCmVersion(daoFactory.newCmsManager().getVersion().getVersion());

    // Repositories are looked up only when the cluster manages products.
    if (!result.getProducts().isEmpty()) {
      // Export the remote parcel repository URLs when the cluster has products.
      List<String> repoList;
      repoList = Collections.emptyList();
      ApiConfigList configs = daoFactory.newCmsManager().getConfig(DataView.EXPORT, false);
      ApiConfig repos = Iterables.find(configs.getConfigs(), PARCEL_REPO_URLS_CONFIG, null);
      if (repos != null && repos.getValue() != null) {
        // The value is split on commas without trimming, so "a,b" gives ["a", "b"]. If the config
        // is missing or null, the empty list set above is kept.
        repoList = Arrays.asList(repos.getValue().split(","));
      }
      result.setRepositories(repoList);
    }
    // Remove unreferenced RCGs.
    removeUnusedRcgs(result);
    return result;
  }

  /**
   * Removes the role config groups that are not referred from any host template.
   */
  private void removeUnusedRcgs(ClusterTemplate result) {
    // Collects every group reference named by any host template. A group is kept only if its
    // reference is in this set, in its original order.
    Set<String> rcgReferred = Sets.newHashSet();
    for (ClusterTemplate.HostTemplate ht : result.getHostTemplates()) {
      rcgReferred.addAll(ht.getRoleConfigGroupsRefNames());
    }
    for (ClusterTemplate.Service s : result.getServices()) {
      List<ClusterTemplate.RoleConfigGroup> newList = Lists.newArrayList();
      for (ClusterTemplate.RoleConfigGroup rcg : s.getRoleConfigGroups()) {
        if (rcgReferred.contains(rcg.getRefName())) {
          newList.add(rcg);
        }
      }
      // Replaces each service's list rather than removing in place, leaving services with no
      // referenced groups with an empty list.
      s.setRoleConfigGroups(newList);
    }
  }

  /**
   * Creates temporary dynamic RCG's for maintaining the roles in their groupings.
   */
  private void createTemporaryRcgs(DAOFactory daoFactory, List<DbService> allServices) {
    // Get all roles across all matched services.
    Iterable<DbRole> allRoles = Iterables.concat(Collections2.transform(allServices, TRANSFORM_TO_ROLE_SET));

    // This multi-map holds a DbRole and the configs that it has to create a RCG for.
    ArrayListMultimap<DynamicRcgDetails, DbRole>  multimap = ArrayListMultimap.create();
    // Walks every role of every matched service together with its ROLE-scoped configs.
    for (Tuples.BiTuple<DbRole, Collection<DbConfig>> roleWithOverRides
        : Iterables.transform(allRoles, MAP_ROLES_TO_ROLES_LEVEL_CONFIGS)) {
      // Maps attribute to value for the overrides that will be moved onto a group.
      Map<String, String> configs = Maps.newHashMap();
      for (DbConfig config : roleWithOverRides.second) {
        // Auto-configured overrides are skipped here whatever exportAutoConfig says.
        if (config.getUpdateContext() == Enums.ConfigUpdateContext.AUTO_CONFIG) {
          // Auto configured values are skipped.
          continue;
        }
        // Configs with no param spec or a hidden one are skipped, the same rule process(DbConfig)
        // applies.
        if (hideConfig(getParamSpec(config))) {
          continue;
        }
        configs.put(config.getAttr(), config.getValue());
      }
      // Roles left with no overrides stay in their current group.
      if (configs.isEmpty()) {
        // DbRole has no configs that do not inherit from parent.
        continue;
      }
      // Roles with equal parent group, role type, service and override map share one key. Two
      // DataNodes in one group both overriding x=1 share a temporary group; a third with x=2 gets
      // its own.
      multimap.put(DynamicRcgDetails.of(roleWithOverRides.first, configs), roleWithOverRides.first);
    }

    // Limit the number of roles with role level overrides.
    if (multimap.size() > MAX_ROLE_LEVEL_OVERRIDES_ALLOWED) {
      // Aborts the whole export rather than creating more temporary groups than the cap allows.
      throw new RuntimeException(String.format(
          "Unable to merge configs from roles. More than %s roles have different configurations."
          , MAX_ROLE_LEVEL_OVERRIDES_ALLOWED));
    }

    // One temporary group is created per distinct override set; the transaction's rollback
    // discards it afterwards.
    for (Map.Entry<DynamicRcgDetails, Collection<DbRole>> e : multimap.asMap().entrySet()) {
      // Create the RCG, set the configs and move the appropriate roles to the RCG.

      // Create a temporary rcg.
      DynamicRcgDetails d = e.getKey();
      // The new group is created for the same service and role type, from the parent group's name.
      DbRoleConfigGroup rcg = sdp.getOperationsManager().createRoleConfigGroup(em, d.serviceName, d.roleType, d.parentRcg);

      // Set configs.
      daoFactory.newRoleConfigGroupManager().setConfig(cluster.getName(), d.serviceName, rcg.getName(),
          new ApiConfigList(newList(d.configs.entrySet(), new Function<Map.Entry<String, String>, ApiConfig>() {
            @Override
            public ApiConfig apply(Map.Entry<String, String> input) {
              return new ApiConfig(input.getKey(), input.getValue());
            }
          }))
          , "does-not-matter", false);

      // Move the roles into the temporary RCG.
      sdp.getOperationsManager().changeRoleConfigGroup(em, e.getValue(), rcg);
    }
  }

  /**
   * Prepares host templates by grouping hosts into logical groups.
   */
  private List<ClusterTemplate.HostTemplate> prepareHostTemplates() {
    // Hosts whose roles sit in exactly the same set of groups fall into one profile and so one
    // host template.
    HashMultimap<HostTemplateProfile, DbHost> groups = HashMultimap.create();
    for (DbHost host : cluster.getHosts()) {
      // Group them into host templates by the role-configs they belong to.
      Set<ReferredRcg> rcgs = Sets.newHashSet();
      for (DbRole role : host.getRoles()) {
        // Roles of services without a cluster do not affect the profile.
        if (role.getService().getCluster() == null) {
          // Skip unowned service's role.
          continue;
        }
        // Temporary groups made earlier are seen here, so hosts whose roles differ only in
        // overrides land in different templates.
        rcgs.add(new ReferredRcg(role.getRoleConfigGroup().getName()));
      }
      groups.put(new HostTemplateProfile(rcgs), host);
    }

    List<ClusterTemplate.HostTemplate> result = Lists.newArrayList();
    // The counter keeps generated reference names distinct even when collapsed host lists look
    // alike.
    int i = 0;
    for (Map.Entry<HostTemplateProfile, Collection<DbHost>> entry : groups.asMap().entrySet()) {
      // Create an host template.
      ClusterTemplate.HostTemplate ht = new ClusterTemplate.HostTemplate()
          .setRefName(String.format("HostTemplate-%s-from-%s", i++, HostGroup.collapse(entry.getValue())));
      // Cardinality is the number of hosts sharing the profile.
      ht.setCardinality(entry.getValue().size());
      for (ReferredRcg rcg : entry.getKey().rcgs) {
        // Reuses the reference already given during service conversion, so template and service
        // agree on the group's name.
        ht.getRoleConfigGroupsRefNames().add(getOrAddRef(rcg));
      }
      // Sorted so the reference list does not depend on hash set order.
      Collections.sort(ht.getRoleConfigGroupsRefNames());
      result.add(ht);
    }
    return result;
  }

  /**
   * Only SERVICE-scoped configs go on the service; group-scoped ones are emitted by the group
   * conversion.
   */
  private ClusterTemplate.Service process(DbService service) {
    ClusterTemplate.Service templateService = new ClusterTemplate.Service()
        .setRefName(getOrAddRef(new ReferredService(service.getName())))
        .setRoleConfigGroups(newList(service.getRoleConfigGroups(), processRcgFunc))
        .setServiceConfigs(newList(Collections2.filter(service.getImmutableConfigs(), SERVICE_SCOPE), processConfig))
        .setServiceType(service.getServiceType());
    // Get service tags.
    List<DbTag> tags = em.findAllTagsEntityIdType(service.getId(), EntityType.SERVICE);
    if (CollectionUtils.isNotEmpty(tags)) {
      templateService.setTags(newList(tags, processTag));
    }
    return templateService;
  }

  private ClusterTemplate.Tag process(DbTag tag) {
    return new ClusterTemplate.Tag()
        .setName(tag.getName())
        .setValue(tag.getValue());
  }

  private ProductVersion process(DbRelease release) {
    return new ProductVersion(release.getProduct(), release.getVersion());
  }

  /**
   * Only configs set at group scope are exported on the group.
   */
  private ClusterTemplate.RoleConfigGroup process(DbRoleConfigGroup rcg) {
    return new ClusterTemplate.RoleConfigGroup()
        .setRefName(getOrAddRef(new ReferredRcg(rcg.getName())))
        .setRoleType(rcg.getRoleType())
        .setConfigs(newList(Collections2.filter(rcg.getConfigs(), RCG_SCOPE), processConfig))
        .setBase(rcg.isBase());
  }

  /**
   * The template's groups are named through the same reference map, then sorted for stable output.
   */
  private ClusterTemplate.HostTemplate process(DbHostTemplate ht) {
    ClusterTemplate.HostTemplate result = new ClusterTemplate.HostTemplate()
        .setRefName(getOrAddRef(new ReferredHostTemplate(ht.getName())))
        .setRoleConfigGroupsRefNames(newList(ht.getRoleConfigGroups(), rcgToNameFunction));
    Collections.sort(result.getRoleConfigGroupsRefNames());
    return result;
  }

  /**
   * Processes a config. If null is returned, then the config
   * is not included in the export.
   * @param dbConfig The config to process.
   * @return The config to actually export.
   */
  private ClusterTemplate.Config process(DbConfig dbConfig) {
    // Returning null excludes the config: null values, auto-configured values when
    // exportAutoConfig is false, and hidden or unknown specs.
    if (dbConfig.getValue() == null) {
      // Ignore null valued configs.
      return null;
    }

    if (dbConfig.getUpdateContext() == Enums.ConfigUpdateContext.AUTO_CONFIG && !exportAutoConfig) {
      return null;
    }

    ParamSpec<?> paramSpec = getParamSpec(dbConfig);
    if (hideConfig(paramSpec)) {
      return null;
    }

    // The auto-config flag is set here too, because the variable and reference branches of
    // processDbConfig do not set it.
    return processDbConfig(dbConfig, paramSpec).setAutoConfig(dbConfig.getUpdateContext() == Enums.ConfigUpdateContext.AUTO_CONFIG);
  }

  /**
   * Returns the ParamSpec for a DbConfig.
   * @param dbConfig The DbConfig.
   * @return The ParamSpec. null is returned if one could not be found or it is hidden.
   */
  private ParamSpec<?> getParamSpec(DbConfig dbConfig) {
    // Returns null both when no spec is registered and when the spec is hidden, and logs only the
    // first case.
    ParamSpec<?> paramSpec = sdp
        .getServiceHandlerRegistry()
        .getParamSpec(dbConfig);
    if (paramSpec == null) {
      LOG.debug("Could not locate paramspec for {}", dbConfig.toString());
      return null;
    }
    if (paramSpec.isHidden()) {
      return null;
    }
    return paramSpec;
  }

  /**
   * Returns true when a config should be omitted from the export.
   * @param paramSpec The paramspec defining the config.
   * @return true when a config should be omitted from the export.
   */
  private boolean hideConfig(ParamSpec<?> paramSpec) {
    // Treats a missing spec the same as a hidden one.
    return paramSpec == null || paramSpec.isHidden();
  }

  private ClusterTemplate.Config processDbConfig(DbConfig dbConfig, ParamSpec<?> paramSpec) {
    // Variable names join the owner's reference and the attribute: group "hdfs-DATANODE-BASE" with
    // attribute "dfs_data_dir" gives "hdfs-DATANODE-BASE-dfs_data_dir", suffixed further if
    // already taken.
    if (paramSpec.getExportAsVariable() || paramSpec.isSensitive()) {
      // Export as a variable named after the object that owns this config.
      String objRefName;
      // Group ownership is checked before service ownership.
      if (dbConfig.getRoleConfigGroup() != null) {
        objRefName = getOrAddRef(new ReferredRcg(
            dbConfig.getRoleConfigGroup().getName()));
      } else if (dbConfig.getService() != null) {
        objRefName = getOrAddRef(new ReferredService(
            dbConfig.getService().getName()));
      } else {
        // A config must belong to either an RCG or a service.
        throw new IllegalStateException();
      }
      // Use "<changeme>" for sensitive properties.
      String valueHint = paramSpec.isSensitive() ? null : dbConfig.getValue();
      // For sensitive specs the hint is null, so the sample shows "<changeme>" instead of the
      // stored value.
      return new ClusterTemplate.Config()
          .setName(dbConfig.getAttr())
          .setVariable(getOrAddRef(new ReferredVariable(
              objRefName + "-" + dbConfig.getAttr(), valueHint)));
    }
    // A service-typed value holds a service name. Since references are keyed by name, it resolves
    // to the same reference whether or not that service was converted yet.
    if (paramSpec instanceof ServiceParamSpec) {
      // Reference to service.
      return new ClusterTemplate.Config()
          .setName(dbConfig.getAttr())
          .setRef(getOrAddRef(new ReferredService(dbConfig
              .getValue())));
    } else if (paramSpec instanceof AbstractRoleParamSpec) {
      // Reference to a role.
      return new ClusterTemplate.Config()
          .setName(dbConfig.getAttr())
          .setRef(getOrAddRef(createRoleRef(dbConfig)));
    } else if (paramSpec instanceof HdfsWebInterfaceRoleParamSpec) {
      // Reference to an HDFS web interface role, if the value names an existing role.
      if (em.findRoleByName(dbConfig.getValue()) != null) {
        // Becomes a role reference only when a role with that name exists; otherwise the value is
        // kept as plain text.
        return new ClusterTemplate.Config()
            .setName(dbConfig.getAttr())
            .setRef(getOrAddRef(new ReferredRole(dbConfig.getValue())));
      } else {
        return new ClusterTemplate.Config()
            .setName(dbConfig.getAttr())
            .setValue(dbConfig.getValue())
            .setAutoConfig(dbConfig.getUpdateContext() == Enums.ConfigUpdateContext.AUTO_CONFIG);
      }
    }
    // Plain value.
    return new ClusterTemplate.Config()
        .setName(dbConfig.getAttr())
        .setValue(dbConfig.getValue())
        .setAutoConfig(dbConfig.getUpdateContext() == Enums.ConfigUpdateContext.AUTO_CONFIG);
  }

  /**
   * Fails the whole export when a role-typed config names a missing role, since the reference
   * could not be resolved.
   */
  private ReferredRole createRoleRef(DbConfig dbConfig) {
    if (em.findRoleByName(dbConfig.getValue()) == null) {
      throw new RuntimeException(String.format(
          "Config %s referring to a role %s which does not exist"
          , dbConfig.toString(), dbConfig.getValue()));
    }
    return new ReferredRole(dbConfig.getValue());
  }

  /**
   * The sample lists every variable, one host per referred role, two generic hosts, all non-base
   * groups and any data context names.
   */
  private ClusterTemplateInstantiator prepareSampleConstructor(ClusterTemplate result) {
    ClusterTemplateInstantiator sample = new ClusterTemplateInstantiator()
        .setClusterName(CHANGE_ME);

    // Sorted by name for a stable ordering.
    TreeSet<Map.Entry<String, ReferredVariable>> sampleVariableList = Sets.newTreeSet(VARIABLE_COMPARATOR);
    // Entries are copied into the sorted set so the variable order does not follow hash order.
    sampleVariableList.addAll(variables.entrySet());
    sample.setVariables(newList(sampleVariableList, VARIABLES_INFO_FUNCTION));

    // Consider all referenced roles. Associate single host to each.
    List<ClusterTemplateInstantiator.HostInfo> hosts =
        Lists.newArrayList(Collections2.transform(referredRoles.keySet(), REFERRED_ROLES_TO_REF_TO_SAMPLE_HOST));

    // Add sample hosts for host templates.
    hosts.add(SAMPLE_SINGLE_HOST);
    hosts.add(SAMPLE_HOST_NAME_RANGE);
    // Per-role sample hosts come first, followed by the two shared sample entries.
    sample.setHosts(hosts);

    // All non-base role config groups.
    sample.setRoleConfigGroups(
        Lists.newArrayList(
            Iterables.transform(
                Iterables.filter(
                    Iterables.concat(Collections2.transform(result.getServices(), SERVICE_TO_RCG_COLLECTIONS)),
                    FILTER_NON_BASE_RCG),
                RCG_TO_RCG_INFO)));

    // Data context names are copied only when the template has them.
    if (result.getDataContextNames() != null) {
      // Provide list of data contexts.
      sample.setDataContextNames(Lists.newArrayList(result.getDataContextNames()));
    }
    return sample;
  }

  /**
   * Get (or insert) a new reference to a given object.
   * @param obj The object for which a reference needs
   * to be found.
   * @return The short code that is used to reference the
   * object.
   */
  private String getOrAddRef(ReferredByName obj) {
    // Returns the existing reference if the object is known; otherwise tries the name, then
    // appends counters. Suffixes accumulate: with "hdfs" and "hdfs-1" taken, the next attempt is
    // "hdfs-1-2".
    String name = obj.name;
    String ref = objToRef.get(obj);
    if (ref != null) {
      return ref;
    }
    BiMap<String, Object> refToObj = objToRef.inverse();
    int i = 1;
    while (true) {
      Object object = refToObj.get(name);
      if (object == null) {
        // Accept name.
        objToRef.put(obj, name);
        return name;
      }
      // Get new name.
      name = name + "-" + i++;
    }
  }

  /**
   * Lazily transforms, drops nulls, then copies once into an ArrayList, so each element's function
   * runs only once for the result.
   */
  private static <F, T> ArrayList<T> newList(Collection<F> from, Function<F, T> function) {
    return Lists.newArrayList(Collections2.filter(Collections2.transform(from, function), FILTER_NULL));
  }

  /**
   * Equality uses the exact subclass and name, so the same name under different subclasses yields
   * different keys.
   */
  private static abstract class ReferredByName {
    final String name;

    public ReferredByName(String name) {
      this.name = name;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object object) {
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ReferredByName that = (ReferredByName) object;
      return Objects.equal(this.name, that.name);
    }
  }

  private static class ReferredService extends ReferredByName {

    public ReferredService(String name) {
      super(name);
    }
  }

  private static class ReferredRole extends ReferredByName {

    public ReferredRole(String name) {
      super(name);
    }
  }

  private static class ReferredRcg extends ReferredByName {

    public ReferredRcg(String name) {
      super(name);
    }
  }

  private static class ReferredHostTemplate extends ReferredByName {

    public ReferredHostTemplate(String name) {
      super(name);
    }
  }

  /**
   * valueHint is ignored by equality, so the first registered hint for a variable name is the one
   * kept.
   */
  private static class ReferredVariable extends ReferredByName {
    /**
     * If sensitive property, valueHint is supposed to be null.
     */
    public final String valueHint;

    public ReferredVariable(String name, String valueHint) {
      super(name);
      this.valueHint = valueHint;
    }
  }

  /**
   * Profile of the host template group. For hosts to be
   * let into the same group, they must have the same profile.
   */
  private static class HostTemplateProfile {

    /**
     * Compared as a set, so the order in which a host's roles are visited does not matter.
     */
    private final Set<ReferredRcg> rcgs;

    private HostTemplateProfile(Set<ReferredRcg> rcgs) {
      this.rcgs = rcgs;
    }

    @Override
    public int hashCode() {
      return rcgs.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }

      HostTemplateProfile that = (HostTemplateProfile) obj;
      return rcgs.equals(that.rcgs);
    }
  }

  /**
   * Contains information to be able to generate temporary dynamic rcg's.
   */
  private static class DynamicRcgDetails {
    final String parentRcg;
    final String roleType;
    final String serviceName;
    final Map<String, String> configs;

    /**
     * Copies the configs into an immutable map, so a key stored in the multimap cannot change its
     * hash after insertion.
     */
    static DynamicRcgDetails of(DbRole role, Map<String, String> configs) {
      return new DynamicRcgDetails(role.getRoleConfigGroup().getName(),
          role.getRoleType(),
          role.getService().getName(),
          ImmutableMap.copyOf(configs));
    }

    public DynamicRcgDetails(String parentRcg, String roleType, String serviceName, Map<String, String> configs) {
      this.parentRcg = parentRcg;
      this.roleType = roleType;
      this.serviceName = serviceName;
      this.configs = configs;
    }

    /**
     * Includes the override map, so roles with the same parent but different override values hash
     * to different keys.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(parentRcg, roleType, serviceName, configs);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DynamicRcgDetails other = (DynamicRcgDetails) obj;
      return Objects.equal(configs, other.configs)
          &&  Objects.equal(parentRcg, other.parentRcg)
          &&  Objects.equal(serviceName, other.serviceName)
          &&  Objects.equal(roleType, other.roleType);
    }


    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("DynamicRcgDetails [parentRcg=").append(parentRcg)
      .append(", roleType=").append(roleType).append(", serviceName=")
      .append(serviceName).append(", configs=").append(configs).append("]");
      return builder.toString();
    }
  }
}
