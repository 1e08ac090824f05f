/*
 * Serves the add-AWS-S3 wizard pages under clusters/{clusterId}/addAWS_S3/, each guarded by a
 * check that the caller may add a service to that cluster. The validation step opens a read-only,
 * rollback-only entity manager, loads the cluster, builds requirement checks that depend on the
 * cluster's version, and runs them. It then adds S3 caveats to the unsecure and secure result
 * groups and hands everything to the ValidationStep template. The select-account,
 * configure-account and restart steps reuse the base wizard under S3 URLs. Only the restart list
 * is S3-specific: it depends on whether S3Guard is on and on the account type.
 */
package com.wellerix.server.web.cmf.wizard.service.aws_s3;

import com.wellerix.cmf.externalAccounts.S3GuardParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceInfo;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.wizard.common.objstore.AbstractObjectStoreWizardController;
import com.wellerix.server.web.cmf.wizard.common.objstore.ClusterUsingSecurityServiceCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.HiveImpersonationCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.KerberosRequirementCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.RequirementCheck;
import com.wellerix.server.web.cmf.wizard.common.objstore.RequirementCheckResults;
import com.wellerix.server.web.cmf.wizard.common.objstore.ServicePresenceCheck;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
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
 * Controller for the add AWS S3 service wizard.
 */
@Controller
@PreAuthorize("@authorizer.addAnyService(authentication, #clusterId)")
public class AddAWSS3WizardController extends AbstractObjectStoreWizardController {

  /**
   * The prefix for all URL's in this wizard.
   */
  private static final String URL_PREFIX = "clusters/{clusterId}/addAWS_S3/";

  /**
   * Create the controller.
   */
  public AddAWSS3WizardController() {
    // Passes "AWS_S3" to the shared object-store wizard base as this wizard's service type.
    super("AWS_S3");
  }

  /**
   * Builds the ordered checks for the validation page, and the results come back in that order.
   * Which checks appear depends on the version. At 6.1, Impala's presence is checked and Sentry is
   * the security service. At 6.3 the Impala check is dropped but Sentry stays. At 7.1 Ranger
   * replaces Sentry in both the presence check and the security-service check.
   */
  private List<? extends RequirementCheck> createRequirementsForValidationStep(
      DbCluster cluster) {
    // Every presence check gets the same return URL: this cluster's add-service link for the
    // wizard's service type.
    String returnUrl = EntityLinkHelper.getAddServiceLinkWithType(cluster,
        wizardServiceType, null).getUrl();
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();

    ImmutableList.Builder<RequirementCheck> requirementCheckList =
        ImmutableList.builder();

    // The comparison is strict, so a cluster at exactly 6.2.0 already skips the Impala presence
    // check.
    if (cluster.getCdhVersion().lessThan(CdhReleases.CDH6_2_0)) {
      requirementCheckList.add(new ServicePresenceCheck(
          "IMPALA", returnUrl, true
      ));
    }

    // Adds six checks, so the list holds seven when the Impala check came first. HDFS is the only
    // presence check built with false as its third argument.
    requirementCheckList.add(new ServicePresenceCheck(
            "HIVE", returnUrl, true
        ),
        cluster.getCdhVersion().lessThan(CdhReleases.CDH7_0_0) ?
        new ServicePresenceCheck("SENTRY", returnUrl, true)
                                   :
        new ServicePresenceCheck("RANGER", returnUrl, true),
        new ServicePresenceCheck("HDFS", returnUrl, false),
        new KerberosRequirementCheck(shr),
        cluster.getCdhVersion().lessThan(CdhReleases.CDH7_0_0) ?
        new ClusterUsingSecurityServiceCheck("SENTRY", shr,
            "IMPALA", "HIVE")
                                   :
        new ClusterUsingSecurityServiceCheck("RANGER", shr,
            "IMPALA", "HIVE"),
        new HiveImpersonationCheck()
    );

    // Returns an immutable list, so callers cannot add or drop checks.
    return requirementCheckList.build();
  }

