/*
 * Base for commands that turn on Llama high availability for an Impala service. A subclass first
 * calls validateArgs to check the requested Llama hosts and learn whether a ZooKeeper dependency
 * still has to be set. It then passes that result to addCreateLlamaSteps, which appends the
 * matching work to the caller's step list. The shared handler sh is consulted only to decide
 * whether a wait for credential generation is appended. The nested message keys name each step,
 * and HA_REV_MSG labels the ZooKeeper configuration change.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.EnableLlamaHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.HaUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * Enable Llama High Availability.
 */
public abstract class AbstractEnableLlamaCommand<A extends EnableLlamaHaCmdArgs>
        extends AbstractServiceCmdWorkCommand<A> {

  /**
   * Each key carries its message key and declared argument count; only DEPLOY_CLIENT_CONFIG
   * declares one argument, the rest take none.
   */
  @VisibleForTesting
  protected enum MessageKeys implements I18nKey {
    ADD_FIRST_LLAMA("message.command.service.impala.enableLlama.addFirstLlama.name", 0),
    ADD_SECOND_LLAMA("message.command.service.impala.enableLlama.addSecondLlama.name", 0),
    SET_ZOOKEEPER_DEPENDENCY("message.command.service.impala.enableLlama.setZkDependency.name", 0),
    WAIT_FOR_GENERATE_CREDENTIALS("message.command.service.impala.enableLlama.waitForGenerateCredentials.name", 0),
    DEPLOY_CLIENT_CONFIG("message.command.service.impala.enableLlama.deployClientConfig.name", 1),
    RM_REVISION_MESSAGE("message.command.service.impala.enableLlama.rmRevisionMessage", 0),
    HA_REVISION_MESSAGE("message.command.service.impala.enableLlama.haRevisionMessage", 0);
    MessageKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
    private final String key;
    private final int argc;
    public String getKey() { return key; }
    public int getNumArgs() { return argc; }
  }

  protected static final MessageWithArgs RM_REV_MSG =
      MessageWithArgs.of(MessageKeys.RM_REVISION_MESSAGE);
  protected static final MessageWithArgs HA_REV_MSG =
      MessageWithArgs.of(MessageKeys.HA_REVISION_MESSAGE);
  /**
   * Role type string of the LLAMA role, used both when validating hosts and when creating the
   * roles.
   */
  protected static final String LLAMA_RT = ImpalaServiceHandler.RoleNames.LLAMA.name();

  protected final ImpalaServiceHandler sh;

  protected AbstractEnableLlamaCommand(ImpalaServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  /**
   * Validate command arguments and return the ZooKeeper service to be used as
   * a dependency, if necessary, or {@code null} otherwise.
   */
  protected DbService validateArgs(CmfEntityManager em, DbService impala,
      String llama1HostId, String llama2HostId, Long zkId) {
    // Either host id may be null; a null host is neither validated here nor turned into a role in
    // addCreateLlamaSteps.
    if (llama1HostId != null) {
      HaUtils.validateHost(llama1HostId, impala, LLAMA_RT);
    }
    DbService zkDependencyToSet = null;
    // ZooKeeper is checked or chosen only when a second (standby) host is requested, so a request
    // with one Llama never touches zkId.
    if (llama2HostId != null) {
      HaUtils.validateHost(llama2HostId, impala, LLAMA_RT);
      // Distinctness can only be checked when both ids are present; two nulls or one null pass.
      if (llama1HostId != null && llama1HostId.equals(llama2HostId)) {
        throw new IllegalArgumentException(
            "Primary and standby Llama hostIds must be distinct");
      }
      // Check or set ZooKeeper dependency.
      DbService zkService;
      try {
        zkService = ImpalaParams.ZOOKEEPER_FOR_LLAMA_HA.extractFromStringMap(
            impala.getServiceConfigsMap(), impala.getServiceVersion());
      } catch (ParamParseException e) {
        throw new IllegalStateException("Count not obtain ZooKeeper dependency", e);
      }
      // An already configured ZooKeeper wins and zkId is ignored, so the method returns null and
      // no config step is added; only when none is configured is zkId looked up and returned for
      // the caller to set.
      if (zkService == null) {
        if (zkId == null) {
          throw new IllegalArgumentException(
              "Missing argument: ZooKeeper service to use for auto failover");
        }
        zkService = em.findService(zkId);
        zkDependencyToSet = zkService;
      }
      HaUtils.validateZk(sdp, zkService, impala);
    }
    return zkDependencyToSet;
  }

  /**
   * Appends common work to create Llama role instances and make other required
   * configuration changes when Llama HA is enabled.
   */
  protected void addCreateLlamaSteps(CmfEntityManager em, DbService impala,
      String llama1HostId, String llama1Name, String llama2HostId,
      String llama2Name, DbService zkDependency, List<CmdStep> steps) {
    // Steps are appended in a fixed order: ZooKeeper setting, first Llama, second Llama, then the
    // credentials wait.
    if (zkDependency != null) {
      steps.add(CmdStep.of(
          SetConfigCmdWork.forService(impala,
              ImpalaParams.ZOOKEEPER_FOR_LLAMA_HA, zkDependency, HA_REV_MSG),
          MessageWithArgs.of(MessageKeys.SET_ZOOKEEPER_DEPENDENCY)));
    }
    if (llama1HostId != null) {
      steps.add(CmdStep.of(
          CreateRoleCmdWork.of(impala, em.findHostByHostId(llama1HostId),
              LLAMA_RT, llama1Name),
          MessageWithArgs.of(MessageKeys.ADD_FIRST_LLAMA)));
    }
    if (llama2HostId != null) {
      steps.add(CmdStep.of(
          CreateRoleCmdWork.of(impala, em.findHostByHostId(llama2HostId),
              LLAMA_RT, llama2Name),
          MessageWithArgs.of(MessageKeys.ADD_SECOND_LLAMA)));
    }
    // When the service needs credentials, a final step waits on the global command named
    // GenerateCredentials.
    if (sh.requiresCredentials(em, impala)) {
      ExecGlobalCmdWork waitForCredentials = ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials"));
      steps.add(CmdStep.of(waitForCredentials,
          MessageWithArgs.of(MessageKeys.WAIT_FOR_GENERATE_CREDENTIALS)));
    }
  }
}
