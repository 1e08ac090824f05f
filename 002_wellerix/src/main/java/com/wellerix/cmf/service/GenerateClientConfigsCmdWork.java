/*
 * Builds client configs for a service and turns them into deploy outputs for the hosts of the
 * given roles. doWork loads the service, collects commissioned hosts and gateway roles from the
 * role ids, and checks each host's required parcel tags. It then creates one shared config for the
 * non-gateway hosts and a separate config for each gateway role. createClientConfig reuses an
 * existing identical config instead of adding a duplicate. Every config goes into the context, and
 * all deploy outputs are gathered into one result.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates client configs for the specified service ID and deploys them to all
 * hosts tied to the specified role IDs
 *
 * Calls into the handler's createClientConfig method to get a
 * {@link DbClientConfig} for deploying.
 */
public class GenerateClientConfigsCmdWork extends AbstractCmdWork {

  /**
   * Inserted by getFullConfDir between the root and the service name; root "/r" and service name
   * "svc" give "/r/" + prefix + "svc".
   */
  private static final String DIRECTORY_PREFIX = "conf.cloudera.";

  private static final Logger LOG =
    LoggerFactory.getLogger(GenerateClientConfigsCmdWork.class);

  /**
   * The service id for this dep client config work.
   */
  @VisibleForTesting
  final Long serviceId;

  /**
   * Passed unchecked to findRoles; these roles decide which hosts receive configs.
   */
  @VisibleForTesting
  final List<Long> roleIds;

  /**
   * Creates a dep client config work.
   *
   * @param serviceId The id of the service whose client configs we will deploy
   * @param roleIds The ids of the roles to which the client configs will be
   *    deployed.
   */
  public GenerateClientConfigsCmdWork(
      @JsonProperty("serviceId") Long serviceId,
      @JsonProperty("roleIds") List<Long> roleIds) {
    // A null service id fails here with NullPointerException, so doWork can call
    // serviceId.toString() safely.
    this.serviceId = Preconditions.checkNotNull(serviceId);
    this.roleIds = roleIds;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {

    ServiceHandlerRegistry shr =
      ctx.getServiceDataProvider().getServiceHandlerRegistry();
    CmfEntityManager em = ctx.getCmfEM();

    DbService service = em.findService(serviceId);
    if (service == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.clientConfig.generateClientConfigs.failure.serviceNotFound",
          serviceId.toString());
    }

    // Both sets are filled as out-parameters by the helper call below.
    Set<DbHost> hosts = Sets.newHashSet();
    Set<DbRole> gatewayRoles = Sets.newHashSet();
    getAllValidHostsAndGatewayRolesFromRoleIds(ctx, roleIds, hosts,
        gatewayRoles);

    // Empty when no listed role sits on a commissioned host; this counts as success and no config
    // is created.
    if (hosts.isEmpty()) {
      return WorkOutputs.success("message.command.service.deployClientConfig.allDecommissioned");
    }

    // Check that all required parcel tags are satisfied for client config deploy.
    // The intent of checking here is prevent creating a new CC if it will fail
    // later during deploy CC step
    for (DbHost host : hosts) {
      // Checked before any config is created, so a host missing tags aborts the work without
      // persisting a new config.
      Set<String> missingTags =
          ParcelHelpers.getUnsatisfiedRequiredParcelTags(host, service);
      if (!missingTags.isEmpty()) {
        return WorkOutputs.failure(
          ctx.getCommandId(),
          "message.clientConfig.generateClientConfigs.failure.missingParcels",
          missingTags.toString());
      }
    }

    /**
     * Prepare the client configs and add all the non-gateway related
     * client configs to the context.
     *
     */
    DbClientConfig cc = createClientConfig(em, shr, service, null);
    if (cc == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.clientConfig.generateClientConfigs.failure");
    }

    HeartbeatRequester hbr =
        ctx.getServiceDataProvider().getHeartbeatRequester();

    List<WorkOutput> workOutputs = Lists.newArrayList();

    // Hosts of gateway roles get gateway-specific configs below, so they are dropped from the
    // shared config's targets.
    for (DbRole role : gatewayRoles) {
      hosts.remove(role.getHost());
    }

    for (DbHost host : hosts) {
      cc.addHost(host);
      // The heartbeat requester is optional; when present, each target host is registered with it.
      if (hbr != null) {
        hbr.addHost(ctx.getCmfEM(), host);
      }
      workOutputs.add(DeployClientConfigWorkOutput.of(cc, host));
    }
    // The shared config is added even if every host was removed by the gateway loop above.
    ctx.addContext(cc);

    /**
     * Prepare and add the gateway client configs.
     */
    try {
      // The cache is enabled only for the gateway loop, and the finally block disables it even
      // when createClientConfig throws IllegalStateException.
      ctx.getServiceDataProvider().getConfigHelper().enableCache(em);
      for (DbRole role : gatewayRoles) {
        DbClientConfig gatewayCc = createClientConfig(em, shr, role.getService(), role);
        gatewayCc.addHost(role.getHost());
        if (hbr != null) {
          hbr.addHost(ctx.getCmfEM(), role.getHost());
        }
        ctx.addContext(gatewayCc);
        workOutputs.add(DeployClientConfigWorkOutput.of(gatewayCc, role.getHost()));
      }
    } finally {
      ctx.getServiceDataProvider().getConfigHelper().disableCache(em);
    }

    // The count is the number of outputs; for example, 3 plain hosts plus 2 gateway roles reports
    // "5".
    return WorkOutputs.gather(workOutputs,
        MessageWithArgs.of("message.deployClientConfigCmdWork.success",
            new String[] { Integer.toString(workOutputs.size()),
                service.getDisplayName() }));
  }

