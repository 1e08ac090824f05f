/*
 * Serves the pages of the wizard that adds an ADLS connector service to a cluster, mapping GET
 * requests under clusters/{clusterId}/addADLS/ to renderers. The validation step builds a list of
 * requirement checks that depends on the cluster version, runs them through the base class, adds
 * ADLS-specific caveats to the secure and unsecure results, and renders them with the shared
 * ValidationStep view. The account-selection, account-configuration and restart steps delegate to
 * the base class, which calls back into calculateServicesToRestart. The validation and Hue
 * handlers each open their own entity manager in a read-only, rollback transaction and close it in
 * a finally block.
 */
package com.wellerix.server.web.cmf.wizard.service.adls;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.service.objectstore.adls.AdlsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceInfo;
import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.wizard.common.objstore.AbstractObjectStoreWizardController;
import com.wellerix.server.web.cmf.wizard.common.objstore.ClusterUsingSecurityServiceCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.HiveImpersonationCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.KerberosRequirementCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.RequirementCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.RequirementCheckResults;
import com.wellerix.server.web.cmf.wizard.common.objstore.ServicePresenceCheck;
import com.wellerix.server.web.cmf.wizard.service.aws_s3.ValidationStep;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the add-ADLS service wizard.
 */
@Controller
@PreAuthorize("@authorizer.addAnyService(authentication, #clusterId)")
public class AddAdlsWizardController extends AbstractObjectStoreWizardController {

  /**
   * Shared prefix for most request mappings here; the validation mapping spells the same path out
   * literally, so changing the prefix means changing that string too.
   */
  private static final String URL_PREFIX = "clusters/{clusterId}/addADLS/";

  /**
   * Ties the inherited object-store steps to the ADLS_CONNECTOR service type.
   */
  public AddAdlsWizardController() {
    super("ADLS_CONNECTOR");
  }

  /**
   * Builds the checks in the order they are added. The return URL lets each presence check link
   * back to this add-service wizard. For example, a CDH 6.1 cluster gets seven checks: Impala,
   * Hive, Sentry and HDFS presence, then Kerberos, Sentry usage and Hive impersonation. A 6.2
   * cluster drops the Impala check, leaving six. A 7.0 cluster swaps Sentry for Ranger in both
   * places, also leaving six.
   */
  protected List<? extends RequirementCheck> createRequirementsForValidationStep(
      DbCluster cluster) {
    // Create appropriate return URL for when it comes back to try add-ADLS again
    String returnUrl = EntityLinkHelper.getAddServiceLinkWithType(
        cluster, wizardServiceType, null).getUrl();
    // Create the checks
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    ImmutableList.Builder<RequirementCheck> requirementCheckList =
        ImmutableList.builder();
    // Check for Impala service prior to CDH 6.2.0
    if (cluster.getCdhVersion().lessThan(CdhReleases.CDH6_2_0)) {
        requirementCheckList.add(new ServicePresenceCheck("IMPALA", returnUrl, true));
    }
    // Check for Hive service
    requirementCheckList.add(new ServicePresenceCheck("HIVE", returnUrl, true));
    // Below CDH 7.0.0 the security service expected is Sentry, and from 7.0.0 on it is Ranger.
    requirementCheckList.add(cluster.getCdhVersion().lessThan(CdhReleases.CDH7_0_0)
                                    ? new ServicePresenceCheck("SENTRY", returnUrl, true)
                                    : new ServicePresenceCheck("RANGER", returnUrl, true));
    requirementCheckList.add(new ServicePresenceCheck("HDFS", returnUrl, false));
    requirementCheckList.add(new KerberosRequirementCheck(shr));
    // Uses the same 7.0.0 boundary as the presence check above, so both checks always name the
    // same security service.
    if ( cluster.getCdhVersion().lessThan(CdhReleases.CDH7_0_0)) {
        requirementCheckList.add(new ClusterUsingSecurityServiceCheck("SENTRY", shr,
            "IMPALA", "HIVE"));
    }
    else {
        requirementCheckList.add(new ClusterUsingSecurityServiceCheck("RANGER", shr,
            "IMPALA", "HIVE"));
    }
    requirementCheckList.add(new HiveImpersonationCheck());
    // The list is immutable, and its order is the order in which the checks are run and shown.
    return requirementCheckList.build();
  }

