/*
 * Turns a named text command and its string arguments into calls on the operations manager, entity
 * manager and service handler registry, and returns a success or failure response whose detail is
 * a prefix followed by the result's string form. The constructor registers each command object in
 * a map sorted by name and builds the usage list from that map. apiExecute looks up a request's
 * name in the map and runs the command. It audits failure responses and turns runtime exceptions
 * into failure responses. execute wraps apiExecute for callers that need a CommandResponse, and
 * processCommandLine feeds an import file's commands through this same instance. The command
 * classes are inner classes, so they share the injected registry, operations manager and scheduler
 * fields.
 */
package com.wellerix.server.cmf.clientprotocol.components;

import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.ClientProtocolUtils;
import com.wellerix.server.cmf.CommandLineOptionsConfiguration;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.clientprotocol.CommandRequest;
import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates this as a component and injects its three collaborators through the constructor.
 * The commands map and the usage list are filled only there and are only read afterwards.
 */
@Component
public class ClientProtocolImpl implements ClientProtocol {
  private final static Logger LOG = LoggerFactory
      .getLogger(ClientProtocolImpl.class);
  /**
   * The TreeMap keeps commands ordered by name, so the usage list and the "usage" reply come out
   * in alphabetical order. A second command with the same name would replace the first.
   */
  private final Map<String, ClientCommand> commands = Maps.newTreeMap();
  private final ServiceHandlerRegistry shr;
  private final OperationsManager cc;
  private final ScheduleManager sm;
  /**
   * Immutable list of "name usage" lines, one per registered command, built once in the
   * constructor and returned as is by getUsageStrings.
   */
  private List<String> usageStrings;

  // Encoding of a return value from an api method. Mainly tracks success/fail
  // + encodes the result
  public static class ApiResponseImpl implements ApiResponse {
    public final boolean success;
    /**
     * Text placed before the rendered result in getDetail. Callers either end it with a separator
     * such as " = " or pass an empty string.
     */
    public final String msgPrefix;
    public final Object result;

    ApiResponseImpl(boolean s, String msg, Object r) {
      success = s;
      msgPrefix = msg;
      result = r;
    }

    static ApiResponseImpl success(String msg, Object r) {
      return new ApiResponseImpl(true, msg, r);
    }

    static ApiResponseImpl failure(String msg, Object r) {
      return new ApiResponseImpl(false, msg, r);
    }

    /**
     * Jackson leaves this derived text out when serializing. A null result appends " null", so
     * success("Host id = ", 7L) renders "Host id = 7" and success("", null) renders " null".
     */
    @Override
    @JsonIgnore
    public String getDetail() {
      return msgPrefix + (result == null ? " null" : result.toString());
    }
  }

  @Autowired
  public ClientProtocolImpl(ServiceHandlerRegistry shr_, OperationsManager opsMgr, ScheduleManager sm_) {
    shr = shr_;
    cc = opsMgr;
    sm = sm_;
    // Each command is keyed by its own getName(). The order of this array does not matter, because
    // the TreeMap sorts the keys.
    for (ClientCommand cmd : new ClientCommand[] { new CreateHost(),
        new DeleteHost(), new GetHost(), new GetAllHosts(), new CreateService(), new DeleteService(),
        new GetService(), new CreateRole(), new GetRole(), new GetRolesByService(), new DeleteRole(),
        new CreateConfig(), new SetConfig(), new GetConfig(), new DeleteConfig(),
        new CreateHostConfig(), new SetHostConfig(), new GetHostConfig(), new DeleteHostConfig(),
        new CreateUser(), new ExecuteGlobalCmd(), new ExecuteClusterCmd(),
        new ExecuteServiceCmd(), new ExecuteRoleCmd(), new GetCmd(),
        new GetCmdsByName(), new AbortCmd(),
        new SetSettingsCmd(), new GetSettingsCmd(), new DeleteSettingsCmd(),
        new CreateCluster(), new CreateRoleConfigGroup(), new DeleteRoleConfigGroup(),
        new CreateComputeCluster(), new CreateDataContext() }) {
      commands.put(cmd.getName(), cmd);
    }
    // Built after the registration loop, so the lines follow the map's sorted order rather than
    // the array's order.
    List<String> usageStringsTmp = Lists.newArrayList();
    for (ClientCommand c : commands.values()) {
      usageStringsTmp.add(c.getName() + " " + c.getUsage());
    }
    usageStrings = ImmutableList.copyOf(usageStringsTmp);
  }

