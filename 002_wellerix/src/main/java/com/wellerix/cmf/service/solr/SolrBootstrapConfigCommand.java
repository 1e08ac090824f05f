/*
 * Builds and describes the command that loads a saved Solr configuration from the metadata
 * directory into ZooKeeper. checkAvailabilityImpl lets the command run only while the ZooKeeper
 * dependency reports RUNNING. constructWork first asks SolrCommandHelpers whether the service
 * state allows the command, and a non-null message stops it. It then picks the upgrade server and
 * metadata directory and wraps them in a single SolrBootstrapConfigCmdWork. That work runs
 * solr/solr.sh on the chosen role's host as the role's user. It stores only the role id and
 * directory, under Jackson property names, so the work can be rebuilt from its serialized form.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Runs the Solr "upgrade bootstrap-config" step on the Solr Server chosen for upgrades: the
 * configuration saved in the service's metadata directory is loaded into ZooKeeper.
 */
public class SolrBootstrapConfigCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "SolrBootstrapConfig";
  /**
   * Shared by the I18nKeys keys and getMsgKeyInfix, so the command's messages all live under
   * message.command.service.solr.bootstrapConfig.
   */
  private static final String MSG_KEY_INFIX = "service.solr.bootstrapConfig";

  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * Takes no message arguments, as the 0 passed here shows.
     */
    ZK_NOT_RUNNING(0);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For ZK_NOT_RUNNING this gives
      // "message.command.service.solr.bootstrapConfig.zk_not_running", so renaming a constant
      // changes its key.
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  protected SolrBootstrapConfigCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException {
    // A non-null message means the service state rules the command out, so no work is built.
    MessageWithArgs msg = SolrCommandHelpers.checkState(service);
    if (msg != null) {
      throw new CmdWorkCreationException(msg);
    }
    // Any failure to build the work surfaces before the command starts: of() throws
    // NullPointerException for a null role or role id, and the constructor rejects a blank
    // directory.
    return SolrBootstrapConfigCmdWork.of(SolrCommandHelpers.findSolrServerForUpgrade(service),
        SolrCommandHelpers.findMetadataDirectory(service));
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // The configuration goes into ZooKeeper, so ZooKeeper must be running.
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Resolves the ZooKeeper service through the dependency chain, using the entity manager bound
    // to the current context.
    DbService zk = DependencyUtils.getDependencyTypeFromChain(service, shr,
        CmfEntityManager.currentCmfEntityManager(), "ZOOKEEPER");
    // The null check short-circuits before shr.get is called. This check requires the whole
    // ZooKeeper service state to be RUNNING, which is stricter than the backup command's
    // hasSufficientRunningRoles test.
    if (zk == null || shr.get(zk).computeServiceState(zk) != ServiceState.RUNNING) {
      return MessageWithArgs.of(I18nKeys.ZK_NOT_RUNNING);
    }
    // Null tells the framework the command is available.
    return null;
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
    return CommandEventCode.EV_SOLR_BOOTSTRAP_CONFIG;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_BOOTSTRAP_CONFIG;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // A retry reruns the command in the simple way, passing dryRun through.
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Only cluster- and service-level configuration is validated before the command runs.
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  static class SolrBootstrapConfigCmdWork extends OneOffRoleProcCmdWork {

    /**
     * The directory passed as the last argument to solr.sh. It is kept as a field so it is
     * serialized with the work.
     */
    private final String metadataDir;

    protected SolrBootstrapConfigCmdWork(
        @JsonProperty("roleId") Long roleId,
        @JsonProperty("metadataDir") String metadataDir) {
      super(roleId);
      // isNotBlank rejects null, "" and whitespace-only strings with an IllegalArgumentException.
      Preconditions.checkArgument(StringUtils.isNotBlank(metadataDir),
          "Metadata directory should not be empty.");
      this.metadataDir = metadataDir;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
      // Makes the process run as the role's user before the program and arguments are set.
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
      proc.setProgram("solr/solr.sh");
      // With metadataDir "/solr/meta" the process runs solr/solr.sh upgrade bootstrap-config
      // /solr/meta. The path is passed exactly as stored.
      proc.setArguments(ImmutableList.of("upgrade", "bootstrap-config", metadataDir));
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      // Returns null, so no role state is declared while the process runs.
      return null;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      // Also null after the process, so the role keeps whatever state it had.
      return null;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // Builds the key directly as "message.command.service.solr.bootstrapConfig.help" with no
      // arguments, rather than through I18nKeys.
      return MessageWithArgs.of(String.format("message.command.%s.help", MSG_KEY_INFIX));
    }

    @Override
    public String getProcessName() {
      // The process name is the command name, "SolrBootstrapConfig".
      return COMMAND_NAME;
    }

    /**
     * Preferred entry point. It checks the role and its id before the id is copied into the
     * constructor.
     */
    public static SolrBootstrapConfigCmdWork of(DbRole role, String metadataDir) {
      Preconditions.checkNotNull(role);
      Preconditions.checkNotNull(role.getId());
      return new SolrBootstrapConfigCmdWork(role.getId(), metadataDir);
    }
  }
}