  /**
   * Handles GET of the validation page for the given cluster id.
   */
  @RequestMapping(value = URL_PREFIX + "validation",
      method = RequestMethod.GET)
  public ModelAndView renderValidationStep(
      @PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    // The manager is closed in the finally block, so it is released even when loading the cluster
    // or a check throws.
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbCluster cluster = validateCluster(cmfEM, clusterId);

      List<? extends RequirementCheck> checks =
          createRequirementsForValidationStep(cluster);

      // The results carry unsecureMode and secureMode groups, and the caveat lists below are
      // appended to them.
      RequirementCheckResults checkResults =
          performRequirementChecks(cluster, checks);

      // Add S3-specific caveats
      checkResults.unsecureMode.caveats.add(I18n.t(
          "message.wizard.service.aws_s3.validation.secureMode.unsecure.caveats",
          CmfPath.Help.generateTinyUrlWithMajorMinor("s3CredentialsSecurity")
      ));
      // Clusters before 6.2.0 get the older secure-mode caveat key and later ones get the v2 key.
      // Both keys take the same help URL.
      checkResults.secureMode.caveats.add(I18n.t(
          cluster.getCdhVersion().lessThan(CdhReleases.CDH6_2_0) ?
          "message.wizard.service.aws_s3.validation.secureMode.secure.caveats" :
          "message.wizard.service.aws_s3_v2.validation.secureMode.secure.caveats",
          CmfPath.Help.generateTinyUrlWithMajorMinor("s3CredentialsSecurity")
      ));

      // The flag reaches the page's script as isModeSupported. It is true only when the cluster's
      // exact version is in the supported set.
      boolean isModeSupported =
          ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.contains(cluster.getCdhVersion());

      // Build renderer
      ValidationStep step = new ValidationStep();
      // makeRenderer only captures these three values. The template is written when the returned
      // renderer's renderTo is called.
      return JamonModelAndView.of(step.makeRenderer(cluster.getName(), checkResults, isModeSupported));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Overrides only to bind the base step to this wizard's setupAccount URL.
   */
  @Override
  @RequestMapping(value = URL_PREFIX + "setupAccount",
      method = RequestMethod.GET)
  public ModelAndView renderSelectAccountStep(
      @PathVariable long clusterId) {
    return super.renderSelectAccountStep(clusterId);
  }

  /**
   * Overrides only to bind the base step to this wizard's addSelectedAccount URL, taking the
   * chosen service id.
   */
  @Override
  @RequestMapping(value = URL_PREFIX + "addSelectedAccount",
      method = RequestMethod.GET)
  public ModelAndView renderConfigureAccountStep(
      @PathVariable long clusterId,
      @RequestParam("serviceId") long serviceId) {
    return super.renderConfigureAccountStep(clusterId, serviceId);
  }

  /**
   * Returns false without reading the account when the cluster's version is not one S3Guard
   * supports. Otherwise it reads the enabled parameter from the account. A parse failure is logged
   * and treated as disabled.
   */
  private boolean isS3GuardEnabled(DbCluster cluster,
                                   DbExternalAccount account) {
    if (!S3GuardParams.SUPPORTED_CDH.contains(cluster.getCdhVersion())) {
      return false;
    }
    try {
      return S3GuardParams.ENABLED.extract(account);
    } catch (ParamParseException ex) {
      LOG.error("Error checking s3guard enabled", ex);
      return false;
    }
  }

  /**
   * Overrides only to bind the base step to this wizard's restartDeps URL.
   */
  @Override
  @RequestMapping(value = URL_PREFIX + "restartDeps",
      method = RequestMethod.GET)
  public ModelAndView renderRestartDependenciesStep(
      @PathVariable long clusterId, @RequestParam("serviceId") long serviceId) {
    return super.renderRestartDependenciesStep(clusterId, serviceId);
  }

  /**
   * Finds the services the wizard asks to restart. The S3Guard flag is checked first, so an
   * enabled S3Guard gives an empty list for any account type. An access-key account with S3Guard
   * off gives Hive, Impala and Hue plus their dependents. Any other case gives an empty list.
   */
  @Override
  protected List<ServiceInfo> calculateServicesToRestart(CmfEntityManager cmfEM,
                                                         DbCluster cluster,
                                                         DbService objStoreService) {
    DbExternalAccount account = getCloudAccount(cmfEM, objStoreService);
    // Fails with a NullPointerException if the object store service has no cloud account.
    Preconditions.checkNotNull(account);
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    boolean isAccessKey =
        account.getType() == DbExternalAccountType.AWS_ACCESS_KEY_AUTH;
    boolean isS3GuardEnabled = isS3GuardEnabled(cluster, account);
    List<ServiceInfo> serviceInfos;
    if (isS3GuardEnabled) {
      serviceInfos = ImmutableList.of();
    } else if (isAccessKey) {
      // With access keys and S3Guard off, HIVE, IMPALA and HUE and their
      // dependent services need to restart.
      Set<DbService> servicesToRestart = Sets.newLinkedHashSet();
      addServiceAndDependencies(cmfEM, shr, servicesToRestart, cluster, "HIVE");
      addServiceAndDependencies(cmfEM, shr, servicesToRestart, cluster, "IMPALA");
      addServiceAndDependencies(cmfEM, shr, servicesToRestart, cluster, "HUE");
      serviceInfos =
          Lists.newArrayListWithCapacity(servicesToRestart.size());
      // Wraps each service in order. The list is sized exactly, since the set already holds no
      // duplicates.
      for (DbService service : servicesToRestart) {
        serviceInfos.add(new ServiceInfo(service));
      }
    } else {
      // Other account types with S3Guard off: no services to restart here.
      serviceInfos = ImmutableList.of();
    }
    return serviceInfos;
  }

  /**
   * Adds every service of the given type in the cluster to the output set, each followed by the
   * services that depend on it. If the cluster has no service of that type, the set is left
   * unchanged.
   */
  private void addServiceAndDependencies(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      Set<DbService> output,
      DbCluster cluster,
      String serviceType) {
    List<DbService> services = cmfEM.findServicesInClusterByType(cluster, serviceType);
    for (DbService service : services) {
      List<DbService> deps = DependencyUtils.getDependentServices(cmfEM, shr, service, false);
      // The service goes in before its dependents, so it comes first unless an earlier call
      // already added it.
      output.add(service);
      output.addAll(deps);
    }
  }
}
