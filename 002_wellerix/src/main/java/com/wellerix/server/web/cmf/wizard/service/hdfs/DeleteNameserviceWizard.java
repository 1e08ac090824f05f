/*
 * Server side of the wizard that deletes one HDFS nameservice. renderWizardPage clears earlier
 * state, records the nameservice name from the request in a per-service session object and renders
 * DeleteNameserviceWizardPage. updateRoleAssignmentsState then stores the two checkbox choices in
 * that same object, and runFinalCommand reads all three values to look up the nameservice, build
 * arguments and start the DeleteNameservice command. State is keyed by service id, so different
 * services can run the wizard side by side in one session, while rendering again for the same
 * service starts over. The other interface methods return null or empty results.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizard;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * A wizard that is used to delete nameservices in an HDFS cluster.
 */
public class DeleteNameserviceWizard implements GenericAddRoleWizard {

  /**
   * Resolves the service handler, which getHdfsServiceHandler casts to HdfsServiceHandler.
   */
  private final ServiceHandlerRegistry shr;
  private final OperationsManager opsManager;

  public DeleteNameserviceWizard(final ServiceHandlerRegistry shr,
                                 final OperationsManager opsManager) {
    this.shr = shr;
    this.opsManager = opsManager;
  }

  /**
   * Session-held wizard state. Until updateRoleAssignmentsState runs, both flags keep their
   * default of false; nameserviceName stays null until renderWizardPage stores it.
   */
  static class DeleteNameserviceWizardState {
    boolean startDepServices;
    boolean redeployClientConfig;
    String nameserviceName;
  }

  @Override
  public ModelAndView renderWizardPage(HttpSession session,
      CmfEntityManager cmfEM,
      DbService service,
      WebRequest request) {
    // Removes any state left by an earlier run for this service, so the getWizardState call below
    // always creates a fresh object.
    cleanUp(session, service);

    final String returnUrl = CmfPath.to(CmfPath.Type.DETAILS, service);
    final DeleteNameserviceWizardPage page = new DeleteNameserviceWizardPage();

    // Stored as given and not checked here; if the parameter is absent, the state holds null and
    // the page title and message receive null.
    final String nameserviceName = request.getParameter("nameserviceName");
    final DeleteNameserviceWizardState state = getWizardState(session, service);
    state.nameserviceName = nameserviceName;

    // Default options; the page script adds stepIds and exitUrl to them on the client.
    final HAWizardOptions jsOptions = new HAWizardOptions();
    return JamonModelAndView.of(page.makeRenderer(service, returnUrl, jsOptions, nameserviceName));
  }

  @Override
  public WizardRoleAssignmentData getRoleAssignmentData(HttpSession session, CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    // Nothing to do
    return null;
  }

  @Override
  public List<String> updateRoleAssignmentsState(HttpSession session, CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    final DeleteNameserviceWizardState state = getWizardState(session, service);
    // BooleanUtils.toBoolean is true for "true", "on" or "yes" in any case and false otherwise.
    // For example "on" gives true, while a missing parameter (null) or "1" gives false.
    state.startDepServices = BooleanUtils.toBoolean(request.getParameter("startDependentServices"));
    state.redeployClientConfig = BooleanUtils.toBoolean(
        request.getParameter("redeployClientConfig"));
    return ImmutableList.of();
  }

  @Override
  public WizardTestDatabaseData getTestDatabaseData(HttpSession session, CmfEntityManager cmfEM,
      DbService service) {
    // Nothing to do
    return null;
  }

  @Override
  public List<String> updateTestDatabaseState(HttpSession session, CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    return ImmutableList.of();
  }

  @Override
  public GenericConfigResponse getReviewConfigData(HttpSession session, CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    return GenericConfigResponse.builder().build();
  }

  @Override
  public ModelAndView renderReviewStep(HttpSession session, CmfEntityManager cmfEM,
      DbService service, AccsAndValidations accv) {
    return null;
  }

  @Override
  public List<String> updateReviewState(HttpSession session, CmfEntityManager cmfEM,
      DbService service, WebRequest request) {
    return ImmutableList.of();
  }

  @Override
  public AutoConfigCollection getAutoConfigs(HttpSession session, CmfEntityManager cmfEM,
      DbService service) {
    // No auto configs.
    return null;
  }

  @Override
  public List<ReviewOption> getExtraReviewOptions() {
    // No extra review options.
    return ImmutableList.of();
  }

  @Override
  public boolean hasFinalCommand() {
    return true;
  }

  private HdfsServiceHandler getHdfsServiceHandler(DbService service) {
    // Throws ClassCastException if the registry returns a handler of another type for this
    // service.
    return (HdfsServiceHandler) shr.get(service);
  }

  @Override
  public DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM, DbService service) {
    // If the session lost the state, getWizardState creates an empty one here, so the lookup runs
    // with a null name and both flags false.
    DeleteNameserviceWizardState state = getWizardState(session, service);
    NameserviceInfo nsi =
        getHdfsServiceHandler(service).getNameserviceHandler().getNameserviceInfo(service,
            state.nameserviceName);
    // Both checkbox choices made earlier in the wizard go into the command arguments here.
    HaFedCommandArguments arguments =
        HaFedWizardUtils
            .prepareDeleteNameserviceArguments(cmfEM, service, nsi, state.startDepServices,
                state.redeployClientConfig);
    // The command name string "DeleteNameservice" is what selects the command that runs.
    DbCommand command =
        HaFedWizardUtils.executeServiceCommand(cmfEM, opsManager, service, "DeleteNameservice",
          arguments);
    return command;
  }

  /**
   * Lazily creates and stores the state under the service key. If another type of object sits
   * under that key, checkArgument throws IllegalArgumentException instead of a ClassCastException.
   */
  private DeleteNameserviceWizardState getWizardState(HttpSession session, DbService service) {
    final String sessionKey = makeWizardStateKey(service.getId());
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new DeleteNameserviceWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof DeleteNameserviceWizardState);
    return (DeleteNameserviceWizardState) obj;
  }

  protected final String makeWizardStateKey(final long serviceId) {
    // For service id 42 the key is "deleteNameserviceWizard:42".
    return "deleteNameserviceWizard:" + serviceId;
  }

  @Override
  public void cleanUp(HttpSession session, DbService service) {
    final String sessionKey = makeWizardStateKey(service.getId());
    // removeAttribute does nothing when no state is stored under the key.
    session.removeAttribute(sessionKey);
  }
}
