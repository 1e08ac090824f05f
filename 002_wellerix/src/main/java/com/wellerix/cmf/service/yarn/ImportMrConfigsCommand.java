/*
 * Moves a MAPREDUCE service's configuration into a stopped YARN service in the same cluster. The
 * command handler checks that the cluster has exactly one MR service and that YARN is stopped, and
 * can also check the MR model for errors, before it builds a ConfigImportWork. That work runs the
 * checks again and hands off to ConfigImportHelper. The helper reads both services through the API
 * resources, plans YARN groups and roles from the MR ones, and seeds them with rules-engine
 * recommendations. It then overlays the translated MR configs and copies host templates, and only
 * then deletes the old YARN roles and groups and writes everything back. Translation is driven by
 * a table: Registry holds Mapping entries keyed by MR template name, and each entry pairs MR
 * params with a YARN param and a Converter.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.api.ApiRootResource;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v3.HostTemplatesResource;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.wellerix.api.v6.RolesResourceV6;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.rules.ServiceConfiguration;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.upgrade.YarnFSUpgradeHelper;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceThresholdConstants;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command handler bound to a YARN service; only constructWork and the validation helpers hold
 * logic, and the work object does the import.
 */
public class ImportMrConfigsCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final Logger LOG =
      LoggerFactory.getLogger(ImportMrConfigsCommand.class);
  public static final String COMMAND_NAME = "ImportMrConfigs";

  /**
   * Role type names used to match gateway and job history groups by string; the MR gateway name is
   * also a key of Registry.MR_TO_YARN_TYPE.
   */
  private static final String MR_GATEWAY_TYPE_NAME =
      MapReduceServiceHandler.RoleNames.GATEWAY.name();
  private static final String YARN_GATEWAY_TYPE_NAME =
      YarnServiceHandler.RoleNames.GATEWAY.name();
  private static final String JHS_TYPE_NAME =
      YarnServiceHandler.RoleNames.JOBHISTORY.name();

  private static final String MSG_INFIX = "service.yarn.importMrConfigs";
  /**
   * Message keys for this command; getKey joins the shared prefix, the infix and the suffix, so
   * CONFIRM resolves to "message.command.service.yarn.importMrConfigs.confirm", and argCount tells
   * the i18n layer how many arguments to expect.
   */
  public enum I18nKeys implements I18nKey {
    CONFIRM("confirm", 1),
    CONFIRM_WARNING("confirmWarning", 0),
    HELP("help", 0),
    INVALID_MR_CONFIG("invalidMrConfig", 1),
    NO_MR("noMr", 1), // cluster name
    NOT_STOPPED("notStopped", 1), // service name
    SUCCESS("success", 0);

    private final int argCount;
    private final String keySuffix;

    I18nKeys(String keySuffix, int argCount) {
      this.keySuffix = keySuffix;
      this.argCount = argCount;
    }

    @Override
    public String getKey() {
      return COMMON_MSG_PREFIX + MSG_INFIX + "." + keySuffix;
    }

    @Override
    public int getNumArgs() {
      return argCount;
    }
  }

  private static final String COMMON_MSG_PREFIX = "message.command.";

  /**
   * The YARN states in which the import may run; a service in any other computed state yields the
   * NOT_STOPPED error.
   */
  private static final ImmutableSet<ServiceState> STOPPED_OR_NA =
      ImmutableSet.of(ServiceState.STOPPED, ServiceState.NA);

  public ImportMrConfigsCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_IMPORT_FROM_MR;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_IMPORT_FROM_MR;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  /**
   * The availability check runs the cheaper validation without the MR model checks and reports
   * only the first problem; null means the command is available.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService yarn) {
    List<MessageWithArgs> errors = getValidationErrors(yarn, false);
    if (errors.isEmpty()) {
      return null;
    }
    return errors.get(0);
  }

  /**
   * Collects every blocking problem in order: the MR service count, then optionally the MR service
   * and role validation errors, then YARN's run state. An empty list means the import may proceed.
   * With validateMr false, only the count and the state are checked.
   */
  public List<MessageWithArgs> getValidationErrors(DbService yarn,
      boolean validateMr) {
    // Init
    List<MessageWithArgs> messages = Lists.newArrayList();

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Check that there is only one MR service
    mrChecks: {
      // Zero MR services and two or more MR services give the same NO_MR message, and the later
      // code relies on exactly one being present.
      List<DbService> mrServices =
          cmfEM.findServicesInClusterByType(yarn.getCluster(),
              "MAPREDUCE");
      if (mrServices.size() != 1) {
        messages.add(MessageWithArgs.of(I18nKeys.NO_MR, yarn.getCluster()
            .getDisplayName()));
      } else {
        // Check MR's configurations - if the validation has any errors, that
        // could potentially result in errors in translation (e.g. missing
        // required configs)
        DbService mr = mrServices.get(0);
        // Service-level errors are checked first; role errors are looked at only when the service
        // itself is clean, and at most one MR message is ever added.
        if (validateMr) {
          ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
          ValidationCollection vc =
              shr.get(mr).validateModel(shr, mr);
          MessageWithArgs svcError = getFirstMrValidationError(vc);
          if (null != svcError) {
            messages.add(svcError);
          } else {
            for (DbRole role : mr.getRoles()) {
              MessageWithArgs roleError =
                  getFirstMrValidationError(shr.getRoleHandler(role)
                      .validateModel(shr, role));
              if (null != roleError) {
                messages.add(roleError);
                // Leaves the labelled block at the first bad role, so the remaining roles are not
                // validated; the YARN state check below still runs.
                break mrChecks;
              }
            }
          }
        }
      }
    }

    // YARN should be stopped
    ServiceHandler yarnHandler =
        sdp.getServiceHandlerRegistry().get(yarn);
    // The state comes from the service handler's computation, so a service in NA counts the same
    // as a stopped one.
    if (!STOPPED_OR_NA.contains(yarnHandler
        .computeServiceState(yarn))) {
      messages.add(MessageWithArgs.of(I18nKeys.NOT_STOPPED, yarn.getDisplayName()));
    }

    return messages;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target, SvcCmdArgs args) {
    return ConfirmCommandInfo.create(
        I18n.t(I18nKeys.CONFIRM, target.getDisplayName()),
        I18n.t(I18nKeys.CONFIRM_WARNING));
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args)
      throws CmdNoopException {
    Preconditions.checkNotNull(target);
    Preconditions.checkNotNull(args);
    // Only YARN services can be targets; the work keeps just the id and reloads the service inside
    // its own transaction.
    Preconditions.checkArgument("YARN".equals(target
        .getServiceType()));

    return ConfigImportWork.of(target.getId());
  }

  /**
   * Turns the first ERROR-state validation into an INVALID_MR_CONFIG message carrying the
   * validation's own text; warnings are ignored, and null means no error was found.
   */
  private static MessageWithArgs getFirstMrValidationError(
      ValidationCollection vc) {
    Validation v = vc.getFirstValidationWithState(Validation.ValidationState.ERROR);
    if (v != null) {
      return MessageWithArgs.of(I18nKeys.INVALID_MR_CONFIG.getKey(), v.getMessage());
    } else {
      return null;
    }
  }

  /**
   * Command work that performs the import for one YARN service id; it holds no other state, so a
   * retry can return the same instance.
   */
  public static class ConfigImportWork extends AbstractCmdWork {
    private final long yarnId;

    public static ConfigImportWork of(long yarnId) {
      return new ConfigImportWork(yarnId);
    }

    private ConfigImportWork(long yarnId) {
      Preconditions.checkNotNull(yarnId);
      this.yarnId = yarnId;
    }

    /**
     * Loads the YARN service and the running command, then runs the full validation again,
     * including the MR model checks, because the state may have changed since the availability
     * check. The first error becomes the failure message. A ParamParseException raised anywhere
     * during translation becomes an illegalConfiguration failure that carries the exception text.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      DbService yarn = em.findService(yarnId);
      DbCommand cmd = em.findCommand(ctx.getCommandId());

      LOG.info("Importing MR configs into YARN service: {}", yarn.getName());

      // Check availability first
      ImportMrConfigsCommand ch =
          (ImportMrConfigsCommand) ctx.getServiceDataProvider()
              .getServiceHandlerRegistry().getCommandHandler(cmd);
      // The handler is looked up from the running command and cast to this class; validateMr is
      // true here, unlike in checkAvailabilityImpl.
      List<MessageWithArgs> validationErrors = ch.getValidationErrors(yarn, true);
      if (validationErrors.size() > 0) {
        MessageWithArgs firstError = validationErrors.get(0);
        return WorkOutputs.failure(ctx.getCommandId(), firstError.messageId, firstError.args);
      }

      // Get the MR service (exists since import command was validated)
      List<DbService> mrServices =
          em.findServicesInClusterByType(yarn.getCluster(),
              "MAPREDUCE");
      // Index 0 is safe because the validation above fails unless exactly one MAPREDUCE service
      // exists in the cluster.
      DbService mr = mrServices.get(0);

      try {
        return new ConfigImportHelper(mr, yarn, ctx).importConfigsFromMr();
      } catch (ParamParseException e) {
        return WorkOutputs.failure(ctx.getCommandId(),
            COMMON_MSG_PREFIX + MSG_INFIX + ".illegalConfiguration",
            e.getMessage());
      }
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.HELP);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    /**
     * No per-attempt state exists, so a retry, dry run or not, repeats the same import.
     */
    @Override
    public ConfigImportWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return this;
    }
  }

  /**
   * Holds one import run. The constructor snapshots both services, and importConfigsFromMr then
   * fills the planning collections below in a fixed order before it writes anything through the
   * API. One helper is used for one run, because the collections are only ever added to.
   */
  private static class ConfigImportHelper {
    /**
     * Translation table built from the MR and YARN handlers and the MR gateway configs; it is
     * created last in the constructor.
     */
    private final Registry registry;

    private final DbService mr;
    private final DbService yarn;

    /**
     * The YARN service version, passed to every converter for default values and parsing.
     */
    private final Release serviceVersion;

    private final ServiceDataProvider sdp;
    private final ServicesResourceV6 servicesResource;
    private final RoleConfigGroupsResource mrRcgResource;
    private final RolesResourceV6 yarnRolesResource;
    private final RoleConfigGroupsResource yarnRcgResource;
    private final HostTemplatesResource hostTemplatesResource;

    /**
     * Export-view copies of the two services, taken once in the constructor; the group and role
     * planning reads them rather than the live resources.
     */
    private final ApiService mrDeployment;
    private final ApiService yarnDeployment;

    /*
     * Roles that exist on the YARN service already, by type and host. We will
     * keep track of these so we can update them (or delete them if they are
     * irrelevant).
     */
    private final Map<String, Map<String, ApiRole>> existingYarnRolesByTypeAndHost;

    /**
     * Names of every YARN role that existed before the import; all of them are bulk-deleted before
     * the new roles are created, including roles that get recreated under the same name.
     */
    private final Set<String> yarnRolesToDelete = Sets.newHashSet();

    /*
     * Map of MR role group name to MR roles in that group
     */
    private final Multimap<String, ApiRole> mrRolesByGroupName;

    /*
     * Map from MR Configs to YARN configs to import
     */
    private Multimap<ApiRoleConfigGroup, ApiRoleConfigGroup> groupMapping;

    /*
     * Configs for the YARN service, organized by name (only highest scope)
     */
    private final Map<String, String> yarnServiceConfigsMap;
    /*
     * Existing non-base YARN groups, to be deleted; the imported groups
     * replace them.
     */
    private final Set<String> yarnGroupsToDelete = Sets.newHashSet();
    /*
     * Existing base YARN configs by type, to keep track of what were using
     * before the import
     */
    private final Multimap<String, String> existingBaseYarnConfigsByType =
        HashMultimap.create();
    /*
     * YARN groups to be configured (modified base group or group to be created
     * for imported MR config group)
     */
    private final Multimap<String, ApiRoleConfigGroup> yarnGroupsByType =
        HashMultimap.create();
    /*
     * Map from MR roles to YARN roles
     */
    private final Map<ApiRole, ApiRole> yarnRolesByMrRole = Maps.newHashMap();

    /**
     * Planned YARN roles by name; these are the exact roles sent to createRoles at the end.
     */
    private final Map<String, ApiRole> yarnRolesByName = Maps.newHashMap();
    /**
     * Planned roles grouped by their target YARN group; only the rules-engine session uses this,
     * to build its in-memory groups and roles.
     */
    private final Multimap<ApiRoleConfigGroup, ApiRole> yarnRolesByGroup =
        HashMultimap.create();

    /**
     * Imported copies of existing host templates, built by importHostTemplates and created only
     * when there is at least one.
     */
    private final ApiHostTemplateList hostTemplatesToCreate =
        new ApiHostTemplateList(Lists.<ApiHostTemplate>newArrayList());

    /**
     * Requires an open transaction, because later steps use the current entity manager. Reads the
     * whole deployment in EXPORT view and picks the MR and YARN services out of the matching
     * cluster; if either is missing, the constructor fails on checkNotNull before any change is
     * made.
     */
    ConfigImportHelper(DbService mr, DbService yarn, CmdWorkCtx ctx)
        throws ParamParseException {
      Preconditions.checkNotNull(mr);
      Preconditions.checkNotNull(yarn);
      Preconditions.checkState(
          CmfEntityManager.currentCmfEntityManager() != null,
          "Transaction must have already begun");
      this.mr = mr;
      this.yarn = yarn;
      this.serviceVersion = this.yarn.getServiceVersion();

      String clusterName = mr.getCluster().getName();

      sdp = ctx.getServiceDataProvider();
      final ApiRootResource apiRootResource =
          new ApiRootResourceImpl(ScmDAOFactory.getSingleton());

      ApiDeployment deployment =
          apiRootResource.getRootV6().getClouderaManagerResource()
              .getDeployment(DataView.EXPORT);

      ApiService mrInDeployment = null;
      ApiService yarnInDeployment = null;
      for (ApiCluster cluster : deployment.getClusters()) {
        if (!cluster.getName().equals(clusterName)) {
          continue;
        }
        for (ApiService service : cluster.getServices()) {
          if (service.getName().equals(mr.getName())) {
            mrInDeployment = service;
          } else if (service.getName().equals(yarn.getName())) {
            yarnInDeployment = service;
          }
        }
        // Cluster names are unique, so the loop stops after the first matching cluster whether or
        // not both services were found in it.
        break;
      }
      mrDeployment = mrInDeployment;
      yarnDeployment = yarnInDeployment;
      Preconditions.checkNotNull(mrDeployment);
      Preconditions.checkNotNull(yarnDeployment);

      // Init mr role map
      mrRolesByGroupName = HashMultimap.create();
      // Groups MR roles by the name of their config group; createGroupsAndRoles, createYarnGroups
      // and importGroupAndRoleConfigs look MR roles up by group name here.
      for (ApiRole role : mrDeployment.getRoles()) {
        mrRolesByGroupName.put(role.getRoleConfigGroupRef()
            .getRoleConfigGroupName(), role);
      }

      servicesResource =
          apiRootResource.getRootV6().getClustersResource()
              .getServicesResource(clusterName);
      mrRcgResource = servicesResource.getRoleConfigGroupsResource(mr.getName());
      yarnRolesResource = servicesResource.getRolesResource(yarn.getName());
      yarnRcgResource =
          servicesResource.getRoleConfigGroupsResource(yarn.getName());
      hostTemplatesResource =
          apiRootResource.getRootV6().getClustersResource()
              .getHostTemplatesResource(clusterName);

      // Starts from the SUMMARY view of the YARN service config; recommendations and imported
      // values are merged into this map, and the whole map is written back at the end.
      yarnServiceConfigsMap =
          toStringMap(servicesResource.readServiceConfig(yarn.getName(),
              DataView.SUMMARY));

      // Must run before role planning, because createYarnRole reuses existing names from this map,
      // and it also fills yarnRolesToDelete.
      this.existingYarnRolesByTypeAndHost = trackExistingYarnRoles();

      // Built last, because the Registry reads MR gateway configs through the services resource
      // and resolves param specs through both handlers.
      registry =
          new Registry(ctx.getServiceDataProvider().getServiceHandlerRegistry(),
              mr, yarn, mrDeployment, servicesResource);
    }

    /**
     * The order matters. Groups and roles must exist before the rules engine can size them, and
     * recommendations are written into the group configs before the import runs, so imported MR
     * values overwrite them. Nothing is written until every planning step has finished; from the
     * deletes on, the API calls happen one by one.
     */
    WorkOutput importConfigsFromMr() throws ParamParseException {
      // Create YARN roles & groups (without configs) by iterating over MR roles
      // and groups and deciding how to translate them
      createGroupsAndRoles();

      // Run rules engine (to recommend configs based on allocations)
      runRulesEngine();

      // Set configs on the new YARN configuration groups
      importGroupAndRoleConfigs();

      // Set configs on the YARN service itself
      processServiceConfig();

      // Host Templates
      importHostTemplates();

      // Everything is complete, but not yet persisted. Make all changes at once

      // Delete the old roles first, then the old role groups
      ApiRoleNameList roleNamesToDelete = new ApiRoleNameList();
      roleNamesToDelete.getRoleNames().addAll(yarnRolesToDelete);
      // Every pre-existing YARN role is deleted here, including those whose names are about to be
      // reused by the new roles.
      yarnRolesResource.bulkDeleteRoles(roleNamesToDelete);
      LOG.info("Deleted {} roles", roleNamesToDelete.getRoleNames().size());

      // Role groups to be deleted
      for (String grpName : yarnGroupsToDelete) {
        // Only the non-base YARN groups are deleted; base groups are updated in place below.
        yarnRcgResource.deleteRoleConfigGroup(grpName);
      }

      // Service configs
      ApiServiceConfig yarnApiServiceConfig = new ApiServiceConfig();
      yarnApiServiceConfig.setConfigs(toConfigList(yarnServiceConfigsMap));
      servicesResource.updateServiceConfig(yarn.getName(),
          "Importing Service config from " + mr.getDisplayName(),
          yarnApiServiceConfig);

      // Now to create the role configuration group
      // We will collect them all and create them together to save requests
      ApiRoleConfigGroupList groupsToCreate = new ApiRoleConfigGroupList();
      // Base groups are updated through updateRoleConfigGroup, while new groups are collected and
      // created in a single call.
      for (ApiRoleConfigGroup yarnGrp : yarnGroupsByType.values()) {
        if (yarnGrp.isBase()) {
          String message =
              "Importing default group config from " + mr.getDisplayName();
          // Configs without a value are only kept in the base group if they
          // already existed there before the import (so they get reset).
          Collection<String> existingConfigs =
              existingBaseYarnConfigsByType.get(yarnGrp.getRoleType());

          ApiConfigList finalConfigs = new ApiConfigList();
          // In a base group, a null value left by Converter means the value now equals the
          // default. It is kept only when the base group already had that config, so sending null
          // resets it. For example, a config that existed with a custom value and now converts to
          // the default is sent as null, but a null for a config the group never had is dropped.
          for (ApiConfig config : yarnGrp.getConfig()) {
            // If the value is null, make sure it's an existing (necessary)
            // configuration
            if (null == config.getValue()
                && !existingConfigs.contains(config.getName())) {
              continue;
            } else {
              finalConfigs.add(config);
            }
          }

          yarnGrp.setConfig(finalConfigs);
          yarnRcgResource
              .updateRoleConfigGroup(yarnGrp.getName(), yarnGrp, message);
        } else {
          // For new groups we can just remove "*anything* without a value"
          ApiConfigList finalConfigs = new ApiConfigList();
          // A new group starts empty on the server, so a null has nothing to reset and is simply
          // left out.
          for (ApiConfig config : yarnGrp.getConfig()) {
            if (null != config.getValue()) {
              finalConfigs.add(config);
            }
          }
          yarnGrp.setConfig(finalConfigs);
          groupsToCreate.add(yarnGrp);
        }
      }
      yarnRcgResource.createRoleConfigGroups(groupsToCreate);

      // Now to create the YARN roles
      CmfEntityManager.currentCmfEntityManager().flush();
      // Roles are created after their groups because each role references its group by name; the
      // flush pushes the pending changes before the roles are written.
      yarnRolesResource
          .createRoles(new ApiRoleList(Lists.newArrayList(yarnRolesByName
              .values())));

      // Host Templates
      if (hostTemplatesToCreate.size() > 0) {
        hostTemplatesResource.createHostTemplates(hostTemplatesToCreate);
      }

      // Now convert FS xml
      LOG.info("Converting Fair Scheduler XML to Allocations format");
      // Converts the Fair Scheduler setting that was just written into the allocations format;
      // this runs on the stored YARN service, after every API write.
      new YarnFSUpgradeHelper().convertFSParam(
          CmfEntityManager.currentCmfEntityManager(), yarn);

      return WorkOutputs.success(I18nKeys.SUCCESS.getKey());
    }

    /**
     * MR service-wide configs, in FULL view, are translated into the YARN service map and also
     * into each planned YARN gateway group; Mapping.doImport lets only the mappings aimed at each
     * target's locator write to it.
     */
    private void processServiceConfig() throws ParamParseException {
      ApiServiceConfig mrConfigs =
          servicesResource.readServiceConfig(mr.getName(), DataView.FULL);
      Map<String, String> mrConfigsMap = toStringMap(mrConfigs);

      ConfigLocator yarnServiceType = ConfigLocator.getConfigLocator("YARN");

      LOG.info("Importing Service configs from [{}] to [{}]", mr.getName(),
          yarn.getName());
      processConfigsAndUpdateYarnMap(registry, mrConfigsMap,
          yarnServiceConfigsMap, yarnServiceType, null);

      // Each gateway group's current config, which already holds the base-group copy,
      // recommendations and earlier imports, is the starting map, so only the keys that get
      // translated change.
      for (ApiRoleConfigGroup yarnGatewayGrp : yarnGroupsByType
          .get(YARN_GATEWAY_TYPE_NAME)) {
        LOG.info("Importing MR Service configs to YARN gateway group [{}]",
            yarnGatewayGrp.getName());

        // Current configs of the target YARN gateway role config group
        Map<String, String> yarnGatewayConfigsMap =
            toStringMap(yarnGatewayGrp.getConfig());
        processConfigsAndUpdateYarnMap(registry, mrConfigsMap,
            yarnGatewayConfigsMap, YarnServiceHandler.RoleNames.GATEWAY
                .getConfigLocator(), null);
        yarnGatewayGrp.setConfig(new ApiConfigList(
            toConfigList(yarnGatewayConfigsMap)));
      }
    }

    /**
     * Create YARN role groups and roles for the MR role groups and roles
     * respectively. Do not assign any configs.
     */
    private void createGroupsAndRoles() throws ParamParseException {
      // Loop through old YARN groups and note which ones to delete
      // and which ones are base groups
      Map<String, ApiRoleConfigGroup> yarnBaseGroupsByType = Maps.newHashMap();
      // Non-base YARN groups are marked for deletion, and base groups are kept by role type
      // together with the names of their current configs, which the final write uses to decide
      // which nulls to keep.
      for (ApiRoleConfigGroup yarnGrp : yarnDeployment.getRoleConfigGroups()) {
        if (yarnGrp.isBase()) {
          yarnBaseGroupsByType.put(yarnGrp.getRoleType(), yarnGrp);
          for (ApiConfig baseGrpConfig : yarnGrp.getConfig()) {
            existingBaseYarnConfigsByType.put(yarnGrp.getRoleType(),
                baseGrpConfig.getName());
          }
        } else {
          yarnGroupsToDelete.add(yarnGrp.getName());
        }
      }

      // Create groups (without configs, those are assigned later)
      groupMapping = createYarnGroups(yarnBaseGroupsByType);

      // Create roles on the grouped mrgroups
      for (Map.Entry<ApiRoleConfigGroup, Collection<ApiRoleConfigGroup>> entry : groupMapping
          .asMap().entrySet()) {
        // A set removes duplicate target groups before roles are created in each of them for every
        // MR role of the MR group.
        ApiRoleConfigGroup mrGrp = entry.getKey();
        Set<ApiRoleConfigGroup> yarnGroupsForRoleAssignment =
            Sets.newHashSet(entry.getValue());
        createRoles(yarnGroupsForRoleAssignment, mrGrp,
            mrRolesByGroupName.get(mrGrp.getName()));
      }
    }

    /**
     * Run the rules engine on the YARN service in question.
     */
    private void runRulesEngine() {
      // Builds a rules session holding every other service with its groups, roles, hosts and
      // heartbeats, plus YARN and in-memory copies of the planned groups and roles. It fires the
      // agenda groups in order and copies the resulting YARN recommendations into the service map
      // and the planned group configs. The session is always disposed.
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

      // Host lookup for the planned YARN roles; the hosts come only from the other services'
      // roles, which include the MR roles whose hosts the YARN roles reuse.
      Map<String, DbHost> hostsById = Maps.newHashMap();
      // First, run the rules engine
      // Insert the service and all of its entities
      RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
      try {
        session.setGlobal("shr", sdp.getServiceHandlerRegistry());
        for (DbService svc : cmfEM.findAllServices()) {
          // YARN's stored groups and roles are left out so that the rules see only the planned
          // ones inserted below.
          if (yarn.equals(svc)) {
            continue;
          }
          session.insert(svc);
          for (DbRoleConfigGroup grp : svc.getRoleConfigGroups()) {
            session.insert(grp);
          }
          for (DbRole role : svc.getRoles()) {
            session.insert(role);
            DbHost host = role.getHost();
            session.insert(host);
            hostsById.put(host.getHostId(), host);
            session.insert(host.getHeartbeat());
          }
        }

        session.insert(yarn);
        session.insert(new ServiceConfiguration(yarn));

        // Insert entities for service and group / roles
        for (Map.Entry<ApiRoleConfigGroup, Collection<ApiRole>> entry : yarnRolesByGroup
            .asMap().entrySet()) {

          ApiRoleConfigGroup grp = entry.getKey();

          // These Db objects are built only for the session from the planned API groups and roles,
          // and they are never persisted here.
          DbRoleConfigGroup dbGrp =
              new DbRoleConfigGroup(grp.getRoleType(), grp.getName());
          dbGrp.setBase(grp.isBase());
          dbGrp.setService(yarn);
          session.insert(dbGrp);

          for (ApiRole role : entry.getValue()) {
            DbRole dbRole = new DbRole(role.getName(), role.getType());
            dbRole.setService(yarn);
            dbRole.setHost(hostsById.get(role.getHostRef().getHostId()));
            dbRole.setRoleConfigGroup(dbGrp);
            session.insert(dbRole);
          }
        }

        // Run rules
        session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
        // Agenda groups fire in sequence, aggregation first and post-configuration last, so that
        // later stages see what earlier ones derived.
        session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
        session.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION);
        session.fireRules(RulesEngine.AgendaGroup.MEMORY_CONFIGURATION);
        session.fireRules(RulesEngine.AgendaGroup.POST_CONFIGURATION);

        // Read the recommended YARN configurations out of the rules engine and
        // add them to the config maps, where the import *may overwrite* them.
        Map<String, ApiRoleConfigGroup> yarnGroupsByName = Maps.newHashMap();
        for (ApiRoleConfigGroup grp : yarnGroupsByType.values()) {
          yarnGroupsByName.put(grp.getName(), grp);
        }
        // Only configs that the session holds against YARN are read. Service-scoped values go
        // straight into the service map, group-scoped ones are collected per planned group by
        // name, and any other scope throws.
        Collection<DbConfig> yarnConfigs = session.findConfigsWithService(yarn);
        Multimap<ApiRoleConfigGroup, DbConfig> groupUpdates =
            HashMultimap.create();
        for (DbConfig config : yarnConfigs) {
          switch (config.getConfigScope()) {
          case SERVICE:
            LOG.info(
                "Applying recommendation (may be overridden by import) to service [{}]: {} = {}",
                yarn.getDisplayName(),
                config.getAttr(),
                config.getValue());
            // Note: Values imported from MR later may overwrite this
            // recommendation.
            yarnServiceConfigsMap.put(config.getAttr(), config.getValue());
            break;
          case ROLE_CONFIG_GROUP:
            ApiRoleConfigGroup grp =
                yarnGroupsByName.get(config.getRoleConfigGroup().getName());
            groupUpdates.put(grp, config);
            break;
          default:
            throw new RuntimeException("Unexpected scope for config: " + config);
          }
        }
        // Walks the planned roles so that only groups with at least one role get recommendations,
        // and each group is applied once even when several roles share it.
        Set<String> processedGroups = Sets.newHashSet();
        for (ApiRole role : yarnRolesByName.values()) {
          String grpName =
              role.getRoleConfigGroupRef().getRoleConfigGroupName();
          if (processedGroups.contains(grpName)) {
            continue;
          }

          processedGroups.add(grpName);
          ApiRoleConfigGroup grp = yarnGroupsByName.get(grpName);
          Collection<DbConfig> updates = groupUpdates.get(grp);
          if (updates.isEmpty()) {
            continue;
          }
          Map<String, String> configsMap = toStringMap(grp.getConfig());
          Set<String> processedAttributes = Sets.newHashSet();
          // When the session holds several values for one attribute of a group, only the first one
          // met is applied; the multimap's iteration order decides which one that is.
          for (DbConfig config : updates) {
            String attr = config.getAttr();
            if (processedAttributes.contains(attr)) {
              continue;
            }
            processedAttributes.add(attr);
            LOG.info(
                "Applying recommendation (may be overridden by import) to group [{}]: {} = {}",
                grp.getDisplayName(),
                attr,
                config.getValue());
            configsMap.put(config.getAttr(), config.getValue());
          }
          // The group's config is replaced by the merged map, which keeps its existing entries and
          // adds or overwrites the recommended ones.
          grp.setConfig(new ApiConfigList(toConfigList(configsMap)));
        }
      } finally {
        session.dispose();
      }
    }

    /**
     * For each MR group, its FULL config is translated into every YARN group planned for it, and
     * for the MR base group also into the YARN gateway groups and the service config. Then each MR
     * role's own overrides become role-level configs on its YARN role. This runs after
     * runRulesEngine, so imported values overwrite recommendations.
     */
    private void importGroupAndRoleConfigs() throws ParamParseException {
      for (Map.Entry<ApiRoleConfigGroup, Collection<ApiRoleConfigGroup>> entry : groupMapping
          .asMap().entrySet()) {
        ApiRoleConfigGroup mrGrp = entry.getKey();

        // Read the MR configs for the target role config group
        Map<String, String> mrGrpConfigsMap =
            toStringMap(mrRcgResource.readConfig(mrGrp.getName(),
                DataView.FULL));

        // YARN groups receiving the roles and the configs of this MR group
        Set<ApiRoleConfigGroup> yarnGroupsForRoleAssignment =
            Sets.newHashSet(entry.getValue());
        // Config targets may include more groups than role targets: gateway groups receive the MR
        // base configs but get no roles from this MR group.
        Set<ApiRoleConfigGroup> yarnGroupsForConfigImport =
            Sets.newHashSet(yarnGroupsForRoleAssignment);
        if (mrGrp.isBase()) {
          // Add YARN gateway group as target for service config import
          yarnGroupsForConfigImport.addAll(yarnGroupsByType
              .get(YARN_GATEWAY_TYPE_NAME));

          // Also copy service configs if necessary
          processBaseGroupForServiceConfigs(mrGrpConfigsMap, mrGrp);
        }

        // Role Configuration group configs
        processGroupConfig(mrGrp, mrGrpConfigsMap, yarnGroupsForConfigImport);

        // Roles
        processGroupRoles(yarnGroupsForRoleAssignment, mrGrp,
            mrRolesByGroupName.get(mrGrp.getName()));
      }
    }

    /**
     * Indexes existing YARN roles by type and then by host id, and marks every one of them for
     * deletion. If two roles share a type and host, the later one stays in the index, but both are
     * deleted.
     */
    private Map<String, Map<String, ApiRole>> trackExistingYarnRoles() {
      Map<String, Map<String, ApiRole>> existingYarnRolesByTypeAndHost =
          Maps.newHashMap();
      for (ApiRole role : yarnDeployment.getRoles()) {
        String roleType = role.getType();
        Map<String, ApiRole> existingYarnRolesByHost =
            existingYarnRolesByTypeAndHost.get(roleType);
        if (null == existingYarnRolesByHost) {
          existingYarnRolesByHost = Maps.newHashMap();
          existingYarnRolesByTypeAndHost.put(roleType, existingYarnRolesByHost);
        }
        existingYarnRolesByHost.put(role.getHostRef().getHostId(), role);
        yarnRolesToDelete.add(role.getName());
      }
      return existingYarnRolesByTypeAndHost;
    }

    /**
     * Create YARN groups to correspond to the MR groups provided. New YARN
     * groups start with a copy of the base group's configs. The caller of
     * this method is responsible for coming back to configure the YARN groups
     */
    private Multimap<ApiRoleConfigGroup, ApiRoleConfigGroup> createYarnGroups(
        Map<String, ApiRoleConfigGroup> yarnBaseGroupsByType) {
      Multimap<ApiRoleConfigGroup, ApiRoleConfigGroup> ret =
          HashMultimap.create();
      // An insertion-ordered set makes the MR base groups come first, so the base JOBTRACKER group
      // is the first one that can claim the single JOBHISTORY group.
      Set<ApiRoleConfigGroup> mrGroups = Sets.newLinkedHashSet();

      // Handle base groups prior to other groups
      for (ApiRoleConfigGroup mrGrp : mrDeployment.getRoleConfigGroups()) {
        if (mrGrp.isBase()) {
          mrGroups.add(mrGrp);
        }
      }
      for (ApiRoleConfigGroup mrGrp : mrDeployment.getRoleConfigGroups()) {
        if (!mrGroups.contains(mrGrp)) {
          mrGroups.add(mrGrp);
        }
      }
      boolean createdJhs = false;
      for (ApiRoleConfigGroup mrGrp : mrGroups) {
        // Each MR type expands through MR_TO_YARN_TYPE, so a JOBTRACKER group yields a
        // RESOURCEMANAGER group and possibly the JOBHISTORY group, and a TASKTRACKER group yields
        // a NODEMANAGER group.
        for (String yarnRoleTypeName : Registry.MR_TO_YARN_TYPE.get(mrGrp
            .getRoleType())) {
          boolean isJhs = JHS_TYPE_NAME.equals(yarnRoleTypeName);

          // Only one JOBHISTORY group is planned for the whole import: it goes to the first MR
          // group, base groups first, that maps to JOBHISTORY and has roles.
          if (isJhs) {
            if (createdJhs) {
              // We've already created a JHS group, no need for another
              continue;
            } else if (mrRolesByGroupName.get(mrGrp.getName()).isEmpty()) {
              // If the group has no roles, no JHS group needs to be created
              // (because it will have no roles)
              continue;
            } else {
              createdJhs = true;
            }
          }

          // Import into a new group or into the base group
          String displayName =
              yarnRoleTypeName + " Imported From: " + mrGrp.getDisplayName();
          ApiRoleConfigGroup yarnGrp;
          ApiRoleConfigGroup baseYarnGrp = yarnBaseGroupsByType.get(yarnRoleTypeName);
          // MR base groups and the JOBHISTORY target reuse the existing YARN base group of that
          // type, with only its display name changed. Every other MR group gets a new YARN group
          // whose name is the YARN type plus "ImportFrom" plus the MR group name; for example,
          // type T and MR group g1 give "TImportFromg1".
          if (mrGrp.isBase() || isJhs) {
            yarnGrp = baseYarnGrp;
            yarnGrp.setDisplayName(displayName);
          } else {
            yarnGrp = new ApiRoleConfigGroup();
            yarnGrp.setDisplayName(displayName);
            yarnGrp.setName(yarnRoleTypeName + "ImportFrom" + mrGrp.getName());
            yarnGrp.setRoleType(yarnRoleTypeName);
            // A new group starts with a copy of the YARN base group's config list, so that
            // settings not imported still match the base group.
            yarnGrp.setConfig(new ApiConfigList(Lists.newArrayList(baseYarnGrp
                .getConfig().getConfigs())));
            LOG.info("Creating YARN group from MR group name [{}] : {}",
                mrGrp.getName(), yarnGrp);
          }

          // The group is recorded both by YARN type, for the write and for gateway targeting, and
          // under its MR group, for role creation and config import.
          yarnGroupsByType.put(yarnRoleTypeName, yarnGrp);
          ret.put(mrGrp, yarnGrp);
        }
      }
      return ret;
    }

    /**
     * Sends the MR base group's configs through the mappings whose expected locator is the YARN
     * service, so service-scoped YARN params can take role-level MR values.
     */
    private void processBaseGroupForServiceConfigs(
        Map<String, String> mrGrpConfigsMap, ApiRoleConfigGroup mrGrp)
        throws ParamParseException {
      Preconditions.checkArgument(mrGrp.isBase());
      ConfigLocator yarnType = ConfigLocator.getConfigLocator("YARN");
      LOG.info("Importing rcg from [{}][{}] into YARN service config",
          (mrGrp.isBase() ? "(Base)" : mrGrp.getName()), mrGrp.getRoleType());
      processConfigsAndUpdateYarnMap(registry, mrGrpConfigsMap,
          yarnServiceConfigsMap, yarnType, null);
    }

    /**
     * Each target YARN group is translated separately, with its own role-type locator, so a single
     * MR config map feeds only the mappings that target that group's type.
     */
    private void processGroupConfig(ApiRoleConfigGroup mrGrp,
        Map<String, String> mrGrpConfigsMap,
        Set<ApiRoleConfigGroup> yarnTargetGroups) throws ParamParseException {
      for (ApiRoleConfigGroup yarnGrp : yarnTargetGroups) {
        ConfigLocator yarnType =
            ConfigLocator.getConfigLocator("YARN", yarnGrp.getRoleType());

        Map<String, String> yarnGrpConfigsMap =
            toStringMap(yarnGrp.getConfig());

        LOG.info("Importing rcg from [{}][{}] into [{}][{}]",
            mrGrp.isBase() ? "(Base)" : mrGrp.getName(), mrGrp.getRoleType(),
            yarnGrp.isBase() ? "(Base)" : yarnGrp.getName(),
            yarnGrp.getRoleType());
        processConfigsAndUpdateYarnMap(registry, mrGrpConfigsMap,
            yarnGrpConfigsMap, yarnType, null);

        yarnGrp.setConfig(new ApiConfigList(toConfigList(yarnGrpConfigsMap)));
      }
    }

    /**
     * Creates one YARN role per MR role in every target group. The JOBHISTORY flag is local to
     * each call, so an MR group that maps to JOBHISTORY gets a JOBHISTORY role only for the first
     * MR role iterated. For example, two JobTrackers give two ResourceManagers but one JobHistory.
     */
    private void createRoles(Set<ApiRoleConfigGroup> yarnTargetGroups,
        ApiRoleConfigGroup mrGrp, Collection<ApiRole> mrRolesInGrp)
        throws ParamParseException {

      boolean createdJhs = false;
      // Iterate over all roles in the target groups and create YARN roles
      for (ApiRole mrRole : mrRolesInGrp) {
        for (ApiRoleConfigGroup yarnGrp : yarnTargetGroups) {
          if (JHS_TYPE_NAME.equals(yarnGrp.getRoleType())) {
            if (createdJhs) {
              // Already created the JHS
              continue;
            } else {
              createdJhs = true;
            }
          }
          // The name key means that two planned roles with the same name, which happens for the
          // same type on the same host, keep only the later one.
          ApiRole yarnRole = createYarnRole(mrRole, yarnGrp);
          yarnRolesByName.put(yarnRole.getName(), yarnRole);
          yarnRolesByGroup.put(yarnGrp, yarnRole);
          LOG.info("Creating YARN role based off MR role [{}]: {}",
              mrRole.getName(), yarnRole);
        }
      }
    }

    /**
     * Reuses the YARN roles planned in createYarnRole; this relies on createRoles having run for
     * the same MR group and roles.
     */
    private void processGroupRoles(Set<ApiRoleConfigGroup> yarnTargetGroups,
        ApiRoleConfigGroup mrGrp, Collection<ApiRole> mrRolesInGrp)
        throws ParamParseException {

      // Iterate over roles in the MR group and fix corresponding YARN roles
      for (ApiRole mrRole : mrRolesInGrp) {
        // The map holds one YARN role per MR role, and a later createYarnRole call for the same MR
        // role replaces the earlier entry, so only that role receives the overrides.
        ApiRole yarnRole = yarnRolesByMrRole.get(mrRole);
        LOG.info("Importing YARN role configs based off MR role [{}]: {}",
            mrRole.getName(), yarnRole);
        processRoleOverrides(mrRole, yarnRole);
      }
    }

    /**
     * Plans a YARN role on the MR role's host. It reuses the name of an existing YARN role of the
     * same type on that host, and otherwise generates a name from the service, type and host. The
     * new role points at the target group by name.
     */
    private ApiRole createYarnRole(ApiRole mrRole, ApiRoleConfigGroup yarnGrp) {
      String hostId = mrRole.getHostRef().getHostId();
      String roleType = yarnGrp.getRoleType();
      ApiRole existingRole = null;
      Map<String, ApiRole> rolesByHost =
          existingYarnRolesByTypeAndHost.get(roleType);
      if (null != rolesByHost) {
        existingRole = rolesByHost.get(hostId);
      }

      ApiRole yarnRole = new ApiRole();
      if (null != existingRole) {
        yarnRole.setName(existingRole.getName());
      } else {
        yarnRole.setName(DbRoleNameGenerator.generate(yarn.getName(), roleType,
            hostId));
      }

      yarnRole.setType(roleType);
      yarnRole.setRoleConfigGroupRef(new ApiRoleConfigGroupRef(yarnGrp
          .getName()));
      yarnRole.setHostRef(mrRole.getHostRef());

      yarnRolesByMrRole.put(mrRole, yarnRole);
      return yarnRole;
    }

    /**
     * Only the MR role's own overrides are translated, into an empty map, so the YARN role ends up
     * with only the role-level values that the converters produced.
     */
    private void processRoleOverrides(ApiRole mrRole, ApiRole yarnRole)
        throws ParamParseException {
      Map<String, String> mrRoleConfigs = toStringMap(mrRole.getConfig());
      Map<String, String> yarnRoleConfigs = Maps.newHashMap();
      // The MR role name is passed so that converters needing group values for settings not set on
      // the role, such as the vcores and memory conversions, can look up the role's MR group.
      processConfigsAndUpdateYarnMap(registry, mrRoleConfigs, yarnRoleConfigs,
          ConfigLocator.getConfigLocator(yarn.getServiceType(),
              yarnRole.getType()), mrRole.getName());
      yarnRole.setConfig(new ApiConfigList(toConfigList(yarnRoleConfigs)));
    }

    /**
     * Applies each registered mapping at most once per call. A mapping listing several MR params,
     * such as map and reduce maximums, is found through each key that is present, and the seen set
     * stops it from converting twice. Keys without mappings are ignored.
     */
    private void processConfigsAndUpdateYarnMap(Registry registry,
        Map<String, String> mrConfigsMap, Map<String, String> yarnConfigsMap,
        ConfigLocator yarnType, String roleName) throws ParamParseException {
      Set<Mapping<?, ?>> seen = Sets.newHashSet();
      for (String mrTemplateName : mrConfigsMap.keySet()) {
        Collection<Mapping<?, ?>> mappings = registry.get(mrTemplateName);
        for (Mapping<?, ?> mapping : mappings) {
          if (seen.contains(mapping)) {
            continue;
          }
          seen.add(mapping);
          mapping.doImport(mrConfigsMap, yarnConfigsMap, yarnType,
              serviceVersion, roleName);
        }
      }
    }

    /**
     * Copies each existing host template that references any MR group into a new template. Its MR
     * group references are replaced by the YARN groups planned for them, except JOBHISTORY, and
     * its references to other services' groups are kept, while its references to existing YARN
     * groups are dropped. Templates without MR groups are skipped.
     */
    private void importHostTemplates() {
      Multimap<String, ApiRoleConfigGroup> mrGroupNameToYarnGroups =
          HashMultimap.create();
      for (Map.Entry<ApiRoleConfigGroup, ApiRoleConfigGroup> e : groupMapping
          .entries()) {
        mrGroupNameToYarnGroups.put(e.getKey().getName(), e.getValue());
      }

      Set<String> existingYarnGroupNames = Sets.newHashSet();
      for (ApiRoleConfigGroup existingYarnGroup : yarnDeployment
          .getRoleConfigGroups()) {
        existingYarnGroupNames.add(existingYarnGroup.getName());
      }

      // Seeded with every existing template name, whether or not the template is imported, so
      // imported names never clash with them.
      Set<String> usedTemplateNames = Sets.newHashSet();
      for (ApiHostTemplate template : hostTemplatesResource
          .readHostTemplates()) {
        usedTemplateNames.add(template.getName());
        List<ApiRoleConfigGroupRef> importedGroupRefs = Lists.newArrayList();
        // If the template does not contain an MR group, don't import it.
        boolean foundMrToImport = false;
        for (ApiRoleConfigGroupRef groupRef : template
            .getRoleConfigGroupRefs()) {
          String grpName = groupRef.getRoleConfigGroupName();
          if (mrGroupNameToYarnGroups.containsKey(grpName)) {
            foundMrToImport = true;
            for (ApiRoleConfigGroup yarnGrp : mrGroupNameToYarnGroups
                .get(grpName)) {

              // Don't import JOBHISTORY role config groups
              if (!YarnServiceHandler.RoleNames.JOBHISTORY.name().equals(
                  yarnGrp.getRoleType())) {
                importedGroupRefs.add(new ApiRoleConfigGroupRef(yarnGrp
                    .getName()));
              }
            }
          } else if (!existingYarnGroupNames.contains(grpName)) {
            importedGroupRefs.add(groupRef);
          }
        }

        if (!foundMrToImport) {
          continue;
        }

        ApiHostTemplate importedTemplate = new ApiHostTemplate();
        importedTemplate.setName("Imported from " + template.getName());
        importedTemplate.setClusterRef(template.getClusterRef());
        importedTemplate.setRoleConfigGroups(importedGroupRefs);
        hostTemplatesToCreate.add(importedTemplate);
      }

      // Resolve name conflicts with templates that already exist
      for (ApiHostTemplate template : hostTemplatesToCreate) {
        String name = template.getName();
        int i = 2;
        // Appends the first free suffix: with "Imported from T" already taken, the new one becomes
        // "Imported from T(2)", then "(3)". Each chosen name is added, so two imports with the
        // same base name also get distinct names.
        while (usedTemplateNames.contains(name)) {
          name = template.getName() + '(' + i + ')';
          i++;
        }
        if (!name.equals(template.getName())) {
          template.setName(name);
        }
        usedTemplateNames.add(name);
     }
    }
  }

  /**
   * Turns one MR param value into a YARN param value and decides whether and how to write it into
   * the target map. Subclasses supply convertValue and may widen the list of source params through
   * getParamSpecs.
   */
  private static abstract class Converter<S, T> {
    /**
     * Writes nothing when the value is unchanged or when it equals the YARN default and the target
     * has no entry. When the target has an entry and the new value is the default, it writes null
     * so the entry is reset. Otherwise it writes the new string, which may itself be null.
     */
    public void convert(ParamSpec<S> mrPs, Map<String, String> mrConfigs,
        ParamSpec<T> yarnPs, Map<String, String> yarnConfigs,
        Release serviceVersion, String roleName)
        throws ParamParseException {

      // Skip unless the mr config map contains one of the source params
      if (shouldSkip(mrPs, yarnPs, mrConfigs, serviceVersion)) {
        return;
      }

      // The value is read with the YARN service version, even though it is an MR param.
      S mrValue = mrPs.extractFromStringMap(mrConfigs, serviceVersion);
      T yarnValue = convertValue(mrValue, mrPs, yarnPs, serviceVersion, mrConfigs, roleName);

      // The default comparison uses the typed value, while the write and the comparison with the
      // old entry use the config-file string form.
      boolean yarnValueIsDefault =
          Objects.equal(yarnPs.getDefaultValue(serviceVersion), yarnValue);
      LOG.info("  Converted [{}] -> [{}] for param [{}] -> [{}]",
          mrPs.isSensitive() ? "***REDACTED***" : mrValue,
          yarnPs.isSensitive() ? "***REDACTED***" : yarnValue,
          mrPs.getTemplateName(),
          yarnPs.getTemplateName());

      String newStringValue = null == yarnValue ? null : yarnPs.toConfigFileString(yarnValue);
      String oldStringValue = yarnConfigs.get(yarnPs.getTemplateName());

      if (Objects.equal(oldStringValue, newStringValue)) {
        return;
      }

      if (null == oldStringValue && yarnValueIsDefault) {
        // No config, and the new value is default so just don't bother
        return;
      } else if (null != oldStringValue && yarnValueIsDefault) {
        // Old value, but now value is default, so just null out what was there
        yarnConfigs.put(yarnPs.getTemplateName(), null);
        return;
      } else {
        // Store the converted value (this can be a null conversion)
        yarnConfigs.put(yarnPs.getTemplateName(), newStringValue);
      }

    }

    /**
     * The conversion proceeds as soon as any one of the source params is present; absent params
     * are then read by extractFromStringMap, or looked up elsewhere by the converter.
     */
    boolean shouldSkip(ParamSpec<S> mrPs,
        ParamSpec<T> yarnPs, Map<String, String> mrConfigs, Release serviceVersion) {
      for (ParamSpec<?> ps : getParamSpecs(mrPs)) {
        if (mrConfigs.containsKey(ps.getTemplateName())) {
          return false;
        }
      }
      return true;
    }

    abstract T convertValue(S mrObject, ParamSpec<S> mrPs,
        ParamSpec<T> yarnPs, Release serviceVersion, Map<String, String> mrConfigs, String roleName)
        throws ParamParseException;

    /**
     * By default only the primary param triggers a conversion; the vcores and memory converters
     * add the reduce maximum, so either setting triggers them.
     */
    List<ParamSpec<?>> getParamSpecs(ParamSpec<S> mrPs) {
      return ImmutableList.<ParamSpec<?>> of(mrPs);
    }
  }

  /**
   * One translation rule: the MR params that trigger it, the target YARN param (null for rules
   * that import nothing), the converter, and the YARN locator it may write to.
   */
  @VisibleForTesting
  static class Mapping<S, T> {
    final List<ParamSpec<?>> mrParams;
    final ParamSpec<T> yarnPs;
    final Converter<S, T> converter;
    final ConfigLocator expectedYarnType;

    private Mapping(ParamSpec<S> mrPs, ParamSpec<T> yarnPs,
        Converter<S, T> converter, ConfigLocator expectedYarnType) {
      Preconditions.checkNotNull(mrPs);
      Preconditions.checkNotNull(converter);
      this.mrParams = ImmutableList.<ParamSpec<?>> of(mrPs);
      this.yarnPs = yarnPs;
      this.converter = converter;
      this.expectedYarnType = expectedYarnType;
    }

    private Mapping(List<ParamSpec<?>> mrParams, ParamSpec<T> yarnPs,
        Converter<S, T> converter, ConfigLocator expectedYarnType) {
      Preconditions.checkNotNull(mrParams);
      Preconditions.checkArgument(!mrParams.isEmpty());
      Preconditions.checkNotNull(converter);
      this.mrParams = mrParams;
      this.yarnPs = yarnPs;
      this.converter = converter;
      this.expectedYarnType = expectedYarnType;
    }

    /**
     * The target locator must be a YARN one. Rules with no expected YARN type write nothing, and
     * rules for a different locator are skipped, so one MR map can be offered to service, group
     * and gateway targets without writing to the wrong one.
     */
    void doImport(Map<String, String> mrConfigs,
        Map<String, String> yarnConfigs, ConfigLocator yarnType,
        Release serviceVersion, String roleName) throws ParamParseException {
      Preconditions.checkNotNull(mrConfigs);
      Preconditions.checkNotNull(yarnConfigs);
      Preconditions.checkNotNull(yarnType);
      Preconditions.checkArgument("YARN"
          .equals(yarnType.getServiceType()));

      if (null == expectedYarnType) {
        return;
      }

      if (null != expectedYarnType) {
        if (!expectedYarnType.equals(yarnType)) {
          return;
        }
      }

      // The first MR param is always the primary one that the converter reads and passes as mrPs;
      // any extra params only trigger the rule.
      converter.convert((ParamSpec<S>) mrParams.get(0), mrConfigs, yarnPs, yarnConfigs, serviceVersion, roleName);
    }
  }

  /**
   * Builds and indexes every Mapping from MR config template names to YARN params for one MR and
   * YARN pair, and checks each rule's locators as it is built. It also caches the MR gateway heap
   * sizes used by the container memory conversion.
   */
  @VisibleForTesting
  static class Registry {
    private static final ConfigLocator MR =
        ConfigLocator.getConfigLocator("MAPREDUCE");
    private static final ConfigLocator MR_GATEWAY =
        MapReduceServiceHandler.RoleNames.GATEWAY.getConfigLocator();
    private static final ConfigLocator JOBTRACKER =
        MapReduceServiceHandler.RoleNames.JOBTRACKER.getConfigLocator();
    private static final ConfigLocator TASKTRACKER =
        MapReduceServiceHandler.RoleNames.TASKTRACKER.getConfigLocator();
    private static final ConfigLocator FAILOVERCONTROLLER =
        MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.getConfigLocator();

    private static final ConfigLocator YARN =
        ConfigLocator.getConfigLocator("YARN");
    private static final ConfigLocator RESOURCEMANAGER =
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.getConfigLocator();
    private static final ConfigLocator NODEMANAGER =
        YarnServiceHandler.RoleNames.NODEMANAGER.getConfigLocator();
    private static final ConfigLocator JOBHISTORY =
        YarnServiceHandler.RoleNames.JOBHISTORY.getConfigLocator();

    /**
     * Shared converters cast to each rule's types: the copy converter passes the value through
     * unchanged.
     */
    private static Converter<?, ?> COPY_CONVERTER =
        new Converter<Object, Object>() {
          @Override
          Object convertValue(Object mrObject, ParamSpec mrPs, ParamSpec yarnPs,
              Release serviceVersion, Map mrConfigs, String roleName) {
            return mrObject;
          }
        };

    /**
     * Maps an MR value equal to the MR default onto the YARN default, which Converter then treats
     * as nothing to write or as a reset; any other value is copied unchanged.
     */
    private static Converter<?, ?> SKIP_DEFAULTS_CONVERTER =
        new Converter<Object, Object>() {
          @Override
          Object convertValue(Object mrObject, ParamSpec mrPs, ParamSpec yarnPs,
              Release serviceVersion, Map mrConfigs, String roleName) {
            if (Objects.equal(mrObject, mrPs.getDefaultValue(serviceVersion))) {
              return yarnPs.getDefaultValue(serviceVersion);
            } else {
              return mrObject;
            }
          }
        };

    /**
     * Overrides convert itself to log the MR value with sensitive values masked and write nothing,
     * so convertValue is never called through it.
     */
    private static Converter<?, ?> NO_OP_CONVERTER =
        new Converter<Object, Object>() {

          @Override
          public void convert(ParamSpec mrPs, Map mrConfigs, ParamSpec yarnPs,
              Map yarnConfigs, Release serviceVersion, String roleName)
              throws ParamParseException {
            if (LOG.isInfoEnabled()) {
              Object mrValue = mrPs.extractFromStringMap(mrConfigs, serviceVersion);
              LOG.info("  No conversion for param [{}] with value [{}]",
                  mrPs.getTemplateName(),
                  mrPs.isSensitive() ? "***REDACTED***" : mrValue);
            }
          }

          @Override
          Object convertValue(Object mrObject, ParamSpec mrPs,
              ParamSpec yarnPs, Release serviceVersion, Map mrConfigs,
              String roleName) {
            throw new UnsupportedOperationException();
          }
        };

    /**
     * Role type translation: JobTracker to ResourceManager and JobHistory, TaskTracker to
     * NodeManager, and gateway to gateway. It drives group planning, health check copying, common
     * param copying and checkMapping.
     */
    static final Multimap<String, String> MR_TO_YARN_TYPE =
        ImmutableMultimap.<String, String> builder()
            .putAll(JOBTRACKER.getRoleType(), RESOURCEMANAGER.getRoleType(), JOBHISTORY.getRoleType())
            .put(TASKTRACKER.getRoleType(), NODEMANAGER.getRoleType())
            .put(MR_GATEWAY_TYPE_NAME, YARN_GATEWAY_TYPE_NAME).build();

    private final FSSerializer fairSchedulerSerializer = new FSSerializer(true);

    private final Multimap<String, Mapping<?, ?>> mappings;

    private final ServiceHandlerRegistry shr;
    private final ServiceHandler mrSh;
    private final ServiceHandler yarnSh;
    private final DbService mr;
    private final DbService yarn;
    private final ServicesResourceV6 servicesResource;

    /**
     * Map and reduce heap sizes from the MR gateway base group, computed once and read by the
     * NodeManager container memory converter.
     */
    private final Map<MapKey, Long> cachedConfigs;

    private static enum MapKey {
      MR_MAP_HEAP,
      MR_REDUCE_HEAP
    }

    Registry(ServiceHandlerRegistry shr, DbService mr, DbService yarn,
        ApiService mrDeployment, ServicesResourceV6 servicesResource)
        throws ParamParseException {
      Preconditions.checkArgument("MAPREDUCE"
          .equals(mr.getServiceType()));
      Preconditions.checkArgument("YARN".equals(yarn
          .getServiceType()));
      this.shr = shr;
      this.mr = mr;
      this.yarn = yarn;
      this.mrSh = shr.get(mr);
      this.yarnSh = shr.get(yarn);
      this.servicesResource = servicesResource;
      // The cache is filled before the mappings are built, since the memory converter captures
      // this instance and reads the cache at conversion time.
      this.cachedConfigs = populateCachedConfigs();
      this.mappings = populateMappings();
    }

    /**
     * Reads the gateway base group's FULL config. If a per-task maximum heap is not set, it falls
     * back to the shared child heap; for example, an unset map heap and a 1 GiB child heap give a
     * map heap of 1 GiB.
     */
    private Map<MapKey, Long> populateCachedConfigs()
        throws ParamParseException {
      Release serviceVersion = mrSh.getVersion();

      Map<String, String> gatewayConfigs = getConfigMap(MR_GATEWAY);

      Long childHeap =
          MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
              .extractFromStringMap(gatewayConfigs, serviceVersion);
      Long mapHeap =
          MapReduceParams.CLIENT_MAPRED_MAP_TASK_MAX_HEAP
              .extractFromStringMap(gatewayConfigs, serviceVersion);
      Long reduceHeap =
          MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP
              .extractFromStringMap(gatewayConfigs, serviceVersion);

      mapHeap = null == mapHeap ? childHeap : mapHeap;
      reduceHeap = null == reduceHeap ? childHeap : reduceHeap;

      return ImmutableMap.of(MapKey.MR_MAP_HEAP, mapHeap,
          MapKey.MR_REDUCE_HEAP, reduceHeap);
    }

    /**
     * Returns every rule triggered by this MR template name, or an empty collection for names that
     * have no rule.
     */
    Collection<Mapping<?, ?>> get(String mrParamTemplateName) {
      return mappings.get(mrParamTemplateName);
    }

    @VisibleForTesting
    Collection<Mapping<?, ?>> getAllMappings() {
      return mappings.values();
    }

    /**
     * Builds every rule, then indexes the rules by each MR trigger name. It fails if any YARN
     * param with the same expected locator is the target of two rules. An MR param may feed
     * several rules, as with the JobTracker heap split between ResourceManager and JobHistory,
     * where 1073741824 bytes become 719407022 with the 0.67 factor and 354334801 with the 0.33
     * factor.
     */
    private Multimap<String, Mapping<?, ?>> populateMappings() {
      List<Mapping<?, ?>> mappingsList = Lists.newArrayList(
          /* General */
          copy(MapReduceParams.DFS_CONNECTOR, YarnParams.DFS_CONNECTOR),
          copy(MapReduceParams.ZOOKEEPER, YarnParams.ZOOKEEPER),
          /* Service wide */
          doNothing(MapReduceParams.JOB_TRACKER_ID),
          doNothing(MapReduceParams.FC_AUTHORIZATION_SECRET_KEY),
          doNothing(MapReduceParams.MAPRED_HOSTS_DECOMMISSION),
          doNothing(MapReduceParams.MAPRED_SYSTEM_DIR),
          copy(MapReduceParams.MAPREDUCE_JOBTRACKER_STAGING_ROOT_DIR,
              MR2Params.AM_STAGING_DIR),
          doNothing(MR2Params.MR_AM_MAX_ATTEMPTS),
          copy(MapReduceParams.IO_FILE_BUFFER_SIZE, MR2Params.IO_FILE_BUFFER_SIZE),
          doNothing(MapReduceParams.MAPREDUCE_KERBEROS_PRINC),
          doNothing(MapReduceParams.MAPREDUCE_PROCESS_USER_NAME),
          doNothing(MapReduceParams.MAPREDUCE_PROCESS_GROUP_NAME),
          doNothing(MapReduceParams.MAPREDUCE_PROCESS_USER_HOME_DIR),
          copy(MapReduceParams.MAPREDUCE_SERVICE_CONFIG_SAFETY_VALVE,
              YarnParams.SERVICE_MAPRED_SAFETY_VALVE),
          copy(MapReduceParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE,
              YarnParams.MAPREDUCE_REPLICATION_CONFIG_SAFETY_VALVE),
          copy(MapReduceParams.MAPREDUCE_HADOOP_POLICY_SAFETY_VALVE,
              YarnParams.YARN_HADOOP_POLICY_SAFETY_VALVE),
          copy("mapreduce_service_env_safety_valve", MR,
              "yarn_service_env_safety_valve", YARN),
          /* Gateway */
          custom(MapReduceParams.MAPREDUCE_CLIENT_CONFIG_PRIORITY,
              MR2Params.MAPREDUCE_CLIENT_CONFIG_PRIORITY,
              new Converter<Long, Long>() {
                // The YARN client config priority is set one above the MR value, for example 90
                // becomes 91.
                @Override
                Long convertValue(Long mrObject, ParamSpec<Long> mrPs,
                    ParamSpec<Long> yarnPs, Release serviceVersion,
                    Map<String, String> mrConfigs, String roleName) {
                  return mrObject + 1L;
                }
              }),
          copy(MapReduceParams.MAPREDUCE_CLIENT_CONFIG_ROOT,
              MR2Params.MAPREDUCE_CLIENT_CONFIG_ROOT),
          copy(MapReduceParams.MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
              MR2Params.MAPREDUCE_CLIENT_CONFIG_ENV_SAFETY_VALVE),
          copy(MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE,
              MR2Params.MAPREDUCE_CLIENT_CONFIG_JAVA_HEAPSIZE),
          skipDefaults(MapReduceParams.MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS,
              MR2Params.MAPREDUCE_CLIENT_CONFIG_JAVA_OPTS),
          copy(MapReduceParams.MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE,
              MR2Params.MAPREDUCE_CLIENT_CONFIG_SAFETY_VALVE),
          /* Job tracker */
          // Split the JobTracker heap between the ResourceManager and the
          // JobHistory Server
          scale(MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE,
              YarnParams.RM_JAVA_HEAPSIZE, 0.67),
          scale(MapReduceParams.JOBTRACKER_JAVA_HEAPSIZE,
              MR2Params.JOBHISTORY_JAVA_HEAPSIZE, 0.33),

          skipDefaults(MapReduceParams.JOBTRACKER_JAVA_OPTS,
              YarnParams.RM_JAVA_OPTS),
          skipDefaults(MapReduceParams.JOBTRACKER_JAVA_OPTS,
              MR2Params.JOBHISTORY_JAVA_OPTS),
          skipDefaults(MapReduceParams.JOBTRACKER_LOG_DIR,
              YarnParams.RM_LOG_DIR),
          doNothing(MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST),
          copy(MapReduceParams.JOB_TRACKER_BIND_WILDCARD,
              YarnParams.RM_BIND_WILDCARD),
          copy(MapReduceParams.JOB_TRACKER_BIND_WILDCARD,
              MR2Params.JOBHISTORY_BIND_WILDCARD),
          doNothing(MapReduceParams.JOB_TRACKER_NAME),
          doNothing(MapReduceParams.JOB_TRACKER_PORT),
          doNothing(MapReduceParams.HA_JOB_TRACKER_PORT),
          doNothing(MapReduceParams.MAPRED_JOB_TRACKER_HTTP_HOST),
          doNothing(MapReduceParams.MAPRED_JOB_TRACKER_HTTP_PORT),
          doNothing(MapReduceParams.HADOOP_JOB_HISTORY_DIR),
          doNothing(MapReduceParams.MAPRED_JOB_TRACKER_HISTORY_COMPLETED_DIR),
          doNothing(MapReduceParams.MAPRED_JOBTRACKER_MAXTASKS_PER_JOB),
          copy(MapReduceParams.MAPRED_JOBHISTORY_MAXAGE_MS,
              MR2Params.JOBHISTORY_MAXAGE_MS),
          copy(MapReduceParams.MAPRED_JOBHISTORY_CLEANER_INTERVAL,
              MR2Params.JOBHISTORY_CLEANER_INTERVAL),
          copy(MapReduceParams.MAPRED_JOBTRACKER_RESTART_RECOVER,
              YarnParams.RM_RECOVER_ENABLED),
          custom(MapReduceParams.MAPRED_JOBTRACKER_TASKSCHEDULER,
              YarnParams.RM_SCHEDULER_CLASS, new Converter<String, String>() {
                // Maps the three MR scheduler class names onto their YARN counterparts. It first
                // checks that the MR param's valid values are exactly these three; a value missing
                // from the map converts to null.
                @Override
                String convertValue(String mrObject,
                    ParamSpec<String> mrPs, ParamSpec<String> yarnPs,
                    Release serviceVersion, Map<String, String> mrConfigs,
                    String roleName) {
                  Map<String, String> conversion =
                      ImmutableMap
                          .of(
                              "org.apache.hadoop.mapred.CapacityTaskScheduler",
                              "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler",
                              "org.apache.hadoop.mapred.FairScheduler",
                              "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler",
                              "org.apache.hadoop.mapred.JobQueueTaskScheduler",
                              "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fifo.FifoScheduler");
                  Preconditions
                      .checkArgument(
                          ((StringEnumParamSpec) mrPs).getValidValues(
                              serviceVersion).equals(conversion.keySet()),
                          "Unexpected or missing MR scheduler type");
                  return conversion.get(mrObject);
                }
              }),
          doNothing(MapReduceParams.WEBINTERFACE_PRIVATE_ACTIONS),
          skipDefaults(MapReduceParams.MAPRED_ACLS_ENABLED,
              YarnParams.YARN_ACL_ENABLED),
          doNothing(MapReduceParams.MAPRED_QUEUE_NAMES_LIST),
          doNothing(MapReduceParams.MAPRED_QUEUE_ACLS),
          custom(MapReduceParams.MAPRED_FAIRSCHEDULER_ALLOCATION,
              YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE, new Converter<String, String>() {
                @Override
                String convertValue(String mrObject,
                    ParamSpec<String> mrPs, ParamSpec<String> yarnPs,
                    Release serviceVersion, Map<String, String> mrConfigs,
                    String roleName) {
                  // If the MR Fair Scheduler XML cannot be parsed, the error is logged and the raw
                  // MR text is written unchanged.
                  try {
                    return fairSchedulerSerializer.importMr1Xml(mrObject);
                  } catch (FSSerializer.InvalidXMLDocumentException e) {
                    LOG.error(
                        "Failed to convert Fair Scheduler XML due to: "
                            + e.getMessage(), e);
                    return mrObject;
                  }
                }
              }),
          skipDefaults(MapReduceParams.MAPRED_CAPACITY_SCHEDULER_CONFIG,
              YarnParams.RM_CAPACITY_SCHEDULER_CONFIG),
          doNothing(MapReduceParams.MAPRED_FAIRSCHEDULER_POOLNAMEPROPERTY),
          doNothing(MapReduceParams.MAPRED_FAIRSCHEDULER_WEIGHTADJUSTER),
          skipDefaults(MapReduceParams.MAPRED_FAIRSCHEDULER_ASSIGNMULTIPLE,
              YarnParams.RM_FAIR_ASSIGN_MULTIPLE),
          copy(MapReduceParams.MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS,
              YarnParams.YARN_SCHEDULER_FAIR_ALLOW_UNDECLARED_POOLS),
          copy(MapReduceParams.MAPRED_FAIRSCHEDULER_ALLOW_UNDECLARED_POOLS,
              YarnParams.RM_FAIR_USER_AS_DEFAULT_QUEUE),
          copy(MapReduceParams.MAPRED_FAIRSCHEDULER_PREEMPTION,
              YarnParams.RM_FAIR_PREEMPTION),
          copy(MapReduceParams.MAPRED_JOB_TRACKER_HANDLER_COUNT,
              YarnParams.RM_RESOURCE_TRACKER_CLIENT_THREAD_COUNT),
          doNothing(MapReduceParams.MAPRED_JOBTRACKER_PLUGINS_LIST),
          doNothing(MapReduceParams.HUE_JOBTRACKER_PLUGIN),
          doNothing(MapReduceParams.MAPRED_JOBTRACKER_HUE_THRIFT_PLUGIN_PORT),
          doNothing(MapReduceParams.MAPRED_JOBTRACKER_RETIREJOB_INTERVAL),
          doNothing(MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_ACTIVE),
          doNothing(MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS),
          doNothing(MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR),
          doNothing(MapReduceParams.MAPRED_CLIENT_FAILOVER_MAX_ATTEMPTS),
          skipDefaults(MapReduceParams.MAPRED_CLIENT_FAILOVER_SLEEP_BASE,
              MR2Params.CLIENT_FAILOVER_SLEEP_BASE),
          skipDefaults(MapReduceParams.MAPRED_CLIENT_FAILOVER_SLEEP_MAX,
              MR2Params.CLIENT_FAILOVER_SLEEP_MAX),
          doNothing(MapReduceParams.MAPRED_CLIENT_FAILOVER_CONNECTION_RETRIES),
          doNothing(MapReduceParams.MAPRED_CLIENT_FAILOVER_CONNECTION_RETIRES_ON_TIMEOUT),
          custom(MapReduceParams.MAPRED_JOBTRACKER_COMPLETEUSERJOBS_MAXIMUM,
              YarnParams.RM_MAX_COMPLETED_APPS, new Converter<Long, Long>() {
                // The MR value is ignored and the YARN maximum is always written as 10000.
                @Override
                Long convertValue(Long mrObject,
                    ParamSpec<Long> mrPs, ParamSpec<Long> yarnPs,
                    Release serviceVersion, Map<String, String> mrConfigs,
                    String roleName) {
                  return 10000L;
                }
              }),
          copy(MapReduceParams.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE,
              MR2Params.MAPRED_JOBTRACKER_SPLIT_METAINFO_MAXSIZE),
          doNothing(MapReduceParams.MAPRED_USER_JOBCONF_LIMIT),
          copy(MapReduceParams.MAPREDUCE_JOB_COUNTERS_LIMIT,
              MR2Params.MAPREDUCE_JOB_COUNTERS_LIMIT),
          copy(MapReduceParams.MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT,
              MR2Params.MAPREDUCE_JOB_COUNTER_GROUPS_LIMIT),
          doNothing(MapReduceParams.HADOOP_RPC_SOCKET_FACTORY_CLASS_JOB_SUBMISSION_PROTOCOL),
          copy(MapReduceParams.JOBTRACKER_CONFIG_SAFETY_VALVE,
              YarnParams.RM_MAPRED_SAFETY_VALVE),
          copy(MapReduceParams.JOBTRACKER_CONFIG_SAFETY_VALVE,
              MR2Params.JOBHISTORY_MAPRED_SAFETY_VALVE),
          copy(MapReduceParams.JOBTRACKER_HOSTS_ALLOW_SAFETY_VALVE,
              YarnParams.RM_HOSTS_ALLOW_SAFETY_VALVE),
          copy(MapReduceParams.JOBTRACKER_HOSTS_EXCLUDE_SAFETY_VALVE,
              YarnParams.RM_HOSTS_EXCLUDE_SAFETY_VALVE),
          /* Task Tracker */
          copy(MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE,
              YarnParams.NM_JAVA_HEAPSIZE),
          skipDefaults(MapReduceParams.TASKTRACKER_JAVA_OPTS,
              YarnParams.NM_JAVA_OPTS),
          skipDefaults(MapReduceParams.TASK_TRACKER_LOG_DIR,
              YarnParams.NM_LOG_DIR),
          doNothing(MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST),
          doNothing(MapReduceParams.TASKTRACKER_TASKCONTROLLER_GROUP),
          custom(MapReduceParams.TASKTRACKER_BANNED_USERS,
              YarnParams.NM_BANNED_USERS, new Converter<List<String>, List<String>>() {
                @Override
                List<String> convertValue(List<String> mrObject,
                    ParamSpec<List<String>> mrPs, ParamSpec<List<String>> yarnPs,
                    Release serviceVersion, Map<String, String> mrConfigs,
                    String roleName) {
                  // A default MR list maps to the YARN default. Otherwise "yarn" is appended when
                  // "mapred" is banned and "yarn" is not; for example, [hdfs, mapred, bin] becomes
                  // [hdfs, mapred, bin, yarn].
                  if (Objects.equal(mrObject, mrPs.getDefaultValue(serviceVersion))) {
                    return yarnPs.getDefaultValue(serviceVersion);
                  } else {
                    if (mrObject.contains("mapred") && !mrObject.contains("yarn")) {
                      return ImmutableList.<String>builder().addAll(mrObject)
                          .add("yarn").build();
                    }
                    return mrObject;
                  }
                }
              }),
          copy(MapReduceParams.TASKTRACKER_MIN_USER_ID,
              YarnParams.NM_MIN_USER_ID),
          doNothing(MapReduceParams.TASKCONTROLLER_CONFIG_SAFETY_VALVE),
          doNothing(MapReduceParams.TASKTRACKER_INSTRUMENTATION),
          doNothing(MapReduceParams.TASK_TRACKER_JETTY_HOST),
          doNothing(MapReduceParams.TASK_TRACKER_JETTY_PORT),
          doNothing(MapReduceParams.TASK_TRACKER_HTTP_ADDRESS),
          doNothing(MapReduceParams.TASK_TRACKER_HTTP_PORT),

          custom(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM,
              YarnParams.NM_CONTAINER_VCORES, new Converter<Long, Long>() {
                // NodeManager vcores are the sum of the map and reduce maximums; for example, 8
                // map and 4 reduce give 12. A maximum missing from the role's map is read from the
                // role's MR group through roleName.
                @Override
                List<ParamSpec<?>> getParamSpecs(ParamSpec<Long> mrPs) {
                  return ImmutableList.<ParamSpec<?>> of(mrPs,
                      MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM);
                }

                @Override
                Long convertValue(Long mapMax, ParamSpec<Long> mrPs,
                    ParamSpec<Long> yarnPs, Release serviceVersion,
                    Map<String, String> mrConfigs, String roleName)
                    throws ParamParseException {
                  ParamSpec<Long> reduceMaxPs =
                      MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM;
                  Long reduceMax =
                      reduceMaxPs.extractFromStringMap(mrConfigs, serviceVersion);

                  Map<String, String> groupConfigs = null;

                  // Values not set on the role come from the role's group
                  if (!mrConfigs.containsKey(mrPs.getTemplateName())) {
                    groupConfigs = getGroupConfigsForRole(roleName);
                    mapMax = mrPs.extractFromStringMap(groupConfigs, serviceVersion);
                  }
                  if (!mrConfigs.containsKey(reduceMaxPs.getTemplateName())) {
                    if (null == groupConfigs) {
                      groupConfigs = getGroupConfigsForRole(roleName);
                    }
                    reduceMax = reduceMaxPs.extractFromStringMap(groupConfigs, serviceVersion);
                  }

                  return mapMax + reduceMax;
                }
              }),
          custom(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM,
              YarnParams.NM_CONTAINER_MEMORY, new Converter<Long, Long>() {
                // NodeManager container memory in MB is the slot-weighted gateway heap, converted
                // to MB with integer division and raised by 30%. For example, 8 map and 4 reduce
                // slots with 1 GiB heaps give (12 × 1073741824) / 1048576 = 12288, and 12288 × 1.3
                // = 15974.4, cast to 15974.
                @Override
                List<ParamSpec<?>> getParamSpecs(ParamSpec<Long> mrPs) {
                  return ImmutableList.<ParamSpec<?>> of(mrPs,
                      MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM);
                }

                @Override
                Long convertValue(Long mapMax, ParamSpec<Long> mrPs,
                    ParamSpec<Long> yarnPs, Release serviceVersion,
                    Map<String, String> roleConfigs, String roleName)
                    throws ParamParseException {

                  ParamSpec<Long> reduceMaxPs =
                      MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM;
                  Long reduceMax =
                      reduceMaxPs.extractFromStringMap(roleConfigs, serviceVersion);

                  Map<String, String> groupConfigs = null;

                  // Values not set on the role come from the role's group
                  if (!roleConfigs.containsKey(mrPs.getTemplateName())) {
                    groupConfigs = getGroupConfigsForRole(roleName);
                    mapMax = mrPs.extractFromStringMap(groupConfigs, serviceVersion);
                  }
                  if (!roleConfigs.containsKey(reduceMaxPs.getTemplateName())) {
                    if (null == groupConfigs) {
                      groupConfigs = getGroupConfigsForRole(roleName);
                    }
                    reduceMax = reduceMaxPs.extractFromStringMap(groupConfigs, serviceVersion);
                  }

                  // The byte-to-MB division is a long division done before the 1.3 factor, so the
                  // remainder is dropped before scaling.
                  return (long) (((mapMax * cachedConfigs.get(MapKey.MR_MAP_HEAP)
                      + reduceMax * cachedConfigs.get(MapKey.MR_REDUCE_HEAP))
                      / (1024L * 1024)) * 1.3); // Convert to megabytes and add a buffer
                }
              }),
          doNothing(MapReduceParams.TASKTRACKER_DFS_CLIENT_READ_SHORTCIRCUIT),
          copy(MapReduceParams.MAPRED_HEALTHCHECKER_SCRIPT_PATH,
              YarnParams.NM_HEALTHCHECKER_SCRIPT_PATH),
          copy(MapReduceParams.MAPRED_HEALTHCHECKER_SCRIPT_ARGS,
              YarnParams.NM_HEALTHCHECKER_SCRIPT_ARGS),
          copy(MapReduceParams.TASKTRACKER_HTTP_THREADS,
              YarnParams.NM_MAPRED_SHUFFLE_MAX_THREADS),
          /* Other */
          copy(MapReduceParams.MAPREDUCE_SERVICE_CORE_SITE_SAFETY_VALVE,
              YarnParams.SERVICE_CORE_SITE_SAFETY_VALVE),
          doNothing(MapReduceParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME),
          doNothing(MapReduceParams.MAPREDUCE_USER_TO_IMPERSONATE),
          copy(MapReduceParams.TASKTRACKER_CONFIG_SAFETY_VALVE,
              YarnParams.NM_MAPRED_SAFETY_VALVE),
          doNothing(MapReduceParams.JOBTRACKER_DFS_THRIFT_THREADS_MAX),
          doNothing(MapReduceParams.JOBTRACKER_DFS_THRIFT_THREADS_MIN),
          doNothing(MapReduceParams.JOBTRACKER_DFS_THRIFT_TIMEOUT),
          copy(MapReduceParams.MAPRED_CATCH_EVENTS,
              YarnParams.YARN_CATCH_EVENTS),
          copy(MapReduceParams.MAPRED_CATCH_EVENTS,
              MR2Params.MR2_CATCH_EVENTS),
          skipDefaults(MapReduceParams.JOBTRACKER_LOG_WHITELIST,
              YarnParams.RM_LOG_WHITELIST),
          skipDefaults(MapReduceParams.JOBTRACKER_LOG_WHITELIST,
              MR2Params.JOBHISTORY_LOG_WHITELIST),
          skipDefaults(MapReduceParams.TASKTRACKER_LOG_WHITELIST,
              YarnParams.NM_LOG_WHITELIST),
          skipDefaults(MapReduceParams.MAPRED_EVENT_RETRY_FREQUENCY,
              YarnParams.YARN_EVENT_RETRY_FREQUENCY),
          // Client configuration
          copy(MapReduceParams.CLIENT_MAPRED_OUTPUT_COMPRESS,
              MR2Params.CLIENT_MAPRED_OUTPUT_COMPRESS),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESS),
          copy(MapReduceParams.CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE,
              MR2Params.CLIENT_MAPRED_OUTPUT_COMPRESSION_TYPE),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_TYPE),
          copy(MapReduceParams.CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC,
              MR2Params.CLIENT_MAPRED_OUTPUT_COMPRESSION_CODEC),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_OUTPUT_COMPRESSION_CODEC),
          copy(MapReduceParams.CLIENT_MAPRED_COMPRESS_MAP_OUTPUT,
              MR2Params.CLIENT_MAPRED_COMPRESS_MAP_OUTPUT),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_COMPRESS_MAP_OUTPUT),
          copy(MapReduceParams.CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC,
              MR2Params.CLIENT_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_OUTPUT_COMPRESSION_CODEC),
          copy(MapReduceParams.CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL,
              MR2Params.CLIENT_MAPRED_ZLIB_COMPRESS_LEVEL),
          copy(MapReduceParams.CLIENT_MAPRED_REDUCE_TASKS,
              MR2Params.CLIENT_MAPRED_REDUCE_TASKS),
          doNothing(MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_BASE),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_BASE),
          doNothing(MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP),
          doNothing(MapReduceParams.CLIENT_MAPRED_CHILD_ULIMIT),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_CHILD_ULIMIT),
          copy(MapReduceParams.CLIENT_MAPRED_MAP_TASK_JAVA_OPTS,
              MR2Params.CLIENT_MAPRED_MAP_TASK_JAVA_OPTS),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASK_JAVA_OPTS),
          skipDefaults(MapReduceParams.CLIENT_MAPRED_MAP_TASK_MAX_HEAP,
              MR2Params.CLIENT_MAPRED_MAP_TASK_MAX_HEAP),
          // Bytes to megabytes, plus a 30% buffer
          scale(MapReduceParams.CLIENT_MAPRED_MAP_TASK_MAX_HEAP,
                MR2Params.MAP_MEMORY_MB,
                1.3 / (1024 * 1024)),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASK_MAX_HEAP),
          doNothing(MapReduceParams.CLIENT_MAPRED_MAP_TASK_ULIMIT),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASK_ULIMIT),
          copy(MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS,
              MR2Params.CLIENT_MAPRED_REDUCE_TASK_JAVA_OPTS),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_JAVA_OPTS),
          skipDefaults(MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP,
              MR2Params.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP),
          // Bytes to megabytes, plus a 30% buffer
          scale(MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_MAX_HEAP,
                MR2Params.REDUCE_MEMORY_MB,
                1.3 / (1024 * 1024)),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_MAX_HEAP),
          doNothing(MapReduceParams.CLIENT_MAPRED_REDUCE_TASK_ULIMIT),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASK_ULIMIT),
          doNothing(MapReduceParams.CLIENT_MAPRED_JOB_REUSE_JVM_NUM_TASKS),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_JOB_REUSE_JVM_NUM_TASKS),
          copy(MapReduceParams.CLIENT_IO_SORT_FACTOR,
              MR2Params.CLIENT_IO_SORT_FACTOR),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_FACTOR),
          copy(MapReduceParams.CLIENT_IO_SORT_MB,
              MR2Params.CLIENT_IO_SORT_MB),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_MB),
          doNothing(MapReduceParams.CLIENT_IO_SORT_RECORD_PERCENT),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_RECORD_PERCENT),
          copy(MapReduceParams.CLIENT_IO_SORT_SPILL_PERCENT,
              MR2Params.CLIENT_IO_SORT_SPILL_PERCENT),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_IO_SORT_SPILL_PERCENT),
          copy(MapReduceParams.CLIENT_MAPRED_REDUCE_PARALLEL_COPIES,
              MR2Params.CLIENT_MAPRED_REDUCE_PARALLEL_COPIES),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_PARALLEL_COPIES),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_IO_COMPRESSION_CODECS),
          copy(MapReduceParams.CLIENT_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION,
              MR2Params.MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_MAP_TASKS_SPECULATIVE_EXECUTION),
          copy(MapReduceParams.CLIENT_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION,
              MR2Params.MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_TASKS_SPECULATIVE_EXECUTION),
          copy(MapReduceParams.CLIENT_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS,
              MR2Params.MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_REDUCE_SLOWSTART_COMPLETED_MAPS),
          copy(MapReduceParams.CLIENT_MAPRED_TASK_TIMEOUT,
              MR2Params.CLIENT_MAPRED_TASK_TIMEOUT),
          copy(MapReduceParams.CLIENT_MAPRED_SUBMIT_REPLICATION,
              MR2Params.CLIENT_MAPRED_SUBMIT_REPLICATION),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_SUBMIT_REPLICATION),
          custom(MapReduceParams.CLIENT_MAPRED_USERLOG_RETAIN_HOURS,
              YarnParams.YARN_LOG_AGGREGATION_RETAIN_SECONDS,
              new Converter<Long, Long>() {
                // Hours become seconds, for example 24 becomes 86400.
                @Override
                Long convertValue(Long mrObject, ParamSpec<Long> mrPs,
                    ParamSpec<Long> mr2Ps, Release serviceVersion,
                    Map<String, String> mrConfigs, String roleName) {
                  return TimeUnit.HOURS.toSeconds(mrObject);
                }
              }),
          doNothing(MapReduceParams.CLIENT_OVERRIDE_MAPRED_USERLOG_RETAIN_HOURS),
          /* Security */
          copy("hadoop_secure_web_ui", MR, YARN),
          copy(HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION
              .getTemplateName(), MR, YARN),
          copy(HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD
              .getTemplateName(), MR, YARN),
          copy(HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD
              .getTemplateName(), MR, YARN),
          copy(HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_LOCATION
              .getTemplateName(), MR, YARN),
          copy(HadoopSSLParams.CORE_SSL_CLIENT_TRUSTSTORE_PASSWORD
              .getTemplateName(), MR, YARN),
          copy(HadoopSSLParams.MR1_SSL_SERVER_SAFETY_VALVE,
              HadoopSSLParams.YARN_SSL_SERVER_SAFETY_VALVE),
          copy(HadoopSSLParams.MR1_SSL_CLIENT_SAFETY_VALVE,
              HadoopSSLParams.YARN_SSL_CLIENT_SAFETY_VALVE),
          /* Monitoring - Service wide */
          copy(MonitoringParams.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED,
              MonitoringParams.YARN_RESOURCEMANAGERS_HEALTH_ENABLED),
          copy(MapReduceThresholdConstants.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME,
              MR,   // MR Service wide config
              MonitoringTypes.YARN_JOBHISTORY_MONITOR_PARAMS.getEnabledParameterName(),
              YARN),
          copy(MonitoringParams.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED,
              MonitoringParams.YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED),
          copy(MonitoringParams.MAPREDUCE_ACTIVE_JOBTRACKER_DETECTION_WINDOW,
              MonitoringParams.YARN_ACTIVE_RESOURCEMANAGER_DETECTION_WINDOW),
          copy(MonitoringParams.MAPREDUCE_JOBTRACKER_ACTIVATION_STARTUP_TOLERANCE_SECONDS,
              MonitoringParams.YARN_RESOURCEMANAGER_ACTIVATION_STARTUP_TOLERANCE),
          doNothing(MonitoringParams.ACTIVITYMONITOR_ACTIVITY_DURATION_RULES),
          doNothing(MonitoringParams.ACTIVITYMONITOR_ACTIVITY_FAILURE_ALERT),
          doNothing(MonitoringParams.ACTIVITYMONITOR_ACTIVITY_SLOW_ALERT),
          copy("service_triggers", MR, YARN),
          copy("enable_alerts", MR, YARN),
          doNothing("failover_controllers_healthy_enabled", MR),
          /* Job tracker - Role level */
          doNothing("hadoop_metrics_class", JOBTRACKER),
          doNothing("hadoop_metrics_dir", JOBTRACKER),
          doNothing("hadoop_metrics_ganglia_servers", JOBTRACKER),
          doNothing("hadoop_metrics_period", JOBTRACKER),
          doNothing("hadoop_metrics_safety_valve", JOBTRACKER),
          copy(MonitoringParams.JOBTRACKER_STARTUP_TOLERANCE,
              MonitoringParams.RESOURCEMANAGER_STARTUP_TOLERANCE),
          /* TT - Role level */
          doNothing("hadoop_metrics_class", TASKTRACKER),
          doNothing("hadoop_metrics_dir", TASKTRACKER),
          doNothing("hadoop_metrics_ganglia_servers", TASKTRACKER),
          doNothing("hadoop_metrics_period", TASKTRACKER),
          doNothing("hadoop_metrics_safety_valve", TASKTRACKER),
          doNothing(MonitoringParams.TASKTRACKER_BLACKLISTED_HEALTH_ENABLED),
          copy(MonitoringParams.TASKTRACKER_CONNECTIVITY_HEALTH_ENABLED,
               MonitoringParams.NODEMANAGER_CONNECTIVITY_HEALTH_ENABLED),
          copy(MonitoringParams.TASKTRACKER_CONNECTIVITY_TOLERANCE,
               MonitoringParams.NODEMANAGER_CONNECTIVITY_TOLERANCE)
          );

      // Common service params
      for (ParamSpecId<?> ps : Sets.union(ResourceManagementParams.SERVICE_PARAMS,
          MonitoringParams.COMMON_SERVICE_PARAMS)) {
        // Common resource management and monitoring service params share their template names in
        // both services, so they are copied by name at the service level.
        mappingsList.add(copy(ps.getTemplateName(), MR, YARN));
      }

      // SMON params
      mappingsList.add(doNothing(MonitoringParams.createSMONClientConfigOverridesParamSpec(
          MonitoringTypes.MAPREDUCE_SUBJECT_TYPE).getTemplateName(), MR));
      mappingsList.add(copy(MonitoringParams.createSMONConnectionSettingsSafetyValve(
          MonitoringTypes.MAPREDUCE_SUBJECT_TYPE).getTemplateName(), MR,
          MonitoringParams.createSMONConnectionSettingsSafetyValve(
          MonitoringTypes.YARN_SUBJECT_TYPE).getTemplateName(), YARN));

      // Common TT params
      mappingsList
          .add(doNothing(
              MonitoringParams
                  .createRoleDirectoryFreeSpaceAbsoluteThreshold(
                      MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
                      MonitoringTypes.TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS)
                  .getTemplateName(), TASKTRACKER));

      mappingsList
          .add(doNothing(
              MonitoringParams
                  .createRoleDirectoryFreeSpacePercentageThreshold(
                      MonitoringTypes.TASKTRACKER_SUBJECT_TYPE,
                      MonitoringTypes.TASKTRACKER_LOCAL_DATA_DIRECTORIES_FREE_SPACE_PARAMS)
                  .getTemplateName(), TASKTRACKER));

      // Monitoring health checks (enable / disable)
      Map<String, RoleTypeMonitorParams> yarnRtParamsByType =
          Maps.newHashMap();
      // Indexes YARN monitored role types so that each MR health-enabled param can be paired with
      // its YARN counterpart through MR_TO_YARN_TYPE.
      for (RoleTypeMonitorParams p : MonitoringTypes.YARN_SUBJECT_TYPE
          .getMonitoredRoleTypes()) {
        yarnRtParamsByType.put(p.getRoleType(), p);
      }
      for (RoleTypeMonitorParams p : MonitoringTypes.MAPREDUCE_SUBJECT_TYPE
          .getMonitoredRoleTypes()) {
        // Only MR role types that apply to the release the code checks get health-enabled rules,
        // one for each YARN type their role type maps to.
        if (p.isApplicableFor(CdhReleases.CDH5_0_0)) {
          for (String yarnType : MR_TO_YARN_TYPE.get(p.getRoleType())) {
            mappingsList.add(copy(MonitoringParams.createRoleTypeHealthyEnabled(
                MonitoringTypes.MAPREDUCE_SUBJECT_TYPE, p).getTemplateName(),
                MR, MonitoringParams.createRoleTypeHealthyEnabled(
                    MonitoringTypes.YARN_SUBJECT_TYPE,
                    yarnRtParamsByType.get(yarnType)).getTemplateName(), YARN));
          }
        }
      }

      // Common role params
      for (Map.Entry<String, String> entry : MR_TO_YARN_TYPE.entries()) {
        // Every MR to YARN type pair gets the common role params. Gateways also get their log
        // settings, and daemons get process, logging, heap dump, stack collection and monitoring
        // params.
        mappingsList.addAll(copyCommonRoleParams(
            ConfigLocator.getConfigLocator(MR.getServiceType(), entry.getKey()),
            ConfigLocator.getConfigLocator(YARN.getServiceType(),
                entry.getValue())));
        if (entry.getKey().equals(MR_GATEWAY_TYPE_NAME)) {
          mappingsList.addAll(copyCommonGatewayParams(
              ConfigLocator.getConfigLocator(MR.getServiceType(),
                  entry.getKey()),
              ConfigLocator.getConfigLocator(YARN.getServiceType(),
                  entry.getValue())));
        } else {
          mappingsList.addAll(copyCommonDaemonParams(
              ConfigLocator.getConfigLocator(MR.getServiceType(),
                  entry.getKey()),
              ConfigLocator.getConfigLocator(YARN.getServiceType(),
                  entry.getValue())));
        }
      }

      // MR1-specific params
      for (ParamSpec<?> ps : mrSh.getRoleHandler(
          FAILOVERCONTROLLER.getRoleType()).getConfigSpec().getParams()) {
        doNothing(ps.getTemplateName(), FAILOVERCONTROLLER);
      }

      // Index mappings by MR template name and make sure no YARN param is
      // mapped twice
      Multimap<ConfigLocator, ParamSpec<?>> yarnParams = HashMultimap.create();
      // The index keeps every rule under each of its MR trigger names, so a multi-param rule is
      // reachable from each one.
      com.google.common.collect.ImmutableMultimap.Builder<String, Mapping<?, ?>> builder =
          ImmutableMultimap.<String, Mapping<?, ?>> builder();
      for (Mapping<?, ?> mapping : mappingsList) {
        for (ParamSpec<?> ps : mapping.mrParams) {
          builder.put(ps.getTemplateName(), mapping);
        }
        if (null != mapping.yarnPs) {
          // A duplicate YARN target at the same locator stops Registry construction with
          // IllegalArgumentException, so two rules can never write the same YARN config; rules
          // that import nothing have no YARN param and are not checked.
          boolean isNewEntry = yarnParams.put(mapping.expectedYarnType, mapping.yarnPs);
          Preconditions.checkArgument(isNewEntry,
              "duplicate YARN param spec " + mapping.yarnPs.getTemplateName());
        }
      }
      return builder.build();
    }

    private ConfigLocator getExpectedYarnType(ParamSpec<?> yarnParam) {
      return getExpectedType(yarn, yarnParam);
    }

    private ConfigLocator getExpectedMrType(ParamSpec<?> mrParam) {
      return getExpectedType(mr, mrParam);
    }

    /**
     * Finds the locator that owns a param: the service if its spec contains the param, otherwise
     * the first role handler whose spec does, and null if none does. Rules built with a null
     * locator never write, because Mapping.doImport returns early.
     */
    private ConfigLocator getExpectedType(DbService service, ParamSpec<?> ps) {
      ServiceHandler sh = shr.get(service);
      if (sh.getConfigSpec().containsParam(ps)) {
        return ConfigLocator.getConfigLocator(service.getServiceType());
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        if (rh.getConfigSpec().containsParam(ps)) {
          return ConfigLocator.getConfigLocator(service.getServiceType(),
              rh.getRoleName());
        }
      }
      // Not owned by the service or any of its roles
      return null;
    }

    /**
     * Resolves a template name within the service spec or within the role type's spec, and fails
     * with a message naming the template and locator if it is missing.
     */
    private <S> ParamSpec<S> findParamSpec(ServiceHandler sh,
        ConfigLocator locator, String templateName) {
      ParamSpec<S> result = null;
      if (locator.isServiceLevelConfig()) {
        result = (ParamSpec<S>) sh.getConfigSpec().getParam(templateName);
      } else {
        result =
            (ParamSpec<S>) sh.getRoleHandler(locator.getRoleType())
                .getConfigSpec().getParam(templateName);
      }
      Preconditions.checkNotNull(result, "No Param " + templateName
          + " for type " + locator);
      return result;
    }

    /**
     * Enforces which MR-to-YARN locator pairs a rule may use. Service to service, service to YARN
     * gateway, any role to service, and a role to one of its mapped YARN types are allowed, and
     * any other pair must target the YARN gateway or construction fails.
     */
    private void checkMapping(ConfigLocator expectedMrType,
        ConfigLocator expectedYarnType) {

      // Nothing to check without a known YARN type
      if (expectedYarnType == null) {
        return;
      }

      if (expectedMrType.isServiceLevelConfig()) {
        if (expectedYarnType.isServiceLevelConfig()) {
          // Service to Service is fine
          return;
        }
        Preconditions.checkArgument(
            YARN_GATEWAY_TYPE_NAME.equals(expectedYarnType.getRoleType()));
        // Service to gateway group is fine
        return;
      } else if (expectedYarnType.isServiceLevelConfig()) {
        return;
      }
      Collection<String> expectedTypes =
          MR_TO_YARN_TYPE.get(expectedMrType.getRoleType());
      if (expectedTypes.contains(expectedYarnType.getRoleType())) {
        return;
      }
      // If it's not mapped, should be a YARN gateway group
      Preconditions.checkArgument(
          YARN_GATEWAY_TYPE_NAME.equals(expectedYarnType.getRoleType()));
    }

    /**
     * Same template name on both sides, for example common params that have identical names in MR
     * and YARN.
     */
    private <S> Mapping<S, S> copy(String templateName,
        ConfigLocator mrLocator, ConfigLocator yarnLocator) {
      ParamSpec<S> mrParam = findParamSpec(mrSh, mrLocator, templateName);
      ParamSpec<S> yarnParam =
          findParamSpec(yarnSh, yarnLocator, templateName);
      return copy(mrParam, mrLocator, yarnParam, yarnLocator);
    }

    private <S> Mapping<S, S> copy(String mrTemplateName,
        ConfigLocator mrLocator, String yarnTemplateName,
        ConfigLocator yarnLocator) {
      ParamSpec<S> mrParam = findParamSpec(mrSh, mrLocator, mrTemplateName);
      ParamSpec<S> yarnParam =
          findParamSpec(yarnSh, yarnLocator, yarnTemplateName);
      return copy(mrParam, mrLocator, yarnParam, yarnLocator);
    }

    /**
     * Infers both locators from whichever handler spec owns each param.
     */
    private <S> Mapping<S, S> copy(ParamSpec<S> mrParam, ParamSpec<S> yarnParam) {
      return copy(mrParam, getExpectedMrType(mrParam), yarnParam,
          getExpectedYarnType(yarnParam));
    }

    private <S> Mapping<S, S> copy(ParamSpec<S> mrParam,
        ConfigLocator mrLocator, ParamSpec<S> yarnParam,
        ConfigLocator yarnLocator) {
      checkMapping(mrLocator, yarnLocator);
      return new Mapping<S, S>(mrParam, yarnParam,
          (Converter<S, S>) COPY_CONVERTER, yarnLocator);
    }

    /**
     * Like copy, but the target locator is always inferred from the YARN handler.
     */
    private <S> Mapping<S, S> skipDefaults(ParamSpec<S> mrParam,
        ParamSpec<S> yarnParam) {
      final ConfigLocator expectedYarnType = getExpectedYarnType(yarnParam);
      checkMapping(getExpectedMrType(mrParam), expectedYarnType);
      return new Mapping<S, S>(mrParam, yarnParam,
          (Converter<S, S>) SKIP_DEFAULTS_CONVERTER, expectedYarnType);
    }

    /**
     * Builds a rule that writes nothing; its MR param is registered so its presence is matched
     * like any other key.
     */
    private <S> Mapping<S, S> doNothing(String templateName,
        ConfigLocator mrLocator) {
      ParamSpec<S> mrParam = findParamSpec(mrSh, mrLocator, templateName);
      return doNothing(mrParam);
    }

    private <S> Mapping<S, S> doNothing(ParamSpec<S> mrParam) {
      return new Mapping<S, S>(mrParam, null,
          (Converter<S, S>) NO_OP_CONVERTER, null);
    }

    /**
     * Uses the converter's own param list, so converters that read several MR params are
     * registered under each of them.
     */
    private <S, T> Mapping<S, T> custom(ParamSpec<S> mrParam,
        ParamSpec<T> yarnParam, Converter<S, T> converter) {
      final ConfigLocator expectedYarnType = getExpectedYarnType(yarnParam);
      checkMapping(getExpectedMrType(mrParam), expectedYarnType);
      return new Mapping<S, T>(converter.getParamSpecs(mrParam), yarnParam,
          converter, expectedYarnType);
    }

    /**
     * Multiplies a long value by the factor, truncates it, and raises it to the YARN param's
     * minimum; a null value stays null. For example, with factor 1.3 / 1048576, a map heap of
     * 1073741824 bytes gives 1331 MB.
     */
    private Mapping<Long, Long> scale(ParamSpec<Long> mrParam, ParamSpec<Long> yarnParam, final double scaleFactor) {
      return this.<Long, Long> custom(mrParam, yarnParam, new Converter<Long, Long>() {
        @Override
        Long convertValue(Long mrObject, ParamSpec<Long> mrPs,
            ParamSpec<Long> yarnPs, Release serviceVersion, Map<String, String> mrConfigs, String roleName) {
          if (null == mrObject) {
            return null;
          }
          return Math.max((long) (mrObject.longValue() * scaleFactor),
              ((NumericParamSpec) yarnPs).getMin().longValue());
        }
      });
    }

    private List<Mapping<?, ?>> copyCommonRoleParams(ConfigLocator mrType,
        ConfigLocator yarnType) {
      ImmutableList.Builder<Mapping<?, ?>> builder = ImmutableList.builder();
      for (ParamSpecId<?> ps : MonitoringParams.COMMON_ROLE_PARAMS) {
        builder.add(copy(ps.getTemplateName(), mrType, yarnType));
      }
      return builder.build();
    }

    private List<Mapping<?, ?>> copyCommonGatewayParams(ConfigLocator mrType,
        ConfigLocator yarnType) {
      ImmutableList.Builder<Mapping<?, ?>> builder = ImmutableList.builder();
      builder.add(copy("log4j_safety_valve", mrType, yarnType));
      builder.add(copy("log_threshold", mrType, yarnType));
      return builder.build();
    }

    /**
     * Copies the daemon params that exist for every daemon role; both locators must be role-level,
     * and each side's subject type builds its own monitoring template names.
     */
    private List<Mapping<?, ?>> copyCommonDaemonParams(ConfigLocator mrType,
        ConfigLocator yarnType) {
      Preconditions.checkArgument(!mrType.isServiceLevelConfig());
      Preconditions.checkArgument(!yarnType.isServiceLevelConfig());

      final SubjectType mrSubjectType =
          SubjectType.fromRoleType(mrType.getServiceType(),
              mrType.getRoleType());
      final SubjectType yarnSubjectType =
          SubjectType.fromRoleType(yarnType.getServiceType(),
              yarnType.getRoleType());
      ImmutableList.Builder<Mapping<?, ?>> builder = ImmutableList.builder();

      // Generic resource management
      for (ParamSpecId<?> ps : ResourceManagementParams.ROLE_PARAMS) {
        builder.add(copy(ps.getTemplateName(), mrType, yarnType));
      }

      builder.add(copy("process_auto_restart", mrType, yarnType),
          copy("process_start_secs", mrType, yarnType),
          copy("process_start_retries", mrType, yarnType),
          copy(CommonParamSpecs.RLIMIT_FDS.getTemplateName(), mrType, yarnType),
          copy("process_should_monitor", mrType, yarnType),

          copy("log_threshold", mrType, yarnType),
          copy("max_log_size", mrType, yarnType),
          copy("max_log_backup_index", mrType, yarnType),
          copy("log4j_safety_valve", mrType, yarnType),

          copy(CommonParamSpecs.OOM_HEAP_DUMP_DIR.getTemplateName(), mrType, yarnType),
          copy(CommonParamSpecs.OOM_HEAP_DUMP_ENABLED.getTemplateName(), mrType, yarnType),
          copy(CommonParamSpecs.OOM_SIGKILL_ENABLED.getTemplateName(), mrType, yarnType),

          copy(CommonParamSpecs.STACKS_COLLECTION_ENABLED.getTemplateName(), mrType, yarnType),
          copy(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY.getTemplateName(), mrType, yarnType),
          copy(CommonParamSpecs.STACKS_COLLECTION_FREQUENCY.getTemplateName(), mrType, yarnType),
          copy(CommonParamSpecs.STACKS_COLLECTION_METHOD.getTemplateName(), mrType, yarnType),
          copy(CommonParamSpecs.STACKS_COLLECTION_DATA_RETENTION.getTemplateName(), mrType, yarnType),

          copy("monitoring_metric_filter", mrType, yarnType),

          copy("role_triggers", mrType, yarnType),
          copy("enable_alerts", mrType, yarnType),

          copy(MonitoringParams.createFileDescriptorThresholds(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createFileDescriptorThresholds(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createJavaGCDurationThresholds(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createJavaGCDurationThresholds(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createJavaGCDurationWindow(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createJavaGCDurationWindow(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createHostHealthEnabled(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createHostHealthEnabled(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createProcessHealthEnabled(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createProcessHealthEnabled(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createWebMetricCollectionEnabled(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createWebMetricCollectionEnabled(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createWebMetricCollectionThresholds(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createWebMetricCollectionThresholds(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
              mrSubjectType).getTemplateName(), mrType,
              MonitoringParams.createLogDirectoryFreeSpaceAbsoluteThresholds(
                  yarnSubjectType).getTemplateName(), yarnType),
          copy(MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
              mrSubjectType).getTemplateName(), mrType,
              MonitoringParams.createLogDirectoryFreeSpacePercentageThresholds(
                  yarnSubjectType).getTemplateName(), yarnType),
          copy(MonitoringParams.createHeapDumpDirectoryFreeSpaceAbsoluteThresholds(
              mrSubjectType).getTemplateName(), mrType,
              MonitoringParams.createHeapDumpDirectoryFreeSpaceAbsoluteThresholds(
                  yarnSubjectType).getTemplateName(), yarnType),
          copy(MonitoringParams.createHeapDumpDirectoryFreeSpacePercentageThresholds(
              mrSubjectType).getTemplateName(), mrType,
              MonitoringParams.createHeapDumpDirectoryFreeSpacePercentageThresholds(
                  yarnSubjectType).getTemplateName(), yarnType),
          copy(MonitoringParams.createUnexpectedExitsThresholds(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createUnexpectedExitsThresholds(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(MonitoringParams.createUnexpectedExitsWindow(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createUnexpectedExitsWindow(yarnSubjectType)
                  .getTemplateName(), yarnType),
          copy(((AbstractDaemonRoleHandler) mrSh.getRoleHandler(mrType.getRoleType()))
              .getEnvironmentSafetyValveTemplateName(), mrType,
              ((AbstractDaemonRoleHandler) yarnSh.getRoleHandler(yarnType.getRoleType()))
              .getEnvironmentSafetyValveTemplateName(), yarnType),
          copy(MonitoringParams.createSwapMemoryThresholds(mrSubjectType)
              .getTemplateName(), mrType,
              MonitoringParams.createSwapMemoryThresholds(yarnSubjectType)
                  .getTemplateName(), yarnType));

      return builder.build();
    }

    /**
     * Returns the MR service config for service locators, or the FULL config of the MR base group
     * of the locator's role type; it throws if the service has no base group of that type.
     */
    private Map<String, String> getConfigMap(ConfigLocator locator) {
      if (locator.isServiceLevelConfig()) {
        return toStringMap(servicesResource.readServiceConfig(mr.getName(),
            DataView.FULL));
      } else {
        RoleConfigGroupsResource rcgResource =
            servicesResource.getRoleConfigGroupsResource(mr.getName());
        for (ApiRoleConfigGroup group : rcgResource.readRoleConfigGroups()) {
          if (group.isBase() && locator.getRoleType().equals(group.getRoleType())) {
            return toStringMap(rcgResource.readConfig(group.getName(), DataView.FULL));
          }
        }
      }
      throw new IllegalStateException("Could not find base group in MR service with type: "
          + locator.getRoleType());
    }

    /**
     * Reads the MR role to find its group, then returns that group's FULL config; converters use
     * it for values not set on the role.
     */
    private Map<String, String> getGroupConfigsForRole(String roleName) {
      RolesResourceV6 rolesResource = servicesResource.getRolesResource(mr.getName());
      String groupName = rolesResource.readRole(roleName)
          .getRoleConfigGroupRef().getRoleConfigGroupName();
      return toStringMap(servicesResource.
          getRoleConfigGroupsResource(mr.getName()).readConfig(groupName, DataView.FULL));
    }
  }

  /**
   * A null list gives an empty map, null values are kept as null, and when a name repeats, the
   * later entry wins.
   */
  private static Map<String, String> toStringMap(ApiConfigList configs) {
    HashMap<String, String> ret = Maps.newHashMap();
    if (null == configs) {
      return ret;
    }
    for (ApiConfig c : configs) {
      ret.put(c.getName(), c.getValue());
    }
    return ret;
  }

  /**
   * Null values become configs with a null value, which the final write in importConfigsFromMr
   * either keeps as a reset or drops.
   */
  private static List<ApiConfig> toConfigList(Map<String, String> configsMap) {
    List<ApiConfig> ret = Lists.newArrayList();
    for (Map.Entry<String, String> entry : configsMap.entrySet()) {
      ret.add(new ApiConfig(entry.getKey(), entry.getValue()));
    }
    return ret;
  }
}
