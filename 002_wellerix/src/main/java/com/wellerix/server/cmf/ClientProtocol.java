/*
 * Turns named text commands with positional string arguments into calls on an operations manager
 * and an entity manager, and reports each outcome as a response. The constructor makes one
 * instance of each command class and stores it by name in a sorted map, then builds a fixed list
 * of usage lines from that map. A request enters through execute or apiExecute, is looked up by
 * name, and runs against the caller's entity manager with its arguments as an array. Unknown names
 * and failed results are written to the audit log, and runtime exceptions thrown by a command
 * become failure responses.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements client-facing services for CM.
 */
public class ClientProtocol {
  private static final Logger LOG = LoggerFactory.getLogger(ClientProtocol.class);

  /**
   * Outcome of one command: a success flag, a text prefix, and a result that the shown commands
   * fill with an id, an entity, a list or null.
   */
  public static class ApiResponse {
    public boolean success;
    public String msgPrefix;
    public Object result;

    ApiResponse(boolean success, String msgPrefix, Object result) {
      this.success = success;
      this.msgPrefix = msgPrefix;
      this.result = result;
    }

    static ApiResponse success(String msgPrefix, Object result) {
      return new ApiResponse(true, msgPrefix, result);
    }

    static ApiResponse failure(String msgPrefix, Object result) {
      return new ApiResponse(false, msgPrefix, result);
    }

    /**
     * Kept out of JSON output by the annotation; joins prefix and result text, so prefix "Host id
     * = " with result 7 gives "Host id = 7", and a null result prints as "null".
     */
    @JsonIgnore
    String getDetail() {
      return msgPrefix + String.valueOf(result);
    }
  }

  /**
   * The command request interface used by the ClientProtocol.
   */
  public static class CommandRequest {
    /**
     * Key looked up in the command map; the value "usage" is handled before that lookup.
     */
    public String name;
    /**
     * Converted to an array in list order; what each position means is fixed by the matching
     * command's usage string.
     */
    public List<String> arguments;
  }

  /**
   * The response returned by execute.
   */
  public static class CommandResponse {
    public boolean success;
    /**
     * Holds the text from ApiResponse.getDetail, so the prefix and the result's string form are
     * joined.
     */
    public String detail;

    @Override
    public String toString() {
      return Objects.toStringHelper(this)
          .add("success", success)
          .add("detail", detail)
          .toString();
    }
  }

  /**
   * Contract for one command: the name is its map key and the first word of its usage line, and
   * execute gets only the arguments, without the command name.
   */
  private static interface ClientCommand {
    public String getName();

    public String getUsage();

    public ApiResponse execute(CmfEntityManager cmfEM, String[] args);
  }

  /**
   * Known commands that are supported by the system.
   */
  private final Map<String, ClientCommand> commands =
      Maps.newTreeMap();

  private final EntityManagerFactory emf;
  private final ServiceHandlerRegistry shr;
  /**
   * Operations manager that most commands call to create, change or delete entities and to submit
   * commands.
   */
  private final OperationsManager cc;
  /**
   * Assigned once in the constructor and then only read.
   */
  private List<String> usageStrings;

