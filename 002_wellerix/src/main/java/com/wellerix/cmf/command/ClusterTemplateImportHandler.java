/*
 * Turns a cluster template and its instantiator parameters into live cluster state: it creates the
 * cluster, attaches hosts, creates services with their role config groups, pushes service configs,
 * applies host templates and tags, and can extend the server's parcel repository list. Every step
 * takes the same import context, whose resolvedRefs map carries generated service and role config
 * group names from one step into later ones. Steps that read those names (service config updates,
 * host template creation) therefore need service creation to have run first, or they fail their
 * precondition checks. Server writes go through DAOs from the factory; host and cluster lookups go
 * through the entity manager.
 */
package com.wellerix.cmf.command;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClouderaMasterServerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.HostTemplateManagerDao;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.dao.TagsManagerDao;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.CdhSupportedHelper;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for importing one cluster template into CMF.
 *
 */
class ClusterTemplateImportHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(ClusterTemplateImportHandler.class);

  /**
   * Callback used while building role config groups to record base groups, whose real names exist
   * only after their service is created; updateManagementService supplies an implementation that
   * fills a local lookup map.
   */
  private interface BaseRcgRefMapper {

    /**
     * Records that the base role config group referred by {@code roleRefName}
     * belongs to the service referred by {@code serviceRefName} and has the
     * given {@code roleType}.
     */
    public void map(String roleRefName, String serviceRefName, String roleType);

    /**
     * Key shape of service ref and role type joined by a colon, the same format getRcgRefMapperKey
     * builds.
     */
    static final String KEY = "%s:%s";
  }

  /**
   * Selects the server config holding the comma-separated parcel repository URL list that
   * registerRepoUrls extends.
   */
  private static final Predicate<ApiConfig> PARCEL_REPO_URLS_CONFIG =
      new Predicate<ApiConfig>() {

        @Override
        public boolean apply(ApiConfig input) {
          return "REMOTE_PARCEL_REPO_URLS".equals(input.getName());
        }
      };

  /**
   * Groups instantiator hosts by the host template they name, feeding Multimaps.index in
   * applyHostTemplates.
   */
  private static final Function<ClusterTemplateInstantiator.HostInfo, String>
      HOST_TO_HOST_TEMPLATE_FUNCTION =
      new Function<ClusterTemplateInstantiator.HostInfo, String>() {
        @Override
        public String apply(ClusterTemplateInstantiator.HostInfo input) {
          return input.getHostTemplateRefName();
        }
      };

  /**
   * Key function for indexing hosts by name; Maps.uniqueIndex throws if two hosts share a name.
   */
  private static final Function<DbHost, String> DBHOST_TO_NAME =
      new Function<DbHost, String>() {
        @Override
        public String apply(DbHost input) {
          return input.getName();
        }
      };

  /**
   * Keeps only configs not marked as auto-config, so a caller can push just the explicit
   * overrides.
   */
  static final Predicate<ClusterTemplate.Config> OVERRIDE_ONLY =
      new Predicate<ClusterTemplate.Config>() {

        @Override
        public boolean apply(ClusterTemplate.Config input) {
          return !input.isAutoConfig();
        }
      };

  /**
   * Accepts every config; used when building role config groups, so their configs are never
   * filtered.
   */
  static final Predicate<ClusterTemplate.Config> ALL =
      new Predicate<ClusterTemplate.Config>() {

        @Override
        public boolean apply(ClusterTemplate.Config input) {
          return true;
        }
      };

  private final DAOFactory daoFactory;

  public ClusterTemplateImportHandler(DAOFactory daoFactory) {
    this.daoFactory = daoFactory;
  }

  /**
   * Creates and persists the cluster for the template. When data context names are given, only the
   * first is used and the operations manager builds a compute cluster; otherwise a plain cluster
   * is built after checking that the template's CDH version can be installed. Both paths then get
   * the template's display name.
   */
  DbCluster createCluster(ClusterTemplateImportContext ctx,
      CmfEntityManager em,
      ServiceDataProvider sdp) {
    List<String> dcNames = ctx.template.getInstantiator().getDataContextNames();
    final DbCluster cluster;

    // A null or empty list both fall through to a regular cluster.
    if (dcNames != null && !dcNames.isEmpty()) {
      String dataContextName = dcNames.get(0);

      LOG.info(String.format("Importing cluster template as a compute cluster "
          + "with data context name: %s", dataContextName));

      try {
        cluster = sdp.getOperationsManager().createComputeCluster(em,
            ctx.template.getInstantiator().getClusterName(),
            Release.parse("CDH", ctx.template.getCdhVersion()),
            new ApiDataContextRef(dataContextName));
      } catch (VersionChangeException e) {
        // Version problems surface to the caller as bad input rather than a checked exception.
        throw new IllegalArgumentException(e);
      }
    } else {
      Release version = Release.parse("CDH", ctx.template.getCdhVersion());

      // Fails with a localized message naming the release when installing this version is not
      // supported.
      Preconditions.checkArgument(CdhSupportedHelper
          .checkCdhInstallSupported(version, sdp.getFeatureManager()),
          I18n.t("message.cdh_release.too.old", version.toString()));

      cluster = new DbCluster(ctx.template.getInstantiator().getClusterName(),
          version);
    }

    cluster.setDisplayName(ctx.template.getDisplayName());
    em.persistCluster(cluster);
    return cluster;
  }

  /**
   * Merges the template's repository URLs into the server's parcel repo setting. Template URLs
   * come first and the LinkedHashSet drops duplicates while keeping order: template [a, b] with
   * existing "b,c" gives "a,b,c". The context's addRepositories flag is not read here.
   */
  void registerRepoUrls(ClusterTemplateImportContext ctx,
      CmfEntityManager em) {
    List<String> templateRepos = ctx.template.getRepositories();

    // No template repos means no server call at all.
    if (templateRepos.isEmpty()) {
      return;
    }

    Set<String> repoList = Sets.newLinkedHashSet(templateRepos);
    ClouderaMasterServerDao cmsManager = daoFactory.newCmsManager();
    ApiConfigList configs = cmsManager.getConfig(DataView.FULL, false);

    ApiConfig repos =
        Iterables.find(configs.getConfigs(), PARCEL_REPO_URLS_CONFIG, null);

    if (repos != null && repos.getValue() != null) {
      repoList.addAll(Arrays.asList(repos.getValue().split(",")));
    }

    // Only this one config is sent back, leaving the other server configs untouched.
    repos.setValue(Joiner.on(",").join(repoList));
    cmsManager.updateConfig(
        new ApiConfigList(Lists.newArrayList(repos)), false);
  }

  /**
   * Adds every instantiator host to the cluster and copies its rack id when one is given. Fails
   * with IllegalStateException if the cluster or any named host is unknown.
   */
  void updateHosts(ClusterTemplateImportContext ctx,
      CmfEntityManager em) {
    DbCluster cluster = em.findClusterByName(ctx.template.getInstantiator().getClusterName());
    Preconditions.checkState(cluster != null);
    // create a hash map for efficiency.
    Map<String, DbHost> dbHostMap =
        Maps.uniqueIndex(em.findAllHosts(), DBHOST_TO_NAME);
    for (ClusterTemplateInstantiator.HostInfo host :
        ctx.paramsVisited.hostRefMap.values()) {
      DbHost dbHost = dbHostMap.get(host.getHostName());
      Preconditions.checkState(dbHost != null);
      cluster.addHost(dbHost);
      // A null rack id leaves the host's current rack unchanged.
      if (host.getRackId() != null) {
        dbHost.setRackId(host.getRackId());
      }
    }
  }

  /**
   * Read-only check that returns the instantiator host names that are either unknown or already in
   * a cluster; an empty list means every host can be added.
   */
  List<String> validateHosts(ClusterTemplateImportContext ctx, CmfEntityManager em) {
    Map<String, DbHost> dbHostMap =
        Maps.uniqueIndex(em.findAllHosts(), DBHOST_TO_NAME);
    return ctx.paramsVisited.hostRefMap.values().stream()
        .filter(h -> {DbHost host = dbHostMap.get(h.getHostName());
          return host == null || host.getCluster() != null;})
        .map(h -> h.getHostName())
        .collect(Collectors.toList());
  }

  /**
   * Creates one service per template service and records its server-assigned name under the
   * service ref in resolvedRefs. Base role config groups get their names from the server, so after
   * each creation it walks the persisted service's groups and maps each base group ref to its real
   * name using the service-and-role-type keys recorded while building. Non-base group names were
   * already recorded during building.
   */
  void updateManagementService(ClusterTemplateImportContext ctx,
      CmfEntityManager em) {
    final ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    // Maps service-ref:role-type to a base group ref name; with two base groups for one role type
    // in a service, the later one wins.
    final Map<String, String> mapper = Maps.newHashMap();

    BaseRcgRefMapper rcgRefMapper = new BaseRcgRefMapper() {

      @Override
      public void map(String roleRefname, String serviceRefName, String roleType) {
        mapper.put(getRcgRefMapperKey(serviceRefName, roleType), roleRefname);
      }
    };

    for (Map.Entry<String, ApiService> e: createApiService(ctx,
        rcgRefMapper, em).entrySet()) {
      ApiService apiService = e.getValue();
      String serviceRefName = e.getKey();

      // The returned service carries the name the server chose, which is what later lookups must
      // use.
      apiService = serviceManager.createService(ctx.template.getInstantiator().getClusterName(),
          apiService.getType(), apiService, ctx.template.getInstantiator().isLenient());

      ctx.resolvedRefs.put(serviceRefName, apiService.getName());
      DbService dbService = em.findServiceByName(apiService.getName());

      for (DbRoleConfigGroup dbRcg : dbService.getRoleConfigGroups()) {
        String roleRefName = mapper.get(getRcgRefMapperKey(serviceRefName, dbRcg.getRoleType()));

        // The isBase check is needed because non-base groups of the same role type share the
        // mapper key and must keep their own names.
        if (roleRefName != null && dbRcg.isBase()) { // other RCGs already resolved.
          ctx.resolvedRefs.put(roleRefName, dbRcg.getName());
        }
      }
    }
  }

  /**
   * Example: service ref "svc1" and role type "DATANODE" give "svc1:DATANODE".
   */
  String getRcgRefMapperKey(String serviceRefName, String roleType) {
    return String.format("%s:%s", serviceRefName, roleType);
  }

  /**
   * For each template service, looks up its generated name, which must already be in resolvedRefs,
   * converts the service-level configs that pass the filter, and sends them as a non-raw update
   * honoring the instantiator's lenient flag.
   */
  void updateServiceConfigs(ClusterTemplateImportContext ctx,
      Predicate<ClusterTemplate.Config> filter,
      CmfEntityManager em) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();

    for (Map.Entry<String, ClusterTemplate.Service> e :
        ctx.templateVisited.serviceMap.entrySet()) {
      ClusterTemplate.Service service = e.getValue();
      String serviceName = ctx.resolvedRefs.get(e.getKey());
      Preconditions.checkState(serviceName != null);

      ApiConfigList configList =
          createApiConfigList(service.getServiceConfigs(), ctx, filter, em);

      // Services with no matching configs get no update call.
      if (configList.size() == 0) {
        continue;
      }

      ApiServiceConfig serviceConfig = new ApiServiceConfig();
      serviceConfig.getConfigs().addAll(configList.getConfigs());
      serviceManager.updateServiceConfig(new ServiceManagerDao.UpdateConfigSpec()
          .setClusterName(ctx.template.getInstantiator().getClusterName())
          .setServiceName(serviceName)
          .setConfig(serviceConfig)
          .setMessage(null)
          .setRawUpdate(false)
          .setLenient(ctx.template.getInstantiator().isLenient()));
    }
  }

  /**
   * Builds one host template per template host template, named by its ref name and listing
   * resolved role config group names. Throws IllegalArgumentException for any group ref not yet in
   * resolvedRefs.
   */
  private Map<String, ApiHostTemplate> createHostTemplates(ClusterTemplateImportContext ctx) {
    Map<String, ApiHostTemplate> result = Maps.newHashMap();

    for (ClusterTemplate.HostTemplate ht : ctx.template.getHostTemplates()) {
      ApiHostTemplate apiHostTemplate = new ApiHostTemplate();
      apiHostTemplate.setName(ht.getRefName());
      apiHostTemplate.setClusterRef(ctx.getApiClusterRef());
      apiHostTemplate.setRoleConfigGroups(Lists.<ApiRoleConfigGroupRef>newArrayList());

      for (String rcg : ht.getRoleConfigGroupsRefNames()) {
        ApiRoleConfigGroupRef ref = new ApiRoleConfigGroupRef();
        String roleConfigGroupName = ctx.resolvedRefs.get(rcg);
        Preconditions.checkArgument(roleConfigGroupName != null,
            "Could not locate role config group name for %s",
            rcg);
        ref.setRoleConfigGroupName(roleConfigGroupName);
        apiHostTemplate.getRoleConfigGroupRefs().add(ref);
      }

      result.put(ht.getRefName(), apiHostTemplate);
    }

    return result;
  }

  /**
   * Maps each host template ref to its tag list; a template without tags maps to an empty list.
   */
  private Map<String, List<ApiEntityTag>> createHostTags(ClusterTemplateImportContext ctx) {
    Map<String, List<ApiEntityTag>> result = Maps.newHashMap();

    for (ClusterTemplate.HostTemplate ht : ctx.template.getHostTemplates()) {
      List<ApiEntityTag> apiTags = ht.getTags().stream().map(tag ->
          new ApiEntityTag(tag.getName(), tag.getValue())).collect(Collectors.toList());
      result.put(ht.getRefName(), apiTags);
    }
    return result;
  }

  /**
   * Creates all host templates in one call, groups instantiator hosts by the template they name,
   * applies each template to its hosts and tags each host with that template's tags, then deletes
   * the templates unless the instantiator asks to keep them.
   */
  void applyHostTemplates(ClusterTemplateImportContext ctx,
      CmfEntityManager em) {
    Map<String, ApiHostTemplate> hostTemplates = createHostTemplates(ctx);
    Map<String, List<ApiEntityTag>> hostTags = createHostTags(ctx);

    HostTemplateManagerDao htm = daoFactory.newHostTemplateManager();
    TagsManagerDao tm = daoFactory.newTagsManagerDao();
    // create all host templates.
    htm.createHostTemplates(ctx.template.getInstantiator().getClusterName(),
      new ApiHostTemplateList(Lists.newArrayList(hostTemplates.values())));

    // Every instantiator host must name a host template, since Multimaps.index rejects null keys.
    ImmutableMap<String, Collection<ClusterTemplateInstantiator.HostInfo>>
        hostTempRefToHosts =
        Multimaps.index(ctx.paramsVisited.hostRefMap.values(), HOST_TO_HOST_TEMPLATE_FUNCTION).asMap();
    // apply host templates
    Map<String, DbHost> dbHostsMap = Maps.newHashMap();

    for (DbHost h : em.findAllHosts()) {
      dbHostsMap.put(h.getName(), h);
    }

    for (Map.Entry<String, Collection<ClusterTemplateInstantiator.HostInfo>>
        e : hostTempRefToHosts.entrySet()) {

      if (e.getValue().isEmpty()) {
        continue;
      }

      ApiHostTemplate apiHostTemplate = hostTemplates.get(e.getKey());
      // Templates applied in earlier iterations stay applied if a later host names an undefined
      // template.
      Preconditions.checkArgument(apiHostTemplate != null,
          "Host template ref %s refered by hosts is not defined.",
          e.getKey());
      ApiHostRefList hostRefList = new ApiHostRefList();

      for (ClusterTemplateInstantiator.HostInfo host : e.getValue()) {
        DbHost dbHost = dbHostsMap.get(host.getHostName());
        Preconditions.checkState(dbHost != null);
        hostRefList.getHosts().add(new ApiHostRef(dbHost.getHostId(), dbHost.getName()));
        // Tags are added one host at a time, using the tags of the template that host was grouped
        // under.
        tm.addTags(dbHost.getName(), ApiEntityType.HOST, hostTags.get(e.getKey()));
      }

      htm.applyHostTemplate(ctx.template.getInstantiator().getClusterName(), apiHostTemplate.getName(),
          hostRefList, false);
    }

    // delete host templates
    if (!ctx.template.getInstantiator().getKeepHostTemplates()) {
      // Deletion happens only after every host group has had its template applied.
      for (ApiHostTemplate apiHostTemplate : hostTemplates.values()) {
        htm.deleteHostTemplate(ctx.template.getInstantiator().getClusterName(), apiHostTemplate.getName());
      }
    }
  }

  /**
   * Adds the template's cluster-level tags through the operations manager; a null or empty tag
   * list makes no call.
   */
  void populateClusterTags(ClusterTemplateImportContext ctx, CmfEntityManager em,
      ServiceDataProvider sdp) {
    DbCluster cluster = em.findClusterByName(ctx.template.getInstantiator().getClusterName());
    if (CollectionUtils.isNotEmpty(ctx.template.getTags())) {
      List<ApiEntityTag> apiTags = createApiTagsList(ctx.template.getTags());
      sdp.getOperationsManager().populateClusterTags(em, cluster, apiTags);
    }
  }

  /**
   * Converts template tags to API tags one to one, keeping order.
   */
  private List<ApiEntityTag> createApiTagsList(List<ClusterTemplate.Tag> tags) {
    List<ApiEntityTag> apiTags = tags.stream()
        .map(tag -> new ApiEntityTag(tag.getName(), tag.getValue()))
        .collect(Collectors.toList());
    return apiTags;
  }

  /**
   * Builds an API service per template service, keyed by service ref name. Building its role
   * config groups has side effects: non-base group names go into resolvedRefs and base groups go
   * to the mapper. Tags are set only when present.
   */
  private Map<String, ApiService>
  createApiService(ClusterTemplateImportContext ctx, BaseRcgRefMapper rcgRefMapper, CmfEntityManager em) {
    Map<String, ApiService> result = Maps.newHashMap();

    for (Map.Entry<String, ClusterTemplate.Service> e
        : ctx.templateVisited.serviceMap.entrySet()) {
      ClusterTemplate.Service service = e.getValue();
      ApiService apiService = new ApiService();
      apiService.setType(service.getServiceType());
      apiService.setDisplayName(service.getDisplayName());
      apiService.setRoleConfigGroups(createApiRoleConfigGroupList(service.getRefName(),
          service.getRoleConfigGroups(), ctx, rcgRefMapper, em));
      apiService.setClusterRef(ctx.getApiClusterRef());
      if (CollectionUtils.isNotEmpty(service.getTags())) {
        apiService.setTags(createApiTagsList(service.getTags()));
      }
      result.put(service.getRefName(), apiService);
    }

    return result;
  }

  /**
   * A non-base group must be defined in both the instantiator and the template; its name is the
   * instantiator's, or a generated unique one when that is empty. Base groups get no name here and
   * are handed to the mapper instead.
   */
  private List<ApiRoleConfigGroup> createApiRoleConfigGroupList(
      String serviceRefName,
      List<ClusterTemplate.RoleConfigGroup> rcgs,
      ClusterTemplateImportContext ctx,
      BaseRcgRefMapper rcgRefMapper,
      CmfEntityManager em) {
    List<ApiRoleConfigGroup> result = Lists.newArrayList();

    for (ClusterTemplate.RoleConfigGroup rcg : rcgs) {
      ApiRoleConfigGroup apiRcg = new ApiRoleConfigGroup();
      apiRcg.setBase(rcg.isBase());

      if (!rcg.isBase()) {
        ClusterTemplateInstantiator.RoleConfigGroupInfo roleConfigGroupInfo = ctx.paramsVisited.rcgInfoMap
            .get(rcg.getRefName());
        Preconditions.checkArgument(roleConfigGroupInfo != null, String.format(
            "Role config group %s is not defined in instantiator",
            rcg.getRefName()));
        ClusterTemplate.RoleConfigGroup roleConfigGroup = ctx.templateVisited.nonBaseRcgMap
            .get(rcg.getRefName());
        Preconditions.checkArgument(roleConfigGroup != null,
            String.format("Role config group %s is not defined in template",
                rcg.getRefName()));
        apiRcg.setDisplayName(roleConfigGroup.getDisplayName());
        String rcgName = roleConfigGroupInfo.getName();

        // Null and empty names are treated alike and both trigger generation.
        if (rcgName == null || "".equals(rcgName)) {
          rcgName = generateGroupName(ctx.resolvedRefs.values(), em, rcg.getRefName());
        }
        apiRcg.setName(rcgName);
        // Recording the name at once lets the next generateGroupName call see it, so two groups in
        // the same import cannot pick the same name.
        ctx.resolvedRefs.put(rcg.getRefName(), rcgName);
      } else {
        // this will be resolved when we create the service.
        rcgRefMapper.map(rcg.getRefName(), serviceRefName, rcg.getRoleType());
      }

      apiRcg.setConfig(createApiConfigList(rcg.getConfigs(), ctx, ALL, em));
      apiRcg.setRoleType(rcg.getRoleType());
      result.add(apiRcg);
    }

    return result;
  }

  /**
   * Order of the input configs is kept; Collections2.filter gives a filtered view, not a copy.
   */
  private ApiConfigList createApiConfigList(
      List<ClusterTemplate.Config> configs,
      ClusterTemplateImportContext ctx,
      Predicate<ClusterTemplate.Config> filter, CmfEntityManager em) {
    ApiConfigList result = new ApiConfigList();

    for (ClusterTemplate.Config c : Collections2.filter(configs, filter)) {
      result.add(createApiConfig(ctx, c, em));
    }

    return result;
  }

  /**
   * A literal value wins, then an instantiator variable, then a reference resolved through the
   * context; a config with none of these throws IllegalArgumentException. A variable name must be
   * present in the instantiator's variables.
   */
  private ApiConfig createApiConfig(ClusterTemplateImportContext ctx,
      ClusterTemplate.Config c, CmfEntityManager em) {
    ApiConfig apiConfig = new ApiConfig();
    apiConfig.setName(c.getName());

    if (c.getValue() != null) {
      apiConfig.setValue(c.getValue());
    } else if (c.getVariable() != null) {
      apiConfig.setValue(ctx.paramsVisited.variableMap.get(c.getVariable())
          .getValue());
    } else if (c.getRef() != null) {
      apiConfig.setValue(ctx.getReferredName(c.getRef(), em));
    } else {
      throw new IllegalArgumentException(String.format(
          "No value defined for config %s ",
          c.getName()));
    }

    return apiConfig;
  }

  /**
   * Tries the prefix, then prefix-1, prefix-2 and so on until the name is neither pending in this
   * import nor a persisted group. Example: with "grp" and "grp-1" taken, the result is "grp-2".
   * Each candidate costs one entity manager lookup.
   */
  private String generateGroupName(Collection<String> roleNamesNotPersisited,
      CmfEntityManager em, String prefix) {
    String candidate = prefix;
    int i = 1;

    while (roleNamesNotPersisited.contains(candidate) ||
        (em.findRoleConfigGroupByName(candidate) != null)) {
      candidate = Joiner.on('-').join(prefix, i++);
    }

    return candidate;
  }
}
