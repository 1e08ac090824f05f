/*
 * Serves a service's instances pages. These are an HTML list of its role instances, an HDFS
 * nameservices page, a JSON feed of role status filtered by health and time, and dispatchers that
 * turn a chosen action into an alert, a confirmation popup, a command run or role deletions. Every
 * handler opens its own CmfEntityManager, begins a transaction and closes it in finally. Read-only
 * pages use beginForRollbackAndReadonly. The dispatchers begin a writable transaction, roll back
 * on each path that only renders a view, and commit only after running a command or deleting
 * roles. The role lists come from getRolesSortedByType and are then narrowed and paired with
 * status by getRolesFilteredByHealth. Public dispatchers delegate through InvocationUtil.invoke,
 * which rethrows whatever the private internal method throws wrapped in a RuntimeException.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.config.ValidationMessage;
import com.wellerix.server.web.cmf.hdfs.NameservicesPage;
import com.wellerix.server.web.cmf.instances.InstancesOverviewResponse;
import com.wellerix.server.web.cmf.maintenanceMode.MaintenanceModeRolesPopup;
import com.wellerix.server.web.cmf.menu.ServiceInstancesActionsMenuHelper;
import com.wellerix.server.web.cmf.rr.RollingRestartConfirmPopup;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Alert;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Handles requests for the Instances for a service.
 */
@Controller
@RequestMapping("/*")
public class InstancesController extends BaseCmonController {

  @Autowired
  protected EmbeddedDbManager embeddedDb;

