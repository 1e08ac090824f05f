/*
 * Computes the Hadoop auth-to-local rules text for an HDFS-like service and returns it as a single
 * evaluated config under the property name given at construction. evaluateConfig finds a DFS
 * connector, on the service itself or through its dependencies, and passes that connector's
 * service to getAuthToLocalRules. That method picks one of two rule builders in
 * HadoopCommonHelpers. If the service has exactly one Ranger dependent and requires Kerberos
 * credentials, it first collects a map from local user names to principals taken from Ranger roles
 * and a Ranger KMS dependency, and passes that map with the SCM security realm; otherwise it uses
 * the plain builder. Several helpers read CmfEntityManager.currentCmfEntityManager(), so a current
 * entity manager must exist when they are called.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of ConfigEvaluator which computes the auth-to-local rules.
 */
public class AuthToLocalEvaluator extends AbstractGenericConfigEvaluator {
  /**
   * Local user names that become the keys of the principals map handed to
   * makeAuthToLocalRulesRanger; "keyadmin" is the key for the Ranger KMS entry.
   */
  private static final String RANGER_ADMIN_USER_NAME = "ranger";
  private static final String RANGER_USERSYNC_USER_NAME = "rangerusersync";
  private static final String RANGER_TAGSYNC_USER_NAME = "rangertagsync";
  private static final String RANGER_KMS_USER_NAME = "keyadmin";

  /**
   * Fallback principal names, used only when a Ranger role handler's config spec has no Kerberos
   * role principal-name parameter.
   */
  private static final String RANGER_ADMIN_PRINCIPAL = "rangeradmin";
  private static final String RANGER_USERSYNC_PRINCIPAL = "rangerusersync";
  private static final String RANGER_TAGSYNC_PRINCIPAL = "rangertagsync";

  /**
   * Both specs are read from the HDFS service by each rule builder: the extra rules paragraph and
   * the trusted realms list.
   */
  private static final ParagraphParamSpec rulesPS =
    HdfsParams.EXTRA_AUTH_TO_LOCAL_RULES;
  private static final StringListParamSpec realmsPS =
    HdfsParams.TRUSTED_REALMS;

  private static Logger LOG =
      LoggerFactory.getLogger(AuthToLocalEvaluator.class);

