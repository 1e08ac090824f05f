/*
 * Runs a one-off "solrinit" process on one Solr server role. It is offered only when the service
 * has Solr servers, all of them are configured as stopped, and the configured ZooKeeper service
 * has enough running roles. executeImpl builds the process with makeProcess, registers it through
 * OneOffProc and attaches it to the command. update then finds that process by the command name
 * and reads its heartbeat. Once the process exits, update finishes the command as success, as
 * skipped (Solr already initialized) or as failure.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.OneOffProc;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SolrInit command.
 */
public class SolrInitCommand extends AbstractServiceCommand<SvcCmdArgs> {
  private static final Logger LOG =
    LoggerFactory.getLogger(SolrInitCommand.class);

  /**
   * Role type name used both to find the service's Solr server roles and to look up their role
   * handler in makeProcess.
   */
  private static final String SOLR_SERVER =
    SolrServiceHandler.RoleNames.SOLR_SERVER.name();

  /**
   * Supplies the Solr role handler, the authentication check and the Kerberos principal used by
   * makeProcess.
   */
  private final SolrServiceHandler sh;
  /**
   * Also used as the process name, which is how update finds the process through getNamedProcess.
   */
  public static final String COMMAND_NAME = "SolrInit";

  public SolrInitCommand(SolrServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  protected final MessageWithArgs checkAvailabilityImpl(DbService service) {
    // A null result means the command is available; otherwise the first failing check's message is
    // returned, in the order: no servers, then any server not stopped, then ZooKeeper.
    Set<DbRole> solrServers = service.getRolesWithType(SOLR_SERVER);

    // Solr servers exist.
    if (solrServers.isEmpty()) {
      return MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfNoServers");
    }

    // Solr servers all inactive.
    for (DbRole r : solrServers) {
      // Any configured status other than STOPPED blocks the command, including states that are
      // only transitional.
      if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
        return MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfServersRunning");
      }
    }

    // Depended on zookeeper is available.
    try {
      // Reads the ZooKeeper dependency from the service configuration for the service's version; a
      // null result falls through to the ZooKeeper-not-running message.
      final DbService zk = SolrParams.ZOOKEEPER.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
      // hasSufficientRunningRoles uses the same convention as this method: null means no problem,
      // so only a null result makes Solr init available.
      if (zk != null && sdp.getServiceHandlerRegistry().get(zk).
          hasSufficientRunningRoles(zk) == null) {
        return null;
      }
      // If zk is not available then error.
      return MessageWithArgs.of("message.command.service.solr.solrInit.unavailableIfZkNotRunning");
    } catch (ParamParseException e) {
      // A configuration parse failure is rethrown unchecked rather than reported as an
      // availability message.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
    throws CommandException {
    // Matches the name set in makeProcess, so both must stay equal to getName.
    DbProcess dbProcess = DbProcess.getNamedProcess(command.getProcesses(),
      getName());
    if (dbProcess == null) {
      // Somehow, the process isn't running.
      LOG.warn("{} dbprocess no long present; aborting command.", getName());
      // A command whose process has vanished is aborted as a whole through recursiveAbort.
      abort(command);
      return;
    }

    // With no heartbeat yet, or with a process that has not exited, update changes nothing and the
    // command stays open.
    if (dbProcess.getProcessHeartbeat() != null) {
      ProcessStatus ps = dbProcess.getProcessHeartbeat().getStatus();
      if (CommandUtils.isProcessExited(ps)) {
        // The exited process is marked as not running and detached from the command before the
        // outcome is decided.
        dbProcess.setRunningWithGeneration(false);
        command.getProcesses().remove(dbProcess);

        // A fatal status always ends as a failure, whatever the exit code.
        if (!CommandUtils.isProcessFatal(ps)) {
          if (ps.getExitCode() == 0) {
            LOG.info("Successful '{}'", getName());
            command.finish(Enums.CommandState.FINISHED,
              true,
              I18n.t("message.command.service.solr.solrInit.success"));
            return;
          } else if (ps.getStdoutTail().contains("Solr appears to be initialized")) {
            // A very expected outcome
            LOG.info("Command '{}' finished, but solr was already initialized.", getName());
            command.finish(Enums.CommandState.FINISHED,
                           true,
                           I18n.t("message.command.service.solr.solrInit.skip"));
            return;
          }
        }
        LOG.info("Unsuccessful '{}'", getName());
        // Reached for a fatal status, or for a nonzero exit whose output lacks the marker.
        command.finish(Enums.CommandState.FINISHED,
                       false,
                       I18n.t("message.command.service.solr.solrInit.failure"));

      }
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
   return CommandPurpose.SOLR_INIT;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.solr.solrInit.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.solr.solrInit.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SOLR_INIT;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
    Set<DbRole> roles, SvcCmdArgs arg) {

    // Only the first Solr server in the set's iteration order is used; an empty set gives null and
    // checkNotNull throws NullPointerException.
    DbRole solrServer =
      Iterables.getFirst(service.getRolesWithType(SOLR_SERVER), null);
    Preconditions.checkNotNull(solrServer);

    DbProcess process = makeProcess(solrServer);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // The process is created with the current entity manager and then added to the command, so
    // that later update calls can find it.
    OneOffProc.from(solrServer, process).create(cmfEM, sdp);
    cmd.addProcess(process);
  }

  DbProcess makeProcess(DbRole solrServer) {
    // The cast requires the handler registered for SOLR_SERVER to be a SolrServerRoleHandler,
    // otherwise a ClassCastException is thrown.
    SolrServerRoleHandler rh = (SolrServerRoleHandler)
      sh.getRoleHandler(SOLR_SERVER);
    DbService service = solrServer.getService();

    DbProcess process;
    try {
      process = rh.makeProcess(solrServer, ImmutableList.of());
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }

    // Extra environment is added only when the service version equals this exact release and the
    // service requires authentication.
    if (service.getServiceVersion().equals(CdhReleases.CDH5_4_0)
        && sh.requiresAuthentication(service)) {
      process.getEnvironment().put("SECURE_ZNODE", "true");
      String solrPrinc = sh.getKerberosPrincipalName(service);
      DbService zk = null;
      try {
        zk = SolrParams.ZOOKEEPER.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
      String zkPrinc = sdp.getServiceHandlerRegistry()
              .get(zk).getKerberosPrincipalName(zk);
      // The flags take the form "-Dsolr.authorization.superuser=<solr principal>
      // -Dzookeeper.sasl.client.username=<zk principal>".
      process.getEnvironment().put("ZKCLI_JVM_FLAGS", String.format(
              "-Dsolr.authorization.superuser=%s "
                      + "-Dzookeeper.sasl.client.username=%s",
              solrPrinc, zkPrinc));
    }

    process.setStatusLinks(Maps.<String, String>newHashMap());
    // Replaces whatever arguments the role handler produced with the single argument "solrinit".
    process.setArguments(ImmutableList.<String>of("solrinit"));

    process.setName(getName());
    return process;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Only service-scope configuration is validated for this command.
    return ImmutableSet.of(Enums.ConfigScope.SERVICE);
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
