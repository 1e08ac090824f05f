/*
 * Supplies shared defaults for high-availability wizards that implement the add-role wizard
 * interface: the database test, auto-configuration, review configuration and extra review option
 * steps all return empty results, and a request for test database data is refused outright. It
 * reports that a final command exists. Concrete subclasses, which must also supply the interface
 * methods not defined here such as runFinalCommand, therefore carry the wizard's real work.
 * Subclasses keep per-service state in the HTTP session under the key from makeWizardStateKey, and
 * cleanUp removes that same key.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.include.ReviewOption;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.WebRequest;

public abstract class AbstractHAWizard implements GenericAddRoleWizard {
  protected final ServiceHandlerRegistry shr;
  protected final OperationsManager opsManager;
  protected final AutoConfigComparator cmp;

  public AbstractHAWizard(ServiceHandlerRegistry shr,
      OperationsManager opsManager, AutoConfigComparator cmp) {
    this.shr = shr;
    this.opsManager = opsManager;
    this.cmp = cmp;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WizardTestDatabaseData
      getTestDatabaseData(HttpSession session,
          CmfEntityManager cmfEM, DbService service) {
    // Any flow that reaches the database data step of an HA wizard fails here with an exception
    // instead of getting empty data.
    throw new UnsupportedOperationException(
        "Disable HA wizard doesn't require database setup");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> updateTestDatabaseState(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    // An empty list means the submitted database step produced no messages for the user.
    return ImmutableList.of();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public AutoConfigCollection getAutoConfigs(HttpSession session,
      CmfEntityManager cmfEM, DbService yarnService) {
    // An empty collection keeps the non-null contract while leaving nothing to auto-configure.
    return new AutoConfigCollection(ImmutableList.<AutoConfig> of(), cmp);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GenericConfigResponse getReviewConfigData(HttpSession session,
      CmfEntityManager cmfEM, DbService service, WebRequest request) {
    return GenericConfigResponse.builder().build();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public List<ReviewOption> getExtraReviewOptions() {
    return Collections.<ReviewOption> emptyList();
  }

  @Override
  public boolean hasFinalCommand() {
    return true;
  }

  /**
   * Final, so every subclass stores its state under the exact key that cleanUp removes; service 12
   * maps to "haWizard:12".
   */
  protected final String makeWizardStateKey(long serviceId) {
    return "haWizard:" + serviceId;
  }

  @Override
  public void cleanUp(HttpSession session, DbService service) {
    String sessionKey = makeWizardStateKey(service.getId());
    session.removeAttribute(sessionKey);
  }
}