  @RequestMapping(value = "clusters/{clusterId}/addADLS/validation", method = RequestMethod.GET)
  public ModelAndView renderValidationStep(
      @PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Nothing on this page writes, so the transaction is opened read-only and for rollback.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // Build the list of checks to be performed
      List<? extends RequirementCheck> checks = createRequirementsForValidationStep(cluster);
      // Check Requirements
      RequirementCheckResults checkResults = performRequirementChecks(cluster, checks);

      // Add the ADLS specific caveats to checkResults
      checkResults.unsecureMode.caveats.add(I18n.t(
          "message.wizard.service.adls.validation.secureMode.unsecure.caveats",
          CmfPath.Help.generateTinyUrlWithMajorMinor("adlsCredentialsSecurity")));
      // Clusters below 6.2.0 get the original ADLS secure-mode caveat, and 6.2.0 and later get the
      // ADLS v2 text; both link to the same help topic.
      checkResults.secureMode.caveats.add(I18n.t(
          cluster.getCdhVersion().lessThan(CdhReleases.CDH6_2_0)
                  ? "message.wizard.service.adls.validation.secureMode.secure.caveats"
                  : "message.wizard.service.adls_v2.validation.secureMode.secure.caveats",
          CmfPath.Help.generateTinyUrlWithMajorMinor("adlsCredentialsSecurity")));

      // True only when the cluster's CDH version is in the connector-mode-supported set; it is
      // passed to the renderer alongside the check results.
      boolean isModeSupported = ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.contains(cluster.getCdhVersion());

      // Render the final product
      ValidationStep step = new ValidationStep();

      return JamonModelAndView.of(step.makeRenderer(
          cluster.getName(), checkResults, isModeSupported));
    } finally {
      // Closing in finally releases the entity manager even when validation, a check or rendering
      // throws.
      cmfEM.close();
    }
  }

  /**
   * Overridden only to attach the ADLS URL; all behavior comes from the base class.
   */
  @RequestMapping(value = URL_PREFIX + "setupAccount", method = RequestMethod.GET)
  @Override
  public ModelAndView renderSelectAccountStep(@PathVariable long clusterId) {
    return super.renderSelectAccountStep(clusterId);
  }

  @RequestMapping(value = URL_PREFIX + "setupHue", method = RequestMethod.GET)
  public ModelAndView renderSetupHueStep(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // An empty result here is what makes the page skip the step below.
      List<DbService> hueServices = cmfEM.findServicesInClusterByType(cluster, "HUE");

      SimpleKOComponent page = JSPageController.getSimpleKOComponent(
          "cloudera/cmf/wizard/service/adls/SetupHueStepPage");
      ImmutableMap.Builder<String, Object> b = ImmutableMap.builder();
      b.put("cluster", new ClusterInfo(cluster));
      b.put("clusterName", cluster.getName());
      b.put("paramDisplayName", AdlsParams.HUE_BROWSER_DLS.getDisplayName());
      b.put("paramDescription", AdlsParams.HUE_BROWSER_DLS.getDescription());
      // True when the cluster has no Hue service, so the page can skip Hue configuration entirely.
      b.put("skipStep", hueServices.isEmpty());
      page.setParameters(b.build());
      return JamonModelAndView.of(page.makeRenderer("setupHueStep"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * The addSelectedAccount path maps to the configure-account step; serviceId is a required
   * request parameter.
   */
  @RequestMapping(value = URL_PREFIX + "addSelectedAccount", method = RequestMethod.GET)
  @Override
  public ModelAndView renderConfigureAccountStep(
      @PathVariable long clusterId, @RequestParam(value = "serviceId") long serviceId) {
    return super.renderConfigureAccountStep(clusterId, serviceId);
  }

  @RequestMapping(value = URL_PREFIX + "restartDeps", method = RequestMethod.GET)
  @Override
  public ModelAndView renderRestartDependenciesStep(
      @PathVariable long clusterId, @RequestParam(value = "serviceId") long serviceId) {
    return super.renderRestartDependenciesStep(clusterId, serviceId);
  }

  @Override
  protected List<ServiceInfo> calculateServicesToRestart(
      CmfEntityManager cmfEM, DbCluster cluster, DbService objStoreService) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // A LinkedHashSet removes duplicates while keeping first-insertion order. If an Impala service
    // is also a dependent of Hive, it is listed once, in the position where it was added as Hive's
    // dependent.
    Set<DbService> servicesToRestart = Sets.newLinkedHashSet();
    addServiceAndDependencies(cmfEM, shr, servicesToRestart, cluster, "HIVE");
    addServiceAndDependencies(cmfEM, shr, servicesToRestart, cluster, "IMPALA");
    addServiceAndDependencies(cmfEM, shr, servicesToRestart, cluster, "HUE");

    List<ServiceInfo> serviceInfos = Lists.newArrayListWithCapacity(servicesToRestart.size());
    for (DbService service : servicesToRestart) {
      serviceInfos.add(new ServiceInfo(service));
    }
    // Returns an empty list when the cluster has none of the Hive, Impala or Hue service types.
    return serviceInfos;
  }

  /**
   * Adds services of the specified service type to the output set, along with their dependent services.
   */
  private void addServiceAndDependencies(CmfEntityManager cmfEM, ServiceHandlerRegistry shr,
      Set<DbService> output, DbCluster cluster, String serviceType) {
    List<DbService> services = cmfEM.findServicesInClusterByType(cluster, serviceType);
    for (DbService service: services) {
      List<DbService> deps = DependencyUtils.getDependentServices(cmfEM, shr, service, false);
      // Each service is added before its dependents, so it appears ahead of them in the restart
      // list unless it was already added earlier.
      output.add(service);
      output.addAll(deps);
    }
  }
}
