/*
 * Serves the HTTP steps of the role and HA wizards for one service, under
 * services/{serviceId}/{wizardType}/. initialize builds every wizard once: enable-HA and
 * disable-HA wizards keyed by service type, plus single add-role, add-nameservice and
 * delete-nameservice wizards that all requests and sessions share. Each handler opens its own
 * CmfEntityManager, starts a transaction, checks the service id with validateService, picks a
 * wizard with getWizard and delegates to it, then closes the manager in finally. Only handleReview
 * and runCommand open transactions that can commit; the other handlers open read-only transactions
 * that are never committed.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigCollectionUtils;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.hdfs.AddNameserviceWizard;
import com.wellerix.server.web.cmf.wizard.service.hdfs.DeleteNameserviceWizard;
import com.wellerix.server.web.cmf.wizard.service.hdfs.DisableNNHAWizard;
import com.wellerix.server.web.cmf.wizard.service.hdfs.EnableNNHAWizard;
import com.wellerix.server.web.cmf.wizard.service.mapreduce.DisableJTHAWizard;
import com.wellerix.server.web.cmf.wizard.service.mapreduce.EnableJTHAWizard;
import com.wellerix.server.web.cmf.wizard.service.oozie.DisableOozieHAWizard;
import com.wellerix.server.web.cmf.wizard.service.oozie.EnableOozieHAWizard;
import com.wellerix.server.web.cmf.wizard.service.sentry.DisableSentryHAWizard;
import com.wellerix.server.web.cmf.wizard.service.sentry.EnableSentryHAWizard;
import com.wellerix.server.web.cmf.wizard.service.yarn.DisableRMHAWizard;
import com.wellerix.server.web.cmf.wizard.service.yarn.EnableRMHAWizard;
import com.wellerix.server.web.common.AlertList;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * <p>
 * Provides a HTTP interface for GenericAddRoleWizard.
 * </p>
 * <p>
 * Each wizard supporting a specific serviceType must be registered in
 * this controller.
 * </p>
 */
@Controller
@RequestMapping("/*")
public class GenericAddRoleWizardController extends WebController {

  /**
   * Spring binds the {wizardType} path segment to these constants by name, so the URL must use the
   * exact spelling, such as "enableHA". getWizard maps each constant to a wizard.
   */
  public static enum WizardType {
    enableHA, disableHA, addRole, addNameservice, deleteNameservice
  }

  /**
   * Both autowired fields are read only in initialize, where they are handed to AddRoleWizard, so
   * they must be injected before initialize runs.
   */
  @Autowired
  protected EmbeddedDbManager embeddedDb;
  @Autowired
  private GenericConfigHelper genericConfigHelper;

  private static final String URL_PREFIX = "services/{serviceId}/{wizardType}/";
  private static final Logger LOG = LoggerFactory.getLogger(
      GenericAddRoleWizardController.class);

  /**
   * Keyed by the string DbService.getServiceType() returns. Each map is filled in initialize with
   * YARN, OOZIE, MAPREDUCE, HDFS and SENTRY; any other type gets null here, and getWizard turns
   * that into an exception.
   */
  private final Map<String, GenericAddRoleWizard> enableHAWizardByServiceType = Maps.newHashMap();
  private final Map<String, GenericAddRoleWizard> disableHAWizardByServiceType = Maps.newHashMap();
  /**
   * One instance serves every service type and every user, so per-user wizard state arrives
   * through the HttpSession argument each call passes.
   */
  private GenericAddRoleWizard addRoleWizard;
  private AddNameserviceWizard addNameserviceWizard;
  private DeleteNameserviceWizard deleteNameserviceWizard;

