/*
 * Flags services that should reference a security service but have none set, provided the cluster
 * already holds a service of that security type. runAndUpdateResults walks every service of each
 * listed dependent type. findSecurityServiceParamSpec picks the config parameter that can point at
 * the security type. validateUsingSecurityService reads that parameter and records a secure-mode
 * error when it is empty. Nothing is recorded on success, and services with no matching parameter
 * are skipped.
 */
package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.MessageAndLink;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

/**
 * This class is a check that ensures that the cluster is using the given security service.
 */
public class ClusterUsingSecurityServiceCheck implements RequirementCheck {
  private static final String MSG_FAILURE =
      "message.wizard.common.objstore.validation.securityCheck.failure";
  private static final String MSG_ACTION =
      "message.wizard.common.objstore.validation.securityCheck.action";

  /**
   * Dependent service types to inspect, copied into an immutable list so later changes to the
   * caller's array have no effect.
   */
  private final List<String> secureServiceTypes;
  private final ServiceHandlerRegistry shr;
  /**
   * Type of the security service that dependents must reference; it is also used to match
   * parameters and to label messages.
   */
  private final String serviceType;

  public ClusterUsingSecurityServiceCheck(final String serviceType, final ServiceHandlerRegistry shr,
      final String... secureServiceTypes) {
    this.secureServiceTypes = ImmutableList.copyOf(secureServiceTypes);
    this.shr = shr;
    this.serviceType = serviceType;
  }

  @Override
  public void runAndUpdateResults(final DbCluster cluster, final RequirementCheckResults results) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    List<DbService> securityServices = em.findServicesInClusterByType(cluster, this.serviceType);
    // With no security service in the cluster, the check adds nothing, neither a success nor an
    // error.
    if (!securityServices.isEmpty()) {
      // The loop variable shadows the field: here it names a dependent type, while the helpers
      // still read the field, the security type.
      for (String serviceType : secureServiceTypes) {
        List<DbService> services = em.findServicesInClusterByType(cluster, serviceType);
        for (DbService service : services) {
          ServiceParamSpec sps = findSecurityServiceParamSpec(service);
          if (sps != null) {
            validateUsingSecurityService(service, sps, results.secureMode.errors);
          }
        }
      }
    }
  }

  private ServiceParamSpec findSecurityServiceParamSpec(DbService service) {
    ServiceHandler sh = shr.get(service);
    Set<ServiceParamSpec> params = sh.getConfigSpec().getServiceParams(service.getServiceVersion());
    // Returns the first parameter whose allowed types include the security type, so the set's
    // iteration order decides which one wins if several match.
    for (ServiceParamSpec sps : params) {
      Set<String> validServiceTypes =
          sps.getValidServiceTypes(shr, service.getServiceVersion(), ConnectorContext.of(service));

      if (validServiceTypes.contains(serviceType)) {
        return sps;
      }
    }
    return null;
  }

  private void validateUsingSecurityService(
      final DbService service, final ServiceParamSpec securityServicePS,
      final List<MessageAndLink> secureModeErrors) {
    try {
      DbService securityService = securityServicePS.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
      // Null means the dependency parameter is unset, so the error links to the config dialog
      // opened at that parameter.
      if (securityService == null) {
        String message = I18n.t(MSG_FAILURE, service.getDisplayName(),
            Humanize.humanizeServiceType(serviceType));
        String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(service,
            securityServicePS);
        Link link = new AjaxLink(I18n.t(MSG_ACTION, Humanize.humanizeServiceType(serviceType)),
            url);

        secureModeErrors.add(new MessageAndLink(message, link));
      }
    } catch (ParamParseException e) {
      // Wrapped as unchecked because runAndUpdateResults declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }
}
