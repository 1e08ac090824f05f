/*
 * Sets out the steps of a wizard that adds roles to a service: rendering the page, role
 * assignment, a test database step, review data and rendering, automatic configuration, extra
 * review options, an optional final command and cleanup. Each step method takes the HTTP session,
 * so an implementation can keep per-service progress there, as EnableZKBasedHAWizard does. The
 * update methods return a list of error messages. EnableZKBasedHAWizard calls cleanUp at the start
 * of renderWizardPage and returns an empty list from updateReviewState when it has nothing to
 * report.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

// TODO: Document the role and the lifecycle of instances of this
// class.

// TODO: Some of this stuff is stateful, some of it isn't. Make this
// consistent.
public interface GenericAddRoleWizard {
  ModelAndView renderWizardPage(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService, WebRequest request);

  WizardRoleAssignmentData getRoleAssignmentData(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService, WebRequest request);

  /**
   * Reads the posted assignments into wizard state and returns any error messages.
   */
  List<String> updateRoleAssignmentsState(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService, WebRequest request);

  WizardTestDatabaseData getTestDatabaseData(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService);

  List<String> updateTestDatabaseState(HttpSession session, CmfEntityManager cmfEM,
      DbService dbService, WebRequest request);

  GenericConfigResponse getReviewConfigData(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService, WebRequest request);

  ModelAndView renderReviewStep(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService,
      AccsAndValidations accv);

  List<String> updateReviewState(HttpSession session,
      CmfEntityManager cmfEM, DbService dbService,
      WebRequest request);

  /**
   * Implementations must return a collection, never null.
   */
  @Nonnull
  AutoConfigCollection getAutoConfigs(HttpSession session, CmfEntityManager cmfEM, DbService service);

  /**
   * Must not be null; EnableZKBasedHAWizard loops over it to collect option names.
   */
  @Nonnull
  List<ReviewOption> getExtraReviewOptions();

  /**
   * Tells callers whether this wizard has a final command; runFinalCommand runs it and returns the
   * command record.
   */
  boolean hasFinalCommand();

  DbCommand runFinalCommand(HttpSession session, CmfEntityManager cmfEM, DbService service);

  /**
   * EnableZKBasedHAWizard calls this at the start of renderWizardPage.
   */
  void cleanUp(HttpSession session, DbService dbService);
}