  public ClientProtocol(EntityManagerFactory emf,
      ServiceHandlerRegistry shr, OperationsManager opsMgr) {
    this.emf = emf;
    this.shr = shr;
    this.cc = opsMgr;

    // Each command is stored under its getName value, so a later entry with the same name would
    // replace an earlier one; array order does not matter because the tree map sorts its keys.
    for (ClientCommand cmd : new ClientCommand[] {new CreateHost(),
        new GetHost(),
        new GetAllHosts(),
        new CreateService(),
        new DeleteService(),
        new GetService(),
        new CreateRole(),
        new GetRole(),
        new GetRolesByService(),
        new DeleteRole(),
        new CreateConfig(),
        new SetConfig(),
        new GetConfig(),
        new DeleteConfig(),
        new CreateHostConfig(),
        new SetHostConfig(),
        new GetHostConfig(),
        new DeleteHostConfig(),
        new CreateUser(),
        new ExecuteGlobalCmd(),
        new ExecuteClusterCmd(),
        new ExecuteServiceCmd(),
        new ExecuteRoleCmd(),
        new GetCmd(),
        new GetCmdsByName(),
        new AbortCmd(),
        new SetSettingsCmd(),
        new GetSettingsCmd(),
        new DeleteSettingsCmd(),
        new CreateClientConfig(),
        new CreateCluster()}) {
      commands.put(cmd.getName(), cmd);
    }

    // Walking the tree map yields usage lines in alphabetical order of name, so "abort_cmd
    // commandId" comes first.
    List<String> usageStringsTmp = Lists.newArrayList();
    for (ClientCommand c : commands.values()) {
      usageStringsTmp.add(c.getName() + " " + c.getUsage());
    }
    // ImmutableList preserves the ordering of the input list.
    usageStrings = ImmutableList.copyOf(usageStringsTmp);
  }

  /**
   * Executes the command specified in the request. Does not leak exceptions.
   *
   * @return Must return a response instance.
   */
  public CommandResponse execute(CmfEntityManager em, CommandRequest request) {
    // Delegates to apiExecute and flattens its answer into a flag plus one detail string.
    ApiResponse response = apiExecute(em, request);
    CommandResponse cr = new CommandResponse();
    cr.success = response.success;
    cr.detail = response.getDetail();
    return cr;
  }

  /**
   * Returns a list of usage strings corresponding to all command supported by the system.
   *
   * @return Must return a list of usage message, never null.
   */
  public List<String> getUsageStrings() {
    // Returns the immutable list built in the constructor, so callers cannot change it.
    return usageStrings;
  }

