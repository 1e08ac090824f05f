/*
 * Serves the HDFS NameNode high-availability wizard and the related auto-failover and shared-edits
 * commands as Spring MVC endpoints. The usual path is: check redirects to index with a canEnableHA
 * flag; index renders the wizard; list renders the host assignment table; configs_enable or
 * configs_disable previews configuration changes; enable or disable starts the command. Each
 * handler opens its own CmfEntityManager and closes it in finally. Page and preview handlers use a
 * read-only transaction. Command handlers begin a transaction, commit after the command is created
 * and roll back on failure. retry reruns the stored arguments of an earlier EnableHA command.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.HostHealthAndState;
import com.wellerix.server.web.cmf.HostRoleAssignmentTableColumn;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.include.AcceptChangesTable;
import com.wellerix.server.web.cmf.include.HostRoleAssignmentTable;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.AjaxRedirect;
import com.wellerix.server.web.common.Alert;
import com.wellerix.server.web.common.AlertList;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * Controller for the HA wizard dialog.
 *
 * The role-level URLs for the HA wizard are structured as:
 * services/{serviceId}/instances/{roleId}/haWizard/
 */
@Controller
@RequestMapping(value = "/*")
public class HAWizardController extends BaseCmonController {

  /**
   * Prefix for endpoints that act on a whole service: the path carries only serviceId, and the
   * nameservice arrives as the nameserviceName request parameter.
   */
  private static final String SERVICE_URL_PREFIX = "services/{serviceId}/haWizard/";
  private static final String ROLE_URL_PREFIX = "services/{serviceId}/instances/{roleId}/";
  /**
   * Role-level wizard prefix; for service 5 and role 9, the check endpoint resolves to
   * services/5/instances/9/haWizard/check.
   */
  private static final String URL_PREFIX = ROLE_URL_PREFIX + "haWizard/";
  /**
   * One constant is used both to build the redirect query string and to bind the parameter in
   * wizardPage, so the flag survives the round trip.
   */
  private static final String CAN_ENABLE_HA = "canEnableHA";

  /**
   * Checks whether HA can be enabled for the given namenode and redirects
   * to the HA wizard index page.
   *
   * @param serviceId
   * @param roleId for example, 9
   * @return the redirect to the HA wizard
   */
  @RequestMapping(URL_PREFIX + "check")
 public ModelAndView preconditionCheck(
      @PathVariable long serviceId,
      @PathVariable long roleId) {
    // Read-only transaction: this endpoint only reads the role, and the finally block closes the
    // manager even if the lookup throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The redirect target is built from the loaded role, so the URL prefix comes from that role
      // rather than from the path variables.
      DbRole role = cmfEM.findRole(roleId);
      // Currently we check only one role

      return getHAWizardAjaxLink(role);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * @return a view rendering an {@link AjaxRedirect} to the HA wizard index page
   */
  private ModelAndView getHAWizardAjaxLink(DbRole role) {
    AjaxRedirect redirect = new AjaxRedirect();
    // The flag is computed before the URL is built because it becomes part of the query string the
    // index page requires.
    boolean canEnableHA = getCanEnableHA(role);
    // The flag is appended as literal text; for a namenode with no HA partner, the URL ends in
    // haWizard/index?canEnableHA=true.
    String url = CmfPath.to(CmfPath.Type.PREFIX, role) + "haWizard/" + "index" +
      "?" + CAN_ENABLE_HA + "=" + canEnableHA;
    redirect.setReturnToThisPage(true);
    return JamonModelAndView.of(redirect.makeRenderer(url));
  }

  private NameNodeRoleHandler getNNRoleHandler(DbRole role) {
    // The cast assumes the role belongs to an HDFS service; a handler of any other type would
    // raise ClassCastException here.
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)getServiceHandler(role.getService());
    return hdfsSH.getNameNodeRoleHandler();
  }

