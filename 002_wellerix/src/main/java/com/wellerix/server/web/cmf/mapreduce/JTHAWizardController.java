/*
 * Serves the pages and AJAX calls of the wizards that enable and disable JobTracker high
 * availability for a MapReduce service. Page and fragment handlers open a read-only transaction,
 * look up the service and render a Jamon view, and the entity manager is closed in every case. The
 * enable flow calls `getAutoConfigsForEnableJTHA` twice: `reviewEnable` shows its proposed
 * configs, and `enable` rebuilds them, applies edited request values, validates them and hands
 * them to an EnableJTHA command. Command handlers commit after starting a service command and
 * return its id. The retry handlers re-run a stored command with its saved arguments.
 */
package com.wellerix.server.web.cmf.mapreduce;

import com.wellerix.cmf.command.EnableJtHaCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.hdfs.HAWizardPageModel;
import com.wellerix.server.web.cmf.include.AcceptChangesTable;
import com.wellerix.server.web.cmf.include.HostRoleAssignmentTable;
import com.wellerix.server.web.cmf.wizard.jtha.DisableJTHAWizard;
import com.wellerix.server.web.cmf.wizard.jtha.JTHAWizard;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Instant;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Wizards for enabling/disabling MapReduce HA.
 */
@Controller
@RequestMapping("/*")
public class JTHAWizardController extends BaseCmonController {
  /**
   * Each wizard URL carries the service id and a role id as path variables, under the jthaWizard/
   * segment.
   */
  private static final String ROLE_URL_PREFIX = "services/{serviceId}/instances/{roleId}/";
  private static final String URL_PREFIX = ROLE_URL_PREFIX + "jthaWizard/";

  @RequestMapping( URL_PREFIX + "index")
  public ModelAndView enableWizardPage(@PathVariable long serviceId) {
    // Each handler creates its own entity manager and closes it in finally, so nothing is shared
    // between requests.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService mapred = validateService(cmfEM, serviceId);
      DbCluster cluster = mapred.getCluster();

      // Get a list of zookeeper services in the cluster, and the one
      // mapred currently depends on as the default.
      String serviceType = "ZOOKEEPER";
      // Every ZooKeeper service in the MapReduce service's cluster is offered as a choice for
      // auto-failover. The current dependency is passed as the default selection.
      List<DbService> zkServices =
          cmfEM.findServicesInClusterByType(cluster, serviceType);

      MapReduceServiceHandler mapredSH =
          (MapReduceServiceHandler)getServiceHandler(mapred);

      DbService zkForAutoFailover =
          DependencyUtils.getDependencyService(mapred, mapredSH, MapReduceParams.ZOOKEEPER, cmfEM);

      return JamonModelAndView.of(new JTHAWizard().makeRenderer(mapred,
              zkServices,
              zkForAutoFailover));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(URL_PREFIX + "disableIndex")
  public ModelAndView disableWizardPage(@PathVariable long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService mapred = validateService(cmfEM, serviceId);
      // Collects the service's current JobTracker roles for the disable wizard.
      Set<DbRole> jobtrackers =
              mapred.getRolesWithType(MapReduceServiceHandler.RoleNames.JOBTRACKER
                      .toString());

      return JamonModelAndView.of(new DisableJTHAWizard().makeRenderer(mapred, jobtrackers));
    } finally {
      cmfEM.close();
    }
  }