  private void getAllValidHostsAndGatewayRolesFromRoleIds(CmdWorkCtx ctx,
      List<Long> roleIds, Set<DbHost> hosts, Set<DbRole> gatewayRoles) {

    List<DbRole> roles = ctx.getCmfEM().findRoles(roleIds);
    ServiceHandlerRegistry shr =
        ctx.getServiceDataProvider().getServiceHandlerRegistry();
    for (DbRole role : roles) {
      DbHost host = role.getHost();
      DbHostHeartbeat hb = host.getHeartbeat();
      Enums.ScmHealth health = shr.getHostHandler().health(host);

      // Only chooses the log message; a commissioned host is kept whatever its health.
      final boolean badHost =
          hb == null || health == Enums.ScmHealth.BAD || health == Enums.ScmHealth.UNKNOWN;

      if (host.isCommissioned()) {
        hosts.add(host);
        // Gateway roles are recognised by the type of their role handler.
        if (shr.getRoleHandler(role) instanceof AbstractGatewayRoleHandler) {
          gatewayRoles.add(role);
        }
      } else if (badHost) {
        LOG.warn("Skipping " + host.getDisplayName()
          + " because it has bad health.");
      } else {
        LOG.warn("Skipping " + host.getDisplayName()
          + " because it is not commissioned.");
      }
    }
  }

  private DbClientConfig createClientConfig(CmfEntityManager em,
      ServiceHandlerRegistry shr, DbService service, DbRole gateway) {
    // Create client config for the service
    ServiceHandler sh = shr.get(service);
    ClientConfigHandler ch = sh.getClientConfigHandler();
    DbClientConfig cc;
    try {
      // A non-null gateway builds a role-specific config; otherwise the config is service-wide.
      cc = (gateway != null) ? ch.createClientConfig(gateway)
        : ch.createClientConfig(service);
    } catch (ConfigGenException e) {
      throw new IllegalStateException(
        I18n.t("message.clientConfig.generateClientConfigs.failure"), e);
    }

    // Iterates over copies, so removeHost and addClientConfig cannot change the collections being
    // looped over.
    for (DbClientConfig existing : ImmutableSet.copyOf(service.getClientConfigs())) {
      if (existing.equals(cc)) {
        // When an identical config exists, it is refreshed and its hosts are cleared so the caller
        // re-adds the current targets. The newly built config is discarded and persistService is
        // not called on this path.
        existing.updateFromIdentical(cc);
        for (DbHost host : ImmutableSet.copyOf(existing.getHosts())) {
          existing.removeHost(host);
        }
        service.addClientConfig(existing);
        return existing;
      }
    }

    if (cc != null) {
      service.addClientConfig(cc);
      em.persistService(service);
    }

    return cc;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.clientConfig.generateClientConfigs",
          new String[0]);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {

  }

  /**
   * Returns this same instance, since the work holds only its constructor arguments.
   */
  @Override
  public GenerateClientConfigsCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }

  public static String getFullConfDir(ServiceHandler sh, DbService svc) {
    // The handler must be an AbstractClientConfigHandler, or the cast throws ClassCastException.
    AbstractClientConfigHandler cch =
      (AbstractClientConfigHandler) sh.getClientConfigHandler();
    String rootDir = cch.getRootDir(svc, null);

    return getFullConfDir(rootDir, svc);
  }

  public static String getFullConfDir(String root, DbService svc) {
    return new StringBuilder().append(root).append("/").append(DIRECTORY_PREFIX)
        .append(svc.getName()).toString();
  }
}