  @Override
  public void initialize(EntityManagerFactory emf,
      ServiceDataProvider sdp, ClientProtocol cp) {
    // super.initialize runs first; the registry and the inherited fields used below are only read
    // after it.
    super.initialize(emf, sdp, cp);
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // A single comparator is shared by all wizards built here. getAutoConfigComparator makes a new
    // one on each call, so handleReview uses a different instance for display.
    AutoConfigComparator cmp = getAutoConfigComparator();

    // enableHAWizards
    this.enableHAWizardByServiceType.put("YARN", new EnableRMHAWizard(shr, opsManager, cmp));
    this.enableHAWizardByServiceType.put("OOZIE", new EnableOozieHAWizard(shr, opsManager, cmp));
    this.enableHAWizardByServiceType.put("MAPREDUCE", new EnableJTHAWizard(shr, opsManager, cmp));
    this.enableHAWizardByServiceType.put("HDFS", new EnableNNHAWizard(shr, opsManager, cmp));
    this.enableHAWizardByServiceType.put("SENTRY", new EnableSentryHAWizard(shr, opsManager, cmp));

    // disableHAWizards
    this.disableHAWizardByServiceType.put("YARN", new DisableRMHAWizard(shr, opsManager, cmp));
    this.disableHAWizardByServiceType.put("OOZIE", new DisableOozieHAWizard(shr, opsManager, cmp));
    this.disableHAWizardByServiceType.put("MAPREDUCE", new DisableJTHAWizard(shr, opsManager, cmp));
    this.disableHAWizardByServiceType.put("HDFS", new DisableNNHAWizard(shr, opsManager, cmp));
    this.disableHAWizardByServiceType.put("SENTRY", new DisableSentryHAWizard(shr, opsManager, cmp));

    // addRoleWizard
    this.addRoleWizard =  new AddRoleWizard(shr, opsManager, cmp, embeddedDb,
        genericConfigHelper, scmParamTrackerStore, serviceProvider.getFeatureManager());

    // nameserviceWizards
    this.addNameserviceWizard = new AddNameserviceWizard(shr, opsManager, cmp);
    // Unlike the other wizards, this one is built without a comparator.
    this.deleteNameserviceWizard = new DeleteNameserviceWizard(shr, opsManager);
  }

  /**
   * Returns the appropriate wizard that matches this service. Throws an
   * exception for unsupported service types.
   *
   * @param service The service to modify.
   * @param wizardType The kind of wizard to look up.
   * @return The service specific wizard.
   */
  private GenericAddRoleWizard getWizard(DbService service, WizardType wizardType) {
    // Example: a service of type "HDFS" with enableHA returns the EnableNNHAWizard. A "HIVE"
    // service with enableHA finds no map entry, so wizard stays null and the method throws.
    // addRole, addNameservice and deleteNameservice ignore the service type and return the shared
    // instance.
    GenericAddRoleWizard wizard = null;
    String serviceType = service.getServiceType();
    if (wizardType.equals(WizardType.enableHA)) {
      wizard = enableHAWizardByServiceType.get(serviceType);
    } else if (wizardType.equals(WizardType.disableHA)) {
      wizard = disableHAWizardByServiceType.get(serviceType);
    } else if (wizardType.equals(WizardType.addRole)) {
      wizard = this.addRoleWizard;
    } else if (wizardType.equals(WizardType.addNameservice)) {
      wizard = this.addNameserviceWizard;
    } else if (wizardType.equals(WizardType.deleteNameservice)) {
      wizard = this.deleteNameserviceWizard;
    }

    if (wizard != null) {
      return wizard;
    }

    // This is a RuntimeException, so each handler's catch block logs it and rethrows it.
    throw new UnsupportedOperationException("The wizard " + wizardType
        + " does not support services with type " + serviceType);
  }