  @Override
  public void processCommandLine(CommandLineOptionsConfiguration commandLine) {

    /**
     * Import service configs at the specified path if any.
     *
     * @param commandLine
     *          The parsed service command line options.
     */
    final String cliImport = commandLine.getCliImport();
    // Runs only when an import path was given. Any exception from reading or running the file is
    // logged and swallowed, so a bad import does not propagate to the caller.
    if (cliImport != null) {
      try {
        File file = new File(cliImport);
        // The whole file is read as UTF-8 and handed to bulkExecute together with this instance,
        // so its commands go through this class's own dispatch.
        String cmds = Files.toString(file, Charset.forName("UTF-8"));
        ClientProtocolUtils.bulkExecute(this, cmds);
      } catch (Exception e) {
        LOG.error("Failed to import services: " + e.getMessage());
      }
    }

  }

  @Override
  public CommandResponse execute(CmfEntityManager em, CommandRequest request) {
    // Only the success flag and the rendered detail string are carried over. The raw result object
    // is not placed into the CommandResponse.
    ApiResponseImpl response = apiExecute(em, request);
    CommandResponse cr = new CommandResponse();
    cr.success = response.success;
    cr.detail = response.getDetail();
    return cr;
  }

  @Override
  public List<String> getUsageStrings() {
    return usageStrings;
  }

  /**
   * Contract for one text command: its lookup name, the argument synopsis shown in usage, and
   * execute. execute receives the arguments that follow the command name as a positional array.
   */
  private interface ClientCommand {
    String getName();

