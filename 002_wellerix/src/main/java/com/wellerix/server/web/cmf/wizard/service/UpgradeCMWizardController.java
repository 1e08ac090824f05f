package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.components.CmUpgradeHelper;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the upgrade CM wizard.
 */
@Controller
@RequestMapping("upgrade-wizard/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class UpgradeCMWizardController
    extends BaseCmonController {

  /**
   * One helper per controller instance, shared by all requests, so it must not hold per-request
   * data.
   */
  private AddWizardStateHelper stateHelper;
  @Autowired
  private  CmUpgradeHelper cmUpgradeHelper;
  /**
   * Construct the controller and its dependencies.
   */
  public UpgradeCMWizardController() {
    stateHelper = new AddWizardStateHelper();
  }


  /**
   * Fixed key, so each HTTP session holds at most one upgrade wizard state, and opening the wizard
   * in two tabs shares it.
   */
  private static String makeWizardStateKey() {
    return "upgradeCMWizard";
  }

  /**
   * Creates the state lazily on first access. If the attribute already holds something that is not
   * an AddServiceWizardState, checkArgument throws IllegalArgumentException.
   */
  private AddWizardState getWizardState(HttpSession session) {
    String sessionKey = makeWizardStateKey();
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new AddServiceWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof AddServiceWizardState);
    return (AddServiceWizardState) obj;
  }

  private void deleteWizardState(HttpSession session) {
    String sessionKey = makeWizardStateKey();
    session.removeAttribute(sessionKey);
  }

  /**
   * Render the wizard page.
   *
   * @param session            this session
   * @param licenseMode        if set, the MGMT review steps are skipped
   * @param returnUrl          used in the exit links
   * @return the model and view
   */
  @RequestMapping(value = "services-wizard", method = RequestMethod.GET)
  public ModelAndView renderWizardPage(HttpSession session,
                                      @RequestParam(value = "licenseMode", required = false) boolean licenseMode,
                                       @RequestParam(value = "returnUrl", required = false) String returnUrl) {
    // Read-only transaction that is rolled back; building the options only reads the model.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      if (returnUrl == null) {
        returnUrl = CmfPath.getUpgradeCMLink();
      }
      Multimap<DbService, String> servicesToNeededRoleTypes = getServicesToNeededRoleTypes(cmfEM);
      List<DbService> mgmtServices = cmfEM.findServicesByType("MGMT");
      boolean hasMgmtService = !mgmtServices.isEmpty();
      ServiceDataProvider serviceDataProvider = getServiceDataProvider();
      ServiceHandlerRegistry serviceHandlerRegistry = getServiceHandlerRegistry();


      // The MGMT review steps appear only when a MGMT service already exists and licenseMode is
      // off; otherwise the options add MGMT as a new service instead.
      boolean requiresMgmtReview = hasMgmtService && !licenseMode;

      UpgradeCMWizardOptions wizardOptions =
          new UpgradeCMWizardOptions(cmfEM, serviceDataProvider, serviceHandlerRegistry, hasMgmtService, servicesToNeededRoleTypes,
                  requiresMgmtReview,scmParamTrackerStore);
      UpgradeCMWizard page = new UpgradeCMWizard();

      // The renderer is lazy, but the options are built inside the transaction here, before close.
      return JamonModelAndView.of(page.makeRenderer(returnUrl, wizardOptions));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Generate cluster-wide credentials. Failures are ignored.
   *
   * @return the json response
   */
  @RequestMapping(value = "generateCredentials", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<String> generateCredentials() {
    // Any RuntimeException is rolled back and swallowed, so this endpoint always answers "OK",
    // even when the command failed.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // The GenerateCredentials command runs only if some credentials already exist; with none,
      // the commit has nothing to write.
      if (!cmfEM.findAllCredentials().isEmpty()) {
        ServiceHandlerRegistry serviceHandlerRegistry = getServiceHandlerRegistry();
        serviceHandlerRegistry.executeGlobalCommand("GenerateCredentials", BasicCmdArgs.of());
      }

      cmfEM.commit();
    } catch (RuntimeException ex) {
      cmfEM.rollback();
    } finally {
      cmfEM.close();
    }
    return new JsonResponse<>("OK", null);
  }

  /**
   * Gets the database data associated with the existing roles to test the connection.
   *
   * @param session this session
   * @return a response describing the database connections
   */
  @RequestMapping(value = "checkDbTestConn", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<WizardTestDatabaseData> getDbSetupDataForExistingRoles(
      HttpSession session) {
    // Errors are returned in the JSON body instead of being thrown, so the client can show them.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      WizardTestDatabaseData data = cmUpgradeHelper.getTestDatabaseDataForExistingRoles(cmfEM);
      return new JsonResponse<>("OK", data);
    } catch (RuntimeException ex) {
      return new JsonResponse<>(ex);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Update the database credentials the user supplied in the wizard for the test database connections.
   *  @param session    this session
   * @param request    the request
   */
  @RequestMapping(value = "checkDbTestConn", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<Void> updateDbSetupData(
      HttpSession session, WebRequest request) {
    // Stores the raw request parameters whole, replacing any earlier database setup map in the
    // session state.
    AddWizardState state = getWizardState(session);
    state.setDatabaseSetupMap(request.getParameterMap());
    return new JsonResponse<>("OK");
  }

  /**
   * Render the review step.
   *
   * @param session   this session
   * @param request   the request
   * @return the model and view
   */
  @RequestMapping("review")
  public ModelAndView renderReviewStep(HttpSession session, WebRequest request) {
    return handleReview(session, request, false);
  }

  /**
   * Handle the update to an adjustment in the review step.
   *
   * @param session   this session
   * @param request   the request
   * @return the model and view
   */
  @RequestMapping(value="update", method = RequestMethod.POST)
  public ModelAndView updateReviewStep(HttpSession session, WebRequest request) {
    return handleReview(session, request, true);
  }

  /**
   * Handle the review step.
   *
   * @param session   this session
   * @param request   the request
   * @param isUpdate  whether this is adjusting an item in the review step
   * @return the model and view
   */
  private ModelAndView handleReview(HttpSession session, WebRequest request, boolean isUpdate) {
    // The parameter map is saved into the session before the transaction starts, so it persists
    // even if the review fails.
    AddWizardState state = getWizardState(session);
    state.setParameterMap(request.getParameterMap());
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      try {
        cmfEM.begin();
        AccsAndValidations accv = buildAccs(cmfEM, state, isUpdate);
        ModelAndView mv = stateHelper.renderReviewStepAndSave(cmfEM,
                                                              state,
                                                              accv,
                                                              opsManager,
                                                              getServiceHandlerRegistry());
        // While the review still needs user input, the changes made by renderReviewStepAndSave are
        // rolled back; they are committed only when nothing is left to review.
        if (accv.isReviewNeeded()) {
          cmfEM.rollback();
        } else {
          // If there are no errors, go ahead and commit.
          cmfEM.commit();
        }
        return mv;
      } catch (RuntimeException ex) {
        cmfEM.rollback();
        throw ex;
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Build the accs and validations for the MGMT review configs.
   *
   * @param cmfEM      the transactional entity manager
   * @param state      the wizard state
   * @param isUpdate   whether this is adjusting an item in the review step
   * @return the accs and validations
   */
  private AccsAndValidations buildAccs(CmfEntityManager cmfEM, AddWizardState state, boolean isUpdate) {
    // isUpdate is passed through to buildAccs and distinguishes an adjustment of a review item
    // from the first review.
    AutoConfigComparator cmp = getAutoConfigComparator();
    return stateHelper.buildAccs(cmfEM, cmUpgradeHelper.getMgmtReviewConfigs(cmfEM), cmp, isUpdate);
  }
}
