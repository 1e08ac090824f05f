/*
 * Checks that the cluster has at least one service of the configured type, recording a success
 * message or an error with a link to add that service. The constructor flag decides whether a
 * missing service counts as a secure-mode error or a general validation error.
 */
package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.MessageAndLink;

import java.util.List;

/**
 * This class is a check that ensures that the cluster already has a service of the given type.
 */
public class ServicePresenceCheck implements RequirementCheck {
  private static final String SERVICECHECK_NO =
          "message.wizard.common.objstore.validation.serviceCheck.no";
  private static final String SERVICECHECK_YES =
          "message.wizard.common.objstore.validation.serviceCheck.yes";

  private final String serviceType;
  /**
   * Handed to the add-service link built on failure, as the URL to return to.
   */
  private final String returnUrl;
  private final boolean secureModeOnly;

  public ServicePresenceCheck(final String serviceType, final String returnUrl,
      final boolean secureModeOnly) {
    this.serviceType = serviceType;
    this.returnUrl = returnUrl;
    this.secureModeOnly = secureModeOnly;
  }

  @Override
  public void runAndUpdateResults(final DbCluster cluster, final RequirementCheckResults results) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> svcs = em.findServicesInClusterByType(cluster, this.serviceType);

    // Success messages land in validationSuccesses in both modes; only the list that receives the
    // error changes.
    if (this.secureModeOnly) {
      this.validatePresent(cluster, svcs, results.secureMode.errors, results.validationSuccesses);
    } else {
      this.validatePresent(cluster, svcs, results.validationErrors, results.validationSuccesses);
    }
  }

  private void validatePresent(
      final DbCluster cluster,
      final List<DbService> services,
      final List<MessageAndLink> validationErrors,
      final List<String> validationSuccesses) {
    // One or several matching services yield a single success message. None yields one error whose
    // link opens the add-service flow for this type.
    if (services.isEmpty()) {
      Link link = EntityLinkHelper.getAddServiceLinkWithType(cluster, this.serviceType, returnUrl);
      String message = I18n.t(SERVICECHECK_NO,
              Humanize.humanizeServiceType(this.serviceType));
      validationErrors.add(new MessageAndLink(message, link));
    } else {
      String message = I18n.t(SERVICECHECK_YES,
              Humanize.humanizeServiceType(this.serviceType));
      validationSuccesses.add(message);
    }
  }
}