  private AutoConfigComparator getAutoConfigComparator() {
    return new AutoConfigComparator(getServiceHandlerRegistry());
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "index",
      method = RequestMethod.GET)
  public ModelAndView renderWizardPage(HttpSession session,
      @PathVariable long serviceId, WebRequest request,
      @PathVariable WizardType wizardType) {
    // The read-only transaction is never committed; closing the manager in finally ends it whether
    // the call returns or throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // We only support optimistic wizards, so we don't need a db commit yet
      cmfEM.beginForRollbackAndReadonly();
      // This is just here to check if the service id is valid.
      // The actual service selection is done in javascript
      // This is just for data integrity
      DbService service = validateService(cmfEM, serviceId);

      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      return wizard.renderWizardPage(session, cmfEM, service, request);
    } catch (RuntimeException ex) {
      // The exception is logged here and then rethrown, so it still propagates out of the handler.
      LOG.error("Unexpected exception when calling renderWizardPage:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "roleAssignments",
      method = RequestMethod.GET)
  public @ResponseBody
  JsonResponse<WizardRoleAssignmentData> getRoleAssignmentsData(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType,
      WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // We only support optimistic wizards, so we don't need a db commit yet
      cmfEM.beginForRollbackAndReadonly();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);

      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      WizardRoleAssignmentData roleAssignmentData
          = wizard.getRoleAssignmentData(session, cmfEM, service, request);
      // The first JsonResponse argument is "OK" on success; the update handlers put joined error
      // text there instead.
      return new JsonResponse<WizardRoleAssignmentData>("OK", roleAssignmentData);
    } catch (RuntimeException ex) {
      LOG.error("Unexpected exception when calling getRoleAssignmentsData:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "roleAssignments",
      method = RequestMethod.POST)
  public @ResponseBody
  JsonResponse<Void> updateRoleAssignmentsData(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType,
      WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // We only support optimistic wizards, so we don't need a db commit yet
      cmfEM.beginForRollbackAndReadonly();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);

      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      // Nothing is committed through cmfEM here, so any state the wizard records for later steps
      // is not saved by this transaction.
      List<String> errors =
          wizard.updateRoleAssignmentsState(session, cmfEM, service, request);
      // The client tells success from failure by this message. For example, errors ["a", "b"]
      // become the message "a<br/>b".
      if (errors.isEmpty()) {
        return new JsonResponse<Void>("OK");
      } else {
        String message = Joiner.on("<br/>").join(errors);
        return new JsonResponse<Void>(message);
      }
    } catch (RuntimeException ex) {
      LOG.error("Unexpected exception when calling updateRoleAssignmentsData:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "checkDbTestConn",
      method = RequestMethod.GET)
  public @ResponseBody
  JsonResponse<WizardTestDatabaseData> getDbSetupData(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType) {
    // Same read-only pattern as getRoleAssignmentsData, but for the database test step, which
    // takes no request.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);

      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      WizardTestDatabaseData data = wizard.getTestDatabaseData(session, cmfEM, service);
      return new JsonResponse<WizardTestDatabaseData>("OK", data);
    } catch (RuntimeException ex) {
      LOG.error("Unexpected exception when calling getDbSetupData:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "checkDbTestConn",
      method = RequestMethod.POST)
  public @ResponseBody
  JsonResponse<Void> updateDbSetupData(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType,
      WebRequest request) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);

      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      // The error handling matches updateRoleAssignmentsData: an empty list means "OK", otherwise
      // the errors are joined with "<br/>".
      List<String> errors = wizard.updateTestDatabaseState(session, cmfEM, service, request);
      if (errors.isEmpty()) {
        return new JsonResponse<Void>("OK");
      } else {
        String message = Joiner.on("<br/>").join(errors);
        return new JsonResponse<Void>(message);
      }
    } catch (RuntimeException ex) {
      LOG.error("Unexpected exception when calling updateDbSetupData:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Renders the review page.
   */
  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "review",
      method = RequestMethod.POST)
  public ModelAndView renderReviewStep(
      HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType,
      WebRequest request) {
    // isUpdate=false skips updateReviewState and just builds and renders the review from the
    // wizard's current state.
    return handleReview(session, serviceId, wizardType, request, false);
  }

  /**
   * Handles data entered in the review page and displays the next step.
   */
  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "update",
      method = RequestMethod.POST)
  public ModelAndView updateReview(
      HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType,
      WebRequest request) {
    // isUpdate=true first applies the request to the review state; if that reports errors, an
    // alert list is rendered instead of the review.
    return handleReview(session, serviceId, wizardType, request, true);
  }

  /**
   * A real transaction is opened here because rendering the review may change entities. Whether
   * those changes are kept depends on hasFinalCommand. Each path ends the transaction exactly
   * once: by the early rollback on validation errors, by commit or rollback at the end, or by
   * rollback in catch.
   */
  private ModelAndView handleReview(HttpSession session,
      long serviceId, WizardType wizardType, WebRequest request,
      boolean isUpdate) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    // The title is looked up before the transaction and is used only on the validation-error path.
    String errorTitle = I18n.t("label.errors");
    try {
      // Don't commit here since it will be done on the next page when running command.
      // All the config are set back to their initial values
      cmfEM.begin();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);
      GenericAddRoleWizard wizard = getWizard(service, wizardType);

