/*
 * Builds one command that deploys client configuration for each service in a cluster whose handler
 * registry offers a DEPLOY_CLIENT_CONFIG command. constructWork and checkAvailabilityImpl walk the
 * same services from the current entity manager and skip services without such a handler. Each
 * eligible service becomes an ExecSvcCmdWork over all its roles, and all of them are wrapped in a
 * single scattered async step inside a sequence. Message keys are derived from MSG_KEY_INFIX and
 * COMMAND_WORK_NAME, so renaming either changes every key these enums produce.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Command to deploy the client configuration for a cluster. It delegates to
 * the client configuration deployment command of every service in the cluster
 * that has one.
 */
public class DeployClusterClientConfigCommand
    extends AbstractClusterCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "DeployClusterClientConfig";

  private static final String COMMAND_WORK_NAME = "deployClusterClientConfigCmdWork";

  /**
   * Shared by I18nKeysForCommand.getKey and getMsgKeyInfix, so command keys and the superclass's
   * keys use the same prefix.
   */
  private static final String MSG_KEY_INFIX = "cluster.deployClientConfig";

  @VisibleForTesting
  @SuppressWarnings("serial")
  public static enum I18nKeysForCommand implements I18nKey {
    /**
     * NAME uses the no-argument constructor, so it takes 0 message arguments; WAITSTEP takes 0 and
     * CMDSTEP takes 1.
     */
    NAME, WAITSTEP(0), CMDSTEP(1);

    private final int argc;

    I18nKeysForCommand() {
      this(0);
    }

    I18nKeysForCommand(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, CMDSTEP yields "message.command.cluster.deployClientConfig.cmdstep".
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  @VisibleForTesting
  @SuppressWarnings("serial")
  static enum I18nKeysForCmdWork implements I18nKey {
    /**
     * PARALLEL expects two arguments, the command name and the braced service list; its key is
     * "message.deployClusterClientConfigCmdWork.parallel".
     */
    PARALLEL(2), SUCCESS(2);

    private final int argc;

    I18nKeysForCmdWork(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format("message.%s.%s", COMMAND_WORK_NAME, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public DeployClusterClientConfigCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, CmdArgs args)
      throws CmdNoopException {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<CmdWork> cmdWorks = Lists.newArrayList();
    List<String> serviceNames = Lists.newArrayList();
    for (DbService service : cmfEM.findServicesInCluster(cluster)) {
      ServiceCommandHandler sch = shr.get(service)
          .getServiceCommand(CommandPurpose.DEPLOY_CLIENT_CONFIG);
      if (sch == null) {
        // This service does not allow for deploying client configs.
        continue;
      }
      cmdWorks.add(ExecSvcCmdWork.of(service,
          sch.getName(), SvcCmdArgs.of(service.getRoles()),
          true));
      // Names are collected in the same order as the works, so with services hdfs and hive the
      // step message shows "{hdfs,hive}".
      serviceNames.add(service.getName());
    }

    // Run all service deployments in parallel as a single async step.
    AsyncCmdWork async = AsyncCmdWork.of(
        CmdStep.of(ScatterCmdWork.of(cmdWorks)),
        MessageWithArgs.of(I18nKeysForCmdWork.PARALLEL,
            getName(), "{" + StringUtils.join(serviceNames, ',') + "}"));
    return SeqCmdWork.of(async);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster cluster) {
    // Available if any service in the cluster can deploy its client config.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    for (DbService service : em.findServicesInCluster(cluster)) {
      ServiceCommandHandler ch = shr.get(service)
          .getServiceCommand(CommandPurpose.DEPLOY_CLIENT_CONFIG);
      if (ch == null) {
        continue;
      }
      // A null result means the service's command is available, so one available service makes the
      // whole command available.
      if (ch.checkAvailability(service) == null) {
        return null;
      }
    }
    // Reached when the cluster has no services, none has a deploy handler, or every handler
    // reports itself unavailable.
    return getUnavailableMessage();
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_DEPLOY_CLIENT_CONFIG;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.DEPLOY_CLIENT_CONFIG;
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries go through the superclass's simpleRetry and add no command-specific preparation.
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public boolean isExclusive() {
    // Returning false marks the command as not exclusive.
    return false;
  }
}
