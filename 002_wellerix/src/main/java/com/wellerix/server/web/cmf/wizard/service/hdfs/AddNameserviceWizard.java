package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.cmf.hdfs.NameserviceCreateInfo;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizard;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Wizard for adding a new HDFS nameservice. This object stores no state, and
 * so can be shared.
 */
public class AddNameserviceWizard implements GenericAddRoleWizard {

  private final ServiceHandlerRegistry shr;
  private final OperationsManager opsManager;
  private final AutoConfigComparator cmp;

  public AddNameserviceWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager,
      AutoConfigComparator cmp) {
    this.shr = shr;
    this.opsManager = opsManager;
    this.cmp = cmp;
  }

  /**
   * WizardState object for the AddNameserviceWizard
   */
  public static final class AddNameserviceWizardState extends AddWizardState {

    /**
     * Kept final and mutated in place, so the nsci captured by callers stays the live object for
     * the whole wizard session.
     */
    private final NameserviceCreateInfo nsci = new NameserviceCreateInfo();
    private boolean startDepServices;
    private boolean redeployClientConfig;

    NameserviceCreateInfo getNameserviceCreateInfo() {
      return nsci;
    }

    void setNameserviceCreateInfo(NameserviceCreateInfo nsci) {
      // Fields are copied one by one into the existing instance, so references already handed out
      // by getNameserviceCreateInfo keep seeing the new values.
      this.nsci.setAnnHostId(nsci.getAnnHostId());
      this.nsci.setEnableHA(nsci.isEnableHA());
      this.nsci.setMountPoints(nsci.getMountPoints());
      this.nsci.setName(nsci.getName());
      this.nsci.setSbnHostId(nsci.getSbnHostId());
      this.nsci.setSnnHostId(nsci.getSnnHostId());
    }

    public void setAssignments(CmfEntityManager cmfEM,
                               List<String> assignments) {
      super.setAssignments(assignments);
      Set<String> hostsForNN =
          getAssignedHostIdsByServiceRoleType(cmfEM,
              "HDFS",
              HdfsServiceHandler.RoleNames.NAMENODE.name());
      Set<String> hostsForSNN =
          getAssignedHostIdsByServiceRoleType(cmfEM,
              "HDFS",
              HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());

      // Both checks hold only when the assignments name exactly one NameNode host and one
      // SecondaryNameNode host; zero or several hosts throw IllegalArgumentException before the
      // create info is touched.
      Preconditions.checkArgument(hostsForNN.size() == 1);
      Preconditions.checkArgument(hostsForSNN.size() == 1);

      nsci.setAnnHostId(Iterables.getOnlyElement(hostsForNN));
      nsci.setSnnHostId(Iterables.getOnlyElement(hostsForSNN));
    }

    /**
     * Update wizard state information based on the incoming request.  In
     * particular, update post-Review-screen flags data.
     *
     * @param request HTTP request that contains the new information
     */
    void updateReviewRequest(WebRequest request) {
      setParameterMap(request.getParameterMap());
      // A missing parameter gives false, so an unchecked box turns the option off.
      this.startDepServices =
          BooleanUtils.toBoolean(request.getParameter("startDependentServices"));
      this.redeployClientConfig =
          BooleanUtils.toBoolean(request.getParameter("redeployClientConfig"));
    }
  }

  /**
   * Initialize and get the {@link AddNameserviceWizardState} for the
   * current service stored in session state.
   *
   * @param session Session state for the current request.
   * @param service DbService for this wizard
   * @return {@link AddNameserviceWizardState} object.
   */
  private AddNameserviceWizardState getWizardState(HttpSession session,
                                                   DbService service) {
    String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);

    // First visit for this service creates the state and stores it under the per-service key;
    // later calls return the same object.
    if (obj == null) {
      obj = new AddNameserviceWizardState();
      session.setAttribute(sessionKey, obj);
    }
    // Throws if another object sits under this key instead of the wizard state.
    Preconditions.checkArgument(obj instanceof AddNameserviceWizardState);
    return (AddNameserviceWizardState) obj;
  }

  /**
   * Get the HdfsServiceHandler object for the given service.
   *
   * @param service DbService for this wizard
   * @return HdfsServiceHandler object.
   */
  private HdfsServiceHandler getHdfsServiceHandler(DbService service) {
    return (HdfsServiceHandler) shr.get(service);
  }

  private List<NameserviceInfo> getExistingNameservices(DbService service) {
    HdfsServiceHandler hdfsHandler = getHdfsServiceHandler(service);
    return hdfsHandler.getNameserviceInfos(service);
  }

  /**
   * Render the first page of the wizard.
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @param request HTTP request that contains the new information
   * @return ModelAndView object for the first page of the wizard
   */
  @Override
  public ModelAndView renderWizardPage(
      HttpSession session,
      CmfEntityManager cmfEM,
      DbService service,
      WebRequest request) {
    // Opening the first page drops any earlier state, so the wizard always starts fresh.
    cleanUp(session, service);
    String returnUrl = CmfPath.to(CmfPath.Type.DETAILS, service);
    HdfsServiceHandler hdfsSH = getHdfsServiceHandler(service);

    AddNameserviceWizardPage page = new AddNameserviceWizardPage();

    String suggestedNameservice =
        HaFedWizardUtils.generateNameservice(hdfsSH, service);

    HAWizardOptions jsOptions = new HAWizardOptions();

    return JamonModelAndView.of(page.makeRenderer(service, returnUrl, jsOptions,
        suggestedNameservice));
  }


  /**
   * Get a WizardRoleAssignmentData object that is used to render page
   * for assigning roles in the wizard.
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @param request HTTP request that contains the new information
   * @return WizardRoleAssignmentData for role assignment screen in wizard
   */
  @Override
  public WizardRoleAssignmentData getRoleAssignmentData(
      HttpSession session,
      CmfEntityManager cmfEM,
      DbService service,
      WebRequest request) {

    String nnRoleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
    Set<DbRole> nnRoles = service.getRolesWithType(nnRoleType);
    String snnRoleType = HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
    Set<DbRole> snnRoles = service.getRolesWithType(snnRoleType);

    // The NameNode and SecondaryNameNode hosts of the service are removed from the choices so the
    // new nameservice's roles land on other hosts.
    Set<DbHost> validHosts = service.getCluster().getHosts();
    for (DbRole nnRole : nnRoles) {
      validHosts.remove(nnRole.getHost());
    }
    for (DbRole snnRole : snnRoles) {
      validHosts.remove(snnRole.getHost());
    }

    Map<String, WizardRoleAssignmentData.RoleTypeLimits> limitsByRoleType = Maps.newLinkedHashMap();
    // Limits of (1, 1) ask for exactly one host per role type, matching the size checks in
    // setAssignments.
    limitsByRoleType.put(nnRoleType, new WizardRoleAssignmentData.RoleTypeLimits(1, 1));
    limitsByRoleType.put(snnRoleType, new WizardRoleAssignmentData.RoleTypeLimits(1, 1));
    return WizardRoleAssignmentData.of(cmfEM,
        shr,
        Lists.newArrayList(validHosts),
        service,
        limitsByRoleType);
  }

  /**
   * Update role assignment state object managed by wizard based on the
   * incoming request. Any errors discovered with role assignments
   * are returned
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @param request HTTP request that contains the new information
   * @return List of error Strings
   */
  @Override
  public List<String> updateRoleAssignmentsState(HttpSession session,
                                                 CmfEntityManager cmfEM,
                                                 DbService service,
                                                 WebRequest request) {
    AddNameserviceWizardState state = getWizardState(session, service);
    NameserviceCreateInfo nsci = state.getNameserviceCreateInfo();
    List<String> errors = Lists.newArrayList();

    String[] assignmentsArray = request.getParameterValues("assignment");
    String nameserviceJson = request.getParameter("nameserviceJson");

    if (assignmentsArray != null) {
      List<String> assignments = Arrays.asList(assignmentsArray);
      state.setAssignments(cmfEM, assignments);
      String otherRoleHostId = nsci.getSnnHostId();
      // A shared host for both roles is reported as an error rather than thrown, so the page can
      // show it; the host id is used if the host row is gone.
      if (otherRoleHostId.equals(nsci.getAnnHostId())) {
        DbHost host = cmfEM.findHostByHostId(otherRoleHostId);
        String colocationErrorMsg = I18n.t(
            "message.haNsWizard.doNotColocateNnSnn",
            (host != null) ? host.getDisplayName() : otherRoleHostId);
        errors.add(colocationErrorMsg);
      }
    } else if (nameserviceJson != null) {
      NameserviceCreateInfo newNsci =
          JsonUtil2.valueFromString(NameserviceCreateInfo.class,
              nameserviceJson);
      state.setNameserviceCreateInfo(newNsci);
    }
    // Validation against existing nameservices runs on every branch, including when neither
    // parameter is present, so a stale or empty create info still yields its errors.
    errors.addAll(nsci.validateAgainst(getExistingNameservices(service)));
    return errors;
  }

  /**
   * Return a data structure that is used by the wizard to render the
   * page for testing databases for the service.  Since there are no
   * databases for HDFS, throw an UnsupportedOperationException.
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @return nothing -- throws UnsupportedOperationException
   */
  @Override
  public WizardTestDatabaseData getTestDatabaseData(HttpSession session,
                                                    CmfEntityManager cmfEM,
                                                    DbService service) {
    throw new UnsupportedOperationException(
        "This wizard doesn't require database setup");
  }

  /**
   * Since there are no databases for HDFS, there cannot be any
   * database testing errors, so return empty list
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @param request HTTP request that contains the new information
   * @return Empty list
   */
  @Override
  public List<String> updateTestDatabaseState(HttpSession session,
                                              CmfEntityManager cmfEM,
                                              DbService service,
                                              WebRequest request) {
    return ImmutableList.of();
  }

  /**
   * Return empty configuration since none is needed for HDFS wizard
   */
  @Override
  public GenericConfigResponse getReviewConfigData(HttpSession session,
                                                   CmfEntityManager cmfEM,
                                                   DbService service,
                                                   WebRequest request) {
    // Don't need any config
    return GenericConfigResponse.builder().build();
  }

  /**
   * Render the review screen for the wizard
   */
  @Override
  public ModelAndView renderReviewStep(HttpSession session,
                                       CmfEntityManager cmfEM,
                                       DbService service,
                                       AccsAndValidations accv) {
    AddWizardStateHelper awsh = new AddWizardStateHelper();
    return awsh.renderReviewStepAndSkipSave(cmfEM,
        getWizardState(session, service), accv, opsManager, shr);
  }

  /**
   * Get the auto-configs for the incoming service based on the id's
   * that have been put in the wizard state object.
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @return an object that contains autoconfigs for the incoming service
   */
  @Override
  public AutoConfigCollection getAutoConfigs(HttpSession session,
                                             CmfEntityManager cmfEM,
                                             DbService service) {

    AddNameserviceWizardState state = getWizardState(session, service);
    HdfsServiceHandler hdfsSH = getHdfsServiceHandler(service);

    return HaFedWizardUtils.getAutoConfigsForAddNameservice(cmfEM,
        hdfsSH,
        service,
        state.getNameserviceCreateInfo(),
        cmp);
  }

  /**
   * Return the extra options to display at the end of the review screen
   *
   * @return List of ReviewOption objects
   */
  @Override
  public List<ReviewOption> getExtraReviewOptions() {
    ReviewOption startDepServices =
        new ReviewOption("startDependentServices",
            I18n.t("message.haNsWizard.startDependentServices"),
            true, null);
    ReviewOption redeployClientConfig =
        new ReviewOption("redeployClientConfig",
            I18n.t("message.haNsWizard.redeployClientConfig"),
            true, null);
    return ImmutableList.of(startDepServices,
        redeployClientConfig);
  }

  /**
   * Names of the review checkboxes, kept out of the auto-config overrides since they are wizard
   * flags rather than config values.
   */
  private List<String> getExcludedRequestParamNames() {
    List<String> res = Lists.newLinkedList();
    for (ReviewOption option : getExtraReviewOptions()) {
      res.add(option.name);
    }
    return res;
  }

  /**
   * Update the state object on the review screen,
   * Get the list of validation exceptions for the
   * incoming service and wizard state
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @param request HTTP request that contains the new information
   * @return An List of the String validation exceptions
   */
  @Override
  public List<String> updateReviewState(HttpSession session,
                                        CmfEntityManager cmfEM,
                                        DbService service,
                                        WebRequest request) {
    AddNameserviceWizardState state = getWizardState(session, service);
    HdfsServiceHandler hdfsSH = getHdfsServiceHandler(service);
    // Flags and the parameter map must be stored first: the auto-configs below read
    // state.getParameterMap().
    state.updateReviewRequest(request);

    AutoConfigCollection acc =
        HaFedWizardUtils.getAutoConfigsForAddNameservice(cmfEM,
            hdfsSH,
            service,
            state.getNameserviceCreateInfo(),
            cmp);

    // Request values replace the computed auto-configs before validation, so user edits are what
    // get checked.
    acc.updateWithCustomizedValues(state.getParameterMap(),
        getExcludedRequestParamNames());

    return HaFedWizardUtils.validateAutoConfigs(shr, hdfsSH, acc);
  }

  /**
   * Return true since this wizard runs a final command
   *
   * @return true
   */
  @Override
  public boolean hasFinalCommand() {
    return true;
  }

  /**
   * Run the final command for this wizard
   *
   * @param session Session state for the current request.
   * @param cmfEM   CmfEntityManager for database operations
   * @param service DbService for this wizard
   * @return DbCommand object for the running "AddNameservice" command
   */
  @Override
  public DbCommand runFinalCommand(
      HttpSession session,
      CmfEntityManager cmfEM,
      DbService service) {
    AddNameserviceWizardState state = getWizardState(session, service);
    HdfsServiceHandler hdfsSH = getHdfsServiceHandler(service);
    NameserviceCreateInfo nsci = state.getNameserviceCreateInfo();

    AutoConfigCollection acc =
        HaFedWizardUtils.getAutoConfigsForAddNameservice(cmfEM,
            hdfsSH,
            service,
            nsci,
            cmp);

    // The same override step as on the review screen, so the command runs with what was validated
    // there.
    acc.updateWithCustomizedValues(state.getParameterMap(),
        getExcludedRequestParamNames());

    HaFedCommandArguments arguments =
        HaFedWizardUtils.prepareAddNameserviceArguments(cmfEM,
            service,
            nsci,
            acc,
            state.startDepServices,
            state.redeployClientConfig);

    DbCommand command = HaFedWizardUtils.executeServiceCommand(cmfEM,
        opsManager,
        service,
        "AddNameservice",
        arguments);
    return command;
  }

  /**
   * One key per service id, e.g. service 42 uses "addNameserviceWizard:42", so wizards on
   * different services do not clash.
   */
  protected final String makeWizardStateKey(long serviceId) {
    return "addNameserviceWizard:" + serviceId;
  }

  /**
   * Clean any wizard variables that may have been stored in the session.
   * This is done to allow restarting the wizard in the middle if necessary.
   */
  @Override
  public void cleanUp(HttpSession session, DbService service) {
    String sessionKey = makeWizardStateKey(service.getId());

    session.removeAttribute(sessionKey);
  }

}