      if (isUpdate) {
        // The review state is updated from the request first; the auto configs
        // are then generated from that state below.
        List<String> errors = wizard.updateReviewState(session, cmfEM, service, request);
        if (!errors.isEmpty()) {
          // The transaction is rolled back before returning the alert page, so no partial update
          // from updateReviewState is kept. For example, errors ["x"] give an alert titled with
          // label.errors, and no auto configs are computed.
          cmfEM.rollback();
          return JamonModelAndView.of(new AlertList().makeRenderer(errorTitle, errors));
        }
      }

      // This runs after updateReviewState, so on an update the auto configs reflect the values
      // just submitted.
      AutoConfigCollection acc = wizard.getAutoConfigs(session, cmfEM, service);
      // The display collection is rebuilt from the same auto configs with a fresh comparator. The
      // page receives both the raw collection and the display collection.
      AutoConfigCollection displayAcc = AutoConfigCollectionUtils.buildDisplayACC(acc.getAutoConfigs(),
          getAutoConfigComparator());
      AccsAndValidations accv = new AccsAndValidations(acc, displayAcc, isUpdate,
          wizard.getExtraReviewOptions());
      ModelAndView mv = wizard.renderReviewStep(session, cmfEM, service, accv);

      // Only commit if there is no final command
      if (wizard.hasFinalCommand()) {
        cmfEM.rollback();
      } else {
        cmfEM.commit();
      }
      return mv;
    } catch (RuntimeException ex) {
      // This rollback only runs for exceptions; the error path above has already rolled back and
      // returned, so no transaction is rolled back twice.
      cmfEM.rollback();
      LOG.error("Unexpected exception when calling handleReview:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Writes the wizard's review config data as JSON to the response.
   */
  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "reviewConfig",
      method = RequestMethod.GET)
  public void getGenericConfigData(
      HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType,
      WebRequest request,
      HttpServletResponse response) throws IOException {
    // There is no catch block here, so exceptions, including an IOException from writing the
    // response, propagate without the logging the other handlers do.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // This is just here to check if the service id is valid.
      // The actual service selection is done in javascript.
      // This is just for data integrity.
      DbService service = validateService(cmfEM, serviceId);
      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      // The JSON is written straight to the servlet response rather than returned as a
      // JsonResponse.
      writeJackson2JsonToHttpResponse(
          wizard.getReviewConfigData(session, cmfEM, service, request), response);
    } finally {
      cmfEM.close();
    }
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "command",
      method = RequestMethod.POST)
  public
  @ResponseBody
  JsonResponse<Long> runCommand(HttpSession session, @PathVariable long serviceId,
      @PathVariable WizardType wizardType) {
    // This is the one handler that always commits when the wizard call succeeds.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);
      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      DbCommand cmd = wizard.runFinalCommand(session, cmfEM, service);
      // The commit happens before the id is read, so the client only gets an id for a command
      // whose transaction was committed.
      cmfEM.commit();
      return new JsonResponse<Long>("OK", cmd.getId());
    } catch (RuntimeException ex) {
      // Any runtime failure in validation, lookup or the command rolls back everything done in
      // this transaction.
      cmfEM.rollback();
      LOG.error("Unexpected exception when calling runCommand:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @PreAuthorize("@authorizer.addAnyRolesToService(authentication, #serviceId)")
  @RequestMapping(value = URL_PREFIX + "cleanUp",
      method = RequestMethod.POST)
  public @ResponseBody
  JsonResponse<Void> cleanUp(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable WizardType wizardType) {
    // Read-only and never committed. wizard.cleanUp receives only the session and service, not
    // cmfEM, so this transaction serves only validateService and getWizard.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Don't commit here since try to avoid any changes
      cmfEM.beginForRollbackAndReadonly();
      // Make sure the Service id is valid
      DbService service = validateService(cmfEM, serviceId);
      GenericAddRoleWizard wizard = getWizard(service, wizardType);
      wizard.cleanUp(session, service);
      return new JsonResponse<Void>("OK");
    } catch (RuntimeException ex) {
      LOG.error("Unexpected exception when calling cleanUp:", ex);
      throw ex;
    } finally {
      cmfEM.close();
    }
  }
}