  /**
   * Construct an  {@code AuthToLocalEvaluator}.
   *
   * @param propertyName The name of the {@code Configuration} entry where the
   *                     computed value will be stored
   */
  public AuthToLocalEvaluator(String propertyName) {
    // The range map covers all service versions with the one property name, so every version
    // writes the computed rules to the same property.
    super(null,
          ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
                               propertyName));
  }

  /**
   * Get the auth-to-local rules for a service, including Ranger and KMS
   * principals when Ranger and Kerberos are enabled.
   * @param sdp Service Data Provider
   * @param hdfsService DB Service
   * @param separator delimiter in rules
   * @return auth-to-local rules for HDFS like service
   */
  public static String getAuthToLocalRules(ServiceDataProvider sdp,
      DbService hdfsService, String separator) {
    final String propValue;
    // The && short-circuits, so the Kerberos check runs only when a Ranger dependent was found.
    if (isRangerEnabled(hdfsService, sdp)
             && isKerberosEnabled(hdfsService, sdp)) {
      DbService rangerService = getRangerService(hdfsService, sdp);
      // The realm comes from the SCM-wide configuration, not from the HDFS service.
      final String serviceRealm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM,
          CmfEntityManager.currentCmfEntityManager().getScmConfigProvider());
      // Insertion order is kept, so entries reach the builder as admin, tagsync, usersync, then
      // keyadmin; any role type with no roles, or whose principal fails to parse, is simply
      // absent.
      final Map<String, String> principals = Maps.newLinkedHashMap();
      addRangerPrincipals(principals, rangerService, sdp);
      addKmsPrincipal(principals, hdfsService, sdp);

      // Both branches pass the same specs, "{DEFAULT_RULES}" literal and separator; only this
      // branch adds the realm and the principals map.
      propValue = HadoopCommonHelpers.makeAuthToLocalRulesRanger(
          hdfsService, rulesPS, realmsPS, serviceRealm,
          "{DEFAULT_RULES}", separator, principals);
    } else {
      propValue =
          HadoopCommonHelpers.makeAuthToLocalRules(hdfsService, rulesPS,
              realmsPS, "{DEFAULT_RULES}", separator);
    }
    return propValue;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
    throws ConfigGenException {
    final ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();

    DfsConnector connector = ConfigEvaluatorHelpers
            .getCurrentOrDependencyConnector(sdp.getServiceHandlerRegistry(),
                                             service,
                                             DfsConnector.TYPE);
    // A null connector means the service neither has a DFS connector nor reaches one through a
    // direct dependency, so dependents are searched instead.
    if (connector == null) {
      // We may be auto-configuring this HDFS service. Here, we search for the
      // DFS services to use dependencies.

      List<DfsConnector> conns = ConfigEvaluatorHelpers
              .getAllCurrentOrDependentConnectors(
                sdp.getServiceHandlerRegistry(),
                sdp.getConfigHelper(),
                service, DfsConnector.TYPE);

      if (conns.isEmpty()) {
        // With no DFS service anywhere, the property is not emitted at all.
        return ImmutableList.of();
      } else if (conns.size() > 1) {
        LOG.warn("Found more than one DFS service in dependents. Will choose one arbitrarily.");
      }
      // When several are found, the first in list order is used after the warning.
      connector = Iterables.getFirst(conns, null);
    }

    // Rules are built for the connector's DFS service, which may differ from the service being
    // configured, and joined with newlines.
    String propValue = getAuthToLocalRules(sdp, connector.getService(), "\n");

    return ImmutableList.of(new EvaluatedConfig(propertyName, propValue));
  }
  
  private static DbService getRangerService(DbService hdfsService,
                                           ServiceDataProvider sdp) {
    // An HDFS version that does not support the Ranger authorization parameter is treated as
    // having no Ranger service, skipping the dependent lookup.
    if (! (HdfsParams.RANGER_AUTHORIZATION_ENABLE.supportsVersion(
         hdfsService.getServiceVersion()))) {
      return null;
    }
    
    // Null when no RANGER dependent exists; Guava's getOnlyElement throws IllegalArgumentException
    // if there is more than one.
    return getOnlyDependent(hdfsService, "RANGER", sdp);
  }

  private static boolean isRangerEnabled(DbService hdfsService,
     ServiceDataProvider sdp) {
    // True only when the version supports Ranger authorization and exactly one Ranger dependent
    // exists.
    return getRangerService(hdfsService, sdp) != null;
  }

  private static void addRangerPrincipals(Map<String, String> principals,
      DbService rangerService, ServiceDataProvider sdp) {
    // Add ranger admin principal
    addRangerRolePrincipal(principals, RANGER_ADMIN_USER_NAME,
        RANGER_ADMIN_PRINCIPAL, "RANGER_ADMIN", rangerService, sdp);


    // Add ranger tagsync principal
    addRangerRolePrincipal(principals, RANGER_TAGSYNC_USER_NAME,
        RANGER_TAGSYNC_PRINCIPAL, "RANGER_TAGSYNC", rangerService, sdp);


    // Add ranger usersync principal
    addRangerRolePrincipal(principals, RANGER_USERSYNC_USER_NAME,
        RANGER_USERSYNC_PRINCIPAL, "RANGER_USERSYNC", rangerService, sdp);

  }
  
  private static void addRangerRolePrincipal(Map<String, String> principals,
      String roleUserName, String defaultPrincipal, String roleType,
      DbService rangerService, ServiceDataProvider sdp) {
    ServiceHandler rangerSh =
        sdp.getServiceHandlerRegistry().get(rangerService);
    // The handler supplies the config spec; the roles themselves come from the Ranger service.
    RoleHandler rh = rangerSh.getRoleHandler(roleType);
    Set<DbRole> roles = rangerService.getRolesWithType(roleType);
    if (!CollectionUtils.isEmpty(roles)) {
      // Only one role's principal is read; with several roles of this type, which one is used
      // depends on the set's iteration order.
      DbRole rangerAdminRole = roles.iterator().next();
      ParamSpec<String> ps = rh.getConfigSpec().getParam(
          FirstPartyCsdServiceTypes.KERBEROS_ROLE_PRINC_NAME);
      if (ps == null) {
        // No principal-name parameter for this role type, so the fixed default principal is used.
        principals.put(roleUserName, defaultPrincipal);
      } else {
        try {
          principals.put(roleUserName, ps.extract(rangerAdminRole));
        } catch (ParamParseException ex) {
          // On a parse failure the entry is left out and the rules are built without it.
          LOG.error(String.format("Error parsing the Kerberos Principal for role type %s", roleType));
        }
      }
    }
  }

  private static void addKmsPrincipal(Map<String, String> principals, DbService hdfsService, ServiceDataProvider sdp) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandler hdfsServiceHandler = sdp.getServiceHandlerRegistry().get(hdfsService);
    // Only satisfied dependencies are considered, then filtered to the two Ranger KMS service
    // types.
    List<DbService> deps = hdfsServiceHandler.getDependencies(em, hdfsService, true).getSatisfied();
    List<DbService> rangerKmsServiceList = deps.stream()
            .filter(s -> s.getServiceType().equals("RANGER_KMS") ||
                         s.getServiceType().equals("RANGER_KMS_KTS"))
            .collect(Collectors.toList());

    if (!CollectionUtils.isEmpty(rangerKmsServiceList)) {
      // Guava's getOnlyElement throws if both RANGER_KMS and RANGER_KMS_KTS are satisfied
      // dependencies.
      DbService rangerKmsService = Iterables.getOnlyElement(rangerKmsServiceList);
      ServiceHandler kmsServiceHandler =
              sdp.getServiceHandlerRegistry().get(rangerKmsService);

      // A service-level principal parameter, unlike the role-level one read for Ranger roles.
      ParamSpec<String> ps = kmsServiceHandler.getConfigSpec()
              .getParam(FirstPartyCsdServiceTypes.KERBEROS_PRINC_NAME);

      try {
        principals.put(RANGER_KMS_USER_NAME,
                ps.extract(rangerKmsService));
      } catch (ParamParseException ex) {
        LOG.error(String.format("Error parsing the Kerberos Principal for service %s",
                rangerKmsService.getName()));
      }
    }
  }
  // Return the one dependent service of the given type. Null if no matching
  // dependent service is found.
  private static DbService getOnlyDependent(DbService service,
                                            String serviceType,
                                            ServiceDataProvider sdp) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Dependents are looked up by service type string through DependencyUtils.
    List<DbService> services = DependencyUtils.getDependentServicesOfType(em, sdp.getServiceHandlerRegistry(), service, serviceType);
    return Iterables.getOnlyElement(services, null);
  }

  private static boolean isKerberosEnabled(DbService service,
                ServiceDataProvider sdp) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);
    // Kerberos counts as enabled exactly when the service handler reports that the service
    // requires credentials.
    return sh.requiresCredentials(em, service);
  }
}
