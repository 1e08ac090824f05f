/*
 * Builds the host process that installs one service's client configuration on a host. makeProcess
 * takes the service id as its only argument. It uses a configuration generated for the host's
 * gateway role of that service when there is one, and otherwise the service's stored
 * configuration. It fills a root-run process with the deploy script, the configuration archive,
 * parcel tags, and environment values for directory names, priority and service version. The other
 * overrides set the command's name, texts, expected exit code, required host health, timeout, and
 * its internal, non-exclusive status.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractOneOffHostCommand;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ClientConfigMetadata;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Deploy configurations to each of a set of host.
 */
/* TODO: Add a restriction for the concurrency to ClientConfigManager to make sure multiple hosts don't fall over
 * trying to install
 */
public class HostDeployClientConfigCommand extends AbstractOneOffHostCommand<CmdArgs> {
  public static final String COMMAND_NAME = "deployClientConfig";

  /**
   * makeProcess also uses this name when it creates the DbProcess.
   */
  @VisibleForTesting
  public static final String PROCESS_NAME = "deploy-client-config";

  /**
   * Placed before the service name to form the directory name passed as the script's second
   * argument.
   */
  private static final String DIRECTORY_PREFIX = "conf.cloudera.";

  public HostDeployClientConfigCommand(HostHandler hostHandler, ServiceDataProvider sdp) {
    super(hostHandler, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOST_DEPLOY_CLIENT_CONFIG;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.host.deployClientConfig.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.host.deployClientConfig.help");
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected int getExpectedExitCode() {
    // Zero is the only exit code reported as expected for the deploy process.
    return 0;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.host.deployClientConfig.unavailable");
  }

  @Override
  protected Enums.ScmHealth getRequiredHostHealth() {
    // Hosts must report GOOD health for this command.
    return Enums.ScmHealth.GOOD;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // A base of 60 seconds is handed to getHBAdjustedTimeout, which returns the actual timeout.
    return getHBAdjustedTimeout(60);
  }

  /**
   * @return a process, with program, arguments, environment, and configuration data all set.
   */
  @Override
  protected DbProcess makeProcess(DbHost host, List<String> arguments) {
    // Exactly one argument is required: the service id as decimal text. A non-numeric value makes
    // Long.valueOf throw NumberFormatException.
    Preconditions.checkArgument(arguments.size() == 1);
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbService service = em.findService(Long.valueOf(arguments.get(0)));
    if (service == null) {
      // An unknown service id fails with a localized IllegalArgumentException, as does a service
      // whose handler has no client configuration handler.
      throw new IllegalArgumentException(I18n.t("message.command.host.deployClientConfig.noService"));
    }
    ClientConfigHandler cch = sdp.getServiceHandler(service).getClientConfigHandler();
    if (cch == null) {
      throw new IllegalArgumentException(
        I18n.t("message.command.host.deployClientConfig.noHandler"));
    }
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    //check for this host receiving a "client" config because of having a gateway role
    DbClientConfig cc;
    Long priority;
    RoleHandler gatewayRH = cch.getGatewayRoleHandler();
    DbRole gateway = null;
    // Takes the first role on the host whose handler is the very same instance as the gateway role
    // handler; the comparison is by identity, not equals.
    for (DbRole dbRole : host.getRoles()) {
      if (gatewayRH == shr.getRoleHandler(dbRole)) {
        gateway = dbRole;
        break;
      }
    }

    if (gateway != null) {
      try {
        // A gateway role gets a configuration generated for it and a priority computed for that
        // role. A generation failure is rethrown as a RuntimeException naming the gateway.
        cc = cch.createClientConfig(gateway);
        priority = cch.getPriority(service, gateway);
      } catch (DaemonRoleHandler.ProcessSupplierException e) {
        throw new RuntimeException("Failed to generate client configs for gateway role: " + gateway);
      }
    } else {
      // Without a gateway role, the service's stored configuration is used, with the priority
      // computed for no role.
      cc = service.getClientConfig();
      priority = cch.getPriority(service, null);
    }

    // TODO: do we need to throw an exception in this case?
    if (cc == null) {
      throw new IllegalArgumentException(I18n.t("message.command.host.deployClientConfig.noClientConfig"));
    }

    ClientConfigMetadata ccm = cch.getClientConfigMetadata();

    DbProcess process = new DbProcess(PROCESS_NAME);
    process.setUser("root");
    process.setGroup("root");
    process.setProgram("client/deploy-cc.sh");
    process.setRequiredParcelTags(ParcelHelpers.getRequiredParcelTags(service));
    process.setOptionalParcelTags(ParcelHelpers.getOptionalParcelTags(service));
    // The first argument is the archive's file name. For a service named hdfs1, the second is the
    // prefix followed by hdfs1.
    process.setArguments(ImmutableList.of(cc.getFilename(), DIRECTORY_PREFIX + service.getName()));
    process.setConfigurationData(cc.getConfigArchive());
    // Environment values come from the handler's client config metadata, the chosen priority, the
    // service type and the service version as text.
    process.getEnvironment().put("DIRECTORY_NAME", ccm.srcName);
    process.getEnvironment().put("ETC_DIR_NAME", ccm.etcDirName);
    process.getEnvironment().put("ALT_NAME", ccm.altName);
    process.getEnvironment().put("PRIORITY", priority.toString());
    process.getEnvironment().put("SERVICE_TYPE", service.getServiceType());
    process.getEnvironment().put("CDH_VERSION", String.valueOf(service.getServiceVersion()));
    return process;
  }
}