    String getUsage();

    ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args);
  }

  private class CreateHost implements ClientCommand {
    @Override
    public String getName() {
      return "createhost";
    }

    @Override
    public String getUsage() {
      return "hostid hostname ipAddress [rackId]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // rackId is optional and is passed as null when only three arguments are given. The reply
      // carries the database id that was assigned, not the hostid string that was supplied.
      String rackId = args.length >= 4 ? args[3] : null;
      DbHost host = cc.createHost(cmfEM, args[0], args[1], args[2], rackId);
      return ApiResponseImpl.success("Host id = ", host.getId());
    }
  }

  private class DeleteHost implements ClientCommand {
    @Override
    public String getName() {
      return "deletehost";
    }

    @Override
    public String getUsage() {
      return "hostid";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // The host is found by its hostid string and then deleted. The reply reports the numeric id
      // still held by the loaded entity.
      DbHost host = cmfEM.findHostByHostId(args[0]);
      cc.deleteHost(cmfEM, host);
      return ApiResponseImpl.success("Host id = ", host.getId());
    }
  }

  private class GetHost implements ClientCommand {
    @Override
    public String getName() {
      return "gethost";
    }

    @Override
    public String getUsage() {
      return "id";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Unlike deletehost, this takes the numeric database id. A non-numeric argument makes
      // parseLong throw NumberFormatException, which apiExecute reports as a failed command.
      DbHost host = cc.getHost(cmfEM, Long.parseLong(args[0]));
      return ApiResponseImpl.success("", host);
    }
  }

  private class GetAllHosts implements ClientCommand {
    @Override
    public String getName() {
      return "getallhosts";
    }

    @Override
    public String getUsage() {
      return "";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      // Takes no arguments and returns the entity manager's host list. The detail is that list's
      // toString.
      List<DbHost> hosts = em.findAllHosts();
      return ApiResponseImpl.success("", hosts);
    }
  }

  private class CreateCluster implements ClientCommand {
    @Override
    public String getName() {
      return "createcluster";
    }

    @Override
    public String getUsage() {
      return "name version";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      // The release is parsed before the try, so an unchecked exception from parsing escapes this
      // block and is handled by apiExecute's RuntimeException handler instead.
      final Release release = Release.parse("CDH", args[1]);
      try {
        DbCluster cluster = cc.createCluster(em, args[0], release);
        // Scheduling happens only after createCluster succeeds. When createCluster throws
        // VersionChangeException, nothing is scheduled and a failure naming the parsed release is
        // returned.
        BDRLogExpirationCommand.scheduleCommand(em, cluster, sm);
        return ApiResponseImpl.success("Cluster id = ", cluster.getId());
      } catch (VersionChangeException e) {
        return ApiResponseImpl.failure(
          String.format("The specified CDH version is too new for this version of Cloudera Manager: %s",
                        release.toString()),
          null);
      }
    }
  }

  private class CreateComputeCluster implements ClientCommand {
    @Override
    public String getName() {
      return "createcomputecluster";
    }

    @Override
    public String getUsage() {
      return "name version datacontext";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      // Handles the version the same way as createcluster. The difference is that the new cluster
      // is tied to the data context named by the third argument, and no expiration command is
      // scheduled.
      final Release release = Release.parse("CDH", args[1]);
      try {
        ApiDataContextRef dataContextRef = new ApiDataContextRef(args[2]);
        DbCluster cluster = cc.createComputeCluster(em, args[0], release,
            dataContextRef);
        return ApiResponseImpl.success("Cluster id = ", cluster.getId());
      } catch (VersionChangeException e) {
        return ApiResponseImpl.failure(
            String
            .format(
                "The specified CDH version is too new for this version of" +
                " Cloudera Manager: %s",
                release.toString()), null);
      }
    }
  }

  private class CreateDataContext implements ClientCommand {
    @Override
    public String getName() {
      return "createdatacontext";
    }

    @Override
    public String getUsage() {
      return "name displayname basecluster nameservice services";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      // The base cluster entity is looked up by name for createDataContext, while the service refs
      // below reuse the raw name string.
      DbCluster baseCluster = em.findClusterByName(args[2]);
      List<ApiServiceRef> services = Lists.newArrayList();
      // Arguments from the fifth onward are service names, each paired with the base cluster name.
      // For example, "dc1 Dc1 base ns1 svcA svcB" yields (base, svcA) and (base, svcB). With
      // exactly four arguments the list stays empty.
      for (int i = 4; i < args.length; i++) {
        ApiServiceRef serviceRef = new ApiServiceRef(args[2], args[i]);
        services.add(serviceRef);
      }
      DbDataContext dataContext = cc.createDataContext(em, args[0], args[1],
          args[3], baseCluster, services);
      return ApiResponseImpl.success("DataContext id = ", dataContext.getId());
    }
  }

  private class CreateService implements ClientCommand {
    @Override
    public String getName() {
      return "createservice";
    }

    @Override
    public String getUsage() {
      return "name type [clustername]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // At least a name and a type are required. Fewer arguments raise IllegalArgumentException,
      // which apiExecute turns into a failure response.
      Preconditions.checkArgument(args.length >= 2);
      String svcType = args[1];
      DbCluster cluster = null;
      // A service of a non-cluster type is created with a null cluster, and any third argument is
      // ignored.
      if (!ServiceHandlerRegistry.isNonClusterService(args[1])) {
        // Without a cluster name, the cluster with the smallest id is used; for example, ids 3 and
        // 8 give 3. With no clusters at all, id stays Long.MAX_VALUE and the lookup result is
        // null-checked below.
        if (args.length < 3) {
          long id = Long.MAX_VALUE;
          for (DbCluster c : cmfEM.findAllClusters()) {
            long nextId = c.getId();
            id = Math.min(id, nextId);
          }
          cluster = cmfEM.findCluster(id);
          if (cluster == null) {
            try {
              // When no cluster was found, one is created through createNamedCluster with the
              // constant 5. A VersionChangeException is rethrown unchecked, so apiExecute reports
              // it as a failure.
              cluster = cc.createNamedCluster(cmfEM, 5L);
            } catch(VersionChangeException e) {
              throw new IllegalStateException(e);
            }
          }
        } else {
          final String clusterName = args[2];
          cluster = cmfEM.findClusterByName(clusterName);
          // An explicit cluster name that matches nothing is returned as a failure response rather
          // than thrown.
          if (cluster == null) {
            return ApiResponseImpl.failure(
                    String.format("Unable to find cluster with name: %s", clusterName),
                    null);
          }
        }
      }
      DbService service = cc.createService(cmfEM, cluster, args[0], svcType);
      return ApiResponseImpl.success("Service id = ", service.getId());
    }
  }

  private class DeleteService implements ClientCommand {
    @Override
    public String getName() {
      return "deleteservice";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Deletes by service name and reports the numeric id returned by the operations manager.
      long id = cc.deleteService(cmfEM, args[0]);
      return ApiResponseImpl.success("Deleted service id = ", id);
    }
  }

  private class GetService implements ClientCommand {
    @Override
    public String getName() {
      return "getservice";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // The service entity itself is the result, rendered through its toString.
      DbService service = cc.getService(cmfEM, args[0]);
      return ApiResponseImpl.success("", service);
    }
  }

  private class CreateRole implements ClientCommand {
    @Override
    public String getName() {
      return "createrole";
    }

    @Override
    public String getUsage() {
      return "name servicename hostid type [group]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // The optional fifth argument names a role config group and is null when absent. The host id
      // in args[2] is passed for two consecutive parameters of createNamedRole.
      String groupName = args.length >= 5 ? args[4] : null;
      DbRole role = cc.createNamedRole(cmfEM, args[0], args[1], args[2],
          args[2], args[3], groupName, true);
      return ApiResponseImpl.success("Role id = ", role.getId());
    }
  }

  private class DeleteRole implements ClientCommand {
    @Override
    public String getName() {
      return "deleterole";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      long id = cc.deleteRole(cmfEM, args[0]);
      return ApiResponseImpl.success("Deleted role id = ", id);
    }
  }

  private class GetRole implements ClientCommand {
    @Override
    public String getName() {
      return "getrole";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      DbRole role = cc.getRole(cmfEM, args[0]);
      return ApiResponseImpl.success("", role);
    }
  }

  private class GetRolesByService implements ClientCommand {
    @Override
    public String getName() {
      return "getrolesbyservice";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      String serviceName = args[0];
      DbService service = cc.getService(cmfEM, serviceName);
      // A missing service is reported as a failure with a null result instead of being thrown.
      // Otherwise the service's role collection becomes the result.
      if (service == null) {
        return ApiResponseImpl.failure(String.format(
                "Unable to find service with name: %s", serviceName), null);
      }
      else {
        return ApiResponseImpl.success(String.format("Found roles for service %s",
                serviceName), service.getRoles());
      }
    }
  }

  /**
   * Alias of setconfig: only the name differs, so usage and execution are inherited unchanged.
   */
  private class CreateConfig extends SetConfig {
    @Override
    public String getName() {
      return "createconfig";
    }
  }

  private class SetConfig implements ClientCommand {
    @Override
    public String getName() {
      return "setconfig";
    }

    @Override
    public String getUsage() {
      return "attr value servicename [rolename|roletype|groupname]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // The optional fourth argument is resolved in order. It is tried first as a role name, then
      // as the name of one of the service's role config groups, or as the role type of a base
      // group. The first matching group wins.
      String roleparam = args.length >= 4 ? args[3] : null;
      DbService service = cmfEM.findServiceByName(args[2]);
      DbRole role = null;
      DbRoleConfigGroup group = null;
      if (roleparam != null) {
        role = cmfEM.findRoleByName(roleparam);
        if (role == null) {
          for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
            if (g.getName().equals(roleparam) ||
                (g.isBase() && g.getRoleType().equals(roleparam))) {
              group = g;
              break;
            }
          }
        }
        // If the argument matched neither a role nor a group, checkState throws
        // IllegalStateException with this message, and apiExecute returns it as a failure.
        Preconditions.checkState(role != null || group != null,
            "Couldn't resolve " + roleparam +
            " to a role, role type, or group");
      }
      // The attr name is resolved to a ParamSpec in the scope of the service plus whichever of
      // role or group was found; the other one stays null.
      ParamSpec<?> param = shr.getParamSpecFatal(service, role, group, null,
          args[0]);
      // The value is handed over as the raw string together with the same scope. The two trailing
      // nulls leave out the host container and host that the host config commands use.
      DbConfig config = cc.setConfigUnsafe(cmfEM, param, args[1], service,
          role, group, null, null);
      return ApiResponseImpl.success("Created/Updated config id = ",
          config.getId());
    }
  }

  private class GetConfig implements ClientCommand {
    @Override
    public String getName() {
      return "getconfig";
    }

    @Override
    public String getUsage() {
      return "attr servicename [rolename|roletype|groupname]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Uses the same scope resolution as setconfig, but because there is no value argument every
      // index shifts down by one: attr, servicename, then the optional role, type or group.
      String roleparam = args.length >= 3 ? args[2] : null;
      DbService service = cmfEM.findServiceByName(args[1]);
      DbRole role = null;
      DbRoleConfigGroup group = null;
      if (roleparam != null) {
        role = cmfEM.findRoleByName(roleparam);
        if (role == null) {
          for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
            if (g.getName().equals(roleparam) ||
                (g.isBase() && g.getRoleType().equals(roleparam))) {
              group = g;
              break;
            }
          }
        }
        Preconditions.checkState(role != null || group != null,
            "Couldn't resolve " + roleparam +
            " to a role, role type, or group");
      }
      ParamSpec<?> param = shr.getParamSpecFatal(service, role, group, null,
          args[0]);
      // Whatever getConfig returns for this scope becomes the result, rendered through its
      // toString.
      DbConfig config = cc.getConfig(cmfEM, param, service, role, group, null,
          null);
      return ApiResponseImpl.success("", config);
    }
  }

  private class DeleteConfig implements ClientCommand {
    @Override
    public String getName() {
      return "deleteconfig";
    }

    @Override
    public String getUsage() {
      return "attr servicename [rolename|roletype|groupname]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Same shifted layout as getconfig: attr, servicename, then the optional role, type or
      // group, resolved by the same role-then-group rule.
      String roleparam = args.length >= 3 ? args[2] : null;
      DbService service = cmfEM.findServiceByName(args[1]);
      DbRole role = null;
      DbRoleConfigGroup group = null;
      if (roleparam != null) {
        role = cmfEM.findRoleByName(roleparam);
        if (role == null) {
          for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
            if (g.getName().equals(roleparam) ||
                (g.isBase() && g.getRoleType().equals(roleparam))) {
              group = g;
              break;
            }
          }
        }
        Preconditions.checkState(role != null || group != null,
            "Couldn't resolve " + roleparam +
            " to a role, role type, or group");
      }
      ParamSpec<?> param = shr.getParamSpecFatal(service, role, group, null,
          args[0]);
      // Replies with the id that deleteConfig returns for the resolved scope.
      long id = cc.deleteConfig(cmfEM, param, service, role, group, null, null);
      return ApiResponseImpl.success("Deleted config id = ", id);
    }
  }

  /**
   * Alias of sethostconfig that inherits its usage and execution and differs only in name.
   */
  private class CreateHostConfig extends SetHostConfig {
    @Override
    public String getName() {
      return "createhostconfig";
    }
  }

  private class SetHostConfig implements ClientCommand {
    @Override
    public String getName() {
      return "sethostconfig";
    }

    @Override
    public String getUsage() {
      return "attr value [hostId]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // With no hostId, host stays null and the value is set against the shared hosts config
      // container alone. With a hostId, the host is looked up by its hostid string and passed
      // along with the container.
      String hostIdParam = args.length >= 3 ? args[2] : null;
      DbConfigContainer hostsConfigContainer =
        cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost host = null;
      if (hostIdParam != null) {
        host = cmfEM.findHostByHostId(hostIdParam);
      }
      // Only the hosts container is used to resolve the spec, so the same attr names apply whether
      // or not a host is given.
      ParamSpec<?> param = shr.getParamSpecFatal(null, null, null,
          hostsConfigContainer, args[0]);
      DbConfig config = cc.setConfigUnsafe(cmfEM, param, args[1],
          null, null, null, hostsConfigContainer, host);
      return ApiResponseImpl.success("Created/Updated hosts config id = ",
          config.getId());
    }
  }

  private class GetHostConfig implements ClientCommand {
    @Override
    public String getName() {
      return "gethostconfig";
    }

    @Override
    public String getUsage() {
      return "attr [hostId]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // The optional hostId is the second argument here, because there is no value argument.
      String hostIdParam = args.length >= 2 ? args[1] : null;
      DbConfigContainer hostsConfigContainer =
        cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost host = null;
      if (hostIdParam != null) {
        host = cmfEM.findHostByHostId(hostIdParam);
      }
      ParamSpec<?> param = shr.getParamSpecFatal(null, null, null,
          hostsConfigContainer, args[0]);
      DbConfig config = cc.getConfig(cmfEM, param, null, null, null,
          hostsConfigContainer, host);
      return ApiResponseImpl.success("", config);
    }
  }

  private class DeleteHostConfig implements ClientCommand {
    @Override
    public String getName() {
      return "deletehostconfig";
    }

    @Override
    public String getUsage() {
      return "attr [hostId]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Same layout as gethostconfig; the returned id identifies what was deleted for the
      // container and optional host.
      String hostIdParam = args.length >= 2 ? args[1] : null;
      DbConfigContainer hostsConfigContainer =
        cmfEM.getHostsConfigProvider().getConfigContainer();
      DbHost host = null;
      if (hostIdParam != null) {
        host = cmfEM.findHostByHostId(hostIdParam);
      }
      ParamSpec<?> param = shr.getParamSpecFatal(null, null, null,
          hostsConfigContainer, args[0]);
      long id = cc.deleteConfig(cmfEM, param, null, null, null,
          hostsConfigContainer, host);
      return ApiResponseImpl.success("Deleted hosts config id = ", id);
    }
  }

  private class CreateUser implements ClientCommand {
    @Override
    public String getName() {
      return "createuser";
    }

    @Override
    public String getUsage() {
      return "username [password|passwordHash passwordSalt] isAdmin " +
             "[passwordLogin]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      boolean isAdmin = false;
      DbUser user;
      // Three arguments are read as username, password and isAdmin. Boolean.valueOf yields true
      // only for "true" in any letter case, so any other text means false.
      if (args.length == 3) {
        user = cc.addUser(em, args[0], args[1]);
        isAdmin = Boolean.valueOf(args[2]).booleanValue();
      } else if (args.length == 4) {
        try {
          Long pwHash = Long.valueOf(args[2]);
          user = cc.addUser(em, args[0], args[1], pwHash, true);
          isAdmin = Boolean.valueOf(args[3]).booleanValue();
        } catch(NumberFormatException e) {
          // Reached when the third argument is not a number. For example, "u pw true false" makes
          // u an admin and passes false as passwordLogin.
          user = cc.addUser(em, args[0], args[1],
              Boolean.valueOf(args[3]).booleanValue());
          isAdmin = Boolean.valueOf(args[2]).booleanValue();
        }
      } else {
        // Any other count is read as username, hash, salt, isAdmin, passwordLogin, and extra
        // arguments are ignored. With fewer than three arguments an array index here throws, and
        // apiExecute reports a failure.
        user = cc.addUser(em, args[0], args[1], Long.valueOf(args[2]),
            Boolean.valueOf(args[4]).booleanValue());
        isAdmin = Boolean.valueOf(args[3]).booleanValue();
      }

      // The admin role is assigned as a separate step, only after the user has been created.
      if (isAdmin) {
        cc.assignUserRoles(em, user, ImmutableSet.of(UserRole.ROLE_ADMIN));
      }
      return ApiResponseImpl.success("User id = ", user.getId());
    }
  }

  private class ExecuteGlobalCmd implements ClientCommand {
    @Override
    public String getName() {
      return "execute_global_cmd";
    }

    @Override
    public String getUsage() {
      return "command [args...]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Everything after the command name becomes the command's arguments. For example, "cmdA x y"
      // passes [x, y], and a bare "cmdA" passes an empty list.
      DbCommand dbc =
        cc.executeGlobalCmd(cmfEM, args[0], BasicCmdArgs.of(
            Lists.newArrayList(args).subList(1, args.length)));
      return ApiResponseImpl.success("Submitted global command: ",
          dbc);
    }
  }

  private class ExecuteClusterCmd implements ClientCommand {
    @Override
    public String getName() {
      return "execute_cluster_cmd";
    }

    @Override
    public String getUsage() {
      return "clustername command [args...]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Requires a cluster name and a command name. The cluster is looked up by name, and
      // arguments from the third onward are passed as the command's arguments.
      Preconditions.checkArgument(args.length >= 2);
      DbCommand dbc = cc
          .executeClusterCmd(cmfEM, cmfEM.findClusterByName(args[0]), args[1],
              BasicCmdArgs.of(Lists.newArrayList(args).subList(2, args.length)));
      return ApiResponseImpl.success("Submitted cluster command: ", dbc);
    }
  }

  private class ExecuteServiceCmd implements ClientCommand {
    @Override
    public String getName() {
      return "execute_service_cmd";
    }

    @Override
    public String getUsage() {
      return "servicename command [roles|args...]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      Preconditions.checkArgument(args.length >= 2);
      Set<DbRole> roles = Sets.newHashSet();
      List<String> arguments = Lists.newArrayList();
      // Each trailing argument that names an existing role becomes a target role, and the rest
      // become command arguments. For example, if role r1 exists, "svc1 restart r1 x" targets {r1}
      // with arguments [x].
      for (String arg : Arrays.asList(args).subList(2, args.length)) {
        DbRole role = cmfEM.findRoleByName(arg);
        if (role != null) {
          roles.add(role);
        } else {
          arguments.add(arg);
        }
      }
      DbService svc = cmfEM.findServiceByName(args[0]);
      // When no trailing argument named a role, the command targets the service's full role set
      // from getRoles.
      if (roles.isEmpty()) {
        roles = svc.getRoles();
      }
      DbCommand dbc = cc.executeServiceCmd(cmfEM, svc, args[1], SvcCmdArgs.of(arguments, roles));
      return ApiResponseImpl.success("Submitted service command: ", dbc);
    }
  }

  private class ExecuteRoleCmd implements ClientCommand {
    @Override
    public String getName() {
      return "execute_role_cmd";
    }

    @Override
    public String getUsage() {
      return "rolename command [args...]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // The role is found by its name, and the arguments after the command name are passed through
      // in the same way as for execute_cluster_cmd.
      DbCommand dbc =
          cc.executeRoleCommand(cmfEM, cmfEM.findRoleByName(args[0]), args[1],
              BasicCmdArgs.of(Lists.newArrayList(args).subList(2, args.length)));
      return ApiResponseImpl.success("Submitted role command: ", dbc);
    }
  }

  private class AbortCmd implements ClientCommand {
    @Override
    public String getName() {
      return "abort_cmd";
    }

    @Override
    public String getUsage() {
      return "commandId";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Takes the numeric command id. The aborted command entity is the result, and a non-numeric
      // id fails in parseLong.
      DbCommand command = cc.abortCmd(cmfEM, Long.parseLong(args[0]));
      return ApiResponseImpl.success("Aborted service command: ", command);
    }
  }

  private class GetCmd implements ClientCommand {
    @Override
    public String getName() {
      return "get_cmd";
    }

    @Override
    public String getUsage() {
      return "commandId";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Reads the command directly from the entity manager, without going through the operations
      // manager.
      DbCommand command = cmfEM.findCommand(Long.parseLong(args[0]));
      return ApiResponseImpl.success("", command);
    }
  }

  private class GetCmdsByName implements ClientCommand {
    @Override
    public String getName() {
      return "get_cmds_by_name";
    }

    @Override
    public String getUsage() {
      return "commandName";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // This local list shadows the outer commands map inside this method only.
      List<DbCommand> commands = cmfEM.findCommandsByName(args[0]);
      return ApiResponseImpl.success("", commands);
    }
  }

  private class SetSettingsCmd implements ClientCommand {
    @Override
    public String getName() {
      return "setsettings";
    }

    @Override
    public String getUsage() {
      return "name value";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // Converting the name and storing the value are left to ClientProtocolUtils.setSetting. A
      // null config still gives a success reply, with detail " null".
      DbConfig config = ClientProtocolUtils
          .setSetting(args[0], args[1], cmfEM, shr, cc);
      if (config != null) {
        return ApiResponseImpl.success("Created/Updated config id = ",
            config.getId());
      } else {
        return ApiResponseImpl.success("", config);
      }
    }
  }

  private class GetSettingsCmd implements ClientCommand {
    @Override
    public String getName() {
      return "getsettings";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      DbConfig config = null;
      // The user-facing setting name is converted first. When conversion yields null, no lookup
      // happens and the reply is a success with detail " null".
      String name = ClientProtocolUtils.convertSettingName(args[0]);
      if (name != null) {
        // Settings live in the SCM config container, so the spec and config are resolved there
        // with every other scope argument null.
        DbConfigContainer container =
          cmfEM.getScmConfigProvider().getConfigContainer();
        ParamSpec<?> ps = shr.getParamSpecFatal(null, null, null, container, name);
        config = cc.getConfig(cmfEM, ps, null, null, null, container, null);
      }
      return ApiResponseImpl.success("", config);
    }
  }

  private class DeleteSettingsCmd implements ClientCommand {
    @Override
    public String getName() {
      return "deletesettings";
    }

    @Override
    public String getUsage() {
      return "name";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager cmfEM, String[] args) {
      // A name that cannot be converted deletes nothing and still returns success with an empty
      // prefix.
      String name = ClientProtocolUtils.convertSettingName(args[0]);
      if (name != null) {
        DbConfigContainer container =
          cmfEM.getScmConfigProvider().getConfigContainer();
        ParamSpec<?> ps = shr.getParamSpecFatal(null, null, null, container, name);
        long id = cc.deleteConfig(cmfEM, ps, null, null, null, container, null);
        return ApiResponseImpl.success("Deleted scm config id = ", id);
      }
      return ApiResponseImpl.success("", null);
    }
  }

  private class CreateRoleConfigGroup implements ClientCommand {
    @Override
    public String getName() {
      return "createroleconfiggroup";
    }

    @Override
    public String getUsage() {
      return "groupname roletype servicename [clone group]";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      // The arguments are reordered for the call: service name, role type, group name, then the
      // optional group to clone from, or null.
      DbRoleConfigGroup group = cc.createRoleConfigGroup(em, args[2], args[1],
          args[0], args.length >= 4 ? args[3] : null);
      return ApiResponseImpl.success("Created role config group id = ",
          group.getId());
    }
  }

  private class DeleteRoleConfigGroup implements ClientCommand {
    @Override
    public String getName() {
      return "deleteroleconfiggroup";
    }

    @Override
    public String getUsage() {
      return "groupname";
    }

    @Override
    public ApiResponseImpl execute(CmfEntityManager em, String[] args) {
      // Deletes by group name and reports the id returned by the operations manager.
      long id = cc.deleteRoleConfigGroup(em, args[0]);
      return ApiResponseImpl.success("Deleted role config group id = ",
          id);
    }
  }
  /**
   * Dispatch used by execute. It logs the request, answers "usage" itself, and otherwise runs the
   * named command and audits responses that report failure.
   */
  @Override
  public ApiResponseImpl apiExecute(CmfEntityManager cmfEM,
      CommandRequest request) {
    // Only the first argument is logged for requests that carry secret values
    if ((StringUtils.equalsIgnoreCase(request.name, "setsettings")
        || StringUtils.equalsIgnoreCase(request.name, "createuser"))
        && request.arguments.size() > 1) {
      LOG.info("Got request \"" + request.name + " "
          + request.arguments.get(0) + "\"");
    } else {
      LOG.info("Got request \"" + request.name + " " + request.arguments + "\"");
    }
    // The arguments are copied into an array so commands can index them by position; an omitted
    // optional argument shows up only as a shorter array.
    String[] args = request.arguments.toArray(new String[0]);
    final String name = request.name;
    ApiResponseImpl response;
    // "usage" is answered before lookup, with no audit and no exception handling, listing each
    // registered command on its own line.
    if (name.equals("usage")) {
      StringBuilder usage = new StringBuilder();
      for (ClientCommand cmd : commands.values()) {
        usage.append(cmd.getName() + " " + cmd.getUsage() + "\n");
      }
      return ApiResponseImpl.success("Usage:\n", usage.toString());
    }
    // The lookup is exact and case-sensitive, unlike the case-insensitive name check used for
    // logging above.
    ClientCommand cmd = commands.get(name);
    try {
      if (cmd == null) {
        // An unknown name produces a failure whose detail names the command. It is written as an
        // audit entry with the logged-in user and IP.
        response = ApiResponseImpl.failure("Unknown command ", name);
        DbAudit audit = DbAuditDao.auditAPI(cc.getLoggedInUser(cmfEM),
            cc.getLoggedInUserIP(), response.getDetail());
        cmfEM.persistAudit(audit);
      } else {
        response = cmd.execute(cmfEM, args);
      }
      // Any response with success false is persisted as an audit entry prefixed "Command failed:
      // ". This covers both unknown names and failures returned by a command.
      if (!response.success) {
        DbAudit audit = DbAuditDao.auditAPI(cc.getLoggedInUser(cmfEM),
            cc.getLoggedInUserIP(), "Command failed: " + response.getDetail());
        cmfEM.persistAudit(audit);
      }
    } catch (RuntimeException e) {
      // Runtime exceptions from a command become a failure reply whose detail ends with the
      // exception message. These include failed argument or state checks, bad number parsing and
      // missing array elements. This path logs the error but writes no audit entry.
      response = ApiResponseImpl.failure("Failed command " + name
          + ": " + e.getMessage(), "");
      LOG.error("Failed command execution: {}", e.getMessage());
    }
    return response;
  }
}
