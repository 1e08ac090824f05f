/*
 * Defines the Sqoop 2 service for releases below CDH 6.0.0: its single role type, its parameters,
 * commands, parcel tags and first-run steps. The constructor builds the SQOOP_SERVER role handler
 * and the role handler map. It then registers the start, stop, restart, user-directory,
 * decommissioned-host start and server upgrade commands, adds database creation from CDH 5.3, and
 * finally calls initialize. getSimpleStepsBeforeStart applies the same 5.3 threshold. TYPE is the
 * factory that builds a handler for a given release, and validation adds a deprecation warning to
 * the inherited validators.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A handler for the Sqoop service.
 */
public class SqoopServiceHandler extends AbstractServiceHandler {
  public static final String SERVICE_TYPE = "SQOOP";

  /**
   * The service description.
   */
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.sqoop2.desc";

  /**
   * The version of CDH from which this service is no longer offered.
   */
  public static final Release LESS_THAN = CdhReleases.CDH6_0_0;

  /**
   * Sqoop role names.
   */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    /**
     * The only role type. Its name is the key for its config locator under the SQOOP service type,
     * and the upgrade command uses it to select server roles.
     */
    SQOOP_SERVER;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, this.name());
    }
  }

  private final SqoopServerRoleHandler sqoopServerRoleHandler;
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  /**
   * Construct a new {@code SqoopServiceHandler} instance.
   *
   * @param serviceDataProvider service data provider
   * @param serviceVersion version CDH used by this service
   */
  public SqoopServiceHandler(ServiceDataProvider serviceDataProvider,
      Release serviceVersion) {
    super(serviceDataProvider, serviceVersion, SERVICE_TYPE,
        SERVICE_DESCRIPTION_RESOURCE_ID);

    sqoopServerRoleHandler =
        new SqoopServerRoleHandler(this, serviceDataProvider);
    // Map built from the single server role handler and returned unchanged by getRoleHandlerMap.
    roleHandlers = HandlerUtil.makeRoleHandlerMap(sqoopServerRoleHandler);

    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this,
        serviceDataProvider),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, serviceDataProvider),
        new AbstractRestartCommands.GenericRestartServiceCommand(this,  serviceDataProvider),
        new CreateSqoopUserDirCommand(this, serviceDataProvider),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(this, serviceDataProvider)
    );
    // The upgrade command receives this handler so it can call requiresCredentials while building
    // its work.
    addServiceCommands(new SqoopServerUpgradeCommand(this, serviceDataProvider));

    // The database creation command is registered only for services at CDH 5.3 or later.
    if (serviceVersion.atLeast(CdhReleases.CDH5_3_0)) {
      addServiceCommands(new SqoopCreateDatabaseCommand(this, serviceDataProvider));
    }

    // Runs only after the role handlers and every command above have been set up.
    initialize();
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Adds the Sqoop-specific parameters to those the base proposes; as a set union, duplicates
    // appear once.
    return Sets.union(proposed, SqoopParams.SERVICE_PARAMS);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public List<String> getOptionalParcelTagsImpl() {
    return ImmutableList.of("cdh-plugin", "sqoop2-plugin");
  }

  @Override
  public List<CmdStep> getSimpleStepsBeforeStart(DbService service) {
    List<CmdStep> ret = Lists.newArrayList();

    // Creating the Sqoop user directory is always the first step, ahead of the optional database
    // step.
    ret.add(CmdStep.of(
        ExecSvcCmdWork.of(service, "CreateSqoopUserDir",
            SvcCmdArgs.of()),
        MessageWithArgs.of("message.first_run.step.create_sqoop_user_dir")));

    // Uses the same CDH 5.3 threshold as the constructor's registration of the database command,
    // so older services get only the directory step.
    if (service.getServiceVersion().atLeast(CdhReleases.CDH5_3_0)) {
      ret.add(CmdStep.of(
          ExecSvcCmdWork.of(service,
              "SqoopCreateDatabase", SvcCmdArgs.of()),
              MessageWithArgs.of("message.first_run.step.create_sqoop_db")));
    }

    return ret;
  }

  @Override
  public String getPrimaryComponentName() {
    return "sqoop2";
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbService service) {
    // Credentials are never required before CDH 5.4
    if (service.getServiceVersion().lessThan(CdhReleases.CDH5_4_0)) {
      return false;
    }
    // From CDH 5.4 on, the answer depends on whether the service chosen by the MAPREDUCE_YARN
    // parameter requires credentials.
    return DependencyUtils.dependencyRequiresCredentials(service, this,
        SqoopParams.MAPREDUCE_YARN, cmfEM);
  }

  @Override
  protected String getEnvironmentSafetyValveTemplateName() {
    return "sqoop_env_safety_valve";
  }

  @Override
  protected List<Validator> getAdditionalValidators() {

    List<Validator> validators = super.getAdditionalValidators();
    // Appends to the list returned by the base class, so that list has to be mutable.
    validators.add(new DeprecatedServiceValidator(DEPRECATION_WARNING_KEY, DEPRECATION_VALIDATOR_PRODUCER_ID));
    return validators;
  }

  /**
   * Warning to display if this service is deprecated.
   */
  @VisibleForTesting
  static final String DEPRECATION_WARNING_KEY =
      "message.sqoop2.deprecationWarning";
  /**
   * Producer id for validators issued because this service is deprecated.
   */
  @VisibleForTesting
  static final String DEPRECATION_VALIDATOR_PRODUCER_ID = "sqoop_deprecation_validator";

  /**
   * Factory for handlers of this service; LESS_THAN is the release from which the service is no
   * longer offered.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, null, LESS_THAN) {
    @Override
    public ServiceHandler createHandlerImpl(Release release, ServiceDataProvider sdp) {
      return new SqoopServiceHandler(sdp, release);
    }
  };
}
