/*
 * Defines the AUTH service by wiring up the AUTHSERVER and load balancer role handlers, the
 * generic bring-up, bring-down and restart commands, the extra service params and the TLS
 * validators. Creating the service stores fresh random Keycloak admin and monitor passwords and
 * starts the shared login monitor, and uninstalling stops it again. After the service starts, two
 * steps follow in list order: creating the initial Keycloak realm and then the Keycloak clients.
 * At most one AUTH service may exist, and it is not a cluster member.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.enterprise.crypto.RandomUtils;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AuthService manages supporting services for security.
 */
public class AuthServiceHandler extends AbstractServiceHandler {

  public static final String SERVICE_TYPE = "AUTH";

  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    AUTHSERVER,
    AUTH_LOAD_BALANCER;

    @Override
    public ConfigLocator getConfigLocator() {
      // Each role type gets a locator keyed by both the AUTH service type and its own enum name.
      return ConfigLocator.getConfigLocator(AuthServiceHandler.SERVICE_TYPE,
          name());
    }
  }

  public AuthServiceHandler(ServiceDataProvider sdp) {
    super(sdp,
        Range.closedOpen(CmReleases.MGMT, CmReleases.MGMT.nextMajorRelease()),
        SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID,
        "ROLE_ADMIN");
    AuthRoleHandler authRoleHandler = new AuthRoleHandler(this, sdp);
    AuthLoadBalancerRoleHandler authLoadBalancerRoleHandler = new AuthLoadBalancerRoleHandler(this, sdp);
    List<RoleHandler> roleHandlerList = new ArrayList<>();
    roleHandlerList.add(authRoleHandler);
    roleHandlerList.add(authLoadBalancerRoleHandler);
    // The role handlers and the service commands are in place before initialize() runs at the end
    // of the constructor.
    roleHandlers = HandlerUtil.makeRoleHandlerMap(roleHandlerList);

    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, sdp),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, sdp),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, sdp),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, sdp));

    initialize();
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.SINGLE_SIGN_ON;
  }

  /**
   * @return the param specs used by this service which are in addition to the
   *         standard ones for all services.
   */
  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    ImmutableSet.Builder<ParamSpec<?>> authParamSpecs = new ImmutableSet.Builder<>();
    authParamSpecs.addAll(proposed);
    authParamSpecs.addAll(AuthParams.SERVICE_PARAMS);
    return authParamSpecs.build();
  }

  @Override
  public String getDefaultAuthorityForParamSpecs() {
    // The same authority that the constructor passes to the superclass.
    return "ROLE_ADMIN";
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return this.roleHandlers;
  }

  @Override
  public int getMaxInstanceCount() {
    // Only one AUTH service may exist, and AuthServiceLoginMonitor takes the single element of the
    // AUTH service list.
    return 1;
  }

  @Override
  public boolean isClusterMember() {
    return false;
  }

  private void generateKeycloakPasswords(CmfEntityManager cmfEM, DbService service) {
    OperationsManager om = getServiceDataProvider().getOperationsManager();
    // Each password comes from its own call with length argument 128, so the admin and monitor
    // passwords are generated independently.
    String adminPassword = RandomUtils.getRandomPassword(128);
    String monitorPassword = RandomUtils.getRandomPassword(128);
    // The config changes below are recorded under the internal Keycloak admin password revision,
    // whose message names the service.
    om.beginConfigWork(cmfEM,
        DbRevision.InternalRevisions._INTERNAL_KEYCLOAK_ADMIN_PASSWORD_REVISION_.createRevisionMessage(service
            .getDisplayName()), false);
    // Stored against the service, with the four trailing arguments passed as null.
    om.setConfig(cmfEM, AuthParams.ADMIN_PASSWORD, adminPassword, service, null, null, null, null);
    om.setConfig(cmfEM, AuthParams.MONITOR_USER_PASSWORD, monitorPassword, service, null, null, null, null);
  }

  @Override
  public void onCreate(CmfEntityManager em, DbService service) {
    generateKeycloakPasswords(em, service);

    // The monitor is a process-wide singleton, so this starts the one shared thread; if it is
    // already running, start only logs.
    AuthServiceLoginMonitor loginMonitor = AuthServiceLoginMonitor.getSingleton(
        getServiceDataProvider().getEntityManagerFactory());
    loginMonitor.start();
  }

  @Override
  public void onUninstall(CmfEntityManager em) {
    // The base uninstall runs before the monitor thread is stopped and joined.
    super.onUninstall(em);

    AuthServiceLoginMonitor loginMonitor = AuthServiceLoginMonitor.getSingleton(
        getServiceDataProvider().getEntityManagerFactory());
    loginMonitor.stop();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    ServiceDataProvider serviceDataProvider = getServiceDataProvider();
    List<Validator> validators = super.getAdditionalValidators();

    // Each of the four validators below makes one keystore or PEM setting required only when
    // ENABLE_TLS is true.
    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
        AuthParams.JKS_KEYSTORE_PATH,
        "keystore_file_required_for_ssl_validator",
        SSLParams.I18nKeys.KEYSTORE_FILE_REQUIRED.getKey())
        .ifOtherParamEquals(AuthParams.ENABLE_TLS, true)
        .build());

    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
        AuthParams.JKS_KEYSTORE_PASSWORD,
        "keystore_password_required_for_ssl_validator",
        SSLParams.I18nKeys.KEYSTORE_PASS_REQUIRED.getKey())
        .ifOtherParamEquals(AuthParams.ENABLE_TLS, true)
        .build());

    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
        AuthParams.PEM_CERT,
        "pem_certificate_required_for_ssl",
        SSLParams.I18nKeys.PEM_CERTIFICATE_REQUIRED.getKey())
        .ifOtherParamEquals(AuthParams.ENABLE_TLS, true)
        .build());

    validators.add(ConditionallyRequiredConfigsValidator.builder(serviceDataProvider,
        AuthParams.PEM_PRIVATE_KEY,
        "pem_private_key_required_for_ssl",
        SSLParams.I18nKeys.PEM_PRIVATE_KEY_REQUIRED.getKey())
        .ifOtherParamEquals(AuthParams.ENABLE_TLS, true)
        .build());

    return validators;
  }

  @Override
  protected List<CmdStep> getSimpleStepsAfterStart(DbService service) {
    // The realm step comes first in the list, ahead of the client creation step.
    CmdStep create =
        CmdStep.of(new CreateInitialKeycloakRealmCmdWork(service.getId()));
    CmdStep clients =
        CmdStep.of(new CreateKeycloakClientsCmdWork(service.getId()));
    return ImmutableList.of(create, clients);
  }

  @Override
  protected Set<DbRole> getRolesWithPrimaryStatusLinks(DbService service) {
    ImmutableSet.Builder<DbRole> builder = ImmutableSet.builder();
    // Only load balancer roles provide primary status links; AUTHSERVER roles are left out.
    builder.addAll(service.getRolesWithType(RoleNames.AUTH_LOAD_BALANCER.name()));
    return builder.build();
  }

  static final Logger LOG = LoggerFactory.getLogger(AuthServiceHandler.class);

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.auth.desc";
  public static final String LONG_NAME = "Authentication Service";
  private final ImmutableMap<String, RoleHandler> roleHandlers;
}