  /**
   * HA can be enabled only if this namenode does not already have an HA partner.
   */
  private boolean getCanEnableHA(DbRole role) {
    // A null partner means the wizard offers to enable HA. If a partner exists, the flag is false
    // and the wizard runs in disable mode.
    return getNNRoleHandler(role).getHAPartner(role) == null;
  }

  private boolean isQJEnabled(DbRole role) {
    DbService service = role.getService();
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)getServiceHandler(service);
    // Quorum journal status is asked of the role's service, not the role, so every namenode in the
    // service gets the same answer.
    return hdfsSH.isQuorumJournalEnabled(service);
  }

  /**
   * Renders the HA wizard page.
   *
   * @param serviceId for example, 5
   * @param roleId for example, 9
   * @param canEnableHA whether the wizard enables HA rather than disabling it
   */
  @RequestMapping(URL_PREFIX + "index")
  public ModelAndView wizardPage(
      @PathVariable long serviceId,
      @PathVariable long roleId,
      @RequestParam(value = CAN_ENABLE_HA, required = true) Boolean canEnableHA,
      @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The service is validated before its handler is fetched, so the cast on the next line only
      // runs on a validated service.
      DbService service = validateService(cmfEM, serviceId);
      HdfsServiceHandler hdfsSH = (HdfsServiceHandler)getServiceHandler(service);
      DbRole role = cmfEM.findRole(roleId);
      // The nameservice of the chosen namenode limits which namenodes are listed below.
      String nameserviceName = getNNRoleHandler(role).getNameservice(role);

      // With no returnUrl given, the wizard returns to the service status page.
      if (returnUrl == null) {
        returnUrl = CmfPath.to(CmfPath.Type.STATUS, service);
      }

      // Namenodes are limited to this nameservice, while journal nodes on the next line are
      // gathered across the whole service.
      Set<DbRole> namenodes = HaFedWizardUtils.getNameNodes(cmfEM, (HdfsServiceHandler)getServiceHandler(service),
              service, nameserviceName);
      Set<DbRole> journalnodes = hdfsSH.getJournalNodes(service);
      boolean isQJEnabled = isQJEnabled(role);
      List<String> hueServiceNames = HaFedWizardUtils.getHueServicesForReconfiguration(cmfEM,
              getServiceHandlerRegistry(), hdfsSH, service);
      // When the list is empty the value is null rather than an empty string. Otherwise names are
      // comma-joined, so the two names a and b become "a, b".
      String hueServiceNameList = hueServiceNames.isEmpty() ? null : Joiner.on(", ").join(hueServiceNames);

      // Collects services of type HIVE in the same cluster, whose display names are shown on the
      // wizard page.
      List<DbService> hiveServices = cmfEM.findServicesInClusterByType(service.getCluster(),
              "HIVE");
      List<String> hiveServiceNames = Lists.newArrayList();
      for (DbService hiveService : hiveServices) {
        hiveServiceNames.add(hiveService.getDisplayName());
      }
      // Same null-when-empty rule as the list above.
      String hiveServiceNameList = hiveServiceNames.isEmpty() ? null : Joiner.on(", ").join(hiveServiceNames);

      HAWizard page = new HAWizard();
      // The flags and node sets computed here are passed straight into the wizard renderer.
      return JamonModelAndView.of(page.makeRenderer(serviceId, roleId, returnUrl, canEnableHA, isQJEnabled,
              nameserviceName, namenodes, journalnodes, hueServiceNameList, hiveServiceNameList));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the host/role assignment table. With enableHA true the columns are STANDBY_NAMENODE,
   * plus JOURNALNODE when enableQJ is also true. With enableHA false only SECONDARY_NAMENODE is
   * shown, whatever enableQJ says.
   */
  @RequestMapping(URL_PREFIX + "list")
  public ModelAndView getAssignments(
      @PathVariable long serviceId,
      @PathVariable long roleId,
      @RequestParam(value = "enableHA", required = true) Boolean enableHA,
      @RequestParam(value = "enableQJ", required = true) Boolean enableQJ)
      throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      // Settings of the logged-in user are loaded once and passed to the table renderer.
      Map<String, String> userSettings = new DbUserSettingDao(cmfEM, user).getAll();
      DbService service = validateService(cmfEM, serviceId);
      // The validated role is used only to resolve the nameservice shown with the table.
      DbRole ann = validateRole(cmfEM, roleId);

      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      // The host set of this map also decides which hosts get health and state lookups below.
      Map<DbHost, List<DbRole>> rolesByHost = HAWizardPageModel.getHostRoleAssignments(cmfEM, shr, service);
      Instant instant = new Instant();
      boolean currentMode = true;
      // Health is taken at the current instant, with current mode set to true.
      HostHealthAndState hostHealthAndState = getHostHealthAndState(rolesByHost.keySet(), instant, currentMode);

      HostRoleAssignmentTable fragment = new HostRoleAssignmentTable();
      List<HostRoleAssignmentTableColumn> assignmentCols = Lists.newArrayList();
      if (enableHA) {
        assignmentCols.add(HostRoleAssignmentTableColumn.STANDBY_NAMENODE);
      } else {
        assignmentCols.add(HostRoleAssignmentTableColumn.SECONDARY_NAMENODE);
      }
      // Journal node placement is offered only when HA is being enabled with quorum journal.
      if (enableHA && enableQJ) {
        assignmentCols.add(HostRoleAssignmentTableColumn.JOURNALNODE);
      }

      String nameservice = HaFedWizardUtils.getNameservice(shr, ann);

      return JamonModelAndView.of(fragment.makeRenderer(shr, rolesByHost, hostHealthAndState, userSettings,
              nameservice, assignmentCols, enableHA));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Previews the configuration changes for enabling HA, without persisting anything. Placement
   * problems are checked first, and all found messages are shown together as an alert list instead
   * of the change table.
   */
  @RequestMapping(value = URL_PREFIX + "configs_enable", method = RequestMethod.POST)
  public ModelAndView reviewEnable(@PathVariable long serviceId,
                                   @PathVariable long roleId,
                                   @RequestParam(value = "hostIdForSBN", required = true) String hostIdForSBN,
                                   @RequestParam(value = "hostIdsForJNs", required = false, defaultValue = "")
                                     Set<String> hostIdsForJNs,
                                   @RequestParam(value = "enableQJ", required = true) boolean enableQJ) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      HdfsServiceHandler hdfsSH = (HdfsServiceHandler) getServiceHandler(service);
      DbRole namenode = service.getRoleWithId(roleId);
      List<String> messages = Lists.newArrayList();
      // The journal node total is the hosts requested now plus the service's existing journal
      // nodes. Two requested hosts and one existing node give 3, which passes both journal checks
      // below.
      int numJNs = hostIdsForJNs.size() + hdfsSH.getJournalNodes(service).size();

      // The standby namenode may not go on the host of the current namenode.
      if (hostIdForSBN.equals(namenode.getHost().getHostId())) {
        messages.add(I18n.t("message.haNsWizard.doNotColocateNns", hostIdForSBN));
      }
      // With quorum journal on, an even total such as 2 or 4 is rejected.
      if (enableQJ && (numJNs % 2 == 0)) {
        messages.add(I18n.t("message.haWizard.oddNumberJournal"));
      }
      // With quorum journal on, fewer than 3 is also rejected, so a total of 2 collects both this
      // message and the odd-number one.
      if (enableQJ && (numJNs < 3)) {
        messages.add(I18n.t("message.haWizard.lessThanThree"));
      }
      // Messages are gathered before returning so the user sees every problem at once.
      if (!messages.isEmpty()) {
        String title = I18n.t("label.alert");
        return JamonModelAndView.of(new AlertList().makeRenderer(title, messages));
      }

      AutoConfigComparator cmp = getAutoConfigComparator();

      // The same auto-config computation runs again in enable, so this preview shows what that
      // endpoint will start from.
      AutoConfigCollection acc = HaFedWizardUtils.getAutoConfigsForEnableHA(cmfEM, hdfsSH, namenode, hostIdForSBN,
              enableQJ, hostIdsForJNs, cmp);

      AcceptChangesTable fragment = new AcceptChangesTable();
      // Group tips are turned off for the change table in this dialog.
      fragment.setShowGroupTip(false);
      ModelAndView mv = JamonModelAndView.of(fragment.makeRenderer(acc, new ConfigWidgetManager(cmfEM),
              Collections.<String> emptySet()));

      return mv;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Previews the changes for disabling HA. The namenode that stays is chosen by the roleIdForANN
   * request parameter, and the secondary namenode host is chosen by hostIdForSNN.
   */
  @RequestMapping(value = URL_PREFIX + "configs_disable", method = RequestMethod.POST)
  public ModelAndView reviewDisable(@PathVariable long serviceId,
                                    @RequestParam(value = "roleIdForANN", required = true) long roleIdForANN,
                                    @RequestParam(value = "hostIdForSNN", required = true) String hostIdForSNN) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      DbRole namenode = service.getRoleWithId(roleIdForANN);

      // The secondary namenode may not share the host of the namenode that stays; this single rule
      // is reported with a one-message alert.
      if (hostIdForSNN.equals(namenode.getHost().getHostId())) {
        String title = I18n.t("label.alert");
        return JamonModelAndView.of(new Alert().makeRenderer(title,
            I18n.t("message.haNsWizard.doNotColocateNnSnn", hostIdForSNN)));
      }

      AutoConfigComparator cmp = getAutoConfigComparator();
      // Computes the disable-HA configuration changes for the chosen namenode and secondary host.
      AutoConfigCollection acc = HaFedWizardUtils
              .getAutoConfigsForDisableHA(cmfEM, (HdfsServiceHandler)getServiceHandler(service), namenode, hostIdForSNN,
                      cmp);

      AcceptChangesTable fragment = new AcceptChangesTable();
      fragment.setShowGroupTip(false);
      ModelAndView mv = JamonModelAndView.of(fragment.makeRenderer(acc, new ConfigWidgetManager(cmfEM),
              Collections.<String> emptySet()));
      return mv;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Runs the EnableHA command.
   * Also takes customized values of auto configs, if available, and updates the auto configs that are recalculated.
   * Verifies that the updated auto configs are consistent, otherwise returns error to webpage.
   *
   * @param serviceId ID of the HDFS service
   * @param roleId ID of the HA pair namenode ID
   * @param request request to check for customized values
   */
  @RequestMapping(value = URL_PREFIX + "enable", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse enable(@PathVariable long serviceId,
                             @PathVariable long roleId,
                             @RequestParam(value = "hostIdForSBN", required = true) String hostIdForSBN,
                             @RequestParam(value = "hostIdsForJNs", required = true) Set<String> hostIdsForJNs,
                             @RequestParam(value = "enableQJ", required = true) boolean enableQJ,
                             @RequestParam(value = "startDependentServices", required = false, defaultValue = "false")
                             Boolean startDependentServices,
                             @RequestParam(value = "redeployClientConfig", required = false, defaultValue = "false")
                             Boolean redeployClientConfig,
                             WebRequest request) {

    // A writable transaction is needed here because a command is created and committed.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();

      DbService service = validateService(cmfEM, serviceId);
      DbRole namenode = service.getRoleWithId(roleId);
      HdfsServiceHandler hdfsSH = (HdfsServiceHandler) getServiceHandler(service);

      AutoConfigComparator cmp = getAutoConfigComparator();

      // Auto configs are recomputed from current state rather than taken from the preview, and the
      // user's edits are applied on top of them.
      AutoConfigCollection acc = HaFedWizardUtils.getAutoConfigsForEnableHA(cmfEM, hdfsSH, namenode, hostIdForSBN,
              enableQJ, hostIdsForJNs, cmp);

      // With no request, customization and validation are skipped and the computed values go
      // straight into the arguments.
      if (request != null) {
        // These wizard control parameters are left out so they are not read as configuration
        // overrides; any new control parameter must be added here.
        List<String> excludedRequestParamNames = Lists.newArrayList(
                new String[] { "hostIdForSBN", "hostIdForANN", "hostIdsForJNs", "enableQJ", "startDependentServices",
                  "redeployClientConfig" });
        acc.updateWithCustomizedValues(request.getParameterMap(), excludedRequestParamNames);

        // Validation runs on the customized values. Errors are joined with <br/> for HTML display,
        // and the transaction is rolled back so nothing persists.
        List<String> errors = HaFedWizardUtils.validateAutoConfigs(getServiceHandlerRegistry(), hdfsSH, acc);
        if(!errors.isEmpty()) {
          cmfEM.rollback();
          return new JsonResponse(Joiner.on("<br/>").join(errors));
        }
      }

      // Arguments are built from the customized collection, so user edits reach the command.
      HaFedCommandArguments arguments = HaFedWizardUtils.prepareEnableHaArguments(cmfEM, hdfsSH, namenode, hostIdForSBN,
              enableQJ, hostIdsForJNs, acc, startDependentServices, redeployClientConfig);

      // The command name must stay EnableHA, because enableRetry accepts only commands with
      // exactly that name.
      DbCommand command = HaFedWizardUtils.executeServiceCommand(cmfEM, opsManager,  service, "EnableHA", arguments);

      cmfEM.commit();
      // The client gets OK plus the new command id, which it can use to follow the command or to
      // call retry later.
      return new JsonResponse("OK", command.getId());
    } catch (RuntimeException ex) {
      // Runtime failures are rolled back and returned as a JSON error response rather than thrown.
      cmfEM.rollback();
      return new JsonResponse(ex);
    } finally {
      cmfEM.close();
    }
  }


  /**
   * Mirror of enable for DisableHA. It has no path roleId and takes the namenode to keep from
   * roleIdForANN; disableQuorumJournal is passed through to the argument builder.
   */
  @RequestMapping(value = URL_PREFIX + "disable", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse disable(@PathVariable long serviceId,
                              @RequestParam(value = "roleIdForANN", required = true) long roleIdForANN,
                              @RequestParam(value = "hostIdForSNN", required = true) String hostIdForSNN,
                              @RequestParam(value = "startDependentServices", required = false, defaultValue = "false")
                              Boolean startDependentServices,
                              @RequestParam(value = "redeployClientConfig", required = false, defaultValue = "false")
                              Boolean redeployClientConfig,
                              @RequestParam(value = "disableQuorumJournal", required = false, defaultValue = "false")
                              Boolean disableQuorumJournal,
                              WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();

      DbService service = validateService(cmfEM, serviceId);
      DbRole namenode = service.getRoleWithId(roleIdForANN);
      HdfsServiceHandler hdfsSH =  (HdfsServiceHandler) getServiceHandler(service);

      AutoConfigComparator cmp = getAutoConfigComparator();

      AutoConfigCollection acc = HaFedWizardUtils.getAutoConfigsForDisableHA(cmfEM, hdfsSH, namenode, hostIdForSNN,
              cmp);

      if (request != null) {
        // Every control parameter of this endpoint is excluded from configuration overrides,
        // including disableQuorumJournal.
        List<String> excludedRequestParamNames = Lists.newArrayList(new String[] { "roleIdForANN", "hostIdForSNN",
                    "startDependentServices", "redeployClientConfig", "disableQuorumJournal"});
        acc.updateWithCustomizedValues(request.getParameterMap(), excludedRequestParamNames);

        // Same rule as in enable: validation errors cause a rollback and are joined with <br/>.
        List<String> errors = HaFedWizardUtils.validateAutoConfigs(getServiceHandlerRegistry(), hdfsSH, acc);
        if(!errors.isEmpty()) {
          cmfEM.rollback();
          return new JsonResponse(Joiner.on("<br/>").join(errors));
        }
      }

      // The disable command takes QuorumJournalArguments, unlike the HaFedCommandArguments used
      // for enable.
      QuorumJournalArguments arguments = HaFedWizardUtils.prepareDisableHaArguments(cmfEM, hdfsSH, namenode, hostIdForSNN, acc,
              startDependentServices, redeployClientConfig, disableQuorumJournal);
      DbCommand command = HaFedWizardUtils.executeServiceCommand(cmfEM, opsManager,  service, "DisableHA", arguments);

      cmfEM.commit();
      return new JsonResponse("OK", command.getId());
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Retries a failed enable HA command by running a new one with the same arguments.
   *
   * @param commandId the command id which failed
   */
  @RequestMapping(value = URL_PREFIX+"retry", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse enableRetry(@RequestParam(value = "commandId",
      required = true) long commandId) {
    // Checks run in order: the command exists, its name is EnableHA, and it has stored arguments.
    // Each failure throws MessageException before any new command is created.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      String commandName = "EnableHA";
      DbCommand command = cmfEM.findCommand(commandId);
      if (null == command) {
        throw new MessageException(String.format("Invalid command id: %d",
            commandId));
      }
      if (!commandName.equals(command.getName())) {
        throw new MessageException(String.format("Command %d is not a Enable HA command",
            commandId));
      }

      // A command with null arguments has nothing to replay.
      if (command.getArguments() == null) {
        // Older commands may have no stored arguments, so they cannot be retried.
        throw new MessageException("Not supported for outdated commands, try starting a new command.");
      }

      DbService service = command.getService();
      // Stored arguments are reused without change; the cast relies on EnableHA commands having
      // stored HaFedCommandArguments.
      DbCommand newCommand = HaFedWizardUtils.executeServiceCommand(
              cmfEM, opsManager, service, commandName,
              (HaFedCommandArguments) CommandUtils.getCmdArguments(command));
      cmfEM.commit();
      return new JsonResponse("OK", newCommand.getId());
    } catch (RuntimeException e) {
      // Unlike enable, a failure here is rolled back and rethrown instead of being wrapped in a
      // JSON response.
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Displays a confirmation dialog box to the user before starting
   * the EnableAutoFailover command.
   * @param serviceId hdfs service Id
   * @param nameserviceName hdfs namespace name
   * @return Jamon dialog for displaying the confirmation to the user
   */
  @RequestMapping(value = SERVICE_URL_PREFIX+"enableAutoFailover", method = RequestMethod.GET)
  public ModelAndView enableAutoFailoverConfirmation(
      @PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true)
      String nameserviceName) {
    // GET shows the confirmation dialog, and POST on the same path starts the command; the boolean
    // picks enable wording.
    return autoFailoverConfirmation(serviceId, nameserviceName, true);
  }

  /**
   * Displays a confirmation dialog box to the user before starting
   * the DisableAutoFailover command.
   * @param serviceId hdfs service Id
   * @param nameserviceName hdfs namespace name
   * @return Jamon dialog for displaying the confirmation to the user
   */
  @RequestMapping(value = SERVICE_URL_PREFIX + "disableAutoFailover",
      method = RequestMethod.GET)
  public ModelAndView disableAutoFailoverConfirmation(
      @PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true)
      String nameserviceName) {
    // Same shared helper as above, with false selecting disable wording.
    return autoFailoverConfirmation(serviceId, nameserviceName, false);
  }

  private ModelAndView autoFailoverConfirmation(long serviceId,
      String nameserviceName, boolean enableAutoFailover) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The confirmation only reads and validates the service, so a read-only transaction is
      // enough.
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      AutoFailoverConfirmation page = new AutoFailoverConfirmation();
      return JamonModelAndView.of(page.makeRenderer(service, nameserviceName,
          enableAutoFailover));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Runs the EnableAutoFailover command for the namespace.
   *
   * @param serviceId hdfs service Id
   * @param nameserviceName hdfs namespace name
   * @return Jamon dialog with the command detail returned
   */
  @RequestMapping(value = SERVICE_URL_PREFIX+"enableAutoFailover",
      method = RequestMethod.POST)
  public ModelAndView enableAutoFailover(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true)
      String nameserviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The IllegalStateException catch must come before the RuntimeException catch: Java rejects
      // a subclass catch placed after its superclass.
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      HdfsServiceHandler hdfsSH = (HdfsServiceHandler) getServiceHandler(service);
      // Arguments for the named nameservice are prepared before the command is started; an
      // IllegalStateException from this step or from starting the command ends up as an alert.
      HaFedCommandArguments arguments =
          HaFedWizardUtils.prepareEnableAutoFailoverArguemnts(cmfEM,
              hdfsSH, service, nameserviceName);
      DbCommand command = HaFedWizardUtils.executeServiceCommand(
          cmfEM, opsManager, service,
          "EnableAutoFailover",
          arguments);
      cmfEM.commit();
      // The details dialog is built after commit but before the finally block closes the manager,
      // so it still has a usable manager.
      return getCommandDetailsDialog(cmfEM, command);
    } catch (IllegalStateException e) {
      cmfEM.rollback();
      String title = I18n.t("label.alert");
      // An IllegalStateException is rolled back and shown as an alert with its message; any other
      // runtime failure is rethrown after rollback.
      return JamonModelAndView.of(new Alert().makeRenderer(title, e.getMessage()));
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Runs the DisableAutoFailover command for the namespace.
   *
   * @param serviceId hdfs service Id
   * @param nameserviceName hdfs namespace name
   * @return Jamon dialog with the command detail returned
   */
  @RequestMapping(SERVICE_URL_PREFIX + "disableAutoFailover")
  public ModelAndView disableAutoFailover(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true)
      String nameserviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      HdfsServiceHandler hdfsSH = (HdfsServiceHandler) getServiceHandler(service);
      // This handler has no alert branch, so any runtime failure while preparing or starting the
      // command is rolled back and rethrown.
      HaFedCommandArguments arguments =
          HaFedWizardUtils.prepareDisableAutoFailoverArguemnts(cmfEM, hdfsSH,
              service, nameserviceName);
      DbCommand command = HaFedWizardUtils.executeServiceCommand(
          cmfEM, opsManager, service,
          "DisableAutoFailover",
          arguments);
      cmfEM.commit();
      return getCommandDetailsDialog(cmfEM, command);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Runs a command to validate the shared edits directory for
   * all namenodes within a nameservice.
   *
   * @param serviceId hdfs service Id
   * @param nameserviceName hdfs namespace name
   * @return Jamon dialog with the command detail returned
   */
  @RequestMapping(SERVICE_URL_PREFIX + "validateSharedEdits")
  public ModelAndView validateSharedEdits(@PathVariable long serviceId,
      @RequestParam(value = "nameserviceName", required = true)
      String nameserviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbService service = validateService(cmfEM, serviceId);
      HdfsServiceHandler hdfsSH = (HdfsServiceHandler) getServiceHandler(service);
      // Every namenode of the named nameservice becomes a target of the validation command.
      Set<DbRole> namenodes = hdfsSH.getNameNodes(service, nameserviceName);
      HaFedCommandArguments args = new HaFedCommandArguments();
      args.targetRoles = namenodes;
      // The command is started through opsManager directly, with only targetRoles set on the
      // arguments.
      DbCommand command = opsManager.executeServiceCmd(cmfEM,
          service,
          "NameNodesValidateSharedEditsDir", args);
      cmfEM.commit();
      // As in the auto-failover handlers, the details dialog is built after commit and before the
      // manager is closed.
      return getCommandDetailsDialog(cmfEM, command);
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
    cmfEM.close();
    }
  }
}