  /**
   * Returns the host role assignment table for choosing the standby
   * JobTracker.
   */
  @RequestMapping(value=URL_PREFIX + "list", method=RequestMethod.POST)
  public ModelAndView getAssignments(@PathVariable long serviceId,
                                     @PathVariable long roleId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      Map<String, String> userSettings =
          new DbUserSettingDao(cmfEM, user).getAll();

      DbService service = validateService(cmfEM, serviceId);
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      Map<DbHost, List<DbRole>> rolesByHost = HAWizardPageModel.getHostRoleAssignments(cmfEM, shr, service);

      // Host health is taken as of the current instant in current mode, for just the hosts that
      // appear in the assignment map.
      Instant instant = new Instant();
      boolean currentMode = true;
      HostHealthAndState hostHealthAndState =
          getHostHealthAndState(rolesByHost.keySet(), instant, currentMode);

      // The table shows a single assignment column, standby JobTracker, and hides the nameservice
      // column.
      List<HostRoleAssignmentTableColumn> assignmentCols = Lists.newArrayList(
              HostRoleAssignmentTableColumn.STANDBY_JOBTRACKER);
      HostRoleAssignmentTable fragment = new HostRoleAssignmentTable();
      fragment.setShowNameserviceCol(false);


      return JamonModelAndView.of(fragment.makeRenderer(shr,
              rolesByHost,
              hostHealthAndState,
              userSettings,
              null,
              assignmentCols,
              true));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the fragment for the JTHA enable configuration review section.
   */
  @RequestMapping(value = URL_PREFIX + "configs_enable", method = RequestMethod.POST)
  public ModelAndView reviewEnable(@PathVariable long serviceId,
                                   @PathVariable long roleId,
                                   @RequestParam(value="hostIdForSBJT", required = true) String hostIdForSBJT) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Build the collection of autoconfigs.
      DbService service = validateService(cmfEM, serviceId);
      MapReduceServiceHandler mapredSH = (MapReduceServiceHandler)getServiceHandler(service);
      // The collection is built inside a read-only transaction that is never committed, so the
      // review only displays what `enable` would propose.
      AutoConfigCollection acc = getAutoConfigsForEnableJTHA(cmfEM, service, mapredSH, hostIdForSBJT);

      // Set up an autoconfig table and return it.
      AcceptChangesTable fragment = new AcceptChangesTable();
      fragment.setShowGroupTip(false);
      ModelAndView mv = JamonModelAndView.of(fragment.makeRenderer(
              acc, new ConfigWidgetManager(cmfEM), Collections.emptySet()));

      return mv;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Return a list of AutoConfigs necessary to enable JTHA.
   */
  private AutoConfigCollection getAutoConfigsForEnableJTHA(
          CmfEntityManager cmfEM,
          DbService mapred,
          MapReduceServiceHandler mapredSH,
          String hostIdForSBJT) {
    // Create a phantom role for the standby jobtracker, store it and new values in autoconfigs.
    String roleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.toString();
    // Creates an in-memory JobTracker role on the chosen host. The role is only constructed here
    // and is not stored by this method; it exists so its configuration can be resolved.
    DbHost host = cmfEM.findHostByHostId(hostIdForSBJT);
    DbRole newJT = new DbRole(DbRoleNameGenerator.generate(mapred, host, roleType),
            roleType);
    newJT.setService(mapred);
    newJT.setHost(host);
    // Attaching the base role config group makes `getConfigs` return what a new JobTracker in this
    // service would get.
    newJT.setRoleConfigGroup(mapred.getBaseRoleConfigGroup(roleType));

    Map<String, Object> configsMap = HandlerUtil.getConfigs(mapredSH, mapred, newJT, mapredSH.getRoleHandler(roleType));
    ParamSpec<?> localDirsPS = MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST;
    // A configuration that lacks the local dir list yields null here, and that becomes an empty
    // string below. `validateAutoConfigs` then reports it as an empty value.
    String localDirs = localDirsPS.extractToConfigFileString(configsMap);
    // We need to create an AutoConfig for the JT (since its config won't have been fetched yet)
    // and one for the AJT.
    if (localDirs == null) { // mapred.local.dir is not present in the config.
      // Use an empty string to signify that.
      localDirs = "";
    }

    List<AutoConfig> acs = Lists.newLinkedList();
    // Produces two role configs for the same parameter with the same local dir value: one for the
    // new standby role and one for the existing JobTracker.
    acs.add(AutoConfig.createRoleConfig(newJT, localDirsPS, "", localDirs));
    // The existing JT is the only one.
    DbRole existingJT =
            Iterables.getOnlyElement(mapredSH.getJobTrackers(mapred));
    acs.add(AutoConfig.createRoleConfig(existingJT, localDirsPS, "", localDirs));

    return new AutoConfigCollection(acs, getAutoConfigComparator());
  }

  /**
   * Runs the enable command.
   */
  @ResponseBody
  @RequestMapping(value=URL_PREFIX + "enable", method=RequestMethod.POST)
  public JsonResponse enable(@PathVariable long serviceId,
                             @PathVariable long roleId,
                             @RequestParam(value="hostIdForSBJT", required = true) String hostIdForSBJT,
                             @RequestParam(value="zkForAutoFailover", required = true) long zkServiceId,
                             @RequestParam(value="removeZK", required = false) boolean removeZK,
                             WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // This transaction is writable, unlike the page handlers, because it starts a command that
      // must be committed.
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      MapReduceServiceHandler mapredSH =
              (MapReduceServiceHandler)getServiceHandler(service);
      // The autoconfigs are rebuilt from the chosen host rather than taken from the client, then
      // overlaid with any values the user edited.
      AutoConfigCollection acc = getAutoConfigsForEnableJTHA(cmfEM, service, mapredSH, hostIdForSBJT);

      // With no request object, customization and validation are skipped and the computed configs
      // are used as they are.
      if (request != null) {
        // Apply configs.
        // Ignore some parameters as they're not directly related to configs.
        List<String> excludedRequestParamNames = Lists.newArrayList(
                "removeZK", "hostIdForSBJT", "zkForAutoFailover");
        acc.updateWithCustomizedValues(request.getParameterMap(),
                excludedRequestParamNames);

        // Validate the incoming configs.
        List<String> errors = validateAutoConfigs(acc);
        // Any validation error rolls back and returns every message joined with HTML line breaks,
        // before the ZooKeeper service is looked up.
        if (!errors.isEmpty()) {
          cmfEM.rollback();
          return new JsonResponse(Joiner.on("<br />").join(errors));
        }
      }

      DbService zkService = validateService(cmfEM, zkServiceId);

      // Execute the enable JTHA command.
      EnableJtHaCmdArgs cmdArgs = new EnableJtHaCmdArgs();
      cmdArgs.setNewJtHostId(hostIdForSBJT);
      cmdArgs.setForceInitZNode(removeZK);
            // Only the id of the validated ZooKeeper service is stored in the arguments, not the
            // raw request value.
            cmdArgs.setZkIdForAutoFailover(zkService.getId());
      cmdArgs.setRoleProperties(acc);

      DbCommand cmd = opsManager.executeServiceCmd(
              cmfEM, service, "EnableJTHA", cmdArgs);
      cmfEM.commit();
      return new JsonResponse("OK", cmd.getId());
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Executes a disable command.
   */
  @ResponseBody
  @RequestMapping(value = URL_PREFIX + "disableCommand", method = RequestMethod.POST)
    public JsonResponse disable(@PathVariable long serviceId,
                                @RequestParam(value = "roleIdForAJT", required = true) String roleIdForAJT) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      // The role id string is wrapped unchanged as the DisableJTHA command arguments.
      SvcCmdArgs args = SvcCmdArgs.of(roleIdForAJT);
      DbCommand cmd = opsManager.executeServiceCmd(cmfEM, service, "DisableJTHA", args);

      cmfEM.commit();
      return new JsonResponse("OK", cmd.getId());
    } catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse(e);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Check autoconfigs: values must not be empty and must pass the
   * param spec's validation.
   */
  private List<String> validateAutoConfigs(AutoConfigCollection acc) {
    // Errors from every autoconfig accumulate, so one config can contribute both an empty-value
    // message and validator messages.
    List<String> errors = Lists.newArrayList();

    for (AutoConfig ac : acc.getAutoConfigs()) {
      DbRole role = ac.getRole();
      String value = ac.getNewValue();
      ParamSpec<?> ps = ac.getParamSpec();

      if (value == null || value.equals("")) {
        errors.add("Value of " + ps.getDisplayName() +
                " of role on " + role.getHost().getHostId() + " cannot be empty.");
      }

      // Create a validation context and feed in the corresponding autoconfig. Then
      // run the validation and check if there were any errors.
      ValidationContext vc = ValidationContext.of(role);
      // The context is narrowed to this parameter and autoconfig, so the spec validates the
      // proposed value for that role.
      vc = vc.detail(ps, ac);
      Collection<Validation> validations = ps.validate(getServiceHandlerRegistry(), vc);

      for (Validation validation : validations) {
        // Only ERROR results count; validations in other states are ignored, and null messages are
        // dropped by `addIgnoreNull`.
        if (Validation.ValidationState.ERROR == validation.getState()) {
          CollectionUtils.addIgnoreNull(errors, validation.getMessage());
        }
      }
    }

    return errors;
  }


  /**
   * Retries the given enable command.
   */
  @ResponseBody
  @RequestMapping(value = URL_PREFIX + "retry", method = RequestMethod.POST)
  public JsonResponse enableRetry(
      @RequestParam(value = "commandId", required = true) long commandId) {
    return retryCommand(commandId, "EnableJTHA");
  }

  /**
   * Retries the given disable command.
   */
  @ResponseBody
  @RequestMapping(value = URL_PREFIX + "disableRetry", method = RequestMethod.POST)
  public JsonResponse disableRetry(
      @RequestParam(value = "commandId", required = true) long commandId) {
    return retryCommand(commandId, "DisableJTHA");
  }

  /**
   * Checks the request and retries the given enable/disable command.
   */
  private JsonResponse retryCommand(long commandId, String commandName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCommand command = cmfEM.findCommand(commandId);
      // The command must exist, carry the expected name and have stored arguments. Otherwise a
      // `MessageException` is thrown before anything is executed.
      if (null == command) {
        throw new MessageException(String.format("Invalid command id: %d", commandId));
      }
      if (!commandName.equals(command.getName())) {
        throw new MessageException(
            String.format("Command %d is not of the proper type", commandId));
      }
      if (command.getArguments() == null) {
        throw new MessageException(
            "Not supported for outdated commands, try starting a new command.");
      }
      // The retry runs against the same service as the stored command, not one taken from the
      // request.
      DbService service = command.getService();
      DbCommand newCommand;
      // The name was already matched against the stored command, so this branch picks the argument
      // type to cast to: `EnableJtHaCmdArgs` for enable and `SvcCmdArgs` for disable.
      if (commandName.equals("EnableJTHA")) {
          newCommand = opsManager.executeServiceCmd(cmfEM, service,
              "EnableJTHA",
              (EnableJtHaCmdArgs) CommandUtils.getCmdArguments(command));
      } else {
        newCommand = opsManager.executeServiceCmd(cmfEM, service, commandName,
            (SvcCmdArgs) CommandUtils.getCmdArguments(command));
      }
      cmfEM.commit();
      return new JsonResponse("OK", newCommand.getId());
    } catch (RuntimeException e) {
      cmfEM.rollback();
      // Unlike `enable` and `disable`, a failure here is rethrown after rollback rather than
      // wrapped in a `JsonResponse`.
      throw e;
    } finally {
      cmfEM.close();
    }
  }
}