  /**
   * Creates a host. A hostId, name, and ipAddress are required. rackId is optional.
   */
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // The rack id is the optional fourth argument; fewer than three arguments throw an index
      // exception, which apiExecute turns into a failure response.
      String rackId = args.length >= 4 ? args[3] : null;
      DbHost host = cc.createHost(cmfEM, args[0], args[1], args[2], rackId);
      return ApiResponse.success("Host id = ", host.getId());
    }
  }

  /**
   * Retrieves a host by id.
   */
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // A non-numeric id makes Long.valueOf throw NumberFormatException, which apiExecute catches
      // as a RuntimeException.
      DbHost host = cc.getHost(cmfEM, Long.valueOf(args[0]));
      // The empty prefix makes the detail the host's own string form.
      return ApiResponse.success("", host);
    }
  }

  /**
   * Retrieves all hosts.
   */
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
    public ApiResponse execute(CmfEntityManager em, String[] args) {
      // Reads every host straight from the entity manager; extra arguments are ignored.
      List<DbHost> hosts = em.findAllHosts();
      return ApiResponse.success("", hosts);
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
    public ApiResponse execute(CmfEntityManager em, String[] args) {
      // The second argument is parsed as a long version number, so non-numeric text fails the
      // command.
      DbCluster cluster = cc.createCluster(em, args[0], Long.valueOf(args[1]));
      return ApiResponse.success("Cluster id = ", cluster.getId());
    }
  }

  private class CreateService implements ClientCommand {
    @Override
    public String getName() {
      return "createservice";
    }

    @Override
    public String getUsage() {
      return "name type clustername";
    }

    @Override
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Name and type are required; the cluster name is optional.
      Preconditions.checkArgument(args.length >= 2);
      String svcType = args[1];

      DbCluster cluster = null;
      // Type MGMT skips cluster resolution, so createService gets a null cluster for it.
      if (!args[1].equals("MGMT")) {
        if (args.length < 3) {
          // If clusters exist, pick something arbitrary and consistent
          // (the smallest id); otherwise create one.
          long id = Long.MAX_VALUE;
          // Finds the smallest cluster id, e.g. clusters 4 and 2 give 2; with no clusters id stays
          // Long.MAX_VALUE, and if that lookup returns null a cluster is created through
          // createNamedCluster.
          for (DbCluster c : cmfEM.findAllClusters()) {
            long nextId = c.getId();
            id = Math.min(id, nextId);
          }
          cluster = cmfEM.findCluster(id);
          if (cluster == null) {
            cluster = cc.createNamedCluster(cmfEM, 3L);
          }
        } else {
          // Use the named cluster if available
          String clusterName = args[2];
          // An unknown name returns a failure instead of throwing, so apiExecute writes it to the
          // audit log.
          cluster = cmfEM.findClusterByName(clusterName);
          if (cluster == null) {
            return ApiResponse.failure(
                String.format("Unable to find cluster with name: %s", clusterName),
                null);
          }
        }
      }
      DbService service = cc.createService(cmfEM, cluster, args[0], svcType);
      return ApiResponse.success("Service id = ", service.getId());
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // The result is the id of the deleted service, reported back to the client.
      long id = cc.deleteService(cmfEM, args[0]);
      return ApiResponse.success("Deleted service id = ", id);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      DbService service = cc.getService(cmfEM, args[0]);
      return ApiResponse.success("", service);
    }
  }

  private class CreateRole implements ClientCommand {
    @Override
    public String getName() {
      return "createrole";
    }

    @Override
    public String getUsage() {
      return "name servicename hostid type";
    }

    @Override
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Arguments are reordered for the operations manager: name, type (fourth argument), service
      // name (second), host id (third), then the fixed null and true.
      DbRole role = cc.createNamedRole(cmfEM, args[0], args[3], args[1], args[2], null, true);
      return ApiResponse.success("Role id = ", role.getId());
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      long id = cc.deleteRole(cmfEM, args[0]);
      return ApiResponse.success("Deleted role id = ", id);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      DbRole role = cc.getRole(cmfEM, args[0]);
      return ApiResponse.success("", role);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      String serviceName = args[0];
      DbService service = cc.getService(cmfEM, serviceName);
      // A missing service gives a failure response, which apiExecute then audits.
      if (service == null) {
        return ApiResponse.failure(
            String.format("Unable to find service with name: %s", serviceName),
            null);
      }
      // The result is the service's role collection, shown through its string form.
      return ApiResponse.success(String.format("Found roles for service %s",
          serviceName), service.getRoles());
    }
  }

  /**
   * Takes usage and execute from SetConfig; only the name differs, so both keys run the same
   * logic.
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
      return "attr value servicename [rolename|roletype]";
    }

    @Override
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // The optional fourth argument picks a role by name or, failing that, a role type.
      String roleparam = args.length >= 4 ? args[3] : null;
      DbService service = cmfEM.findServiceByName(args[2]);
      DbRole role = null;
      DbRoleConfigGroup roleGroup = null;
      if (roleparam != null) {
        // Try to find an existing role with that name
        role = cmfEM.findRoleByName(roleparam);
        // Only when no role has that name is the argument read as a role type for the service's
        // base role config group; an unknown service name leaves service null, and this call then
        // throws a NullPointerException that apiExecute reports as a failure.
        if (role == null) {
          roleGroup = service.getBaseRoleConfigGroup(roleparam);
        }
      }
      // Finds the spec for attribute args[0] in the scope set above; the same scope, with null
      // host container and host, is passed on to setConfigUnsafe with the value args[1].
      ParamSpec<?> param = shr.getParamSpecFatal(service, role, roleGroup, null,
          args[0]);
      DbConfig config = cc.setConfigUnsafe(cmfEM, param, args[1], service, role, roleGroup,
          null, null);
      return ApiResponse.success("Created/Updated config id = ", config.getId());
    }
  }

  private class GetConfig implements ClientCommand {
    @Override
    public String getName() {
      return "getconfig";
    }

    @Override
    public String getUsage() {
      return "attr servicename [rolename|roletype]";
    }

    @Override
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Arguments sit one place earlier than in SetConfig because there is no value: attribute,
      // service, then the optional role name or type.
      String roleparam = args.length >= 3 ? args[2] : null;
      DbService service = cmfEM.findServiceByName(args[1]);
      DbRole role = null;
      DbRoleConfigGroup roleGroup = null;
      if (roleparam != null) {
        // Try to find an existing role with that name
        role = cmfEM.findRoleByName(roleparam);
        if (role == null) {
          roleGroup = service.getBaseRoleConfigGroup(roleparam);
        }
      }
      ParamSpec<?> param = shr.getParamSpecFatal(service, role, roleGroup, null,
          args[0]);
      // Reads with the same scope used to find the spec; the config found, or null, becomes the
      // result.
      DbConfig config = cc.getConfig(cmfEM, param, service, role, roleGroup, null,
          null);
      return ApiResponse.success("", config);
    }
  }

  private class DeleteConfig implements ClientCommand {
    @Override
    public String getName() {
      return "deleteconfig";
    }

    @Override
    public String getUsage() {
      return "attr servicename [rolename|roletype]";
    }

    @Override
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Scope is resolved exactly as in GetConfig, so a given attribute, service and role name or
      // type reaches the same config that getconfig shows.
      String roleparam = args.length >= 3 ? args[2] : null;
      DbService service = cmfEM.findServiceByName(args[1]);
      DbRole role = null;
      DbRoleConfigGroup roleGroup = null;
      if (roleparam != null) {
        // Try to find an existing role with that name
        role = cmfEM.findRoleByName(roleparam);
        if (role == null) {
          roleGroup = service.getBaseRoleConfigGroup(roleparam);
        }
      }
      ParamSpec<?> param = shr.getParamSpecFatal(service, role, roleGroup, null,
          args[0]);
      // Returns the id of the removed config, which becomes the response result.
      long id = cc.deleteConfig(cmfEM, param, service, role, roleGroup, null, null);
      return ApiResponse.success("Deleted config id = ", id);
    }
  }

  /**
   * Same usage and execute as SetHostConfig under a second name.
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // The optional host id is looked up as the string hostId through findHostByHostId, unlike
      // gethost, which takes a numeric id; when it is omitted, a null host is passed on.
      String hostIdParam = args.length >= 3 ? args[2] : null;
      // The hosts config container from the entity manager is used both to find the spec and to
      // write the value, so the two always refer to one container.
      DbConfigContainer hostsConfigContainer = cmfEM.getHostsConfigProvider()
          .getConfigContainer();
      DbHost host = null;
      if (hostIdParam != null) {
        host = cmfEM.findHostByHostId(hostIdParam);
      }
      ParamSpec<?> param = shr.getParamSpecFatal(null, null, null,
          hostsConfigContainer, args[0]);
      DbConfig config = cc.setConfigUnsafe(cmfEM, param, args[1], null, null, null,
          hostsConfigContainer, host);
      return ApiResponse.success("Created/Updated hosts config id = ",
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Arguments sit one place earlier than in SetHostConfig because there is no value.
      String hostIdParam = args.length >= 2 ? args[1] : null;
      DbConfigContainer hostsConfigContainer = cmfEM.getHostsConfigProvider()
          .getConfigContainer();
      DbHost host = null;
      if (hostIdParam != null) {
        host = cmfEM.findHostByHostId(hostIdParam);
      }
      ParamSpec<?> param = shr.getParamSpecFatal(null, null, null,
          hostsConfigContainer, args[0]);
      DbConfig config = cc.getConfig(cmfEM, param, null, null, null,
          hostsConfigContainer, host);
      return ApiResponse.success("", config);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Host and container are resolved as in GetHostConfig, so both commands reach the same
      // config.
      String hostIdParam = args.length >= 2 ? args[1] : null;
      DbConfigContainer hostsConfigContainer = cmfEM.getHostsConfigProvider()
          .getConfigContainer();
      DbHost host = null;
      if (hostIdParam != null) {
        host = cmfEM.findHostByHostId(hostIdParam);
      }
      ParamSpec<?> param = shr.getParamSpecFatal(null, null, null,
          hostsConfigContainer, args[0]);
      long id = cc.deleteConfig(cmfEM, param, null, null, null,
          hostsConfigContainer, host);
      return ApiResponse.success("Deleted hosts config id = ", id);
    }
  }

  private class CreateUser implements ClientCommand {
    @Override
    public String getName() {
      return "createuser";
    }

    @Override
    public String getUsage() {
      return "username "
          + "[password|passwordHash passwordSalt] isAdmin [passwordLogin]";
    }

    /**
     * The argument count picks the form: 3 means password and isAdmin; 4 is split by whether the
     * third argument parses as a long; 5 means hash, salt, isAdmin and passwordLogin.
     */
    @Override
    public ApiResponse execute(CmfEntityManager em, String[] args) {
      DbUser user;
      if (args.length == 3) {
        // Plain password form, e.g. "alice secret true"; the true passed to addUser is fixed, and
        // isAdmin comes from the third argument.
        user = withUserRole(em, cc.addUser(em, args[0], args[1], true),
            Boolean.valueOf(args[2]));
      } else if (args.length == 4) {
        try {
          // A numeric third argument always selects the hash-and-salt reading, e.g. "alice ab12 42
          // true" gives hash ab12, salt 42 and admin true.
          Long pwHash = Long.valueOf(args[2]);
          user = withUserRole(em, cc.addUser(em, args[0], args[1], pwHash, true),
              Boolean.valueOf(args[3]));
        } catch (NumberFormatException e) {
          // Failed to convert to a Long, default to using a String.
          user = withUserRole(em, cc.addUser(em, args[0], args[1], Boolean.valueOf(args[3])),
              Boolean.valueOf(args[2]));
        }
      } else {
        // Reached for any count other than 3 or 4; fewer than five arguments throw an index
        // exception, and a non-numeric salt throws NumberFormatException.
        user = withUserRole(em, cc.addUser(em, args[0], args[1], Long.valueOf(args[2]),
            Boolean.valueOf(args[4])),
            Boolean.valueOf(args[3]));
      }
      return ApiResponse.success("User id = ", user.getId());
    }

    /** Gives the new user the admin role or the plain user role. */
    private DbUser withUserRole(CmfEntityManager em, DbUser user, boolean isAdmin) {
      // Assigns a set with one role, admin or plain user, picked by isAdmin; Boolean.valueOf gives
      // false for any text other than "true" in any case.
      cc.assignUserRoles(em, user,
          ImmutableSet.of(isAdmin ? UserRole.ROLE_ADMIN : UserRole.ROLE_USER));
      return user;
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // The first argument is the command name and the rest become the command arguments; a single
      // argument gives an empty list.
      DbCommand dbc = cc.executeGlobalCmd(cmfEM, args[0],
          BasicCmdArgs.of(Lists.newArrayList(args).subList(1, args.length)));
      return ApiResponse.success("Submitted global command: ",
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      Preconditions.checkArgument(args.length >= 2);

      // The cluster is looked up by name and passed on as found, even when the lookup returns
      // null.
      DbCommand dbc = cc.executeClusterCmd(cmfEM, cmfEM.findClusterByName(args[0]), args[1],
          BasicCmdArgs.of(Lists.newArrayList(args).subList(2, args.length)));
      return ApiResponse.success("Submitted cluster command: ",
          dbc);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      Preconditions.checkArgument(args.length >= 2);

      Set<DbRole> roles = Sets.newHashSet();
      List<String> arguments = Lists.newArrayList();
      // Each extra argument that names an existing role joins the role set, and the rest stay
      // plain arguments, e.g. "svc1 restart role1 x" with role1 present gives roles {role1} and
      // arguments [x].
      for (String arg : Arrays.asList(args).subList(2, args.length)) {
        DbRole role = cmfEM.findRoleByName(arg);
        if (role != null) {
          roles.add(role);
        } else {
          arguments.add(arg);
        }
      }
      // An empty role set is turned into null before SvcCmdArgs is built, so an empty set is never
      // passed.
      if (roles.isEmpty()) {
        roles = null;
      }
      DbCommand dbc = cc.executeServiceCmd(cmfEM, cmfEM.findServiceByName(args[0]), args[1],
          SvcCmdArgs.of(arguments, roles));
      return ApiResponse.success("Submitted service command: ", dbc);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // There is no length check; fewer than two arguments throw an index exception, which
      // apiExecute reports as a failure.
      DbCommand dbc = cc.executeRoleCommand(cmfEM, cmfEM.findRoleByName(args[0]), args[1],
          BasicCmdArgs.of(Lists.newArrayList(args).subList(2, args.length)));
      return ApiResponse.success("Submitted role command: ",
          dbc);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Long.parseLong rejects a non-numeric id with NumberFormatException, which apiExecute
      // catches.
      DbCommand command = cc.abortCmd(cmfEM, Long.parseLong(args[0]));
      return ApiResponse.success("Aborted service command: ",
          command);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // Reads the command straight from the entity manager; whatever findCommand returns, null
      // included, becomes the result.
      DbCommand command = cmfEM.findCommand(Long.parseLong(args[0]));
      return ApiResponse.success("", command);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // The result is the list returned for that command name, shown through its string form.
      List<DbCommand> commands = cmfEM.findCommandsByName(args[0]);
      return ApiResponse.success("", commands);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      DbConfig config = null;
      // convertSettingName returns null for the password hash and salt names, so those settings
      // are never written here.
      String name = convertSettingName(args[0]);
      if (name != null) {
        // Settings live in the container of the entity manager's SCM config provider, which is
        // also used to find the spec.
        DbConfigContainer container = cmfEM.getScmConfigProvider()
            .getConfigContainer();
        ParamSpec<?> ps = shr.getParamSpecFatal(null, null, null, container,
            name);
        config = cc.setConfigUnsafe(cmfEM, ps, args[1], null, null, null,
            container, null);
      }
      if (config != null) {
        return ApiResponse.success("Created/Updated config id = ",
            config.getId());
      } else {
        // Reached when the name was filtered out, so the command still reports success and the
        // detail is just "null".
        return ApiResponse.success("", config);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      DbConfig config = null;
      // Filtered names skip the lookup and report success with a null result.
      String name = convertSettingName(args[0]);
      if (name != null) {
        DbConfigContainer container = cmfEM.getScmConfigProvider()
            .getConfigContainer();
        ParamSpec<?> ps = shr.getParamSpecFatal(null, null, null, container,
            name);
        config = cc.getConfig(cmfEM, ps, null, null, null, container, null);
      }
      return ApiResponse.success("", config);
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
    public ApiResponse execute(CmfEntityManager cmfEM, String[] args) {
      // A filtered name skips the delete and reports success with a null result.
      String name = convertSettingName(args[0]);
      if (name != null) {
        DbConfigContainer container = cmfEM.getScmConfigProvider()
            .getConfigContainer();
        ParamSpec<?> ps = shr.getParamSpecFatal(null, null, null, container,
            name);
        long id = cc.deleteConfig(cmfEM, ps, null, null, null, container,
            null);
        return ApiResponse.success("Deleted scm config id = ", id);
      } else {
        return ApiResponse.success("", null);
      }
    }
  }

  private class CreateClientConfig implements ClientCommand {
    @Override
    public String getName() {
      return "createclientconfig";
    }

    @Override
    public String getUsage() {
      return "servicename filename mimeType configArchiveAsBase64";
    }

    @Override
    public ApiResponse execute(CmfEntityManager em, String[] args) {
      // Exactly four arguments are required: service name, file name, MIME type and the archive as
      // Base64 text.
      Preconditions.checkArgument(args.length == 4);
      DbService service = em.findServiceByName(args[0]);
      String filename = args[1];
      String mimeType = args[2];
      // Decodes the Base64 archive text into the bytes stored in the new client config.
      byte[] configArchive = Base64.decodeBase64(args[3]);
      DbClientConfig clientConfig = new DbClientConfig(filename, mimeType, configArchive);
      // The config is attached to the service and then persisted, and its id is read only after
      // persistEntity; an unknown service name throws a NullPointerException here.
      service.setClientConfig(clientConfig);
      em.persistEntity(clientConfig);
      return ApiResponse.success("Created client config id = ",
          clientConfig.getId());
    }
  }

  /**
   * Maps a client setting name to the spec name: an alias is rewritten, password hash and salt
   * give null, and the rest is lower-cased, e.g. "LICENCE_FIRST_APPLIED" becomes
   * "license_first_applied" and "password_salt" becomes null.
   */
  private String convertSettingName(String input) {
    // Accept the LICENCE spelling as an alias for LICENSE_FIRST_APPLIED.
    if (input.equals("LICENCE_FIRST_APPLIED")) {
      input = "LICENSE_FIRST_APPLIED";
    }
    if (input.equalsIgnoreCase("PASSWORD_HASH") || input.equalsIgnoreCase("PASSWORD_SALT")) {
      return null;
    }
    return input.toLowerCase();
  }

  /**
   * Executes the command specified in the request. Does not leak exceptions.
   *
   * @return Must return a response instance.
   */
  public ApiResponse apiExecute(CmfEntityManager cmfEM,
      CommandRequest request) {
    // Logs each request before any lookup, including usage requests and unknown names.
    LOG.info("Got request \"" + request.name + " " + request.arguments + "\"");
    String[] args = request.arguments.toArray(new String[0]);
    String name = request.name;

    // "usage" is answered before the map lookup, so it needs no map entry and is never audited;
    // the text matches usageStrings but is joined with newlines.
    if (name.equals("usage")) {
      StringBuilder usage = new StringBuilder();
      for (ClientCommand cmd : commands.values()) {
        usage.append(cmd.getName() + " " + cmd.getUsage() + "\n");
      }

      return ApiResponse.success("Usage:\n", usage.toString());

    }

    ClientCommand cmd = commands.get(name);
    ApiResponse response;
    try {
      // An unknown name is audited here and, since the response is a failure, again by the check
      // below, so it leaves two audit entries.
      if (cmd == null) {
        response = ApiResponse.failure("Unknown command ", name);
        // Make sure the failure gets into the audits
        DbAudit audit = DbAuditDao.auditAPI(cc.getLoggedInUser(cmfEM), response.getDetail());
        cmfEM.persistAudit(audit);
      } else {
        response = cmd.execute(cmfEM, args);
      }
      // Every failure a command returns, not one it throws, is recorded with the logged-in user
      // and a "Command failed: " prefix.
      if (!response.success) {
        DbAudit audit = DbAuditDao.auditAPI(cc.getLoggedInUser(cmfEM),
            "Command failed: " + response.getDetail());
        cmfEM.persistAudit(audit);
      }
    } catch (RuntimeException e) {
      // Thrown exceptions are logged but not audited; the empty result makes the detail end with
      // the exception message, which prints as "null" when absent.
      response = ApiResponse.failure("Failed command " + name + ": " + e.getMessage(),
          "");
      LOG.error("Failed command execution", e);
    }
    return response;
  }

  /**
   * Gives callers the factory passed to the constructor.
   */
  public EntityManagerFactory getEntityManagerFactory() {
    return emf;
  }

  /**
   * Gives callers the same operations manager that the commands use.
   */
  public OperationsManager getOperationsManager() {
    return cc;
  }
}