  /**
   * The nameservices page, used for Federated HDFS High Availability.
   */
  @RequestMapping("services/{serviceId}/instances/nameservices")
  public ModelAndView hdfsNameservices(
      @PathVariable final long serviceId) {
    // Each request gets its own entity manager; the finally block closes it whether rendering
    // succeeds or throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The page only reads, so the transaction is opened for rollback and read-only use.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // Create a handler for this service
      ServiceHandler serviceHandler = getServiceHandler(service);
      NameservicesPage page = new NameservicesPage();
      // Only services whose handler supports the HDFS connector for this service get nameservice
      // data; any other service renders the page with none set.
      if (serviceHandler
          .supportsConnectorType(HdfsConnector.TYPE,
              ConnectorContext.of(service))) {
        HdfsConnector hdfsHandler = serviceHandler.createConnector(
            HdfsConnector.TYPE, service);
        page.setNameservices(hdfsHandler.getNameserviceInfos());
      }
      // Retrieve the roles
      Map<DbRole, RoleStatus> roles = getRolesFilteredByHealth(
          getRolesSortedByType(serviceHandler, service), null, Instant.now(),
          true);
      // Passing a null health, the current instant and currentMode true asks for live status of
      // every role with no health filtering.
      return JamonModelAndView.of(page.makeRenderer(service, serviceHandler,
          roles));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The service instances page.
   */
  @RequestMapping("services/{serviceId}/instances")
  @SuppressWarnings("deprecation")
  public ModelAndView serviceInstances(
      HttpSession session,
      @PathVariable final long serviceId,
      final TimeControlParameters tcParams,
      @RequestParam(value = "enableHistoricalMode", required = false,
          defaultValue = "false") Boolean enableHistoricalMode,
      @RequestParam(value = "health", required = false) String health)
          throws MgmtServiceLocatorException {

    // Same lifecycle as the nameservices page: read-only transaction, closed in finally.
    CmfEntityManager cmfEM  = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // Create a handler for this service
      final ServiceHandler serviceHandler = getServiceHandler(service);
      final ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      // The logged-in user's settings are loaded so the page can restore that user's saved table
      // filter, read further down.
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      final Map<String, String> userSettings =
          new DbUserSettingDao(cmfEM, user).getAll();
      // Validates the whole service model; only non-parameter validations are shown, split into an
      // error list and a warning list.
      ValidationCollection validations
          = serviceHandler.validateModel(shr, service);
      // Adapts each Validation into a ValidationMessage bound to the same registry used for
      // validation.
      final Function<Validation, ValidationMessage> validationTransform =
          new Function<Validation, ValidationMessage>() {
        @Override
        public ValidationMessage apply(Validation validation) {
          return new ValidationMessage(shr, validation);
        }
      };
      // Collections2.transform returns a lazy view, so each ValidationMessage is built when the
      // renderer iterates the collection, not here.
      Collection<ValidationMessage> validationErrors =
          Collections2.transform(
              validations.getNonParamValidations(
                  Validation.ValidationState.ERROR), validationTransform);
      Collection<ValidationMessage> validationWarnings =
          Collections2.transform(
              validations.getNonParamValidations(
                  Validation.ValidationState.WARNING), validationTransform);
      ServiceInstances page = new ServiceInstances();

      TimeControlModel timeControlModel = null;
      // With historical mode the time model is built from the request's time parameters; otherwise
      // it is forced to the current time by passing true.
      if (enableHistoricalMode) {
        timeControlModel = new TimeControlModel(
            session, TimeControlModel.Mode.TIMEONLY, tcParams);
      } else {
        timeControlModel = new TimeControlModel(
            session, TimeControlModel.Mode.TIMEONLY, Boolean.valueOf(true));
      }

      // The time marker and range are shown only when viewing a past time, never in current mode.
      if (!timeControlModel.isCurrentMode()) {
        // If we are not in the current mode we show the time marker and range
        timeControlModel.setShowMarker(true);
        timeControlModel.setShowRange(true);
      }

      page.setTimeControlModel(timeControlModel);

      // Same HDFS connector check as the nameservices page, so non-HDFS-capable services leave
      // nameservices unset.
      if (serviceHandler.supportsConnectorType(
          HdfsConnector.TYPE, ConnectorContext.of(service))) {
        HdfsConnector hdfsHandler = serviceHandler.createConnector(
            HdfsConnector.TYPE, service);
        page.setNameservices(hdfsHandler.getNameserviceInfos());
      }

      // No extra parameters; the URL points at instancesOverviewJson below, which the page calls
      // for its table data.
      Map<String, String> params = Maps.newHashMap();
      String instancesJsonUrl = CmfPath.Instances.buildGetUrl(service,
          "instancesOverview.json", params);

      MenuItem actionsMenu =
          new ServiceInstancesActionsMenuHelper(service,
              serviceHandler).getMenuItem();

      // The user may add roles if they hold the add/remove authority for at least one role type;
      // the loop stops at the first match.
      boolean canAddRoles = false;
      for (RoleHandler rh : serviceHandler.getRoleHandlers()) {
        if (CurrentUser.hasAuthorityForService(service,
            rh.getAuthorityForAddRemove())) {
          canAddRoles = true;
          break;
        }
      }

      // The saved filter JSON is looked up under this key; a user with no saved value gets an
      // empty JSON object "{}".
      String settingsKey =
          UserSettingsEnum.SCM_INSTANCES_FILTER_TABLE.toString();
      String settingsJSON =
          userSettings.containsKey(settingsKey)
          ? userSettings.get(settingsKey) : "{}";

      return JamonModelAndView.of(page.makeRenderer(service, serviceHandler,
          validationErrors, validationWarnings, settingsKey, settingsJSON,
          instancesJsonUrl, actionsMenu.getChildren(),
          getTableLinks(service, serviceHandler, canAddRoles)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds the table's button links in a fixed order: migrate roles, add role instances,
   * federation and HA, then role groups. For an HDFS service, a user allowed to add roles and two
   * nameservices, all four links appear; for a non-HDFS service and a user without add rights,
   * only role groups appears.
   */
  private List<Link> getTableLinks(final DbService service, final ServiceHandler sh,
                                   final boolean canAddRoles) {
    List<Link> tableLinks = Lists.newLinkedList();
    // Migrating roles needs both add rights and a service whose type string is exactly "HDFS".
    if (canAddRoles && "HDFS".equals(service.getServiceType())) {
      Link migrateRoles =  new Link(I18n
          .t("label.migrateRoles"), CmfPath.MigrateRolesWizard.buildUrl(service,
          "wizard", null));
      tableLinks.add(migrateRoles);
    }
    if (canAddRoles) {
      Link addRole =  new Link(I18n
          .t("label.addRoleInstances"), CmfPath.AddRoleWizard2.buildAddRoleUrl(
              service, "index", null));
      tableLinks.add(addRole);
    }

    // Federation link
    if ("HDFS".equals(service.getServiceType())) {
      // Here the HDFS case is chosen by the service type string, not by supportsConnectorType as
      // in the page handlers.
      HdfsConnector hdfsHandler = sh.createConnector(
          HdfsConnector.TYPE, service);
      List<NameserviceInfo> ns = hdfsHandler.getNameserviceInfos();
      // A null or empty nameservice list leaves out the federation link.
      if (ns != null && !ns.isEmpty()) {
        Link federation = new Link(I18n.t("label.hdfs.federationAndHA"),
            CmfPath.to(CmfPath.Type.DETAILS, service) + "/" + "nameservices");
        tableLinks.add(federation);
      }
    }
    // Role Groups
    Link roleGroups = new Link(I18n.t("label.roleGroups"),
        CmfPath.to(CmfPath.Type.CONFIG_GROUPS, service));
    // The role groups link is added for every service and user.
    tableLinks.add(roleGroups);

    // Every link gets the same data event category, so all of them are grouped together as role
    // instance buttons.
    for (Link link: tableLinks) {
      link.setDataEventCategory("Role Instance Buttons");
    }

    return tableLinks;
  }

  /**
   * Get the instances data.
   */
  @RequestMapping("services/{serviceId}/instances/instancesOverview.json")
  public void instancesOverviewJson(@PathVariable
                                    final String serviceId,
      @RequestParam(value = "health", required = false)
      String health,
      @RequestParam(value = "timestamp", required = false)
      Long timestamp,
      @RequestParam(value = "currentMode", required = false)
      Boolean currentMode,
      HttpServletResponse response)
        throws MgmtServiceLocatorException, IOException {
    // JSON feed used by the instances page; same read-only transaction pattern.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The path value may be a service name or a numeric id, unlike the page handlers, which take
      // a long id.
      DbService service = validateServiceByNameOrId(cmfEM, serviceId);
      // Create a handler for this service
      ServiceHandler serviceHandler = getServiceHandler(service);
      Instant instant;
      // With no timestamp the status is taken at the current instant and currentMode is forced to
      // true, overriding any currentMode request parameter.
      if (timestamp == null) {
        instant = new Instant();
        currentMode = true;
      } else {
        // A timestamp is read as epoch milliseconds, and the request's currentMode is used as
        // given.
        instant = new Instant(timestamp);
      }
      // Retrieve the roles
      Map<DbRole, RoleStatus> roles = getRolesFilteredByHealth(
          getRolesSortedByType(serviceHandler, service), health, instant,
          currentMode);
      // The filtered role-to-status map is wrapped and serialized with Jackson straight to the
      // servlet response, so nothing is returned as a view.
      final InstancesOverviewResponse result =
          new InstancesOverviewResponse(roles);
      writeJackson2JsonToHttpResponse(result, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Gets the roles for a service, grouped by type and sorted in order
   * specified by {@link ServiceHandler#getRoleHandlers}.
   */
  private Set<DbRole> getRolesSortedByType(
      ServiceHandler sh,
      DbService service) {
    // Get the roles grouped by type
    Set<DbRole> roles = new LinkedHashSet<DbRole>();
    // The handler list is copied into a new list so placeholder handlers can be appended without
    // touching the list the service handler returned.
    List<RoleHandler> roleHandlers =
        Lists.newArrayList(sh.getRoleHandlers());
    roleHandlers.addAll(sh.getPlaceholderRoleHandlers());
    // Regular role types come first, then placeholder types, each in handler order; the
    // LinkedHashSet keeps that order and drops any role reached twice.
    for (RoleHandler roleHandler : roleHandlers) {
      roles.addAll(service.getRolesWithType(roleHandler.getRoleName()));
    }
    return roles;
  }


  private Map<DbRole, RoleStatus> getRolesFilteredByHealth(Set<DbRole> roles,
      String health, Instant instant, boolean currentMode) {
    // Status for all given roles is fetched in one call at the given instant, before any
    // filtering.
    StatusProvider provider = new StatusProvider(getMgmtServiceLocator(),
        getFirehoseRequestPool());
    Map<DbRole, RoleStatus> roleStatus = provider
        .getRolesStatus(getServiceHandlerRegistry(), roles, instant,
            currentMode);
    HealthTestResult.Summary healthFilter = null;
    // A null health means no filter. A given value is upper-cased before Enums.ScmHealth.valueOf,
    // so letter case does not matter, but a name the enum lacks makes valueOf throw
    // IllegalArgumentException.
    if (health != null) {
      healthFilter = HealthTestResult.Summary.fromScmHealth(
          Enums.ScmHealth.valueOf(health.toUpperCase()));
    }
    // The result is a HashMap, so the type order built by getRolesSortedByType is not kept in the
    // returned map.
    Map<DbRole, RoleStatus> filtered = Maps.newHashMap();
    for (DbRole role : roles) {
      // If there is a healthFilter, filter roles that don't match it.
      if (healthFilter != null) {
        // Health summaries are enum values compared by identity; a role is kept only when its
        // summary equals the requested one.
        if (roleStatus.get(role).getRoleHealthSummary() != healthFilter) {
          continue;
        }
      }
      filtered.put(role, roleStatus.get(role));
    }
    return filtered;
  }

  /**
   * Deals with the list of actions (such as "Stop", "Start") on selected
   * role instances.
   */
  @RequestMapping(value = "services/{serviceId}/instances/do",
      method = { RequestMethod.POST })
  @PreAuthorize("@authorizer.buttonValue(authentication, #action)"
      + " or (#action == 'Delete' "
      + "and @authorizer.deleteRoles(authentication, #roleIds))"
      + " or @authorizer.serviceCmd(authentication, #commandName, #serviceId,"
      + " #roleIds)")
  public ModelAndView roleInstancesDispatch(
      @PathVariable
      final long serviceId,
      @RequestParam(value = "action", required = false)
      final String action,
      @RequestParam(value = "command", required = false)
      final String commandName,
      @RequestParam(value = "confirm", required = false)
      final String confirm,
      @RequestParam(value = "id", required = false, defaultValue = "")
      final List<Long> roleIds) {
    // Any one of the three @PreAuthorize clauses lets the call in; the real work runs inside
    // InvocationUtil.invoke, which wraps anything thrown in a RuntimeException.
    return InvocationUtil.<ModelAndView>invoke(getClass(),
            "roleInstancesDispatch",
            new Function<Void, ModelAndView>() {
              @Override
              public ModelAndView apply(Void input) {
                return internalRoleInstancesDispatch(serviceId, action,
                    commandName, confirm, roleIds);
              }
            });
  }

  /**
   * Branch order matters. "Add" is handled before the empty-selection check because adding needs
   * no selected roles. After that, the named actions each render a view. Then confirm "on" runs
   * the command, and anything else shows a command confirmation.
   */
  private ModelAndView internalRoleInstancesDispatch(long serviceId,
      String action, String commandName, String confirm, List<Long> roleIds) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // A writable transaction is opened because the command branch commits; every other branch
      // rolls back.
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);

      // The "id" parameter defaults to an empty string, which yields an empty id list and so no
      // roles, sending non-Add actions to the alert.
      List<DbRole> roles = cmfEM.findRoles(roleIds);

      if ("Add".equals(action)) {
        cmfEM.rollback();
        return redirectTo(CmfPath.to(CmfPath.Type.ADD_INSTANCES, service));

      } else if (roles.isEmpty()) {
        cmfEM.rollback();
        String title = I18n.t("label.alert");
        String message = I18n.t("message.selectRoles");
        return JamonModelAndView.of(new Alert().makeRenderer(title, message));
      } else if ("Delete".equals(action)) {
        // The delete view is built before rollback because deleteRolesForm reads the current
        // entity manager and the selected roles.
        ModelAndView mv = deleteRolesForm(service, roles);
        cmfEM.rollback();
        return mv;

      } else if ("maintenanceModeEnter".equals(action)) {
        // true asks to enter maintenance mode; the exit branch below passes false.
        ModelAndView mv = maintenanceModeConfirmation(service, roles, true);
        cmfEM.rollback();
        return mv;

      } else if ("maintenanceModeExit".equals(action)) {
        ModelAndView mv = maintenanceModeConfirmation(service, roles, false);
        cmfEM.rollback();
        return mv;

      } else if ("Rolling Restart".equals(action)) {
        // Rolling restart only renders a confirmation popup here.
        ModelAndView mv = rollingRestartConfirmation(service, roles);
        cmfEM.rollback();
        return mv;

      } else if ("on".equals(confirm)) {
        // confirm == on means that the user clicked "yes" in the
        // RoleInstancesCommandConfirm dialog.
        if (null == commandName) {
          // A confirmed request without a command name is answered with an alert instead of
          // running anything.
          cmfEM.rollback();
          String title = I18n.t("label.alert");
          String message = I18n.t("message.noCommands");
          return JamonModelAndView.of(new Alert().makeRenderer(title, message));
        }
        // The action button's grant alone must not run the command.
        authorizationCheck((authorizer, authentication) ->
            authorizer.serviceCmd(authentication, commandName, serviceId, roleIds));
        // The command runs with all selected roles as its arguments. The commit must come before
        // the details dialog so the new command is persisted when it is shown.
        DbCommand command =  opsManager.executeServiceCmd(cmfEM, service,
            commandName, SvcCmdArgs.of(roles));
        cmfEM.commit();
        return getCommandDetailsDialog(cmfEM, command);
      } else {
        // Reached when no known action matched and the request is not confirmed: builds the
        // confirmation dialog for the named command, which then posts back with confirm "on".
        ServiceCommandHandler<SvcCmdArgs> cmd =
            getServiceHandler(service).getServiceCommandUnsafe(commandName);
        RoleInstancesCommandConfirmModel mdl =
            new RoleInstancesCommandConfirmModel(service, roles, cmd);
        ModelAndView mv = JamonModelAndView.of(
            new RoleInstancesCommandConfirm().makeRenderer(mdl));
        cmfEM.rollback();
        return mv;
      }
    } catch (RuntimeException e) {
      // Any runtime failure rolls back all work of this request before the exception propagates;
      // finally still closes the manager.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private ModelAndView rollingRestartConfirmation(DbService service,
                                                  List<DbRole> roles) {
    // The restart targets exactly the selected roles; duplicates collapse in the set.
    RollingRestartCmdArgs arguments = new RollingRestartCmdArgs();
    arguments.targetRoles = Sets.newHashSet(roles);
    boolean showSlaveArgs = false;
    ServiceHandler sh =
        serviceProvider.getServiceHandlerRegistry().get(service);
    RollingRestartProvider rrSH = sh.getRollingRestartProvider();
    // The batch-restart role type may be null, in which case the slave arguments stay hidden. For
    // example, if the batch type is set and one of three selected roles has it, showSlaveArgs
    // becomes true.
    String slaveType = rrSH.getRoleTypeForBatchRestart();
    if (slaveType != null) {
      for (DbRole r : roles) {
        if (r.getRoleType().equals(slaveType)) {
          showSlaveArgs = true;
          break;
        }
      }
    }
    // The distinct role types of the selection are passed to the provider so its caveat message
    // can depend on them.
    Set<String> roleTypes = Sets.newHashSet();
    for (DbRole role : roles) {
      roleTypes.add(role.getRoleType());
    }
    RollingRestartConfirmPopup page = new RollingRestartConfirmPopup();
    return JamonModelAndView.of(page.makeRenderer(service, arguments,
        ImmutableMap.<String,String>of(), showSlaveArgs,
        rrSH.getCaveatMessage(service, roleTypes)));
  }

  private ModelAndView maintenanceModeConfirmation(
      final DbService service,
      List<DbRole> roles,
      boolean enter) {
    // Counts selected roles whose maintenance state differs from the requested one. Entering with
    // three roles, two already on, gives a count of one and shows the popup with all three roles.
    // A count of zero means nothing would change, so an alert is shown instead.
    int entriesFound = 0;
    for (DbRole role : roles) {
      if (role.checkMaintenanceMode().isOn() != enter) {
        entriesFound++;
      }
    }
    if (entriesFound > 0) {
      MaintenanceModeRolesPopup page = new MaintenanceModeRolesPopup();
      return JamonModelAndView.of(page.makeRenderer(service, roles, enter));
    } else {
      String title = I18n.t("label.alert");
      String message = I18n.t("message.maintenanceMode.noop");
      return JamonModelAndView.of(new Alert().makeRenderer(title, message));
    }
  }

  /**
   * GET variant of the single role dispatch.
   */
  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/do",
      method = { RequestMethod.GET })
  @PreAuthorize("@authorizer.buttonValue(authentication, #action)"
      + " or (#action == 'Delete' and "
      + "@authorizer.deleteRole(authentication, #roleId))"
      + " or @authorizer.roleCmd(authentication, #commandName, #roleId)")
  public ModelAndView roleInstancesDispatchGet(
      @PathVariable final long serviceId,
      @PathVariable final long roleId,
      @RequestParam(value = "action", required = false) final String action,
      @RequestParam(value = "command", required = false) final String
          commandName) {
    // confirm is passed as null, so a GET can reach only the delete form or the confirmation
    // dialog, never the branch that runs a command.
    return roleInstancesDispatch(serviceId, roleId, action, commandName, null);
  }

  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/do",
      method = { RequestMethod.POST })
  @PreAuthorize("@authorizer.buttonValue(authentication, #action)"
      + " or (#action == 'Delete' and "
      + "@authorizer.deleteRole(authentication, #roleId))"
      + " or @authorizer.roleCmd(authentication, #commandName, #roleId)")
  public ModelAndView roleInstancesDispatch(
      @PathVariable
      final long serviceId,
      @PathVariable
      final long roleId,
      @RequestParam(value = "action", required = false)
      final String action,
      @RequestParam(value = "command", required = false)
      final String commandName,
      @RequestParam(value = "confirm", required = false)
      final String confirm) {
    // Same delegation pattern as the multi-role dispatcher, for a single role id.
    return InvocationUtil.<ModelAndView>invoke(getClass(),
            "roleInstancesDispatch",
            new Function<Void, ModelAndView>() {
              @Override
              public ModelAndView apply(Void input) {
                return internalRoleInstancesDispatch(serviceId, roleId, action,
                    commandName, confirm);
              }
            });
  }

  private ModelAndView internalRoleInstancesDispatch(long serviceId,
      long roleId,
      String action,
      String commandName,
      String confirm) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      DbRole role = validateRole(cmfEM, roleId);
      // The role must belong to the service in the path; otherwise checkState throws
      // IllegalStateException and the catch block rolls back.
      Preconditions.checkState(role.getService().equals(service));
      if("Delete".equals(action)) {
        ModelAndView mv = deleteRolesForm(service, Lists.newArrayList(role));
        cmfEM.rollback();
        return mv;

      } else if ("on".equals(confirm)) {
        // confirm == on means that the user clicked "yes" in
        // the RoleInstanceCommandConfirm dialog.
        if (null == commandName) {
          // A confirmed request without a command name sends the user to the role's status page.
          cmfEM.rollback();
          return redirectTo(CmfPath.to(CmfPath.Type.STATUS, role));
        }
        // The action button's grant alone must not run the command.
        authorizationCheck((authorizer, authentication) ->
            authorizer.roleCmd(authentication, commandName, roleId));
        // Role commands run with empty basic arguments, and the commit comes before the details
        // dialog reads the command.
        DbCommand dbc = opsManager.executeRoleCommand(cmfEM, role,
            commandName, BasicCmdArgs.of());
        cmfEM.commit();
        return getCommandDetailsDialog(cmfEM, dbc);
      } else {
        // The command's own confirmation message and warning for this role feed the dialog.
        RoleCommandHandler<CmdArgs> cmd =
            getRoleHandler(role).getRoleCommandUnsafe(commandName);
        ConfirmCommandInfo confirmInfo =
            cmd.getConfirmCommandInfo(role, BasicCmdArgs.of());
        ModelAndView mv = JamonModelAndView.of(
            new RoleInstanceCommandConfirm().makeRenderer(role,
                cmd.getName(), cmd.getDisplayName(), confirmInfo.getMessage(),
                confirmInfo.getWarning()));
        cmfEM.rollback();
        return mv;
      }
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private ModelAndView deleteRolesForm(final DbService service,
                                       final List<DbRole> roles) {
    // The helper returns a view when deleting these roles must be stopped or warned about; null
    // means the plain delete confirmation is shown. It uses the current entity manager, so callers
    // invoke this before their rollback.
    ModelAndView mv = ControllerUtils.getDeleteRolesAlertMV(
        service, roles, serviceProvider.getServiceHandlerRegistry(),
        CmfEntityManager.currentCmfEntityManager());

    if (mv == null) {
      RoleInstancesDeleteConfirm page = new RoleInstancesDeleteConfirm();
      mv = JamonModelAndView.of(page.makeRenderer(service, roles));
    }

    return mv;
  }

  /**
   * Only the deleteRoles authorization guards actual deletion; the submit and request arguments
   * are not passed on.
   */
  @PreAuthorize("@authorizer.deleteRoles(authentication, #roleIds)")
  @RequestMapping(value = "services/{serviceId}/instances/delete",
      method = { RequestMethod.POST })
  public ModelAndView deleteRoleInstancesDispatch(
      @PathVariable final long serviceId,
      @RequestParam(value = "submit", required = false)
      final String submitValue,
      @RequestParam(value = "id", required = false, defaultValue = "")
      final List<Long> roleIds, WebRequest request) {
    return InvocationUtil.<ModelAndView>invoke(getClass(),
            "deleteRoleInstancesDispatch",
            new Function<Void, ModelAndView>() {
              @Override
              public ModelAndView apply(Void input) {
                return internalDeleteRoleInstancesDispatch(serviceId,
                    roleIds);
              }
            });
  }

  private ModelAndView internalDeleteRoleInstancesDispatch(long serviceId,
      List<Long> roleIds) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // Config work is begun with the label "Deleted roles" before any deletion, inside the same
      // transaction.
      opsManager.beginConfigWork(cmfEM, "Deleted roles");
      DbService service = validateService(cmfEM, serviceId);

      // The ids are checked one at a time. The first missing id throws MessageException, and the
      // rollback undoes deletions already made earlier in the loop. An empty id list commits with
      // nothing deleted and just redirects.
      for (long id: roleIds) {
        DbRole deletedRole = cmfEM.findRole(id);
        if (deletedRole == null) {
          throw new MessageException(
              String.format(
                  "Role with ID %s does not exist. "
                      + "This role may have already been deleted.",
              id));
        }
        opsManager.deleteRole(cmfEM, id);
      }
      // All deletions commit together, then the user is sent to the service details page.
      cmfEM.commit();
      return redirectTo(CmfPath.to(CmfPath.Type.DETAILS, service));
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

}
